// Stand-in for Minecraft's Camera (class_4184); not served by any registry. Only what the mod calls plus
// the mixin targets (update, setPos, getPos, getLastTickDelta, isThirdPerson). update places the camera at
// the focused entity's interpolated eye and, in third person, moves it 4 blocks back along the view (the
// 4.0F literal the mod's ModifyConstant changes); unlike vanilla the distance is not clipped against
// blocks.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private class_243 pos = new class_243(0.0, 0.0, 0.0);
    private final Quaternionf rotation = new Quaternionf();
    private float yaw;
    private float pitch;
    private boolean thirdPerson;
    private class_1297 focusedEntity;
    private float lastTickDelta;

    /** update(area, focusedEntity, thirdPerson, inverseView, tickDelta) */
    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView,
                             float tickDelta) {
        this.focusedEntity = focusedEntity;
        this.thirdPerson = thirdPerson;
        this.lastTickDelta = tickDelta;
        setRotation(focusedEntity.method_36454(), focusedEntity.method_36455());
        class_243 feet = focusedEntity.method_30950(tickDelta);
        double eyeHeight = focusedEntity.method_23320() - focusedEntity.method_23318();
        method_19327(feet.field_1352, feet.field_1351 + eyeHeight, feet.field_1350);
        if (thirdPerson) {
            if (inverseView) setRotation(this.yaw + 180.0F, -this.pitch);
            float distance = 4.0F;
            moveBy(-distance, 0.0F, 0.0F);
        }
    }

    /** Yaw and pitch in degrees; yaw 0 looks to +Z, positive pitch looks down. */
    protected void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.rotation.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180.0F),
                -pitch * ((float) Math.PI / 180.0F), 0.0F);
    }

    /** Moves by (forward, up, right) in the camera's frame. */
    protected void moveBy(float forward, float up, float right) {
        Vector3f v = new Vector3f(right, up, -forward).rotate(rotation);
        method_19327(pos.field_1352 + v.x, pos.field_1351 + v.y, pos.field_1350 + v.z);
    }

    /** setPos */
    protected void method_19327(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
    }

    /** getPos */
    public class_243 method_19326() {
        return pos;
    }

    /** getRotation: the camera's orientation (the live quaternion, as vanilla). */
    public Quaternionf method_23767() {
        return rotation;
    }

    /** getLastTickDelta: the tick delta of the last update. */
    public float method_55437() {
        return lastTickDelta;
    }

    /** isThirdPerson */
    public boolean method_19333() {
        return thirdPerson;
    }

    // ---- host side ----

    public class_1297 getFocusedEntity() {
        return focusedEntity;
    }
}
