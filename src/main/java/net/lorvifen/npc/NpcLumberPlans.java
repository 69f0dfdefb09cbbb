/*
 * Keeps this NPC's record of trees being felled. Each record is keyed by work site id, dimension
 * and base position, and lists log positions with their block states as text. begin finds or
 * creates a record, add and remove adjust its logs, and due selects the records whose retry time
 * has passed. wake clears retry times near a position, retain drops records for work sites no
 * longer referenced, and save and load convert the whole set to and from JSON.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcLumberRecovery;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

final class NpcLumberPlans {
   private NpcLumberRecovery data = new NpcLumberRecovery();
   /**
    * Builds the registry key followed by the properties sorted by name, so the text is stable, for
    * example "minecraft:oak_log{axis=y}".
    */
   static String state(BlockState s) {
      java.util.TreeMap<String,String> values = new java.util.TreeMap<>();
      for (Property<?> p : s.getProperties()) values.put(p.getName(), value(s, p));
      return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(s.getBlock()) + values.toString();
   }
   /**
    * The type parameter ties the property to its own value type, so getName can format the value.
    */
   private static <T extends Comparable<T>> String value(BlockState s, Property<T> p) { return p.getName(s.getValue(p)); }
   boolean full(){ return data.trees.size() >= NpcLumberRecovery.MAX_TREES; }
   NpcLumberRecovery.Tree begin(LorvifenNpcEntity npc, NpcDayCycle.Entry w, BlockPos base, Block type, java.util.Map<BlockPos,BlockState> states, java.util.Collection<BlockPos> logs){
      // An existing record for the same work site, dimension and exact base position absorbs the
      // new logs and is returned, even when the store is full.
      NpcLumberRecovery.Tree old = data.trees.stream().filter(t -> t.action.equals(w.workSite.id) && t.dimension.equals(npc.level().dimension().identifier().toString()) && t.x==base.getX() && t.y==base.getY() && t.z==base.getZ()).findFirst().orElse(null);
      if (old != null) { for (BlockPos p : logs) add(old, p, states.get(p)); return old; }
      // New records are only made below MAX_TREES; null means the tree is not tracked.
      if (full()) return null;
      NpcLumberRecovery.Tree t = new NpcLumberRecovery.Tree();
      t.action = w.workSite.id; t.dimension = npc.level().dimension().identifier().toString(); t.species = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(type).toString(); t.x=base.getX(); t.y=base.getY(); t.z=base.getZ();
      for (BlockPos p : logs) t.logs.add(new NpcLumberRecovery.Log(p.getX(), p.getY(), p.getZ(), state(states.get(p))));
      // A tree with no logs is never stored.
      if (t.logs.isEmpty()) return null;
      data.trees.add(t); return t;
   }
   /**
    * Does nothing for a null tree or one already holding 128 logs, and skips a position that is
    * already listed.
    */
   void add(NpcLumberRecovery.Tree t, BlockPos p, BlockState s){ if (t == null || t.logs.size() >= 128) return; if (t.logs.stream().noneMatch(l -> l.x==p.getX() && l.y==p.getY() && l.z==p.getZ())) t.logs.add(new NpcLumberRecovery.Log(p.getX(), p.getY(), p.getZ(), state(s))); }
   /**
    * Removing the last log drops the whole tree record.
    */
   void remove(NpcLumberRecovery.Tree t, BlockPos p){ if (t == null) return; t.logs.removeIf(l -> l.x==p.getX() && l.y==p.getY() && l.z==p.getZ()); if (t.logs.isEmpty()) data.trees.remove(t); }
   java.util.List<NpcLumberRecovery.Tree> due(LorvifenNpcEntity npc, NpcDayCycle.Entry w){ return data.trees.stream().filter(t -> t.action.equals(w.workSite.id) && t.dimension.equals(npc.level().dimension().identifier().toString()) && t.retryAt <= npc.level().getGameTime()).toList(); }
   /**
    * A retryAt of 0 makes every tree with a log within 5 blocks of the position due at once.
    */
   void wake(BlockPos p){ for (NpcLumberRecovery.Tree t : data.trees) if (t.logs.stream().anyMatch(l -> new BlockPos(l.x,l.y,l.z).distSqr(p) <= 25.0)) t.retryAt = 0; }
   /**
    * Live ids are each entry's work site, each nested action's work site, and the employment id
    * when it is not blank.
    */
   void retain(NpcDayCycle c, String employment){ java.util.HashSet<String> live = new java.util.HashSet<>(); for (NpcDayCycle.Entry e : c.entries) { live.add(e.workSite.id); for (NpcDayCycle.Entry a : e.actions) live.add(a.workSite.id); } if (employment != null && !employment.isBlank()) live.add(employment); data.retain(live); }
   String save(){ data.validate(); return NpcSettings.GSON.toJson(data); }
   /**
    * Unreadable data leaves an empty store and logs a warning. Null JSON also yields an empty
    * store, and every loaded tree becomes due immediately.
    */
   void load(net.minecraft.nbt.CompoundTag tag){ try { NpcLumberRecovery loaded = NpcSettings.GSON.fromJson(NpcCookingNbt.read(tag, "LorvifenNpcLumberPlans"), NpcLumberRecovery.class); if (loaded == null) loaded = new NpcLumberRecovery(); loaded.validate(); for (NpcLumberRecovery.Tree t : loaded.trees) t.retryAt = 0; data = loaded; } catch (RuntimeException e) { data = new NpcLumberRecovery(); LorvifenNpc.LOGGER.warn("Invalid lumber recovery data; native blocks and inventory retained", e); } }
}
