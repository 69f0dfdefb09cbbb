package net.lorvifen.npc.core;

import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

public final class NpcRandomNames {
  /** Random-name settings applied when an NPC is spawned. */
  public static final class SpawnPolicy {
    /** Uses the language of the player's locale. */
    public static final String PLAYER_LANGUAGE = "player";

    public boolean enabled = true;
    /** Exactly {@link #PLAYER_LANGUAGE}, or a concrete bundled pool language. */
    public String language = PLAYER_LANGUAGE;

    /** Rejects unsupported spawn languages. */
    public void validate() {
      // The "player" sentinel is accepted only here; the plain validate below rejects it.
      if (language == null || (!PLAYER_LANGUAGE.equals(language) && !LANGUAGES.contains(language)))
        throw new IllegalArgumentException("random_name_language");
    }

    /** Chooses the effective language for one spawn creation. */
    public String resolveLanguage(String playerLocale) {
      // The sentinel is resolved per spawn, so each player's own locale picks the pool.
      return PLAYER_LANGUAGE.equals(language) ? NpcRandomNames.language(playerLocale) : language;
    }
  }

  /** Whether random names are enabled and which pool language is used. */
  public boolean enabled = false;
  public String language = "en_us";

  /** Bundled pool languages. */
  public static final List<String> LANGUAGES = List.of("en_us", "ko_kr", "ja_jp", "zh_cn", "ru_ru", "uk_ua",
      "es_es", "pt_br", "tr_tr", "cs_cz", "ms_my");

  /** Rejects an unsupported language. */
  public void validate() {
    if (language == null || !LANGUAGES.contains(language))
      throw new IllegalArgumentException("random_name_language");
  }

  /** Maps a Minecraft language code to the closest bundled name pool. */
  public static String language(String locale) {
    if (locale == null)
      return "en_us";
    // Example: "pt-PT" becomes "pt_pt". That is not bundled, so the prefix match below maps it to
    // "pt_br".
    String normalized = locale.toLowerCase(Locale.ROOT).replace('-', '_');
    if (LANGUAGES.contains(normalized))
      return normalized;
    // The split limit of 2 keeps the language prefix, so a bare "ko" also matches. Unknown
    // prefixes fall back to "en_us".
    return switch (normalized.split("_", 2)[0]) {
      case "ko" -> "ko_kr";
      case "ja" -> "ja_jp";
      case "zh" -> "zh_cn";
      case "ru" -> "ru_ru";
      case "uk" -> "uk_ua";
      case "es" -> "es_es";
      case "pt" -> "pt_br";
      case "tr" -> "tr_tr";
      case "cs" -> "cs_cz";
      case "ms" -> "ms_my";
      default -> "en_us";
    };
  }

  /** Splits a TXT pool into trimmed names and rejects entries that cannot exist as an NPC display name. */
  public static List<String> parsePool(String content) {
    // A leading byte-order mark is removed here because strip() does not treat U+FEFF as
    // whitespace, and it would otherwise stay on the first name.
    if (content.startsWith("\uFEFF"))
      content = content.substring(1);
    List<String> names = content.lines().map(String::strip).filter(name -> !name.isEmpty()).toList();
    // The 64 limit counts UTF-16 chars, not code points.
    if (names.stream().anyMatch(name -> name.length() > 64 || name.chars().anyMatch(Character::isISOControl)))
      throw new IllegalArgumentException("NPC names must be at most 64 characters and contain no control characters");
    return names;
  }

  /** Selects a pool entry while keeping Easter-egg names at a 1/1000 rate. */
  public static String choose(List<String> names, IntUnaryOperator random) {
    if (names == null || names.isEmpty())
      throw new IllegalArgumentException("random_name_list");
    // Splits the pool into ordinary and Easter-egg entries. The 1/1000 rate applies only when both
    // kinds are present.
    int ordinary = (int) names.stream().filter(name -> !NpcLorvifenEasterEgg.matches(name)).count();
    int rare = names.size() - ordinary;
    // A pool of only one kind is drawn uniformly, so an all-Easter-egg pool always yields one.
    if (rare == 0 || ordinary == 0)
      return names.get(random.applyAsInt(names.size()));
    // random must return a value in 0..n-1. One draw picks the kind and a second picks the index
    // within that kind.
    boolean easterEgg = random.applyAsInt(NpcLorvifenEasterEgg.CHANCE_DENOMINATOR) == 0;
    int selected = random.applyAsInt(easterEgg ? rare : ordinary);
    // Walks the pool in list order and counts down only over entries of the chosen kind.
    for (String name : names)
      if (NpcLorvifenEasterEgg.matches(name) == easterEgg && selected-- == 0)
        return name;
    // Reached only when random returns an index outside the range it was given.
    throw new IllegalArgumentException("random_name_index");
  }
}
