// Stand-in for Minecraft's LivingEntity (class_1309); not served by any registry. Only what the mod calls plus the
// mixin targets jump (method_6043), getStepHeight (method_49476) and getPassengerRidingPos (method_52538), and
// equipStack (method_5673) for the host's console, and the head yaw and the server's moves the host applies as
// the client applies the server's packets.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_1309 extends class_1297 {
    private static final double GRAVITY = 0.08;

    /** bodyYaw, prevBodyYaw, headYaw, prevHeadYaw */
    public float field_6283;
    public float field_6220;
    public float field_6241;
    public float field_6259;
    /** sidewaysSpeed, upwardSpeed, forwardSpeed: the movement input of this tick */
    public float field_6212;
    public float field_6227;
    public float field_6250;
    /** jumping: wants to jump this tick */
    protected boolean field_6282;
    private int jumpingCooldown;
    private float movementSpeed = 0.1F;
    private float scale = 1.0F;
    /** serverX/Y/Z: where the server last moved this entity; bodyTrackingIncrements: ticks left to get there */
    private double serverX;
    private double serverY;
    private double serverZ;
    private int bodyTrackingIncrements;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public float method_43078() {
        return field_6283;
    }

    /** setHeadYaw */
    public void method_5847(float headYaw) {
        this.field_6241 = headYaw;
    }

    /**
     * updateTrackedPositionAndAngles(x, y, z, yaw, pitch, interpolationSteps): the server's move, reached over
     * the steps in tickMovement. The host's moves keep the entity's rotation, so only the position is taken.
     */
    public void method_5759(double x, double y, double z, float yaw, float pitch, int interpolationSteps) {
        serverX = x;
        serverY = y;
        serverZ = z;
        bodyTrackingIncrements = interpolationSteps;
    }

    public float method_55693() {
        return scale;
    }

    public float method_17825() {
        return method_55693();
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    /** equipStack: puts the stack into that equipment slot. */
    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    public void method_6100(boolean jumping) {
        this.field_6282 = jumping;
    }

    public void method_6043() {
        class_243 v = method_18798();
        method_18800(v.field_1352, Math.max(0.42, v.field_1351), v.field_1350);
    }

    @Override
    public float method_49476() {
        return 0.6F;
    }

    /** Declared here, as in the game, so LivingEntity can be targeted; the seat is on top of the entity. */
    @Override
    public class_243 method_52538(class_1297 passenger) {
        return super.method_52538(passenger);
    }

    @Override
    public void method_5773() {
        field_6220 = field_6283;
        field_6259 = field_6241;
        super.method_5773();
        method_6007();
        turnBody();
    }

    /** The body turns towards the walking direction and stays within 50 degrees of the look (yaw). */
    private void turnBody() {
        float target = field_6283;
        double dx = method_23317() - field_6014, dz = method_23321() - field_5969;
        if (dx * dx + dz * dz > 0.0025000002F) {
            target = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            if (Math.abs(class_3532.method_15393(target - method_36454())) > 95.0F) target += 180.0F;
        }
        field_6283 += class_3532.method_15393(target - field_6283) * 0.3F;
        float off = class_3532.method_15393(method_36454() - field_6283);
        if (Math.abs(off) > 50.0F) field_6283 += off - Math.signum(off) * 50.0F;
    }

    /** One tick of movement: a step towards the server's move, jump if asked and standing, then travel with this tick's input. */
    public void method_6007() {
        if (bodyTrackingIncrements > 0) {
            double d = 1.0 / bodyTrackingIncrements--;
            method_5814(class_3532.method_16436(d, method_23317(), serverX), class_3532.method_16436(d, method_23318(), serverY),
                    class_3532.method_16436(d, method_23321(), serverZ));
        }
        if (jumpingCooldown > 0) jumpingCooldown--;
        class_243 v = method_18798();
        method_18800(Math.abs(v.field_1352) < 0.003 ? 0 : v.field_1352, Math.abs(v.field_1351) < 0.003 ? 0 : v.field_1351,
                Math.abs(v.field_1350) < 0.003 ? 0 : v.field_1350);
        if (field_6282) {
            if (method_24828() && jumpingCooldown == 0) {
                method_6043();
                jumpingCooldown = 10;
            }
        } else {
            jumpingCooldown = 0;
        }
        field_6212 *= 0.98F;
        field_6250 *= 0.98F;
        if (!method_5765()) method_6091(new class_243(field_6212, field_6227, field_6250));
    }

    /** Speed gained per tick from input while not on the ground. */
    protected float offGroundSpeed() {
        return 0.02F;
    }

    /** Input adds velocity (ground or air speed), the entity moves, then gravity and drag apply. */
    public void method_6091(class_243 input) {
        float slip = method_24828() ? 0.6F : 1.0F;
        float speed = method_24828() ? movementSpeed * (0.21600002F / (slip * slip * slip)) : offGroundSpeed();
        method_18799(method_18798().method_1019(inputToVelocity(input, speed)));
        method_5784(class_1313.field_6308, method_18798());
        class_243 v = method_18798();
        float drag = slip * 0.91F;
        method_18800(v.field_1352 * drag, (v.field_1351 - GRAVITY) * 0.98, v.field_1350 * drag);
    }

    /** Input (sideways, up, forward) scaled to the speed and turned by the yaw: forward at yaw 0 is +Z. */
    private class_243 inputToVelocity(class_243 input, float speed) {
        double lenSq = input.field_1352 * input.field_1352 + input.field_1351 * input.field_1351 + input.field_1350 * input.field_1350;
        if (lenSq < 1.0E-7) return class_243.field_1353;
        class_243 v = (lenSq > 1.0 ? input.method_1029() : input).method_1021(speed);
        float s = class_3532.method_15374(method_36454() * ((float) Math.PI / 180.0F));
        float c = class_3532.method_15362(method_36454() * ((float) Math.PI / 180.0F));
        return new class_243(v.field_1352 * c - v.field_1350 * s, v.field_1351, v.field_1350 * c + v.field_1352 * s);
    }
}
