/*
 * Gathers the body digests an actor policy state still points at: its own non-empty body digest,
 * plus the prepared body digest when its execution is a RESTORE_PENDING transition. Order is
 * insertion order and the set is read-only.
 */
package net.lorvifen.npc.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Collects the body digests still referenced by an actor policy root. */
public final class NpcTrainColdBodyReferences {
    private NpcTrainColdBodyReferences() {}

    public static Set<String> of(NpcActorAuthorityPolicy.State root) {
        if (root == null) return Set.of();
        var result = new LinkedHashSet<String>();
        if (!root.bodyDigest().isEmpty()) result.add(root.bodyDigest());
        // Only execution text with the CT1 prefix is decoded; any other text adds nothing.
        if (root.execution().startsWith("CT1|")) {
            var value = NpcTrainColdTransition.decode(root.execution());
            if (value.kind() == NpcTrainColdTransition.Kind.RESTORE_PENDING) {
                result.add(value.preparedBodyDigest());
            }
        }
        return Collections.unmodifiableSet(result);
    }
}
