/*
 * Maintains a per-thread stack of the dimensions currently being ticked, recording whether each
 * one is scoped by NpcWorldAccessBroker. The entity and block-entity hooks consult the top frame
 * to decide whether to use the broker's scoped ticking or the level's own lists.
 */
package net.lorvifen.npc;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.entity.EntityTickList;

public final class NpcDomainTickScope {
    private record Frame(ServerLevel level, boolean scoped) {}
    private static final ThreadLocal<ArrayDeque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
    private NpcDomainTickScope() {}
    public static int enter(ServerLevel level, int emptyTime) {
        int next = NpcWorldAccessBroker.beginDimensionTick(level, emptyTime);
        FRAMES.get().addLast(new Frame(level, NpcWorldAccessBroker.scopedDimension(level)));
        return next;
    }
    public static void leave(ServerLevel level) {
        ArrayDeque<Frame> frames = FRAMES.get();
        // Pops only a matching top frame, so an unbalanced leave leaves the stack intact; an empty
        // stack releases the thread-local.
        if (!frames.isEmpty() && frames.peekLast().level == level) frames.removeLast();
        if (frames.isEmpty()) FRAMES.remove();
    }
    private static Frame current() { ArrayDeque<Frame> frames = FRAMES.get(); return frames.isEmpty() ? null : frames.peekLast(); }
    public static boolean entities(EntityTickList original, Consumer<Entity> tick) {
        Frame frame = current();
        // False means no scoped ticking happened and the caller should tick the entities itself.
        return frame != null && frame.scoped && NpcWorldAccessBroker.tickScopedEntities(frame.level, original, tick);
    }
    public static Iterator<TickingBlockEntity> blocks(Level level, List<TickingBlockEntity> original) {
        Frame frame = current();
        // Block ticks are scoped only when the level matches the current frame; any other level
        // gets its own iterator.
        return frame != null && frame.scoped && frame.level == level ? NpcWorldAccessBroker.scopedBlockTickers(frame.level, original) : original.iterator();
    }
}
