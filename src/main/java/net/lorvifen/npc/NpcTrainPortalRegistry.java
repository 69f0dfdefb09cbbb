/*
 * Registers walk-in portals beside a stopped train and checks them again later. register confirms
 * the train is halted at the named station with the point within 24 of it, checks the space, and
 * records background stamps for the global key and each 16-wide cell the portal covers. It stores
 * a Binding under a train/carriage/station key with a SHA-256 proof of its inputs. current loads
 * that binding for a receipt's seat and returns it only while each recorded stamp still equals the
 * live stamp. Both public methods throw unless called on the server thread.
 */
package net.lorvifen.npc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcBackgroundPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Server-thread registry of Create train platform portals. */
public final class NpcTrainPortalRegistry {
    /** Persisted portal binding with the background stamps it was registered against. */
    public record Binding(
            NpcCreatePassengerPolicy.Portal portal,
            java.util.UUID train,
            int carriage,
            String catalog,
            double width,
            double height,
            java.util.Map<String, Long> stamps
    ) {
        /**
         * Carriage must be in 0..1023, catalog must be 64 lowercase hex digits, width in (0, 2],
         * height in (0, 4], and there must be 1 to 5 stamps. Map.copyOf keeps an unmodifiable copy
         * and rejects null keys or values.
         */
        public Binding {
            java.util.Objects.requireNonNull(portal);
            java.util.Objects.requireNonNull(train);
            java.util.Objects.requireNonNull(catalog);
            if (carriage < 0
                    || carriage >= 1024
                    || !catalog.matches("[0-9a-f]{64}")
                    || !java.lang.Double.isFinite(width)
                    || width <= 0.0
                    || width > 2.0
                    || !java.lang.Double.isFinite(height)
                    || height <= 0.0
                    || height > 4.0
                    || stamps == null
                    || stamps.isEmpty()
                    || stamps.size() > 5) {
                throw new IllegalArgumentException("passenger_portal_binding");
            }
            stamps = java.util.Map.copyOf(stamps);
        }
    }

    private NpcTrainPortalRegistry() {
    }

    /**
     * For example, train T, carriage 3 and station S give the key "T/3/S".
     */
    private static String key(
            final java.util.UUID train,
            final int carriage,
            final java.util.UUID station
    ) {
        return train + "/" + carriage + "/" + station;
    }

    /**
     * Gives 64 lowercase hex characters. Every Java platform must provide SHA-256, so the catch
     * only wraps an exception that should never occur.
     */
    private static String hash(final String value) {
        try {
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static NpcCreatePassengerPolicy.Portal register(
            final MinecraftServer server,
            final NpcCreatePassengerPolicy.Seat seat,
            final java.util.UUID station,
            final NpcActorAuthorityPolicy.Location point,
            final double width,
            final double height
    ) {
        if (!server.isSameThread()) {
            throw new java.lang.IllegalStateException("passenger_server_thread");
        }
        // The train is observed at the overworld game time, and a missing model leaves both the
        // observation and the anchor null.
        final NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(server, seat);
        final NpcCreatePassengerPolicy.Observation observation = model == null
                ? null
                : NpcCreateTrainAccess.observe(model, seat, server.overworld().getGameTime(), true);
        final NpcActorAuthorityPolicy.Location anchor = model == null
                ? null
                : NpcCreateTrainAccess.location(model, seat.dimension());
        // The observed station must equal the given one, speed must be exactly 0, the train must
        // lie in one dimension, the seat must match, and the point must be within 24 of the
        // train's location.
        if (station == null
                || observation == null
                || !station.equals(observation.presentStation())
                || observation.speed() != 0.0
                || !observation.singleDimension()
                || !seat.equals(observation.seat())
                || anchor == null
                || NpcBackgroundPolicy.distance(anchor, point) > 24.0) {
            throw new java.lang.IllegalArgumentException("passenger_portal_station");
        }
        ServerLevel level = null;
        // The dimension is matched by its identifier string. If several levels matched, the last
        // one would win.
        for (final ServerLevel candidate : server.getAllLevels()) {
            if (candidate.dimension().identifier().toString().equals(point.dimension())) {
                level = candidate;
            }
        }
        if (level == null
                || !java.lang.Double.isFinite(width)
                || !java.lang.Double.isFinite(height)
                || width <= 0.0
                || width > 2.0
                || height <= 0.0
                || height > 4.0
                || !NpcBackgroundDefinition.safe(level, point, width, height)) {
            throw new java.lang.IllegalArgumentException("passenger_portal_space");
        }
        // A sorted map makes the stamp text inside the proof string ordered the same way each
        // time.
        final java.util.TreeMap<String, Long> stamps = new java.util.TreeMap<>();
        stamps.put("*", NpcWorldData.backgroundStamp(server, "*"));
        // Covers the chunk columns under the portal's width on both axes. For x = 31.5 and width
        // 2, floor(30.5/16) = 1 and floor(32.5/16) = 2, giving columns 1 and 2. With width at most
        // 2 this is at most 2 by 2 cells plus the global stamp, which fits Binding's limit of 5.
        for (int x = (int) Math.floor((point.x() - width * 0.5) / 16.0);
                x <= (int) Math.floor((point.x() + width * 0.5) / 16.0); ++x) {
            for (int z = (int) Math.floor((point.z() - width * 0.5) / 16.0);
                    z <= (int) Math.floor((point.z() + width * 0.5) / 16.0); ++z) {
                final String cell = NpcBackgroundDefinition.cellKey(point.dimension(), x, z);
                stamps.put(cell, NpcWorldData.backgroundStamp(server, cell));
            }
        }
        // The proof ties together the station, seat identity, point, size and every stamp.
        final String proof = hash(station + "|" + seat.train() + "|" + seat.carriage()
                + "|" + seat.catalog() + "|" + point + "|" + width + "|" + height + "|" + stamps);
        final NpcCreatePassengerPolicy.Portal portal = new NpcCreatePassengerPolicy.Portal(station, point, proof);
        final Binding binding = new Binding(portal, seat.train(), seat.carriage(), seat.catalog(), width, height, stamps);
        NpcWorldData.trainPortal(server, key(seat.train(), seat.carriage(), station), binding);
        return portal;
    }

    public static Binding current(
            final MinecraftServer server,
            final NpcCreatePassengerPolicy.Receipt receipt,
            final java.util.UUID station
    ) {
        if (!server.isSameThread()) {
            throw new java.lang.IllegalStateException("passenger_server_thread");
        }
        final Binding binding = NpcWorldData.trainPortal(
                server,
                key(receipt.seat().train(), receipt.seat().carriage(), station)
        );
        // The stored binding must agree with the receipt's train, carriage, catalog and dimension,
        // and with the requested station.
        if (binding == null
                || !binding.train.equals(receipt.seat().train())
                || binding.carriage != receipt.seat().carriage()
                || !binding.portal.station().equals(station)
                || !binding.catalog.equals(receipt.seat().catalog())
                || !binding.portal.point().dimension().equals(receipt.seat().dimension())) {
            return null;
        }
        // Any stamp that differs from its live value invalidates the binding.
        for (final java.util.Map.Entry<String, Long> stamp : binding.stamps.entrySet()) {
            if (stamp.getValue() != NpcWorldData.backgroundStamp(server, stamp.getKey())) {
                return null;
            }
        }
        return binding;
    }
}
