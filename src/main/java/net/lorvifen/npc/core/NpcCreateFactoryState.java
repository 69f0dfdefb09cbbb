/*
 * Persisted progress of one factory job: its stage, the cargo the NPC carries, outstanding stock
 * requests, the control run and the plan in use. validate checks that these fields agree with one
 * another and with their ranges, throwing IllegalArgumentException with a short code. materialBusy
 * and canReplanBeforeInsertion report, from that same state, whether materials are in flight and
 * whether the plan may still be swapped. Each Request keeps a RequestOrigin describing the devices
 * it came from, and that origin is validated against the request's own source and ticker points.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Persisted Create-factory progress. */
public final class NpcCreateFactoryState {
    /**
     * A carried stack; validate limits slot to 0..255 and count to 0..64 and requires fingerprint
     * to be empty or 64 lowercase hex characters.
     */
    public static final class Cargo {
        public String item = ""; public String fingerprint = ""; public int slot = -1; public int count;
    }
    /**
     * When known is false, every identity and the fingerprint must be empty and no device point
     * may be set. When known is true, every identity must be a canonical UUID and every device
     * point must be set in the dimension of both source and ticker.
     */
    public static final class RequestOrigin {
        public boolean known;
        public String network = "", sourceIdentity = "", tickerIdentity = "", linkIdentity = "",
                packagerIdentity = "", stockIdentity = "", packageFingerprint = "";
        public NpcCreateJobSettings.Point link = new NpcCreateJobSettings.Point(),
                packager = new NpcCreateJobSettings.Point(), stock = new NpcCreateJobSettings.Point();

        public void validate(NpcCreateJobSettings.Point source, NpcCreateJobSettings.Point ticker) {
            // An empty fingerprint is allowed either way; a non-empty one needs known and 64
            // lowercase hex characters.
            if (packageFingerprint == null ||
                    (!packageFingerprint.isEmpty() && (!known || !packageFingerprint.matches("[a-f0-9]{64}"))))
                throw new IllegalArgumentException("factory_order_package_fingerprint");
            var ids = new String[] {
                    network, sourceIdentity, tickerIdentity, linkIdentity, packagerIdentity, stockIdentity};
            for (var id : ids)
                if (id == null || (known && !canonicalUuid(id)) || (!known && !id.isEmpty()))
                    throw new IllegalArgumentException("factory_order_origin_identity");
            for (var point : new NpcCreateJobSettings.Point[] {link, packager, stock}) {
                if (point == null) throw new IllegalArgumentException("factory_order_origin_point");
                point.validate();
                if ((known && (!point.set || !source.dimension.equals(point.dimension) ||
                        !ticker.dimension.equals(point.dimension))) || (!known && point.set))
                    throw new IllegalArgumentException("factory_order_origin_dimension");
            }
            // The comparison uses key, so stock clashes with source only when set flag, dimension
            // and coordinates all match.
            if (known && (!source.set || !ticker.set || stock.key().equals(source.key())))
                throw new IllegalArgumentException("factory_order_origin_source");
            if (known) {
                // floorDiv rounds toward negative infinity, so x = -1 gives chunk -1, x = 15 gives
                // 0 and x = 16 gives 1; every device is then checked with
                // NpcKineticDomainPolicy.insideCell against the chunk that contains source.
                int chunkX = Math.floorDiv(source.x, 16), chunkZ = Math.floorDiv(source.z, 16);
                for (NpcCreateJobSettings.Point point : new NpcCreateJobSettings.Point[] {source, ticker, link, packager, stock})
                    if (!NpcKineticDomainPolicy.insideCell(chunkX, chunkZ, -2048, 2048,
                            new NpcKineticDomainPolicy.Point(point.x, point.y, point.z)))
                        throw new IllegalArgumentException("factory_order_origin_boundary");
                // Link must sit directly above packager (same x and z, y one higher), stock must
                // be one block from packager by Manhattan distance, and the five identities must
                // all differ. For example, packager (0,64,0), link (0,65,0) and stock (1,64,0)
                // pass.
                if (distance(link, packager) != 1L || link.x != packager.x || link.z != packager.z ||
                        link.y != packager.y + 1 || distance(stock, packager) != 1L ||
                        new HashSet<>(List.of(sourceIdentity, tickerIdentity, linkIdentity,
                                packagerIdentity, stockIdentity)).size() != 5)
                    throw new IllegalArgumentException("factory_order_origin_topology");
            }
        }

        /**
         * Manhattan distance computed in long so that differences between extreme int coordinates
         * cannot overflow.
         */
        private static long distance(NpcCreateJobSettings.Point left, NpcCreateJobSettings.Point right) {
            return Math.abs((long) left.x - right.x) + Math.abs((long) left.y - right.y) +
                    Math.abs((long) left.z - right.z);
        }

        /**
         * Compares the known flag, the identities and the device point keys; packageFingerprint is
         * not compared, so the same devices carrying a different package still match.
         */
        public boolean sameDevices(RequestOrigin other) {
            return other != null && known == other.known && network.equals(other.network) &&
                    sourceIdentity.equals(other.sourceIdentity) && tickerIdentity.equals(other.tickerIdentity) &&
                    linkIdentity.equals(other.linkIdentity) && packagerIdentity.equals(other.packagerIdentity) &&
                    stockIdentity.equals(other.stockIdentity) && link.key().equals(other.link.key()) &&
                    packager.key().equals(other.packager.key()) && stock.key().equals(other.stock.key());
        }
    }
    /**
     * A stock request: settled holds once it is pending and certain and the current count plus
     * credit reaches target. With target 8 and credit 3, current 5 settles it and current 4 does
     * not; a negative current never does.
     */
    public static final class Request {
        public String item = "", address = "", operation = ""; public int count, target, credit;
        /**
         * validate rejects a request that is uncertain but not pending, so uncertain has to be
         * false whenever pending is false.
         */
        public boolean pending, uncertain = true;
        public NpcCreateJobSettings.Point source = new NpcCreateJobSettings.Point(),
                ticker = new NpcCreateJobSettings.Point();
        public RequestOrigin origin = new RequestOrigin();
        public boolean settled(int current) { return pending && !uncertain && current >= 0 && (long) current + credit >= target; }
    }

    public String stage = "", job = "", signature = "", inputBlock = "", resultBlock = "", batch = "",
            definition = "", fault = "";
    public long occurrence, readyAt, started;
    public int completed, received, inspection;
    public boolean active, controlKnown, applied, desired, pendingValve, machineManaged;
    public NpcKineticWorkState.Run control = new NpcKineticWorkState.Run();
    public NpcCreateJobSettings plan;
    public NpcCreateJobSettings.Point originalPortal = new NpcCreateJobSettings.Point();
    public List<Cargo> cargo = new ArrayList<>();
    public List<Request> requests = new ArrayList<>();

    /**
     * True while any stage is set, any cargo entry exists, even one with count 0, or any request
     * is pending.
     */
    public boolean materialBusy() {
        return !stage.isEmpty() || !cargo.isEmpty() || requests.stream().anyMatch(r -> r.pending);
    }

    /** Whether the plan may still be replaced: while gathering, or while inserting with the carried cargo
     *  still matching the plan's full bill of materials. */
    public boolean canReplanBeforeInsertion() {
        if ("GATHER".equals(stage)) return true;
        if (!"INSERT".equals(stage) || plan == null) return false;
        // Totals the carried counts per item, skipping empty slots, so two iron stacks of 1 count
        // as iron 2.
        var remaining = new HashMap<String, Integer>();
        for (var carried : cargo) if (carried.count > 0) remaining.merge(carried.item, carried.count, Integer::sum);
        // Each plan material must match its carried total exactly and is then removed; anything
        // left over means extra items are carried. For example, a plan of iron ×2 with cargo iron
        // 1 + iron 1 passes, and added copper makes it fail.
        for (var material : plan.factory.materials) {
            if (remaining.getOrDefault(material.item, 0) != material.count) return false;
            remaining.remove(material.item);
        }
        return remaining.isEmpty();
    }

    /**
     * Checks run in a fixed order and stop at the first failure. batch and definition must be
     * empty together or be a canonical UUID paired with 64 hex characters. pendingValve must
     * mirror control.pending.
     */
    public void validate() {
        if (originalPortal == null) throw new IllegalArgumentException("factory_original_portal");
        originalPortal.validate();
        if (batch == null || definition == null || batch.isEmpty() != definition.isEmpty() ||
                (!batch.isEmpty() && (!canonicalUuid(batch) || !definition.matches("[a-f0-9]{64}"))))
            throw new IllegalArgumentException("factory_batch");
        if (fault == null || fault.length() > 160) throw new IllegalArgumentException("factory_fault");
        if (control == null) throw new IllegalArgumentException("factory_control");
        control.validate();
        if (pendingValve != control.pending) throw new IllegalArgumentException("factory_control_pending");
        // A pending valve needs a plan whose workplace is set.
        if (pendingValve && (plan == null || !plan.workplace.set))
            throw new IllegalArgumentException("factory_control_target");
        if (stage == null || !List.of("", "GATHER", "INSERT", "WAIT", "DELIVER").contains(stage) ||
                job == null || job.length() > 128 || signature == null || signature.length() > 65536 ||
                inputBlock == null || inputBlock.length() > 256 || resultBlock == null ||
                resultBlock.length() > 256 || completed < 0 || completed > 1_000_000 ||
                received < 0 || received > 64 || inspection < 0 || inspection > 16 || readyAt < 0L ||
                started < 0L || cargo == null || cargo.size() > 256 || requests == null || requests.size() > 8)
            throw new IllegalArgumentException("factory_state");
        if (plan != null) plan.validate();
        // Cargo may exist only while a stage is set and a plan is present.
        if (!cargo.isEmpty() && (stage.isEmpty() || plan == null)) throw new IllegalArgumentException("factory_cargo_plan");
        for (var item : cargo) {
            if (item == null || !NpcCreateFactorySettings.itemId(item.item) || item.fingerprint == null ||
                    (!item.fingerprint.isEmpty() && !item.fingerprint.matches("[a-f0-9]{64}")) ||
                    item.slot < 0 || item.slot > 255 || item.count < 0 || item.count > 64)
                throw new IllegalArgumentException("factory_cargo");
        }
        // Slots must be distinct only among entries with a positive count; zero-count entries may
        // share a slot.
        var cargoSlots = new HashSet<Integer>();
        for (var item : cargo) if (item.count > 0 && !cargoSlots.add(item.slot))
            throw new IllegalArgumentException("factory_cargo_slot");
        for (var request : requests) {
            if (request == null || !NpcCreateFactorySettings.itemId(request.item) || request.count < 0 ||
                    request.count > 64 || request.target < 0 || request.target > 64 || request.credit < 0 ||
                    request.credit > 64 || request.address == null || request.address.length() > 256 ||
                    request.source == null || request.ticker == null || request.origin == null ||
                    (request.uncertain && !request.pending) ||
                    request.operation == null ||
                    (!request.operation.isEmpty() && !canonicalUuid(request.operation)))
                throw new IllegalArgumentException("factory_request");
            // The origin is checked against the request's own source and ticker only after those
            // two points pass validation.
            request.source.validate(); request.ticker.validate(); request.origin.validate(request.source, request.ticker);
            // A pending request needs non-zero count and target, both points set, a non-blank
            // address, and source and ticker in the same dimension.
            if (request.pending && (request.count == 0 || request.target == 0 ||
                    !request.source.set || !request.ticker.set || request.address.isBlank() ||
                    !request.source.dimension.equals(request.ticker.dimension)))
                throw new IllegalArgumentException("factory_request_original");
        }
    }

    /**
     * True only when the text survives a round trip through UUID unchanged; UUID.toString yields
     * lowercase, zero-padded form, so uppercase or short-group strings fail.
     */
    private static boolean canonicalUuid(String value) {
        try { return UUID.fromString(value).toString().equals(value); }
        catch (IllegalArgumentException invalid) { return false; }
    }
}
