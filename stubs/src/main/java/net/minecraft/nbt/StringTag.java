// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }

    public byte getId() { return TAG_STRING; }

    public Tag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    public String toString() { return quote(value); }

    /**
     * Always uses double quotes, while Minecraft may pick single quotes instead.
     */
    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
}
