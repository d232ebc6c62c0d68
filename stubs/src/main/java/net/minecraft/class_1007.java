// Stand-in for Minecraft's PlayerEntityRenderer (class_1007); not served by any registry. The mixin
// targets: the constructor (context, slim) and render (method_4215; the inherited render bridges to it as
// in vanilla). The model is a PlayerEntityModel built from the PLAYER / PLAYER_SLIM layer part, drawn at the
// player renderer's scale of 0.9375.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> {
    private final boolean slim;

    public class_1007(class_5617.class_5618 ctx, boolean slim) {
        super(ctx, new class_591<>(ctx.method_32167(slim ? class_5602.field_27581 : class_5602.field_27577), slim),
                0.5F);
        this.slim = slim;
    }

    @Override
    public void method_3936(class_742 player, float yaw, float tickDelta, class_4587 matrices,
                            class_4597 vertexConsumers, int light) {
        method_4215(player, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /** render(player, yaw, tickDelta, matrices, vertexConsumers, light) */
    public void method_4215(class_742 player, float yaw, float tickDelta, class_4587 matrices,
                            class_4597 vertexConsumers, int light) {
        super.method_3936(player, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /** scale: players are drawn at 15/16 size. */
    @Override
    protected void method_4042(class_742 player, class_4587 matrices, float tickDelta) {
        matrices.method_22905(0.9375F, 0.9375F, 0.9375F);
    }

    /** getTexture: the player's skin. */
    @Override
    public class_2960 method_3931(class_742 player) {
        return player.method_52814().comp_1626();
    }

    @Override
    protected String describeModel() {
        return slim ? "player model (slim)" : "player model (wide)";
    }
}
