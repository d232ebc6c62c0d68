// Stand-in for Brigadier's CommandDispatcher; not served by any registry. Only what the mod calls,
// plus execute() for the host.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds a command tree and runs command lines against it. Words are separated by single spaces;
 * the line is given without a leading slash.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the built command under the root (merging with a same-named command already there). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    /**
     * Parses the line along the tree for this source (nodes whose requirement fails do not exist
     * for it), then runs the command of the node the line ends on and returns its result.
     * Throws CommandSyntaxException if the line does not fully parse or ends on a node without a
     * command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseFrom(root, reader, source, new LinkedHashMap<>());
        if (parse.end < input.length()) {
            if (parse.error != null) {
                throw parse.error;
            }
            if (parse.node == root) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.end);
            }
            throw new CommandSyntaxException("Incorrect argument for command", input, parse.end);
        }
        Command<S> command = parse.node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.end);
        }
        return command.run(new CommandContext<>(source, parse.args));
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> args, int end, CommandSyntaxException error) {
    }

    /**
     * node has been parsed up to the reader's cursor; tries each usable relevant child after the
     * separating space and keeps the parse that got furthest (on a tie: one with a command, then
     * the earliest child).
     */
    private Parse<S> parseFrom(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        int end = reader.getCursor();
        boolean atRoot = node == root;
        boolean more = atRoot ? reader.canRead() : reader.canRead(2) && reader.peek() == ' ';
        if (!more) {
            return new Parse<>(node, args, end, null);
        }
        int start = atRoot ? end : end + 1;
        reader.setCursor(start);
        Parse<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            try {
                child.parse(reader, childArgs);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                if (error == null) {
                    error = e;
                }
                continue;
            }
            Parse<S> p = parseFrom(child, reader, source, childArgs);
            if (best == null || p.end > best.end
                    || (p.end == best.end && p.node.getCommand() != null && best.node.getCommand() == null)) {
                best = p;
            }
        }
        reader.setCursor(end);
        return best != null ? best : new Parse<>(node, args, end, error);
    }
}
