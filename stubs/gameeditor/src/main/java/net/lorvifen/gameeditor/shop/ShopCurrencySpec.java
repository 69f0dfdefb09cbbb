// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.shop;

/** What a shop takes as payment: an item, or an amount of a named currency. */
public record ShopCurrencySpec(Mode mode, String itemId, String itemNbt, String currencyId) {
    public enum Mode {
        ITEM("item"), CURRENCY("currency"), COBBLEDOLLARS("cobbledollars");

        private final String wireName;

        Mode(String wireName) {
            this.wireName = wireName;
        }

        public static Mode fromWireName(String name) {
            for (Mode mode : values()) if (mode.wireName.equals(name)) return mode;
            return null;
        }
    }

    public boolean valid() {
        return mode != null && switch (mode) {
            case ITEM -> !itemId.isBlank();
            case CURRENCY -> !currencyId.isBlank();
            case COBBLEDOLLARS -> true;
        };
    }
}
