// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.input.KeyEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** A key press, release or repeat (action) on the game window. */
    public static class Key extends InputEvent {
        private final KeyEvent key;
        private final int action;

        public Key(KeyEvent key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() { return key.key(); }
        public int getAction() { return action; }
        public int getModifiers() { return key.modifiers(); }
    }

    /** The attack or use key was pressed; cancelling stops the action, setSwingHand(false) the swing. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final boolean attack;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(boolean attack) { this.attack = attack; }

        public boolean isAttack() { return attack; }
        /**
         * Anything not an attack counts as use here; NeoForge also has pick-block triggers, for
         * which both are false.
         */
        public boolean isUseItem() { return !attack; }
        public void setSwingHand(boolean swing) { swingHand = swing; }
    }
}
