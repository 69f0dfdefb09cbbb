/*
 * Keeps a bounded, single-actor chain of applied train-exit effects as one text value, where each
 * entry ties an exit source and its receipt to the resulting fingerprint and to the digest of the
 * history text it was appended to. Entry checks each record when it is built and round-trips
 * through an "XE1|" text. history() parses the whole "XH1|" text and rejects a repeated effect key
 * or a change of actor. append() checks the new entry's link to the current text, then drops the
 * oldest entries until the count and length limits hold. describe() builds an entry linked to a
 * given text, and finalizationProjection() tests whether an after-text is exactly what append
 * would produce.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

public final class NpcTrainExitEffectHistory {
  /**
   * MAX_ENTRIES caps how many entries one history holds, MAX_HISTORY caps the whole history text,
   * and MAX_ENTRY caps one entry's "XE1|" text before it is base64-wrapped.
   */
  public static final int MAX_ENTRIES = 16, MAX_HISTORY = 32_768, MAX_ENTRY = 4_096;
  private NpcTrainExitEffectHistory() {}

  /**
   * The URL-safe alphabet without padding never yields '|' or '.', so wrapped values cannot break
   * the field and entry separators.
   */
  private static String b64(String value) {
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(value.getBytes(StandardCharsets.US_ASCII));
  }

  private static String un64(String value) {
    return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.US_ASCII);
  }

  /**
   * Fingerprints and chain digests must be exactly 64 lowercase hex characters; null fails the
   * same way.
   */
  private static void hash(String value) {
    if (value == null || !value.matches("[0-9a-f]{64}"))
      throw new IllegalArgumentException("exit_history_digest");
  }

  public record Entry(
      NpcTrainExitOperation.Source source,
      String receipt,
      String normalizedAfterFingerprint,
      String previousHistoryDigest) {
    public Entry {
      Objects.requireNonNull(source);
      Objects.requireNonNull(receipt);
      hash(normalizedAfterFingerprint);
      hash(previousHistoryDigest);
      // "NE1|" receipts are natural alight receipts and are accepted only for a raw-native source
      // whose intent, actor and target epoch they are bound to. Every other receipt must decode as
      // an applied effect bound to this source, with an after digest equal to the fingerprint.
      if (receipt.startsWith("NE1|")) {
        var natural = NpcTrainAlightApplied.decode(receipt);
        if (!source.rawNative() || !natural.bound(source.intent(), source.intent().source().actor(),
            source.intent().targetEpoch(), ""))
          throw new IllegalArgumentException("exit_history_natural");
      } else {
        var effect = NpcTrainExitEffectApplied.decode(receipt);
        if (!effect.sourceBound(source)
            || !normalizedAfterFingerprint.equals(effect.afterSemanticDigest()))
          throw new IllegalArgumentException("exit_history_effect");
      }
      // The limit is checked on the encoded form, so any entry that can be built can also be
      // decoded back.
      if (text(source, receipt, normalizedAfterFingerprint, previousHistoryDigest).length() > MAX_ENTRY)
        throw new IllegalArgumentException("exit_history_entry_length");
    }

    private static String text(
        NpcTrainExitOperation.Source source, String receipt, String fingerprint, String previous) {
      return "XE1|" + b64(source.encode()) + "|" + b64(receipt) + "|" + fingerprint + "|" + previous;
    }

    public String encode() {
      return text(source, receipt, normalizedAfterFingerprint, previousHistoryDigest);
    }

    public String receiptDigest() {
      return NpcTrainExitEffectApplied.digest(receipt);
    }

    public UUID actor() {
      return source.intent().source().actor();
    }

    public NpcCreateLiveExitPolicy.Reason reason() {
      return receipt.startsWith("NE1|")
          ? NpcCreateLiveExitPolicy.Reason.NATURAL
          : NpcTrainExitEffectApplied.decode(receipt).reason();
    }

    /**
     * Natural entries are keyed by the intent's operation and the others by the effect identity;
     * the "N|" and "P|" prefixes keep the two kinds from colliding.
     */
    public String effectKey() {
      return receipt.startsWith("NE1|")
          ? "N|" + source.intent().operation()
          : "P|" + NpcTrainExitEffectApplied.decode(receipt).effectIdentity();
    }

    public static Entry decode(String text) {
      if (text == null || text.length() > MAX_ENTRY)
        throw new IllegalArgumentException("exit_history_entry");
      try {
        // The -1 limit keeps trailing empty fields, so a text with extra separators gives a field
        // count other than five and is rejected.
        var fields = text.split("\\|", -1);
        if (fields.length != 5 || !fields[0].equals("XE1"))
          throw new IllegalArgumentException();
        var value =
            new Entry(
                NpcTrainExitOperation.Source.decode(un64(fields[1])), un64(fields[2]), fields[3], fields[4]);
        // Re-encoding must reproduce the input exactly, which rejects any non-canonical spelling
        // of an otherwise valid entry.
        if (!value.encode().equals(text)) throw new IllegalArgumentException();
        return value;
      } catch (RuntimeException e) {
        throw new IllegalArgumentException("exit_history_entry", e);
      }
    }
  }

  private static String encode(List<Entry> entries) {
    // An empty list encodes as the empty text, which history() parses back to an empty list.
    if (entries.isEmpty()) return "";
    var join = new StringJoiner(".", "XH1|", "");
    for (var entry : entries) join.add(b64(entry.encode()));
    return join.toString();
  }

  public static List<Entry> history(String value) {
    if (value == null || value.length() > MAX_HISTORY)
      throw new IllegalArgumentException("exit_history_text");
    if (value.isEmpty()) return List.of();
    try {
      if (!value.startsWith("XH1|")) throw new IllegalArgumentException();
      // After the "XH1|" prefix, each '.'-separated field is one base64-wrapped entry text.
      var fields = value.substring(4).split("\\.", -1);
      if (fields.length > MAX_ENTRIES) throw new IllegalArgumentException();
      var entries = new ArrayList<Entry>();
      var keys = new HashSet<String>();
      UUID actor = null;
      for (var field : fields) {
        var entry = Entry.decode(un64(field));
        // A failed add means the effect key was already seen; every entry must also name the same
        // actor as the one before it.
        if (!keys.add(entry.effectKey())
            || (actor != null && !actor.equals(entry.actor())))
          throw new IllegalArgumentException();
        actor = entry.actor();
        entries.add(entry);
      }
      if (!encode(entries).equals(value)) throw new IllegalArgumentException();
      return List.copyOf(entries);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("exit_history_text", e);
    }
  }

  public static Entry describe(
      NpcTrainExitOperation.Source exactSource,
      String exactReceipt,
      String afterFingerprint,
      String actualPrevious) {
    // Parsing validates actualPrevious, and the new entry stores the digest of that exact text as
    // its link to it.
    history(actualPrevious);
    return new Entry(
        exactSource, exactReceipt, afterFingerprint, NpcTrainExitEffectApplied.digest(actualPrevious));
  }

  public static String append(String previous, Entry entry) {
    var entries = new ArrayList<>(history(previous));
    Objects.requireNonNull(entry);
    for (var index = 0; index < entries.size(); index++) {
      var old = entries.get(index);
      if (!old.actor().equals(entry.actor()))
        throw new IllegalArgumentException("exit_history_foreign_actor");
      // A matching effect key is allowed only when it belongs to the last entry and the entries
      // are equal, so replaying the latest append returns the text unchanged. For history [A, B],
      // appending B again gives back the same text, but appending A again throws.
      if (old.effectKey().equals(entry.effectKey())) {
        if (index == entries.size() - 1 && old.equals(entry)) return previous;
        throw new IllegalArgumentException("exit_history_duplicate");
      }
    }
    // The entry must be linked to the digest of exactly this previous text, so an entry made by
    // describe() against any other text is rejected.
    if (!entry.previousHistoryDigest.equals(NpcTrainExitEffectApplied.digest(previous)))
      throw new IllegalArgumentException("exit_history_previous");
    entries.add(entry);
    // Oldest entries go first: with 16 stored entries, adding a 17th removes index 0, and further
    // entries are removed while the text is still longer than MAX_HISTORY.
    while (entries.size() > MAX_ENTRIES || encode(entries).length() > MAX_HISTORY)
      entries.remove(0);
    // The list is empty here only if the new entry's own encoding exceeds MAX_HISTORY.
    if (entries.isEmpty())
      throw new IllegalArgumentException("exit_history_entry_bound");
    return encode(entries);
  }

  public static boolean finalizationProjection(
      String before, String after, Entry entry) {
    try {
      // Any validation failure inside append counts as a mismatch. When the entry is already the
      // last one, after must equal before.
      return append(before, entry).equals(after);
    } catch (RuntimeException e) {
      return false;
    }
  }
}
