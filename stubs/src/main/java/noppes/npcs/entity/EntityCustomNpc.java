// Stand-in for CustomNPCs (outside code, not part of this mod): only what the mod calls.
package noppes.npcs.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A CustomNPCs NPC: its look, its AI settings and its model data. */
public class EntityCustomNpc extends PathfinderMob {
    public final Display display = new Display();
    public final Ai ais = new Ai();
    public final ModelData modelData = new ModelData();
    public int currentAnimation;

    public EntityCustomNpc(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static final class Display {
        public int skinType, showName, size = 5;
        public String skinTexture = "";
        public final float[][] modelScales = new float[6][];

        public void setSkinTexture(String texture) { skinTexture = texture; }
        public void setShowName(int mode) { showName = mode; }
        public void setSize(int value) { size = value; }
        public void setModelScale(int part, float x, float y, float z) { modelScales[part] = new float[] {x, y, z}; }

        /** Reads the look from an NPC's saved tag. */
        public void readToNBT(CompoundTag tag) {
            skinType = tag.getIntOr("UsingSkinUrl", skinType);
            skinTexture = tag.getStringOr("Texture", skinTexture);
            size = tag.getIntOr("Size", size);
        }
    }

    public static final class Ai {
        public float bodyOffsetX, bodyOffsetY, bodyOffsetZ;
        public int walkingSpeed = 4;

        public void setWalkingSpeed(int speed) { walkingSpeed = speed; }
    }

    public static final class ModelData {
        public CompoundTag tag = new CompoundTag();

        public void load(CompoundTag data) { tag = data.copy(); }
    }
}
