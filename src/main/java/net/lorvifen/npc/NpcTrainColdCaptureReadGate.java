/*
 * Decides whether an NPC may be loaded or admitted while the authority store records a pending
 * cold capture for it. `transition` finds that pending capture from the store root on the server
 * thread. `header` matches a trip state against the capture's actor, journey, epoch, revision
 * window, seat frame and walking role. `readAllowed` applies this to saved NBT after checking its
 * tag shapes, and `nativeAdmission` applies it to the live entity.
 */
package net.lorvifen.npc;

import java.util.List;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcTrainColdCapture;
import net.lorvifen.npc.core.NpcTrainColdTransition;
import net.lorvifen.npc.core.NpcTrainTripRuntime;
import net.lorvifen.npc.core.NpcTrainTripState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;

final class NpcTrainColdCaptureReadGate {
    private NpcTrainColdCaptureReadGate(){}
    /**
     * Returns null off the server thread, for a missing root, or for a root that is not a valid
     * pending capture. Decode errors become null instead of propagating.
     */
    private static NpcTrainColdTransition transition(LorvifenNpcEntity npc){
        MinecraftServer server=npc.level().getServer();
        if(server==null||!server.isSameThread())return null;
        NpcActorAuthorityStore store=NpcActorAuthorityService.store(server);
        NpcActorAuthorityPolicy.State root=store.state(npc.getUUID());
        // Roots whose execution string lacks the `CT1|` prefix are skipped before decoding is
        // attempted.
        if(root==null||!root.execution().startsWith("CT1|"))return null;
        try{
            NpcTrainColdTransition value=NpcTrainColdTransition.decode(root.execution());
            return value.kind()==NpcTrainColdTransition.Kind.CAPTURE_PENDING
                    &&value.matchesPendingData(root)?value:null;
        }catch(IllegalArgumentException|IllegalStateException invalid){return null;}
    }
    /**
     * The revisions form a window. For a capture revision of 7 and a body revision of 9, a trip
     * revision of 8 passes, while 6 or 10 fails. The epoch must equal the capture's source epoch
     * exactly.
     */
    private static boolean header(LorvifenNpcEntity npc,NpcTrainColdTransition value,
            long epoch,long revision,NpcTrainTripRuntime trip){
        NpcTrainColdCapture capture=value.cold().capture();
        if(trip==null||!capture.actor().equals(npc.getUUID())||epoch!=capture.sourceEpoch()
                ||revision<capture.revision())return false;
        var state=trip.trip();var seat=state.seat();var frame=capture.frame();
        if(!state.actor().equals(capture.actor())||!state.journey().equals(capture.journey())
                ||state.epoch()!=epoch||state.revision()<capture.revision()
                ||state.revision()>revision||!seat.train().equals(frame.train())
                ||seat.carriage()!=frame.carriage()||!seat.dimension().equals(frame.dimension())
                ||!seat.catalog().equals(frame.catalog()))return false;
        // Each capture role accepts only the trip phase of the same name.
        return switch(capture.role()){
            case BOARD_WALK-> state.phase()==NpcTrainTripState.Phase.BOARD_WALK;
            case RETURN_WALK-> state.phase()==NpcTrainTripState.Phase.RETURN_WALK;
            case EXIT_WALK-> state.phase()==NpcTrainTripState.Phase.EXIT_WALK;
        };
    }
    /** Accepts a saved body only when it belongs to the original entity of a pending cold capture. */
    static boolean readAllowed(LorvifenNpcEntity npc,CompoundTag body){
        NpcTrainColdTransition value=transition(npc);
        if(value==null)return false;
        try{
            // The UUID must be a four-int array naming this NPC. The body must not have passengers
            // or a root vehicle.
            if(!(body.get("UUID") instanceof IntArrayTag uuid&&uuid.getAsIntArray().length==4)
                    ||!NpcNbt.uuid(body,"UUID").equals(npc.getUUID())
                    ||!(body.get("LorvifenNpcRevision") instanceof LongTag)
                    ||!(body.get("LorvifenNpcTrainTrip") instanceof StringTag)
                    ||body.get("Passengers")!=null||body.get("RootVehicle")!=null)return false;
            var rawEpoch=body.get("LorvifenNpcAuthorityEpoch");
            if(rawEpoch!=null&&!(rawEpoch instanceof LongTag))return false;
            // A missing epoch tag counts as epoch 0. A present tag must be a long.
            long epoch=rawEpoch==null?0L:body.getLongOr("LorvifenNpcAuthorityEpoch",0L);
            // Passenger and live-exit markers may be absent or empty strings. Any other value or
            // tag type rejects the body.
            for(String key:List.of("LorvifenNpcCreatePassenger","LorvifenNpcCreateLiveExit"))
                if(body.get(key)!=null&&(!(body.get(key) instanceof StringTag)
                        ||!body.getStringOr(key,"").isEmpty()))return false;
            return epoch==npc.actorAuthorityEpoch()&&header(npc,value,epoch,body.getLongOr("LorvifenNpcRevision",0L),
                    NpcTrainTripRuntime.decode(body.getStringOr("LorvifenNpcTrainTrip","")));
        }catch(IllegalArgumentException|IllegalStateException invalid){return false;}
    }
    /**
     * Applies the same header check to the live entity's epoch, revision and trip. It also
     * requires the actor authority not to be rejected and no pending passenger or exit marker.
     */
    static boolean nativeAdmission(LorvifenNpcEntity npc){
        NpcTrainColdTransition value=transition(npc);
        return value!=null&&!npc.actorAuthorityRejected()&&npc.createPassengerReceipt().isEmpty()
                &&npc.createLiveExitMarker().isEmpty()&&header(npc,value,npc.actorAuthorityEpoch(),
                npc.revision(),npc.ride().trip().state());
    }
}
