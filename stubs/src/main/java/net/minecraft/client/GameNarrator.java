// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Keeps what it was asked to say; speaks nothing. */
public class GameNarrator {
    public final List<Component> said = new ArrayList<>();

    public void saySystemNow(Component message) { said.add(message); }
}
