package daldelin.dragons.client.render;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_243;
import net.minecraft.class_3532;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.mixin.AnimationControllerAccessor;
import daldelin.dragons.client.transform.ClimbController;
import daldelin.dragons.client.transform.FlightController;
import daldelin.dragons.client.transform.TransformController;

/**
 * Replaced-entity animatable that renders the player as the dragon form.
 * A "base" controller plays the locomotion, flight and resting clips, and a
 * "skill" controller layers the one-shot skill clips on top.
 */
@Environment(EnvType.CLIENT)
public final class DragonFormAnimatable implements GeoReplacedEntity {

    /**
     * Single shared instance with a private constructor. All per-pet state lives in the static
     * maps, keyed by the owner's id.
     */
    public static final DragonFormAnimatable INSTANCE = new DragonFormAnimatable();

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation FLYING = RawAnimation.begin().thenLoop("flying");
    private static final RawAnimation FLYING_BACK = RawAnimation.begin().thenLoop("flying_idle_backward");
    private static final RawAnimation FLYING_IDLE = RawAnimation.begin().thenLoop("flying_idle");
    private static final RawAnimation FLYING_DIVE = RawAnimation.begin().thenLoop("flying_dive");
    private static final RawAnimation SIT = RawAnimation.begin().thenPlay("sit_start").thenLoop("sit_idle");
    private static final RawAnimation SLEEP = RawAnimation.begin().thenPlay("sleep_start").thenLoop("sleep_idle");

    /** Resting pose code per dragon: 0 none, 1 sit, 2 sleep. */
    private static final Map<UUID, Integer> POSE = new java.util.concurrent.ConcurrentHashMap<>();
    /** Whether the base controller is currently playing a sit/sleep clip. */
    private static final Map<UUID, Boolean> POSE_ACTIVE = new java.util.concurrent.ConcurrentHashMap<>();

    public static void setPose(java.util.UUID id, int code) {
        // Code 0 removes the entry, and readers default a missing entry to 0.
        if (code == 0) POSE.remove(id); else POSE.put(id, code);
    }

    /** True while the dragon is playing a sit or sleep clip. */
    public static boolean isPoseActive(java.util.UUID id) {
        // A missing entry reads as false.
        return Boolean.TRUE.equals(POSE_ACTIVE.get(id));
    }

    /* Flight animation with hysteresis: flying <-> flying_idle <-> flying_dive
     * need vertical-velocity thresholds, each with an exit margin so a pet
     * hovering on a threshold cannot flap between anims every few ticks */
    private static final java.util.Map<UUID, Integer> FLIGHT_CLIP
            = new java.util.concurrent.ConcurrentHashMap<>();
    private static final int CLIP_FLAP = 0, CLIP_GLIDE = 1, CLIP_DIVE = 2;
    private static final double DIVE_ENTER = -0.18, DIVE_EXIT = -0.10;
    private static final double GLIDE_ENTER = -0.06, GLIDE_EXIT = -0.03;

    private static RawAnimation selectFlightClip(java.util.UUID id,
            double vy, float lookPitch) {
        int cur = FLIGHT_CLIP.getOrDefault(id, CLIP_FLAP);
        int next;
        // Hysteresis: a dive starts below -0.18 and holds until vy rises above -0.10. A glide
        // starts below -0.06 and holds until vy rises to -0.03 or above. At vy -0.05 a flapping
        // pet keeps flapping and a gliding pet keeps gliding. Leaving a dive always goes to flap
        // first, even with vy in glide range, and a glide can follow on the next call.
        if (cur == CLIP_DIVE) {
            /* a dive also ends as soon as the look pitch drops below 15 degrees */
            next = (vy > DIVE_EXIT || lookPitch < 15.0f) ? CLIP_FLAP : CLIP_DIVE;
        } else if (vy < DIVE_ENTER) next = CLIP_DIVE;
        else next = (vy < (cur == CLIP_GLIDE ? GLIDE_EXIT : GLIDE_ENTER))
                ? CLIP_GLIDE : CLIP_FLAP;
        // Written on every call, so the state follows the last evaluation for this pet.
        FLIGHT_CLIP.put(id, next);
        return next == CLIP_DIVE ? FLYING_DIVE
                : next == CLIP_GLIDE ? FLYING_IDLE : FLYING;
    }

    /* {ticks elapsed, ticks total} per pet while a skill clip is playing */
    private static final java.util.Map<UUID, String> SKILL_CLIP
            = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, int[]> SKILL_ANIM
            = new java.util.concurrent.ConcurrentHashMap<>();
    /* bumped on every fresh cast; the skill controller resets itself once
     * for each new generation it sees */
    private static final java.util.Map<UUID, Integer> SKILL_GEN
            = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Integer> SKILL_GEN_APPLIED
            = new java.util.concurrent.ConcurrentHashMap<>();

    private static final java.util.Set<String> BITE_CLIPS
            = java.util.Set.of("bite", "attack_rampage");
    /* clips during which the head is driven procedurally; when one ends the
     * jaw release decay starts */
    private static final java.util.Set<String> HEAD_CAPTURE_CLIPS
            = java.util.Set.of("bite", "attack_rampage", "fireball", "fire_flame");

    /** True while a head-capture clip is animating. */
    public static boolean isHeadSkillActive(java.util.UUID id) {
        String cur = SKILL_CLIP.get(id);
        return cur != null && SKILL_ANIM.containsKey(id)
                && HEAD_CAPTURE_CLIPS.contains(cur);
    }

    /**
     * Narrower than isHeadSkillActive: bite only, and attack_rampage is excluded.
     */
    public static boolean isProceduralBite(java.util.UUID id) {
        return SKILL_ANIM.containsKey(id)
                && "bite".equals(SKILL_CLIP.get(id));
    }

    /** True while the wings_attack clip is playing. */
    public static boolean isWingSkillActive(java.util.UUID id) {
        return SKILL_ANIM.containsKey(id)
                && "wings_attack".equals(SKILL_CLIP.get(id));
    }

    /** Progress through the current bite clip in [0,1], tick-lerped.
     *  Returns -1 outside bite skills. */
    public static float getBiteProgress(java.util.UUID id, float partial) {
        if (!isProceduralBite(id)) return -1f;
        int[] anim = SKILL_ANIM.get(id);
        if (anim == null || anim[1] <= 0) return -1f;
        // Example: elapsed 3, total 10, partial 0.5 gives 0.35. The clamp matters because elapsed
        // reaches total + 1 before the clip expires.
        float p = (anim[0] + partial) / anim[1];
        return p < 0f ? 0f : p > 1f ? 1f : p;
    }

    /* per-pet jaw release weight after a head-capture clip ends:
     * {previous tick weight, current}, decaying from 1 to 0 */
    private static final java.util.Map<UUID, float[]> BITE_RELEASE
            = new java.util.concurrent.ConcurrentHashMap<>();

    private static final float BITE_RELEASE_STEP = 1.0f / 9.0f;

    /** Jaw release weight with partial-tick interpolation; 0 when no release
     *  decay is running. */
    public static float getBiteReleaseWeight(java.util.UUID id, float partial) {
        float[] r = BITE_RELEASE.get(id);
        if (r == null) return 0f;
        return r[0] + (r[1] - r[0]) * partial;
    }

    /** Per-pet procedural bite pose buffer (30 floats); null when none is set. */
    private static final java.util.Map<java.util.UUID, float[]> BITE_POSE
            = new java.util.concurrent.ConcurrentHashMap<>();

    public static float[] bitePoseBuffer(java.util.UUID id) {
        // Created on demand. A fresh cast or the end of a jaw release removes it, and the next
        // call then allocates a new zeroed buffer.
        return BITE_POSE.computeIfAbsent(id, k -> new float[30]);
    }

    /**
     * May be null. Unlike bitePoseBuffer, this never allocates.
     */
    public static float[] getBitePose(java.util.UUID id) {
        return BITE_POSE.get(id);
    }

    /** Drop all per-pet animation state. */
    public static void reset() {
        // Clears every per-pet map, including the flight, pose and walk-hold state.
        SKILL_CLIP.clear(); SKILL_ANIM.clear(); SKILL_GEN.clear();
        SKILL_GEN_APPLIED.clear(); BITE_RELEASE.clear(); BITE_POSE.clear();
        AIM_BLEND.clear(); AIM_T0_LAST.clear(); FLIGHT_CLIP.clear(); POSE.clear(); POSE_ACTIVE.clear();
        WALK_HOLD_UNTIL.clear(); LAST_WANT_WALK.clear(); PREV_WANT_WALK.clear();
    }

    /* skills that ramp the aim override blend up while they play */
    private static final java.util.Set<String> AIM_OVERRIDE_SKILLS
            = java.util.Set.of("fireball", "fire_flame");

    /* Per-pet aim override blend. {previous tick weight, current weight},
     * both in [0,1]; the weight moves toward the wanted value by AIM_RAMP
     * per tick so it eases in and out instead of popping. */
    private static final java.util.Map<UUID, float[]> AIM_BLEND
            = new java.util.concurrent.ConcurrentHashMap<>();

    /** 12 ticks from 0 to 1. */
    private static final float AIM_RAMP = 1.0f / 12.0f;

    /** Aim frames for the two aim clips. */
    private static final float[] AIM_T0_FIREBALL = { 25f, 15f, -40f, 7.5f };
    private static final float[] AIM_T0_FLAME    = { 25f, 17.5f, 0f,  0f };

    /** Last aim frames each pet played; kept after the skill ends so the
     *  blend-out still has a target, cleared once the blend has faded. */
    private static final java.util.Map<UUID, float[]> AIM_T0_LAST
            = new java.util.concurrent.ConcurrentHashMap<>();

    /** Aim frames for this pet: the aim clip's if one is playing now, else
     *  the last played one's, else null. */
    public static float[] getAimClipT0(java.util.UUID id) {
        if (SKILL_ANIM.containsKey(id)) {
            String c = SKILL_CLIP.get(id);
            float[] t0 = "fireball".equals(c) ? AIM_T0_FIREBALL
                        : "fire_flame".equals(c) ? AIM_T0_FLAME : null;
            // Side effect: records the frames as the blend-out target. The blend-out only has a
            // target if this was called while the clip played.
            if (t0 != null) { AIM_T0_LAST.put(id, t0); return t0; }
        }
        return AIM_T0_LAST.get(id);
    }

    private static boolean isAimOverrideActive(java.util.UUID id) {
        if (!SKILL_ANIM.containsKey(id)) return false;
        String c = SKILL_CLIP.get(id);
        return c != null && AIM_OVERRIDE_SKILLS.contains(c);
    }

    /** Override blend weight with partial-tick interpolation. 0 outside aim clips. */
    public static float getAimBlend(java.util.UUID id, float partial) {
        float[] b = AIM_BLEND.get(id);
        if (b == null) return 0f;
        return b[0] + (b[1] - b[0]) * partial;
    }

    /**
     * Queue a skill clip for this pet on the "skill" controller. A bite cast
     * while a bite is still running is ignored; re-casting any other clip
     * that is still running extends its duration instead of restarting it.
     */
    public static void playSkillAnimation(java.util.UUID id, String clip, int dur) {
        if ("bite".equals(clip)) {
            int[] cur = SKILL_ANIM.get(id);
            // Uses <=, so a bite recast on its final tick (elapsed == total) is still ignored.
            if (cur != null && "bite".equals(SKILL_CLIP.get(id))
                    && cur[0] <= cur[1]) return; /* mid-bite: keep the bite clock */
        }
        int[] cur = SKILL_ANIM.get(id);
        // Uses <, unlike the bite check, so recasting on the final tick restarts the clip instead
        // of extending it. Extending keeps the generation, so the skill controller does not reset.
        // Example: at elapsed 5 of 20, a recast with dur 20 sets the total to 25.
        if (cur != null && clip.equals(SKILL_CLIP.get(id)) && cur[0] < cur[1]) {
            cur[1] = cur[0] + dur;   /* same skill still playing: extend */
        } else {
            BITE_RELEASE.remove(id); /* fresh cast abandons any jaw release decay */
            BITE_POSE.remove(id);
            SKILL_CLIP.put(id, clip);
            SKILL_ANIM.put(id, new int[] { 0, dur });
            // The first cast sets the generation to 1, which never matches a missing applied
            // value, so the controller always resets on a pet's first cast.
            SKILL_GEN.merge(id, 1, Integer::sum);
        }
    }

    /** Advance skill clip clocks; call once per tick. */
    public static void tickSkillAnimations() {
        // Clocks advance before the expiry check, so a clip cast with dur 20 is removed on the
        // 21st tick, once elapsed reaches 21.
        SKILL_ANIM.values().forEach(a -> a[0]++);
        /* an expired head-capture clip starts the jaw release decay */
        SKILL_ANIM.entrySet().removeIf(e -> {
            boolean done = e.getValue()[0] > e.getValue()[1];
            if (done) {
                java.util.UUID id = e.getKey();
                String cur = SKILL_CLIP.get(id);
                if (HEAD_CAPTURE_CLIPS.contains(cur)) {
                    // Started before the decay loop below, so the first step applies on this same
                    // tick: {1, 8/9}.
                    BITE_RELEASE.put(id, new float[]{ 1f, 1f });
                }
                SKILL_CLIP.remove(id);
            }
            return done;
        });
        /* linear decay by BITE_RELEASE_STEP per tick */
        BITE_RELEASE.values().forEach(r -> {
            r[0] = r[1];
            // Reaches 0 after 9 steps. The max() clamps float residue left by repeated subtraction
            // of 1/9.
            r[1] = Math.max(0f, r[1] - BITE_RELEASE_STEP);
        });
        BITE_RELEASE.entrySet().removeIf(e -> {
            // Waits until the previous weight is also near zero, so the lerp finishes at 0 before
            // the entry and its pose buffer are dropped.
            boolean done = e.getValue()[1] <= 1e-3f && e.getValue()[0] <= 1e-3f;
            if (done) BITE_POSE.remove(e.getKey());
            return done;
        });

        /* aim override blend weight: chase the wanted 0/1 at most AIM_RAMP
         * per tick, keeping the previous value for tick-lerping */
        java.util.Set<UUID> pets = new java.util.HashSet<>(AIM_BLEND.keySet());
        // Pets with a skill clip get a blend entry. Pets already blending stay in the set after
        // their clip ends, so they can ramp back to 0.
        pets.addAll(SKILL_CLIP.keySet());
        for (UUID id : pets) {
            float[] b = AIM_BLEND.computeIfAbsent(id, k -> new float[2]);
            b[0] = b[1];
            float want = isAimOverrideActive(id) ? 1f : 0f;
            if (b[1] < want) b[1] = Math.min(want, b[1] + AIM_RAMP);
            else if (b[1] > want) b[1] = Math.max(want, b[1] - AIM_RAMP);
            // Removed only once both values are near zero and nothing wants the blend, so the
            // interpolated weight never jumps.
            if (b[1] <= 1e-3f && b[0] <= 1e-3f && want == 0f) {
                AIM_BLEND.remove(id);
                AIM_T0_LAST.remove(id); /* fade complete; next cast re-captures */
            }
        }
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final java.util.Map<UUID, Boolean> LAST_WANT_WALK
            = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Boolean> PREV_WANT_WALK
            = new java.util.concurrent.ConcurrentHashMap<>();
    /** Length of one walk leg cycle in animation ticks. */
    private static final double WALK_LEG_CYCLE_TICKS = 25.0;
    /** Ticks the walk clip is held after the last movement signal. */
    private static final int WALK_HOLD = 12;
    private static final java.util.Map<UUID, Long> WALK_HOLD_UNTIL
            = new java.util.concurrent.ConcurrentHashMap<>();

    private DragonFormAnimatable() {}

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 14-tick transitions between base clips.
        controllers.add(new AnimationController<>(this, "base", 14, state -> {
            class_1297 owner = state.getData(DataTickets.ENTITY);
            /* rest poses mark themselves active again below when they play */
            if (owner != null) POSE_ACTIVE.put(owner.method_5667(), false);
            /* dragon flight: clip chosen from the vertical velocity */
            if (owner != null && FlightController.isFlying(owner.method_5667())) {
                java.util.UUID fid = owner.method_5667();
                /* in-air: no walk-cycle clip phase */
                TransformController.submitClipPhase(fid, Double.NaN);
                TransformController.invalidateClipSync(fid);
                // Makes the first walking evaluation after landing count as a rising edge.
                PREV_WANT_WALK.put(fid, false); /* landing re-enters walk from a fresh edge */
                double vy = TransformController.getGaitVy(fid);
                // Climbing speeds the flap and sinking slows it: vy 0.1 gives 1.4, vy 0.2 or more
                // gives 1.8, vy -0.1 or less gives 0.6.
                double tempo = class_3532.method_15350(1.0 + vy * 4.0, 0.6, 1.8);
                /* backward: horizontal velocity against the yaw heading */
                class_243 fvel = owner.method_18798();
                float yawRad = owner.method_36454() * 0.017453292f;
                double fwd = -fvel.field_1352 * class_3532.method_15374(yawRad)
                        + fvel.field_1350 * class_3532.method_15362(yawRad);
                // The -0.03 dead zone keeps small backward drift on the forward clips.
                boolean backward = fwd < -0.03;
                /* re-time the tick offset so a speed change keeps the clip
                 * at the same position instead of jumping */
                AnimationController<?> ctrl = state.getController();
                double oldTempo = ctrl.getAnimationSpeed();
                if (oldTempo > 1e-4 && tempo > 1e-4)
                    if (Math.abs(tempo - oldTempo) > 1e-4) {
                        double tNow = owner.field_6012 + state.getPartialTick();
                        AnimationControllerAccessor acc
                            = (AnimationControllerAccessor) ctrl;
                        double oldOffs = acc.votivedragons$getTickOffset();
                        // Keeps the clip position unchanged when the speed changes. Position is
                        // speed * (tNow - offset), so the new offset is tNow - (tNow - oldOffs) *
                        // oldTempo / tempo. With tNow 100, offset 40 and speed 1.0 -> 1.5, the
                        // position is 60 and the offset becomes 60, because 1.5 * (100 - 60) = 60.
                        // Both speeds must exceed 1e-4 so the ratio never divides by zero.
                        acc.votivedragons$setTickOffset(
                            tNow - (tNow - oldOffs) * (oldTempo / tempo));
                    }
                ctrl.setAnimationSpeed(tempo);
                state.setAnimation(backward ? FLYING_BACK
                        : selectFlightClip(fid, vy, owner.method_36455()));
                return PlayState.CONTINUE;
            }
            boolean climbing = owner != null
                    && ClimbController.isClimbing(owner.method_5667());
            boolean gaitMoving = owner != null
                    && TransformController.isLocomotionActive(owner.method_5667());
            boolean rawWant = state.isMoving() || climbing || gaitMoving;
            /* the hold is refreshed from the raw signal only, so it cannot
             * keep itself alive */
            if (rawWant && owner != null)
                WALK_HOLD_UNTIL.put(owner.method_5667(), owner.field_6012 + (long) WALK_HOLD);
            long hold = owner != null
                    ? WALK_HOLD_UNTIL.getOrDefault(owner.method_5667(),
                        Long.MIN_VALUE) : Long.MIN_VALUE;
            // The Long.MIN_VALUE default means a pet that never moved gets no hold.
            boolean wantWalk = rawWant || (owner != null && owner.field_6012 < hold);
            /* entering walk invalidates the clip sync */
            if (owner != null) {
                Boolean prevWant = PREV_WANT_WALK.put(owner.method_5667(), wantWalk);
                // A missing previous value counts as not walking, so a pet's first walking
                // evaluation also invalidates the sync.
                if (wantWalk && (prevWant == null || !prevWant)) {
                    TransformController.invalidateClipSync(owner.method_5667());
                }
            }
            /* debug log, only on a wantWalk toggle */
            if (TransformController.isFootIkDebug() && owner != null
                && wantWalk != Boolean.TRUE.equals(
                    LAST_WANT_WALK.get(owner.method_5667()))) {
                LAST_WANT_WALK.put(owner.method_5667(), wantWalk);
                DaldelinDragons.LOGGER.info(
                    "[ANIMSW] -> {} isMoving={} climbing={} gaitMoving={} spd={}",
                    wantWalk ? "WALK" : "IDLE",
                    state.isMoving(), climbing, gaitMoving,
                    String.format(java.util.Locale.US, "%.2f",
                        TransformController.getGaitAnimSpeed(owner.method_5667())));
            }
            if (wantWalk) {
                if (TransformController.isGaitEnabled()) {
                    double spd = owner != null
                            ? TransformController.getGaitAnimSpeed(owner.method_5667()) : 1.0;
                    // Climbing never plays slower than 1x, even when the gait speed is lower.
                    if (climbing) spd = Math.max(spd, 1.0);
                    double tempo = class_3532.method_15350(spd, 0.4, 2.5);
                    AnimationController<?> ctrl = state.getController();
                    double oldTempo = ctrl.getAnimationSpeed();
                    /* same offset re-time as in flight */
                    if (owner != null && oldTempo > 1e-4 && tempo > 1e-4)
                        if (Math.abs(tempo - oldTempo) > 1e-4) {
                            double tNow = owner.field_6012 + state.getPartialTick();
                            AnimationControllerAccessor acc
                                = (AnimationControllerAccessor) ctrl;
                            double oldOffs = acc.votivedragons$getTickOffset();
                            acc.votivedragons$setTickOffset(
                                tNow - (tNow - oldOffs)
                                    * (oldTempo / tempo));
                        }
                    ctrl.setAnimationSpeed(tempo);
                } else {
                    state.getController().setAnimationSpeed(1.0);
                }
                state.setAnimation(WALK);
                /* report the walk clip's leg cycle phase in [0,1) */
                if (owner != null) {
                    AnimationController<DragonFormAnimatable> wc = state.getController();
                    if (wc.getAnimationState()
                            == AnimationController.State.RUNNING) {
                        AnimationControllerAccessor acc
                            = (AnimationControllerAccessor) wc;
                        // Example: speed 1.2 and 50 ticks since the offset give t = 60, and 60 /
                        // 25 = 2.4, so the phase is 0.4. Negative remainders are wrapped into
                        // [0,1).
                        double t = wc.getAnimationSpeed()
                            * (owner.field_6012 + state.getPartialTick()
                               - acc.votivedragons$getTickOffset());
                        double ph = (t / WALK_LEG_CYCLE_TICKS) % 1.0;
                        TransformController.submitClipPhase(
                            owner.method_5667(), ph < 0 ? ph + 1.0 : ph);
                    } else {
                        // NaN means no phase while the clip is not running.
                        TransformController.submitClipPhase(
                            owner.method_5667(), Double.NaN);
                    }
                }
            } else {
                /* resting: 1x speed and the per-pet sit/sleep pose (idle when none selected) */
                state.getController().setAnimationSpeed(1.0);
                int pose = owner != null
                        ? POSE.getOrDefault(owner.method_5667(), 0) : 0;
                // Any code other than 1 or 2 falls back to idle.
                state.setAnimation(pose == 2 ? SLEEP : pose == 1 ? SIT : IDLE);
                if (owner != null) {
                    POSE_ACTIVE.put(owner.method_5667(), pose != 0);
                    /* no walk cycle here */
                    TransformController.submitClipPhase(owner.method_5667(),
                        Double.NaN);
                    TransformController.invalidateClipSync(owner.method_5667());
                }
            }
            return PlayState.CONTINUE;
        }));

        // 8-tick default transition, overridden per clip below.
        controllers.add(new AnimationController<>(this, "skill", 8, state -> {
            class_1297 owner = state.getData(DataTickets.ENTITY);
            if (owner != null && SKILL_ANIM.containsKey(owner.method_5667())) {
                String clip = SKILL_CLIP.get(owner.method_5667());
                // The clip can be removed between the two map reads, so stop instead of playing
                // null.
                if (clip == null) return PlayState.STOP;
                try {
                    /* restart the controller once per new cast generation */
                    int curGen = SKILL_GEN.getOrDefault(owner.method_5667(), 0);
                    Integer appliedGen = SKILL_GEN_APPLIED.get(owner.method_5667());
                    // Reset once per generation. Extending a running cast keeps the generation, so
                    // it continues without restarting.
                    if (appliedGen == null || appliedGen != curGen) {
                        state.getController().forceAnimationReset();
                        SKILL_GEN_APPLIED.put(owner.method_5667(), curGen);
                    }
                    /* fast 3-tick transition for bite clips, 8 otherwise */
                    state.getController()
                            .transitionLength(BITE_CLIPS.contains(clip) ? 3 : 8);
                    state.getController().setAnimationSpeed(skillSpeed(clip));
                    /* fire_flame loops for the whole cast; other clips play once and hold */
                    state.setAnimation("fire_flame".equals(clip)
                            ? RawAnimation.begin().thenLoop(clip)
                            : RawAnimation.begin().thenPlayAndHold(clip));
                    return PlayState.CONTINUE;
                } catch (Exception ex) { /* clip could not be played: drop the skill */
                    // Both entries are removed, so the next evaluation finds no skill and stops.
                    SKILL_ANIM.remove(owner.method_5667());
                    SKILL_CLIP.remove(owner.method_5667());
                }
            }
            // No skill queued for this pet, or no owner entity.
            return PlayState.STOP;
        }).setOverrideEasingType(EasingType.EASE_IN_OUT_SINE));
    }

    /* playback speed per skill clip */
    private static double skillSpeed(String clip) {
        return switch (clip) {
            case "fireball"      -> 2.2;
            case "fire_flame"    -> 1.15;
            case "wings_attack"  -> 1.3;
            case "attack_rampage" -> 1.5;
            case "bite"          -> 1.4;
            default              -> 1.0;
        };
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override public class_1299<?> getReplacingEntityType() {
        return class_1299.field_6097;
    }

    @Override public double getTick(Object entity) {
        // Entities use field_6012 as the animation clock. Anything else gets 0.
        return entity instanceof class_1297 e ? e.field_6012 : 0;
    }

}
