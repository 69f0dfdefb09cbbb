/*
 * Server-wide greeting settings, used instead of an NPC's own only while enabled and when that NPC
 * inherits them.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.List;

/** Server-wide interaction defaults that NPCs may inherit. */
public final class NpcInteractionDefaults {
    public boolean enabled;
    public boolean messages = true;
    public boolean sounds = true;
    public List<NpcGreeting> greetings = new ArrayList<>();

    public void validate() {
        NpcGreeting.validate(greetings);
    }
}
