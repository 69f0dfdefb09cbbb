// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;

public class ModContainer {
    public final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public <T> void registerExtensionPoint(Class<T> type, T point) {
        extensionPoints.put(type, point);
    }
}
