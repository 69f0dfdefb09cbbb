// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

/** A kind of server JSON file and the folder that holds it. */
public record ServerJsonDomain(String kind, String folder, int version, boolean readOnly) {
    public static ServerJsonDomain jsonFiles(String kind, String folder, int version, boolean readOnly) {
        return new ServerJsonDomain(kind, folder, version, readOnly);
    }
}
