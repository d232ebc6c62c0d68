// Stand-in for Minecraft's VertexConsumerProvider (class_4597) and its Immediate (class_4598); not served by any registry. Only what the mod calls, plus the counting provider the host draws with.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface class_4597 {
    /** getBuffer(RenderLayer) */
    class_4588 method_23000(class_1921 layer);

    /**
     * Immediate. This stand-in does not rasterise: each layer's buffer counts the vertices written to it.
     * draw() ends the open batches: for every layer that received vertices it runs the layer's phases
     * (startDrawing then endDrawing, so shader suppliers, blend set-up and the like really run) and adds
     * the batch to the per-layer totals that {@link #stats()} reports.
     */
    class class_4598 implements class_4597 {
        private final Map<class_1921, Batch> open = new LinkedHashMap<>();
        private final Map<String, Totals> drawn = new LinkedHashMap<>();

        public class_4598() {
        }

        @Override
        public class_4588 method_23000(class_1921 layer) {
            return open.computeIfAbsent(layer, Batch::new);
        }

        /** draw(): ends every open batch. */
        public void method_22993() {
            for (Batch batch : open.values()) end(batch);
        }

        private void end(Batch batch) {
            if (batch.vertices == 0) return;
            batch.layer.method_23516();
            batch.layer.method_23518();
            class_2960 texture = batch.layer.getTexture();
            String key = batch.layer.getName() + (texture != null ? " " + texture : "");
            Totals t = drawn.computeIfAbsent(key, k -> new Totals(batch.layer.getName()));
            t.quads += batch.vertices / Math.max(1, batch.layer.getDrawMode().vertexCount);
            batch.vertices = 0;
        }

        /** What draw() has ended since the last {@link #clearStats()}, one entry per layer name and texture. */
        public List<LayerStats> stats() {
            List<LayerStats> out = new ArrayList<>();
            for (Totals t : drawn.values()) {
                out.add(new LayerStats(t.layer, t.quads));
            }
            return out;
        }

        public void clearStats() {
            drawn.clear();
        }

        public record LayerStats(String layer, long quads) {
        }

        private static final class Totals {
            final String layer;
            long quads;

            Totals(String layer) {
                this.layer = layer;
            }
        }

        /** One layer's buffer: counts every vertex started on it. */
        private static final class Batch implements class_4588 {
            final class_1921 layer;
            long vertices;

            Batch(class_1921 layer) {
                this.layer = layer;
            }

            @Override
            public class_4588 method_22912(float x, float y, float z) {
                vertices++;
                return this;
            }

            @Override
            public class_4588 method_1336(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public class_4588 method_22913(float u, float v) {
                return this;
            }

            @Override
            public class_4588 method_60796(int u, int v) {
                return this;
            }

            @Override
            public class_4588 method_22921(int u, int v) {
                return this;
            }

            @Override
            public class_4588 method_22914(float x, float y, float z) {
                return this;
            }

            @Override
            public void method_23919(float x, float y, float z, int color, float u, float v,
                                     int overlay, int light, float normalX, float normalY, float normalZ) {
                vertices++;
            }
        }
    }
}
