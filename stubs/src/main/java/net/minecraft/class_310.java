// Stand-in for Minecraft's MinecraftClient (class_310); not served by any registry. Only what the mod calls
// plus the mixin target doItemUse. The host makes the one instance (the constructor makes it the instance
// getInstance returns) on its game thread, then sets the player, world, interaction manager, screen,
// network handler, camera entity and framebuffer as the game goes. execute() runs a task at once on the
// game thread and otherwise queues it until the host calls runTasks() (as vanilla's executor does).
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_310 implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static volatile class_310 instance;

    /** player */
    public class_746 field_1724;
    /** world */
    public class_638 field_1687;
    /** options */
    public final class_315 field_1690;
    /** currentScreen */
    public class_437 field_1755;
    /** interactionManager */
    public class_636 field_1761;
    /** textRenderer */
    public final class_327 field_1772;
    /** gameRenderer */
    public final class_757 field_1773;
    /** worldRenderer */
    public final class_761 field_1769;
    /** How many times doItemUse ran its vanilla body (not cancelled by a mixin). */
    public int itemUses;

    private final Thread thread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window;
    private final class_9779 renderTickCounter = new class_9779();
    private final class_3300 resourceManager;
    private final class_1060 textureManager;
    private final class_5599 entityModelLoader = new class_5599();
    private final class_918 itemRenderer = new class_918();
    private final class_776 blockRenderManager = new class_776();
    private final class_898 entityRenderDispatcher;
    private class_634 networkHandler;
    private class_1297 cameraEntity;
    private class_276 framebuffer;

    public class_310(class_1041 window, class_3300 resourceManager) {
        this.thread = Thread.currentThread();
        this.window = window;
        this.resourceManager = resourceManager;
        this.textureManager = new class_1060(resourceManager);
        this.field_1690 = new class_315();
        this.field_1772 = new class_327();
        this.entityRenderDispatcher = new class_898(new class_759());
        this.field_1773 = new class_757(this);
        this.field_1769 = new class_761(this, entityRenderDispatcher);
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** Runs the task now when called on the game thread, otherwise queues it for runTasks(). */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** doItemUse (right click): the vanilla part only counts the use. */
    public void method_1583() {
        itemUses++;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** getCameraEntity */
    public class_1297 method_1560() {
        return cameraEntity;
    }

    /** getNetworkHandler: null while not connected. */
    public class_634 method_1562() {
        return networkHandler;
    }

    /** getRenderTickCounter */
    public class_9779 method_60646() {
        return renderTickCounter;
    }

    /** getResourceManager */
    public class_3300 method_1478() {
        return resourceManager;
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** getEntityRenderDispatcher */
    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    /** getItemRenderer */
    public class_918 method_1480() {
        return itemRenderer;
    }

    /** getBlockRenderManager */
    public class_776 method_1541() {
        return blockRenderManager;
    }

    /** getEntityModelLoader */
    public class_5599 method_31974() {
        return entityModelLoader;
    }

    /** getFramebuffer: null until the host has made one. */
    public class_276 method_1522() {
        return framebuffer;
    }

    // ---- host side ----

    /** Runs the queued tasks; a task that throws is logged and the rest still run. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (Exception e) {
                LOGGER.error("Error executing task on Client", e);
            }
        }
    }

    /** setScreen: opening a screen releases every key binding, as the game does. */
    public void setScreen(class_437 screen) {
        if (screen != null) class_304.unpressAll();
        this.field_1755 = screen;
    }

    public void setNetworkHandler(class_634 networkHandler) {
        this.networkHandler = networkHandler;
    }

    public void setCameraEntity(class_1297 cameraEntity) {
        this.cameraEntity = cameraEntity;
    }

    public void setFramebuffer(class_276 framebuffer) {
        this.framebuffer = framebuffer;
    }

    /** A renderer factory context over this client's parts, for building entity renderers. */
    public class_5617.class_5618 rendererContext() {
        return new class_5617.class_5618(entityRenderDispatcher, itemRenderer, blockRenderManager,
                entityRenderDispatcher.method_43336(), resourceManager, entityModelLoader, field_1772);
    }
}
