// Stand-in for Minecraft's Random (class_5819); not served by any registry. Only what the mod calls.
package net.minecraft;

public interface class_5819 {
    double method_43058();

    static class_5819 method_43049(long seed) {
        java.util.Random r = new java.util.Random(seed);
        return r::nextDouble;
    }

    static class_5819 method_43047() {
        return method_43049(System.nanoTime());
    }
}
