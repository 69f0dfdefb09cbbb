/*
 * Reports whether each optional editor feature can be used. Every check needs LorvifenNpc.drm()
 * and a readiness probe of a class or method through NpcOptionalApi under a feature key. Calls
 * then go through NpcOptionalApi.call with a default, or run directly with LinkageError reported
 * through failed. Permission checks fall back to operator status and asset lists to an empty list.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcPermissions;
import net.minecraft.server.level.ServerPlayer;

public final class DrmCapabilities {
    public static boolean has(String name) {
        return NpcOptionalApi.has(name);
    }

    public static boolean method(String type, String name, String descriptor) {
        return NpcOptionalApi.method(type, name, descriptor);
    }

    public static boolean actorApi() {
        return LorvifenNpc.drm() && NpcOptionalApi.ready("drm.actor",
                "net.lorvifen.npc.compat.DrmApplyActorIntegration");
    }

    public static boolean models() {
        return LorvifenNpc.drm() && NpcOptionalApi.ready("drm.models",
                "net.lorvifen.npc.compat.NpcGeckoModel");
    }

    public static boolean schedule() {
        return LorvifenNpc.drm() && NpcOptionalApi.ready("drm.schedule",
                "net.lorvifen.npc.NpcDrmSchedule");
    }

    public static boolean ui() {
        return LorvifenNpc.drm()
                && has("net.lorvifen.gameeditor.api.client.EditorFlyoutUi")
                && has("net.lorvifen.gameeditor.client.DrmUiSkinRenderer");
    }

    private static boolean control(String feature, String method) {
        return LorvifenNpc.drm() && NpcOptionalApi.readyMethod(feature,
                "net.lorvifen.npc.compat.DrmControlAccess", method);
    }

    public static boolean controlled(LorvifenNpcEntity npc) {
        // The thread checks come first, so on the client or off the server thread the result is
        // false without probing the control feature.
        return npc != null && !npc.level().isClientSide()
                && npc.level().getServer() != null
                && npc.level().getServer().isSameThread()
                && control("drm.control", "controlled")
                && Boolean.TRUE.equals(NpcOptionalApi.call("drm.control",
                () -> DrmControlAccess.controlled(npc), false));
    }

    public static boolean admin(ServerPlayer player) {
        // True only when the call yields Boolean.TRUE; if the control method is not ready,
        // operator status decides.
        return control("drm.admin", "admin") ? Boolean.TRUE.equals(
                NpcOptionalApi.call("drm.admin",
                        () -> DrmControlAccess.admin(player),
                        NpcPermissions.operator(player))) : NpcPermissions.operator(player);
    }

    public static boolean adminTarget(ServerPlayer player, UUID target) {
        // Same operator fallback as admin, with the target passed on to the editor's check.
        return control("drm.adminTarget", "adminTarget") ? Boolean.TRUE.equals(
                NpcOptionalApi.call("drm.adminTarget",
                        () -> DrmControlAccess.adminTarget(player, target),
                        NpcPermissions.operator(player))) : NpcPermissions.operator(player);
    }

    public static boolean modelPath(String path, boolean animation) {
        // False whenever the integration or the path method is unavailable.
        return LorvifenNpc.drm() && NpcOptionalApi.readyMethod("drm.model.path",
                "net.lorvifen.npc.compat.DrmAssetAccess", "path")
                && Boolean.TRUE.equals(NpcOptionalApi.call("drm.model.path",
                () -> DrmAssetAccess.path(path, animation), false));
    }

    public static List<String> modelAssets() throws IOException {
        if (LorvifenNpc.drm() && NpcOptionalApi.readyMethod(
                "drm.model.assets", "net.lorvifen.npc.compat.DrmAssetAccess", "models")) {
            try {
                return DrmAssetAccess.models();
            } catch (LinkageError error) {
                // A linkage failure marks the feature failed and falls through to an empty list,
                // while IOException from the store still reaches the caller.
                NpcOptionalApi.failed("drm.model.assets", error);
            }
        }
        return List.of();
    }

    public static List<String> sources(String kind) throws IOException {
        // Also requires schedule readiness, so sources are empty without the schedule feature.
        if (schedule() && NpcOptionalApi.readyMethod("drm.sources",
                "net.lorvifen.npc.compat.DrmAssetAccess", "sources")) {
            try {
                return DrmAssetAccess.sources(kind);
            } catch (LinkageError error) {
                NpcOptionalApi.failed("drm.sources", error);
            }
        }
        return List.of();
    }
}
