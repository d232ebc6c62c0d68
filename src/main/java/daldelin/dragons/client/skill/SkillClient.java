package daldelin.dragons.client.skill;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_5819;

import daldelin.dragons.client.render.DragonMouthVfx;
import daldelin.dragons.client.render.FireBreathGL;

/**
 * Client-side mirror of skill timing.
 *
 * <p>Per-skill cooldowns are stored as <i>absolute</i> deadlines against a local monotonic
 * tick: {@link #setSkillCooldowns} stores {@code deadline = now + remaining}, and
 * {@link #getCooldown} derives the remaining ticks at query time. A later sync simply
 * replaces the deadlines, so the last write always wins.
 */
@Environment(EnvType.CLIENT)
public final class SkillClient {
    public static final int MAX_SLOT = 6;

    private SkillClient() {}

    // Absolute tick deadline per subject, indexed by slot (1..MAX_SLOT).
    private static final Map<UUID, long[]> DEADLINE = new ConcurrentHashMap<>();
    /**
     * Advances only through tick(), so cooldowns count down only while tick() is called once per
     * client tick.
     */
    private static volatile long now = 0;

    /** Per client tick: advances the clock the deadlines are measured against. */
    public static void tick() {
        now++;
    }

    /**
     * Applies a cooldown sync for the subject: stores {@code deadline = now + remaining[slot]}
     * for each slot with a positive remaining time, 0 otherwise.
     */
    public static void setSkillCooldowns(UUID id, long[] remainingBySlot) {
        long[] d = new long[MAX_SLOT + 1];
        // remainingBySlot needs at least MAX_SLOT + 1 entries; index 0 is never read. With now 100
        // and remaining 40, the deadline is 140, so at now 125 getCooldown returns 15. A 0
        // deadline always reads as ready.
        for (int s = 1; s <= MAX_SLOT; s++) d[s] = remainingBySlot[s] > 0L ? now + remainingBySlot[s] : 0L;
        DEADLINE.put(id, d);
    }

    /** Remaining per-skill cooldown ticks for the subject (0 = ready), derived live from the deadline. */
    public static long getCooldown(UUID id, int slot) {
        long[] d = DEADLINE.get(id);
        // An unknown subject or a slot outside 1..MAX_SLOT reads as ready (0).
        return d != null && slot >= 1 && slot <= MAX_SLOT ? Math.max(0L, d[slot] - now) : 0L;
    }

    /** Remaining cooldown as a fraction of {@code maxCd} (0..1); 0 when {@code maxCd} is not positive. */
    public static double getCooldownFraction(UUID id, int slot, long maxCd) {
        // With 15 ticks left and maxCd 60 this gives 0.25. A remaining time above maxCd is clamped
        // to 1.
        return maxCd <= 0L ? 0.0 : Math.min(1.0, getCooldown(id, slot) / (double) maxCd);
    }

    /** Clears all cooldown state. */
    public static void reset() {
        DEADLINE.clear();
        // The clock restarts together with the cleared deadlines. Old deadlines kept against a
        // restarted clock would read as longer cooldowns.
        now = 0;
    }

    /**
     * While the local player charges, shows a glow at the dragon's mouth: the GL charge glow
     * when available, otherwise flame particles scaled by the charge.
     */
    public static void tickTelegraph() {
        if (!ChargeClient.isCharging()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        float c = ChargeClient.getCharge();
        // Charge is still 0 between begin() and the first ChargeClient.tick().
        if (c <= 0f) return;   // nothing accumulated yet

        double[] muzzleDir = DragonMouthVfx.getMuzzleDir(mc.field_1724.method_5667());     // nullable
        class_243 look = muzzleDir != null
                ? new class_243(muzzleDir[0], muzzleDir[1], muzzleDir[2]) : mc.field_1724.method_5828(1f);
        double[] mouth = DragonMouthVfx.getMouth(mc.field_1724.method_5667());
        // Falls back to 1.5 ahead of the eyes when no mouth position is known. Otherwise it uses
        // the mouth pushed 0.5 along the look direction.
        class_243 glow = mouth != null
                ? new class_243(mouth[0] + look.field_1352 * 0.5, mouth[1] + look.field_1351 * 0.5, mouth[2] + look.field_1350 * 0.5)
                : mc.field_1724.method_33571().method_1019(look.method_1021(1.5));
        if (!FireBreathGL.isFailed()) {
            FireBreathGL.chargeGlow(mc.field_1724.method_5667(), glow.field_1352, glow.field_1351, glow.field_1350, look, c);
            return;
        }
        // Scales from 1 particle at low charge to 5 at full charge; a charge of 0.5 gives 3.
        int n = 1 + (int) (4 * c);
        class_5819 r = mc.field_1687.field_9229;
        for (int i = 0; i < n; i++) {
            // Each particle is jittered by up to ±0.3 on each axis and spawned with zero velocity.
            mc.field_1687.method_8406(class_2398.field_11216,
                    glow.field_1352 + (r.method_43058() - 0.5) * 0.6,
                    glow.field_1351 + (r.method_43058() - 0.5) * 0.6,
                    glow.field_1350 + (r.method_43058() - 0.5) * 0.6,
                    0.0, 0.0, 0.0);
        }
    }
}
