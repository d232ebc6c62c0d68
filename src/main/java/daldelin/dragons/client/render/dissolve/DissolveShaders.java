/*
 * Keeps the dissolve and reveal core shaders and the uniform values they draw with. register adds
 * a core-shader listener that stores each loaded program in a static field. The setters only save
 * values in volatile fields. pushDissolve and pushReveal later copy those values into the program,
 * along with mode flags and colours, when a layer's shader phase fetches it for a draw.
 */
package daldelin.dragons.client.render.dissolve;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_284;
import net.minecraft.class_290;
import net.minecraft.class_5944;

import daldelin.dragons.DaldelinDragons;
import daldelin.dragons.client.transform.EffectVariant;
import daldelin.dragons.client.transform.TransformConfig;

/**
 * Holds the transformation-effect core shaders and the uniform values they are drawn
 * with. Setters store the values; they are written into the programs when a layer
 * fetches its program for drawing.
 */
@Environment(EnvType.CLIENT)
public final class DissolveShaders {
    private DissolveShaders() {}

    /**
     * Both are assigned only by the registration callback and stay null until it runs; the push
     * methods and ready checks rely on that null.
     */
    private static class_5944 dissolveProgram;
    private static class_5944 revealProgram;

    /**
     * Volatile so values saved by the setters are seen by whichever thread pushes them.
     * revealAmount starts at 1 while the others start at 0.
     */
    private static volatile float dissolveAmount = 0.0F;
    private static volatile float scaleAmt = 0.0F;
    private static volatile float revealAmount = 1.0F;
    private static volatile float dragonDissolve = 0.0F;
    private static volatile float dragonTint = 0.0F;
    private static volatile float finalSweep = 0.0F;
    private static volatile float ignite = 0.0F;
    private static volatile float charge = 0.0F;
    private static volatile float chargeTime = 0.0F;

    /**
     * Only adds the listener; neither program exists until the event fires and the loader hands
     * each one to its setter lambda.
     */
    public static void register() {
        CoreShaderRegistrationCallback.EVENT.register(ctx -> {
            ctx.register(DaldelinDragons.id("rendertype_entity_dissolve"),
                class_290.field_1580, p -> dissolveProgram = p);
            ctx.register(DaldelinDragons.id("rendertype_entity_reveal"),
                class_290.field_1580, p -> revealProgram = p);
        });
    }

    /** the loaded programs, or null until the shaders have loaded. */
    public static class_5944 dissolveProgram() { return dissolveProgram; }
    public static class_5944 revealProgram() { return revealProgram; }

    /** true once the corresponding core shader has loaded. */
    public static boolean dissolveReady() { return dissolveProgram != null; }
    public static boolean revealReady() { return revealProgram != null; }

    /**
     * Nothing reaches the shader here; the values are read at the next pushDissolve.
     */
    public static void setDissolve(float uDissolve, float uScaleAmt) {
        dissolveAmount = uDissolve;
        scaleAmt = uScaleAmt;
    }

    public static void setReveal(float uReveal) { revealAmount = uReveal; }

    /** reveal shader's DragonDissolve and DragonTint uniforms. */
    public static void setDragonReverse(float d, float t) { dragonDissolve = d; dragonTint = t; }

    /** reveal shader's FinalSweep and Ignite uniforms. */
    public static void setFinalSweep(float sweep, float ign) { finalSweep = sweep; ignite = ign; }

    /** reveal shader's Charge and ChargeTime uniforms. */
    public static void setCharge(float c, float time) { charge = c; chargeTime = time; }

    /**
     * Reads the field once into p, so the null check and every write use the same program. Each
     * uniform is written, with reveal-only ones pinned to neutral values, so the dissolve program
     * never draws with stale reveal settings.
     */
    static void pushDissolve() {
        class_5944 p = dissolveProgram;
        if (p == null) return;
        set(p, "DissolveMode", 0.0F);
        set(p, "DissolveAmount", dissolveAmount);
        set(p, "ScaleAmt", scaleAmt);
        set(p, "RevealAmount", 1.0F);
        set(p, "DragonDissolve", 0.0F);
        set(p, "DragonTint", 0.0F);
        set(p, "FinalSweep", 0.0F);
        set(p, "Ignite", 0.0F);
        set(p, "Charge", 0.0F);
        set(p, "ChargeTime", 0.0F);
        pushColors(p);
        pushVariantColor(p);
    }

    /**
     * Mirror of pushDissolve: mode 1, the dissolve-only uniforms are zeroed, and the reveal fields
     * set by setReveal, setDragonReverse, setFinalSweep and setCharge are applied.
     */
    static void pushReveal() {
        class_5944 p = revealProgram;
        if (p == null) return;
        set(p, "DissolveMode", 1.0F);
        set(p, "RevealAmount", revealAmount);
        set(p, "DissolveAmount", 0.0F);
        set(p, "ScaleAmt", 0.0F);
        set(p, "DragonDissolve", dragonDissolve);
        set(p, "DragonTint", dragonTint);
        set(p, "FinalSweep", finalSweep);
        set(p, "Ignite", ignite);
        set(p, "Charge", charge);
        set(p, "ChargeTime", chargeTime);
        pushColors(p);
        pushVariantColor(p);
    }

    /** fixed palette shared by both shaders. */
    private static void pushColors(class_5944 p) {
        set3(p, "CoreColor", 0.902F, 0.831F, 1.0F);
        set3(p, "ArcaneColor", 0.541F, 0.169F, 0.839F);
    }

    /**
     * DARK picks a near-black tint; every other variant reuses the same values as ArcaneColor.
     */
    private static void pushVariantColor(class_5944 p) {
        if (TransformConfig.EFFECT_VARIANT == EffectVariant.DARK) {
            set3(p, "VariantColor", 0.0314F, 0.0275F, 0.0431F);
        } else {
            set3(p, "VariantColor", 0.541F, 0.169F, 0.839F);
        }
    }

    /**
     * A null uniform lookup is skipped, so a name the program does not provide is silently ignored
     * rather than failing the draw.
     */
    private static void set(class_5944 p, String name, float v) {
        class_284 u = p.method_34582(name);
        if (u != null) u.method_1251(v);
    }

    private static void set3(class_5944 p, String name, float r, float g, float b) {
        class_284 u = p.method_34582(name);
        if (u != null) u.method_1249(r, g, b);
    }
}
