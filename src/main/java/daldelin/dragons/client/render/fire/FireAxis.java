/*
 * Computes the centre line of a fire stream as a chain of segments each frame. feed eases a stored
 * start point and unit direction toward the mouth plus look vector, liveUpdate can blend that
 * toward the current muzzle for one frame, and build steps a simple ballistic path from whichever
 * pair the accessors return, filling the seg arrays, the end point and direction, and spread.
 * During build one ray cast per pass looks for the first solid contact along the unbent path. That
 * contact is smoothed across passes, bends later segments toward the surface, and ignites a face
 * in the BurnMap.
 */
package daldelin.dragons.client.render.fire;

import java.util.SplittableRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class FireAxis {

    /**
     * Distance along the aim direction from the mouth to where the stream starts; feed and
     * liveUpdate both use it, so their targets match.
     */
    private static final double MOUTH_OFF = 0.8;
    /**
     * Fixed-seed generator shared by every instance, used only to pick the ignite strength in
     * build.
     */
    private static final SplittableRandom RND = new SplittableRandom(42783L);

    /**
     * Smoothed start point and unit direction kept across frames by feed; sInit marks that they
     * hold a real value.
     */
    double sPx;
    double sPy;
    double sPz;
    double sDdx;
    double sDdy;
    double sDdz;
    boolean sInit;

    /**
     * Per-frame blend of the smoothed axis toward the muzzle, set by liveUpdate; liveOk makes the
     * accessors return it instead of the smoothed values.
     */
    private double liveX;
    private double liveY;
    private double liveZ;
    private double liveDx;
    private double liveDy;
    private double liveDz;
    private boolean liveOk;

    /**
     * Impact state smoothed over earlier ray passes: surface point, the free-path distance sHitD
     * where the hit happened, the slide tangent, and the weight sHitW, which rises toward 1 on
     * hits and fades without them.
     */
    private double sHitX;
    private double sHitY;
    private double sHitZ;
    private double sHitD;
    private double sTx;
    private double sTy;
    private double sTz;
    private float sHitW;

    /**
     * The next build runs the ray cast only while this is set; build clears it after a cast, so
     * hit state changes only on passes where it was set again.
     */
    boolean rayDirty = true;

    final double[] segX = new double[SkyFireParams.SEGN];
    final double[] segY = new double[SkyFireParams.SEGN];
    final double[] segZ = new double[SkyFireParams.SEGN];
    final float[] segR = new float[SkyFireParams.SEGN];
    final boolean[] segG = new boolean[SkyFireParams.SEGN];

    /**
     * Position of segment 13 and the unit direction from segment 12 to 13; endDz starts at 1, so
     * the direction is usable before the first build.
     */
    double endX;
    double endY;
    double endZ;
    double endDx;
    double endDy;
    double endDz = 1;
    float spread;

    boolean built;
    /** Index of the first segment pulled onto the surface (the impact point), or -1 without a hit. */
    int hitIdx = -1;

    /**
     * Unbent path positions; the ray cast runs between these, so bending toward an earlier hit
     * does not move where the next hit is found.
     */
    private final double[] freeX = new double[SkyFireParams.SEGN];
    private final double[] freeY = new double[SkyFireParams.SEGN];
    private final double[] freeZ = new double[SkyFireParams.SEGN];

    /**
     * Each call moves the start point 35% and the direction 8% of the way toward the target, then
     * renormalises the direction; a target 10 units ahead moves sPx by 3.5. The first call snaps
     * both to the target so the easing does not start from zero.
     */
    void feed(double[] mouth, class_243 look) {
        final double rx0 = mouth[0] + look.field_1352 * MOUTH_OFF;
        final double ry0 = mouth[1] + look.field_1351 * MOUTH_OFF;
        final double rz0 = mouth[2] + look.field_1350 * MOUTH_OFF;
        if (!sInit) { sPx = rx0; sPy = ry0; sPz = rz0;
            sDdx = look.field_1352; sDdy = look.field_1351; sDdz = look.field_1350; sInit = true; }
        final double pk = 0.35, dk = 0.08;
        sPx += (rx0 - sPx) * pk; sPy += (ry0 - sPy) * pk; sPz += (rz0 - sPz) * pk;
        sDdx += (look.field_1352 - sDdx) * dk; sDdy += (look.field_1351 - sDdy) * dk;
        sDdz += (look.field_1350 - sDdz) * dk;
        final double fl = Math.sqrt(sDdx*sDdx + sDdy*sDdy + sDdz*sDdz);
        if (fl > 1.0e-6) { sDdx /= fl; sDdy /= fl; sDdz /= fl; }
    }

    /**
     * Blends 20% from the smoothed axis toward the given mouth and muzzle direction without
     * writing back to the smoothed fields, so the pull does not build up across frames. Null input
     * or an axis not yet fed turns the blend off, and the accessors fall back to the smoothed
     * values.
     */
    void liveUpdate(double[] mouth, double[] muzzleDir) {
        if (mouth == null || muzzleDir == null || !sInit) { liveOk = false; return; }
        final double lx = mouth[0] + muzzleDir[0] * MOUTH_OFF;
        final double ly = mouth[1] + muzzleDir[1] * MOUTH_OFF;
        final double lz = mouth[2] + muzzleDir[2] * MOUTH_OFF;
        final double k = 0.2;
        liveX = sPx + (lx - sPx) * k; liveY = sPy + (ly - sPy) * k; liveZ = sPz + (lz - sPz) * k;
        liveDx = sDdx + (muzzleDir[0] - sDdx) * k; liveDy = sDdy + (muzzleDir[1] - sDdy) * k;
        liveDz = sDdz + (muzzleDir[2] - sDdz) * k;
        liveOk = true;
    }

    double startX() { return liveOk ? liveX : sPx; }
    double startY() { return liveOk ? liveY : sPy; }
    double startZ() { return liveOk ? liveZ : sPz; }
    double dirX() { return liveOk ? liveDx : sDdx; }
    double dirY() { return liveOk ? liveDy : sDdy; }
    double dirZ() { return liveOk ? liveDz : sDdz; }

    /**
     * Steps a point from the start along the direction once per segment and records each position
     * before moving it. Segments whose accumulated distance passes the remembered hit distance are
     * pulled toward the surface point by sHitW. The first ray hit of this pass is folded into the
     * hit state only after the loop, so it shapes the next pass.
     */
    void build(class_310 mc, float renderT, float streamPow, BurnMap burnMap) {
        double dx = dirX(), dy = dirY(), dz = dirZ();
        final double dl = Math.sqrt(dx*dx + dy*dy + dz*dz);
        // A zero direction falls back to +Z so the path is still defined.
        if (dl < 1.0e-6) { dx = 0; dy = 0; dz = 1; } else { dx /= dl; dy /= dl; dz /= dl; }

        double pxF = startX(), pyF = startY(), pzF = startZ();
        double vxF = dx * SkyFireParams.SPEED, vyF = dy * SkyFireParams.SPEED, vzF = dz * SkyFireParams.SPEED;

        final double dtS = 0.05538461538461539;
        final double D = 2.857142857142857;

        // один ray-cast за проход; точкой удара считается ПЕРВЫЙ твёрдый сегмент в полёте
        final boolean doRay = rayDirty && mc.field_1687 != null && mc.field_1724 != null;
        boolean rawFound = false; double rawHx = 0, rawHy = 0, rawHz = 0, rawHd = 0;
        double rawTx = 0, rawTy = 0, rawTz = 0;
        float sp = 0;
        hitIdx = -1;

        double D1 = 0; // накопленная дальность до текущего сегмента (сегм. i-1 → i)
        for (int i = 0; i < SkyFireParams.SEGN; i++) {
            final float tt = i / 13.0f;
            // Vertical wobble scaled by tt, so segment 0 never wobbles and the last segment moves
            // by at most 0.15.
            final double wob = (Math.sin(renderT * 3.1 + tt * 7) * 0.1
                    + Math.sin(renderT * 5.3 + tt * 13) * 0.05) * tt;
            freeX[i] = pxF; freeY[i] = pyF; freeZ[i] = pzF;

            // позиция по ПРОШЛОМУ фронту: только там, куда пламя УЖЕ дошло (D1 > sHitD),
            // сегмент тянется к точке удара и скользит вдоль поверхности на 0.55·(D1 − sHitD).
            final boolean grounded = sHitW > 0.3f && D1 > sHitD;
            double x = pxF, y = pyF + wob, z = pzF;
            // Pulling starts at weight 0.02 but grounding needs 0.3, so a fading hit still bends
            // segments after drag stops treating them as grounded.
            if (sHitW > 0.02f && D1 > sHitD) {
                if (hitIdx < 0) hitIdx = i;
                final double slide = (D1 - sHitD) * 0.55;
                final double gx = sHitX + sTx * slide, gy = sHitY + sTy * slide, gz = sHitZ + sTz * slide;
                x += (gx - x) * sHitW; y += (gy - y) * sHitW; z += (gz - z) * sHitW;
                // Each pulled segment adds 0.45·sHitW to the spread, up to 1.8; with sHitW at 1
                // the cap is reached on the fourth pulled segment.
                sp = Math.min(1.8f, sp + 0.45f * sHitW);
            }
            segX[i] = x; segY[i] = y; segZ[i] = z;
            segG[i] = grounded;
            // For streamPow 1 and no spread, the radius is 0.4 at segment 0 and 3.1 at tt 1; the
            // spread gathered so far widens it further.
            segR[i] = (0.20f + 1.35f * tt) * 2.0f * (0.35f + 0.65f * streamPow) * (1.0f + sp * 0.85f);

            // аэродинамика: на земле поток затухает, в воздухе подъём к концу струи усиливается
            final double grav = grounded ? 0.45 : (tt < 0.5 ? 0.30 : 0.30 + (tt - 0.5) / 0.5 * 3.7);
            final double gd = grounded ? Math.pow(0.85, dtS * 60.0) : 1.0;
            vyF *= (1.0 - 0.066 * dtS) * gd;
            vxF *= (1.0 - 0.02 * dtS) * gd; vzF *= (1.0 - 0.02 * dtS) * gd;
            vyF += D * dtS * grav;
            // Length of this step; it is added to D1 only after the ray test, so D1 is still the
            // distance to the segment's start when stored as a hit.
            final double step = Math.sqrt(vxF*vxF + vyF*vyF + vzF*vzF) * dtS;
            pxF += vxF * dtS; pyF += vyF * dtS; pzF += vzF * dtS;

            // ищем ПЕРВЫЙ твёрдый сегмент В ПОЛЁТЕ — он и есть точка удара
            if (doRay && !rawFound && i > 0) {
                final class_3965 bhr = mc.field_1687.method_17742(new class_3959(
                        new class_243(freeX[i - 1], freeY[i - 1], freeZ[i - 1]),
                        new class_243(pxF, pyF, pzF),
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, mc.field_1724));
                if (bhr.method_17783() == class_239.class_240.field_1332) {
                    final class_243 hp = bhr.method_17784();
                    final Vector3f n = bhr.method_17780().method_23955();
                    // путь сегмента, спроецированный на плоскость удара
                    double svx = pxF - freeX[i - 1], svy = pyF - freeY[i - 1], svz = pzF - freeZ[i - 1];
                    // Removing the normal component of the step gives the slide direction; a step
                    // straight into the face leaves a length below 1e-4, and then the tangent is
                    // not normalised.
                    double dot = svx * n.x() + svy * n.y() + svz * n.z();
                    rawTx = svx - n.x() * dot; rawTy = svy - n.y() * dot; rawTz = svz - n.z() * dot;
                    double tl = Math.sqrt(rawTx * rawTx + rawTy * rawTy + rawTz * rawTz);
                    if (tl > 1.0e-4) { rawTx /= tl; rawTy /= tl; rawTz /= tl; }
                    // On faces with a mostly horizontal normal the slide leans upward: y is raised
                    // by 0.5 and capped at 0.75, so the tangent is no longer unit length.
                    if (Math.abs(n.y()) < 0.5) rawTy = Math.min(rawTy + 0.5, 0.75);
                    // The hit point is moved 0.15 along the normal so that pulled segments sit
                    // just off the face.
                    rawHx = hp.field_1352 + n.x() * 0.15;
                    rawHy = hp.field_1351 + n.y() * 0.15;
                    rawHz = hp.field_1350 + n.z() * 0.15;
                    rawHd = D1; rawFound = true;
                    // грани блока → слоты burn-карты: 0=верх 1=север 2=юг 3=запад 4=восток;
                    // нижняя грань не поджигается
                    final class_2338 bp = bhr.method_17777();
                    final byte face = switch (bhr.method_17780()) {
                        case field_11036 -> BurnMap.FACE_UP; case field_11043 -> BurnMap.FACE_N;
                        case field_11035 -> BurnMap.FACE_S; case field_11039 -> BurnMap.FACE_W;
                        case field_11034 -> BurnMap.FACE_E;
                        default -> -1;
                    };
                    // Strength is 1.1 plus up to 1.3 from RND, so it falls in [1.1, 2.4).
                    if (face >= 0)
                        burnMap.ignite(mc.field_1687, bp.method_10263(), bp.method_10264(),
                                bp.method_10260(), face, 1.1f + RND.nextFloat() * 1.3f);
                }
            }
            D1 += step;
        }
        if (doRay) rayDirty = false;
        spread = sp;
        // Reads indices 12 and 13, so SEGN must be at least 14; the end direction keeps its old
        // value when the last two segments coincide.
        endX = segX[13]; endY = segY[13]; endZ = segZ[13];
        final double edx = segX[13] - segX[12], edy = segY[13] - segY[12], edz = segZ[13] - segZ[12];
        final double el = Math.sqrt(edx*edx + edy*edy + edz*edz);
        if (el > 1.0e-6) { endDx = edx / el; endDy = edy / el; endDz = edz / el; }
        if (rawFound) {
            if (sHitW < 0.02f) { // загорелось после паузы — фиксируем сразу, без сглаживания
                sHitX = rawHx; sHitY = rawHy; sHitZ = rawHz; sHitD = rawHd;
                sTx = rawTx; sTy = rawTy; sTz = rawTz;
            } else {
                final float kPos = 0.22f; // плавно подтягиваем к новой точке удара
                sHitX += (rawHx - sHitX) * kPos; sHitY += (rawHy - sHitY) * kPos;
                sHitZ += (rawHz - sHitZ) * kPos; sHitD += (rawHd - sHitD) * kPos;
                sTx += (rawTx - sTx) * kPos; sTy += (rawTy - sTy) * kPos; sTz += (rawTz - sTz) * kPos;
            }
            // The weight moves 20% toward 1 on each hit pass (0 → 0.2 → 0.36) and is multiplied by
            // 0.86 on each cast pass without a hit; once below 0.02, the next hit snaps in
            // unsmoothed.
            sHitW += (1 - sHitW) * 0.2f;
        } else if (doRay) sHitW *= 0.86f;
        built = true;
    }

}
