// Stand-in for Minecraft's PlayerEntity (class_1657); not served by any registry. Only what the mod calls plus the
// mixin targets travel (method_6091) and updatePose (method_7318).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    private final GameProfile gameProfile;
    private final class_1656 abilities = new class_1656();

    public class_1657(class_1937 world, GameProfile gameProfile) {
        super(class_1299.field_6097, world);
        this.gameProfile = gameProfile;
        method_5826(gameProfile.getId());
    }

    public GameProfile method_7334() {
        return gameProfile;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(gameProfile.getName());
    }

    @Override
    protected float poseHeight(class_4050 pose) {
        return switch (pose) {
            case field_18081 -> 1.5F;
            case field_18079 -> 0.6F;
            default -> 1.8F;
        };
    }

    @Override
    protected float poseEyeHeight(class_4050 pose) {
        return switch (pose) {
            case field_18081 -> 1.27F;
            case field_18079 -> 0.4F;
            default -> 1.62F;
        };
    }

    @Override
    public void method_5773() {
        super.method_5773();
        method_7318();
    }

    /** Standing, or crouching while sneaking on foot; where the wanted pose does not fit, crouching, else swimming (crawling). */
    protected void method_7318() {
        if (!fits(class_4050.field_18079)) return;
        class_4050 wanted = method_5715() && !abilities.field_7479 ? class_4050.field_18081 : class_4050.field_18076;
        class_4050 pose;
        if (method_5765() || fits(wanted)) pose = wanted;
        else if (fits(class_4050.field_18081)) pose = class_4050.field_18081;
        else pose = class_4050.field_18079;
        method_18380(pose);
    }

    private boolean fits(class_4050 pose) {
        class_1937 world = method_37908();
        if (world == null) return true;
        class_238 b = boxForPose(pose);
        return world.method_8587(this, new class_238(b.field_1323 + 1.0E-7, b.field_1322 + 1.0E-7, b.field_1321 + 1.0E-7,
                b.field_1320 - 1.0E-7, b.field_1325 - 1.0E-7, b.field_1324 - 1.0E-7));
    }

    @Override
    protected float offGroundSpeed() {
        return abilities.field_7479 && !method_5765() ? abilities.method_7252() : 0.02F;
    }

    /** Flying: moves like in the air, but keeps 60% of the vertical speed instead of falling. */
    @Override
    public void method_6091(class_243 input) {
        if (abilities.field_7479 && !method_5765()) {
            double vy = method_18798().field_1351;
            super.method_6091(input);
            class_243 v = method_18798();
            method_18800(v.field_1352, vy * 0.6, v.field_1350);
            field_6017 = 0.0F;
        } else {
            super.method_6091(input);
        }
    }
}
