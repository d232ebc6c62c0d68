package daldelin.dragons.client.net;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * 플레이어별 드래곤 상태 구독과, 서버로 보내는 JSON 액션 패킷.
 * 구독할 때 마지막으로 적용한 버전을 knownVersion 으로 함께 보낸다.
 *
 * 세션 시작/종료 때 {@link #reset()} 으로 비운다.
 */
@Environment(EnvType.CLIENT)
public final class DragonSubscriptionState {
    private DragonSubscriptionState() {}

    /** 서버에 구독 중인 플레이어. 중복 subscribe 방지 */
    private static final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();

    /** 플레이어별 마지막으로 적용한 formVersion. 오래된 패킷을 거른다. */
    private static final Map<UUID, Long> formVersions = new ConcurrentHashMap<>();

    /**
     * 플레이어를 구독한다. 이미 구독 중이면 아무것도 보내지 않는다.
     */
    public static void subscribe(UUID target) {
        // add() doubles as the duplicate check and runs before sending. A send that fails silently
        // still leaves the target marked until reset() or unsubscribe().
        if (subscribed.add(target)) {
            sendSubscribe(target, version(target), null);
        }
    }

    /** 구독 여부와 상관없이 구독 패킷을 다시 보내 스냅샷을 요청한다. */
    public static void requestSnapshot(UUID target) {
        // Marking the target subscribed stops the tick handler from sending a second request.
        subscribed.add(target);
        sendSubscribe(target, version(target), null);
    }

    /**
     * 주어진 PacketSender 로 구독 패킷을 보낸다. 이미 구독 중이면 아무것도 보내지 않는다.
     */
    public static void subscribeViaSender(net.fabricmc.fabric.api.networking.v1.PacketSender sender, UUID target) {
        // The duplicate rule is the same as in subscribe(), only the channel differs.
        if (subscribed.add(target)) {
            sendSubscribe(target, version(target), sender);
        }
    }

    /**
     * 구독 해지 — 구독 중이었을 때만 해지 패킷을 보낸다.
     */
    public static void unsubscribe(UUID target) {
        if (subscribed.remove(target)) {
            sendUnsubscribe(target);
        }
    }

    public static boolean isSubscribed(UUID target) {
        return subscribed.contains(target);
    }

    /**
     * 마지막으로 적용한 formVersion. 알 수 없으면 0.
     */
    public static long version(UUID id) {
        // An unknown player is reported to the server as knownVersion 0.
        return formVersions.getOrDefault(id, 0L);
    }

    /**
     * incoming 버전이 캐시 버전보다 작으면 stale packet 이므로 폐기하고 false 반환.
     * 같거나 크면 갱신하고 true 반환.
     */
    public static boolean tryUpdateFormVersion(UUID id, long incoming) {
        Long cached = formVersions.get(id);
        // An equal version is accepted. With 7 cached, 7 returns true and the packet is applied
        // again.
        if (cached != null && incoming < cached) return false;
        formVersions.put(id, incoming);
        return true;
    }

    /** 해당 플레이어의 캐시 버전을 지운다. */
    public static void clearVersion(UUID id) {
        formVersions.remove(id);
    }

    /** 세션 시작/종료 시 호출 — 구독과 버전 캐시를 비운다. */
    public static void reset() {
        subscribed.clear();
        formVersions.clear();
    }

    private static void sendSubscribe(UUID target, long knownVersion, net.fabricmc.fabric.api.networking.v1.PacketSender senderOrNull) {
        // A UUID's text form is only hex digits and dashes, so it can be concatenated into JSON
        // without escaping.
        send("{\"action\":\"subscribe\",\"uuid\":\"" + target + "\",\"knownVersion\":" + knownVersion + "}", senderOrNull);
    }

    private static void sendUnsubscribe(UUID target) {
        send("{\"action\":\"unsubscribe\",\"uuid\":\"" + target + "\"}", null);
    }

    /**
     * 벽타기 상태(on/off)와 지속값을 서버에 보낸다.
     */
    public static void sendClimb(UUID self, boolean active, int dur) {
        // A boolean and an int concatenate as the JSON literals true/false and plain digits.
        send("{\"action\":\"climb\",\"uuid\":\"" + self + "\",\"on\":" + active + ",\"dur\":" + dur + "}", null);
    }

    /**
     * 다운버스트 시전 통보 — power 는 0..3 으로 자른다.
     */
    public static void sendDownburst(UUID self, String type, double power) {
        power = Math.max(0.0, Math.min(3.0, power));
        // The power passes through float and then 4 decimals, so 2.71828 is sent as "2.7183".
        send("{\"action\":\"downburst\",\"uuid\":\"" + self + "\",\"type\":\"" + type + "\",\"power\":" + fmt((float) power) + "}", null);
    }

    /** 폼 스킬 시전 통보 — slot 1..9 만 보낸다. charge 는 0..1 로 자른다. */
    public static void sendCast(UUID self, int slot, boolean mod, float charge) {
        // Slots outside 1..9 are dropped without any packet.
        if (slot < 1 || slot > 9) return;
        // For example, a charge of 1.4 is sent as "1.0000".
        charge = Math.max(0f, Math.min(1f, charge));
        send("{\"action\":\"cast\",\"uuid\":\"" + self + "\",\"slot\":" + slot + ",\"mod\":" + mod + ",\"charge\":" + fmt(charge) + "}", null);
    }

    /** 차지 없는 스킬용 편의 오버로드 — charge 0 으로 시전한다. */
    public static void sendCast(UUID self, int slot, boolean mod) { sendCast(self, slot, mod, 0f); }

    /** 포획 해제 통보. */
    public static void sendGrabRelease(UUID self) {
        send("{\"action\":\"grabrel\",\"uuid\":\"" + self + "\"}", null);
    }

    /** 브레스 차지 해제 통보. */
    public static void sendFlameRelease(UUID self) {
        send("{\"action\":\"flamerel\",\"uuid\":\"" + self + "\"}", null);
    }

    /**
     * 브레스 조준 — 입 위치와 방향(각 3성분)을 보낸다. 배열이 없거나 짧으면 보내지 않는다.
     */
    public static void sendFlameAim(UUID self, double[] mouth, double[] dir) {
        if (mouth == null || dir == null || mouth.length < 3 || dir.length < 3) return;
        send("{\"action\":\"flameaim\",\"uuid\":\"" + self + "\"" +
            ",\"mx\":" + fmt(mouth[0]) + ",\"my\":" + fmt(mouth[1]) + ",\"mz\":" + fmt(mouth[2]) +
            ",\"dx\":" + fmt(dir[0]) + ",\"dy\":" + fmt(dir[1]) + ",\"dz\":" + fmt(dir[2]) + "}", null);
    }

    /**
     * 드래곤 등에 타기 요청.
     */
    public static void sendMount(UUID dragon) {
        send("{\"action\":\"mount\",\"uuid\":\"" + dragon + "\"}", null);
    }

    /** {@code %.4f} 는 소수부에 쉼표를 쓰는 로케일에서 무효 JSON 을 만든다 — US 로케일로 고정해 방지한다. */
    private static String fmt(double v) {
        return String.format(java.util.Locale.US, "%.4f", v);
    }

    private static void send(String json, net.fabricmc.fabric.api.networking.v1.PacketSender senderOrNull) {
        try {
            com.google.common.io.ByteArrayDataOutput out = com.google.common.io.ByteStreams.newDataOutput();
            // writeUTF puts a two-byte length first. JSON over 65535 encoded bytes throws here and
            // is dropped by the catch.
            out.writeUTF(json);
            daldelin.dragons.net.DragonStatePayload payload =
                new daldelin.dragons.net.DragonStatePayload(out.toByteArray());
            // A null sender falls back to ClientPlayNetworking's current connection.
            if (senderOrNull != null) {
                senderOrNull.sendPacket(payload);
            } else {
                ClientPlayNetworking.send(payload);
            }
        } catch (Throwable ignored) {
            // 전송 실패는 무시한다.
        }
    }
}
