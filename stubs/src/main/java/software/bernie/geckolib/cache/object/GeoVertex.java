// Stand-in for GeckoLib's GeoVertex; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** A quad corner: position in model space (blocks, X mirrored as GeckoLib does) and texture UV (0..1). */
public record GeoVertex(Vector3f position, float texU, float texV) {}
