// Stand-in for Minecraft's ModelPart (class_630) with Cuboid (class_628), Quad (class_593) and Vertex (class_618); not served by any registry. Only what the mod calls.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A node of an entity model: boxes in model pixels, a pose, and named children. */
public final class class_630 {
    /** pivotX, pivotY, pivotZ */
    public float field_3657;
    public float field_3656;
    public float field_3655;
    /** pitch, yaw, roll */
    public float field_3654;
    public float field_3675;
    public float field_3674;
    /** visible */
    public boolean field_3665 = true;
    /** cuboids */
    private final List<class_628> field_3663;
    /** children */
    private final Map<String, class_630> field_3661;
    /** defaultTransform */
    private class_5603 field_37941 = class_5603.NONE;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.field_3663 = cuboids;
        this.field_3661 = children;
    }

    /** setTransform(ModelTransform) */
    public void method_32085(class_5603 transform) {
        field_3657 = transform.field_27702;
        field_3656 = transform.field_27703;
        field_3655 = transform.field_27704;
        field_3654 = transform.field_27705;
        field_3675 = transform.field_27706;
        field_3674 = transform.field_27707;
    }

    /** getDefaultTransform(): the resting pose the part was built with. */
    public class_5603 method_41921() {
        return field_37941;
    }

    /** setDefaultTransform(ModelTransform) */
    public void method_41918(class_5603 transform) {
        field_37941 = transform;
    }

    /** hasChild(String) */
    public boolean method_41919(String name) {
        return field_3661.containsKey(name);
    }

    /** getChild(String) */
    public class_630 method_32086(String name) {
        class_630 child = field_3661.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** rotate(MatrixStack): pivot translation (pixels to blocks), then Z, Y, X rotation. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16f, field_3656 / 16f, field_3655 / 16f);
        if (field_3654 != 0f || field_3675 != 0f || field_3674 != 0f) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
    }

    /** render(MatrixStack, VertexConsumer, light, overlay, argb): emits every visible box face as a quad. */
    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        if (!field_3665 || (field_3663.isEmpty() && field_3661.isEmpty())) return;
        matrices.method_22903();
        method_22703(matrices);
        Matrix4f pos = matrices.method_23760().method_23761();
        Matrix3f nrm = matrices.method_23760().method_23762();
        Vector4f p = new Vector4f();
        Vector3f n = new Vector3f();
        for (class_628 cuboid : field_3663) {
            for (class_593 quad : cuboid.field_3649) {
                nrm.transform(n.set(quad.field_3501));
                for (class_618 v : quad.field_3502) {
                    pos.transform(p.set(v.field_3605.x / 16f, v.field_3605.y / 16f, v.field_3605.z / 16f, 1f));
                    vertices.method_23919(p.x, p.y, p.z, color, v.field_3604, v.field_3603, overlay, light, n.x, n.y, n.z);
                }
            }
        }
        for (class_630 child : field_3661.values()) child.method_22699(matrices, vertices, light, overlay, color);
        matrices.method_22909();
    }

    /** Cuboid: a box with its six faces, texture laid out in the usual box unwrap at (u, v). */
    public static class class_628 {
        /** sides */
        private final class_593[] field_3649;
        /** minX, minY, minZ, maxX, maxY, maxZ (without the dilation) */
        public final float field_3645;
        public final float field_3644;
        public final float field_3643;
        public final float field_3648;
        public final float field_3647;
        public final float field_3646;

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                         float extraX, float extraY, float extraZ, boolean mirror, float textureWidth, float textureHeight) {
            field_3645 = x;
            field_3644 = y;
            field_3643 = z;
            field_3648 = x + sizeX;
            field_3647 = y + sizeY;
            field_3646 = z + sizeZ;

            float x1 = x - extraX, y1 = y - extraY, z1 = z - extraZ;
            float x2 = x + sizeX + extraX, y2 = y + sizeY + extraY, z2 = z + sizeZ + extraZ;
            if (mirror) {
                float t = x1;
                x1 = x2;
                x2 = t;
            }
            float sx = Math.signum(x2 - x1);
            // u columns: right side | front | left side | back; v rows: top/bottom caps, then the sides
            float ua = u, ub = u + sizeZ, uc = ub + sizeX, ud = uc + sizeX, ue = uc + sizeZ, uf = ue + sizeX;
            float va = v, vb = v + sizeZ, vc = vb + sizeY;
            float tw = textureWidth, th = textureHeight;
            field_3649 = new class_593[] {
                // front (-z)
                face(tw, th, ub, vb, uc, vc, 0, 0, -1, x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1),
                // back (+z)
                face(tw, th, ue, vb, uf, vc, 0, 0, 1, x2, y1, z2, x1, y1, z2, x1, y2, z2, x2, y2, z2),
                // right side (x1)
                face(tw, th, ua, vb, ub, vc, -sx, 0, 0, x1, y1, z2, x1, y1, z1, x1, y2, z1, x1, y2, z2),
                // left side (x2)
                face(tw, th, uc, vb, ue, vc, sx, 0, 0, x2, y1, z1, x2, y1, z2, x2, y2, z2, x2, y2, z1),
                // top (y1; model y points down)
                face(tw, th, ub, va, uc, vb, 0, -1, 0, x1, y1, z2, x2, y1, z2, x2, y1, z1, x1, y1, z1),
                // bottom (y2)
                face(tw, th, uc, va, ud, vb, 0, 1, 0, x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2),
            };
        }

        /** Corners in image order: top-left, top-right, bottom-right, bottom-left of the UV rectangle. */
        private static class_593 face(float tw, float th, float u1, float v1, float u2, float v2,
                                      float nx, float ny, float nz,
                                      float ax, float ay, float az, float bx, float by, float bz,
                                      float cx, float cy, float cz, float dx, float dy, float dz) {
            return new class_593(new class_618[] {
                new class_618(ax, ay, az, u1 / tw, v1 / th),
                new class_618(bx, by, bz, u2 / tw, v1 / th),
                new class_618(cx, cy, cz, u2 / tw, v2 / th),
                new class_618(dx, dy, dz, u1 / tw, v2 / th),
            }, new Vector3f(nx, ny, nz));
        }
    }

    /** Quad: four vertices and the face direction. */
    public static class class_593 {
        /** vertices */
        public final class_618[] field_3502;
        /** direction */
        public final Vector3f field_3501;

        public class_593(class_618[] vertices, Vector3f direction) {
            this.field_3502 = vertices;
            this.field_3501 = direction;
        }
    }

    /** Vertex: position in model pixels and texture coordinates (0..1). */
    public static class class_618 {
        /** pos */
        public final Vector3f field_3605;
        /** u */
        public final float field_3604;
        /** v */
        public final float field_3603;

        public class_618(float x, float y, float z, float u, float v) {
            this.field_3605 = new Vector3f(x, y, z);
            this.field_3604 = u;
            this.field_3603 = v;
        }
    }
}
