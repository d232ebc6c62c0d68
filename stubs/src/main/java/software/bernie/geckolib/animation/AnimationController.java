// Stand-in for GeckoLib's AnimationController; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.animation;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * Runs one handler per frame and keeps which clip of the handler's RawAnimation plays.
 * <p>
 * Time: the controller's own clock is {@code speed * (frameTick - tickOffset)}. A new animation
 * first transitions for {@code transitionLength} ticks, then its first stage runs. When a stage's
 * clip reaches its length (from the animation json): a looped clip starts again, a held clip
 * pauses on its end, a played clip hands over (with a transition) to the next stage, or the
 * controller stops when it was the last one. No keyframes are sampled.
 */
public class AnimationController<T extends GeoAnimatable> {
    private static final Logger LOGGER = LoggerFactory.getLogger("GeckoLib");

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected int transitionLength;
    protected double tickOffset;
    protected double animationSpeed = 1.0;

    protected State animationState = State.STOPPED;
    protected RawAnimation currentRawAnimation;
    protected Animation currentAnimation;
    protected Animation.LoopType currentLoopType;
    /** The clip that last ran to its end with nothing after it; cleared when another starts or on stop. */
    protected Animation finishedAnimation;
    protected final Deque<Queued> animationQueue = new ArrayDeque<>();
    protected boolean shouldResetTick;
    protected boolean needsAnimationReload;
    /** The model clips are looked up in; set for the duration of process. */
    protected GeoModel<T> lookupModel;
    private final Set<String> warnedMissing = new HashSet<>();

    public AnimationController(T animatable, String name, int transitionTickTime,
                               AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return name;
    }

    /** Makes the next setAnimation restart even when it is given the same animation. */
    public void forceAnimationReset() {
        this.needsAnimationReload = true;
    }

    public void setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
    }

    public double getAnimationSpeed() {
        return animationSpeed;
    }

    public State getAnimationState() {
        return animationState;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    /** No keyframes are sampled, so the easing is not kept. */
    public AnimationController<T> setOverrideEasingType(EasingType easingType) {
        return this;
    }

    /** The clip playing (or transitioning in, or held) now; null when stopped. */
    public Animation getCurrentAnimation() {
        return animationState == State.STOPPED ? null : currentAnimation;
    }

    /** Name of the clip playing now, or null when the controller is stopped. */
    public String getCurrentClipName() {
        Animation a = getCurrentAnimation();
        return a == null ? null : a.name();
    }

    /**
     * What the controller shows: the clip playing (or transitioning in), {@code clip(held)} when a
     * held clip has paused on its end, {@code clip(done)} when the last clip has finished, null
     * when nothing was played since the last stop.
     */
    public String describeClip() {
        if (animationState == State.PAUSED && currentAnimation != null) return currentAnimation.name() + "(held)";
        if (animationState == State.STOPPED) return finishedAnimation == null ? null : finishedAnimation.name() + "(done)";
        return getCurrentClipName();
    }

    /** Time into the current clip (or transition), in ticks, as of the given frame tick. */
    public double getAnimationTime(double frameTick) {
        return animationSpeed * Math.max(frameTick - tickOffset, 0);
    }

    /**
     * Starts the given animation unless it is the one already set (compared by its stages) and no
     * reset was asked for. A null or empty animation stops the controller.
     */
    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (!needsAnimationReload && rawAnimation.equals(currentRawAnimation)) return;
        needsAnimationReload = false;
        currentRawAnimation = rawAnimation;
        finishedAnimation = null;
        animationQueue.clear();
        boolean missing = false;
        for (RawAnimation.Stage stage : rawAnimation.getAnimationStages()) {
            Animation clip = lookupModel == null ? null : lookupModel.getAnimation(animatable, stage.animationName());
            if (clip == null) {
                missing = true;
                if (warnedMissing.add(stage.animationName()))
                    LOGGER.warn("Unable to find animation: {} for {}", stage.animationName(),
                            animatable.getClass().getSimpleName());
                continue;
            }
            Animation.LoopType loop = stage.loopType() == Animation.LoopType.DEFAULT ? clip.loopType() : stage.loopType();
            animationQueue.add(new Queued(clip, loop == Animation.LoopType.DEFAULT ? Animation.LoopType.PLAY_ONCE : loop));
        }
        if (missing || animationQueue.isEmpty()) {
            animationQueue.clear();
            currentAnimation = null;
            animationState = State.STOPPED;
            return;
        }
        Queued first = animationQueue.poll();
        currentAnimation = first.animation();
        currentLoopType = first.loopType();
        animationState = State.TRANSITIONING;
        shouldResetTick = true;
    }

    /** Stops playing; the next animation set starts fresh. */
    public void stop() {
        animationState = State.STOPPED;
        currentAnimation = null;
        currentRawAnimation = null;
        finishedAnimation = null;
        animationQueue.clear();
    }

    /**
     * One frame: runs the handler (with this controller set on the state), then advances the
     * current clip by the frame's tick, {@link AnimationState#getAnimationTick()}.
     */
    public void process(GeoModel<T> model, AnimationState<T> state) {
        double frameTick = state.getAnimationTick();
        this.lookupModel = model;
        try {
            state.withController(this);
            PlayState playState = stateHandler.handle(state);
            if (playState == PlayState.STOP) {
                stop();
                return;
            }
            if (currentAnimation == null) {
                animationState = State.STOPPED;
                return;
            }
            double time = adjustTick(frameTick);
            if (animationState == State.TRANSITIONING && time >= transitionLength) {
                shouldResetTick = true;
                animationState = State.RUNNING;
                time = adjustTick(frameTick);
            }
            if (animationState == State.RUNNING && time >= currentAnimation.length())
                endOfClip(frameTick);
        } finally {
            this.lookupModel = null;
        }
    }

    private void endOfClip(double frameTick) {
        switch (currentLoopType) {
            case LOOP -> {
                shouldResetTick = true;
                adjustTick(frameTick);
            }
            case HOLD_ON_LAST_FRAME -> animationState = State.PAUSED;
            default -> {
                Queued next = animationQueue.poll();
                if (next == null) {
                    finishedAnimation = currentAnimation;
                    animationState = State.STOPPED;
                    currentAnimation = null;
                } else {
                    currentAnimation = next.animation();
                    currentLoopType = next.loopType();
                    animationState = State.TRANSITIONING;
                    shouldResetTick = true;
                    adjustTick(frameTick);
                }
            }
        }
    }

    /** Controller time for the frame; a pending reset moves the offset to this frame first. */
    protected double adjustTick(double frameTick) {
        if (shouldResetTick) {
            tickOffset = frameTick;
            shouldResetTick = false;
            return 0;
        }
        return getAnimationTime(frameTick);
    }

    @Override
    public String toString() {
        return "AnimationController[" + name + ", " + animationState + ", " + getCurrentClipName() + "]";
    }

    protected record Queued(Animation animation, Animation.LoopType loopType) {}

    public enum State {
        RUNNING,
        TRANSITIONING,
        PAUSED,
        STOPPED
    }

    /** The per-frame callback that picks the animation to play. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
