/*
 * Installs the bundled day-cycle presets into an empty game directory, then checks that they list
 * in a fixed order and that loading and applying "farmer" gives a schedule with work in the
 * morning and sleep at night.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped day-cycle presets are installed once and load as schedules. */
class NpcDayCyclePresetsTest {
    @Test
    void shippedPresetsInstallAndApply(@TempDir Path game) throws Exception {
        // The root points at a fresh temporary directory, so the presets are installed from
        // scratch every run.
        FMLPaths.root = game;
        // The list must match exactly in this order, so any added or renamed preset changes it.
        assertEquals(List.of("companion", "default", "farmer", "ground_gatherer", "hauler", "lumberjack",
                "nearby_gatherer", "nearby_miner", "resident"), NpcCategoryPresets.list("day_cycle"));
        NpcSettings farmer = NpcCategoryPresets.apply("day_cycle", NpcCategoryPresets.load("day_cycle", "farmer"), new NpcSettings());
        // At time 1000 the farmer's schedule is farm work, and at 18000 its activity is sleep.
        assertEquals(NpcDayCycle.Work.FARM, farmer.dayCycle.at(1000).work);
        assertEquals(NpcDayCycle.Activity.SLEEP, farmer.dayCycle.at(18000).activity);
    }
}
