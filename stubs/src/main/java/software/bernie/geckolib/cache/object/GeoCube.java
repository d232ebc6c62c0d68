// Stand-in for GeckoLib's GeoCube; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/**
 * A cube of a bone: its faces (a face the json gives no UV is a null entry), and its own pivot
 * (blocks) and rotation (radians) in the bone's space, both zero for an unrotated cube.
 */
public record GeoCube(GeoQuad[] quads, Vector3f pivot, Vector3f rotation) {
    public int quadCount() {
        int n = 0;
        for (GeoQuad q : quads) if (q != null) n++;
        return n;
    }
}
