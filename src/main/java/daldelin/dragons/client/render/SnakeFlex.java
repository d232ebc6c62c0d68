package daldelin.dragons.client.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Bends the snake model's body into a smooth curve that follows the already-animated neck/body chain.
 * <p>
 * The final matrix of every chain bone and of the head is captured each frame. The quads of the chain bones are
 * cut into thin bands and re-emitted along a Hermite curve through the captured joints, blending the frames of
 * neighbouring bones across each joint. Original UVs are kept and normals are rebuilt from the bent quads.
 */
@Environment(EnvType.CLIENT)
final class SnakeFlex {

    /** Body chain, neck end -> tail tip. Must match the geo.json bones. */
    static final String[] CHAIN = {
            "neck1", "neck2", "body1", "body2", "body3", "body4",
            "body5", "body6", "body7", "body8", "body9", "body10", "body11"
    };
    /** Head bone; its captured pose orients the part of neck1 that lies in front of its pivot. */
    static final String HEAD = "head";
    /** Texture size in pixels, used to cut quads into one-texel bands. */
    private static final float TEX_PX = 256f;

    /** Fraction of a segment's length blended across each joint (clamped to 0.04..1). Tunable. */
    static float BEND = 0.45f;

    private static final Map<String, Integer> INDEX = new HashMap<>();
    private static final Matrix4f[] M = new Matrix4f[CHAIN.length];
    private static final Matrix4f HEAD_M = new Matrix4f();
    private static int captured;
    /**
     * Bits 0..12 mark chain bones by their CHAIN index and bit 13 marks the head. An int mask can
     * hold this only while CHAIN has fewer than 31 entries.
     */
    private static final int HEAD_BIT = 1 << CHAIN.length; // capture bit marking the head

    private static BakedGeoModel builtFor;
    // chain pivots (blocks) + per-bone forward length, X width, Y height
    private static float[][] pivot;
    private static float[] len;
    private static float wid[];
    private static float hei[];
    /** Inverse of the head bone's rest rotation. */
    private static final Matrix3f HEAD_REST_INV = new Matrix3f();
    /**
     * Rebuilt only when emit sees a different model instance. While it is empty, nothing is drawn.
     */
    private static Slice[] slices = new Slice[0]; // bands of all chain bones' quads

    /** One band of a quad: corner positions relative to its bone pivot, UVs, and the side the normal faces. */
    @Environment(EnvType.CLIENT)
    private record Slice(int seg, float[] p, float[] uv, float sign) {}

    /**
     * Filled on each emit from the captured matrices: J holds each pivot in posed space, and X/Y/Z
     * hold the bone axes. The axes keep the matrix scale, which the blend reads back through their
     * lengths.
     */
    private static final Vector3f[] J = new Vector3f[CHAIN.length];
    private static final Vector3f[] X = new Vector3f[CHAIN.length];
    private static final Vector3f[] Y = new Vector3f[CHAIN.length];
    private static final Vector3f[] Z = new Vector3f[CHAIN.length];
    // unit axes turned by the head's rotation relative to its rest pose
    private static final Vector3f GX = new Vector3f(), GY = new Vector3f(), GZ = new Vector3f();

    static {
        for (int i = 0; i < CHAIN.length; i++) {
            INDEX.put(CHAIN[i], i);
        }
    }

    private SnakeFlex() {
    }

    /** True when {@code bone} is part of the flexed body chain. */
    static boolean isChain(String bone) {
        return INDEX.containsKey(bone);
    }

    /** Resets the per-frame capture. */
    static void beginFrame() {
        // Must run before the frame's captures. Bits left over from an earlier frame would let
        // complete() pass with stale matrices.
        captured = 0;
    }

    /** Records the final animated matrix of a chain bone or of the head. */
    static void capture(String bone, Matrix4f pose) {
        if (HEAD.equals(bone)) { HEAD_M.set(pose); captured |= HEAD_BIT; return; }
        Integer i = INDEX.get(bone);
        if (i == null) return;
        // Allocated once per bone and overwritten on every frame.
        if (M[i] == null) M[i] = new Matrix4f();
        M[i].set(pose);
        captured |= 1 << i;
    }

    /** True once every chain bone AND the head was captured this frame. */
    private static boolean complete() {
        // With 13 chain bones this is 8191 | 8192 = 16383. If any capture is missing, emit draws
        // nothing.
        return captured == (HEAD_BIT | ((1 << CHAIN.length) - 1));
    }

    /**
     * Caches pivots, sizes and bands for one model. It runs again only when the model instance
     * changes.
     */
    private static void build(BakedGeoModel model) {
        final int n = CHAIN.length;
        pivot = new float[n][];
        len = new float[n]; wid = new float[n]; hei = new float[n];
        List<Slice> out = new ArrayList<>();
        GeoBone[] bones = new GeoBone[n];

        // chain pivots in blocks; a missing bone leaves nothing to emit
        for (int i = 0; i < n; i++) {
            GeoBone b = model.getBone(CHAIN[i]).orElse(null);
            // Marking the model as built stops a rebuild on every frame. With no slices, emit
            // returns false.
            if (b == null) { slices = new Slice[0]; builtFor = model; return; }
            bones[i] = b;
            // Geo pivots are in pixels, and 16 pixels make one block.
            pivot[i] = new float[]{b.getPivotX() / 16f, b.getPivotY() / 16f, b.getPivotZ() / 16f};
        }

        // Without a head bone, the inverse keeps its earlier value, which is identity on first
        // use.
        model.getBone(HEAD).ifPresent(h -> {
            BoneSnapshot s = h.getInitialSnapshot();
            // Uses the same Z, Y, X order as the pose, so multiplying the posed head by this
            // inverse leaves only its turn away from rest.
            HEAD_REST_INV.identity().rotateZ(s.getRotZ()).rotateY(s.getRotY()).rotateX(s.getRotX()).invert();
        });

        // width/height from each bone's quads; length is the distance to the next pivot (last bone: its own depth)
        for (int i = 0; i < n; i++) {
            float minx = Float.MAX_VALUE, maxx = -Float.MAX_VALUE,
                    miny = Float.MAX_VALUE, maxy = -Float.MAX_VALUE, maxz = -Float.MAX_VALUE;
            for (GeoCube c : bones[i].getCubes()) for (GeoQuad q : c.quads()) { if (q == null) continue; for (GeoVertex v : q.vertices()) {
                Vector3f p = v.position();
                minx = Math.min(minx, p.x); maxx = Math.max(maxx, p.x);
                miny = Math.min(miny, p.y); maxy = Math.max(maxy, p.y);
                // Depth is measured forward of the pivot. It only sizes the last bone, which has
                // no next pivot.
                maxz = Math.max(maxz, p.z - pivot[i][2]);
            }}
            // The floors keep the width and height ratios taken in emit from dividing by zero on a
            // flat bone.
            wid[i] = Math.max(1e-4f, maxx - minx);
            hei[i] = Math.max(1e-4f, maxy - miny);
            len[i] = i < n - 1 ? dist(pivot[i], pivot[i + 1]) : Math.max(1e-4f, maxz);
        }

        // side quads are cut into one-texel bands along their Z-running edge; caps (flat in Z) are kept whole and
        // only at the two ends of the chain
        for (int i = 0; i < n; i++) {
            for (GeoCube c : bones[i].getCubes()) {
                float zmin = Float.MAX_VALUE, zmax = -Float.MAX_VALUE;
                for (GeoQuad q : c.quads()) { if (q == null) continue; for (GeoVertex v : q.vertices()) {
                    zmin = Math.min(zmin, v.position().z);
                    zmax = Math.max(zmax, v.position().z);
                }}
                for (GeoQuad q : c.quads()) {
                    if (q == null) continue;
                    GeoVertex[] v = q.vertices();
                    // A quad whose four corners share one Z is a cap. Every other quad is a side
                    // running along the body.
                    boolean capPiece = Math.abs(v[0].position().z - v[1].position().z) < 1e-5f
                            && Math.abs(v[1].position().z - v[2].position().z) < 1e-5f
                            && Math.abs(v[2].position().z - v[3].position().z) < 1e-5f;
                    if (capPiece) {
                        boolean far = Math.abs(v[0].position().z - zmin) < 1e-5f;
                        // front caps only on the first bone, back caps only on the last
                        if (far ? i <= 0 : i >= n - 1) {
                            out.add(slice(i, v, 0, 0f, 1f, q));
                        }
                        continue;
                    }
                    // r,r+1 is the edge that changes more in Z
                    int r = Math.abs(v[1].position().z - v[0].position().z) >= Math.abs(v[2].position().z - v[1].position().z) ? 0 : 1;
                    GeoVertex a = v[r], b = v[(r + 1) % 4];
                    float du = Math.abs(b.texU() - a.texU()) * TEX_PX, dv = Math.abs(b.texV() - a.texV()) * TEX_PX;
                    // Bands are about one texel deep. For example, an edge spanning 0.05 of the
                    // texture gives round(12.8) = 13 bands. At least one band is cut even for a
                    // zero-length edge.
                    int pieces = Math.max(1, Math.round(Math.max(du, dv))); // by texel extent only
                    // Band k covers k/pieces..(k+1)/pieces of the edge, so neighbouring bands
                    // share their boundary exactly.
                    for (int k = 0; k < pieces; k++) out.add(slice(i, v, r,
                            (float) k / pieces, (float) (k + 1) / pieces, q));
                }
            }
        }
        slices = out.toArray(new Slice[0]);
        builtFor = model;
    }

    /** Pivot-relative positions and UVs of one band of a quad, by bilinear interpolation. */
    private static Slice slice(int seg, GeoVertex[] v, int r, float fu, float fd, GeoQuad q) {
        // corners ordered from r: r,r+1 is the edge the band runs along, r+3,r+2 the opposite edge
        GeoVertex far0 = v[r], far1 = v[(r + 1) % 4], near1 = v[(r + 2) % 4], near0 = v[(r + 3) % 4];
        float[] p = new float[12], uv = new float[8];
        float[][] st = {{fu, 0}, {fd, 0}, {fd, 1}, {fu, 1}}; // s along r->r+1, t across to the opposite edge
        for (int k = 0; k < 4; k++) {
            float s = st[k][0], t = st[k][1];
            for (int j = 0; j < 3; j++) {
                float ln = comp(far0, j) + (comp(far1, j) - comp(far0, j)) * s;
                float lf = comp(near0, j) + (comp(near1, j) - comp(near0, j)) * s;
                // Stored relative to the bone pivot, so emit can read Z directly as the distance
                // along the segment.
                p[k * 3 + j] = ln + (lf - ln) * t - pivot[seg][j];
            }
            float un = far0.texU() + (far1.texU() - far0.texU()) * s;
            float uf = near0.texU() + (near1.texU() - near0.texU()) * s;
            float vn = far0.texV() + (far1.texV() - far0.texV()) * s;
            float vf = near0.texV() + (near1.texV() - near0.texV()) * s;
            uv[k * 2] = un + (uf - un) * t;
            uv[k * 2 + 1] = vn + (vf - vn) * t;
        }
        Vector3f n = quadNormal(p);
        // The rebuilt normal depends on corner order. The sign records whether it agrees with the
        // quad's own normal, so emit can flip the bent normal to the same side.
        float sign = n.dot(q.normal()) >= 0 ? 1 : -1;
        return new Slice(seg, p, uv, sign);
    }

    private static float comp(GeoVertex v, int j) {
        return j == 0 ? v.position().x : j == 1 ? v.position().y : v.position().z;
    }

    /**
     * The normal is the cross product of the two diagonals (corner 2 minus 0, corner 3 minus 1). A
     * degenerate quad gets +Y instead of a zero or NaN normal.
     */
    private static Vector3f quadNormal(float[] p) {
        Vector3f d1 = new Vector3f(p[6] - p[0], p[7] - p[1], p[8] - p[2]);
        Vector3f d2 = new Vector3f(p[9] - p[3], p[10] - p[4], p[11] - p[5]);
        Vector3f n = d1.cross(d2);
        float l = n.length();
        return l > 1e-9f ? n.div(l) : n.set(0, 1, 0);
    }

    private static float dist(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Emits the flexed body. Returns {@code false} until all chain bones and the head have been captured this
     * frame, or when the model lacks a chain bone. UVs are kept and normals are rebuilt from each bent quad.
     */
    static boolean emit(BakedGeoModel model, class_4588 buffer, int light, int overlay, int colour) {
        if (!complete()) {
            return false;
        }
        // Compared by identity, so a newly baked model rebuilds the cache.
        if (builtFor != model) {
            build(model);
        }
        if (slices.length == 0) {
            return false;
        }

        final int n = CHAIN.length;
        for (int i = 0; i < n; i++) {
            Matrix4f m = M[i];
            Vector4f jp = m.transform(new Vector4f(pivot[i][0], pivot[i][1], pivot[i][2], 1));
            J[i] = new Vector3f(jp.x, jp.y, jp.z);
            X[i] = m.transformDirection(new Vector3f(1, 0, 0));
            Y[i] = m.transformDirection(new Vector3f(0, 1, 0));
            Z[i] = m.transformDirection(new Vector3f(0, 0, 1));
        }
        // head rotation relative to its rest pose
        Matrix3f hg = new Matrix3f();
        HEAD_M.get3x3(hg);
        // Posed head rotation times the inverse rest rotation gives the head's turn away from
        // rest.
        hg.mul(HEAD_REST_INV);
        hg.transform(GX.set(1, 0, 0));
        hg.transform(GY.set(0, 1, 0));
        hg.transform(GZ.set(0, 0, 1));
        // Half-width of each joint zone as a fraction of a segment. The default 0.45 gives 0.225,
        // so a zone covers the last 22.5% of one segment and the first 22.5% of the next.
        float h = Math.max(0.04f, Math.min(1f, BEND)) / 2f;
        Vector3f P = new Vector3f(), D = new Vector3f(), xb = new Vector3f(), yb = new Vector3f();
        Vector3f A = new Vector3f(), B = new Vector3f(), TA = new Vector3f(), TB = new Vector3f(), tmp = new Vector3f();
        float[] out = new float[12];

        for (Slice sl : slices) {
            int i = sl.seg;
            for (int k = 0; k < 4; k++) {
                float lx = sl.p[k * 3], ly = sl.p[k * 3 + 1], lz = sl.p[k * 3 + 2];
                // 0 at the segment's pivot, 1 at the next pivot, and negative in front of the
                // pivot.
                float u = lz / len[i];

                if (i == 0 && u < 0) {
                    // in front of neck1's pivot: placed rigidly in the head's frame
                    P.set(J[0]).add(tmp.set(GZ).mul(lz)).add(tmp.set(GX).mul(lx)).add(tmp.set(GY).mul(ly));
                    put(out, k, P);
                }
                else if (i == 0 && u < 1 - h) {
                    // rest of neck1 up to the next joint zone: blend from the head's frame to neck1's
                    float lf = (1 - h) * len[0];
                    A.set(J[0]);
                    B.set(J[0]).add(tmp.set(Z[0]).mul(lf));
                    TA.set(GZ).mul(lf);
                    TB.set(Z[0]).mul(lf);
                    // w is 0 at the pivot and 1 at u = 1 - h.
                    float w = u / (1 - h);
                    Vector3f exa = GX, eya = GY, exb = X[0], eyb = Y[0];
                    // No width ratios here, because both ends use neck1's own cross-section.
                    float wa = 1, wb = 1, ua = 1, ub = 1;
                    hermite(P, A, B, TA, TB, w, false);
                    hermite(D, A, B, TA, TB, w, true);
                    // A zero tangent falls back to the bone's axis, so normalize never divides by
                    // zero.
                    if (D.lengthSquared() < 1e-12f) D.set(Z[i]);
                    D.normalize();
                    // La and Lb blend the axis lengths (the bone scale), so the cross-section
                    // grows or shrinks smoothly along the curve.
                    float ma = exa.length() * wa, mb = exb.length() * wb;
                    float La = ma * (1 - w) + mb * w;
                    float ma2 = eya.length() * ua, mb2 = eyb.length() * ub;
                    float Lb = ma2 * (1 - w) + mb2 * w;
                    // The blended up axis is made perpendicular to the curve, then the side axis
                    // perpendicular to both. This gives a frame that turns with the bend.
                    yb.set(eya).normalize().mul(1 - w).add(tmp.set(eyb).normalize().mul(w));
                    yb.sub(tmp.set(D).mul(yb.dot(D)));
                    if (yb.lengthSquared() < 1e-12f) yb.set(Y[i]);
                    yb.normalize();
                    xb.set(exa).normalize().mul(1 - w).add(tmp.set(exb).normalize().mul(w));
                    xb.sub(tmp.set(D).mul(xb.dot(D))).sub(tmp.set(yb).mul(xb.dot(yb)));
                    if (xb.lengthSquared() < 1e-12f) xb.set(X[i]);
                    xb.normalize();
                    // The curve alone fixes the position along the body; lz is not used again.
                    P.add(tmp.set(xb).mul(lx * La)).add(tmp.set(yb).mul(ly * Lb));
                    put(out, k, P);
                } else if (u < h && i > 0) {
                    // start of segment i: second half of the joint zone shared with the previous segment
                    int a = i - 1;
                    zone(a, i, h, A, B, TA, TB, tmp);
                    // w runs from 0.5 at the joint (u = 0) to 1 at u = h, where segment i's rigid
                    // frame takes over.
                    float w = (u + h) / (2 * h);
                    Vector3f exa = X[a], eya = Y[a], exb = X[i], eyb = Y[i];
                    // Scaling the previous segment's axes by the width ratio makes the edges meet
                    // at the joint. With widths 0.5 and 0.25 and unit axes, edge offsets 0.25 and
                    // 0.125 both land at 0.1875 when w = 0.5.
                    float wa = wid[a] / wid[i], wb = 1;
                    float ua = hei[a] / hei[i], ub = 1;
                    hermite(P, A, B, TA, TB, w, false);
                    hermite(D, A, B, TA, TB, w, true);
                    if (D.lengthSquared() < 1e-12f) {
                        D.set(Z[i]);
                    }
                    D.normalize();
                    float ma = exa.length() * wa, mb = exb.length() * wb;
                    float La = ma * (1 - w) + mb * w;
                    float ma2 = eya.length() * ua, mb2 = eyb.length() * ub;
                    float Lb = ma2 * (1 - w) + mb2 * w;
                    yb.set(eya).normalize().mul(1 - w).add(tmp.set(eyb).normalize().mul(w));
                    yb.sub(tmp.set(D).mul(yb.dot(D)));
                    if (yb.lengthSquared() < 1e-12f) yb.set(Y[i]);
                    yb.normalize();
                    xb.set(exa).normalize().mul(1 - w).add(tmp.set(exb).normalize().mul(w));
                    xb.sub(tmp.set(D).mul(xb.dot(D))).sub(tmp.set(yb).mul(xb.dot(yb)));
                    if (xb.lengthSquared() < 1e-12f) xb.set(X[i]);
                    xb.normalize();
                    P.add(tmp.set(xb).mul(lx * La)).add(tmp.set(yb).mul(ly * Lb));
                    put(out, k, P);
                } else if (u > 1 - h && i < n - 1) {
                    // end of segment i: first half of the joint zone shared with the next segment
                    int b = i + 1;
                    zone(i, b, h, A, B, TA, TB, tmp);
                    // w runs from 0 at u = 1 - h to 0.5 at the joint, meeting the next segment's
                    // start zone at the same curve point.
                    float w = (u - (1 - h)) / (2 * h);
                    Vector3f exa = X[i], eya = Y[i], exb = X[b], eyb = Y[b];
                    // Mirrors the start-zone ratios, so both sides produce the same cross-section
                    // at w = 0.5.
                    float wa = 1, wb = wid[b] / wid[i];
                    float ua = 1, ub = hei[b] / hei[i];
                    hermite(P, A, B, TA, TB, w, false);
                    hermite(D, A, B, TA, TB, w, true);
                    if (D.lengthSquared() < 1e-12f) {
                        D.set(Z[i]);
                    }
                    D.normalize();
                    float ma = exa.length() * wa, mb = exb.length() * wb;
                    float La = ma * (1 - w) + mb * w;
                    float ma2 = eya.length() * ua, mb2 = eyb.length() * ub;
                    float Lb = ma2 * (1 - w) + mb2 * w;
                    yb.set(eya).normalize().mul(1 - w).add(tmp.set(eyb).normalize().mul(w));
                    yb.sub(tmp.set(D).mul(yb.dot(D)));
                    if (yb.lengthSquared() < 1e-12f) yb.set(Y[i]);
                    yb.normalize();
                    xb.set(exa).normalize().mul(1 - w).add(tmp.set(exb).normalize().mul(w));
                    xb.sub(tmp.set(D).mul(xb.dot(D))).sub(tmp.set(yb).mul(xb.dot(yb)));
                    if (xb.lengthSquared() < 1e-12f) xb.set(X[i]);
                    xb.normalize();
                    P.add(tmp.set(xb).mul(lx * La)).add(tmp.set(yb).mul(ly * Lb));
                    put(out, k, P);
                } else {
                    // outside any joint zone: rigid in the segment's own frame
                    P.set(J[i]).add(tmp.set(Z[i]).mul(lz)).add(tmp.set(X[i]).mul(lx)).add(tmp.set(Y[i]).mul(ly));
                    put(out, k, P);
                }
            }
            // The sign taken in build keeps the bent normal on the quad's original side.
            Vector3f nrm = quadNormal(out).mul(sl.sign);
            for (int k = 0; k < 4; k++) {
                buffer.method_23919(out[k * 3], out[k * 3 + 1], out[k * 3 + 2], colour, sl.uv[k * 2], sl.uv[k * 2 + 1], overlay, light, nrm.x, nrm.y, nrm.z);
            }
        }
        return true;
    }

    /** End points and tangents of the Hermite blend across the joint between segments a and b. */
    private static void zone(int a, int b, float h, Vector3f A, Vector3f B, Vector3f TA, Vector3f TB, Vector3f tmp) {
        float la = h * len[a], lb = h * len[b];
        A.set(J[b]).sub(tmp.set(Z[a]).mul(la));
        B.set(J[b]).add(tmp.set(Z[b]).mul(lb));
        // Both tangents get the length of the whole zone. On a straight chain this reduces the
        // curve to A + w(B - A), so bands keep even spacing.
        float span = la * Z[a].length() + lb * Z[b].length();
        TA.set(Z[a]).normalize().mul(span);
        TB.set(Z[b]).normalize().mul(span);
    }

    /**
     * Cubic Hermite basis: w = 0 gives A with tangent TA, and w = 1 gives B with tangent TB. When
     * deriv is set, it returns dP/dw instead of P.
     */
    private static void hermite(Vector3f out, Vector3f A, Vector3f B, Vector3f TA, Vector3f TB, float w, boolean deriv) {
        float h00, h10, h01, h11;
        float w2 = w * w, w3 = w2 * w;
        if (deriv) {
            h00 = 6 * w2 - 6 * w;
            h10 = 3 * w2 - 4 * w + 1;
            h01 = -6 * w2 + 6 * w;
            h11 = 3 * w2 - 2 * w;
        } else {
            h00 = 2 * w3 - 3 * w2 + 1;
            h10 = w3 - 2 * w2 + w;
            h01 = -2 * w3 + 3 * w2;
            h11 = w3 - w2;
        }
        out.set(A.x * h00 + TA.x * h10 + B.x * h01 + TB.x * h11,
                A.y * h00 + TA.y * h10 + B.y * h01 + TB.y * h11,
                A.z * h00 + TA.z * h10 + B.z * h01 + TB.z * h11);
    }

    private static void put(float[] out, int k, Vector3f p) {
        out[k * 3] = p.x;
        out[k * 3 + 1] = p.y;
        out[k * 3 + 2] = p.z;
    }
}
