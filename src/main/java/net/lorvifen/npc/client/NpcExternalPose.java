/*
 * Hands an NPC's model posing to an optional animation mod through reflection, resolving its
 * methods once on first use. The NPC's managed state is requested first, and the NPC is posed only
 * if the mod reports it managed. The mod's classic player pose is applied first, and a custom pose
 * may follow. A false return means the caller should pose the model itself.
 */
package net.lorvifen.npc.client;

import java.lang.reflect.Method;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

final class NpcExternalPose {
    private static boolean resolved;
    private static Method request;
    private static Method managed;
    private static Method apply;
    private static Method activePose;
    private static Method applyPose;
    private static Method isGun;

    static boolean apply(LorvifenNpcEntity npc, PlayerModel<?> model,
                         float walk, float speed, float age) {
        if (npc.isSleeping()) return false;
        // A failed lookup of any method clears apply, which is the flag checked afterwards, so one
        // missing class disables the whole adapter without a retry.
        if (!resolved) {
            resolved = true;
            try {
                request = Class.forName("net.lorvifen.tacznpcfire.client.TaczNpcFireClient")
                        .getMethod("requestManagedStateIfUnknown", LivingEntity.class);
                managed = Class.forName(
                        "net.lorvifen.tacznpcfire.client.TaczNpcClientAnimation")
                        .getMethod("isManaged", LivingEntity.class);
                apply = Class.forName(
                        "net.lorvifen.tacznpcfire.client.NpcHumanoidPoseAdapter")
                        .getMethod("applyClassicPlayerPose",
                                LivingEntity.class, PlayerModel.class,
                                float.class, float.class, float.class);
                Class<?> client = Class.forName(
                        "net.lorvifen.tacznpcfire.client.TaczNpcClientAnimation");
                // The two pose methods are looked up as declared methods and made accessible, so
                // non-public ones can be called.
                activePose = client.getDeclaredMethod("activeCustomPose", LivingEntity.class);
                activePose.setAccessible(true);
                Class<ModelPart> part = ModelPart.class;
                applyPose = client.getDeclaredMethod("applyCustomPose",
                        Class.forName("net.lorvifen.tacznpcfire.TaczNpcPoseDefinition"),
                        part, part, part, part, part, part);
                applyPose.setAccessible(true);
                isGun = Class.forName("net.lorvifen.tacznpcfire.ManagedWeaponClassifier")
                        .getMethod("isAnyGun", ItemStack.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                apply = null;
            }
        }
        if (apply == null) return false;
        try {
            request.invoke(null, npc);
            // Any result other than TRUE, null included, leaves posing to the caller.
            if (!Boolean.TRUE.equals(managed.invoke(null, npc))) return false;
            apply.invoke(null, npc, model, walk, speed, age);
            // Custom poses are applied only when the main hand holds no gun.
            if (!Boolean.TRUE.equals(isGun.invoke(null, npc.getMainHandItem()))) {
                Object pose = activePose.invoke(null, npc);
                if (pose != null) {
                    applyPose.invoke(null, pose, model.head, model.body, model.rightArm,
                            model.leftArm, model.rightLeg, model.leftLeg);
                    // The overlay layers copy their base parts after the custom pose so the hat,
                    // jacket, sleeves and pants move with it.
                    model.hat.copyFrom(model.head);
                    model.jacket.copyFrom(model.body);
                    model.rightSleeve.copyFrom(model.rightArm);
                    model.leftSleeve.copyFrom(model.leftArm);
                    model.rightPants.copyFrom(model.rightLeg);
                    model.leftPants.copyFrom(model.leftLeg);
                }
            }
            // Returns true once the classic pose has run, whether or not a custom pose was found.
            return true;
        } catch (ReflectiveOperationException | LinkageError error) {
            LorvifenNpc.LOGGER.warn("DW pose adapter unavailable", error);
            // An invocation failure logs a warning and disables the adapter for the rest of the
            // session.
            apply = null;
            return false;
        }
    }
}
