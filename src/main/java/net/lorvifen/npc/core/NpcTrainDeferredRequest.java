/*
 * Describes an edit, teleport or delete request held for an actor, together with its waiting or
 * progress status. status() builds a new record, so every change passes through the constructor's
 * checks again.
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.UUID;

/** Edit, teleport or delete request held back until it can be applied to an actor. */
public record NpcTrainDeferredRequest(
    UUID id,
    UUID actor,
    UUID requester,
    long revision,
    UUID permissionTarget,
    Operation operation,
    Status status) {
  public enum Operation {
    EDIT,
    TELEPORT,
    DELETE
  }

  public enum Status {
    WAIT_TRAIN,
    WAIT_ORIGINAL,
    WAIT_PLAYER,
    WAIT_RANGE,
    CONFLICT,
    APPLYING,
    REVIEW,
    COMPLETE
  }

  public NpcTrainDeferredRequest {
    Objects.requireNonNull(id);
    Objects.requireNonNull(actor);
    Objects.requireNonNull(requester);
    Objects.requireNonNull(operation);
    Objects.requireNonNull(status);
    if (revision < 0L) throw new IllegalArgumentException("train_request_revision");
    // A request without a permission target is forced to REVIEW whatever status is given, so
    // status() can never move it out of REVIEW.
    if (permissionTarget == null && status != Status.REVIEW) status = Status.REVIEW;
  }

  public NpcTrainDeferredRequest status(Status value) {
    return new NpcTrainDeferredRequest(
        id, actor, requester, revision, permissionTarget, operation, value);
  }
}
