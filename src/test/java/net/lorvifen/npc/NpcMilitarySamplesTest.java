/*
 * Checks that every military sample's bundled provider document is enabled and lists exactly the
 * sample's actions, and that an id escaping the library with a relative path is refused.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.util.ArrayList;
import net.lorvifen.npc.core.NpcScheduleSamples;
import org.junit.jupiter.api.Test;

/** Each military sample ships a provider document that runs the actions the sample requires. */
class NpcMilitarySamplesTest {
    @Test
    void everySampleShipsItsActions() throws Exception {
        for (var sample : NpcScheduleSamples.military()) {
            var document = JsonParser.parseString(NpcScheduleLibrary.bundled(sample.id())).getAsJsonObject();
            assertTrue(document.get("enabled").getAsBoolean());
            var actions = new ArrayList<String>();
            document.getAsJsonArray("entries").forEach(e -> actions.add(e.getAsJsonObject().get("action").getAsString()));
            // The list comparison is order-sensitive, so the entries must appear in the order
            // sample.actions() gives; the sample id serves as the failure message.
            assertEquals(sample.actions(), actions, sample.id());
        }
        assertThrows(IllegalArgumentException.class, () -> NpcScheduleLibrary.bundled("../day_cycle/default"));
    }
}
