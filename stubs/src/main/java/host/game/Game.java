// Part of the host: the game side (stand-in for the Minecraft client and Fabric Loader's entrypoint
// calls). Loaded through the host's transforming class loader; reads typed console lines.
package host.game;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.Host;

public final class Game {

    private static final PrintStream OUT = System.out;
    private static boolean started;

    private Game() { }

    /** Calls the entrypoints of fabric.mod.json that are in the build: main, then client. */
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        JsonObject entrypoints = Host.modJson().getAsJsonObject("entrypoints");
        for (String kind : new String[]{"main", "client"}) {
            if (!entrypoints.has(kind)) continue;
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
        if (line.isEmpty()) return;
        if (line.equals("start")) {
            start();
            return;
        }
        System.out.println("unknown command: " + line);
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
