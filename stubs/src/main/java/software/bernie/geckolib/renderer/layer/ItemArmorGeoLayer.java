// Stand-in for GeckoLib (outside code, not part of this mod): only what the mod calls.
package software.bernie.geckolib.renderer.layer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Draws worn armour on the bones that a subclass names; the stand-in draws nothing. */
public class ItemArmorGeoLayer<T extends LivingEntity & GeoEntity> extends GeoRenderLayer<T> {
    protected static final HumanoidModel<?> INNER_ARMOR_MODEL = new HumanoidModel<>(humanoid());
    protected static final HumanoidModel<?> OUTER_ARMOR_MODEL = new HumanoidModel<>(humanoid());

    public ItemArmorGeoLayer(GeoEntityRenderer<T> renderer) { super(renderer); }

    /**
     * Parts have no cubes here; GeckoLib bakes these models from the game's player armour layers.
     */
    private static ModelPart humanoid() {
        Map<String, ModelPart> parts = new HashMap<>();
        for (String name : List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"))
            parts.put(name, new ModelPart(List.of(), new HashMap<>()));
        return new ModelPart(List.of(), parts);
    }

    protected ItemStack getArmorItemForBone(GeoBone bone, T animatable) { return null; }
    protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, T animatable) { return EquipmentSlot.CHEST; }

    protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, T animatable,
            HumanoidModel<?> model) {
        return model.body;
    }

    protected HumanoidModel<?> getModelForItem(GeoBone bone, EquipmentSlot slot, ItemStack stack, T animatable) {
        return slot == EquipmentSlot.LEGS ? INNER_ARMOR_MODEL : OUTER_ARMOR_MODEL;
    }
}
