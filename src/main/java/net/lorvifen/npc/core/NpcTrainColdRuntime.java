/*
 * Holds the off-world walk state of a captured passenger as an immutable record. Each transition
 * (pause, cancel, permission, hold) returns a new instance with a non-decreasing simulation time.
 * Strict construction rules tie the status to the enabled and cancel flags. The state round-trips
 * through a pipe-separated text form, and refersTo matches a stable virtual authority state whose
 * execution text equals that encoding.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

/** Off-world walking cursor and pending requests of a captured train passenger. */
public record NpcTrainColdRuntime(NpcTrainColdCapture capture, long custodyEpoch, long revision, boolean enabled, boolean cancelRequested, long clockRevision, long occurrence, long simulation, int cursor, NpcTrainWalkGeometry.Vec local, Status status, boolean permissionChanged) {
    /**
     * Both encode and decode enforce this text length limit.
     */
    public static final int MAX_TEXT = 2048;

    /**
     * A runtime built through this constructor starts with no recorded permission change.
     */
    public NpcTrainColdRuntime(NpcTrainColdCapture capture, long custodyEpoch, long revision, boolean enabled, boolean cancelRequested, long clockRevision, long occurrence, long simulation, int cursor, NpcTrainWalkGeometry.Vec local, Status status) { this(capture, custodyEpoch, revision, enabled, cancelRequested, clockRevision, occurrence, simulation, cursor, local, status, false); }
    public enum Status { PAUSED, WALKING_INTENT, WAIT_GEOMETRY, WAIT_WORLD, CANCEL_PENDING, RESTORING }
    /**
     * The custody epoch must be at least the capture's expected epoch and differ from it by an
     * even amount. For example, an expected epoch of 3 allows 3, 5 and 7 but not 4. The cursor is
     * limited to 0..64. A disabled state must be PAUSED or CANCEL_PENDING, WALKING_INTENT needs
     * enabled with no cancel, and CANCEL_PENDING needs the cancel flag.
     */
    public NpcTrainColdRuntime { Objects.requireNonNull(capture); Objects.requireNonNull(local); Objects.requireNonNull(status); if(custodyEpoch<capture.expectedVirtualEpoch()||(custodyEpoch-capture.expectedVirtualEpoch())%2!=0||revision<capture.revision()||clockRevision<0||simulation<0||cursor<0||cursor>64||(!enabled&&status!=Status.PAUSED&&status!=Status.CANCEL_PENDING)||(status==Status.WALKING_INTENT&&(!enabled||cancelRequested))||(status==Status.CANCEL_PENDING&&!cancelRequested)) throw new IllegalArgumentException("train_cold_runtime"); }
    /**
     * Seeds the state from the capture and the trip, taking the cursor from the trip's walk and
     * the position from the capture. A cancel gives CANCEL_PENDING; otherwise an enabled state
     * gives WAIT_GEOMETRY and a disabled one gives PAUSED.
     */
    public static NpcTrainColdRuntime intent(NpcTrainColdCapture capture, NpcTrainTripRuntime source, boolean enabled, long clockRevision, long simulation) { if(!capture.refersTo(source)) throw new IllegalArgumentException("train_cold_source_intent"); boolean cancel=source.trip().cancelRequested(); return new NpcTrainColdRuntime(capture,capture.expectedVirtualEpoch(),capture.revision(),enabled,cancel,clockRevision,source.trip().occurrence(),simulation,source.trip().walk().cursor(),capture.local(),cancel?Status.CANCEL_PENDING:(enabled?Status.WAIT_GEOMETRY:Status.PAUSED)); }
    /**
     * Matches only a STABLE state owned by DNPC_VIRTUAL for the same actor, epoch and settings
     * revision, with a non-empty body digest. Its execution text must equal this runtime's exact
     * encoding.
     */
    public boolean refersTo(NpcActorAuthorityPolicy.State root) { return root != null && root.phase()==NpcActorAuthorityPolicy.Phase.STABLE && root.token().owner()==NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL && root.token().actor().equals(capture.actor()) && root.token().epoch()==custodyEpoch && root.settingsRevision()==revision && !root.bodyDigest().isEmpty() && root.execution().equals(encode()); }
    /**
     * Disables the walk, and a pending cancel keeps CANCEL_PENDING. A time earlier than the
     * current one is rejected.
     */
    public NpcTrainColdRuntime pause(long simulation) { if(simulation<this.simulation) throw new IllegalArgumentException("train_cold_clock"); return new NpcTrainColdRuntime(capture,custodyEpoch,revision,false,cancelRequested,clockRevision,occurrence,simulation,cursor,local,cancelRequested?Status.CANCEL_PENDING:Status.PAUSED,permissionChanged); }
    /**
     * Sets the cancel flag and moves to CANCEL_PENDING, keeping the enabled flag as it is.
     */
    public NpcTrainColdRuntime requestCancel(long simulation) { if(simulation<this.simulation) throw new IllegalArgumentException("train_cold_clock"); return new NpcTrainColdRuntime(capture,custodyEpoch,revision,enabled,true,clockRevision,occurrence,simulation,cursor,local,Status.CANCEL_PENDING,permissionChanged); }
    /** Bumps the revision on a change; returns this when the value is unchanged and already recorded. */
    public NpcTrainColdRuntime permission(boolean enabled,long simulation){ if(simulation<this.simulation) throw new IllegalArgumentException("train_cold_clock"); if(enabled==this.enabled&&permissionChanged) return this; return new NpcTrainColdRuntime(capture,custodyEpoch,Math.addExact(revision,1),enabled,cancelRequested,clockRevision,occurrence,simulation,cursor,local,cancelRequested?Status.CANCEL_PENDING:Status.PAUSED,true); }
    /** Pauses at the given time without touching permission or revision. */
    public NpcTrainColdRuntime hold(long simulation) { if(simulation<this.simulation) throw new IllegalArgumentException("train_cold_clock"); return new NpcTrainColdRuntime(capture,custodyEpoch,revision,enabled,cancelRequested,clockRevision,occurrence,simulation,cursor,local,cancelRequested?Status.CANCEL_PENDING:Status.PAUSED,permissionChanged); }

    private static String b64(String value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.US_ASCII)); }
    /**
     * Accepts only "0" or "1", so other spellings of a boolean fail decoding.
     */
    private static boolean flag(String value) { if(!value.equals("0")&&!value.equals("1")) throw new IllegalArgumentException("train_cold_flag"); return value.equals("1"); }
    /**
     * The capture is base64url-encoded so that its own separators cannot split fields. Coordinates
     * use hex doubles for exact round-tripping. The permission flag appears only as a trailing
     * "|P" field.
     */
    public String encode() { String text="CW1|"+b64(capture.encode())+"|"+custodyEpoch+"|"+revision+"|"+(enabled?1:0)+"|"+(cancelRequested?1:0)+"|"+clockRevision+"|"+occurrence+"|"+simulation+"|"+cursor+"|"+Double.toHexString(local.x())+"|"+Double.toHexString(local.y())+"|"+Double.toHexString(local.z())+"|"+status+(permissionChanged?"|P":""); if(text.length()>MAX_TEXT) throw new IllegalArgumentException("train_cold_length"); return text; }
    /**
     * Splitting with -1 keeps empty trailing fields, so a text such as "...|" gives a bad field
     * count. The decoded value must re-encode to exactly the input, which rejects non-canonical
     * forms such as "+5" or decimal coordinates. Every runtime failure is rethrown as
     * train_cold_text.
     */
    public static NpcTrainColdRuntime decode(String text) { if(text==null||text.length()>MAX_TEXT) throw new IllegalArgumentException("train_cold_text"); try { String[] f=text.split("\\|",-1); if((f.length!=14&&f.length!=15)||(f.length==15&&!f[14].equals("P"))||!f[0].equals("CW1")) throw new IllegalArgumentException(); var cap=NpcTrainColdCapture.decode(new String(Base64.getUrlDecoder().decode(f[1]),StandardCharsets.US_ASCII)); var value=new NpcTrainColdRuntime(cap,Long.parseLong(f[2]),Long.parseLong(f[3]),flag(f[4]),flag(f[5]),Long.parseLong(f[6]),Long.parseLong(f[7]),Long.parseLong(f[8]),Integer.parseInt(f[9]),new NpcTrainWalkGeometry.Vec(Double.parseDouble(f[10]),Double.parseDouble(f[11]),Double.parseDouble(f[12])),Status.valueOf(f[13]),f.length==15); if(!value.encode().equals(text)) throw new IllegalArgumentException(); return value; } catch(RuntimeException rejected) { throw new IllegalArgumentException("train_cold_text",rejected); } }
}
