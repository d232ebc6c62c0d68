// Stand-in for Minecraft's MatrixStack (class_4587); not served by any registry. Only what the mod and the other stand-ins call.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of position (4x4) and normal (3x3) matrices; starts with one identity entry. */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    /** translate(double, double, double) */
    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    /** translate(float, float, float) */
    public void method_46416(float x, float y, float z) {
        stack.getLast().position.translate(x, y, z);
    }

    /** scale(float, float, float); the normal matrix gets the inverse scale, kept at unit determinant. */
    public void method_22905(float x, float y, float z) {
        class_4665 e = stack.getLast();
        e.position.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0f) e.normal.scale(-1f);
            return;
        }
        if (x == 0f || y == 0f || z == 0f) return;
        float ix = 1f / x, iy = 1f / y, iz = 1f / z;
        float k = (float) Math.cbrt(Math.abs(ix * iy * iz));
        e.normal.scale(ix / k, iy / k, iz / k);
    }

    /** multiply(Quaternionf): rotates both matrices. */
    public void method_22907(Quaternionf rotation) {
        class_4665 e = stack.getLast();
        e.position.rotate(rotation);
        e.normal.rotate(rotation);
    }

    /** push() */
    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.position), new Matrix3f(top.normal)));
    }

    /** pop() */
    public void method_22909() {
        if (stack.size() <= 1) throw new IllegalStateException("MatrixStack pop on the last entry");
        stack.removeLast();
    }

    /** peek() */
    public class_4665 method_23760() {
        return stack.getLast();
    }

    /** MatrixStack.Entry */
    public static final class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        /** getPositionMatrix() */
        public Matrix4f method_23761() {
            return position;
        }

        /** getNormalMatrix() */
        public Matrix3f method_23762() {
            return normal;
        }
    }
}
