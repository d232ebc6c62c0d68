// Stand-in for Minecraft's Entity (class_1297); not served by any registry. Only what the mod calls, plus the
// state and the few calls the host and the stand-in world use to place, tick, mount and name entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final double EPS = 1.0E-7;

    private final class_1299<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final class_1937 world;

    private double x;
    private double y;
    private double z;
    /** prevX/Y/Z: the position at the start of the tick (interpolation start). */
    public double field_6014;
    public double field_6036;
    public double field_5969;
    /** lastRenderX/Y/Z */
    public double field_6038;
    public double field_5971;
    public double field_5989;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    /** prevYaw */
    public float field_5982;
    /** prevPitch */
    public float field_6004;
    private boolean onGround;
    /** horizontalCollision */
    public boolean field_5976;
    /** verticalCollision */
    public boolean field_5992;
    /** age in ticks */
    public int field_6012;
    /** fallDistance */
    public float field_6017;
    private class_4050 pose = class_4050.field_18076;
    private final List<class_1297> passengers = new ArrayList<>();
    private class_1297 vehicle;
    private boolean sneaking;
    private boolean invisible;
    private boolean removed;
    private class_2561 customName;
    private boolean customNameVisible;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public class_1937 method_37908() {
        return world;
    }

    public boolean method_31481() {
        return removed;
    }

    void setRemoved() {
        this.removed = true;
    }

    // ---- position and rotation ----

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Places the entity with no interpolation from where it was (a teleport or a spawn). */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
        method_22862();
    }

    /** Starts a tick: the current position and rotation become the interpolation start. */
    public void method_22862() {
        field_6014 = field_6038 = x;
        field_6036 = field_5971 = y;
        field_5969 = field_5989 = z;
        field_5982 = yaw;
        field_6004 = pitch;
    }

    public class_243 method_30950(float tickDelta) {
        return new class_243(class_3532.method_16436(tickDelta, field_6014, x),
                class_3532.method_16436(tickDelta, field_6036, y),
                class_3532.method_16436(tickDelta, field_5969, z));
    }

    public float method_36454() {
        return yaw;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36457(float pitch) {
        this.pitch = class_3532.method_15363(pitch, -90.0F, 90.0F);
    }

    public float method_5705(float tickDelta) {
        return class_3532.method_16439(tickDelta, field_5982, yaw);
    }

    public float method_5695(float tickDelta) {
        return class_3532.method_16439(tickDelta, field_6004, pitch);
    }

    public class_243 method_5828(float tickDelta) {
        return rotationVector(method_5695(tickDelta), method_5705(tickDelta));
    }

    public class_243 method_5720() {
        return rotationVector(pitch, yaw);
    }

    /** Unit look vector: yaw 0 looks to +Z, yaw 90 to -X, positive pitch looks down. */
    protected final class_243 rotationVector(float pitch, float yaw) {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        double cp = Math.cos(p);
        return new class_243(Math.sin(w) * cp, -Math.sin(p), Math.cos(w) * cp);
    }

    public double method_5707(class_243 v) {
        double dx = x - v.field_1352, dy = y - v.field_1351, dz = z - v.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- velocity and flags ----

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public void method_18800(double x, double y, double z) {
        this.velocity = new class_243(x, y, z);
    }

    public boolean method_24828() {
        return onGround;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_5767() {
        return invisible;
    }

    /** getName: the custom name, else the type's name. */
    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43470(type.displayName());
    }

    public class_2561 method_5476() {
        // In this stub the display name is just the plain name, unlike Minecraft's Entity, which
        // adds team formatting and a hover event to it.
        return method_5477();
    }

    /** setCustomName */
    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    /** hasCustomName */
    public boolean method_16914() {
        return customName != null;
    }

    /** setCustomNameVisible */
    public void method_5880(boolean visible) {
        this.customNameVisible = visible;
    }

    /** shouldRenderName: the custom name is set to be shown. */
    public boolean method_5733() {
        return customNameVisible;
    }

    // ---- pose and size ----

    public class_4050 method_18376() {
        return pose;
    }

    public void method_18380(class_4050 pose) {
        this.pose = pose;
    }

    /** Height of the entity in the given pose. */
    protected float poseHeight(class_4050 pose) {
        return type.method_17686();
    }

    /** Eye height of the entity in the given pose. */
    protected float poseEyeHeight(class_4050 pose) {
        return poseHeight(pose) * 0.85F;
    }

    public float method_5751() {
        return poseEyeHeight(pose);
    }

    public double method_23320() {
        return y + method_5751();
    }

    public class_243 method_33571() {
        return new class_243(x, method_23320(), z);
    }

    /** The box the entity would have in the given pose at its current position. */
    protected class_238 boxForPose(class_4050 pose) {
        double hw = type.method_17685() / 2.0;
        return new class_238(x - hw, y, z - hw, x + hw, y + poseHeight(pose), z + hw);
    }

    public class_238 method_5829() {
        return boxForPose(pose);
    }

    /**
     * shouldRender(cameraX, cameraY, cameraZ): nearer than the box's average side (NaN: 1) times 64 blocks times
     * the entity distance scaling (1.0 here).
     */
    public boolean method_5727(double cameraX, double cameraY, double cameraZ) {
        double dx = x - cameraX, dy = y - cameraY, dz = z - cameraZ;
        double d = method_5829().method_995();
        d = (Double.isNaN(d) ? 1.0 : d) * 64.0 * 1.0;
        return dx * dx + dy * dy + dz * dz < d * d;
    }

    public float method_49476() {
        return 0.0F;
    }

    // ---- movement ----

    /** Moves by the vector, stopped by the collision boxes of the world's blocks; steps up ledges up to the step height. */
    public void method_5784(class_1313 type, class_243 movement) {
        class_243 adj = world == null ? movement : adjustForCollisions(movement);
        method_5814(x + adj.field_1352, y + adj.field_1351, z + adj.field_1350);
        boolean collX = Math.abs(movement.field_1352 - adj.field_1352) > 1.0E-5;
        boolean collZ = Math.abs(movement.field_1350 - adj.field_1350) > 1.0E-5;
        field_5976 = collX || collZ;
        field_5992 = movement.field_1351 != adj.field_1351;
        onGround = field_5992 && movement.field_1351 < 0.0;
        if (onGround) field_6017 = 0.0F;
        else if (adj.field_1351 < 0.0) field_6017 -= (float) adj.field_1351;
        if (field_5976 || field_5992) {
            method_18800(collX ? 0.0 : velocity.field_1352, field_5992 ? 0.0 : velocity.field_1351, collZ ? 0.0 : velocity.field_1350);
        }
    }

    private class_243 adjustForCollisions(class_243 m) {
        class_238 box = method_5829();
        float step = method_49476();
        List<class_238> boxes = world.blockCollisions(box.stretch(m.field_1352, m.field_1351, m.field_1350).stretch(0, step, 0));
        class_243 adj = collide(box, m, boxes);
        boolean blockedSideways = m.field_1352 != adj.field_1352 || m.field_1350 != adj.field_1350;
        boolean grounded = onGround || (m.field_1351 != adj.field_1351 && m.field_1351 < 0.0);
        if (step > 0.0F && grounded && blockedSideways) {
            double up = collide(box, new class_243(0, step, 0), boxes).field_1351;
            class_238 raised = box.method_989(0, up, 0);
            class_243 across = collide(raised, new class_243(m.field_1352, 0, m.field_1350), boxes);
            class_238 moved = raised.method_989(across.field_1352, 0, across.field_1350);
            double down = collide(moved, new class_243(0, -up + Math.min(0.0, m.field_1351), 0), boxes).field_1351;
            class_243 stepped = new class_243(across.field_1352, up + down, across.field_1350);
            if (stepped.method_37268() > adj.method_37268() + EPS) adj = stepped;
        }
        return adj;
    }

    /** Clips a movement against boxes: Y first, then the larger horizontal axis, then the other. */
    private static class_243 collide(class_238 box, class_243 m, List<class_238> boxes) {
        double dy = clip(1, boxes, box, m.field_1351);
        box = box.method_989(0, dy, 0);
        double dx, dz;
        if (Math.abs(m.field_1352) >= Math.abs(m.field_1350)) {
            dx = clip(0, boxes, box, m.field_1352);
            box = box.method_989(dx, 0, 0);
            dz = clip(2, boxes, box, m.field_1350);
        } else {
            dz = clip(2, boxes, box, m.field_1350);
            box = box.method_989(0, 0, dz);
            dx = clip(0, boxes, box, m.field_1352);
        }
        return new class_243(dx, dy, dz);
    }

    private static double clip(int axis, List<class_238> boxes, class_238 b, double d) {
        if (d == 0.0) return 0.0;
        for (class_238 c : boxes) {
            if (axis != 0 && !(c.field_1320 > b.field_1323 + EPS && c.field_1323 < b.field_1320 - EPS)) continue;
            if (axis != 1 && !(c.field_1325 > b.field_1322 + EPS && c.field_1322 < b.field_1325 - EPS)) continue;
            if (axis != 2 && !(c.field_1324 > b.field_1321 + EPS && c.field_1321 < b.field_1324 - EPS)) continue;
            double cMin = axis == 0 ? c.field_1323 : axis == 1 ? c.field_1322 : c.field_1321;
            double cMax = axis == 0 ? c.field_1320 : axis == 1 ? c.field_1325 : c.field_1324;
            double bMin = axis == 0 ? b.field_1323 : axis == 1 ? b.field_1322 : b.field_1321;
            double bMax = axis == 0 ? b.field_1320 : axis == 1 ? b.field_1325 : b.field_1324;
            if (d > 0.0 && cMin >= bMax - EPS) d = Math.min(d, cMin - bMax);
            else if (d < 0.0 && cMax <= bMin + EPS) d = Math.max(d, cMax - bMin);
        }
        return d;
    }

    // ---- ticking and riding ----

    public void method_5773() {
    }

    /** One tick of a passenger: it ticks, then its vehicle puts it on its seat. */
    public void method_5842() {
        method_18799(class_243.field_1353);
        // Tick does nothing in this stub, unlike Minecraft's Entity, whose tick runs its base
        // tick, so here a passenger is moved only by the vehicle's seating call below.
        method_5773();
        if (vehicle != null) vehicle.method_5865(this);
    }

    public List<class_1297> method_5685() {
        return Collections.unmodifiableList(passengers);
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public boolean method_5804(class_1297 newVehicle) {
        if (newVehicle == vehicle) return false;
        for (class_1297 e = newVehicle; e != null; e = e.vehicle) {
            if (e == this) return false;
        }
        method_5848();
        method_18380(class_4050.field_18076);
        this.vehicle = newVehicle;
        // The stub adds the passenger with no capacity check, so a vehicle can hold any number of
        // passengers, unlike Minecraft's Entity, which by default takes a passenger only while it
        // has none.
        newVehicle.passengers.add(this);
        newVehicle.method_5865(this);
        return true;
    }

    public void method_5848() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** Where a passenger sits: on top of this entity. */
    public class_243 method_52538(class_1297 passenger) {
        return new class_243(x, y + poseHeight(pose), z);
    }

    public void method_5865(class_1297 passenger) {
        if (!passengers.contains(passenger)) return;
        class_243 seat = method_52538(passenger);
        passenger.method_5814(seat.field_1352, seat.field_1351, seat.field_1350);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + method_5477().getString() + "/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
