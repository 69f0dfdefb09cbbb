/*
 * Lets the optional Immersive Melodies mod pose a DNPC's head and arms while it plays an
 * instrument, and tracks which of that mod's progress and sound objects belong to DNPCs. ready
 * binds the needed classes and methods by reflection once and keeps them in static fields. apply
 * then advances the NPC's melody progress, wraps the HumanoidModel in a proxy of the mod's
 * ModelAccessor interface and lets the held item's animator set the angles. own/controlled and
 * note/valid keep weak maps from the mod's timing and sound objects back to the DNPC, so callers
 * can ask whether a DNPC still drives them.
 */
package net.lorvifen.npc.client;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.compat.ImmersiveMelodiesBridge;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Optional Immersive Melodies instrument pose adapter, bound through reflection. */
public final class NpcMusicClient {
    /**
     * checked means a binding attempt has happened, ready means every lookup succeeded, and warned
     * keeps the failure log from repeating.
     */
    private static boolean checked;
    private static boolean ready;
    private static boolean warned;
    private static Class<?> accessorType;
    private static Object manager;
    private static Method progress;
    private static Method visualTick;
    private static Method animator;
    private static Method setAngles;

    /**
     * session stores the DNPC's music session number at the time the sound started, so sounds from
     * later sessions can be told apart.
     */
    private record Note(WeakReference<LorvifenNpcEntity> npc, int session) {}

    /**
     * Synchronized maps with weak keys: an entry disappears when the mod's sound or timing object
     * is collected, and the WeakReference values do not keep the DNPC alive.
     */
    private static final Map<Object, Note> NOTES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, WeakReference<LorvifenNpcEntity>> OWNERS = Collections.synchronizedMap(new WeakHashMap<>());

    private NpcMusicClient() {}

    private static boolean ready() {
        // When the mod is absent, checked stays false and nothing is looked up.
        if (!ImmersiveMelodiesBridge.installed()) return false;
        // Binding is attempted once. A failure leaves ready false for the rest of the run, with no
        // retry.
        if (!checked) {
            checked = true;
            try {
                accessorType = Class.forName("immersive_melodies.client.animation.accessors.ModelAccessor");
                Class<?> progressType = Class.forName("immersive_melodies.client.MelodyProgress");
                Class<?> managers = Class.forName("immersive_melodies.client.MelodyProgressManager");
                manager = managers.getField("INSTANCE").get(null);
                progress = managers.getMethod("getProgress", Entity.class);
                visualTick = progressType.getMethod("visualTick", float.class);
                animator = Class.forName("immersive_melodies.client.animation.ItemAnimators").getMethod("get", Identifier.class);
                setAngles = Class.forName("immersive_melodies.client.animation.animators.Animator")
                        .getMethod("setAngles", accessorType, progressType, float.class);
                ready = true;
            } catch (ReflectiveOperationException | LinkageError e) {
                failure(e);
            }
        }
        return ready;
    }

    /**
     * Also called from apply, so a reflective error during a pose turns the adapter off for all
     * later calls too.
     */
    private static void failure(Throwable error) {
        ready = false;
        if (!warned) {
            warned = true;
            LorvifenNpc.LOGGER.warn("Immersive Melodies pose adapter unavailable", error);
        }
    }

    public static boolean apply(LorvifenNpcEntity npc, HumanoidModel<?> root, float partial) {
        // musicState 1 selects the main hand; any other non-zero value selects the off hand.
        if (!npc.musicManaged() || npc.musicState() == 0 || !npc.isAlive() || npc.isSleeping() || !ready()) return false;
        ItemStack stack = npc.musicState() == 1 ? npc.getMainHandItem() : npc.getOffhandItem();
        if (!ImmersiveMelodiesBridge.playing(stack)) return false;
        try {
            Object timing = progress.invoke(manager, npc);
            // Time is the NPC's tick count plus the frame fraction. For example, tick 200 at
            // partial 0.25 gives 200.25, and the same value goes to both visualTick and setAngles.
            float time = npc.tickCount + partial;
            visualTick.invoke(timing, time);
            Object accessor = Proxy.newProxyInstance(accessorType.getClassLoader(), new Class[]{accessorType}, (proxy, method, args) -> switch (method.getName()) {
                case "getEntity" -> npc;
                case "getHead" -> Optional.of(root.head);
                case "getHat" -> Optional.of(root.hat);
                case "getLeftArm" -> Optional.of(root.leftArm);
                case "getRightArm" -> Optional.of(root.rightArm);
                // True exactly when the instrument is in the left hand: main hand with a left main
                // arm, or off hand with a right main arm.
                case "flipHands" -> (npc.musicState() == 1) == (npc.getMainArm() == HumanoidArm.LEFT);
                case "isLeftHanded" -> npc.getMainArm() == HumanoidArm.LEFT;
                case "toString" -> "DNPC instrument pose";
                // Identity-based hashCode and equals let the proxy behave consistently as a map
                // key.
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                // Default interface methods run their own bodies; any other unlisted method
                // returns null.
                default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args == null ? new Object[0] : args) : null;
            });
            // The animator is looked up by the held item's registry id.
            setAngles.invoke(animator.invoke(null, BuiltInRegistries.ITEM.getKey(stack.getItem())), accessor, timing, time);
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            failure(e);
            return false;
        }
    }

    /**
     * True only when the accessor's getEntity returns a DNPC whose music is managed. An accessor
     * without that method, or one whose call throws, gives false.
     */
    public static boolean managedAccessor(Object accessor) {
        try {
            return accessor.getClass().getMethod("getEntity").invoke(accessor) instanceof LorvifenNpcEntity npc && npc.musicManaged();
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    public static void own(Entity entity, Object timing) {
        if (entity instanceof LorvifenNpcEntity npc) OWNERS.put(timing, new WeakReference<>(npc));
    }

    /**
     * An unregistered timing object, or one whose DNPC has been collected, counts as not
     * controlled.
     */
    public static boolean controlled(Object timing) {
        WeakReference<LorvifenNpcEntity> ref = OWNERS.get(timing);
        return ref != null && ref.get() != null && ref.get().musicManaged();
    }

    public static void note(Entity entity, Object sound) {
        if (entity instanceof LorvifenNpcEntity npc && npc.musicManaged()) NOTES.put(sound, new Note(new WeakReference<>(npc), npc.musicSession()));
    }

    /**
     * A sound that was never noted is valid. A noted one stays valid only while its DNPC is
     * present, alive, still playing and on the same session, so starting a new session invalidates
     * sounds from the old one.
     */
    public static boolean valid(Object sound) {
        Note note = NOTES.get(sound);
        if (note == null) return true;
        LorvifenNpcEntity npc = note.npc.get();
        return npc != null && !npc.isRemoved() && npc.isAlive() && npc.musicState() != 0 && npc.musicSession() == note.session;
    }
}
