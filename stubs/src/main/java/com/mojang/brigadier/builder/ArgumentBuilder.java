// Stand-in for Brigadier (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Builds a command node with its requirement, action and children. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    protected final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    protected Predicate<S> requirement = s -> true;
    protected Command<S> command;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected CommandNode<S> withChildren(CommandNode<S> node) {
        for (ArgumentBuilder<S, ?> child : children) node.addChild(child.build());
        return node;
    }
}
