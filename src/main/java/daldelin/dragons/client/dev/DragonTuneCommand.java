/*
 * Provides a client-side /dragontune command tree for reading and changing tuning values held as
 * static getter/setter pairs in TransformController, FlightController and ClimbController.
 * register() first fills the static KNOBS map with named getter/setter pairs. It then hooks the
 * client command registration event, whose callback builds one literal root: fixed toggle
 * branches, then one branch per knob taken from KNOBS in insertion order. The bare root prints
 * every knob through printAll, a knob name alone prints its value, and a knob name with a double
 * argument sets it. All numbers pass through fmt, and every node sits behind the player-name check
 * in isDev.
 */
package daldelin.dragons.client.dev;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

import daldelin.dragons.client.transform.ClimbController;
import daldelin.dragons.client.transform.FlightController;
import daldelin.dragons.client.transform.TransformController;

/**
 * Подстройка всех ползунков transform-контроллера в рантайме.
 * <p>{@code /dragontune} — печатает все текущие значения;
 * {@code /dragontune <knob>} — значение одного;
 * {@code /dragontune <knob> <v>} — установить (и сразу видно эффект).
 * {@code /dragontune headtrack on|off} — override тумблера head-tracking.
 */
@Environment(EnvType.CLIENT)
public final class DragonTuneCommand {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private DragonTuneCommand() {
    }

    /**
     * Pairs a reader and a writer for one double tuning value; every instance built in register()
     * holds method references to static controller accessors, so no controller instance is needed.
     */
    @Environment(EnvType.CLIENT)
    private record Knob(DoubleSupplier get, java.util.function.DoubleConsumer set) {
    }

    /**
     * Keyed by the exact command literal. LinkedHashMap keeps insertion order, so both printAll
     * output and the order of knob subcommands follow the order of knob() calls in register().
     * Re-putting an existing name replaces its pair but keeps its original position.
     */
    private static final Map<String, Knob> KNOBS = new LinkedHashMap<>();

    private static void knob(String name, DoubleSupplier get,
                             java.util.function.DoubleConsumer set) {
        // A duplicate name silently overwrites the earlier entry rather than adding a second one.
        KNOBS.put(name, new Knob(get, set));
    }

    /**
     * Гейт по нику разработчика: весь /dragontune (все ручки трансформации)
     * доступен только этим игрокам.
     */
    private static boolean isDev(String name) {
        // Comparison ignores case, so a name that differs from either listed name only by letter
        // case also passes; every other name returns false.
        return name.equalsIgnoreCase("DevNickOne") || name.equalsIgnoreCase("DevNickTwo");
    }

    /**
     * KNOBS is filled here before the callback is registered, and the callback reads KNOBS only
     * when it later runs to build the dispatcher, so every knob exists by then.
     */
    public static void register() {
        // Knob literals are lowercase and do not always match the accessor name; for example
        // headdeadzone drives the yaw deadzone accessors, and headlpf drives HeadLpfK.
        knob("headyawgain", TransformController::getHeadYawGain, TransformController::setHeadYawGain);
        knob("headpitchgain", TransformController::getHeadPitchGain, TransformController::setHeadPitchGain);
        knob("headclamp", TransformController::getHeadClamp, TransformController::setHeadClamp);
        // Only the yaw deadzone is exposed here; no knob in this list reads or writes a pitch
        // deadzone.
        knob("headdeadzone", TransformController::getHeadYawDeadzone, TransformController::setHeadYawDeadzone);
        knob("headlpf", TransformController::getHeadLpfK, TransformController::setHeadLpfK);
        knob("headrecenter", TransformController::getHeadRecenter, TransformController::setHeadRecenter);
        knob("tailfollow", TransformController::getTailFollow, TransformController::setTailFollow);
        // bob and bobdecay map to the FootBob and FootBobDecay accessors, not to a separate bob
        // property.
        knob("bob", TransformController::getFootBob, TransformController::setFootBob);
        knob("bobdecay", TransformController::getFootBobDecay, TransformController::setFootBobDecay);
        knob("footvol", TransformController::getFootVolume, TransformController::setFootVolume);
        // footwingcap uses FootWingCap, which is a different accessor pair from the wingcap knob
        // below (FootIkWingCap).
        knob("footwingcap", TransformController::getFootWingCap, TransformController::setFootWingCap);
        knob("foldgain", TransformController::getFoldGain, TransformController::setFoldGain);
        knob("foldmax", TransformController::getFoldMax, TransformController::setFoldMax);
        knob("footslewup", TransformController::getFootSlewUp, TransformController::setFootSlewUp);
        knob("footslewdown", TransformController::getFootSlewDown, TransformController::setFootSlewDown);
        // legcap and wingcap map to FootLegCap and FootIkWingCap; the shorter literals drop the
        // Foot and Ik parts of the accessor names.
        knob("legcap", TransformController::getFootLegCap, TransformController::setFootLegCap);
        knob("wingcap", TransformController::getFootIkWingCap, TransformController::setFootIkWingCap);
        knob("tiltpitch", TransformController::getFootTiltPitch, TransformController::setFootTiltPitch);
        knob("tiltroll", TransformController::getFootTiltRoll, TransformController::setFootTiltRoll);
        // Оседание позы (hip/knee settle).
        knob("settlehip", TransformController::getFootSettleHip, TransformController::setFootSettleHip);
        knob("settleknee", TransformController::getFootSettleKnee, TransformController::setFootSettleKnee);
        // Якорь ноги: сглаживание пина и рельефа.
        knob("pinlpf", TransformController::getFootPinLpf, TransformController::setFootPinLpf);
        // reliefsmooth maps to FootReliefLpf, while slopesmooth maps to a separate SlopeSmooth
        // pair without the Foot prefix.
        knob("reliefsmooth", TransformController::getFootReliefLpf, TransformController::setFootReliefLpf);
        knob("slopesmooth", TransformController::getSlopeSmooth, TransformController::setSlopeSmooth);
        // bodyspring maps to BodySpringStiffness; the stand* knobs that follow map one-to-one to
        // StandBias, StandTau, StandWUp and StandWDown.
        knob("bodyspring", TransformController::getBodySpringStiffness, TransformController::setBodySpringStiffness);
        knob("standbias", TransformController::getStandBias, TransformController::setStandBias);
        knob("standtau", TransformController::getStandTau, TransformController::setStandTau);
        knob("standwup", TransformController::getStandWUp, TransformController::setStandWUp);
        knob("standwdown", TransformController::getStandWDown, TransformController::setStandWDown);
        // Полёт: скорости, сопротивление, вертикаль, крен/тангаж.
        knob("flightspeed", FlightController::getBaseSpeed, FlightController::setBaseSpeed);
        knob("flightmaxspeed", FlightController::getMaxSpeed, FlightController::setMaxSpeed);
        knob("flightdraghoriz", FlightController::getDragHoriz, FlightController::setDragHoriz);
        knob("flightvyup", FlightController::getMaxVyUp, FlightController::setMaxVyUp);
        knob("flightvydown", FlightController::getMaxVyDown, FlightController::setMaxVyDown);
        knob("flightvstiff", FlightController::getVertStiff, FlightController::setVertStiff);
        // The flight roll and pitch knobs each come as a gain and a cap pair, all four on
        // TransformController.
        knob("flightrollgain", TransformController::getFlightRollGain, TransformController::setFlightRollGain);
        knob("flightrollcap", TransformController::getFlightRollCap, TransformController::setFlightRollCap);
        knob("flightpitchgain", TransformController::getFlightPitchGain, TransformController::setFlightPitchGain);
        knob("flightpitchcap", TransformController::getFlightPitchCap, TransformController::setFlightPitchCap);
        // Наклон корпуса в полёте.
        knob("flighttiltslew", TransformController::getFlightTiltSlew, TransformController::setFlightTiltSlew);
        knob("flightlookpitchgain", TransformController::getFlightLookPitchGain, TransformController::setFlightLookPitchGain);
        // divegain sits in the body-tilt group but reads and writes FlightController, not
        // TransformController.
        knob("divegain", FlightController::getDiveGain, FlightController::setDiveGain);
        // Аэро-контур полёта.
        knob("dragaero", FlightController::getDragAero, FlightController::setDragAero);
        knob("minglide", FlightController::getMinGlide, FlightController::setMinGlide);
        knob("hoverdrag", FlightController::getHoverDrag, FlightController::setHoverDrag);
        // Управление в полёте: стрейф, назад, рывок.
        knob("flightstrafe", FlightController::getFlightStrafe, FlightController::setFlightStrafe);
        knob("flightback", FlightController::getBackFactor, FlightController::setBackFactor);
        knob("tappower", FlightController::getTapPower, FlightController::setTapPower);
        knob("dashimpulse", FlightController::getDashImpulse, FlightController::setDashImpulse);
        knob("dashdecay", FlightController::getDashDecay, FlightController::setDashDecay);
        // Камера.
        knob("camrollgain", TransformController::getCamRollGain, TransformController::setCamRollGain);
        knob("fovboostmax", TransformController::getFovBoostMax, TransformController::setFovBoostMax);
        knob("camrecoilmax", TransformController::getCamRecoilMax, TransformController::setCamRecoilMax);
        knob("camcompsmooth", TransformController::getCamCompSmoothK, TransformController::setCamCompSmoothK);
        // Despite following the camera group, divebombthreshold, the three height* knobs and
        // windgain all read and write FlightController.
        knob("divebombthreshold", FlightController::getDiveBombVelYThreshold, FlightController::setDiveBombVelYThreshold);
        knob("heightceiling", FlightController::getHeightCeiling, FlightController::setHeightCeiling);
        knob("heightrange", FlightController::getHeightCeilingRange, FlightController::setHeightCeilingRange);
        knob("heightpull", FlightController::getHeightCeilingPull, FlightController::setHeightCeilingPull);
        knob("windgain", FlightController::getWindGain, FlightController::setWindGain);
        // tiltslew is the walking body tilt (BodyTiltSlew), distinct from flighttiltslew above;
        // rollcap likewise maps to BodyRollCap, not to the flight roll cap.
        knob("tiltslew", TransformController::getBodyTiltSlew, TransformController::setBodyTiltSlew);
        knob("rollcap", TransformController::getBodyRollCap, TransformController::setBodyRollCap);
        knob("bodywalkpitch", TransformController::getBodyWalkPitch, TransformController::setBodyWalkPitch);
        knob("neckclimb", TransformController::getNeckClimbGain, TransformController::setNeckClimbGain);
        knob("walkref", TransformController::getWalkSpeedRef, TransformController::setWalkSpeedRef);
        knob("gaitrate", TransformController::getGaitRate, TransformController::setGaitRate);
        // climbtilt is the only knob backed by ClimbController.
        knob("climbtilt", ClimbController::getClimbTiltGain, ClimbController::setClimbTiltGain);
        // Процедурная походка.
        knob("gaitduty", TransformController::getGaitDuty, TransformController::setGaitDuty);
        knob("walkbias", TransformController::getWalkBias, TransformController::setWalkBias);
        knob("walkgap", TransformController::getWalkGap, TransformController::setWalkGap);
        knob("walkliftmax", TransformController::getWalkLiftMax, TransformController::setWalkLiftMax);
        knob("walkanchorslew", TransformController::getWalkAnchorSlew, TransformController::setWalkAnchorSlew);
        knob("walkwaslew", TransformController::getWalkWaSlew, TransformController::setWalkWaSlew);
        knob("walkresync", TransformController::getWalkResync, TransformController::setWalkResync);
        knob("walkbodyslew", TransformController::getWalkBodySlew, TransformController::setWalkBodySlew);
        // Процедурные ноги: поиск опоры и постановка.
        knob("procslew", TransformController::getProcSlew, TransformController::setProcSlew);
        knob("proclock", TransformController::getProcLock, TransformController::setProcLock);
        knob("procpeeldeg", TransformController::getProcPeelDeg, TransformController::setProcPeelDeg);
        knob("procclear", TransformController::getProcClear, TransformController::setProcClear);
        knob("proctan1", TransformController::getProcTan1, TransformController::setProcTan1);
        knob("proctan2", TransformController::getProcTan2, TransformController::setProcTan2);
        knob("procreach", TransformController::getProcReach, TransformController::setProcReach);
        knob("proccand", TransformController::getProcCand, TransformController::setProcCand);
        knob("procwall", TransformController::getProcWall, TransformController::setProcWall);
        knob("procedge", TransformController::getProcEdge, TransformController::setProcEdge);

        // The lambda runs when the client command dispatcher is built, not at register() time; the
        // access argument is not used here.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> {
            LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommandManager
                    .literal("dragontune")
                    // Доступ только для dev-ников; остальным команда не видна.
                    .requires(src -> {
                        // A source without a player fails the requirement, so the command is
                        // unavailable until a player exists.
                        var pl = src.getPlayer();
                        // Brigadier checks requires for both execution and suggestions, so a
                        // failing source neither runs nor sees any /dragontune node, including
                        // every child added below.
                        return pl != null && isDev(pl.method_7334().getName());
                    })
                    .executes(ctx -> {
                        // Returning 1 reports one successful execution to Brigadier; every branch
                        // in this tree does the same.
                        printAll(ctx.getSource());
                        return 1;
                    });
            // Each toggle literal has no executes of its own, so typing the toggle name without on
            // or off is rejected as an incomplete command.
            root.then(ClientCommandManager.literal("headtrack")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        // The setter runs before feedback is sent; the feedback only confirms
                        // which branch ran and does not read the value back.
                        TransformController.setHeadTrackEnabled(true);
                        // Section-sign colour codes mark the name with one colour and the state
                        // with another (green-tinted code for on, red-tinted for off), a pattern
                        // every toggle below repeats.
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7dheadtrack \u00a7aвкл"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setHeadTrackEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7dheadtrack \u00a7cвыкл"));
                        return 1;
                    })));
            // foot calls setFootEnabled, which is a separate switch from footik, footlock and
            // footwing below.
            root.then(ClientCommandManager.literal("foot")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        TransformController.setFootEnabled(true);
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7dfoot \u00a7aвкл"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setFootEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7dfoot \u00a7cвыкл"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("walkik")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        // walkik calls setWalkIkEnabled; it is independent of the proclegs mode
                        // set next.
                        TransformController.setWalkIkEnabled(true);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dwalkik \u00a7aвкл \u2014 per-limb якоря + свинг-клиренс"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setWalkIkEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dwalkik \u00a7cвыкл \u2014 легаси walk-путь (кроссфейд ~0.2с)"));
                        return 1;
                    })));
            // Режимы процедурных ног: on = 2, shadow = 1, off = 0.
            root.then(ClientCommandManager.literal("proclegs")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        // Only the integers 2, 1 and 0 are ever passed to setProcLegsMode from
                        // this command.
                        TransformController.setProcLegsMode(2);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dproclegs \u00a7aвкл \u2014 полностью процедурная нога (walk IK v3)"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("shadow").executes(c -> {
                        TransformController.setProcLegsMode(1);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dproclegs \u00a7eshadow \u2014 метрика IK\u2194FK без записи ([PROCLEG] в логе)"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setProcLegsMode(0);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dproclegs \u00a7cвыкл \u2014 walkik v2 как раньше"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("procswing")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        // procswing toggles setProcSwingEnabled independently of the proclegs
                        // mode.
                        TransformController.setProcSwingEnabled(true);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dprocswing \u00a7aвкл \u2014 процедурный мах + выбор точки постановки"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setProcSwingEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dprocswing \u00a7cвыкл \u2014 замещение только в опоре, мах у клипа"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("walkbody")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        // walkbody toggles setWalkBodyEnabled; the walkbodyslew knob is a separate
                        // numeric setting.
                        TransformController.setWalkBodyEnabled(true);
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7dwalkbody \u00a7aвкл"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setWalkBodyEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7dwalkbody \u00a7cвыкл"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("debug")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        // The literal is debug, but it calls setHeadDebug, so it switches the head
                        // debug flag only; foot IK debugging has its own footikdebug branch.
                        TransformController.setHeadDebug(true);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7ddebug \u00a7aвкл \u2014 углы пишутся в latest.log ([DRAGONDBG])"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setHeadDebug(false);
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7ddebug \u00a7cвыкл"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("footik")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        // footik calls setFootIkEnabled, separate from footikdebug, which only
                        // sets the debug flag.
                        TransformController.setFootIkEnabled(true);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dfootik \u00a7aвкл \u2014 задние ноги садятся на рельеф"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setFootIkEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7dfootik \u00a7cвыкл"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("footikdebug")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        TransformController.setFootIkDebug(true);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dfootikdebug \u00a7aвкл \u2014 позиции стоп в latest.log ([FOOTIK])"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setFootIkDebug(false);
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7dfootikdebug \u00a7cвыкл"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("footlock")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        // footlock toggles setFootLockEnabled and nothing else.
                        TransformController.setFootLockEnabled(true);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dfootlock \u00a7aвкл \u2014 стопа прижата к земле в опоре (zero-slide)"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setFootLockEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dfootlock \u00a7cвыкл \u2014 нога чисто по клипу"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("flight")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        // flight switches FlightController itself, unlike the flight* knobs, which
                        // only change its parameters.
                        FlightController.setEnabled(true);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dflight \u00a7aвкл \u2014 драконий вес/анимация в полёте"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        FlightController.setEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dflight \u00a7cвыкл \u2014 чистый ванильный flight"));
                        return 1;
                    })));
            // flightmode offers two literals, skyride and direct, and no off branch; each maps to
            // one FlightController.FlightMode constant.
            root.then(ClientCommandManager.literal("flightmode")
                    .then(ClientCommandManager.literal("skyride").executes(c -> {
                        FlightController.setFlightMode(FlightController.FlightMode.SKYRIDE);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dflightmode \u00a7askyride \u2014 вертикаль от наклона взгляда + вес, Space=заряд-рывок"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("direct").executes(c -> {
                        FlightController.setFlightMode(FlightController.FlightMode.DIRECT);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dflightmode \u00a7edirect \u2014 Space/Shift = вверх/вниз (M2)"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("footwing")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        TransformController.setFootWingEnabled(true);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dfootwing \u00a7aвкл \u2014 когти крыльев садятся на рельеф"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setFootWingEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7dfootwing \u00a7cвыкл"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("gait")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        TransformController.setGaitEnabled(true);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dgait \u00a7aвкл \u2014 темп шага \u221D скорости"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        TransformController.setGaitEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470("\u00a7dgait \u00a7cвыкл"));
                        return 1;
                    })));
            root.then(ClientCommandManager.literal("climb")
                    .then(ClientCommandManager.literal("on").executes(c -> {
                        // climb calls ClimbController.setEnabled, the only toggle that targets
                        // ClimbController.
                        ClimbController.setEnabled(true);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dclimb \u00a7aвкл \u2014 дракон сам взбирается (без прыжка/step)"));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(c -> {
                        ClimbController.setEnabled(false);
                        c.getSource().sendFeedback(class_2561.method_43470(
                                "\u00a7dclimb \u00a7cвыкл \u2014 ваниль (прыжок/step)"));
                        return 1;
                    })));

            // Knob nodes are added after every toggle branch. No knob name equals a toggle
            // literal, so each knob gets its own child node under root.
            for (var e : KNOBS.entrySet()) {
                // name and k are fresh locals on each iteration, so each lambda captures its own
                // knob rather than the last one in the loop.
                String name = e.getKey();
                Knob k = e.getValue();
                // The knob literal works on its own as a read and, with a value argument below, as
                // a write.
                root.then(ClientCommandManager.literal(name)
                        .executes(c -> {
                            c.getSource().sendFeedback(
                                    class_2561.method_43470("\u00a7d" + name + " \u00a7f= " + fmt(k.get().getAsDouble())));
                            return 1;
                        })
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg())
                                .executes(c -> {
                                    double v = DoubleArgumentType.getDouble(c, "value");
                                    // The new value takes effect as soon as the setter returns;
                                    // there is no confirmation or undo step.
                                    k.set().accept(v);
                                    c.getSource().sendFeedback(
                                            class_2561.method_43470("\u00a7d" + name + " \u00a7f\u2192 " + fmt(v)));
                                    return 1;
                                })));
            }
            // The root is registered only after all children are attached, because the node tree
            // is built from the builder at this call.
            dispatcher.register(root);
        });
    }

    /**
     * Builds a single chat line with every knob as name=value in KNOBS order, prefixed by a
     * coloured [dragontune] tag.
     */
    private static void printAll(FabricClientCommandSource src) {
        StringBuilder sb = new StringBuilder("\u00a7d[dragontune] ");
        for (var e : KNOBS.entrySet()) {
            // Each name is coloured with one code and the equals sign with another, with one
            // trailing space per entry.
            sb.append("\u00a7f").append(e.getKey()).append("\u00a77=")
                    .append(fmt(e.getValue().get().getAsDouble())).append(" ");
        }
        // trim drops the space after the last entry; the leading section sign is not whitespace,
        // so the prefix is untouched.
        src.sendFeedback(class_2561.method_43470(sb.toString().trim()));
    }

    private static String fmt(double v) {
        // Locale.US forces a dot as the decimal separator whatever the system locale. Three
        // decimals means 0.12345 prints as 0.123, 2 as 2.000, and values below 0.0005 in magnitude
        // as 0.000 or -0.000.
        return String.format(Locale.US, "%.3f", v);
    }
}
