package net.lorvifen.npc;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

final class NpcCreativeTools {
    static void add(Consumer<ItemLike> output) {
        // The core always comes first. The lorvifen_rpg_maker items are added only if registered, so
        // the tab still builds without that mod.
        output.accept(LorvifenNpc.CORE);
        for (String path : List.of("dialogue_editor", "remnant_msg_setter", "npc_spawner")) {
            Identifier id = Identifier.tryParse("lorvifen_rpg_maker:" + path);
            BuiltInRegistries.ITEM.getOptional(id).ifPresent(output::accept);
        }
    }
}
