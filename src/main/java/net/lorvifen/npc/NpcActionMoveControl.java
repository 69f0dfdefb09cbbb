/*
 * Move control that remembers which token object set the current target. Ordinary
 * setWantedPosition or strafe calls drop the owner and bump externalRevision, so a token holder
 * can tell it was overridden. wanted() claims the control, clear() releases it and stops the mob,
 * and forget() releases it without stopping.
 */
package net.lorvifen.npc;

import java.util.Objects;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

public final class NpcActionMoveControl extends MoveControl {
	private Object owner;
	private long externalRevision;

	public NpcActionMoveControl(Mob mob) {
		super(mob);
	}

	@Override
	public void setWantedPosition(double x, double y, double z, double speed) {
		owner = null;
		externalRevision++;
		super.setWantedPosition(x, y, z, speed);
	}

	@Override
	public void strafe(float forward, float sideways) {
		owner = null;
		externalRevision++;
		super.strafe(forward, sideways);
	}

	long externalRevision() {
		return externalRevision;
	}

	boolean ownedBy(Object token) {
		return token != null && owner == token;
	}

	boolean canClaim(Object token) {
		// A token may claim if it already owns the control, or if nobody owns it and the mob is
		// idle (operation WAIT).
		return token != null && (owner == token || (owner == null && operation == Operation.WAIT));
	}

	void wanted(Object token, double x, double y, double z, double speed) {
		Objects.requireNonNull(token);
		// Calls the super method directly so that the override does not clear the owner or bump
		// the revision.
		super.setWantedPosition(x, y, z, speed);
		owner = token;
	}

	void clear(Object token) {
		if (token == null || owner != token) return;
		owner = null;
		// Stopping means resetting operation to WAIT and zeroing the sideways and forward inputs.
		operation = Operation.WAIT;
		mob.setXxa(0);
		mob.setZza(0);
	}

	/**
	 * Drops ownership but leaves the current movement running.
	 */
	void forget(Object token) {
		if (token != null && owner == token) owner = null;
	}
}
