/*
 * Translates an imported NPC tag into NpcSettings: a home house, respawn rules, traits, greeting
 * lines, a patrol day cycle, death drops from the inventory, ranged combat from the held weapon,
 * attack reach and faction relations. path and patrol read the stored moving path, chance looks up
 * a per-slot drop chance, and mapped lists the feature groups a tag contributes. Every list read
 * goes through a filter that treats a list holding any element of the wrong type as empty.
 */
package net.lorvifen.npc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class NpcChangingFeatures {
	/**
	 * Keeps only entries whose Array holds exactly three ints, e.g. [10, 64, -3]; a missing or
	 * differently sized array is dropped.
	 */
	static List<int[]> path(CompoundTag t) {
		ArrayList<int[]> points = new ArrayList<>();
		for (Tag entry : t.getList("MovingPathNew").filter(dnpcList -> dnpcList.stream().allMatch(dnpcElement -> dnpcElement.getId() == Tag.TAG_COMPOUND))
				.orElseGet(ListTag::new)) {
			int[] array = ((CompoundTag) entry).getIntArray("Array").orElseGet(() -> new int[0]);
			if (array.length == 3)
				points.add(array);
		}
		return points;
	}

	/**
	 * A patrol needs MovingState 2, MovingPatern 0 and 1 to 16 points; a 17-point path is not
	 * imported at all.
	 */
	static boolean patrol(CompoundTag t) {
		int count = path(t).size();
		return t.getIntOr("MovingState", 0) == 2 && count > 0 && count <= 16 && t.getIntOr("MovingPatern", 0) == 0;
	}

	/**
	 * Uses homeConfigured and home coordinates already set on s, appending a house built from them
	 * to the existing list.
	 */
	static void apply(CompoundTag t, NpcSettings s) {
		if (s.homeConfigured) {
			NpcHouse h = new NpcHouse();
			h.id = "cnpc_import_home";
			h.name = "CNPC home";
			h.x = s.homeX;
			h.y = s.homeY;
			h.z = s.homeZ;
			s.houses.add(h);
		}
		int cycle = t.getIntOr("SpawnCycle", 0);
		// SpawnCycle 0, 1 and 2 enable respawn at any time, by day or by night; any other value
		// disables it and leaves time at ANY.
		s.respawn.enabled = cycle >= 0 && cycle <= 2;
		s.respawn.time = cycle == 1 ? NpcRespawnSettings.Time.DAY : cycle == 2 ? NpcRespawnSettings.Time.NIGHT : NpcRespawnSettings.Time.ANY;
		// The delay is clamped to 1..86400 seconds, so an absent or zero RespawnTime becomes 1.
		s.respawn.delaySeconds = Math.max(1, Math.min(86400, t.getIntOr("RespawnTime", 0)));
		s.respawn.location = NpcRespawnSettings.Location.CUSTOM;
		ListTag pos = t.getList("Pos").filter(dnpcList -> dnpcList.stream().allMatch(dnpcElement -> dnpcElement.getId() == Tag.TAG_DOUBLE)).orElseGet(ListTag::new);
		// The point is the home when configured, else the floored position, e.g. Pos [10.7, 64.0,
		// -3.2] gives (10, 64, -4); without a three-double Pos it is (0, 0, 0).
		s.respawn.point.x = s.homeConfigured ? s.homeX : pos.size() == 3 ? (int) Math.floor(pos.getDoubleOr(0, 0)) : 0;
		s.respawn.point.y = s.homeConfigured ? s.homeY : pos.size() == 3 ? (int) Math.floor(pos.getDoubleOr(1, 0)) : 0;
		s.respawn.point.z = s.homeConfigured ? s.homeZ : pos.size() == 3 ? (int) Math.floor(pos.getDoubleOr(2, 0)) : 0;
		s.traits.immuneToFire = t.getBooleanOr("ImmuneToFire", false);
		s.traits.potionImmune = t.getBooleanOr("PotionImmune", false);
		s.traits.noFallDamage = t.getBooleanOr("NoFallDamage", false);
		// Drowning stays enabled when CanDrown is absent; only an explicit value turns it off.
		s.traits.canDrown = !t.contains("CanDrown") || t.getBooleanOr("CanDrown", false);
		s.traits.healthRegen = Math.max(0, Math.min(2048, t.getIntOr("HealthRegen", 0)));
		s.traits.combatRegen = Math.max(0, Math.min(2048, t.getIntOr("CombatRegen", 0)));
		ListTag lines = t.getCompoundOrEmpty("NpcInteractLines").getList("Lines").filter(dnpcList -> dnpcList.stream().allMatch(dnpcElement -> dnpcElement.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new);
		// Greetings are imported only for 1 to 32 lines, weighted evenly so 4 lines get 25.0 each,
		// and importing any also switches to chat interaction.
		if (!lines.isEmpty() && lines.size() <= 32) {
			for (Tag line : lines) {
				CompoundTag l = (CompoundTag) line;
				NpcGreeting row = new NpcGreeting(l.getStringOr("Line", ""), 100.0 / lines.size());
				row.sound = l.getStringOr("Song", "");
				row.soundEnabled = !row.sound.isBlank();
				s.greetings.add(row);
			}
			s.chatInteraction = true;
			s.inheritInteraction = false;
		}
		// Looking at players is off only when StandingState is 1.
		s.lookAtPlayers = t.getIntOr("StandingState", 0) != 1;
		if (patrol(t)) {
			s.dayCycle.enabled = true;
			// Two entries split the day at tick 12000, 0 to 12000 and 12000 back to 0, walking the
			// same path; each work site id is a name-based UUID of the NPC's UUID (or unknown) and
			// the index, so re-importing the same NPC gives the same ids.
			for (int n = 0; n < 2; n++) {
				NpcDayCycle.Entry e = new NpcDayCycle.Entry();
				e.workSite.id = UUID.nameUUIDFromBytes(("dnpc:cnpc:patrol:" + (NpcNbt.hasUuid(t, "UUID") ? NpcNbt.uuid(t, "UUID") : "unknown") + ":" + n).getBytes(StandardCharsets.UTF_8)).toString();
				e.relativeToNpc = true;
				e.workSite.origin = NpcWorkSiteSettings.Origin.FIRST_START;
				e.name = "CNPC patrol";
				e.start = n == 0 ? 0 : 12000;
				e.end = n == 0 ? 12000 : 0;
				e.activity = NpcDayCycle.Activity.WORK;
				e.work = NpcDayCycle.Work.PATROL;
				for (int[] point : path(t)) {
					NpcDayCycle.Point p = new NpcDayCycle.Point();
					p.x = point[0];
					p.y = point[1];
					p.z = point[2];
					e.patrol.add(p);
				}
				s.dayCycle.entries.add(e);
			}
		}
		for (Tag raw : t.getList("NpcInv").filter(dnpcList -> dnpcList.stream().allMatch(dnpcElement -> dnpcElement.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new)) {
			// Checked at the start of every entry, counting rules already on s and including
			// entries later skipped for a blank id; any entry reached once 32 rules exist throws
			// drop_limit.
			if (s.deathDrops.rules.size() >= 32)
				throw new IllegalArgumentException("drop_limit");
			CompoundTag item = (CompoundTag) raw;
			if (item.getStringOr("id", "").isBlank())
				continue;
			NpcDeathDrops.Rule rule = new NpcDeathDrops.Rule();
			rule.item = item.getStringOr("id", "");
			// The int count key wins; otherwise the byte Count is read unsigned, and the result is
			// clamped to 1..64.
			rule.count = NpcNbt.has(item, "count", Tag.TAG_ANY_NUMERIC)
					? item.getIntOr("count", 0) : item.getByteOr("Count", (byte) 0) & 255;
			rule.count = Math.max(1, Math.min(64, rule.count));
			CompoundTag stack = item.copy();
			// Slot is read for the chance lookup, then left out of the stored stack text.
			int slot = stack.getByteOr("Slot", (byte) 0) & 255;
			stack.remove("Slot");
			rule.stack = stack.toString();
			rule.chance = chance(t, slot);
			s.deathDrops.rules.add(rule);
		}
		ListTag weapons = t.getList("Weapons").filter(dnpcList -> dnpcList.stream().allMatch(dnpcElement -> dnpcElement.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new);
		String main = "";
		String ammo = "";
		for (Tag raw : weapons) {
			CompoundTag item = (CompoundTag) raw;
			// Slot 0 is the main weapon and slot 1 the ammunition; a later entry for the same slot
			// overwrites an earlier one.
			int slot = item.getByteOr("Slot", (byte) 0) & 255;
			if (slot == 0)
				main = item.getStringOr("id", "");
			if (slot == 1)
				ammo = item.getStringOr("id", "");
		}
		// Only a bow or crossbow switches to ranged; MaxFiringRange 20 and DistanceToMelee 30 give
		// max 20 and min 19, since min stays at least 1 below max, while load ticks come from
		// minDelay clamped to 5..200.
		if (main.equals("minecraft:bow") || main.equals("minecraft:crossbow")) {
			s.combatStyle = NpcSettings.CombatStyle.RANGED;
			s.maxCombatDistance = Math.max(2, Math.min(64, t.getDoubleOr("MaxFiringRange", 0)));
			s.minCombatDistance = Math.max(0, Math.min(s.maxCombatDistance - 1, t.getDoubleOr("DistanceToMelee", 0)));
			if (!ammo.isBlank())
				s.ammunition = ammo;
			s.consumeAmmunition = false;
			s.rangedLoadTicks = (int) Math.max(5, Math.min(200, t.getDoubleOr("minDelay", 0)));
			if (t.getDoubleOr("pDamage", 0) > 0)
				s.damage = Math.min(128, t.getDoubleOr("pDamage", 0));
		}
		// AttackRange is clamped to 1..4 regardless of combat style.
		s.attackReach = Math.max(1, Math.min(4, t.getDoubleOr("AttackRange", 0)));
		s.relations = NpcCustomFactions.importRelations(t.getIntOr("FactionID", 0), t.getBooleanOr("DefendFaction", false), t.getBooleanOr("AttackOtherFactions", false));
	}
	/**
	 * Uses the first DropChance row for the slot and the first numeric key among Integer, Value,
	 * Float, Chance as a percentage: 50 gives 0.5, 150 clamps to 1; with no match the drop is
	 * certain.
	 */
	static double chance(CompoundTag t, int slot) {
		for (Tag raw : t.getList("DropChance").filter(dnpcList -> dnpcList.stream().allMatch(dnpcElement -> dnpcElement.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new)) {
			CompoundTag row = (CompoundTag) raw;
			if (row.getIntOr("Slot", 0) == slot) {
				for (String key : List.of("Integer", "Value", "Float", "Chance")) {
					if (NpcNbt.has(row, key, Tag.TAG_ANY_NUMERIC))
						return Math.max(0, Math.min(1, row.getDoubleOr(key, 0) / 100));
				}
			}
		}
		return 1;
	}
	/**
	 * The first label is always the model kind: gecko, entity, pokemon or humanoid, the last for
	 * any other provider.
	 */
	static List<String> mapped(CompoundTag t) {
		ArrayList<String> rows = new ArrayList<>();
		String provider = NpcChangingModels.provider(t);
		rows.add(provider.equals("geckolib") ? "gecko"
				: provider.equals("entity") ? !NpcChangingModels.data(t).getStringOr("EntityName", "").equals("cobblemon:pokemon")
						&& NpcChangingPokemon.species(NpcChangingModels.data(t)).isBlank() ? "entity" : "pokemon" : "humanoid");
		if (provider.equals("customnpcs") && NpcChangingModels.legacy(t))
			rows.add("native_appearance");
		if (NpcChangingModels.profile(t).size() != 0)
			rows.add("animation_profile");
		if (!NpcChangingModels.data(t).isEmpty())
			rows.add("part_scales");
		// Any SpawnCycle below 3 lists respawn, including an absent key read as 0.
		if (t.getIntOr("SpawnCycle", 0) < 3)
			rows.add("respawn");
		if (!t.getList("NpcInv").filter(dnpcList -> dnpcList.stream().allMatch(dnpcElement -> dnpcElement.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new).isEmpty())
			rows.add("drops");
		if (!t.getCompoundOrEmpty("NpcInteractLines").getList("Lines").filter(dnpcList -> dnpcList.stream().allMatch(dnpcElement -> dnpcElement.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new).isEmpty())
			rows.add("greetings");
		if (patrol(t))
			rows.add("patrol");
		// relations is listed whenever FactionID exists, whatever its value.
		if (t.contains("FactionID"))
			rows.add("relations");
		return rows;
	}

	private static NpcRelations importedFaction(int id, boolean defend, boolean attack) {
		NpcRelations relation = new NpcRelations();
		relation.customFaction = String.valueOf(Math.max(0, id));
		relation.group = "cnpc:" + relation.customFaction;
		relation.helpFriends = defend;
		relation.protectFriends = true;
		relation.monsters = NpcRelations.Attitude.NEUTRAL;
		relation.customNpcFactions.put(relation.customFaction, NpcRelations.Attitude.FRIENDLY);
		return relation;
	}
}
