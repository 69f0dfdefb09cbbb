// Stand-in for Curios (outside code, not part of this mod): only what the mod calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** An entity's curios: a stacks handler per slot type. */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);
    void serialize(ValueOutput output);
    void deserialize(ValueInput input);
}
