// Stand-in for GeckoLib's GeoQuad; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** One face of a cube: four corners, counter-clockwise seen from outside, and its outward normal. */
public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {}
