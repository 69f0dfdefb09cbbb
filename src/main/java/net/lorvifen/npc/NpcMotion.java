/*
 * A keyframed pose animation that Gson serializes: each frame has a tick, a curve and a map from
 * part name to six floats. fromJson bounds the text length, binds it and calls validate. validate
 * checks the id, name, length and every frame value, then sorts the frames by tick, which sample
 * relies on when it scans forward. sample wraps or clamps the elapsed time and blends the two
 * nearest frames that carry the requested part. bindings checks a state-to-motion-id map against
 * STATES.
 */
package net.lorvifen.npc;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class NpcMotion {
	public static final Gson JSON = new Gson();
	public static final List<String> BODY_PARTS = List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");
	/**
	 * PARTS is BODY_PARTS plus the two item slots and root; validate accepts only these keys and
	 * caps a frame's map at this size.
	 */
	public static final List<String> PARTS = List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg", "right_item", "left_item", "root");
	public static final List<String> STATES = List.of("idle", "walk", "sprint", "attack", "hurt", "sleep", "swim", "crouch", "ride", "work", "rest", "death", "wait", "wander", "follow",
			"mine", "lumber", "farm", "haul", "gather", "patrol", "drm", "interact", "ranged", "aim", "guard", "take_items", "carry");
	public enum Curve {LINEAR, SMOOTH, STEP}

	public String id = UUID.randomUUID().toString();
	public String name = "Pose";
	public boolean slim;
	public boolean loop;
	public int length = 20;
	/**
	 * A new motion starts with one empty frame at tick 0, so it already passes validate's
	 * non-empty check.
	 */
	public List<Frame> frames = new ArrayList<>(List.of(new Frame()));

	public static final class Frame {
		public int tick;
		public Curve curve = Curve.LINEAR;
		/**
		 * validate requires six finite floats per part, with the first three within ±720 and the
		 * last three within ±32.
		 */
		public Map<String, float[]> parts = new LinkedHashMap<>();
	}

	public void validate() {
		id(id);
		if (id.equals("none")) throw new IllegalArgumentException("reserved_id");
		if (name == null || name.isBlank() || name.length() > 48 || name.indexOf(0) >= 0) throw new IllegalArgumentException("motion_name");
		if (length < 1 || length > 1200 || frames == null || frames.isEmpty() || frames.size() > 64) throw new IllegalArgumentException("motion_frames");
		HashSet<Integer> ticks = new HashSet<>();
		for (Frame frame : frames) {
			// ticks.add returns false on a repeated tick, so two frames at the same tick are
			// rejected; a tick equal to length is allowed.
			if (frame == null || frame.tick < 0 || frame.tick > length || !ticks.add(frame.tick) || frame.curve == null || frame.parts == null || frame.parts.size() > PARTS.size()) {
				throw new IllegalArgumentException("motion_frame");
			}
			for (Map.Entry<String, float[]> entry : frame.parts.entrySet()) {
				if (!PARTS.contains(entry.getKey()) || entry.getValue() == null || entry.getValue().length != 6) throw new IllegalArgumentException("motion_part");
				for (int i = 0; i < 6; i++) {
					if (!Float.isFinite(entry.getValue()[i]) || Math.abs(entry.getValue()[i]) > (i < 3 ? 720 : 32)) throw new IllegalArgumentException("motion_axis");
				}
			}
		}
		// The list is sorted in place after all checks pass, which gives sample's forward scan and
		// early break the order they need.
		frames.sort(Comparator.comparingInt(frame -> frame.tick));
		if (JSON.toJson(this).length() > 23_000) throw new IllegalArgumentException("motion_size");
	}

	public static void id(String id) {
		// The second pattern is case-insensitive, so "CON", "Lpt3" and "com1" are all rejected.
		if (id == null || !id.matches("[a-zA-Z0-9_-]{1,64}") || id.matches("(?i)(con|prn|aux|nul|com[1-9]|lpt[1-9])")) throw new IllegalArgumentException("motion_id");
	}

	public static void bindings(Map<String, String> bindings) {
		if (bindings == null || bindings.size() > STATES.size()) throw new IllegalArgumentException("motion_bindings");
		bindings.forEach((state, id) -> {
			if (!STATES.contains(state)) throw new IllegalArgumentException("motion_state");
			// "none" is accepted here as an unbound marker, although validate rejects it as a
			// motion's own id.
			if (!"none".equals(id)) id(id);
		});
	}

	public NpcMotion copy() {
		// The JSON round trip gives a deep copy that keeps the same id, because id is serialized.
		return JSON.fromJson(JSON.toJson(this), NpcMotion.class);
	}

	public static NpcMotion fromJson(String json) {
		if (json == null || json.length() > 23_000) throw new IllegalArgumentException("motion_size");
		NpcMotion motion = JSON.fromJson(json, NpcMotion.class);
		// Gson yields null for input such as the literal null, which would otherwise reach
		// validate.
		if (motion == null) throw new IllegalArgumentException("motion");
		motion.validate();
		return motion;
	}

	public float[] sample(String part, float elapsed) {
		// Example with length 20: looping and elapsed 45 gives 5; not looping, 45 clamps to 20; a
		// negative value becomes 0.
		float time = loop ? Math.max(0, elapsed) % length : Math.max(0, Math.min(length, elapsed));
		Frame before = null;
		Frame after = null;
		for (Frame frame : frames) {
			if (!frame.parts.containsKey(part)) continue;
			// A frame exactly at time becomes both before and after, which gives t = 0.
			if (frame.tick <= time) before = frame;
			if (frame.tick >= time) {
				after = frame;
				break;
			}
		}
		// If the part appears on only one side of time, that frame is held; if no frame has it,
		// the result is null.
		if (before == null) before = after;
		if (after == null) after = before;
		if (before == null) return null;
		// Example: before at tick 10, after at tick 20, time 12.5 gives t = 0.25, which SMOOTH
		// turns into 0.15625.
		float t = before == after ? 0 : (time - before.tick) / (after.tick - before.tick);
		// The earlier frame's curve governs the segment, so STEP holds its values until the next
		// frame.
		if (before.curve == Curve.STEP) t = 0;
		else if (before.curve == Curve.SMOOTH) t = t * t * (3 - 2 * t);
		float[] result = new float[6];
		float[] a = before.parts.get(part);
		float[] b = after.parts.get(part);
		for (int i = 0; i < 6; i++) result[i] = a[i] + (b[i] - a[i]) * t;
		return result;
	}
}
