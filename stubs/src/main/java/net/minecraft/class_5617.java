// Stand-in for Minecraft's EntityRendererFactory (class_5617) and its Context (class_5618); not served by
// any registry. The mod builds a Context and hands it to renderers; the Context holds what renderers are
// built from and gives model parts from the entity model loader (getPart).
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T> create(class_5618 ctx);

    final class class_5618 {
        private final class_898 renderDispatcher;
        private final class_918 itemRenderer;
        private final class_776 blockRenderManager;
        private final class_759 heldItemRenderer;
        private final class_3300 resourceManager;
        private final class_5599 modelLoader;
        private final class_327 textRenderer;

        public class_5618(class_898 renderDispatcher, class_918 itemRenderer, class_776 blockRenderManager,
                          class_759 heldItemRenderer, class_3300 resourceManager, class_5599 modelLoader,
                          class_327 textRenderer) {
            this.renderDispatcher = renderDispatcher;
            this.itemRenderer = itemRenderer;
            this.blockRenderManager = blockRenderManager;
            this.heldItemRenderer = heldItemRenderer;
            this.resourceManager = resourceManager;
            this.modelLoader = modelLoader;
            this.textRenderer = textRenderer;
        }

        /** getPart(layer): the baked root part of an entity model layer. */
        public class_630 method_32167(class_5601 layer) {
            return modelLoader.method_32072(layer);
        }

        public class_898 getRenderDispatcher() {
            return renderDispatcher;
        }

        public class_918 getItemRenderer() {
            return itemRenderer;
        }

        public class_776 getBlockRenderManager() {
            return blockRenderManager;
        }

        public class_759 getHeldItemRenderer() {
            return heldItemRenderer;
        }

        public class_3300 getResourceManager() {
            return resourceManager;
        }

        public class_5599 getModelLoader() {
            return modelLoader;
        }

        public class_327 getTextRenderer() {
            return textRenderer;
        }
    }
}
