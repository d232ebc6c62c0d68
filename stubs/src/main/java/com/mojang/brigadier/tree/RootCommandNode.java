// Stand-in for Brigadier's RootCommandNode; not served by any registry. Only what the dispatcher needs.
package com.mojang.brigadier.tree;

import java.util.Map;

import com.mojang.brigadier.StringReader;

/** The nameless top of a command tree; it only holds children. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> args) {
        throw new UnsupportedOperationException("The root node is not parsed");
    }
}
