/*
 * Handles payment and timing for employment offers through the editor's shop currency service and
 * restock clock. An offer is valid only when its payment names an accepted currency type that also
 * parses as a shop mode, and the derived sale currency validates. canPay and take build on that
 * check, while refund needs only the integration. Deadlines run on a clock chosen per offer, and
 * observe keeps a contract's deadline consistent when that clock moves backwards.
 */
package net.lorvifen.npc.compat;

import java.util.Set;

import net.lorvifen.gameeditor.shop.ShopCurrencyService;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopRestockClock;
import net.lorvifen.npc.core.NpcEmploymentData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class DrmEmploymentAccess {
    private DrmEmploymentAccess() {
    }

    public static boolean available() {
        return NpcEmploymentCompat.available();
    }

    public static boolean valid(NpcEmploymentData.Offer offer) {
        // Only these three currency types are accepted, even if the shop mode parser knows others.
        return available() && offer.payment.has("currencyType")
                && Set.of("item", "currency", "cobbledollars")
                        .contains(offer.payment.get("currencyType").getAsString())
                && ShopCurrencySpec.Mode.fromWireName(
                        offer.payment.get("currencyType").getAsString()) != null
                && ShopCurrencyService.saleCurrency(offer.payment).valid();
    }

    public static boolean canPay(ServerPlayer player, NpcEmploymentData.Offer offer) {
        return valid(offer) && ShopCurrencyService.canTake(
                player, ShopCurrencyService.saleCurrency(offer.payment), offer.price);
    }

    public static boolean take(ServerPlayer player, NpcEmploymentData.Offer offer) {
        // A zero price still has to pass canPay, then succeeds without charging anything.
        return canPay(player, offer) && (offer.price == 0L || ShopCurrencyService.take(
                player, ShopCurrencyService.saleCurrency(offer.payment), offer.price));
    }

    public static boolean refund(ServerPlayer player, NpcEmploymentData.Offer offer) {
        // A zero-price refund succeeds even when the integration is unavailable; otherwise the
        // price is credited back.
        return offer.price == 0L || available() && ShopCurrencyService.credit(
                player, ShopCurrencyService.saleCurrency(offer.payment), offer.price);
    }

    public static String paymentName(NpcEmploymentData.Offer offer) {
        return available() ? ShopCurrencyService.displayName(
                ShopCurrencyService.saleCurrency(offer.payment)) : "";
    }

    public static long now(MinecraftServer server, String mode) {
        ServerLevel world = server.overworld();
        // The offer's clock mode selects between the overworld's game time and its clock time.
        return ShopRestockClock.parse(mode).select(
                world.getGameTime(), world.getOverworldClockTime());
    }

    public static long deadline(long now, int duration) {
        // Passes duration both as the deadline at clock zero and as the term.
        return ShopRestockClock.rebaseDeadline(duration, 0L, now, duration);
    }

    // Rebases the deadline when the selected clock has gone backwards.
    public static void observe(MinecraftServer server, NpcEmploymentData.Contract contract) {
        long now = now(server, contract.offer.clock);
        // Only a backward clock rebases the deadline; forward movement leaves it unchanged.
        if (now < contract.lastClock) {
            contract.deadline = ShopRestockClock.rebaseDeadline(
                    contract.deadline, contract.lastClock, now, contract.termTicks);
        }
        // Always stored, so the next observation compares against this reading.
        contract.lastClock = now;
    }
}
