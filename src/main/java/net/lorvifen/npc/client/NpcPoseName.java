package net.lorvifen.npc.client;

import net.lorvifen.npc.NpcMotion;
import net.minecraft.network.chat.Component;

final class NpcPoseName {
    private NpcPoseName() {
    }

    /** Built-in presets that keep their default name are localized; other names are shown as written. */
    static Component label(NpcMotion motion) {
        // A label must equal the preset's default name exactly, case included, or the preset shows
        // its raw name.
        String original = switch (motion.id) {
            case "dnpc_crawl" -> "Crawl";
            case "dnpc_lie_down" -> "Lie Down";
            case "dnpc_hug" -> "Hug";
            case "dnpc_sit" -> "Sit";
            case "dnpc_dance_step" -> "Dance: Side Step";
            case "dnpc_dance_shoulders" -> "Dance: Shoulder Groove";
            case "dnpc_dance_bounce" -> "Dance: Bounce";
            default -> "";
        };
        // The key is built from the id, e.g. dnpc_sit gives lorvifen_npc.global.preset.dnpc_sit.
        return original.equals(motion.name) ? Component.translatable("lorvifen_npc.global.preset." + motion.id) : Component.literal(motion.name);
    }
}
