/*
 * Remembers, for each 64-character lowercase hex definition, the highest occurrence of a finished
 * music run, in a public list capped at MAX_DEFINITIONS. The other methods validate the list
 * first. remember records completed runs, and completed answers whether an occurrence is covered.
 * migrateReference copies a remembered occurrence to a new definition, and retainDefinitions drops
 * entries that are not in a given set.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Bounded, per-definition memory of the latest completed occurrence. */
public final class NpcMusicCompletion {
    public static final int MAX_DEFINITIONS = 256;

    public record Done(String definition, long occurrence) {
        public Done {
            if (definition == null || !definition.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("music_completion_definition");
            }
        }
    }

    public List<Done> entries = new ArrayList<>();

    /**
     * Duplicate definitions, null entries or more than 256 entries fail here.
     */
    public void validate() {
        if (entries == null || entries.size() > MAX_DEFINITIONS) {
            throw new IllegalArgumentException("music_completion_capacity");
        }
        Set<String> definitions = new HashSet<>();
        for (Done entry : entries) {
            if (entry == null || entry.definition == null
                    || !entry.definition.matches("[a-f0-9]{64}") || !definitions.add(entry.definition)) {
                throw new IllegalArgumentException("music_completion_entry");
            }
        }
    }

    /** An occurrence counts as completed if it is not later than the remembered one. */
    public boolean completed(String definition, long occurrence) {
        validate();
        for (Done entry : entries) {
            if (entry.definition.equals(definition)) {
                // Only the first matching entry counts: with 5 remembered, occurrences 5 and below
                // are completed and 6 is not. Unknown definitions are never completed.
                return occurrence <= entry.occurrence;
            }
        }
        return false;
    }

    public void remember(NpcMusicSession.Run run) {
        validate();
        if (!run.complete()) {
            throw new IllegalArgumentException("music_completion_unfinished");
        }
        String definition = run.binding().definition();
        long occurrence = run.binding().occurrence();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).definition.equals(definition)) {
                // Older or equal occurrences leave the entry as it is, so the remembered value
                // never decreases.
                if (occurrence > entries.get(i).occurrence) {
                    entries.set(i, new Done(definition, occurrence));
                }
                return;
            }
        }
        // A full list throws IllegalStateException rather than evicting an entry.
        if (entries.size() == MAX_DEFINITIONS) {
            throw new IllegalStateException("music_completion_capacity");
        }
        entries.add(new Done(definition, occurrence));
    }

    /** Carries the completion of a replaced definition over to its new definition. */
    public void migrateReference(String previousDefinition, String newDefinition) {
        validate();
        // Validates the new definition.
        new Done(newDefinition, 0L);
        Done previous = null;
        int newIndex = -1;
        for (int i = 0; i < entries.size(); i++) {
            Done entry = entries.get(i);
            if (entry.definition.equals(previousDefinition)) {
                previous = entry;
            }
            if (entry.definition.equals(newDefinition)) {
                newIndex = i;
            }
        }
        // Nothing happens when the previous definition is unknown or equals the new one. The
        // previous entry is kept either way.
        if (previous == null || previousDefinition.equals(newDefinition)) {
            return;
        }
        if (newIndex >= 0) {
            // An existing entry for the new definition is only raised: 3 there and 7 for the
            // previous definition gives 7, while 9 stays 9.
            if (entries.get(newIndex).occurrence < previous.occurrence) {
                entries.set(newIndex, new Done(newDefinition, previous.occurrence));
            }
        } else {
            if (entries.size() == MAX_DEFINITIONS) {
                throw new IllegalStateException("music_completion_capacity");
            }
            entries.add(new Done(newDefinition, previous.occurrence));
        }
    }

    public void retainDefinitions(Set<String> retained) {
        validate();
        // The whole set is checked before any entry is removed, so a bad set leaves the list
        // untouched.
        if (retained == null || retained.size() > MAX_DEFINITIONS) {
            throw new IllegalArgumentException("music_definition_set");
        }
        for (String definition : retained) {
            if (definition == null || !definition.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("music_definition_set");
            }
        }
        entries.removeIf(entry -> !retained.contains(entry.definition));
    }
}
