// Stand-in for Brigadier (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    protected LiteralArgumentBuilder<S> getThis() { return this; }

    public CommandNode<S> build() { return withChildren(new CommandNode<>(literal, null, requirement, command, null)); }
}
