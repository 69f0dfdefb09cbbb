/*
 * A journal of kinetic work runs keyed by id, kept in insertion order, capped at 256 entries, with
 * one id marked active. begin resumes, replaces or creates a run; when the journal is full it
 * evicts the oldest settled run. validate bounds the whole journal and each run.
 */
package net.lorvifen.npc.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NpcKineticWorkState {

    /**
     * Per-run progress: target, origin and retreat points, elapsed ticks, finished repetitions,
     * and flags for pending or uncertain outcomes.
     */
    public static final class Run {
        public String signature = "";
        public String dimension = "";
        public String block = "";
        public String nativeAction = "";
        public long occurrence;
        public long readyAt;
        public int x;
        public int y;
        public int z;
        public int elapsed;
        public int finished;
        public int interval = 20;
        public int originX;
        public int originY;
        public int originZ;
        public int retreatX;
        public int retreatY;
        public int retreatZ;
        public boolean pending;
        public boolean completed;
        public boolean originSet;
        public boolean returned;
        public boolean retreatSet;
        public boolean uncertain;

        /**
         * Native action and retreat problems get their own messages first; every other bound
         * reports kinetic_run. The cap of 64 on finished matches the repetition maximum in the
         * settings.
         */
        public void validate() {
            if (nativeAction == null || nativeAction.length() > 1024
                    || Math.abs((long) retreatX) > 30_000_000
                    || Math.abs((long) retreatZ) > 30_000_000 || retreatY < -2048
                    || retreatY > 2048) {
                throw new IllegalArgumentException(nativeAction == null
                        || nativeAction.length() > 1024 ? "kinetic_native_action" : "kinetic_retreat");
            }
            if (signature == null || signature.length() > 1024 || dimension == null
                    || dimension.length() > 128 || block == null || block.length() > 128
                    || readyAt < 0 || interval < 4 || interval > 1_200
                    || Math.abs((long) originX) > 30_000_000
                    || Math.abs((long) originZ) > 30_000_000 || originY < -2048
                    || originY > 2048 || elapsed < 0 || elapsed > 24_000 || finished < 0
                    || finished > 64 || Math.abs((long) x) > 30_000_000
                    || Math.abs((long) z) > 30_000_000 || y < -2048 || y > 2048) {
                throw new IllegalArgumentException("kinetic_run");
            }
        }
    }

    public String active = "";
    public Map<String, Run> runs = new LinkedHashMap<>();

    public Run begin(String id, long occurrence, String signature, String dimension,
                     int x, int y, int z) {
        Run current = runs.get(id);
        // A pending or uncertain run is resumed as it is, even if the occurrence or signature
        // differs, so unresolved work is not replaced.
        if (current != null && (current.uncertain || current.pending)) {
            active = id;
            return current;
        }
        if (current == null || current.occurrence != occurrence
                || !current.signature.equals(signature)) {
            // Replacing an existing id needs no eviction. Otherwise the first entry in insertion
            // order wins if it is not active, is completed, is neither pending nor uncertain, and
            // has a different occurrence. If none qualifies, begin returns null and the active id
            // is left unchanged.
            if (runs.size() >= 256 && !runs.containsKey(id)) {
                String retired = null;
                for (Map.Entry<String, Run> row : runs.entrySet()) {
                    if (!row.getKey().equals(active) && row.getValue().completed
                            && !row.getValue().pending && !row.getValue().uncertain
                            && row.getValue().occurrence != occurrence) {
                        retired = row.getKey();
                        break;
                    }
                }
                if (retired == null) {
                    return null;
                }
                runs.remove(retired);
            }
            // A replaced run starts from defaults, so the earlier run's elapsed time, finished
            // count and flags are discarded.
            current = new Run();
            current.occurrence = occurrence;
            current.signature = signature;
            current.dimension = dimension;
            current.x = x;
            current.y = y;
            current.z = z;
            runs.put(id, current);
        }
        active = id;
        return current;
    }

    public void validate() {
        // Each Run must also pass its own validate; the first failing entry stops the check.
        if (active == null || active.length() > 128 || runs == null || runs.size() > 256) {
            throw new IllegalArgumentException("kinetic_journal");
        }
        for (Map.Entry<String, Run> entry : runs.entrySet()) {
            if (entry.getKey() == null || entry.getKey().length() > 128
                    || entry.getValue() == null) {
                throw new IllegalArgumentException("kinetic_journal_entry");
            }
            entry.getValue().validate();
        }
    }
}
