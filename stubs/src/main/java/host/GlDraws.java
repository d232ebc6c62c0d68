// Part of the host (no stand-in of anything the mod calls): notes which of the mod's classes issued each GL
// draw, so the frame summary can say which effect passes ran. The host's class loader sends the mod's
// glDraw* calls here (same arguments); each is recorded under its calling class, then made for real.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.opengl.ARBDrawInstanced;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL31;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class GlDraws {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private static final Map<String, Integer> DRAWS = new LinkedHashMap<>();

    private GlDraws() { }

    /** The draws recorded since the last call (calling class -> draw calls), then forgets them. */
    public static synchronized Map<String, Integer> take() {
        Map<String, Integer> out = new LinkedHashMap<>(DRAWS);
        DRAWS.clear();
        return out;
    }

    private static synchronized void record() {
        String caller = WALKER.walk(s -> s.skip(2).findFirst().map(f -> f.getDeclaringClass().getSimpleName()).orElse("?"));
        DRAWS.merge(caller, 1, Integer::sum);
    }

    public static void glDrawArrays(int mode, int first, int count) {
        record();
        GL11.glDrawArrays(mode, first, count);
    }

    public static void glDrawArraysInstanced(int mode, int first, int count, int instances) {
        record();
        GL31.glDrawArraysInstanced(mode, first, count, instances);
    }

    public static void glDrawElementsInstanced(int mode, int count, int type, long indices, int instances) {
        record();
        GL31.glDrawElementsInstanced(mode, count, type, indices, instances);
    }

    public static void glDrawArraysInstancedARB(int mode, int first, int count, int instances) {
        record();
        ARBDrawInstanced.glDrawArraysInstancedARB(mode, first, count, instances);
    }

    /** Points a class's static glDraw* calls on LWJGL's GL classes at the ones above. */
    static byte[] redirect(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, exc)) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String mName, String mDesc, boolean itf) {
                        if (op == Opcodes.INVOKESTATIC && owner.startsWith("org/lwjgl/opengl/") && mName.startsWith("glDraw")) {
                            try {
                                GlDraws.class.getMethod(mName, argClasses(mDesc));
                                owner = "host/GlDraws";
                            } catch (NoSuchMethodException notRecorded) {
                                // left as it is
                            }
                        }
                        super.visitMethodInsn(op, owner, mName, mDesc, itf);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    private static Class<?>[] argClasses(String desc) {
        Type[] types = Type.getArgumentTypes(desc);
        Class<?>[] out = new Class<?>[types.length];
        for (int i = 0; i < types.length; i++) {
            out[i] = switch (types[i].getSort()) {
                case Type.INT -> int.class;
                case Type.LONG -> long.class;
                default -> Void.class;
            };
        }
        return out;
    }
}
