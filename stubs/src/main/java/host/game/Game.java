// Part of the host: the game side (stand-in for the Minecraft client, the game server and Fabric Loader's
// entrypoint calls; none is served by any registry). Loaded through the host's transforming class loader.
// Opens a hidden GLFW window with an OpenGL context, makes the client (a world with a flat floor, the
// local player, options, camera, renderers, HUD), calls the entrypoints, then runs typed console lines.
package host.game;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1007;
import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1493;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5498;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_583;
import net.minecraft.class_5617;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_744;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_898;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_922;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

import daldelin.dragons.api.SceneEmbers;
import host.Host;
import net.irisshaders.iris.api.v0.IrisApi;

/**
 * Drives the client from console lines: start() runs once, opening a hidden window (or none,
 * leaving no framebuffer, so frames skip GL queries and the image), building the client and
 * calling the mod's entrypoints. exec() swaps System.out for a buffer so everything a line prints
 * is captured, echoed and returned, and an exception becomes an "error:" line. world() and
 * player() throw until join sets them and after leave clears them, and join makes the command
 * dispatcher. The named map links console names to entities in both directions. frame() renders
 * once, counting each render-event listener's primitives and GlDraws calls, then prints what that
 * frame recorded.
 */
public final class Game {

    private static final PrintStream OUT = System.out;
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    /** The channel the stand-in server advertises (it can receive it). */
    private static final class_2960 CHANNEL = class_2960.method_60655("votivedragons", "state");

    private static boolean started;
    private static class_310 mc;
    private static class_1041 window;
    private static class_276 framebuffer;
    private static CommandDispatcher<FabricClientCommandSource> commands;
    private static final Map<String, class_1297> named = new LinkedHashMap<>();
    private static final Map<Object, String> LISTENER_NAMES = new java.util.IdentityHashMap<>();

    private Game() { }

    /** Opens the window, makes the client and calls the entrypoints of fabric.mod.json: main, then client. */
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        long handle = openWindow();
        window = new class_1041(handle, WIDTH, HEIGHT);
        mc = new class_310(window, new class_3300(Game.class.getClassLoader()));
        if (handle != 0L) {
            framebuffer = new class_276(WIDTH, HEIGHT);
            mc.setFramebuffer(framebuffer);
        }
        for (class_5601 layer : new class_5601[]{class_5602.field_27577, class_5602.field_27581, class_5602.field_27579,
                class_5602.field_27580, class_5602.field_27582, class_5602.field_27583, class_5602.field_27559}) {
            mc.method_31974().register(layer, class_5602.createRoot(layer));
        }
        class_5617.class_5618 ctx = mc.rendererContext();
        mc.method_1561().setPlayerRenderers(new class_1007(ctx, false), new class_1007(ctx, true));
        mc.method_1561().registerRenderer(class_1299.field_6055, new WolfRenderer(ctx));

        JsonObject entrypoints = Host.modJson().getAsJsonObject("entrypoints");
        for (String kind : new String[]{"main", "client"}) {
            if (!entrypoints.has(kind)) continue;
            // Only plain string entries naming a class with a no-argument constructor are handled,
            // and a class that cannot be found is skipped; Fabric Loader also accepts objects with
            // an adapter and a value, and Class::member references, and fails the launch when an
            // entrypoint cannot be loaded.
            for (JsonElement e : entrypoints.getAsJsonArray(kind)) {
                Class<?> c;
                try {
                    c = Class.forName(e.getAsString(), true, Game.class.getClassLoader());
                } catch (ClassNotFoundException notBuilt) {
                    continue;
                }
                Object entry = c.getDeclaredConstructor().newInstance();
                c.getMethod(kind.equals("main") ? "onInitialize" : "onInitializeClient").invoke(entry);
            }
        }
        mc.field_1773.loadPrograms(mc.method_1478());
    }

    private static long openWindow() {
        if (!GLFW.glfwInit()) {
            System.out.println("host: no display, running without OpenGL");
            return 0L;
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "votivedragons host", 0L, 0L);
        if (handle == 0L) {
            System.out.println("host: no OpenGL context, running without OpenGL");
            return 0L;
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        return handle;
    }

    /** Runs one console line; what it prints is echoed and returned. */
    public static synchronized String exec(String line) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream tee = new PrintStream(buf, true, StandardCharsets.UTF_8);
        System.setOut(tee);
        try {
            run(line.trim());
        } catch (Exception e) {
            tee.println("error: " + e);
        } finally {
            System.setOut(OUT);
        }
        String printed = buf.toString(StandardCharsets.UTF_8);
        OUT.print(printed);
        return printed;
    }

    private static void run(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "start" -> start();
            case "join" -> join(a.length > 1 ? a[1] : "Player");
            case "leave" -> leave();
            case "spawn" -> add(a[1], new class_745(world(), profile(a[1])), a);
            case "wolf" -> add(a[1], new class_1493(world()), a);
            case "despawn" -> despawn(a[1]);
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) tick();
            }
            case "key" -> key(a[1], a[2].equals("down"));
            case "use" -> mc.method_1583();
            case "look" -> {
                if (a.length > 3) {
                    // A named entity turns as the server turns it: its head (the body keeps its yaw) and its pitch.
                    class_1309 e = (class_1309) entity(a[3]);
                    e.method_5847(Float.parseFloat(a[1]));
                    e.method_36457(Float.parseFloat(a[2]));
                } else {
                    class_746 p = player();
                    p.method_36456(Float.parseFloat(a[1]));
                    p.method_36457(Float.parseFloat(a[2]));
                }
            }
            case "pos" -> {
                if (a.length > 4) {
                    // A named entity moves as the server's move packet moves it, over the next 3 ticks.
                    class_1309 e = (class_1309) entity(a[4]);
                    e.method_5759(d(a[1]), d(a[2]), d(a[3]), e.method_36454(), e.method_36455(), 3);
                } else {
                    player().method_5814(d(a[1]), d(a[2]), d(a[3]));
                }
            }
            case "name" -> {
                entity(a[1]).method_5665(class_2561.method_43470(line.split("\\s+", 3)[2]));
                entity(a[1]).method_5880(true);
            }
            case "block" -> world().method_8501(new class_2338(i(a[1]), i(a[2]), i(a[3])),
                    class_2246.byId(a[4]).method_9564());
            case "screen" -> {
                mc.setScreen(a[1].equals("open") ? new class_437("screen") : null);
                // The keyboard input reads the released movement keys too.
                if (mc.field_1724 != null && mc.field_1755 != null) mc.field_1724.field_3913 = new class_744();
            }
            case "gamemode" -> mc.field_1761.setGameMode(class_1934.byName(a[1]));
            case "allowflying" -> {
                player().method_31549().field_7478 = Boolean.parseBoolean(a[1]);
                if (!player().method_31549().field_7478) player().method_31549().field_7479 = false;
            }
            case "view" -> mc.field_1690.method_31043(a[1].equals("third") ? class_5498.field_26665 : class_5498.field_26664);
            case "ride" -> entity(a[1]).method_5804(entity(a[2]));
            case "equip" -> equip(a[1], a[2], a[3]);
            case "server" -> {
                String json = line.substring("server".length()).trim();
                if (!ClientPlayNetworking.receive(CHANNEL, new class_9129(json.getBytes(StandardCharsets.UTF_8))))
                    System.out.println("server: nothing receives " + CHANNEL);
            }
            case "cmd" -> command(line.substring("cmd".length()).trim());
            case "frame" -> frame(a.length > 1 ? a[1] : null);
            case "status" -> status();
            case "iris" -> IrisApi.getInstance().setShaderPackInUse(a[1].equals("on"));
            case "embers" -> System.out.println(embers(a));
            default -> System.out.println("unknown command: " + line);
        }
    }

    // ---- the connection and the world ----

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private static void join(String name) {
        if (mc.field_1724 != null) {
            // On its way to another server the client leaves the old session and ticks without a world.
            leave();
            tick();
        }
        class_638 world = new class_638();
        for (int x = -32; x <= 32; x++) {
            // The world is not received from a server: a 65 by 65 floor (x and z from -32 to 32)
            // is set at y = -1 around the origin.
            for (int z = -32; z <= 32; z++) world.method_8501(new class_2338(x, -1, z), class_2246.field_10340.method_9564());
        }
        class_746 player = new class_746(world, profile(name));
        mc.field_1687 = world;
        mc.field_1724 = player;
        mc.setCameraEntity(player);
        mc.field_1761 = new class_636(class_1934.field_9215);
        class_634 handler = new class_634(mc);
        handler.packetSender = packet -> System.out.println("c2s " + packet);
        mc.setNetworkHandler(handler);
        ClientPlayNetworking.setSender(Game::sendToServer);
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(handler, mc);
        ClientPlayNetworking.addServerChannel(CHANNEL);
        commands = new CommandDispatcher<>();
        // The registry access is passed as null, where Fabric hands the callback a real command
        // registry access.
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
        System.out.println("joined as " + name + " " + player.method_5667());
        add(name, player, new String[]{"join", name, "0.5", "0", "0.5"});
    }

    private static void leave() {
        if (mc.field_1724 == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.method_1562(), mc);
        ClientPlayNetworking.clearServerChannels();
        ClientPlayNetworking.setSender(null);
        mc.field_1724 = null;
        mc.field_1687 = null;
        mc.setCameraEntity(null);
        named.clear();
        System.out.println("left");
    }

    private static void add(String name, class_1297 entity, String[] a) {
        entity.method_5808(d(a[2]), d(a[3]), d(a[4]), 0.0F, 0.0F);
        named.put(name, entity);
        world().addEntity(entity);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, world());
        if (!(entity instanceof class_746)) System.out.println("spawned " + name + " " + entity.method_5667());
    }

    private static void despawn(String name) {
        class_1297 e = entity(name);
        ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(e, world());
        world().removeEntity(e);
        named.remove(name);
        System.out.println("despawned " + name);
    }

    /** Puts the item into the named entity's slot (head, chest, legs or feet), as equipStack does. */
    private static void equip(String name, String slot, String id) {
        class_1304 s = switch (slot) {
            case "head" -> class_1304.field_6169;
            case "chest" -> class_1304.field_6174;
            case "legs" -> class_1304.field_6172;
            case "feet" -> class_1304.field_6166;
            default -> throw new IllegalArgumentException("unknown slot " + slot);
        };
        class_1792 item = class_1802.byId(id);
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        ((class_1309) entity(name)).method_5673(s, new class_1799(item, 1));
    }

    /** The C2S side of the stand-in server: decodes the payload and prints its JSON. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sendToServer(class_8710 payload) {
        class_9139 codec = PayloadTypeRegistry.playC2S().codec(payload.method_56479());
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        try {
            System.out.println("c2s " + new DataInputStream(new ByteArrayInputStream(buf.toByteArray())).readUTF());
        } catch (java.io.IOException e) {
            System.out.println("c2s unreadable payload on " + payload.method_56479());
        }
    }

    private static void command(String line) {
        if (commands == null) {
            System.out.println("command error: not in a world");
            return;
        }
        try {
            commands.execute(line, new FabricClientCommandSource() {
                @Override public class_746 getPlayer() { return mc.field_1724; }
                @Override public void sendFeedback(class_2561 message) { System.out.println("chat: " + message.getString()); }
            });
        } catch (CommandSyntaxException e) {
            System.out.println("command error: " + e.getMessage());
        }
    }

    // ---- ticks and input ----

    private static void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        // Vanilla's input handling then takes the hotbar presses the tick listeners left.
        for (class_304 key : mc.field_1690.field_1852) {
            while (key.method_1436()) { }
        }
        mc.runTasks();
        if (mc.field_1687 != null) mc.field_1687.tickEntities();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    private static void key(String key, boolean down) {
        class_744 input = player().field_3913;
        switch (key) {
            case "rctrl" -> class_3675.setKeyPressed(GLFW.GLFW_KEY_RIGHT_CONTROL, down);
            case "jump" -> input.field_3904 = down;
            case "sneak" -> input.field_3903 = down;
            case "forward" -> input.field_3905 = down ? 1.0F : 0.0F;
            case "back" -> input.field_3905 = down ? -1.0F : 0.0F;
            case "left" -> input.field_3907 = down ? 1.0F : 0.0F;
            case "right" -> input.field_3907 = down ? -1.0F : 0.0F;
            // Pressed with no screen open, F1 hides or shows the HUD.
            case "f1" -> {
                if (down && mc.field_1755 == null) mc.field_1690.field_1842 = !mc.field_1690.field_1842;
            }
            default -> mc.field_1690.field_1852[Integer.parseInt(key) - 1].setPressed(down);
        }
    }

    // ---- frames ----

    private static class_4184 updateCamera() {
        class_4184 camera = mc.field_1773.method_19418();
        if (mc.method_1560() != null) {
            camera.method_19321(mc.field_1687, mc.method_1560(), !mc.field_1690.method_31044().method_31034(),
                    mc.field_1690.method_31044().isFrontView(), 1.0F);
        }
        return camera;
    }

    private static void status() {
        class_746 p = player();
        class_4184 camera = updateCamera();
        class_243 v = p.method_18798();
        class_243 c = camera.method_19326();
        System.out.printf(Locale.US, "status pos=%.3f %.3f %.3f vel=%.3f %.3f %.3f flying=%b onGround=%b pose=%s"
                        + " camera=%.3f %.3f %.3f fov=%.2f%n", p.method_23317(), p.method_23318(), p.method_23321(),
                v.field_1352, v.field_1351, v.field_1350, p.method_31549().field_7479, p.method_24828(),
                p.method_18376(), c.field_1352, c.field_1351, c.field_1350, mc.field_1773.method_3196(camera, 1.0F, true));
    }

    private static void frame(String file) throws Exception {
        class_638 world = world();
        mc.method_60646().set(1.0F, 1.0F);
        class_4184 camera = updateCamera();
        boolean gl = framebuffer != null;
        if (gl) {
            framebuffer.method_1235(true);
            framebuffer.clear(0.47F, 0.65F, 1.0F, 1.0F);
        }
        double fov = mc.field_1773.method_3196(camera, 1.0F, true);
        // The far plane is fixed at 512, where vanilla derives it from the view distance.
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(fov), (float) WIDTH / HEIGHT, 0.05F, 512.0F);
        Matrix4f view = new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf()));
        List<String> passes = new java.util.ArrayList<>();
        host.GlDraws.take();
        mc.field_1769.beforeEntitiesHook = m -> runPasses(WorldRenderEvents.BEFORE_ENTITIES, l -> l.beforeEntities(
                context(camera, m, projection, view)), gl, passes);
        int[] afterWorld = {0};
        mc.field_1769.afterTranslucentHook = m -> {
            runPasses(WorldRenderEvents.AFTER_TRANSLUCENT, l -> l.afterTranslucent(context(camera, m, projection, view)),
                    gl, passes);
            // What is drawn from the world renderer's return to the end of renderWorld is counted too.
            if (gl) GL15.glBeginQuery(GL30.GL_PRIMITIVES_GENERATED, afterWorld[0] = GL15.glGenQueries());
        };
        mc.field_1773.viewMatrix = view;
        mc.field_1773.projectionMatrix = projection;
        mc.field_1773.method_3188(mc.method_60646());
        if (afterWorld[0] != 0) {
            GL15.glEndQuery(GL30.GL_PRIMITIVES_GENERATED);
            passes.add("after world primitives=" + GL15.glGetQueryObjecti(afterWorld[0], GL15.GL_QUERY_RESULT));
            GL15.glDeleteQueries(afterWorld[0]);
        }
        class_332 hud = new class_332(window);
        HudRenderCallback.EVENT.invoker().onHudRender(hud, mc.method_60646());

        class_898 dispatcher = mc.method_1561();
        System.out.println("frame camera=" + camera.method_19326());
        for (class_898.Draw d : dispatcher.draws) System.out.println("  draw " + nameOf(d.entity()) + " as " + d.model());
        for (class_898.Label l : dispatcher.labels) System.out.println("  label " + nameOf(l.entity()) + " \"" + l.text().getString() + "\"");
        for (class_4597.class_4598.LayerStats s : mc.field_1769.entityVertexConsumers.stats()) {
            System.out.println("  layer " + s.layer() + " quads=" + s.quads());
        }
        synchronized (class_898.SHADOWS) {
            for (class_898.Shadow s : class_898.SHADOWS) System.out.println("  shadow " + nameOf(s.entity()) + " radius=" + s.radius());
        }
        printCounts("particles", world.drainParticles(), r -> r.effect().toString());
        printCounts("sounds", world.drainSounds(), r -> r.sound().toString());
        for (String pass : passes) System.out.println("  pass " + pass);
        for (class_332.Op op : hud.ops) {
            System.out.printf("  hud %s %d,%d %d,%d #%08x %s%n", op.kind(), op.x1(), op.y1(), op.x2(), op.y2(), op.color(),
                    op.detail() == null ? "" : op.detail());
        }
        dispatcher.clearFrame();
        mc.field_1769.entityVertexConsumers.clearStats();
        if (gl) {
            if (file != null) {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, framebuffer.getColorAttachment());
                try (class_1011 image = new class_1011(WIDTH, HEIGHT, false)) {
                    image.method_4327(0, true);
                    for (int y = 0; y < HEIGHT / 2; y++) {
                        for (int x = 0; x < WIDTH; x++) {
                            int top = image.method_4315(x, y);
                            image.method_4305(x, y, image.method_4315(x, HEIGHT - 1 - y));
                            image.method_4305(x, HEIGHT - 1 - y, top);
                        }
                    }
                    image.writePng(Path.of(file));
                }
                System.out.println("  saved " + file);
            }
            framebuffer.endWrite();
        }
    }

    /** The records the world kept since the last frame, per kind with counts, e.g. "  particles {minecraft:cloud=12}". */
    private static <R> void printCounts(String what, List<R> records, java.util.function.Function<R, String> kind) {
        Map<String, Integer> counts = new java.util.TreeMap<>();
        for (R r : records) counts.merge(kind.apply(r), 1, Integer::sum);
        if (!counts.isEmpty()) System.out.println("  " + what + " " + counts);
    }

    private static WorldRenderContext context(class_4184 camera, class_4587 matrices, Matrix4f projection, Matrix4f view) {
        return new WorldRenderContext() {
            @Override public class_4184 camera() { return camera; }
            @Override public class_4587 matrixStack() { return matrices; }
            @Override public Matrix4f projectionMatrix() { return projection; }
            @Override public Matrix4f positionMatrix() { return view; }
        };
    }

    /**
     * Calls each listener of a render event, counting the primitives it drew (GL_PRIMITIVES_GENERATED) and
     * the mod's draw calls by the class that made them.
     */
    private static <T> void runPasses(Event<T> event, java.util.function.Consumer<T> call, boolean gl, List<String> out) {
        for (T listener : event.listeners()) {
            int query = gl ? GL15.glGenQueries() : 0;
            if (gl) GL15.glBeginQuery(GL30.GL_PRIMITIVES_GENERATED, query);
            call.accept(listener);
            long primitives = -1;
            if (gl) {
                GL15.glEndQuery(GL30.GL_PRIMITIVES_GENERATED);
                primitives = GL15.glGetQueryObjecti(query, GL15.GL_QUERY_RESULT);
                GL15.glDeleteQueries(query);
            }
            Map<String, Integer> draws = host.GlDraws.take();
            out.add(listenerName(event, listener) + (gl ? " primitives=" + primitives : "") + (draws.isEmpty() ? "" : " draws=" + draws));
        }
    }

    /** Names a listener by the method its registration site hands on (a method reference), else by the site. */
    private static <T> String listenerName(Event<T> event, T listener) {
        return LISTENER_NAMES.computeIfAbsent(listener, l -> readListenerName(event, listener));
    }

    private static <T> String readListenerName(Event<T> event, T listener) {
        StackWalker.StackFrame site = event.site(listener);
        if (site == null) return listener.getClass().getName();
        String at = site.getClassName().substring(site.getClassName().lastIndexOf('.') + 1) + ":" + site.getLineNumber();
        try (var in = Game.class.getClassLoader().getResourceAsStream(site.getClassName().replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            for (MethodNode m : node.methods) {
                int line = -1;
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn instanceof LineNumberNode ln) line = ln.line;
                    if (line == site.getLineNumber() && insn instanceof InvokeDynamicInsnNode indy
                            && indy.bsmArgs.length > 1 && indy.bsmArgs[1] instanceof Handle h && !h.getName().startsWith("lambda$")) {
                        return h.getOwner().substring(h.getOwner().lastIndexOf('/') + 1) + "." + h.getName();
                    }
                }
            }
        } catch (Exception ignored) {
            // falls back to the site
        }
        return at;
    }

    // ---- helpers ----

    private static class_638 world() {
        if (mc.field_1687 == null) throw new IllegalStateException("not in a world (join first)");
        return mc.field_1687;
    }

    private static class_746 player() {
        if (mc.field_1724 == null) throw new IllegalStateException("no player (join first)");
        return mc.field_1724;
    }

    private static class_1297 entity(String name) {
        class_1297 e = named.get(name);
        if (e == null) throw new IllegalArgumentException("no entity named " + name);
        return e;
    }

    private static String nameOf(class_1297 e) {
        for (Map.Entry<String, class_1297> n : named.entrySet()) if (n.getValue() == e) return n.getKey();
        return String.valueOf(e);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    /** Plays another mod calling the SceneEmbers API: embers [put key x y z size% power% rrggbb seed | remove key
     *  | clear | time sec], then its describe() line. */
    private static String embers(String[] a) {
        switch (a.length > 1 ? a[1] : "") {
            case "put" -> SceneEmbers.put(Long.parseLong(a[2]), d(a[3]), d(a[4]), d(a[5]), i(a[6]), i(a[7]),
                    Integer.parseInt(a[8], 16), Long.parseLong(a[9]));
            case "remove" -> SceneEmbers.remove(Long.parseLong(a[2]));
            case "clear" -> SceneEmbers.clear();
            case "time" -> SceneEmbers.setTime(d(a[2]));
            default -> { }
        }
        return SceneEmbers.describe();
    }

    /** Draws wolves as the plain wolf model (the host's own renderer for them). */
    private static final class WolfRenderer extends class_922<class_1493, class_583<class_1493>> {
        WolfRenderer(class_5617.class_5618 ctx) {
            super(ctx, new class_583<>() { }, 0.5F);
        }

        @Override
        public class_2960 method_3931(class_1493 wolf) {
            return class_2960.method_60656("textures/entity/wolf/wolf.png");
        }

        @Override
        protected String describeModel() {
            return "wolf model";
        }

        /** hasLabel, as for every mob: the living entity's rule and the name set to be shown. */
        @Override
        protected boolean method_3921(class_1493 wolf) {
            return super.method_3921(wolf) && wolf.method_5733();
        }
    }

    /** Reads one command a line from standard input until it ends. */
    public static void console() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) break;
            exec(line);
        }
    }
}
