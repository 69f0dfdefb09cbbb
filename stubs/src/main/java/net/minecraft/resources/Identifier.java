// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.resources;

import java.nio.file.Path;

/** A namespaced id, "namespace:path"; the namespace defaults to "minecraft". */
public record Identifier(String getNamespace, String getPath) implements Comparable<Identifier> {
    public Identifier {
        if (!getNamespace.matches("[a-z0-9_.-]+") || !getPath.matches("[a-z0-9_./-]*"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + getNamespace + ":" + getPath);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text) : new Identifier(colon == 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
    }

    /** Null when the text is not a valid id. */
    public static Identifier tryParse(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Identifier withSuffix(String suffix) { return new Identifier(getNamespace, getPath + suffix); }

    public Path resolveAgainst(Path folder) { return folder.resolve(getNamespace).resolve(getPath); }

    /**
     * Compares the whole "namespace:path" text; Minecraft compares the paths first and the
     * namespaces only on a tie.
     */
    public int compareTo(Identifier other) { return toString().compareTo(other.toString()); }

    public String toString() { return getNamespace + ":" + getPath; }
}
