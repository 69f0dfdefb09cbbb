package net.lorvifen.npc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.lorvifen.npc.core.NpcNamePool.Edit;
import org.junit.jupiter.api.Test;

/** Name pool edits by original index, name checks and the file encoding. */
class NpcNamePoolTest {
    @Test
    void editsReplaceRemoveAndAppendByOriginalIndex() {
        List<String> names = List.of("Ada", "Bo", "Cy");
        assertEquals(List.of("Bea", "Cy", "Dee", "Eve"), NpcNamePool.apply(names, new Edit[] {
                new Edit(NpcNamePool.APPEND, " Dee "), new Edit(0, null), new Edit(1, "Bea"), new Edit(NpcNamePool.APPEND, "Eve")}));
        assertThrows(IllegalArgumentException.class, () -> NpcNamePool.apply(names, new Edit[] {new Edit(1, "X"), new Edit(1, null)}));
        assertThrows(IllegalArgumentException.class, () -> NpcNamePool.apply(names, new Edit[] {new Edit(3, "X")}));
        assertThrows(IllegalArgumentException.class, () -> NpcNamePool.apply(names, new Edit[] {new Edit(0, "   ")}));
    }

    @Test
    void namesAndEncodingKeepTheirBounds() {
        assertEquals("Ada", NpcNamePool.name("\tAda "));
        assertThrows(IllegalArgumentException.class, () -> NpcNamePool.name("A\u0007da"));
        assertThrows(IllegalArgumentException.class, () -> NpcNamePool.name("\ud800x"));
        assertThrows(IllegalArgumentException.class, () -> NpcNamePool.name("x".repeat(65)));
        assertEquals("Ada\nBo", NpcNamePool.encode(List.of("Ada", "Bo")));
        assertEquals("\ufeff\ufeffAda", NpcNamePool.encode(List.of("\ufeffAda")));
        assertThrows(IllegalArgumentException.class, () -> NpcNamePool.encode(List.of("\u00e9".repeat(NpcNamePool.MAX_BYTES / 2 + 1))));
    }
}
