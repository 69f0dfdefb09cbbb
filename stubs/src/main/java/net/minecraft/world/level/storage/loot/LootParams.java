// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

// What a loot roll is given: the level, the kind of roll, its values and luck.
public record LootParams(Level level, LootContextParamSet set, Map<LootContextParam<?>, Object> values, float luck) {
    public static class Builder {
        private final Level level;
        private final Map<LootContextParam<?>, Object> values = new HashMap<>();
        private float luck;

        public Builder(Level level) { this.level = level; }
        public <T> Builder withParameter(LootContextParam<T> key, T value) { values.put(key, value); return this; }
        public Builder withLuck(float luck) { this.luck = luck; return this; }
        /**
         * Unlike Minecraft, parameters the set requires aren't checked, so a missing one isn't
         * caught.
         */
        public LootParams create(LootContextParamSet set) { return new LootParams(level, set, values, luck); }
    }
}
