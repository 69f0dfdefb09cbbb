/*
 * Loads a bundled default recruitment layout and registers it with the game editor as a GUI type,
 * along with an editor component type for each element in that layout. The default is read from
 * the classpath and run through NpcRecruitmentLayout.parse, the same parser that load applies to
 * stored files. install copies the default into the server's "gui" storage, and only when no file
 * of that name exists yet. list keeps only the stored files that parse. register calls defaults
 * itself, so it does not depend on install having run.
 */
package net.lorvifen.npc.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.GuiComponentRegistry;
import net.lorvifen.gameeditor.api.GuiComponentType;
import net.lorvifen.gameeditor.api.GuiInspectorField;
import net.lorvifen.gameeditor.api.GuiTypeDescriptor;
import net.lorvifen.gameeditor.api.GuiTypeRegistry;
import net.lorvifen.npc.core.NpcRecruitmentLayout;

public final class NpcRecruitmentGui {
    private NpcRecruitmentGui() { }

    /**
     * Reads and parses the resource on every call instead of caching it. A missing resource or a
     * read failure is rethrown as an IllegalStateException.
     */
    public static JsonObject defaults() {
        try (InputStream stream = NpcRecruitmentGui.class.getClassLoader().getResourceAsStream("lorvifen_npc_defaults/gui/default_dnpc_recruitment_gui.json")) {
            if (stream == null) throw new IllegalStateException("Missing recruitment GUI default");
            // Only the parsed layout's source field is returned; callers that need the parsed
            // layout object go through load.
            return NpcRecruitmentLayout.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).source;
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void register() {
        var defaults = defaults();
        // The component types registered below all name this same GUI type id,
        // "lorvifen_npc:recruitment".
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("lorvifen_npc:recruitment", "lorvifen_npc.employment.gui_title")
                .description("lorvifen_npc.employment.gui_description")
                .sortOrder(210)
                .defaults("default_dnpc_recruitment_gui", "default_dnpc_recruitment_gui.json")
                .storage("gui", "gui")
                .stage(800, 420)
                .defaultLayout(defaults)
                .build());
        // Gives the components sort orders 100, 101, 102 and so on, following their position in
        // the "elements" array.
        int order = 0;
        for (JsonElement item : defaults.getAsJsonArray("elements")) {
            var element = item.getAsJsonObject();
            var id = element.get("type").getAsString();
            // The component type is the text after the last underscore, e.g.
            // "lorvifen_npc:recruit_text" gives "text"; with no underscore the whole id is used.
            var type = id.substring(id.lastIndexOf('_') + 1);
            // An id that is already registered is skipped, so a repeated register call or a
            // duplicate element registers that type only once. Because continue runs before
            // order++, a skipped element uses no sort-order value.
            if (GuiComponentRegistry.get(id, "lorvifen_npc:recruitment").isPresent()) continue;
            // Every type except "divider" is a singleton, only "hire" and "close" are button-like,
            // and every component gets a textColor inspector field.
            var builder = GuiComponentType.builder(id, "lorvifen_npc:recruitment", "lorvifen_npc.employment.gui_component." + type)
                    .section("BASIC")
                    .sortOrder(100 + order++)
                    .defaultElement(element)
                    .singleton(!type.equals("divider"))
                    .buttonLike(Set.of("hire", "close").contains(type))
                    .inspectorField(GuiInspectorField.color("textColor", "lorvifen_npc.employment.gui_text_color", "#BBC9D4", 10));
            // Frame components also get fill, opacity and border inspector fields.
            if (type.equals("frame")) builder
                    .inspectorField(GuiInspectorField.color("frameFill", "lorvifen_npc.employment.gui_fill", "#111820", 20))
                    .inspectorField(GuiInspectorField.integer("frameOpacity", "lorvifen_npc.employment.gui_opacity", 92, 0, 100, 30))
                    .inspectorField(GuiInspectorField.color("frameBorder", "lorvifen_npc.employment.gui_border", "#445264", 40));
            // Location components also get two text inspector fields, nearbyText and defaultText.
            if (type.equals("location")) builder
                    .inspectorField(GuiInspectorField.text("nearbyText", "lorvifen_npc.employment.nearby_short", "lorvifen_npc.employment.nearby_short", 20))
                    .inspectorField(GuiInspectorField.text("defaultText", "lorvifen_npc.employment.default_short", "lorvifen_npc.employment.default_short", 30));
            GuiComponentRegistry.register(builder.build());
        }
        // After the loop, a plain text component is registered with sort order 200. Its default
        // element is a 240 by 40 box at (240, 320) that shows "NPC", has no fill or border, and is
        // given the id "note".
        var text = new JsonObject();
        text.addProperty("type", "lorvifen_npc:recruit_text");
        text.addProperty("id", "note");
        text.addProperty("x", 240);
        text.addProperty("y", 320);
        text.addProperty("w", 240);
        text.addProperty("h", 40);
        text.addProperty("text", "NPC");
        text.addProperty("fillNone", true);
        text.addProperty("borderNone", true);
        GuiComponentRegistry.register(GuiComponentType.builder("lorvifen_npc:recruit_text", "lorvifen_npc:recruitment", "lorvifen_npc.employment.gui_component.text")
                .section("BASIC")
                .defaultElement(text)
                .sortOrder(200)
                .build());
    }

    public static void install() throws IOException {
        // Writes the default only when the file is absent, so an edited copy on the server is
        // never replaced by the bundled one.
        if (!ServerJsonStorage.list("gui").contains("default_dnpc_recruitment_gui.json")) {
            ServerJsonStorage.save("gui", "default_dnpc_recruitment_gui.json", defaults().toString());
        }
    }

    public static NpcRecruitmentLayout load(String path) throws IOException {
        // The given name is first passed through NpcRecruitmentLayout.path. Storage errors and
        // parse errors both propagate to the caller.
        return NpcRecruitmentLayout.parse(ServerJsonStorage.load("gui", NpcRecruitmentLayout.path(path)));
    }

    /**
     * Returns the stored "gui" file names that load without throwing. A file that fails with an
     * IOException or a runtime exception is left out without notice, so an empty array means
     * nothing parsed, not necessarily that storage is empty.
     */
    public static JsonArray list() {
        var result = new JsonArray();
        for (var path : ServerJsonStorage.list("gui")) {
            try {
                load(path);
                result.add(path);
            } catch (IOException | RuntimeException ignored) { }
        }
        return result;
    }
}
