/*
 * Loads the bundled defaults from the test classpath and checks that they fit together: the hire
 * catalog has the default id, every offer uses the default template, and every role an offer names
 * is an action that template supports. The recruitment layout is parsed as well and must hold 10
 * elements.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import net.lorvifen.npc.core.NpcEmploymentDefinition;
import net.lorvifen.npc.core.NpcRecruitmentLayout;
import org.junit.jupiter.api.Test;

/** The shipped hire catalog, its NPC template and the recruitment screen layout fit together. */
class NpcEmploymentDefaultsTest {
    private static String bundled(String path) throws Exception {
        // Files are read from under lorvifen_npc_defaults/; a missing one makes
        // getResourceAsStream return null, so the read throws and the test fails.
        try (var in = NpcEmploymentDefaultsTest.class.getClassLoader().getResourceAsStream("lorvifen_npc_defaults/" + path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void everyOfferIsServedByTheShippedTemplate() throws Exception {
        NpcEmploymentDefinition catalog = NpcEmploymentDefinition.parse(bundled("employment/default_hired_npcs.json"));
        NpcTemplates.Blueprint template = NpcTemplates.parseBlueprint(bundled("employment_npcs/" + NpcEmploymentDefinition.DEFAULT_TEMPLATE + ".json"));
        assertEquals(NpcEmploymentDefinition.DEFAULT_ID, catalog.id);
        assertTrue(template.complete());
        // The actions the parsed template provides; each offer's roles are checked against this
        // set.
        var actions = NpcEmploymentService.actions(template);
        for (var offer : catalog.offers) {
            assertEquals(NpcEmploymentDefinition.DEFAULT_TEMPLATE, offer.template);
            assertTrue(offer.roles.stream().allMatch(actions::has), offer.roles.toString());
        }
        var layout = NpcRecruitmentLayout.parse(bundled("gui/" + NpcRecruitmentLayout.DEFAULT_FILE));
        assertEquals(10, layout.elements.size());
    }
}
