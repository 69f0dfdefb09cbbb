/*
 * Runs an NPC melee swing and hit, then may add extra knockback on top of it. NpcMeleeKnockback
 * computes the strength from the base value and from whether an optional companion mod claims the
 * NPC. That mod is queried reflectively through methods resolved once, when the nested holder
 * class is first used. The knockback's velocity change is then reshaped per axis, and any sync
 * request pending before the knockback is preserved.
 */
package net.lorvifen.npc;

import java.lang.reflect.Method;

import net.lorvifen.npc.core.NpcMeleeKnockback;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

final class NpcMeleeAttack {
   private static final class Battleworks {
      private static final boolean INSTALLED =
              ModList.get().isLoaded("lorvifen_battleworks");
      private static final Method EXPLICIT = resolve(
              "net.lorvifen.cnpcirons.battleworks.BattleworkStore", "hasExplicit");
      private static final Method LEGACY = resolve(
              "net.lorvifen.cnpcirons.MobProfileStore", "isManagedFast");
      private static boolean warned;

      /**
       * Returns null when the mod is absent or the class or method cannot be found. Passing false
       * avoids running the owner class's static initialiser during lookup.
       */
      private static Method resolve(String owner, String method) {
         if (!INSTALLED) return null;
         try { return Class.forName(owner, false,
                 NpcMeleeAttack.class.getClassLoader())
                 .getMethod(method, LivingEntity.class); }
         catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
         }
      }

      // When the mod is present but cannot be queried, treat the NPC as assigned.
      private static boolean assigned(LorvifenNpcEntity npc) {
         // Without the mod installed, the NPC is never treated as assigned.
         if (!INSTALLED) return false;
         try {
            if (EXPLICIT == null || LEGACY == null) return true;
            return Boolean.TRUE.equals(EXPLICIT.invoke(null, npc))
                    || Boolean.TRUE.equals(LEGACY.invoke(null, npc));
         } catch (ReflectiveOperationException | LinkageError unavailable) {
            // The failure is logged only once per run; later failures still return true silently.
            if (!warned) {
               warned = true;
               LorvifenNpc.LOGGER.warn("BattleWorks binding query failed; suppressing "
                       + "DNPC extra melee knockback", unavailable);
            }
            return true;
         }
      }
   }

   private NpcMeleeAttack() {}

   static void attack(LorvifenNpcEntity npc, LivingEntity target, double baseKnockback) {
      if (!npc.ownsAi()) return;
      npc.swingForAttack(InteractionHand.MAIN_HAND);
      // The damage source is taken before the hit and reused for the knockback call.
      DamageSource source = npc.getWeaponItem().getDamageSource(npc);
      boolean hit = npc.doHurtTarget((ServerLevel)npc.level(), target);
      // Extra knockback needs a landed hit, a positive base value, and AI ownership that still
      // holds after the hit.
      if (!hit || baseKnockback <= 0.0 || !npc.ownsAi()) return;

      double strength = NpcMeleeKnockback.strength(baseKnockback, hit, true,
              Battleworks.assigned(npc));
      // The negated comparison also rejects a NaN strength.
      if (!(strength > 0.0)) return;

      Vec3 before = target.getDeltaMovement();
      // Track whether knockback itself requested a sync, keeping any earlier pending request.
      boolean pending = target.needsSync;
      target.needsSync = false;
      try {
         target.knockback(strength, npc.getX() - target.getX(),
                 npc.getZ() - target.getZ(), source,
                 (float) npc.getAttributeValue(Attributes.ATTACK_DAMAGE));
         // Velocity is adjusted only when the knockback call itself set needsSync. Each axis is
         // rebuilt from its before and after values, and the vertical axis also depends on whether
         // the target is on the ground.
         if (target.needsSync) {
            Vec3 after = target.getDeltaMovement();
            target.setDeltaMovement(
                    NpcMeleeKnockback.horizontal(before.x, after.x),
                    NpcMeleeKnockback.vertical(before.y, after.y,
                            target.onGround()),
                    NpcMeleeKnockback.horizontal(before.z, after.z)
            );
            target.syncVelocity = true;
         }
      } finally {
         // Restores any request that was pending before needsSync was cleared.
         target.needsSync |= pending;
      }
   }
}
