/*
 * Holds pending cooking deliveries and a quarantine flag; present reports whether either holds
 * anything, and validate checks the bounds and then each target point.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;

public final class NpcCookingCargo {
    public boolean quarantined;
    public List<Delivery> deliveries = new ArrayList<>();

    public boolean present() {
        // Unlike validate, this does not guard against a null list.
        return quarantined || !deliveries.isEmpty();
    }

    public void validate() {
        // The limits are at most 32 deliveries, a stack string of up to 16384 characters, a job of
        // up to 64, and a count from 0 to 4096. A count of zero passes.
        if (deliveries == null || deliveries.size() > 32) {
            throw new IllegalArgumentException("cooking_cargo");
        }
        for (Delivery delivery : deliveries) {
            if (delivery == null || delivery.stack == null || delivery.stack.length() > 16384
                    || delivery.job == null || delivery.job.length() > 64
                    || delivery.count < 0 || delivery.count > 4096 || delivery.target == null) {
                throw new IllegalArgumentException("cooking_cargo");
            }
            delivery.target.validate();
        }
    }

    public static final class Delivery {
        public String stack = "";
        public String job = "";
        public int count;
        public NpcCookingSettings.Point target = new NpcCookingSettings.Point();
    }
}
