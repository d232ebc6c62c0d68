/*
 * Client entry point that wires the dragon features into Fabric's client events once networking,
 * the dev tuning command and dissolve shaders are initialised. The end-of-tick listener advances
 * skills, animations, mob state and mouth effects, and streams the flame aim while the flame is
 * held. The start-of-tick listener maps hotbar keys onto skill slots and keeps ChargeClient and
 * GrabClient in step with the casts and releases it sends through DragonSubscriptionState. It also
 * drops held skills when a screen opens or the player stops being a dragon.
 */
package daldelin.dragons.client;

import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1934;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.dev.DragonTuneCommand;
import daldelin.dragons.client.hud.SkillHud;
import daldelin.dragons.client.mob.DragonMobAnimatable;
import daldelin.dragons.client.mob.DragonMobNet;
import daldelin.dragons.client.mob.DragonMobState;
import daldelin.dragons.client.net.DragonStateClient;
import daldelin.dragons.client.net.DragonSubscriptionState;
import daldelin.dragons.client.render.DragonFormAnimatable;
import daldelin.dragons.client.render.DragonMouthVfx;
import daldelin.dragons.client.render.DragonWindStreaksGL;
import daldelin.dragons.client.render.FireBreathGL;
import daldelin.dragons.client.render.dissolve.DissolveShaders;
import daldelin.dragons.client.render.shader.DragonTransformPipeline;
import daldelin.dragons.client.render.voxel.VoxelStreamRenderer;
import daldelin.dragons.client.skill.ChargeClient;
import daldelin.dragons.client.skill.GrabClient;
import daldelin.dragons.client.skill.SkillClient;
import daldelin.dragons.client.state.DragonClientState;
import daldelin.dragons.client.transform.ClimbController;
import daldelin.dragons.client.transform.FlightController;
import daldelin.dragons.client.transform.TransformController;

@Environment(EnvType.CLIENT)
public class DaldelinDragonsClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        DragonStateClient.init();
        DragonTuneCommand.register();
        DissolveShaders.register();

        // Registered on BEFORE_ENTITIES, so within a frame it runs ahead of every
        // AFTER_TRANSLUCENT renderer registered below.
        WorldRenderEvents.BEFORE_ENTITIES.register(VoxelStreamRenderer::captureMatrices);
        // Listeners on one event run in registration order, so the transform pipeline draws before
        // the wind streaks and fire breath.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(DragonTransformPipeline::render);
        ClientTickEvents.END_CLIENT_TICK.register(TransformController::tick);
        ClientTickEvents.END_CLIENT_TICK.register(ClimbController::tick);
        ClientTickEvents.END_CLIENT_TICK.register(FlightController::tick);
        // The lambda ignores its client argument and passes the singleton from method_1551
        // instead.
        ClientTickEvents.END_CLIENT_TICK.register(c -> DragonWindStreaksGL.tick(class_310.method_1551()));
        WorldRenderEvents.AFTER_TRANSLUCENT.register(DragonWindStreaksGL::render);
        ClientTickEvents.END_CLIENT_TICK.register(c -> FireBreathGL.tick());
        WorldRenderEvents.AFTER_TRANSLUCENT.register(FireBreathGL::render);
        HudRenderCallback.EVENT.register(new SkillHud());

        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            SkillClient.tick();
            SkillClient.tickTelegraph();
            DragonFormAnimatable.tickSkillAnimations();
            // The mob tick counter first: the subscription throttle reads it as the queue drains.
            DragonMobState.clientTick();
            DragonMobNet.drainPending();
            DragonMobAnimatable.tickSkillAnimations();
            DragonMouthVfx.tick();
            // Пока пламя удерживается, каждый тик шлём серверу позицию пасти и направление.
            if (ChargeClient.isFlameHeld() && c.field_1724 != null) {
                // Mouth position and muzzle direction come from DragonMouthVfx, ticked just above;
                // when either is null no aim is sent this tick.
                UUID self = c.field_1724.method_5667();
                double[] mouth = DragonMouthVfx.getMouth(self);
                double[] muzzleDir = DragonMouthVfx.getMuzzleDir(self);
                if (mouth != null && muzzleDir != null)
                    DragonSubscriptionState.sendFlameAim(self, mouth, muzzleDir);
            }
        });

        // Key handling runs at the start of the tick, ahead of the end-of-tick skill updates
        // above.
        ClientTickEvents.START_CLIENT_TICK.register(mc -> {
            if (mc.field_1724 == null) return;
            // Открыт экран: удерживаемые навыки отпускаются, как только отпущена их клавиша.
            if (mc.field_1755 != null) {
                UUID self = mc.field_1724.method_5667();
                // Key index 3 is hotbar key 4, the flame-stream slot, and index 4 is key 5, the
                // grab slot, matching slot = i + 1 below.
                if (ChargeClient.isFlameHeld() && !mc.field_1690.field_1852[3].method_1434()) {
                    DragonSubscriptionState.sendFlameRelease(self);
                    ChargeClient.releaseFlame();
                }
                if (GrabClient.isGrabbing() && !mc.field_1690.field_1852[4].method_1434()) {
                    DragonSubscriptionState.sendGrabRelease(self);
                    GrabClient.release();
                }
                // The charge is not advanced here, since ChargeClient.tick runs only in the hotbar
                // loop; once its key is up it is cast with the value release() returns, and slot 3
                // reads key index 2.
                if (ChargeClient.isCharging()) {
                    boolean mod = class_3675.method_15987(mc.method_22683().method_4490(), GLFW.GLFW_KEY_RIGHT_CONTROL);
                    int chargeSlot = ChargeClient.getChargeSlot();
                    if (!mc.field_1690.field_1852[chargeSlot - 1].method_1434()) {
                        DragonSubscriptionState.sendCast(self, chargeSlot, mod, ChargeClient.release());
                    }
                }
                // Returning skips the hotbar loop, so no new skill starts while a screen is open.
                return;
            }
            // In game mode field_9219 every key is ignored and held skills are left as they are.
            if (mc.field_1761 != null && mc.field_1761.method_2920() == class_1934.field_9219) return;

            // Игрок больше не дракон: снимаем удерживаемые навыки.
            if (!DragonClientState.isDragon(mc.field_1724)) {
                UUID lost = mc.field_1724.method_5667();
                if (ChargeClient.isFlameHeld()) {
                    DragonSubscriptionState.sendFlameRelease(lost);
                    ChargeClient.releaseFlame();
                }
                if (GrabClient.isGrabbing()) {
                    DragonSubscriptionState.sendGrabRelease(lost);
                    GrabClient.release();
                }
                // The charge is dropped locally without a cast, and the value release() returns is
                // discarded.
                if (ChargeClient.isCharging()) ChargeClient.release();
                return;
            }

            // Right Ctrl is sampled once per tick and sent as the modifier with every cast from
            // this loop.
            boolean mod = class_3675.method_15987(mc.method_22683().method_4490(), GLFW.GLFW_KEY_RIGHT_CONTROL);
            UUID uuid = mc.field_1724.method_5667();
            // Клавиши хотбара 1..6 — слоты навыков.
            for (int i = 0; i < SkillClient.MAX_SLOT; i++) {
                int slot = i + 1;
                class_304 key = mc.field_1690.field_1852[i];
                if (slot == 1) {
                    // полёт
                    if (key.method_1436()) {
                        // Flight toggles locally on each fresh press and sends no cast.
                        FlightController.toggleFlight(mc.field_1724);
                    }
                } else if (slot == 5) {
                    // захват: держится, пока зажата клавиша
                    boolean was = key.method_1436();
                    boolean is = key.method_1434();
                    // The isGrabbing guard keeps repeated presses from resending the cast; the
                    // grab cast carries charge 0.
                    if (was && !GrabClient.isGrabbing()) {
                        GrabClient.begin();
                        DragonSubscriptionState.sendCast(uuid, slot, mod, 0.0F);
                    }
                    // A press and release inside one tick begin and release the grab in that same
                    // tick.
                    if (GrabClient.isGrabbing() && !is) {
                        DragonSubscriptionState.sendGrabRelease(uuid);
                        GrabClient.release();
                    }
                } else if (slot == 4) {
                    // поток пламени: держится, пока зажата клавиша
                    boolean was = key.method_1436();
                    boolean is = key.method_1434();
                    if (was && !ChargeClient.isFlameHeld()) {
                        ChargeClient.beginFlame();
                        DragonSubscriptionState.sendCast(uuid, slot, mod, 1.0F);
                    }
                    if (ChargeClient.isFlameHeld() && !is) {
                        DragonSubscriptionState.sendFlameRelease(uuid);
                        ChargeClient.releaseFlame();
                    }
                } else if (slot == 3) {
                    // шар: заряжается при удержании, каст при отпускании
                    boolean was = key.method_1436();
                    boolean is = key.method_1434();
                    // A new charge starts only when none is active.
                    if (was && !ChargeClient.isCharging()) {
                        ChargeClient.begin(slot);
                    }
                    // Only the slot that owns the charge advances it while held; on release the
                    // accumulated value from release() goes with the cast.
                    if (ChargeClient.isCharging() && ChargeClient.getChargeSlot() == slot) {
                        if (is) {
                            ChargeClient.tick();
                        } else {
                            DragonSubscriptionState.sendCast(uuid, slot, mod, ChargeClient.release());
                        }
                    }
                } else if (key.method_1436() && (slot != 6 || mod || mc.field_1724.method_24828())) {
                    // слот 6 без модификатора — только на земле
                    DragonSubscriptionState.sendCast(uuid, slot, mod, 0.0F);
                }
            }
        });

        DaldelinDragons.LOGGER.info("[DaldelinDragons] client init (превращение по серверному состоянию)");
    }

}
