/*
 * Tracks a 20-tick retry delay per actor after a failed query and limits warnings to one per 200
 * ticks across all actors.
 */
package net.lorvifen.npc.core;

import java.util.Map;
import java.util.WeakHashMap;

/** Per-actor futile-query backoff and duplicate diagnostics. */
public final class NpcQueryRecovery<T>{
	private final Map<T,Long>retryAfter=new WeakHashMap<>();
	private long nextWarning=Long.MIN_VALUE;
	/**
	 * A retry more than 20 ticks ahead means the clock went back, so it is ignored.
	 */
	public boolean ready(T actor,long now){var retry=retryAfter.get(actor);return retry==null||now>=retry||retry-now>20;}
	public void success(T actor){retryAfter.remove(actor);}
	public boolean failed(T actor,long now){
		retryAfter.put(actor,now+20);if(nextWarning!=Long.MIN_VALUE&&now<nextWarning&&nextWarning-now<=200)return false;
		nextWarning=now+200;return true;
	}
}
