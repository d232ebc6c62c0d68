// Stand-in for GeckoLib's BoneSnapshot; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

/** A copy of a bone's rotation, position offset and scale at one moment. */
public final class BoneSnapshot {
    private final float rotX, rotY, rotZ;
    private final float offsetX, offsetY, offsetZ;
    private final float scaleX, scaleY, scaleZ;

    public BoneSnapshot(GeoBone bone) {
        this.rotX = bone.getRotX();
        this.rotY = bone.getRotY();
        this.rotZ = bone.getRotZ();
        this.offsetX = bone.getPosX();
        this.offsetY = bone.getPosY();
        this.offsetZ = bone.getPosZ();
        this.scaleX = bone.getScaleX();
        this.scaleY = bone.getScaleY();
        this.scaleZ = bone.getScaleZ();
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
}
