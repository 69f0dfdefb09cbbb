/*
 * Holds an NPC's daily schedule as time-bounded phases, each of which may carry up to 16 nested
 * actions picked first, sequentially or at random by weight. Time lookups go through
 * NpcDayCyclePolicy, which reads Entry fields via the POLICY adapter. validate fills defaults,
 * such as absent settings blocks, missing chances, the tool list and duplicate work-site IDs. It
 * rejects invalid data with an IllegalArgumentException whose message names the failing section,
 * and it is what rejects overlapping entries.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.lorvifen.npc.core.NpcCookingSettings;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.lorvifen.npc.core.NpcDayCyclePolicy;
import net.lorvifen.npc.core.NpcKineticWorkSettings;
import net.lorvifen.npc.core.NpcMusicSettings;
import net.lorvifen.npc.core.NpcNatureWorkSettings;
import net.lorvifen.npc.core.NpcRideSettings;
import net.lorvifen.npc.core.NpcUnloadedExecutionSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/** 昼夜の時間帯ごとに NPC の行動フェーズを定める設定。 */
public final class NpcDayCycle {
	public enum Activity { WAIT, WANDER, WORK, REST, SLEEP, FOLLOW, DRM, TAKE_ITEMS, MOVE_BLOCK, PLAY_MUSIC, RIDE }
	/**
	 * POLICY maps these constants onto NpcDayCyclePolicy.Selection by name through valueOf, so
	 * each constant here needs a same-named counterpart there or the lookup throws.
	 */
	public enum Selection { FIRST, SEQUENTIAL, RANDOM }
	/** 作業の種類。 */
	public enum Work { STATION, MINE, PATROL, FARM, LUMBER, HAUL, GATHER, HUNT, COOK, CREATE_CRANK, CREATE_VALVE, CREATE_POLISH, CREATE_PACKAGE_DELIVERY,
		CREATE_STOCK_KEEPER, CREATE_PROCESS, CREATE_SUPPLY, CREATE_CONTROL, CREATE_INSPECT, BEEKEEPER, FISHER }
	public enum Filter { ALLOW, DENY }

	/**
	 * A patrol waypoint, range-checked in Entry.validate the same way as the entry's own
	 * coordinates.
	 */
	public static final class Point { public int x, y, z; public BlockPos position() { return new BlockPos(x, y, z); } }

	/** 時間帯ごとの単一フェーズ。 */
	public static final class Entry {
		/** 採取・農業・木こり作業の設定。 */
		public NpcNatureWorkSettings nature = new NpcNatureWorkSettings();

		/** Create 作業の設定。 */
		public NpcCreateJobSettings createJob = new NpcCreateJobSettings();

		/** キネティック装置作業の設定。 */
		public NpcKineticWorkSettings kinetics = new NpcKineticWorkSettings();

		/** 料理作業の設定。 */
		public NpcCookingSettings cooking = new NpcCookingSettings();

		/** 騎乗の設定。 */
		public NpcRideSettings ride = new NpcRideSettings();

		/** 音楽再生の設定。 */
		public NpcMusicSettings music = new NpcMusicSettings();

		/** 下位フェーズの選択方式。 */
		public Selection selection = Selection.FIRST;

		/** このフェーズが選ばれる相対的な重み（0-100）。 */
		public Double chance;

		/** 下位フェーズが明示的に定義されているか。 */
		public boolean actionsDefined = false;

		/** ネストした下位フェーズ（空=なし）。 */
		public List<Entry> actions = new ArrayList<>();

		/** DRM ポーズ ID（空=指定なし）。 */
		public String pose = "";

		public NpcDrmBindings drm = new NpcDrmBindings();

		public NpcTransferSettings transfer = new NpcTransferSettings();

		public NpcWorkSiteSettings workSite = new NpcWorkSiteSettings();

		/** 作業の種類。 */
		public Work work = Work.STATION;

		public NpcJobSettings job = new NpcJobSettings();

		public Filter blockFilter = Filter.ALLOW;

		public List<String> blocks = new ArrayList<>();

		/** 旧形式の単一道具フィルタ（ID または #タグ）。 */
		public String requiredTool = "";

		/** 道具フィルタ。null なら requiredTool から移行する。 */
		public List<String> tools;

		/**
		 * Prefers the tools list and falls back to the legacy single filter when tools is null:
		 * tools null and requiredTool "#x" gives ["#x"], and a blank requiredTool gives an empty
		 * list.
		 */
		public List<String> toolFilters() { return tools == null ? (requiredTool.isEmpty() ? List.of() : List.of(requiredTool)) : tools; }

		/**
		 * validate requires followStart in 2..64, followStop in 1..32 and stop strictly below
		 * start; the defaults 6 and 3 pass.
		 */
		public boolean followDistances = false;
		public double followStart = 6.0;
		public double followStop = 3.0;
		/** 採掘する高さ（1-8）。 */
		public int miningHeight = 2;
		public boolean pickupDrops = true;
		public boolean respectMobGriefing = true;

		public boolean correctTool = true;
		public boolean pauseForInteraction = true;

		public List<Point> patrol = new ArrayList<>();

		/** 表示名。 */
		public String name = "";

		/**
		 * Both bounds must lie in [0, DAY_TICKS) and differ; membership is decided by
		 * NpcDayCyclePolicy.contains.
		 */
		public int start = 0, end = 6000;
		public Activity activity = Activity.WORK;

		/** true なら指定座標ではなく NPC の位置を中心とする。 */
		public boolean relativeToNpc = false;
		/**
		 * Delegates to the NPC's work-site component; the overload below uses the NPC's position
		 * when relativeToNpc is set and the configured x, y, z otherwise.
		 */
		public BlockPos center(LorvifenNpcEntity npc) { return npc.workSites().center(npc, this); }
		public BlockPos center(BlockPos npcPosition) { return relativeToNpc ? npcPosition : position(); }
		/** 位置が指定されているか。 */
		public boolean located = false;

		/**
		 * validate casts x and z to long before Math.abs, because Math.abs(Integer.MIN_VALUE)
		 * stays negative as an int and would slip past the 30,000,000 limit.
		 */
		public int x, y, z;
		public String dimension = "minecraft:overworld";
		public int radius = 4;

		public boolean contains(long time) { return NpcDayCyclePolicy.contains(time, start, end); }

		public BlockPos position() { return new BlockPos(x, y, z); }

		/**
		 * Optional settings blocks that are null are replaced with defaults and then validated,
		 * while null workSite, job, transfer or drm throw instead.
		 */
		public void validate() {
			if (nature == null) nature = new NpcNatureWorkSettings();
			nature.validate();
			if (music == null) music = new NpcMusicSettings(); music.validate();
			if (ride == null) ride = new NpcRideSettings(); ride.validate();
			if (createJob == null) createJob = new NpcCreateJobSettings(); createJob.validate();
			if (kinetics == null) kinetics = new NpcKineticWorkSettings(); kinetics.validate();
			if (cooking == null) cooking = new NpcCookingSettings(); cooking.validate();
			if (!Double.isFinite(followStart) || !Double.isFinite(followStop) || followStart < 2 || followStart > 64 || followStop < 1 || followStop > 32 || followStop >= followStart)
				throw new IllegalArgumentException("follow_distance");
			if (miningHeight < 1 || miningHeight > 8) throw new IllegalArgumentException("mining_height");
			if (workSite == null) throw new IllegalArgumentException("work_site"); workSite.validate();
			if (job == null) throw new IllegalArgumentException("job"); job.validate();
			if (transfer == null) throw new IllegalArgumentException("transfer"); transfer.validate();
			if (drm == null) throw new IllegalArgumentException("drm"); drm.validate();
			if (selection == null || actions == null || actions.size() > 16 || pose == null || pose.length() > 64
					|| !(pose.isEmpty() || pose.matches("[a-z0-9_.-]+"))) throw new IllegalArgumentException("cycle_actions");
			// chance 未設定の下位フェーズがあれば均等配分で補完する。
			if (actions.stream().anyMatch(a -> a != null && a.chance == null))
				NpcProbability.equal(actions, (a, v) -> { if (a != null) a.chance = v; });
			if (chance == null) chance = 100.0;
			if (!Double.isFinite(chance) || chance < 0 || chance > 100) throw new IllegalArgumentException("probability");
			// Nesting is limited to one level, since each action must have an empty actions list;
			// null actions pass the fill step above and are rejected here.
			for (var a : actions) { if (a == null || a.actions == null || !a.actions.isEmpty()) throw new IllegalArgumentException("cycle_nested"); a.validate(); }
			// Weights are checked as a set only under RANDOM selection.
			if (selection == Selection.RANDOM) NpcProbability.validate(actions, a -> a.chance);
			if (work == null || blockFilter == null || blocks == null || blocks.size() > 1024 || requiredTool == null || requiredTool.length() > 128
					|| patrol == null || patrol.size() > 16) throw new IllegalArgumentException("work");
			// Entries are item IDs or "#"-prefixed tags, and the "#" is stripped before parsing,
			// so "#minecraft:logs" is checked as "minecraft:logs".
			for (var b : blocks) if (b == null || b.length() > 128 || Identifier.tryParse(b.startsWith("#") ? b.substring(1) : b) == null) throw new IllegalArgumentException("block_filter");
			if (!requiredTool.isEmpty() && Identifier.tryParse(requiredTool.startsWith("#") ? requiredTool.substring(1) : requiredTool) == null)
				throw new IllegalArgumentException("work_tool");
			// Copies the legacy value into a mutable list, so after validation tools is never null
			// and toolFilters no longer reads requiredTool.
			if (tools == null) tools = new ArrayList<>(toolFilters());
			if (tools.size() > 1024) throw new IllegalArgumentException("work_tool");
			for (var t : tools) if (t == null || t.length() > 128 || Identifier.tryParse(t.startsWith("#") ? t.substring(1) : t) == null) throw new IllegalArgumentException("work_tool");
			for (var p : patrol) if (p == null || Math.abs((long)p.x) > 30_000_000L || Math.abs((long)p.z) > 30_000_000L || p.y < -2048 || p.y > 2048)
				throw new IllegalArgumentException("patrol");
			if (name == null || name.length() > 40 || activity == null || start < 0 || end < 0 || start >= NpcDayCyclePolicy.DAY_TICKS || end >= NpcDayCyclePolicy.DAY_TICKS || start == end
					|| radius < 1 || radius > 32 || Math.abs((long)x) > 30_000_000L || Math.abs((long)z) > 30_000_000L || y < -2048 || y > 2048
					|| dimension == null || Identifier.tryParse(dimension) == null) throw new IllegalArgumentException("cycle");
		}
	}

	/**
	 * When an action has no chance, the adapter spreads weight evenly over the sibling count: 4
	 * actions give 25.0 each.
	 */
	private static final NpcDayCyclePolicy.Access<Entry> POLICY = new NpcDayCyclePolicy.Access<>() {
		public int start(Entry entry) { return entry.start; }
		public int end(Entry entry) { return entry.end; }
		public List<Entry> actions(Entry entry) { return entry.actions; }
		public boolean actionsDefined(Entry entry) { return entry.actionsDefined; }
		public NpcDayCyclePolicy.Selection selection(Entry entry) { return NpcDayCyclePolicy.Selection.valueOf(entry.selection.name()); }
		public double chance(Entry action, int count) { return action.chance == null ? 100.0 / count : action.chance; }
	};

	/** 未読込時の実行設定。 */
	public NpcUnloadedExecutionSettings unloadedExecution = new NpcUnloadedExecutionSettings();

	public boolean enabled = false;
	public List<Entry> entries = new ArrayList<>();

	/**
	 * Uses seed 0.
	 */
	public Entry at(long time) { return at(time, 0); }

	public Entry at(long time, long seed) { return NpcDayCyclePolicy.at(enabled, entries, time, seed, POLICY); }

	public long occurrence(long time, Entry action) { return NpcDayCyclePolicy.occurrence(entries, action, time, POLICY); }

	/**
	 * An entry without actions counts its own activity only when actionsDefined is false, so an
	 * explicitly empty action list matches nothing. An entry with actions is judged only by its
	 * actions' activities.
	 */
	public boolean hasActivity(Activity type) { return entries.stream().anyMatch(entry -> entry.actions.isEmpty() ? !entry.actionsDefined && entry.activity == type : entry.actions.stream().anyMatch(action -> action.activity == type)); }

	public void validate() {
		if (unloadedExecution == null) unloadedExecution = new NpcUnloadedExecutionSettings();
		// At most 12 top-level entries.
		if (entries == null || entries.size() > 12) throw new IllegalArgumentException("cycle_size");
		// 重複した作業場所 ID は新しい ID に置き換える。
		var workIds = new HashSet<String>();
		// Each entry's actions are checked before the entry itself, so the first holder of an ID
		// keeps it and each later duplicate gets a fresh random UUID. Null entries are skipped
		// here and rejected in the loop below.
		for (var e : entries) if (e != null) { var all = new ArrayList<Entry>(); if (e.actions != null) all.addAll(e.actions); all.add(e);
			for (var a : all) if (a != null && a.workSite != null && !workIds.add(a.workSite.id)) { a.workSite.id = UUID.randomUUID().toString(); workIds.add(a.workSite.id); } }
		for (int i = 0; i < entries.size(); i++) {
			var entry = entries.get(i); if (entry == null) throw new IllegalArgumentException("cycle_null"); entry.validate();
			// Each entry is compared with every earlier one, and two ranges overlap if either
			// contains the other's start: A 0–6000 and B 3000–9000 fail because A contains 3000.
			for (int j = 0; j < i; j++) { var other = entries.get(j); if (entry.contains(other.start) || other.contains(entry.start)) throw new IllegalArgumentException("cycle_overlap"); }
		}
	}
}
