package daldelin.dragons.client.transform;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1313;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2842;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_634;
import net.minecraft.class_746;

import daldelin.dragons.client.net.DragonSubscriptionState;
import daldelin.dragons.client.state.DragonClientState;
import daldelin.dragons.client.state.DragonFlightView;

/**
 * Creative-style air travel for a transformed dragon — no vanilla elytra
 * physics.
 *
 * <p>Two flight modes:
 *
 * <ul>
 *   <li><b>{@link FlightMode#SKYRIDE}</b> (default) — look to steer. Jump
 *       fires a dash in look-direction; forward glides along the look axis
 *       with the camera pitch adding or removing speed; the glide is applied
 *       via {@code Entity.move}, so walls/ground block it.
 *   <li><b>{@link FlightMode#DIRECT}</b> — horizontal movement (WASD relative
 *       to body yaw) plus an independent spring-driven vertical (Space/Shift).
 * </ul>
 *
 * <p>{@link #applyCustomFlightVelocity} sets the velocity each client tick and
 * applies it through {@code Entity.move}, never by overwriting position.
 *
 * <p>All of the tuning values below are {@code volatile} so they can be changed
 * at runtime through their setters.
 */
@Environment(EnvType.CLIENT)
public final class FlightController {
	/**
	 * Static-only holder; every member is shared client state.
	 */
	private FlightController() {}

	/** How the dragon is flown. */
	@Environment(EnvType.CLIENT)
	public enum FlightMode { DIRECT, SKYRIDE }

	private static volatile FlightMode flightMode = FlightMode.SKYRIDE;
	private static volatile boolean enabled = true;

	// --- tuning (shared) ---
	private static volatile double baseSpeed      = 0.45;
	/**
	 * Caps the forward glide speed and the horizontal total in both modes; setMaxSpeed never lets
	 * it drop below the baseSpeed current at that call.
	 */
	private static volatile double maxSpeed       = 0.9;
	private static volatile double maxVyUp        = 0.12;
	private static volatile double maxVyDown      = 0.10;
	/** Horizontal spring stiffness — how snappily we drift toward the target
	 *  course (acceleration lag / carried momentum). */
	private static volatile double dragHoriz      = 0.18;

	// --- DIRECT M2 vertical spring ---
	private static volatile double vertStiff      = 5.0;

	// --- SKYRIDE look-pilot ---
	private static volatile double diveGain       = 0.025;  // dive/climb speed authority from camera pitch
	private static volatile double dragAero       = 0.03;   // per-tick speed bleed proportional to forward speed
	private static volatile double minGlide       = 0.02;
	private static volatile double hoverDrag      = 0.08;   // per-tick velocity bleed when forward off — hover settle speed
	private static volatile double flightStrafe   = 0.30;   // sideways target speed when A/D strafing in the SKYRIDE glide
	private static volatile double backFactor     = 0.5;    // SKYRIDE reverse-glide speed as a fraction of baseSpeed (S key)
	private static volatile double tapPower      = 0.30;

	// --- SKYRIDE dash (jump press while flying) ---
	private static volatile double dashImpulse   = 0.60;   // impulse along look-direction
	private static volatile double dashDecay     = 0.90;   // dash bleed per tick
	private static volatile double jumpImpulse   = 0.85;   // takeoff boost when starting flight from the ground

	// --- dive attitude ---
	private static volatile double diveDescentRate = 0.22; // steady fall speed while diving
	private static volatile double diveBlend       = 0.14; // how snappily velY eases toward the dive fall speed
	/**
	 * 100 ticks is 5 s at the 0.05 s tick; it counts down only in tick() while flying, so time
	 * spent grounded does not shorten it.
	 */
	private static final int DASH_COOLDOWN_TICKS = 100;

	// --- dive-bomb + ceiling ---
	// velY (incl. dash) below which touching ground counts as a dive bomb.
	private static volatile double diveBombVelYThreshold = -0.35;
	/**
	 * The ceiling only tapers upward motion; falling through it or sitting above it with velY <= 0
	 * is untouched.
	 */
	private static volatile double heightCeiling   = 256.0;
	private static volatile double heightCeilingRange = 48.0;
	private static volatile double heightCeilingPull = 1.0;

	// --- wind gain (live-tunable) ---
	private static volatile double windGain        = 0.50;

	public static boolean isEnabled() { return enabled; }
	public static void setEnabled(boolean b) { enabled = b; }
	public static FlightMode getFlightMode() { return flightMode; }
	public static void setFlightMode(FlightMode m) {
		flightMode = m;
		// Clears dash, strafe and dive so nothing left over from one mode resurfaces when
		// switching back; DIRECT never reads or decays the dash velocity.
		if (selfUuid != null) {
			FlightState fs = FLIGHT.get(selfUuid);
			if (fs != null) { fs.dashVelZ = 0; fs.dashVelY = 0; fs.dashVelX = 0; fs.strafeSm = 0; fs.diving = false; }
		}
	}
	public static double getBaseSpeed() { return baseSpeed; }
	public static void setBaseSpeed(double v) { baseSpeed = Math.max(0.01, v); }
	public static double getMaxSpeed() { return maxSpeed; }
	/**
	 * Floored at the baseSpeed of this moment, so raising baseSpeed later is not re-checked here;
	 * set baseSpeed first.
	 */
	public static void setMaxSpeed(double v) { maxSpeed = Math.max(baseSpeed, v); }
	public static double getMaxVyUp() { return maxVyUp; }
	public static void setMaxVyUp(double v) { maxVyUp = Math.max(0.01, v); }
	public static double getMaxVyDown() { return maxVyDown; }
	public static void setMaxVyDown(double v) { maxVyDown = Math.max(0.01, v); }
	public static double getDragHoriz() { return dragHoriz; }
	public static void setDragHoriz(double v) { dragHoriz = class_3532.method_15350(v, 0.01, 1.0); }
	public static double getVertStiff() { return vertStiff; }
	public static void setVertStiff(double v) { vertStiff = Math.max(0.5, v); }
	public static double getDiveGain() { return diveGain; }
	public static void setDiveGain(double v) { diveGain = Math.max(0.0, v); }
	public static double getDragAero() { return dragAero; }
	public static void setDragAero(double v) { dragAero = class_3532.method_15350(v, 0.0, 0.5); }
	public static double getMinGlide() { return minGlide; }
	public static void setMinGlide(double v) { minGlide = Math.max(0.0, v); }
	public static double getHoverDrag() { return hoverDrag; }
	public static void setHoverDrag(double v) { hoverDrag = class_3532.method_15350(v, 0.0, 0.5); }
	public static double getFlightStrafe() { return flightStrafe; }
	/**
	 * Bounded by the maxSpeed of this moment, for the same reason as setMaxSpeed.
	 */
	public static void setFlightStrafe(double v) { flightStrafe = class_3532.method_15350(v, 0.0, maxSpeed); }
	public static double getBackFactor() { return backFactor; }
	public static void setBackFactor(double v) { backFactor = class_3532.method_15350(v, 0.0, 1.0); }
	public static double getTapPower() { return tapPower; }
	public static void setTapPower(double v) { tapPower = Math.max(0.0, v); }
	public static double getDashImpulse() { return dashImpulse; }
	public static void setDashImpulse(double v) { dashImpulse = Math.max(0.0, v); }
	public static double getDashDecay() { return dashDecay; }
	public static void setDashDecay(double v) { dashDecay = class_3532.method_15350(v, 0.5, 0.999); }
	public static double getDiveBombVelYThreshold() { return diveBombVelYThreshold; }
	/**
	 * Kept at or below -0.1 so the threshold stays negative and the abs() arithmetic of the
	 * dive-bomb power holds.
	 */
	public static void setDiveBombVelYThreshold(double v) { diveBombVelYThreshold = Math.min(-0.1, v); }
	public static double getHeightCeiling() { return heightCeiling; }
	public static void setHeightCeiling(double v) { heightCeiling = Math.max(50, v); }
	public static double getHeightCeilingRange() { return heightCeilingRange; }
	public static void setHeightCeilingRange(double v) { heightCeilingRange = Math.max(10, v); }
	public static double getHeightCeilingPull() { return heightCeilingPull; }
	public static void setHeightCeilingPull(double v) { heightCeilingPull = class_3532.method_15350(v, 0, 5); }
	public static double getWindGain() { return windGain; }
	public static void setWindGain(double v) { windGain = class_3532.method_15350(v, 0, 3); }

	// Flight state of the previous tick, for takeoff edge detection.
	private static boolean prevFlyingSelf = false;

	// jump double-tap → fly.
	private static boolean dtapPrevJump = false;
	private static int dtapTimer = 0;
	/**
	 * The first press sets 9 and the same tick counts it down to 8, so the second press must come
	 * 1 to 8 ticks later.
	 */
	private static final int DTAP_WINDOW = 9;

	@Environment(EnvType.CLIENT)
	private static final class FlightState {
		double velX, velY, velZ; // character velocity (blocks/tick)
		double vyRate;           // vertical spring rate (signed, DIRECT M2)
		boolean seeded;          // vel seeded from body velocity on takeoff

		// dash (SKYRIDE). A fresh jump press fires; the dash velocity decays.
		// spaceArmed: jump must be seen UP before a press counts (no
		// launch from holding jump). Dash cooldown prevents rapid re-fire.
		boolean spaceArmed;
		boolean prevJump;
		int dashCd;
		double dashVelX, dashVelY, dashVelZ;

		// landing detection
		boolean airborne;

		// smoothed strafe speed (SKYRIDE A/D) so it eases in/out
		double strafeSm;

		// toggleFlight flips whether flight is in the dive (sink) attitude.
		// Reset on landing and takeoff (starts level, not diving).
		boolean diving;
	}
	private static final Map<UUID, FlightState> FLIGHT = new ConcurrentHashMap<>();

	/**
	 * Only the local player's uuid; isFlying answers for it from flyingSelf instead of
	 * DragonFlightView.
	 */
	private static UUID selfUuid;
	private static boolean flyingSelf;

	/** Client-tick driver: watches own mode, drives takeoff/landing physics. */
	public static void tick(class_310 mc) {
		class_746 p = mc.field_1724;
		// Leaving dragon form or disabling flight drops the double-tap state, so a half-finished
		// tap cannot carry over.
		if (!enabled || p == null || !DragonClientState.isDragon(p)) {
			flyingSelf = false; selfUuid = null;
			dtapPrevJump = false; dtapTimer = 0;
			return;
		}
		selfUuid = p.method_5667();

		// Jump double-tap → fly, allowed while standing on the ground with
		// flight permitted. The takeoff effects ride the takeoff edge below.
		boolean jumpHeld = p.field_3913.field_3904;
		boolean jumpPressed = jumpHeld && !dtapPrevJump;
		dtapPrevJump = jumpHeld;
		// Only counts while not yet flying, grounded and with flight permitted; a first press
		// outside these leaves the timer as it was.
		if (!p.method_31549().field_7479 && p.method_24828() && p.method_31549().field_7478 && jumpPressed) {
			if (dtapTimer > 0) {
				p.method_31549().field_7479 = true;
				class_634 nh = mc.method_1562();
				// The ability change is also handed to the network handler when one exists.
				if (nh != null) nh.method_52787(new class_2842(p.method_31549()));
				dtapTimer = 0;
			} else {
				dtapTimer = DTAP_WINDOW;
			}
		}
		// Runs every tick, on the ground or not, so the window closes even if the second press
		// never comes.
		if (dtapTimer > 0) dtapTimer--;

		boolean creativeFlying = p.method_31549().field_7479;
		if (!creativeFlying) {
			if (flyingSelf) { // fell out of flight
				FlightState fs = FLIGHT.get(selfUuid);
				// The game ends flight on touching the ground, so that tick is the landing.
				if (fs != null && fs.airborne && p.method_24828()) land(mc, p, fs);
				// spaceArmed=false means jump must be released once after re-entering flight
				// before a dash can fire, so a held takeoff jump never dashes.
				if (fs != null) { fs.airborne = false; fs.seeded = false; fs.spaceArmed = false; fs.prevJump = false; fs.strafeSm = 0; fs.diving = false; }
			}
			flyingSelf = false;
		} else {
			p.field_6017 = 0; // no fall damage while in the air
			flyingSelf = true;
			// State is created on the first flying tick; the dash cooldown ticks down only from
			// here.
			FlightState fs = FLIGHT.computeIfAbsent(selfUuid, u -> new FlightState());
			if (fs.dashCd > 0) fs.dashCd--;
			if (flightMode == FlightMode.SKYRIDE) {
				// jump is the dash key in SKYRIDE (direct the dash with the mouse).
				boolean jump = p.field_3913.field_3904;
				if (!jump) fs.spaceArmed = true; // arm only after jump released once
				if (jump && !fs.prevJump && fs.spaceArmed && fs.dashCd <= 0) fireDash(p, fs);
				fs.prevJump = jump;
			} else { fs.prevJump = false; }

			// Particle or downburst failures are swallowed so prevFlyingSelf still updates and the
			// takeoff effects do not repeat every tick.
			try {
				// Take-off transition — dust and downburst
				if (!prevFlyingSelf) {
					spawnDustTakeoff(mc, p);
					DragonSubscriptionState.sendDownburst(selfUuid, "takeoff", 0.10);
				}
				// Landing detection: edge grounded, with dive-bomb burst for high-velocity landings
				if (p.method_24828()) {
					// airborne is an edge flag: landing effects fire once on the first grounded
					// tick after a tick in the air.
					if (fs.airborne) land(mc, p, fs);
					fs.airborne = false;
					fs.diving = false; // landed — next takeoff starts level, not diving
				} else {
					fs.airborne = true;
				}
			} catch (Throwable ignored) {}
		}
		prevFlyingSelf = flyingSelf;
	}

	/** Landing effects: dust and the land downburst, and the dive-bomb for a fast touchdown. */
	private static void land(class_310 mc, class_746 p, FlightState fs) {
		spawnDustLanding(mc, p);
		DragonSubscriptionState.sendDownburst(selfUuid, "land", 0.12);
		// Dive-bomb detection — high downward velocity at touchdown,
		// including any current dash velocity.
		double effVy = fs.velY + fs.dashVelY;
		if (effVy < diveBombVelYThreshold) {
			// Example: effVy -0.60 gives (0.60 - 0.35) / 0.25 = 1.0; the 3.0 cap
			// is reached at effVy -1.10.
			double power = Math.min(3.0, (Math.abs(effVy) - Math.abs(diveBombVelYThreshold)) / 0.25);
			// Requires effVy below about -0.3625, so a touchdown just past the
			// threshold spawns nothing.
			if (power > 0.05) {
				spawnDiveBomb(mc, p, power);
				DragonSubscriptionState.sendDownburst(selfUuid, "dive", power);
			}
		}
	}

	/** While flying, flips the diving (sink) attitude; on the ground with
	 *  flight allowed, starts flight with an upward takeoff boost. */
	public static void toggleFlight(class_746 p) {
		if (!enabled || p == null || !DragonClientState.isDragon(p)) return;
		FlightState fs = FLIGHT.computeIfAbsent(p.method_5667(), u -> new FlightState());
		// While already flying the key only flips the dive attitude; it never ends flight.
		if (p.method_31549().field_7479) {
			fs.diving = !fs.diving; // toggle diving (sink) on/off
			return;
		}
		if (p.method_31549().field_7478 && p.method_24828()) { // on the ground → fly.
			class_634 nh = class_310.method_1551().method_1562();
			p.method_31549().field_7479 = true;
			p.field_6017 = 0;
			if (nh != null) nh.method_52787(new class_2842(p.method_31549()));
			fs.diving = false;
			fs.seeded = false; // re-seed velocity from body motion
			// Seed an upward takeoff boost so it actually leaves the ground.
			class_243 look = lookDir(p);
			// Stored as dash velocity so it decays at dashDecay in SKYRIDE; e.g. vertical 0.85 and
			// horizontal 0.2125 times the look's flat components.
			fs.dashVelX = look.field_1352 * jumpImpulse * 0.25; fs.dashVelY = jumpImpulse; fs.dashVelZ = look.field_1350 * jumpImpulse * 0.25;
			// Stops a double-tap still in its window from firing a second takeoff.
			dtapTimer = 0;
		}
	}

	/** True iff the uuid is currently in dragon-flight mode. */
	public static boolean isFlying(UUID uuid) {
		if (selfUuid != null && selfUuid.equals(uuid)) return flyingSelf;
		return DragonFlightView.isFlying(uuid);
	}

	/** Horizontal speed of this flyer. */
	public static double getHSpeed(UUID uuid) {
		FlightState fs = FLIGHT.get(uuid);
		return fs == null ? 0 : Math.hypot(fs.velX, fs.velZ);
	}

	/** Total flight speed |(vx,vy,vz)|. */
	public static double getSpeed(UUID uuid) {
		FlightState fs = FLIGHT.get(uuid);
		return fs == null ? 0 : Math.sqrt(fs.velX*fs.velX + fs.velY*fs.velY + fs.velZ*fs.velZ);
	}

	/** Current dash velocity magnitude. */
	public static double getDashMag(UUID uuid) {
		FlightState fs = FLIGHT.get(uuid);
		// Nested hypot gives the full 3D length of the dash vector.
		return fs == null ? 0 : Math.hypot(Math.hypot(fs.dashVelX, fs.dashVelY), fs.dashVelZ);
	}

	/**
	 * Per-tick flight physics: computes the velocity for the current mode,
	 * sets it on the player and applies it through {@code move()}.
	 */
	public static void applyCustomFlightVelocity(class_746 p, class_243 movementInput) {
		FlightState fs = FLIGHT.computeIfAbsent(p.method_5667(), u -> new FlightState());

		class_243 cur = p.method_18798();
		// The first physics tick after takeoff or a mode reset starts from the body's current
		// motion rather than from zero.
		if (!fs.seeded) { fs.velX = cur.field_1352; fs.velY = cur.field_1351; fs.velZ = cur.field_1350; fs.vyRate = 0; fs.seeded = true; }

		// Only the DIRECT spring integrates with dt; SKYRIDE works in plain per-tick steps.
		double dt = 0.05; // one client tick

		if (flightMode == FlightMode.SKYRIDE) {
			// === SKYRIDE ===
			// Look is the pilot: forward glides along the look axis with its
			// pitch adding or removing speed, A/D adds smoothed strafe.
			class_243 look = lookDir(p);
			// Positive pitch looks down (lookDir's y is -sin(pitch)), so sinP > 0 while diving.
			double sinP = Math.sin(Math.toRadians(p.method_36455()));
			double fwdIn = p.field_3913.field_3905;
			// Steady state along the look axis with the defaults: about 0.384 level, 0.503 in a
			// straight dive and 0.266 in a straight climb.
			if (fwdIn > 0.01) {
				// Forward glide along the look axis: ease toward the base speed,
				// add the pitch term, then subtract the aero loss.
				double speed = fs.velX * look.field_1352 + fs.velY * look.field_1351 + fs.velZ * look.field_1350;
				speed += (baseSpeed - speed) * dragHoriz;            // accelerate toward the engine target
				speed += diveGain * sinP;                            // diving adds speed; climbing subtracts (sinP<0)
				speed -= dragAero * Math.max(0, speed);              // aero loss
				speed = class_3532.method_15350(speed, minGlide, maxSpeed); // floor = minimum glide speed
				fs.velX = look.field_1352 * speed; fs.velY = look.field_1351 * speed; fs.velZ = look.field_1350 * speed;
			} else if (fwdIn < -0.01) {
				// S: reverse glide along the look axis. Ease toward
				// -backFactor×baseSpeed, capped at -backFactor×maxSpeed.
				double speed = fs.velX * look.field_1352 + fs.velY * look.field_1351 + fs.velZ * look.field_1350;
				// Defaults: target -0.225, bounded to [-0.45, 0] so reverse can never exceed half
				// of maxSpeed.
				double backTarget = -baseSpeed * backFactor;
				speed += (backTarget - speed) * dragHoriz;
				speed = class_3532.method_15350(speed, -maxSpeed * backFactor, 0);
				fs.velX = look.field_1352 * speed; fs.velY = look.field_1351 * speed; fs.velZ = look.field_1350 * speed;
			} else {
				// Hover: ease horizontal to a stop and settle vertical to level.
				fs.velX *= (1 - hoverDrag); fs.velZ *= (1 - hoverDrag);
				// Each tick keeps 92% of the horizontal speed and closes 20% of the gap to zero
				// vertical speed.
				fs.velY += (0 - fs.velY) * 0.2;
			}
			// Sideways strafe (A/D) — a smoothed perpendicular nudge added on top
			// of the glide.
			double yawR = Math.toRadians(p.method_36454());
			// Eases 30% per tick toward ±0.30; (cos yaw, sin yaw) is perpendicular to the forward
			// (-sin yaw, cos yaw).
			fs.strafeSm += (p.field_3913.field_3907 * flightStrafe - fs.strafeSm) * 0.3;
			fs.velX += Math.cos(yawR) * fs.strafeSm;
			fs.velZ += Math.sin(yawR) * fs.strafeSm;
			// Cap the horizontal total AFTER strafe so combined glide+strafe (W+A)
			// can't exceed maxSpeed.
			double hS = Math.hypot(fs.velX, fs.velZ);
			// Example: glide 0.9 plus strafe 0.3 gives hypot 0.949, scaled back to 0.9.
			if (hS > maxSpeed) { double sc = maxSpeed / hS; fs.velX *= sc; fs.velZ *= sc; }
			// Sneak (Shift) adds a light descent.
			if (p.field_3913.field_3903) fs.velY -= maxVyDown * 0.5;
			// Height ceiling: above it, upward motion is tapered quadratically
			// across the range; past the range a gentle downward pull is added.
			if (fs.velY > 0 && p.method_23318() > heightCeiling) {
				double excess = p.method_23318() - heightCeiling;
				// Example: 24 blocks over a 48-block range gives damp 0.5 and keeps 0.25 of velY;
				// at 48 and beyond velY becomes 0.
				double damp = class_3532.method_15350(1.0 - Math.min(excess, heightCeilingRange) / heightCeilingRange, 0.0, 1.0);
				fs.velY *= damp * damp;
				// Example: 60 blocks over with pull 1.0 adds -(12 × 0.005) = -0.06 per tick.
				if (excess > heightCeilingRange) fs.velY -= (excess - heightCeilingRange) * 0.005 * heightCeilingPull; // past the band — gentle pull (live-tunable)
			}
			// Closes 14% of the gap to -0.22 per tick; applied after sneak and ceiling, so it
			// overrides both over time.
			if (fs.diving) fs.velY += (-diveDescentRate - fs.velY) * diveBlend;
			// At 0.90 per tick a 0.60 dash falls to about 0.21 after 10 ticks.
			fs.dashVelX *= dashDecay; fs.dashVelY *= dashDecay; fs.dashVelZ *= dashDecay;
			// Dash is SEPARATE from the steady glide — added to velocity on top,
			// not overwritten by the glide target — and decays back to the glide.
			p.method_18800(fs.velX + fs.dashVelX, fs.velY + fs.dashVelY, fs.velZ + fs.dashVelZ);
		} else {
			applyDirectM2(p, fs, dt);
		}

		// The velocity just set is moved through collision, so walls and ground stop it instead of
		// the player passing through.
		p.method_5784(class_1313.field_6308, p.method_18798());
		p.field_6017 = 0;
	}

	/** DIRECT+M2 horizontal drift + independent signed-vyRate vertical spring,
	 *  integrated over the time step {@code dt}. */
	private static void applyDirectM2(class_746 p, FlightState fs, double dt) {
		// horizontal — drift toward target
		double fwd = p.field_3913.field_3905, str = p.field_3913.field_3907;
		double r = Math.toRadians(p.method_36454());
		double sin = Math.sin(r), cos = Math.cos(r);
		// The input is rotated by yaw into world X/Z; with yaw 0, forward alone gives (0, 1), i.e.
		// +Z.
		double wx = -sin * fwd + cos * str, wz = cos * fwd + sin * str;
		double wl = Math.hypot(wx, wz);
		double tvx = 0, tvz = 0;
		// Normalised so a diagonal is no faster than a single key; under 0.01 the target is a
		// stop.
		if (wl > 0.01) { tvx = (wx / wl) * baseSpeed; tvz = (wz / wl) * baseSpeed; }
		fs.velX += (tvx - fs.velX) * dragHoriz;
		fs.velZ += (tvz - fs.velZ) * dragHoriz;
		double hs = Math.hypot(fs.velX, fs.velZ);
		if (hs > maxSpeed) { double s = maxSpeed / hs; fs.velX *= s; fs.velZ *= s; }

		// vertical — critically damped signed spring toward the Space/Shift target
		double tvy = p.field_3913.field_3904 ? maxVyUp : (p.field_3913.field_3903 ? -maxVyDown : 0.0);
		double k = Math.max(0.5, vertStiff), c = 2.0 * Math.sqrt(k); // zeta = 1.0
		// With k 5 and c about 4.47 the spring settles without overshoot; vyRate is kept between
		// ticks.
		fs.vyRate += (k * (tvy - fs.velY) - c * fs.vyRate) * dt;
		fs.velY += fs.vyRate * dt;
		fs.velY = class_3532.method_15350(fs.velY, -maxVyDown, maxVyUp);
		// Runs after the clamp, so a dive can reach below -maxVyDown for the tick: -0.10 + 0.14 ×
		// (-0.22 + 0.10) ≈ -0.117.
		if (fs.diving) fs.velY += (-diveDescentRate - fs.velY) * diveBlend;
		p.method_18800(fs.velX, fs.velY, fs.velZ);
	}

	/** SKYRIDE dash: a snappy impulse along the look-direction, decaying. */
	private static void fireDash(class_746 p, FlightState fs) {
		class_243 look = lookDir(p);
		double a = dashImpulse;
		fs.dashVelX = look.field_1352 * a; fs.dashVelY = look.field_1351 * a; fs.dashVelZ = look.field_1350 * a;
		// The cooldown starts at fire time, so the next dash is at least 100 flying ticks away.
		fs.dashCd = DASH_COOLDOWN_TICKS;
	}

	/** Unit look vector from the player's camera yaw+pitch. */
	private static class_243 lookDir(class_746 p) {
		double y = Math.toRadians(p.method_36454()), pt = Math.toRadians(p.method_36455());
		double cp = Math.cos(pt);
		// The components already have length 1; yaw 90° with pitch 0 gives (-1, 0, 0), and pitch
		// 90° gives (0, -1, 0).
		return new class_243(-Math.sin(y) * cp, -Math.sin(pt), Math.cos(y) * cp).method_1029();
	}

	/** Dive-bomb landing — radial ring of particles plus a central burst.
	 *  Visual only; deals no damage. */
	private static void spawnDiveBomb(class_310 mc, class_746 p, double power) {
		if (mc.field_1687 == null) return;
		double x = p.method_23317(), y = p.method_23318() + 0.4, z = p.method_23321();
		// Example: power 1 gives radius 2.4 and 26 points; power 3 reaches the 5.0 cap with 39
		// points.
		double r = Math.min(5.0, 1.0 + power * 1.4); // radius scales with power
		int n = (int)(14 + r * 5);
		for (int i = 0; i < n; i++) {
			double a = (i * 2.0 * Math.PI) / n;
			double px = x + Math.cos(a) * r, pz = z + Math.sin(a) * r;
			mc.field_1687.method_8406(class_2398.field_11204,
				px, y, pz, Math.cos(a) * 0.45, 0.18, Math.sin(a) * 0.45);
			// Every third ring point also gets a slower second particle.
			if ((i % 3) == 0) {
				mc.field_1687.method_8406(class_2398.field_11203,
					px, y, pz, Math.cos(a) * 0.25, 0.1, Math.sin(a) * 0.25);
			}
		}
		// Central burst
		mc.field_1687.method_8406(class_2398.field_11236,
			x, y + 0.2, z, 0, 0, 0);
	}

	/** Take-off dust dispersal — radial wave around feet. */
	private static void spawnDustTakeoff(class_310 mc, class_746 p) {
		if (mc.field_1687 == null) return;
		double x = p.method_23317(), y = p.method_23318(), z = p.method_23321();
		for (int i = 0; i < 12; i++) {
			double a = (i * 2.0 * Math.PI) / 12;
			mc.field_1687.method_8406(class_2398.field_17430,
				x + (Math.random() - 0.5) * 0.3, y, z + (Math.random() - 0.5) * 0.3,
				Math.cos(a) * 0.3, 0.2 + Math.random() * 0.1, Math.sin(a) * 0.3);
		}
	}

	/** Landing dust burst — radial wave of low dust. */
	private static void spawnDustLanding(class_310 mc, class_746 p) {
		if (mc.field_1687 == null) return;
		double x = p.method_23317(), y = p.method_23318() + 0.1, z = p.method_23321();
		for (int i = 0; i < 15; i++) {
			double a = (i * 2.0 * Math.PI) / 15;
			mc.field_1687.method_8406(class_2398.field_11204,
				x + (Math.random() - 0.5) * 0.2, y, z + (Math.random() - 0.5) * 0.2,
				Math.cos(a) * 0.4, 0.12 + Math.random() * 0.1, Math.sin(a) * 0.4);
		}
	}

	public static void clear() {
		// Resetting prevFlyingSelf makes the next flying tick count as a takeoff again and replay
		// its effects.
		selfUuid = null; flyingSelf = false; prevFlyingSelf = false; FLIGHT.clear();
	}
}
