/*
 * Decides for each mixin whether Mixin should apply it, using the mods in the loading mod list and
 * each patch class's own supports check for the target. After some mixins are applied, it runs
 * hand-written ASM patches on the resulting class node. Mixins are matched by the end of their
 * class name or by a fragment of it, so the order of checks in shouldApplyMixin matters. The other
 * plugin hooks are empty or return null.
 */
package net.lorvifen.npc.compat;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class DrmMixinPlugin implements IMixinConfigPlugin {
    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    /**
     * Queries the mod file list built at loading time rather than loaded mod containers; an id
     * with no mod file gives false.
     */
    private static boolean installed(String id) {
        return LoadingModList.get().getModFileById(id) != null;
    }

    @Override
    public boolean shouldApplyMixin(String target, String mixin) {
        // Each branch returns, so the first matching name decides; the Create-related mixins also
        // need the patch class to accept the specific target.
        if (mixin.endsWith("NpcCreateFoodRecipeMixin"))
            return installed("create") && installed("farmersdelight");
        if (mixin.endsWith("NpcCreateRecipeLoaderMixin"))
            return installed("create") && installed("farmersdelight") && NpcCreateRecipeLoaderPatch.supports(target);
        if (mixin.endsWith("NpcNativeRegionWriteMixin"))
            return NpcNativeRegionWritePatch.supports(target);
        if (mixin.endsWith("NpcCreateTrainCollisionMixin"))
            return NpcCreateTrainCollisionPatch.supports(target);
        if (mixin.endsWith("NpcCreatePassengerReceiptMixin")) {
            // Targets under com.zurrtum. use that package root for the passenger API profile;
            // every other target is assumed to use com.simibubi.create.
            var prefix = target.startsWith("com.zurrtum.") ? "com.zurrtum.create" : "com.simibubi.create";
            return NpcCreatePassengerApi.profile(prefix).ready() && NpcCreatePassengerPatch.supports(target);
        }
        if (mixin.endsWith("NpcFactoryPressingBehaviourMixin"))
            return NpcOptionalApi.mixin(target, mixin);
        if (mixin.endsWith("FarmersCookingOutputMixin")
            || mixin.endsWith("FarmersCookingRecipeMixin"))
            return NpcOptionalApi.mixin(target, mixin);
        if (mixin.endsWith("NpcCuriosSlotsMixin"))
            return installed("curios") && NpcOptionalApi.mixin(target, mixin);
        // Must stay after the specific name checks. ".Dw" is tested before ".Battle", and anything
        // else here falls to lorvifen_rpg_maker.
        if (mixin.contains(".Drm") || mixin.contains(".Dw") || mixin.contains(".Battle")) {
            // For example, a name containing both ".Dw" and ".Battle" maps to lorvifen_warfare.
            var id = mixin.contains(".Dw")
                ? "lorvifen_warfare"
                : mixin.contains(".Battle") ? "lorvifen_battleworks" : "lorvifen_rpg_maker";
            return installed(id) && NpcOptionalApi.mixin(target, mixin);
        }
        // A mixin that no check above names is applied unconditionally.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> own, Set<String> other) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {
    }

    @Override
    public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
        // Runs after Mixin has merged the mixin into the node, so these ASM patches edit the
        // already mixed class; the checks are independent ifs, so every matching patch runs.
        if (mixin.endsWith("NpcCreateRecipeLoaderMixin"))
            NpcCreateRecipeLoaderPatch.apply(node);
        if (mixin.endsWith("NpcNativeRegionWriteMixin"))
            NpcNativeRegionWritePatch.apply(node);
        if (mixin.endsWith("NpcCreateTrainCollisionMixin"))
            NpcCreateTrainCollisionPatch.apply(node);
        if (mixin.endsWith("NpcCreatePassengerReceiptMixin")) {
            NpcCreatePassengerPatch.apply(node);
            NpcCreateTrainPosePatch.apply(node);
        }
        if (mixin.endsWith("NpcTrainNaturalMixin"))
            NpcTrainNaturalPatch.apply(node);
    }
}
