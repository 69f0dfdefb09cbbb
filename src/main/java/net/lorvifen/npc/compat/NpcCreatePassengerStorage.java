/*
 * Edits, on the server thread, the live map of serialised passenger tags that a carriage holds in
 * a private field, keyed by seat index. replace, publishCanonical and remove share one path:
 * locate the carriage model with NpcCreateTrainAccess.find, read the map through map(), check a
 * guard, call markTracksDirty on the manager, then write. Any failure after the thread check comes
 * back as false rather than an exception. reload is the exception to this: it calls
 * updatePassengerLoadout on the given object and lets failures propagate.
 */
package net.lorvifen.npc.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

import net.lorvifen.npc.NpcCreateNaturalSource;
import net.lorvifen.npc.NpcNbt;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class NpcCreatePassengerStorage {
    private NpcCreatePassengerStorage() {}
    /**
     * Caches, per carriage class, a getter for the private field serialisedPassengers;
     * privateLookupIn is needed because the field is not public. A lookup failure surfaces from
     * ClassValue.get as IllegalStateException, which the callers' catch blocks turn into false.
     */
    private static final ClassValue<MethodHandle> MAP=new ClassValue<>(){protected MethodHandle computeValue(Class<?> type){try{return MethodHandles.privateLookupIn(type,MethodHandles.lookup()).findGetter(type,"serialisedPassengers",Map.class);}catch(ReflectiveOperationException error){throw new IllegalStateException("passenger_slot_access",error);}}};
    /**
     * publicLookup only resolves public methods, so markTracksDirty must be a public no-argument
     * void method on the manager class; RELOAD below follows the same rule for
     * updatePassengerLoadout.
     */
    private static final ClassValue<MethodHandle> DIRTY=new ClassValue<>(){protected MethodHandle computeValue(Class<?> type){try{return MethodHandles.publicLookup().findVirtual(type,"markTracksDirty",MethodType.methodType(void.class));}catch(ReflectiveOperationException error){throw new IllegalStateException("passenger_dirty_access",error);}}};
    private static final ClassValue<MethodHandle> RELOAD=new ClassValue<>(){protected MethodHandle computeValue(Class<?> type){try{return MethodHandles.publicLookup().findVirtual(type,"updatePassengerLoadout",MethodType.methodType(void.class));}catch(ReflectiveOperationException error){throw new IllegalStateException("passenger_reload_access",error);}}};

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> map(NpcCreateTrainAccess.Model model) throws Throwable {
        // The getter yields the field's own map reference, so the put and remove calls below
        // change the carriage's state directly.
        Map<Object, Object> value=(Map<Object, Object>)MAP.get(model.carriage().getClass()).invoke(model.carriage());
        // A missing map or one above 4096 entries is rejected; callers catch this and report
        // false.
        if(value==null||value.size()>4096) throw new IllegalArgumentException("passenger_slot_capacity");
        return value;
    }
    /**
     * Compare-and-swap by identity: the stored tag must be the very object passed as expected, so
     * an equal but distinct tag fails. Dirty marking runs before the put, so if it throws the map
     * is left unchanged.
     */
    public static boolean replace(MinecraftServer server,NpcCreatePassengerPolicy.Seat reference,CompoundTag expected,CompoundTag replacement){
        // This check sits outside the try, so calling from another thread throws instead of
        // returning false.
        if(!server.isSameThread()) throw new IllegalStateException("passenger_server_thread");
        if(expected==null||replacement==null) return false;
        try{NpcCreateTrainAccess.Model target=NpcCreateTrainAccess.find(server,reference);if(target==null) return false;Map<Object,Object> table=map(target);if(table.get(reference.index())!=expected) return false;DIRTY.get(target.manager().getClass()).invoke(target.manager());table.put(reference.index(),replacement);return true;}
        catch(RuntimeException|LinkageError unavailable){return false;}catch(Throwable unavailable){return false;}
    }
    /**
     * Inserts only into an empty seat. containsKey counts a key mapped to null as occupied. The
     * seat must also be uncontested for the UUID read from the source tag's "UUID" entry.
     */
    public static boolean publishCanonical(MinecraftServer server,NpcCreatePassengerPolicy.Seat reference,CompoundTag source){
        if(!server.isSameThread()) throw new IllegalStateException("passenger_server_thread");
        // Publication is refused before any reflective access when NpcCreateNaturalSource
        // disallows it.
        if(!NpcCreateNaturalSource.publicationAllowed(server,reference,source)) return false;
        try{NpcCreateTrainAccess.Model target=NpcCreateTrainAccess.find(server,reference);if(target==null) return false;Map<Object,Object> table=map(target);if(table.containsKey(reference.index())||!NpcCreateTrainAccess.seatUncontested(target,reference.index(),NpcNbt.uuid(source,"UUID"))) return false;DIRTY.get(target.manager().getClass()).invoke(target.manager());table.put(reference.index(),source);return true;}
        catch(Throwable unavailable){return false;}
    }
    /**
     * Uses the same identity guard as replace, so only the caller holding the current tag object
     * can remove it.
     */
    public static boolean remove(MinecraftServer server,NpcCreatePassengerPolicy.Seat reference,CompoundTag expected){
        if(!server.isSameThread()) throw new IllegalStateException("passenger_server_thread");
        if(expected==null) return false;
        try{NpcCreateTrainAccess.Model target=NpcCreateTrainAccess.find(server,reference);if(target==null) return false;Map<Object,Object> table=map(target);if(table.get(reference.index())!=expected) return false;DIRTY.get(target.manager().getClass()).invoke(target.manager());table.remove(reference.index());return true;}
        catch(Throwable unavailable){return false;}
    }
    public static void reload(MinecraftServer server,Object borrowed){
        if(!server.isSameThread()) throw new IllegalStateException("passenger_server_thread");
        // Objects that NpcCreateTrainAccess.parent cannot place in this server are ignored
        // silently.
        if(NpcCreateTrainAccess.parent(server,borrowed)==null) return;
        // Unchecked failures are rethrown as they are; checked throwables from invoke are wrapped
        // so the method needs no throws clause.
        try{RELOAD.get(borrowed.getClass()).invoke(borrowed);}catch(RuntimeException|Error nativeFailure){throw nativeFailure;}catch(Throwable nativeFailure){throw new IllegalStateException("passenger_native_reload",nativeFailure);}
    }
}
