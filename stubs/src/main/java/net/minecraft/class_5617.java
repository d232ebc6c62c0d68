// Stand-in for Minecraft's EntityRendererFactory (class_5617), here only the holder of its Context
// (class_5618); not served by any registry. The mod builds a Context and hands it to renderers; the Context
// gives the render dispatcher and model parts from the entity model loader (getPart).
package net.minecraft;

public interface class_5617<T extends class_1297> {
    final class class_5618 {
        private final class_898 renderDispatcher;
        private final class_5599 modelLoader;

        public class_5618(class_898 renderDispatcher, class_918 itemRenderer, class_776 blockRenderManager,
                          class_759 heldItemRenderer, class_3300 resourceManager, class_5599 modelLoader,
                          class_327 textRenderer) {
            this.renderDispatcher = renderDispatcher;
            this.modelLoader = modelLoader;
        }

        /** getPart(layer): the baked root part of an entity model layer. */
        public class_630 method_32167(class_5601 layer) {
            return modelLoader.method_32072(layer);
        }

        public class_898 getRenderDispatcher() {
            return renderDispatcher;
        }
    }
}
