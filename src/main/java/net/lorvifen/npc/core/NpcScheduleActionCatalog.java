/*
 * Builds searchable schedule action items from a collection of action IDs, then lists their
 * categories and filters them by category and query. catalog turns each ID into an Item through
 * item, whose search text joins the ID, its aliases and three labels looked up through the
 * supplied function. categories derives the category choices from those items. filter narrows them
 * by category and query terms. The item text and the query pass through the same normalize, so
 * matching ignores case and Unicode compatibility forms.
 */
package net.lorvifen.npc.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Schedule action definitions and their searchable index. */
public final class NpcScheduleActionCatalog {
    /**
     * Aliases are one space-separated string of keywords that are folded into the item's search
     * text.
     */
    public record Type(String id, String category, String group, String aliases) {}
    public record Item(Type type, String search) {
        public String id() { return type.id(); }
    }

    /** Known action types, in the order the catalog lists them. */
    private static final List<Type> TYPES = List.of(
        new Type("activity.wait", "movement", "idle", "wait at location 대기 기다리기 정지"),
        new Type("activity.wander", "movement", "idle", "wander in area 배회 돌아다니기 이동"),
        new Type("activity.follow", "movement", "route", "follow 따라가기 추종 이동"),
        new Type("activity.ride", "movement", "route",
            "ride mount vehicle boat minecart horse pig strider camel nautilus 탈것 탑승 승차 보트 수레 말 돼지 스트라이더 낙타 노틸러스"),
        new Type("work.patrol", "movement", "route", "patrol 순찰 경비 이동"),
        new Type("work.mine", "production", "resources", "mine blocks mining 채광 채굴 광석 블록 캐기"),
        new Type("work.lumber", "production", "resources", "lumberjack lumber wood tree log 벌목 나무 원목 벌목꾼"),
        new Type("work.hunt", "production", "resources", "hunt hunting 사냥 몬스터 동물"),
        new Type("work.farm", "production", "farming", "farmer farming crop 농부 농사 재배 경작 수확"),
        new Type("work.cook", "production", "cooking", "cook cooking recipe food 요리 조리 음식 레시피"),
        new Type("work.create_crank", "create", "create_kinetics", "create crank hand crank kinetic rotation 크리에이트 크랭크 손크랭크 회전 동력"),
        new Type("work.create_valve", "create", "create_kinetics", "create valve handle copper valve rotation 크리에이트 밸브 핸들 구리 회전"),
        new Type("work.create_polish", "create", "create_jobs", "create sandpaper polishing 사포 연마"),
        new Type("work.create_package_delivery", "create", "create_jobs", "create parcel package address courier 소포 주소 배달"),
        new Type("work.create_stock_keeper", "create", "create_jobs", "create stock ticker keeper shop attendance 점원 주문 근무"),
        new Type("work.create_process", "create", "create_factory", "create factory process machine press mixer spout finished output 공장 공정 가공 압착 혼합 주입 완성품"),
        new Type("work.create_supply", "create", "create_factory", "create factory supply order material stock ticker shortage 발주 보급 재료 재고 부족"),
        new Type("work.create_control", "create", "create_factory", "create factory conditional control sensor redstone tank fluid level link controller 조건 센서 수위 동력 제어"),
        new Type("work.create_inspect", "create", "create_factory", "create factory inspect patrol stress display board status 설비 점검 과부하 현황판 순찰"),
        new Type("work.gather", "logistics", "collection", "gather dropped items pickup 바닥 아이템 수집 줍기 회수"),
        new Type("activity.take_items", "logistics", "collection", "take items container chest 보관함 상자 아이템 가져오기 꺼내기"),
        new Type("work.haul", "logistics", "transport", "hauler haul items delivery container chest 운반부 운반 배달 납품 보관함 상자"),
        new Type("activity.move_block", "logistics", "transport", "move block carry 블록 운반 이동"),
        new Type("activity.rest", "presentation", "rest", "rest sleep bed 휴식 쉬기 수면 잠 침대"),
        new Type("work.station", "presentation", "performance", "stationary work animation 제자리 작업 동작 모션 연출"),
        new Type("activity.play_music", "presentation", "performance", "play instrument music immersive melodies 악기 연주 음악"),
        new Type("activity.drm", "interaction", "drm", "drm interaction dialogue shop teleporter 상호작용 대화 상점 텔레포터")
    );

    /** Known IDs follow the order of TYPES; unknown IDs are appended in input order under a generic type. */
    public static List<Item> catalog(Collection<String> ids, Function<String, String> labels) {
        // The LinkedHashSet drops duplicate IDs and keeps input order for the IDs left over.
        // Removing each known ID as it is matched means it is listed only once. For example, [x,
        // activity.rest, activity.wait] gives activity.wait, activity.rest, then x.
        var remaining = new LinkedHashSet<>(ids);
        var result = new ArrayList<Item>();
        for (var type : TYPES) if (remaining.remove(type.id())) result.add(item(type, labels));
        // Unknown IDs have empty aliases, so only their ID and labels can be searched.
        for (var id : remaining) result.add(item(new Type(id, "interaction", "other", ""), labels));
        return List.copyOf(result);
    }

    private static Item item(Type type, Function<String, String> labels) {
        // The labels function is asked for the ID itself and for the category and group keys. The
        // whole text is then normalized once, so query terms match against lower-cased NFKC text.
        return new Item(type, normalize(type.id() + " " + type.aliases()
            + " " + labels.apply(type.id())
            + " " + labels.apply("cycle.catalog.category." + type.category())
            + " " + labels.apply("cycle.catalog.group." + type.group())));
    }

    /**
     * "all" always comes first, followed by each distinct category in the order items first use
     * it. For every known type this gives all, movement, production, create, logistics,
     * presentation, interaction.
     */
    public static List<String> categories(List<Item> items) {
        var result = new LinkedHashSet<String>();
        result.add("all");
        items.forEach(item -> result.add(item.type().category()));
        return List.copyOf(result);
    }

    /** Every query term must occur in the item's search text; the category restricts rows unless it is "all". */
    public static List<Item> filter(List<Item> items, String category, String query) {
        var normalized = normalize(query);
        // An empty query gives no terms, and allMatch over no terms is true, so every item in the
        // category passes. Stripping in normalize keeps a leading space from producing an empty
        // first term.
        String[] terms = normalized.isEmpty() ? new String[0] : normalized.split("\\s+");
        // Terms are substring matches and may appear in any order. For example, "cran create"
        // matches work.create_crank.
        return items.stream()
            .filter(i -> category.equals("all") || i.type().category().equals(category))
            .filter(i -> Arrays.stream(terms).allMatch(i.search()::contains))
            .toList();
    }

    private static String normalize(String value) {
        // NFKC folds compatibility forms such as full-width letters before lower-casing. The ROOT
        // locale keeps the result independent of the default locale.
        return Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).strip();
    }

    private NpcScheduleActionCatalog() {}
}
