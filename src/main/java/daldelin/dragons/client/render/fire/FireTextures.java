/*
 * Loads a fixed set of PNG images from the mod's classpath resources into raw GL 2D textures and
 * frees them again. load fills every id field through tex and reports success only when all of
 * them are nonzero. The group flagged nearest gets nearest filtering; the rest get linear
 * filtering, with mipmaps where requested. destroy deletes the textures that exist and resets the
 * fields, so load can run again.
 */
package daldelin.dragons.client.render.fire;

import java.io.InputStream;
import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Текстуры skyrim-огня: загрузка из ресурсов мода в GL-текстуры.
 *
 * Loads every fire texture from mod resources into raw GL textures. A value of 0 in any field
 * means that texture is absent.
 */
@Environment(EnvType.CLIENT)
final class FireTextures {

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinDragons");
    /**
     * Resource folder prefix; each name passed to tex is appended to it.
     */
    private static final String BASE = "assets/votivedragons/textures/effect/fire/";

    /** fuego_tile. */
    int fire1;
    /** fuego2. */
    int fire2;
    /** Нормалмап fuego. */
    int norm;
    /** fx_spark (искры). */
    int spark;
    /** Premul-дым. */
    int smoke;
    /** LUT fuego. */
    int lutFuego;
    /** LUT firewall. */
    int lutFirewall;
    /** LUT fire_red. */
    int lutFireRed;

    /** MC sffl. */
    int mcSffl;
    /** MC sprB. */
    int mcSprB;
    /** MC smoke. */
    int mcSmoke;
    /** MC flame. */
    int mcFlame;
    /** MC sprE3. */
    int mcSprE3;

    /**
     * Set only when every texture has loaded; until then, each load call loads all of them again.
     */
    private boolean loaded;

    /** Грузит текстуры один раз; false — не все загрузились, нужен fallback. */
    boolean load() {
        if (loaded) return true;
        fire1 = tex("fuego_tile.png", GL14.GL_MIRRORED_REPEAT, true);
        fire2 = tex("fuego2.png", GL14.GL_MIRRORED_REPEAT, true);
        norm = tex("fuego_norm.png", GL11.GL_REPEAT, true);
        spark = tex("fx_spark.png", GL12.GL_CLAMP_TO_EDGE, true);
        smoke = tex("smoke_premul.png", GL12.GL_CLAMP_TO_EDGE, true);
        lutFuego = tex("lut_fuego.png", GL12.GL_CLAMP_TO_EDGE, false);
        lutFirewall = tex("lut_firewall.png", GL12.GL_CLAMP_TO_EDGE, false);
        lutFireRed = tex("lut_fire_red.png", GL12.GL_CLAMP_TO_EDGE, false);
        // пиксельные MC-текстуры — NEAREST, без размытия
        mcSffl = tex("mc_sffl.png", GL12.GL_CLAMP_TO_EDGE, false, true);
        mcSprB = tex("mc_spr_b.png", GL12.GL_CLAMP_TO_EDGE, false, true);
        mcSmoke = tex("mc_smoke.png", GL12.GL_CLAMP_TO_EDGE, false, true);
        mcFlame = tex("mc_flame.png", GL12.GL_CLAMP_TO_EDGE, false, true);
        mcSprE3 = tex("mc_spr_e3.png", GL12.GL_CLAMP_TO_EDGE, false, true);
        loaded = fire1 != 0 && fire2 != 0 && norm != 0 && spark != 0 && smoke != 0
                && lutFuego != 0 && lutFirewall != 0 && lutFireRed != 0
                && mcSffl != 0 && mcSprB != 0 && mcSmoke != 0 && mcFlame != 0 && mcSprE3 != 0;
        if (!loaded) LOGGER.warn("[fireGL] текстуры skyrim-огня не загрузились → fallback");
        return loaded;
    }

    /**
     * Shorthand for the linear-filtered case.
     */
    private static int tex(String name, int wrap, boolean mip) { return tex(name, wrap, mip, false); }

    /**
     * Returns a new texture id, or 0 when the resource is missing or anything thrown during
     * decoding or upload is caught. Storage is first allocated at the image size with no data,
     * then the decoded image goes to method_4301 while the texture is bound. The nearest flag
     * takes precedence over mip, so a nearest texture never gets mipmaps.
     */
    private static int tex(String name, int wrap, boolean mip, boolean nearest) {
        try (InputStream is = FireTextures.class.getClassLoader().getResourceAsStream(BASE + name)) {
            if (is == null) { LOGGER.error("[fireGL] нет текстуры: {}", BASE + name); return 0; }
            try (class_1011 img = class_1011.method_4309(is)) {
                int id = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
                // Rows are read with 1-byte alignment, so image widths that are not a multiple of
                // 4 upload without row padding.
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
                        img.method_4307(), img.method_4323(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                img.method_4301(0, 0, 0, false);
                if (nearest) {
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                } else if (mip) {
                    // Mipmaps are generated only after level 0 holds the pixels, because they are
                    // derived from it.
                    GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                } else {
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                }
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
                // Unbinds so that later GL calls by the caller do not change this texture.
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
                return id;
            }
        } catch (Throwable t) {
            LOGGER.error("[fireGL] сбой загрузки текстуры {}", name, t);
            return 0;
        }
    }

    /**
     * Deletes each nonzero id and zeroes every field, so calling it twice or before load deletes
     * nothing; clearing loaded lets a later load create them again.
     */
    void destroy() {
        int[] ids = {fire1, fire2, norm, spark, smoke, lutFuego, lutFirewall, lutFireRed,
                mcSffl, mcSprB, mcSmoke, mcFlame, mcSprE3};
        for (int it : ids) if (it != 0) GL11.glDeleteTextures(it);
        fire1 = fire2 = norm = spark = smoke = lutFuego = lutFirewall = lutFireRed = 0;
        mcSffl = mcSprB = mcSmoke = mcFlame = mcSprE3 = 0;
        loaded = false;
    }
}
