/*
 * Wraps each employment operation so it only reaches DrmEmploymentAccess when the DRM integration
 * is switched on and the optional access classes are ready, routing every call through
 * NpcOptionalApi with an explicit fallback argument. Yes/no checks fall back to false, the payment
 * name falls back to an empty string, and observe does nothing. The time methods now and deadline
 * have no usable default, so they throw IllegalStateException instead.
 */
package net.lorvifen.npc.compat;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.core.NpcEmploymentData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Optional employment integration backed by the DRM employment access layer. */
public final class NpcEmploymentCompat {
    private static final String FEATURE = "drm.employment";

    /**
     * True only when DRM is enabled and NpcOptionalApi reports the feature ready for both named
     * classes; every other method tests this first.
     */
    public static boolean available() {
        return LorvifenNpc.drm() && NpcOptionalApi.ready(FEATURE,
                "net.lorvifen.npc.compat.DrmEmploymentAccess",
                "net.lorvifen.npc.compat.NpcEmploymentFunction");
    }

    public static boolean valid(NpcEmploymentData.Offer offer) {
        return available() && NpcOptionalApi.call(FEATURE, () -> DrmEmploymentAccess.valid(offer), false);
    }

    public static boolean canPay(ServerPlayer player, NpcEmploymentData.Offer offer) {
        return available() && NpcOptionalApi.call(FEATURE, () -> DrmEmploymentAccess.canPay(player, offer), false);
    }

    public static boolean take(ServerPlayer player, NpcEmploymentData.Offer offer) {
        return available() && NpcOptionalApi.call(FEATURE, () -> DrmEmploymentAccess.take(player, offer), false);
    }

    public static boolean refund(ServerPlayer player, NpcEmploymentData.Offer offer) {
        // A free offer (price 0) always counts as refunded, even without the integration; any
        // other price needs the DRM call to succeed.
        return offer.price == 0L
                || available() && NpcOptionalApi.call(FEATURE, () -> DrmEmploymentAccess.refund(player, offer), false);
    }

    public static String paymentName(NpcEmploymentData.Offer offer) {
        return available() ? NpcOptionalApi.call(FEATURE, () -> DrmEmploymentAccess.paymentName(offer), "") : "";
    }

    public static long now(MinecraftServer server, String mode) {
        if (!available()) {
            throw new IllegalStateException("unavailable");
        }
        // The fallback here is null, and a null result raises the same exception as an unavailable
        // feature, so callers never get a made-up time.
        Long value = NpcOptionalApi.call(FEATURE, () -> DrmEmploymentAccess.now(server, mode), null);
        if (value == null) {
            throw new IllegalStateException("unavailable");
        }
        return value;
    }

    public static long deadline(long now, int duration) {
        if (!available()) {
            throw new IllegalStateException("unavailable");
        }
        Long value = NpcOptionalApi.call(FEATURE, () -> DrmEmploymentAccess.deadline(now, duration), null);
        if (value == null) {
            throw new IllegalStateException("unavailable");
        }
        return value;
    }

    public static void observe(MinecraftServer server, NpcEmploymentData.Contract contract) {
        if (available()) {
            NpcOptionalApi.run(FEATURE, () -> DrmEmploymentAccess.observe(server, contract));
        }
    }

}
