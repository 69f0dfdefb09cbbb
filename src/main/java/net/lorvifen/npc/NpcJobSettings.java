/*
 * Holds an NPC job's configuration in public mutable fields, and validate throws
 * IllegalArgumentException at the first group of checks that fails.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Job settings; {@link #validate()} rejects malformed ids and out-of-range values. */
public final class NpcJobSettings {
	public String crop = "minecraft:wheat", dimension = "minecraft:overworld";
	public boolean till = true, plant = true, harvest = true, replant = true, deliver = false, outputSet = false;
	public NpcDayCycle.Point output = new NpcDayCycle.Point(); public boolean naturalTreesOnly = true; public List<String> huntTargets = new ArrayList<>(); public int interval = 20, reserve = 16, batch = 32;

	public void validate() {
		// The exception message names the failed group: hunt_targets for the list, hunt_target for
		// an entry, job for ids and output, job_bounds for numbers.
		if (huntTargets == null || huntTargets.size() > 64) throw new IllegalArgumentException("hunt_targets");
		for (String id : huntTargets) if (id == null || id.length() > 128 || Identifier.tryParse(id) == null) throw new IllegalArgumentException("hunt_target");
		if (crop == null || crop.length() > 128 || Identifier.tryParse(crop) == null || dimension == null || Identifier.tryParse(dimension) == null || output == null) throw new IllegalArgumentException("job");
		// Accepted ranges: interval 5–1200, reserve 0–64, batch 1–4096, output x and z within
		// ±30,000,000 and y within ±2048; e.g. interval 4 or batch 0 throws.
		if (interval < 5 || interval > 1200 || reserve < 0 || reserve > 64 || batch < 1 || batch > 4096 || Math.abs((long) output.x) > 30_000_000 || Math.abs((long) output.z) > 30_000_000 || output.y < -2048 || output.y > 2048) throw new IllegalArgumentException("job_bounds");
	}
}
