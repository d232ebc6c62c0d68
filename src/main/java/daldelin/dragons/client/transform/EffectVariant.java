package daldelin.dragons.client.transform;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Effect variants of the dragon form.
 */
@Environment(EnvType.CLIENT)
public enum EffectVariant {
    DARK("Тьма (рой-магнит)"),
    LIGHT("Свет (чешуя+распад)"),
    RIFT("Разлом (взрыв+руны)");

    /** Display title. */
    public final String title;
    /** Plays the voxel-stream effects; every variant has its own branch there. */
    public final boolean vfx = true;

    EffectVariant(String title) {
        this.title = title;
    }

    /** Case-insensitive lookup by name, alias or Russian title; null when unknown. */
    public static EffectVariant byName(String s) {
        if (s == null) return null;
        // Locale.ROOT keeps matching independent of the default locale. Only the single words
        // listed match; a full display title does not.
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "dark", "тьма", "magnet" -> DARK;
            case "light", "свет", "j"   -> LIGHT;
            case "rift", "разлом"       -> RIFT;
            // Unknown input yields null, not a default variant.
            default                    -> null;
        };
    }
}
