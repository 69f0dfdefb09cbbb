/*
 * Reads CustomNPCs faction data through reflection. The static block resolves the NPC entity
 * class, the faction controller and the faction id and name fields once; if any lookup fails,
 * entityClass is cleared, which id and catalog treat as the mod being absent. Faction lookup by
 * stored id goes through the controller's instance field and its factions map, feeding both the
 * player attitude check and relation imports.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Optional CustomNPCs faction integration, accessed through reflection.
 */
public final class NpcCustomFactions {
    private static Class<?> entityClass;
    private static Class<?> controllerClass;
    private static Method getFaction;
    private static Field factionId;
    private static Field factionName;

    static {
        try {
            entityClass = Class.forName("noppes.npcs.entity.EntityNPCInterface");
            controllerClass = Class.forName("noppes.npcs.controllers.FactionController");
            getFaction = entityClass.getMethod("getFaction");
            Class<?> type = getFaction.getReturnType();
            factionId = type.getField("id");
            factionName = type.getField("name");
        } catch (ReflectiveOperationException | LinkageError absent) {
            // Only entityClass is cleared; id and catalog check it, while faction checks
            // controllerClass on its own.
            entityClass = null;
        }
    }

    /**
     * Returns the faction's integer id as a string, or null when the mod is absent, the entity is
     * not a CustomNPCs NPC, it has no faction or the reflective call fails.
     */
    public static String id(LivingEntity entity) {
        if (entityClass == null || !entityClass.isInstance(entity)) return null;
        try {
            Object faction = getFaction.invoke(entity);
            return faction == null ? null : String.valueOf(factionId.getInt(faction));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * The stored id must parse as an integer map key; a non-numeric id throws
     * NumberFormatException, which both callers catch as a RuntimeException.
     */
    private static Object faction(String id) throws ReflectiveOperationException {
        if (controllerClass == null) return null;
        Object controller = controllerClass.getField("instance").get(null);
        if (controller == null) return null;
        Object factions = controllerClass.getField("factions").get(controller);
        return factions instanceof Map<?, ?> map
            ? map.get(Integer.parseInt(id)) : null;
    }

    /**
     * Null on the client side and on any failure; friendliness is checked before aggression, so a
     * faction reporting both counts as FRIENDLY.
     */
    public static NpcRelations.Attitude playerAttitude(Player player, String storedId) {
        if (player.level().isClientSide()) return null;
        try {
            Object faction = faction(storedId);
            if (faction == null) return null;
            Class<?> type = faction.getClass();
            if ((Boolean) type.getMethod("isFriendlyToPlayer", Player.class)
                    .invoke(faction, player)) return NpcRelations.Attitude.FRIENDLY;
            if ((Boolean) type.getMethod("isAggressiveToPlayer", Player.class)
                    .invoke(faction, player)) return NpcRelations.Attitude.HOSTILE;
            return NpcRelations.Attitude.NEUTRAL;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    /**
     * Negative ids are clamped to 0 and the group becomes cnpc:<id>. Player attitude compares
     * defaultPoints with the thresholds: with default 500, friendly 1500 and neutral 500 the
     * result is NEUTRAL, since 500 is neither at least 1500 nor below 500.
     */
    public static NpcRelations importRelations(int id, boolean defend, boolean attack) {
        NpcRelations out = new NpcRelations();
        out.customFaction = String.valueOf(Math.max(0, id));
        out.group = "cnpc:" + out.customFaction;
        out.helpFriends = defend;
        out.protectFriends = true;
        out.monsters = NpcRelations.Attitude.NEUTRAL;
        try {
            Object faction = faction(out.customFaction);
            if (faction != null) {
                Class<?> type = faction.getClass();
                int score = type.getField("defaultPoints").getInt(faction);
                int friendly = type.getField("friendlyPoints").getInt(faction);
                int neutral = type.getField("neutralPoints").getInt(faction);
                out.players = score >= friendly ? NpcRelations.Attitude.FRIENDLY
                    : score < neutral ? NpcRelations.Attitude.HOSTILE : NpcRelations.Attitude.NEUTRAL;
                // Attacked factions become HOSTILE only when attack is true, capped at 128
                // entries; a reflection failure part way keeps whatever was set before it.
                if (type.getField("attackFactions").get(faction) instanceof Set<?> hostile) {
                    for (Object target : hostile) {
                        if (attack && out.customNpcFactions.size() < 128) {
                            out.customNpcFactions.put(target.toString(), NpcRelations.Attitude.HOSTILE);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {}
        // Put last so the faction's own id is FRIENDLY even if its attack set named it or the
        // lookup failed.
        out.customNpcFactions.put(out.customFaction, NpcRelations.Attitude.FRIENDLY);
        return out;
    }

    /** Read-only CustomNPCs faction catalog, mapping faction id to faction name. */
    public static JsonObject catalog() {
        // Empty when the mod is absent or the controller has no instance; a failure mid-loop
        // returns the entries added so far.
        JsonObject out = new JsonObject();
        if (entityClass == null) return out;
        try {
            Object controller = controllerClass.getField("instance").get(null);
            if (controller == null) return out;
            Object factions = controllerClass.getField("factions").get(controller);
            if (factions instanceof Map<?, ?> map) {
                for (Object faction : map.values()) {
                    out.addProperty(String.valueOf(factionId.getInt(faction)),
                        String.valueOf(factionName.get(faction)));
                }
            }
        } catch (ReflectiveOperationException | LinkageError absent) {}
        return out;
    }
}
