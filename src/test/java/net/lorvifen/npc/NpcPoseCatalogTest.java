/*
 * Checks the bundled pose settings. The defaults must validate and hold 29 motions plus one per
 * humanoid preset. installDefaults must fill an empty settings object with the same motion keys
 * and report a change. A mine pose loaded from the older catalog 8 file must be replaced by the
 * current default.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import net.lorvifen.npc.core.NpcHumanoidPresets;
import org.junit.jupiter.api.Test;

/** The shipped poses and the older shipped poses that installDefaults upgrades. */
class NpcPoseCatalogTest {
    @Test
    void everyBundledPoseAndBindingLoads() {
        NpcGlobalSettings bundled = NpcGlobalSettings.defaults();
        bundled.validate();
        assertEquals(29 + NpcHumanoidPresets.IDS.size(), bundled.motions.size());
        NpcGlobalSettings empty = new NpcGlobalSettings();
        assertTrue(NpcGlobalSettings.installDefaults(empty));
        empty.validate();
        assertEquals(bundled.motions.keySet(), empty.motions.keySet());
    }

    @Test
    void anUnchangedOlderPoseIsUpgraded() throws Exception {
        NpcGlobalSettings state = NpcGlobalSettings.defaults();
        // Marking the state as catalog 8 makes installDefaults treat its stored poses as belonging
        // to that older catalog.
        state.poseCatalog = 8;
        try (var in = getClass().getResourceAsStream("/assets/lorvifen_npc/poses_legacy/mine_catalog8.json")) {
            state.motions.put("mine", NpcMotion.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        // The legacy pose must differ from the current default before the upgrade, or the final
        // equality would prove nothing.
        assertNotEquals(NpcMotion.JSON.toJson(NpcGlobalSettings.defaults().motions.get("mine")), NpcMotion.JSON.toJson(state.motions.get("mine")));
        assertTrue(NpcGlobalSettings.installDefaults(state));
        assertEquals(NpcMotion.JSON.toJson(NpcGlobalSettings.defaults().motions.get("mine")), NpcMotion.JSON.toJson(state.motions.get("mine")));
    }
}
