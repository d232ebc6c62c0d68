/*
 * Draws the dragon skill bar: six slots centred near the bottom of the screen, each with a framed
 * background, tinted icon, slot number and cooldown shade, plus a charge bar over the slot being
 * charged. Nothing is drawn without a player, when option field_1842 is set, when the player is
 * not a dragon, or in game mode field_9219.
 */
package daldelin.dragons.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1934;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.skill.ChargeClient;
import daldelin.dragons.client.skill.SkillClient;
import daldelin.dragons.client.state.DragonClientState;

@Environment(EnvType.CLIENT)
public final class SkillHud implements HudRenderCallback {

    private static class_2960 tex(String n) { return class_2960.method_60655(DaldelinDragons.MOD_ID, "textures/gui/skill/" + n + ".png"); }
    /**
     * Indexed by slot - 1, so the order must match the slots the client key handler uses: flight
     * 1, ball 3, stream 4, grab 5.
     */
    private static final class_2960[] ICONS = {
        tex("flight"), tex("wings"), tex("ball"),
        tex("stream"), tex("grab"), tex("bite")
    };
    private static final class_2960 TAIL = tex("tail");

    @Override
    public void onHudRender(class_332 ctx, class_9779 tickCounter) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;

        if (!DragonClientState.isDragon(mc.field_1724)) return;

        // В режиме наблюдателя панель навыков не рисуем.
        if (mc.field_1761 != null
                && mc.field_1761.method_2920() == class_1934.field_9219) return;

        int sw = ctx.method_51421();
        int sh = ctx.method_51443();
        // With SLOT 22, GAP 3 and COUNT 6 the row is 147 wide; on a 427-wide screen startX = (427
        // - 147) / 2 = 140.
        int totalW = (SLOT + GAP) * COUNT - GAP;
        int startX = (sw - totalW) / 2;
        int y = sh - 60;
        // Правый Ctrl переключает слот 6 на хвост
        boolean tailMod = class_3675.method_15987(
            mc.method_22683().method_4490(),
            GLFW.GLFW_KEY_RIGHT_CONTROL);

        for (int i = 0; i < COUNT; i++) {
            int slot = i + 1;
            int x = startX + i * (SLOT + GAP);

            ctx.method_25294(x - 1, y - 1, x + SLOT + 1, y + SLOT + 1, 0xFF101018);
            ctx.method_25294(x, y, x + SLOT, y + SLOT, 0xC02A2A3A);

            // Only slot 6 swaps its icon, to the tail, while right Ctrl is down.
            class_2960 icon = (slot == 6 && tailMod) ? TAIL : ICONS[i];
            int sz = SLOT - ICON_PAD * 2;
            // The shader colour tints the icon and is reset to white right after so later text and
            // fills are untinted; the 64x64 texture is scaled into 22 - 2*3 = 16 pixels.
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0.796f, 0.714f, 1f, 1f);
            ctx.method_25293(icon, x + ICON_PAD, y + ICON_PAD, sz, sz, 0, 0, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            ctx.method_51433(mc.field_1772, String.valueOf(slot), x + 2, y + 1, 0xFFFFD873, true);

            // Затемнение слота по доле кулдауна; от секунды и больше — число секунд.
            long cd = SkillClient.getCooldown(mc.field_1724.method_5667(), slot);
            if (cd > 0) {
                // The shade grows down from the top: a fraction of 0.5 covers 11 of the 22 rows.
                int sweep = (int) (SLOT * SkillClient.getCooldownFraction(mc.field_1724.method_5667(), slot, SLOT_MAX_CD));
                ctx.method_25294(x, y, x + SLOT, y + sweep, 0xAA000000);
                // cd is divided by 20 and rounded up, so 25 shows 2 and 20 shows 1; below 20 only
                // the shade appears.
                if (cd >= 20) {
                    int sec = (int) Math.ceil(cd / 20.0);
                    ctx.method_51433(mc.field_1772, String.valueOf(sec), x + SLOT / 2 - 3, y + SLOT / 2 - 4, 0xFFFFFFFF, false);
                }
            }
        }

        // Полоса заряда под заряжаемым слотом.
        if (ChargeClient.isCharging()) {
            int idx = ChargeClient.getChargeSlot() - 1;
            // A charge slot outside 1 to 6 draws no bar.
            if (idx >= 0 && idx < COUNT) {
                int sx = startX + idx * (SLOT + GAP);
                float c = ChargeClient.getCharge();
                // Charge 0.5 fills 11 pixels and is labelled 50%; no label is drawn while the
                // percentage truncates to 0.
                int bw = (int) (SLOT * c);
                ctx.method_25294(sx, y + SLOT - 3, sx + bw, y + SLOT, 0xFF9962FF);
                ctx.method_25294(sx + bw, y + SLOT - 3, sx + SLOT, y + SLOT, 0x443A3A4A);
                int pct = (int) (c * 100);
                if (pct > 0) ctx.method_51433(mc.field_1772, pct + "%", sx + SLOT / 2 - 8, y - 12, 0xFF9962FF, false);
            }
        }

    }
    private static final long SLOT_MAX_CD = 200;
    private static final int SLOT = 22;
    private static final int GAP = 3;
    private static final int COUNT = 6;
    private static final int ICON_PAD = 3;
    private static final int ICON_TEX = 64;
}
