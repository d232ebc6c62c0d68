package daldelin.dragons.client.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import daldelin.dragons.client.skill.SkillClient;
import daldelin.dragons.client.state.DragonClientState;
import daldelin.dragons.client.state.DragonVariantState;
import daldelin.dragons.client.transform.EffectVariant;
import daldelin.dragons.client.transform.TransformConfig;
import daldelin.dragons.client.transform.TransformController;
import daldelin.dragons.net.DragonStatePayload;

/**
 * 클라 수신. 페이로드 하나에 JSON 하나 — 변신 상태, 이펙트 변형, 스킬 쿨타임, 시전/포획/비행/포즈,
 * 파이어볼 위치를 동기화한다. 내 플레이어가 보이면 서버에 구독을 보낸다.
 * 접속이 시작되거나 끊기면 {@link DragonSubscriptionState} 와 클라 상태를 비워 새 세션에서 재구독하게 한다.
 */
@Environment(EnvType.CLIENT)
public final class DragonStateClient {
    private DragonStateClient() {}

    /**
     * Each call registers one more receiver and one more set of listeners, so this must run only
     * once.
     */
    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(DragonStatePayload.ID,
                (payload, context) -> {
                    // The bytes are decoded to text here, and the state change runs in apply() via
                    // execute() on the client thread. All the maps apply() touches are therefore
                    // written from that thread.
                    String json = new String(payload.data(), StandardCharsets.UTF_8);
                    context.client().execute(() -> apply(json));
                });

        // 접속 시작/종료 때 세션 상태를 전부 비워 "이번 세션에 아직 아무것도 받지 못한 상태" 로 되돌린다.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.INIT
                .register((handler, client) -> resetSessionState());
        // Resetting on both connect and disconnect means nothing from a previous server survives
        // into the next session, whichever event fires first.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> resetSessionState());

        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
                .END_CLIENT_TICK.register(client -> {
                    // This runs every tick until field_1724 exists. isSubscribed() makes the
                    // repeat cheap once the subscription is recorded.
                    if (client.field_1724 == null) return;
                    UUID self = client.field_1724.method_5667();
                    if (!DragonSubscriptionState.isSubscribed(self)
                            && ClientPlayNetworking.canSend(DragonStatePayload.ID)) {
                        DragonSubscriptionState.subscribe(self);
                    }
                });

        // 다른 플레이어가 로드되는 순간 그 플레이어의 스냅샷을 요청한다.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents
                .ENTITY_LOAD.register((entity, world) -> {
                    // A wolf may be a dragon mob: its snapshot is asked for the same way.
                    if (entity instanceof net.minecraft.class_1493)
                        daldelin.dragons.client.mob.DragonMobNet.requestSnapshot(entity.method_5667());
                    if (!(entity instanceof net.minecraft.class_742)) return;
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    if (mc.field_1724 == null) return;
                    // The own entity is skipped here because the tick handler subscribes it.
                    if (entity.method_5667().equals(mc.field_1724.method_5667())) return;
                    // requestSnapshot() resends even when already subscribed, so an entity that
                    // unloads and loads again gets fresh state.
                    DragonSubscriptionState.requestSnapshot(entity.method_5667());
                });
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents
                .ENTITY_UNLOAD.register((entity, world) -> {
                    if (entity instanceof net.minecraft.class_1493) {
                        // dmunsub asks the server to stop sending dm packets for it; the rendered entity is let go.
                        daldelin.dragons.client.mob.DragonMobNet.sendUnsub(entity.method_5667());
                        daldelin.dragons.client.mob.DragonMobState.unbindEntity(entity.method_5667());
                    }
                    if (!(entity instanceof net.minecraft.class_742)) return;
                    // With its version cleared, the next snapshot for this UUID is accepted at any
                    // version, and the resubscribe reports knownVersion 0.
                    DragonSubscriptionState.clearVersion(entity.method_5667());
                    daldelin.dragons.client.state.DragonFlightView.remove(entity.method_5667());
                    daldelin.dragons.client.render.DragonMouthVfx.remove(entity.method_5667());
                    daldelin.dragons.client.render.DragonSeats.remove(entity.method_5667());
                    daldelin.dragons.client.state.DragonGrabView.remove(entity.method_5667());
                    daldelin.dragons.client.state.DragonFireStyleState.remove(entity.method_5667());
                    // Pose 0 is the same default a pose packet without "pose" produces.
                    daldelin.dragons.client.render.DragonFormAnimatable.setPose(entity.method_5667(), 0);
                });
    }

    /**
     * Every per-session cache belongs in this list. Anything left out would carry state across
     * servers.
     */
    private static void resetSessionState() {
        DragonSubscriptionState.reset();
        daldelin.dragons.client.state.DragonClientState.clear();
        daldelin.dragons.client.state.DragonVariantState.clearAll();
        daldelin.dragons.client.state.DragonFlightView.clear();
        daldelin.dragons.client.skill.SkillClient.reset();
        daldelin.dragons.client.skill.ChargeClient.reset();
        daldelin.dragons.client.skill.GrabClient.reset();
        daldelin.dragons.client.render.DragonMouthVfx.reset();
        daldelin.dragons.client.render.FireBreathGL.reset();
        daldelin.dragons.client.render.DragonSeats.reset();
        daldelin.dragons.client.state.DragonGrabView.clear();
        daldelin.dragons.client.state.DragonFireStyleState.clearAll();
        daldelin.dragons.client.render.DragonFormAnimatable.reset();
        daldelin.dragons.client.transform.FlightController.clear();
        daldelin.dragons.client.transform.ClimbController.clear();
        daldelin.dragons.client.state.DragonModelState.clearAll();
        daldelin.dragons.client.mob.DragonMobNet.reset();
        daldelin.dragons.client.mob.DragonMobState.clearAll();
        daldelin.dragons.client.mob.DragonMobAnimatable.reset();
        daldelin.dragons.client.mob.DragonMobRenderers.reset();
    }

    /**
     * Each packet type is chosen by a marker key, checked in this order: skillCd, castUuid,
     * grabUuid, flightUuid, poseUuid, ballUuid, the dragon mob keys (dmSnap, dmState, dmClip,
     * dmDrop), subjectUuid. Only the first match is handled. Text
     * that is not a JSON object is dropped silently.
     */
    private static void apply(String json) {
        JsonObject o;
        try {
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        // 쿨타임 동기화. 1..6 슬롯별 남은 값을 내 플레이어에 적용한다.
        if (o.has("skillCd")) {
            try {
                JsonObject cds = o.getAsJsonObject("skillCd");
                // Size 7 lets slots 1..6 index directly, and index 0 stays unused. Slots missing
                // from the packet are sent as 0. A non-numeric key throws and drops the whole
                // update.
                long[] rem = new long[SkillClient.MAX_SLOT + 1];
                for (Map.Entry<String, JsonElement> en : cds.entrySet()) {
                    int s = Integer.parseInt(en.getKey());
                    if (s < 1 || s > SkillClient.MAX_SLOT) continue;
                    rem[s] = en.getValue().getAsLong();
                }
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                if (mc.field_1724 != null) {
                    // Cooldowns always go to field_1724's UUID, because the packet names no
                    // subject.
                    daldelin.dragons.client.skill.SkillClient.setSkillCooldowns(mc.field_1724.method_5667(), rem);
                }
            } catch (Exception ignored) {}
            return;
        }
        // 스킬 시전 트리거. 클라는 시각/애니메이션만 재생한다.
        if (o.has("castUuid")) {
            try {
                UUID cu = UUID.fromString(o.get("castUuid").getAsString());
                // castClip 이 있으면 그 클립을 직접 재생한다.
                if (o.has("castClip")) {
                    String castClip = o.get("castClip").getAsString();
                    int castDur = o.has("castDur") ? o.get("castDur").getAsInt() : 30;
                    daldelin.dragons.client.render.DragonFormAnimatable.playSkillAnimation(cu, castClip, castDur);
                    return;
                }
                // A missing castSlot throws, and the catch drops the packet.
                int slot = o.get("castSlot").getAsInt();
                boolean mod = o.has("castMod") && o.get("castMod").getAsBoolean();
                // castClip 없는 패킷은 슬롯으로 클립을 고른다. 목록에 없는 슬롯은 재생하지 않는다.
                String clip = null;
                int dur = 16;
                switch (slot) {
                    case 2 -> { clip = "wings_attack"; dur = 24; }
                    case 3 -> {
                        clip = "fireball"; dur = 24;
                        // castCharge 는 0..1 로 자르고, 없으면 0.5 로 구슬 크기를 정한다.
                        float ballCh = o.has("castCharge") ? (float) Math.max(0, Math.min(1, o.get("castCharge").getAsDouble())) : 0.5f;
                        daldelin.dragons.client.render.DragonMouthVfx.fireBall(cu, ballCh);
                    }
                    case 4 -> {
                        clip = "fire_flame"; dur = 18;
                        // The stream length of 18 matches the clip duration set just above.
                        daldelin.dragons.client.render.DragonMouthVfx.fireStream(cu, 18);
                    }
                    case 6 -> { clip = "bite"; dur = 18; }
                    default -> {}
                }
                if (clip != null) {
                    daldelin.dragons.client.render.DragonFormAnimatable.playSkillAnimation(cu, clip, dur);
                }
            } catch (Exception ignored) {}
            return;
        }
        // 포획 상태 — grabUuid 를 키로 잡힌 대상을 기록한다(대상이 비어 있으면 해제).
        if (o.has("grabUuid")) {
            try {
                UUID gu = UUID.fromString(o.get("grabUuid").getAsString());
                String v = o.has("grabVictim") ? o.get("grabVictim").getAsString() : "";
                // A missing or empty grabVictim clears the grab. A victim that is not a UUID
                // throws and leaves the previous value.
                daldelin.dragons.client.state.DragonGrabView.set(gu, v.isEmpty() ? null : UUID.fromString(v));
            } catch (Exception ignored) {}
            return;
        }
        // 비행 상태
        if (o.has("flightUuid")) {
            try {
                UUID fu = UUID.fromString(o.get("flightUuid").getAsString());
                // A missing "flying" key counts as not flying.
                boolean flying = o.has("flying") && o.get("flying").getAsBoolean();
                daldelin.dragons.client.state.DragonFlightView.setFlying(fu, flying);
            } catch (Exception ignored) {}
            return;
        }
        // 포즈 상태 — 없으면 0
        if (o.has("poseUuid")) {
            try {
                UUID pu = UUID.fromString(o.get("poseUuid").getAsString());
                int pose = o.has("pose") ? o.get("pose").getAsInt() : 0;
                daldelin.dragons.client.render.DragonFormAnimatable.setPose(pu, pose);
            } catch (Exception ignored) {}
            return;
        }
        // 파이어볼 위치 동기화 — ballId 로 구분, boom=true 면 폭발.
        if (o.has("ballUuid")) {
            try {
                UUID owner = UUID.fromString(o.get("ballUuid").getAsString());
                long ballId = o.has("ballId") ? o.get("ballId").getAsLong() : 0L;
                // Any missing coordinate throws, and the update is dropped.
                double bx = o.get("bx").getAsDouble(), by = o.get("by").getAsDouble(), bz = o.get("bz").getAsDouble();
                float ch = o.has("ch") ? o.get("ch").getAsFloat() : 0.5f;
                // The explosion is keyed by ballId alone, and a missing ballId means 0.
                if (o.has("boom") && o.get("boom").getAsBoolean()) {
                    daldelin.dragons.client.render.FireBreathGL.serverBallBoom(ballId, bx, by, bz, ch);
                } else {
                    daldelin.dragons.client.render.FireBreathGL.serverBallUpdate(owner, ballId, bx, by, bz, ch);
                }
            } catch (Exception ignored) {}
            return;
        }
        // 드래곤 몹 패킷
        if (daldelin.dragons.client.mob.DragonMobNet.tryApply(o)) return;
        if (!o.has("subjectUuid")) return;
        UUID uuid;
        try {
            uuid = UUID.fromString(o.get("subjectUuid").getAsString());
        } catch (Exception e) {
            return;
        }

        // 버전 검사 — 캐시보다 작은 버전의 패킷은 버린다.
        long version = o.has("version") ? o.get("version").getAsLong() : 0L;
        if (version > 0 && !DragonSubscriptionState.tryUpdateFormVersion(uuid, version)) {
            return;
        }

        // 이펙트 변형 — 알 수 없는 변형명이면 무시(로컬 값 유지)
        if (o.has("variant")) {
            EffectVariant v = EffectVariant.byName(o.get("variant").getAsString());
            if (v != null) {
                DragonVariantState.set(uuid, v);
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                // Only a packet about field_1724's own UUID changes the global EFFECT_VARIANT.
                if (mc.field_1724 != null && uuid.equals(mc.field_1724.method_5667())) {
                    TransformConfig.EFFECT_VARIANT = v;
                }
            }
        }
        // fireStyle — "arcane" 이면 켜고 그 외 값이면 끈다.
        if (o.has("fireStyle")) {
            daldelin.dragons.client.state.DragonFireStyleState.set(uuid, "arcane".equals(o.get("fireStyle").getAsString()));
        }
        // 모델(형태) 키 — 몹 스냅샷과 같은 이름 "model"
        if (o.has("model")) daldelin.dragons.client.state.DragonModelState.set(uuid, o.get("model").getAsString());

        // A missing "form" reads as false and so requests REVERSE, even on a packet sent only for
        // variant or fireStyle.
        boolean form = o.has("form") && o.get("form").getAsBoolean();
        TransformController.Direction want = form
            ? TransformController.Direction.FORWARD
            : TransformController.Direction.REVERSE;
        boolean was = DragonClientState.isDragon(uuid);
        if (TransformController.active(uuid)) {
            // 전이 애니메이션이 이미 진행 중이면 begin 을 다시 불러 받은 방향을 반영한다.
            TransformController.begin(uuid, want);
        } else if (form != was) {
            // DragonClientState is not written on this path.
            TransformController.begin(uuid, want);
        } else {
            // With no change and no transition running, the flag is stored directly. This also
            // records subjects seen for the first time.
            DragonClientState.set(uuid, form);
        }
    }
}
