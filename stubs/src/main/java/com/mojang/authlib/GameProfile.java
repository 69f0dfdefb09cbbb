// Stand-in for Mojang's authlib (outside code, not part of this mod): only what the mod calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
