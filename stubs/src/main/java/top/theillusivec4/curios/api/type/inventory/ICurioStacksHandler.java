// Stand-in for Curios (outside code, not part of this mod): only what the mod calls.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
    IDynamicStackHandler getCosmeticStacks();
    List<Boolean> getRenders();
}
