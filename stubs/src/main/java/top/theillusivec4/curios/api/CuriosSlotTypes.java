// Stand-in for Curios (outside code, not part of this mod): only what the mod calls.
package top.theillusivec4.curios.api;

import java.util.Map;

import top.theillusivec4.curios.api.type.ISlotType;

public final class CuriosSlotTypes {
    /** No slot types are registered in the stand-in. */
    public static Map<String, ISlotType> getDefaultPlayerSlotTypes(boolean client) {
        return Map.of();
    }
}
