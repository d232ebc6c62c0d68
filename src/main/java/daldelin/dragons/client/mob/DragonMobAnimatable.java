package daldelin.dragons.client.mob;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_3532;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;

import daldelin.dragons.client.mixin.AnimationControllerAccessor;
import daldelin.dragons.client.transform.FlightController;
import daldelin.dragons.client.transform.TransformController;

/**
 * Shared GeckoLib animatable for dragon mobs. One {@link #INSTANCE} serves every mob; the
 * per-mob animation state is kept in maps keyed by entity UUID.
 */
@Environment(EnvType.CLIENT)
public final class DragonMobAnimatable implements GeoReplacedEntity {

    /**
     * One instance is shared by every dragon mob, so per-mob state lives in the UUID maps below
     * and must be dropped through evict or reset.
     */
    public static final DragonMobAnimatable INSTANCE = new DragonMobAnimatable();

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation FLYING =
            RawAnimation.begin().thenLoop("flying");
    private static final RawAnimation FLYING_IDLE =
            RawAnimation.begin().thenLoop("flying_idle");
    private static final RawAnimation FLYING_DIVE =
            RawAnimation.begin().thenLoop("flying_dive");
    private static final RawAnimation SIT =
            RawAnimation.begin().then("sit_start", Animation.LoopType.PLAY_ONCE)
                    .thenLoop("sit_idle");
    private static final RawAnimation SLEEP =
            RawAnimation.begin().then("sleep_start", Animation.LoopType.PLAY_ONCE)
                    .thenLoop("sleep_idle");

    /** Instance cache that can drop the animation manager of a single entity. */
    @Environment(EnvType.CLIENT)
    private static final class EvictingCache extends SingletonAnimatableInstanceCache { EvictingCache(GeoAnimatable animatable){ super(animatable); } void evict(long instanceId){ managers.remove(instanceId); } }
    private static final int CLIP_FLAP = 0, CLIP_GLIDE = 1, CLIP_DIVE = 2;
    // Dive is entered below DIVE_ENTER vertical speed and left only above DIVE_EXIT.
    private static final double DIVE_ENTER = -0.50, DIVE_EXIT = -0.30;
    // Sink speed that still does not slow the flap tempo.
    private static final double TEMPO_SINK_DEADZONE = 0.09;
    // Horizontal speed gates for switching into and out of the glide clip.
    private static final double HOVER_ENTER = 0.05;
    private static final double HOVER_EXIT = 0.12;
    // Length of one walk leg cycle in animation ticks.
    private static final double WALK_LEG_CYCLE_TICKS = 25.0;

    private static final Set<String> SHARP_CLIPS = Set.of("bite", "attack_rampage");
    /**
     * Last flight clip chosen per mob. selectFlightClip reads it for hysteresis, and a missing
     * entry counts as flap.
     */
    private static final java.util.Map<UUID, Integer> FLIGHT_CLIP =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Boolean> POSE_ACTIVE =
            new java.util.concurrent.ConcurrentHashMap<>();
    // Ticks the walk clip keeps playing after locomotion stops.
    private static final int WALK_HOLD = 12;
    /**
     * Tick until which the walk clip is held; a missing entry means no hold.
     */
    private static final java.util.Map<UUID, Long> WALK_HOLD_UNTIL =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Previous walk decision, used to detect the frame in which walking starts.
     */
    private static final Map<UUID, Boolean> PREV_WANT_WALK = new ConcurrentHashMap<>();

    // ── Server skill animations ─────────────────────────────────────────────────
    private static final java.util.Map<UUID, String> SKILL_CLIP = new java.util.concurrent.ConcurrentHashMap<>();
    // {elapsed ticks, duration ticks}
    private static final java.util.Map<UUID, int[]> SKILL_ANIM = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Float> SKILL_SPD = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * SKILL_GEN is the generation requested by playClip; SKILL_GEN_APPLIED is the one the skill
     * controller last reset for.
     */
    private static final java.util.Map<UUID, Integer> SKILL_GEN = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<UUID, Integer> SKILL_GEN_APPLIED = new ConcurrentHashMap<>();
    /**
     * Each controller keeps its own map because modelChanged both compares and stores. With a
     * shared map, only the first controller would see a swap.
     */
    private static final java.util.Map<UUID, Integer> MODEL_GEN_BASE = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Integer> MODEL_GEN_SKILL = new java.util.concurrent.ConcurrentHashMap<>();

    private final EvictingCache cache = new EvictingCache(this);

    private DragonMobAnimatable() {}

    public static void playClip(UUID id, String animId, int durationTicks, float speed, int generation) {
        int[] cur = SKILL_ANIM.get(id);
        // Same clip re-issued within the same generation while still running: extend the window
        // and update the speed instead of restarting the clip.
        Integer curGen = SKILL_GEN.get(id);
        // curGen is unboxed in the comparison, so its null check must come first.
        if (cur != null && animId.equals(SKILL_CLIP.get(id)) && curGen != null && curGen == generation
                && cur[0] < cur[1]) {
            // The window restarts from the current elapsed count. At elapsed 5, a re-issue of 20
            // ticks ends at 25, giving 20 more ticks.
            cur[1] = cur[0] + durationTicks;
            SKILL_SPD.put(id, speed);
            return;
        }
        SKILL_CLIP.put(id, animId);
        SKILL_ANIM.put(id, new int[] { 0, durationTicks });
        SKILL_SPD.put(id, speed);
        SKILL_GEN.put(id, generation);
    }

    /** Advances every running skill clip by one tick and drops the ones past their duration. */
    public static void tickSkillAnimations() {
        if (SKILL_ANIM.isEmpty()) return;
        // Counters advance before the expiry check, so a clip of duration d is dropped on tick
        // d+1. For example, duration 10 is removed at elapsed 11.
        SKILL_ANIM.values().forEach(counters -> counters[0]++);
        SKILL_ANIM.entrySet().removeIf(entry -> {
            boolean done = entry.getValue()[0] > entry.getValue()[1];
            // Companion entries go too, including the applied generation, so the next playClip for
            // this mob makes the skill controller reset.
            if (done) {
                SKILL_CLIP.remove(entry.getKey());
                SKILL_SPD.remove(entry.getKey());
                SKILL_GEN.remove(entry.getKey());
                SKILL_GEN_APPLIED.remove(entry.getKey());
            }
            return done;
        });
    }

    public static boolean isWingSkillActive(UUID id) {
        return SKILL_ANIM.containsKey(id) && "wings_attack".equals(SKILL_CLIP.get(id));
    }

    /**
     * Fallback playback speed, used only when playClip was given no positive speed.
     */
    private static double clipSpeed(String clip) {
        return switch (clip) {
            case "wings_attack" -> 1.3;
            case "attack_rampage" -> 1.5;
            case "fireball" -> 2.2;
            case "fire_flame" -> 1.15;
            case "bite" -> 1.4;
            default -> 1.0;
        };
    }

    public static boolean isPoseActive(UUID id) { return Boolean.TRUE.equals(POSE_ACTIVE.get(id)); }

    /** Drops all animation state of one mob, and its GeckoLib manager if an instance id is given. */
    public static void evict(UUID id, int geckolibInstanceId) {
        POSE_ACTIVE.remove(id); FLIGHT_CLIP.remove(id); WALK_HOLD_UNTIL.remove(id); PREV_WANT_WALK.remove(id);
        SKILL_CLIP.remove(id); SKILL_ANIM.remove(id); SKILL_SPD.remove(id); SKILL_GEN.remove(id); SKILL_GEN_APPLIED.remove(id);
        MODEL_GEN_BASE.remove(id); MODEL_GEN_SKILL.remove(id);
        // A negative instance id skips the GeckoLib cache and drops only the maps.
        if (geckolibInstanceId >= 0) INSTANCE.cache.evict(geckolibInstanceId);
    }

    /** Clears the animation state of every mob. */
    public static void reset() {
        // Unlike evict, this leaves the GeckoLib managers in the cache untouched.
        POSE_ACTIVE.clear();
        FLIGHT_CLIP.clear();
        WALK_HOLD_UNTIL.clear();
        PREV_WANT_WALK.clear();
        SKILL_CLIP.clear();
        SKILL_ANIM.clear();
        SKILL_SPD.clear();
        SKILL_GEN.clear();
        SKILL_GEN_APPLIED.clear();
        MODEL_GEN_BASE.clear();
        MODEL_GEN_SKILL.clear();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "base", 14, state -> {
            class_1297 mob = state.getData(DataTickets.ENTITY);
            if (mob == null) return PlayState.CONTINUE;
            UUID id = mob.method_5667();
            // Cleared every frame; only the sit or sleep branch sets it back to true.
            POSE_ACTIVE.put(id, false);
            // A swapped model restarts the base clip.
            if (modelChanged(MODEL_GEN_BASE, id)) state.getController().forceAnimationReset();

            if (DragonMobState.isFlying(id, mob)) {
                // NaN reports no walk phase. Setting the previous walk wish to false makes a
                // landing into walk count as a fresh start.
                TransformController.submitClipPhase(id, Double.NaN);
                TransformController.invalidateClipSync(id);
                PREV_WANT_WALK.put(id, false);
                // Flap tempo rises with horizontal speed and climb rate and falls while sinking.
                double hs = TransformController.getGaitSpeed(id) / Math.max(0.0001, FlightController.getBaseSpeed());
                double vy = TransformController.getGaitVy(id);
                // Sinking slows the tempo only past the deadzone: vy -0.29 gives vyDown -0.20.
                double vyUp = Math.max(0.0, vy), vyDown = Math.min(0.0, vy + TEMPO_SINK_DEADZONE);
                // At hs 1 and vy 0 the factor is 1.08 + 0.18 = 1.26; the clamp keeps it within
                // 0.85..1.50.
                double spdFactor = 1.08 + 0.18 * hs + 0.31 * vyUp + 0.25 * vyDown;
                spdFactor = class_3532.method_15350(spdFactor, 0.85, 1.50);
                // retime must run before setAnimationSpeed, because it reads the old speed from
                // the controller.
                retime(state, spdFactor);
                state.getController().setAnimationSpeed(spdFactor);
                // The clip gates compare raw gait speed, not the normalized hs.
                state.setAnimation(selectFlightClip(id, vy, TransformController.getGaitSpeed(id)));
                return PlayState.CONTINUE;
            }
            // Keep walking for WALK_HOLD ticks after locomotion stops, so short gaps don't cut the walk clip.
            boolean rawWant = TransformController.isLocomotionActive(id);
            if (rawWant) WALK_HOLD_UNTIL.put(id, DragonMobState.tick() + WALK_HOLD);
            // With no recorded hold, Long.MIN_VALUE keeps the hold from ever counting as walking.
            boolean wantWalk = rawWant || DragonMobState.tick() < WALK_HOLD_UNTIL.getOrDefault(id, Long.MIN_VALUE);
            // put returns the previous value; null on the first frame also counts as a walk start.
            Boolean prevWant = PREV_WANT_WALK.put(id, wantWalk);
            if (wantWalk) {
                if (prevWant == null || !prevWant) TransformController.invalidateClipSync(id);
                double tGait = TransformController.getGaitAnimSpeed(id);
                double tSpd = class_3532.method_15350(tGait, 0.4, 2.5);
                // Same order as in flight: retime first, then set the new speed.
                retime(state, tSpd);
                var walkCtrl = state.getController();
                walkCtrl.setAnimationSpeed(tSpd);
                state.setAnimation(WALK);
                // Report the current walk cycle phase (0..1) while the clip runs.
                if (walkCtrl.getAnimationState() == AnimationController.State.RUNNING) {
                    var accessor = (AnimationControllerAccessor) walkCtrl;
                    // After retime the offset is shifted, so advance stays continuous across speed
                    // changes. Example: speed 1.5 and 40 ticks past the offset give advance 60,
                    // and 60/25 = 2.4 gives phase 0.4.
                    double advance = walkCtrl.getAnimationSpeed()
                            * (state.getAnimationTick() - accessor.votivedragons$getTickOffset());
                    double wPhase = (advance / WALK_LEG_CYCLE_TICKS) % 1.0;
                    // Java's % keeps the sign, so a negative advance is wrapped into 0..1 here.
                    if (wPhase < 0) wPhase += 1.0;
                    TransformController.submitClipPhase(id, wPhase);
                } else {
                    TransformController.submitClipPhase(id, Double.NaN);
                }
                return PlayState.CONTINUE;
            }
            state.getController().setAnimationSpeed(1.0);
            // State mask: bit 1 = sleeping, bit 0 = sitting; sleep wins.
            int mask = DragonMobState.stateMask(id);
            boolean isSleep = (mask & DragonMobState.ST_SLEEP) != 0, isSit = !isSleep && (mask & DragonMobState.ST_SIT) != 0;
            state.setAnimation(isSleep ? SLEEP : (isSit ? SIT : IDLE));
            // The model reads this flag to skip foot IK and head look while sitting or sleeping.
            POSE_ACTIVE.put(id, isSleep || isSit);
            TransformController.submitClipPhase(id, Double.NaN);
            TransformController.invalidateClipSync(id);
            return PlayState.CONTINUE;
        }));

        // Server skill animations on their own controller.
        registrar.add(new AnimationController<>(this, "skill", 8, state -> {
            class_1297 mob = state.getData(software.bernie.geckolib.constant.DataTickets.ENTITY);
            if (mob == null) return PlayState.STOP;
            UUID id = mob.method_5667();
            String clip = SKILL_CLIP.get(id);
            // tickSkillAnimations drops the counters on expiry, so a stored clip alone does not
            // keep it playing.
            if (clip == null || !SKILL_ANIM.containsKey(id)) return PlayState.STOP;
            var ctrl = state.getController();
            // A new generation or a swapped model restarts the clip from the beginning.
            int wantGen = SKILL_GEN.getOrDefault(id, 0);
            Integer haveGen = SKILL_GEN_APPLIED.get(id);
            boolean modelSwap = modelChanged(MODEL_GEN_SKILL, id);
            // A null applied generation, as on first sight or after expiry, also forces a reset.
            if (haveGen == null || haveGen != wantGen || modelSwap) {
                ctrl.forceAnimationReset();
                SKILL_GEN_APPLIED.put(id, wantGen);
            }
            // Sharp clips blend in faster.
            ctrl.transitionLength(SHARP_CLIPS.contains(clip) ? 3 : 8);
            // A missing or non-positive speed falls back to the per-clip default.
            float sv = SKILL_SPD.getOrDefault(id, 0f);
            ctrl.setAnimationSpeed(sv > 0f ? sv : clipSpeed(clip));
            RawAnimation built = RawAnimation.begin();
            // fire_flame loops; every other skill plays once and holds its last frame.
            if ("fire_flame".equals(clip)) {
                built.thenLoop(clip);
            } else {
                built.thenPlayAndHold(clip);
            }
            state.setAnimation(built);
            return PlayState.CONTINUE;
        }).setOverrideEasingType(EasingType.EASE_IN_OUT_SINE));
    }

    /** Stores the current model generation for {@code id} and reports whether it differs from the last one seen. */
    private static boolean modelChanged(java.util.Map<UUID, Integer> seen, UUID id) {
        int gen = DragonMobState.modelGen(id);
        Integer prev = seen.put(id, gen);
        // The first sighting of a mob reports no change, so it does not reset a clip.
        return prev != null && prev != gen;
    }

    /**
     * Prepares a change of playback speed: shifts the controller's tick offset so the animation
     * keeps its current position instead of jumping.
     */
    private static void retime(
            AnimationState<DragonMobAnimatable> state,
            double to) {
        var ctrl = state.getController();
        double from = ctrl.getAnimationSpeed();
        // Near-zero speeds would make from/to degenerate, and an unchanged speed needs no shift.
        if (from <= 1.0e-4 || to <= 1.0e-4 || Math.abs(to - from) <= 1.0e-4) return;
        double tick = state.getAnimationTick();
        var accessor = (AnimationControllerAccessor) ctrl;
        double offset = accessor.votivedragons$getTickOffset();
        // Example: tick 100, offset 40 and speed 1.0 → 2.0 give offset 70. Advance is then 2.0 ×
        // 30 = 60, the same as 1.0 × 60 before.
        accessor.votivedragons$setTickOffset(tick - (from / to) * (tick - offset));
    }

    /** Picks the flap, glide or dive clip, with hysteresis on every switch. */
    private static RawAnimation selectFlightClip(UUID id, double vy, double hs) {
        int prev = FLIGHT_CLIP.getOrDefault(id, CLIP_FLAP);
        int next;
        // Between -0.50 and -0.30, a diving mob keeps diving while a flapping mob does not start
        // to dive; vy -0.4 is one such case.
        if (prev == CLIP_DIVE) next = (vy > DIVE_EXIT) ? CLIP_FLAP : CLIP_DIVE;
        else if (vy < DIVE_ENTER) next = CLIP_DIVE;
        else {
            // Glide starts below speed 0.05 but ends only at 0.12 or more. In this branch, any vy
            // above 0.06 always flaps.
            double gate = (prev == CLIP_GLIDE) ? HOVER_EXIT : HOVER_ENTER;
            next = (hs < gate && vy <= 0.06) ? CLIP_GLIDE : CLIP_FLAP;
        }
        FLIGHT_CLIP.put(id, next);
        return (next == CLIP_DIVE) ? FLYING_DIVE : (next == CLIP_GLIDE ? FLYING_IDLE : FLYING);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public class_1299<?> getReplacingEntityType() {
        return class_1299.field_6055;
    }

    @Override
    public double getTick(Object entity) {
        // Every mob is timed by the shared DragonMobState tick, not by the entity passed in.
        return DragonMobState.tick();
    }

}
