/*
 * Uses reflection to reach the game editor's rich-text support and style flyout by class name.
 * create builds and opens a flyout, or returns null if anything reflective fails. styles, call and
 * render pass their reflection errors on to the caller. call looks up methods on the target's
 * runtime class, private ones included.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Reaches the game editor's rich-text style flyout by reflection. */
final class NpcDrmText {
    private static final String CORE = "net.lorvifen.gameeditor.client.";

    static Object styles(JsonArray source, int textLength) throws ReflectiveOperationException {
        return Class.forName("net.lorvifen.gameeditor.text.RichTextStyleSupport")
            .getMethod("styles", JsonArray.class, int.class).invoke(null, source, textLength);
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        // getDeclaredMethod searches only the exact runtime class, so inherited methods are not
        // found here.
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    static Object create(String text, int start, int end, JsonArray styles, int width, int height) {
        try {
            Class<?> flyoutClass = Class.forName(CORE + "EditorRichTextStyleFlyout");
            Constructor<?> constructor = flyoutClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object flyout = constructor.newInstance();
            // The flyout is centered by the sizes 420 and 286: a 1280 by 720 screen gives an
            // origin of 430, 217. Its title is built from the selected range, start inclusive and
            // end exclusive.
            call(flyout, "open", new Class[] { String.class, String.class, int.class,
                int.class, List.class, double.class, double.class, int.class, int.class },
                "npc", Component.translatable("lorvifen_npc.text.selection",
                    text.substring(start, end)).getString(), start, end, styles(styles, text.length()),
                (width - 420) / 2.0, (height - 286) / 2.0, width, height);
            return flyout;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    static void render(Object flyout, GuiGraphicsExtractor g, Font font, int mouseX, int mouseY)
        throws ReflectiveOperationException {
        Class<?> labelType = Class.forName(CORE + "EditorRichTextStyleFlyout$Labels");
        // The first declared constructor of the labels type is used, and it must take the six
        // translated strings in the order given.
        Constructor<?> labelCtor = labelType.getDeclaredConstructors()[0];
        labelCtor.setAccessible(true);
        Object labels = labelCtor.newInstance(NpcEditorScreen.t("text.style").getString(),
            NpcEditorScreen.t("apply").getString(), NpcEditorScreen.t("text.clear").getString(),
            NpcEditorScreen.t("cancel").getString(), NpcEditorScreen.t("text.short_guide").getString(),
            NpcEditorScreen.t("text.clear_pending").getString());
        call(flyout, "render", new Class[] { GuiGraphicsExtractor.class, Font.class, int.class, int.class, labelType },
            g, font, mouseX, mouseY, labels);
    }
}
