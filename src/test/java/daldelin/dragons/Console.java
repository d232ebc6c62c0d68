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

    /** The stand-in server's subject packet making that player a dragon (true) or a human (false). */
    static String subject(String name, long version, boolean form, String variant) {
        return "server {\"subjectUuid\":\"" + uuid(name) + "\",\"version\":" + version + ",\"form\":" + form
                + ",\"variant\":\"" + variant + "\"}";
    }
}
