// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerJsonDomainRegistry {
    private static final Map<String, ServerJsonDomain> DOMAINS = new ConcurrentHashMap<>();

    public static void register(ServerJsonDomain domain) {
        DOMAINS.put(domain.kind(), domain);
    }

    public static Optional<ServerJsonDomain> get(String kind) {
        return Optional.ofNullable(DOMAINS.get(kind));
    }
}
