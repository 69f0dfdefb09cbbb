/*
 * Holds a mutable, field-by-field train trip binding that an editor fills in before saving. from()
 * copies saved settings in. The mutators set values and clear anything that depends on them: a new
 * train or dimension drops carriage, seat, stops, doors, paths and a train guide; a new carriage
 * drops the seat, doors and paths; a seat change drops the paths. Every mutator ends by bumping
 * the generation, so accepts() lets a caller holding an old generation detect edits. settings()
 * turns a complete draft into validated NpcTrainTripSettings.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Editable train binding. Every mutator bumps the generation, so a holder of an older generation
 * can tell through {@link #accepts(long)} that the draft changed since.
 */
public final class NpcTrainBindingDraft {
    public UUID train;
    public UUID boarding;
    public UUID alighting;
    public int carriage = -1;
    public int seat = -1;
    public String dimension = "";
    public String catalog = "";
    public String trainName = "";
    public String boardingName = "";
    public String alightingName = "";
    public NpcCreatePassengerPolicy.Point seatPoint;
    public NpcCreatePassengerPolicy.Point boardDoor;
    public NpcCreatePassengerPolicy.Point exitDoor;
    public List<NpcTrainWalkGeometry.Vec> boardPath = new ArrayList<>();
    public List<NpcTrainWalkGeometry.Vec> exitPath = new ArrayList<>();
    public boolean enabled = true;
    public boolean waitingSet;
    public int waitingX;
    public int waitingY;
    public int waitingZ;
    public String guideKind = "";
    public String guideData = "";
    public String guideDigest = "";
    /**
     * Starts at 0 and moves only through changed(), including for a draft built by from().
     */
    private long generation;

    public long generation() {
        return generation;
    }

    public void changed() {
        // addExact throws at Long.MAX_VALUE instead of wrapping, so an old generation can never
        // compare equal again.
        generation = Math.addExact(generation, 1L);
    }

    public static NpcTrainBindingDraft from(NpcTrainTripSettings saved) {
        NpcTrainBindingDraft d = new NpcTrainBindingDraft();
        // A null saved value yields an empty draft: no train, carriage and seat at -1, empty names
        // and enabled true.
        if (saved == null) {
            return d;
        }
        d.enabled = saved.enabled;
        d.catalog = saved.catalog;
        d.trainName = saved.trainName;
        d.boardingName = saved.boardingName;
        d.alightingName = saved.alightingName;
        // The seat point is rebuilt from the saved coordinates even when the route is absent.
        d.seatPoint = new NpcCreatePassengerPolicy.Point(saved.seatX, saved.seatY, saved.seatZ);
        d.waitingSet = saved.waitingSet;
        d.waitingX = saved.waitingX;
        d.waitingY = saved.waitingY;
        d.waitingZ = saved.waitingZ;
        d.guideKind = saved.guideKind;
        d.guideData = saved.guideData;
        d.guideDigest = saved.guideDigest;
        // Without a route, train, stops, doors and paths stay unset and carriage and seat stay -1.
        if (saved.route != null) {
            NpcTrainTripRoute r = saved.route;
            d.train = r.train();
            d.carriage = r.carriage();
            d.seat = r.seat();
            d.dimension = r.dimension();
            d.boarding = r.boarding().station();
            d.alighting = r.alighting().station();
            d.boardDoor = r.boarding().door();
            d.exitDoor = r.alighting().door();
            // The points are copied into the draft's own lists, so later path edits do not change
            // the route's lists.
            d.boardPath.addAll(r.boardPath());
            d.exitPath.addAll(r.exitPath());
        }
        return d;
    }

    public void train(UUID id, String name, String dimension) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
        Objects.requireNonNull(dimension);
        // The reset runs only when the train id or dimension differs; renaming the same train
        // keeps the whole binding. The enabled flag, waiting coordinates and any non-train guide
        // survive the reset.
        if (!id.equals(train) || !dimension.equals(this.dimension)) {
            seat = -1;
            carriage = -1;
            catalog = "";
            exitDoor = null;
            boardDoor = null;
            seatPoint = null;
            alighting = null;
            boarding = null;
            alightingName = "";
            boardingName = "";
            boardPath.clear();
            exitPath.clear();
            waitingSet = false;
            // Only a guide of kind "train" depends on the train, so other guide kinds are kept.
            if (guideKind.equals("train")) {
                guideDigest = "";
                guideData = "";
                guideKind = "";
            }
        }
        train = id;
        trainName = name;
        this.dimension = dimension;
        changed();
    }

    public void carriage(int index) {
        // Carriage indexes run from 0 to 1023, the same range NpcTrainCarrierPose accepts.
        if (index < 0 || index > 1023) {
            throw new IllegalArgumentException("train_trip_binding");
        }
        // Re-selecting the same carriage keeps the seat, doors and paths but still bumps the
        // generation.
        if (carriage != index) {
            seat = -1;
            catalog = "";
            exitDoor = null;
            boardDoor = null;
            seatPoint = null;
            boardPath.clear();
            exitPath.clear();
        }
        carriage = index;
        changed();
    }

    public void seat(int index, NpcCreatePassengerPolicy.Point local, String catalog) {
        // The index and catalog are checked before local, so a bad catalog with a null local gives
        // IllegalArgumentException.
        if (index < 0 || index > 4095 || catalog == null
                || !catalog.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("train_binding_catalog");
        }
        Objects.requireNonNull(local);
        // The comparison runs before the fields are overwritten. Any change of seat index, catalog
        // or seat point drops both paths, while the doors are dropped only when the catalog
        // changes.
        if (seat != index || !catalog.equals(this.catalog) || !local.equals(seatPoint)) {
            boardPath.clear();
            exitPath.clear();
            if (!catalog.equals(this.catalog)) {
                exitDoor = null;
                boardDoor = null;
            }
        }
        seat = index;
        seatPoint = local;
        this.catalog = catalog;
        changed();
    }

    public void stop(boolean exit, UUID id, String name) {
        if (exit) {
            // A null id throws before either field changes.
            alighting = Objects.requireNonNull(id);
            alightingName = Objects.requireNonNull(name);
        } else {
            Objects.requireNonNull(id);
            // Choosing a different boarding stop invalidates the waiting point; choosing the same
            // one keeps it.
            if (!id.equals(boarding)) {
                waitingSet = false;
            }
            boarding = id;
            boardingName = Objects.requireNonNull(name);
        }
        changed();
    }

    public void door(boolean exit, NpcCreatePassengerPolicy.Point local) {
        if (exit) {
            exitDoor = Objects.requireNonNull(local);
        } else {
            boardDoor = Objects.requireNonNull(local);
        }
        changed();
    }

    public void point(boolean exit, int index, NpcTrainWalkGeometry.Vec local) {
        List<NpcTrainWalkGeometry.Vec> list = exit ? exitPath : boardPath;
        // index may equal the size to append and is capped at 63. With 3 points, index 3 appends
        // and index 4 is rejected.
        if (index < 0 || index > list.size() || index >= 64) {
            throw new IllegalArgumentException("train_trip_path");
        }
        if (index == list.size()) {
            list.add(Objects.requireNonNull(local));
        } else {
            list.set(index, Objects.requireNonNull(local));
        }
        changed();
    }

    public void remove(boolean exit, int index) {
        (exit ? exitPath : boardPath).remove(index);
        changed();
    }

    public void reverseExit() {
        // Needs at least two boarding points. Boarding [A,B,C] becomes exit [C,B,A], held in a
        // separate list so later boarding edits leave it alone.
        if (boardPath.size() < 2) {
            throw new IllegalArgumentException("train_trip_path");
        }
        exitPath = new ArrayList<>(boardPath);
        Collections.reverse(exitPath);
        changed();
    }

    public NpcTrainTripSettings settings() {
        // Every route part must be set before the settings are built; validate() and bound() below
        // then apply the settings' own rules.
        if (train == null || boarding == null || alighting == null || carriage < 0 || seat < 0
                || seatPoint == null || boardDoor == null || exitDoor == null) {
            throw new IllegalArgumentException("train_binding_incomplete");
        }
        NpcTrainTripSettings s = new NpcTrainTripSettings();
        // Settings produced from a draft are always marked selected.
        s.selected = true;
        s.enabled = enabled;
        s.route = new NpcTrainTripRoute(train, carriage, seat, dimension,
                new NpcTrainTripRoute.Stop(boarding, boardDoor),
                new NpcTrainTripRoute.Stop(alighting, exitDoor), boardPath, exitPath);
        s.catalog = catalog;
        s.seatX = seatPoint.x();
        s.seatY = seatPoint.y();
        s.seatZ = seatPoint.z();
        s.trainName = trainName;
        s.boardingName = boardingName;
        s.alightingName = alightingName;
        s.waitingSet = waitingSet;
        s.waitingX = waitingX;
        s.waitingY = waitingY;
        s.waitingZ = waitingZ;
        s.guideKind = guideKind;
        s.guideData = guideData;
        s.guideDigest = guideDigest;
        s.validate();
        if (!s.bound()) {
            throw new IllegalArgumentException("train_binding_incomplete");
        }
        return s;
    }

    /**
     * True only if no mutator has run since expectedGeneration was read.
     */
    public boolean accepts(long expectedGeneration) {
        return generation == expectedGeneration;
    }
}
