// Stand-in for GeckoLib's GeoBone; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3d;

import software.bernie.geckolib.animation.state.BoneSnapshot;

/**
 * A bone of a baked model. As in GeckoLib, the pivot is in model pixels with X negated, rotations
 * are radians (json X and Y negated), and the position is an offset in pixels. The renderer
 * resets every bone to its initial snapshot before each frame's animation pass.
 */
public class GeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();

    private float pivotX, pivotY, pivotZ;
    private float posX, posY, posZ;
    private float rotX, rotY, rotZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;

    private BoneSnapshot initialSnapshot;
    private boolean trackingMatrices;
    private final Matrix4f worldSpaceMatrix = new Matrix4f();

    public GeoBone(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    public void updatePivot(float x, float y, float z) {
        pivotX = x;
        pivotY = y;
        pivotZ = z;
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float value) { rotX = value; }
    public void setRotY(float value) { rotY = value; }
    public void setRotZ(float value) { rotZ = value; }

    public void updateRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }

    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public void setPosX(float value) { posX = value; }
    public void setPosY(float value) { posY = value; }
    public void setPosZ(float value) { posZ = value; }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }

    /** Records the current (rest) values as the bone's initial pose. */
    public void saveInitialSnapshot() {
        initialSnapshot = new BoneSnapshot(this);
    }

    public BoneSnapshot getInitialSnapshot() {
        return initialSnapshot;
    }

    /** Puts rotation, position and scale back to the initial snapshot. */
    public void resetToInitialPose() {
        BoneSnapshot s = initialSnapshot;
        if (s == null) return;
        rotX = s.getRotX();
        rotY = s.getRotY();
        rotZ = s.getRotZ();
        posX = s.getOffsetX();
        posY = s.getOffsetY();
        posZ = s.getOffsetZ();
        scaleX = s.getScaleX();
        scaleY = s.getScaleY();
        scaleZ = s.getScaleZ();
    }

    /** When on, the renderer records this bone's world-space matrix each time it draws it. */
    public boolean isTrackingMatrices() { return trackingMatrices; }
    public void setTrackingMatrices(boolean trackingMatrices) { this.trackingMatrices = trackingMatrices; }

    public void setWorldSpaceMatrix(Matrix4f matrix) { worldSpaceMatrix.set(matrix); }

    /**
     * World position of the bone's pivot as of the last render with tracking on (all zero
     * before that): the translation of its world-space matrix.
     */
    public Vector3d getWorldPosition() {
        return new Vector3d(worldSpaceMatrix.m30(), worldSpaceMatrix.m31(), worldSpaceMatrix.m32());
    }

    @Override
    public String toString() {
        return "GeoBone[" + name + "]";
    }
}
