// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.client;

import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.api.client.LorvifenConfigTab;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTabContext;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The editor's config screen: a button per registered tab along the top, the selected tab below
 * them, and Apply for tabs that have it. Closing discards the tabs' drafts and returns to the parent.
 */
public class LorvifenRpgMakerConfigScreen extends Screen {
    private final Screen parent;
    private final List<LorvifenRpgMakerClientApi.ConfigTab> tabs = LorvifenRpgMakerClientApi.configTabs();
    private final List<LorvifenConfigTab> contents = tabs.stream().map(tab -> (LorvifenConfigTab) tab.factory().get()).toList();
    private final Context context = new Context();
    private int selected;
    private String status = "";

    public LorvifenRpgMakerConfigScreen(Screen parent) {
        super(Component.translatable("lorvifen_rpg_maker.config"));
        this.parent = parent;
    }

    private Button button(int x, int y, int width, Component label, Button.OnPress action) {
        return addRenderableWidget(new Button(x, y, width, 20, label, action, Button.DEFAULT_NARRATION) {});
    }

    @Override
    protected void init() {
        for (int i = 0; i < tabs.size(); i++) {
            int index = i;
            button(8 + i * 110, 8, 100, Component.translatable(tabs.get(i).titleKey()), b -> {
                selected = index;
                context.rebuild();
            });
        }
        if (contents.isEmpty()) return;
        LorvifenConfigTab tab = contents.get(selected);
        tab.init(context);
        if (tab.hasApplyButton()) button(width - 108, height - 28, 100, Component.literal("Apply"), b -> tab.apply(context));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractRenderState(graphics, mouseX, mouseY, partial);
        if (!contents.isEmpty()) contents.get(selected).render(context, graphics, mouseX, mouseY, partial);
        graphics.text(font, status, 8, height - 22, 0xFFE5EAF1, false);
    }

    @Override
    public void onClose() {
        contents.forEach(LorvifenConfigTab::discard);
        minecraft.gui.setScreen(parent);
    }

    private final class Context implements LorvifenConfigTabContext {
        public Font font() { return font; }
        public int contentX() { return 16; }
        public int contentY() { return 40; }
        public int contentWidth() { return width - 32; }
        public void setContentHeight(int height) { }
        public void setStatus(String text) { status = text; }
        public void rebuild() { init(width, height); }

        public Button addButton(int x, int y, int width, String label, Button.OnPress action) {
            return button(x, y, width, Component.literal(label), action);
        }

        public Button addSwitch(int x, int y, int width, String label, boolean on, Button.OnPress action) {
            return button(x, y, width, Component.literal((on ? "[x] " : "[ ] ") + label), action);
        }

        public EditBox addTextField(int x, int y, int width, String value, int maxLength, Consumer<String> changed) {
            EditBox field = addRenderableWidget(new EditBox(font, x, y, width, 20, Component.empty()));
            field.setMaxLength(maxLength);
            field.setValue(value);
            field.setResponder(changed);
            return field;
        }
    }
}
