/*
 * Turns stored timetable text, parsed as an SNBT compound, into summary lines by converting the
 * tag to JSON and passing it to NpcTrainTimetableSummary. Empty input gives a single "empty" line.
 * Input over the size limit, or any parse or summary failure, gives a single "unreadable" line.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.lorvifen.npc.core.NpcTrainTimetableSummary;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;

final class NpcTrainGuideView {
    private NpcTrainGuideView() {
    }

    static List<NpcTrainTimetableSummary.Line> summary(String value) {
        if (value.isEmpty()) return List.of(new NpcTrainTimetableSummary.Line("empty", List.of(), false));
        // The limit is 8192 encoded UTF-8 bytes, so text with multibyte characters reaches it with
        // fewer characters.
        if (value.getBytes(StandardCharsets.UTF_8).length > 8192) {
            return List.of(new NpcTrainTimetableSummary.Line("unreadable", List.of(), true));
        }
        try {
            CompoundTag stored = TagParser.parseCompoundFully(value);
            JsonElement data = NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, stored);
            return NpcTrainTimetableSummary.summarize(data);
        } catch (Exception ignored) {
            return List.of(new NpcTrainTimetableSummary.Line("unreadable", List.of(), true));
        }
    }
}
