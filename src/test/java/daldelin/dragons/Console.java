package daldelin.dragons;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import host.Host;

/** Drives the host in-process with typed console lines, as a person would, and returns what it printed. */
final class Console {

    private Console() { }

    static String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(Host.exec(line));
        return out.toString();
    }

    /** The UUID the host gives a player of that name. */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The numbers after {@code key=} (e.g. pos, camera, fov) in the last status line of the output. */
    static double[] status(String out, String key) {
        String line = out.substring(out.lastIndexOf("status "));
        String[] words = line.substring(line.indexOf(key + "=") + key.length() + 1).split("[\\s=]+");
        double[] v = new double[3];
        int n = 0;
        for (String w : words) {
            try {
                v[n] = Double.parseDouble(w);
            } catch (NumberFormatException end) {
                break;
            }
            if (++n == 3) break;
        }
        return java.util.Arrays.copyOf(v, n);
    }

    /** A cast payload of the named player, as the client prints it. */
    static String cast(String name, int slot, boolean mod, String charge) {
        return "c2s {\"action\":\"cast\",\"uuid\":\"" + uuid(name) + "\",\"slot\":" + slot + ",\"mod\":" + mod
                + ",\"charge\":" + charge + "}";
    }

    /** How often the text occurs in the output. */
    static int count(String out, String text) {
        int n = 0;
        for (int i = out.indexOf(text); i >= 0; i = out.indexOf(text, i + 1)) n++;
        return n;
    }

    /** The stand-in server's subject packet making that player a dragon (true) or a human (false). */
    static String subject(String name, long version, boolean form, String variant) {
        return "server {\"subjectUuid\":\"" + uuid(name) + "\",\"version\":" + version + ",\"form\":" + form
                + ",\"variant\":\"" + variant + "\"}";
    }
}
