/*
 * Stops an NPC's native schedule behaviour by releasing its goals, music, navigation and activity.
 * This happens at once, except when the NPC does not own its AI and its navigation is an
 * NpcActionNavigation; then the release is handed to retainExternalPath as a callback.
 */
package net.lorvifen.npc;

import net.minecraft.world.entity.LivingEntity;

public final class NpcScheduleLifecycle {
	private NpcScheduleLifecycle() {
	}

	public static void suspend(LorvifenNpcEntity npc) {
		if (!npc.ownsAi() && npc.getNavigation() instanceof NpcActionNavigation navigation) {
			navigation.retainExternalPath(() -> releaseNative(npc));
			return;
		}
		releaseNative(npc);
	}

	private static void releaseNative(LorvifenNpcEntity npc) {
		// Captured before goals are suspended, so that a target that is still alive is set again
		// afterwards.
		LivingEntity target = npc.getTarget();
		NpcAiGoals.suspend(npc);
		if (target != null && target.isAlive()) {
			npc.setTarget(target);
		}
		npc.music().pause(npc);
		npc.getNavigation().stop();
		npc.activity("");
	}
}
