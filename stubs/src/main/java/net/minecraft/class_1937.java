// Stand-in for Minecraft's World (class_1937); not served by any registry. Only what the mod calls: blocks held in
// a map (air where nothing is set), the players, particles and sounds recorded for the host to read.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class class_1937 implements class_4538 {
    /** isClient */
    public final boolean field_9236;
    public final class_5819 field_9229 = class_5819.method_43047();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final List<ParticleRecord> particles = new ArrayList<>();
    private final List<SoundRecord> sounds = new ArrayList<>();

    /** A particle the game asked for. */
    public record ParticleRecord(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
    }

    /** A sound the game asked for. */
    public record SoundRecord(class_3414 sound, class_3419 category, double x, double y, double z, float volume, float pitch) {
    }

    protected class_1937(boolean isClient) {
        this.field_9236 = isClient;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        class_2338 key = pos.method_10062();
        if (state.method_26215()) return blocks.remove(key) != null;
        return !state.equals(blocks.put(key, state));
    }

    public abstract List<? extends class_1657> method_18456();

    public class_1657 method_18470(UUID uuid) {
        for (class_1657 p : method_18456()) {
            if (p.method_5667().equals(uuid)) return p;
        }
        return null;
    }

    public class_5819 method_8409() {
        return field_9229;
    }

    public void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(new ParticleRecord(effect, x, y, z, vx, vy, vz));
    }

    public void method_8466(class_2394 effect, boolean alwaysSpawn, double x, double y, double z, double vx, double vy, double vz) {
        method_8406(effect, x, y, z, vx, vy, vz);
    }

    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch,
                            boolean useDistance) {
        sounds.add(new SoundRecord(sound, category, x, y, z, volume, pitch));
    }

    /** The particles asked for since the last call, oldest first. */
    public List<ParticleRecord> drainParticles() {
        List<ParticleRecord> out = new ArrayList<>(particles);
        particles.clear();
        return out;
    }

    /** The sounds asked for since the last call, oldest first. */
    public List<SoundRecord> drainSounds() {
        List<SoundRecord> out = new ArrayList<>(sounds);
        sounds.clear();
        return out;
    }
}
