/*
 * Lets the player rearrange HUD panels: a client command named hud opens a non-pausing screen that
 * outlines every HudLayout panel and edits one selected panel at a time. The player selects a
 * panel with the cycle button or by clicking it, then moves or resizes it by dragging, with the
 * arrow keys, with the Smaller/Larger/Reset buttons or through four text fields. The fields hold a
 * draft: typing marks it dirty, applyFields parses and validates it and pushes it into HudLayout,
 * and refreshFields rewrites the fields from HudLayout's current bounds. Most actions apply the
 * draft first and stop if it is invalid, and the layout is saved when the screen is removed.
 */
package com.alsavia.anotherscape.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class HudEditorScreen extends Screen {
    /**
     * Width of the control strip; each of its three widget rows adds up to exactly 316, e.g. 152 +
     * 4 + 54 + 4 + 54 + 4 + 44 on the top row.
     */
    private static final int CONTROLS_WIDTH = 316;

    private HudLayout.Panel selected = HudLayout.Panel.QUEST;
    private boolean dragging;
    /**
     * Offset from the panel's top-left corner to the pointer when a drag starts, so the panel does
     * not jump under the pointer.
     */
    private double dragX;
    private double dragY;
    private EditBox positionX;
    private EditBox positionY;
    private EditBox scaleX;
    private EditBox scaleY;
    private Button panelButton;
    /**
     * Set while the fields are filled in code so their responders do not treat those writes as
     * user edits.
     */
    private boolean refreshing;
    /**
     * True while the fields hold edits not yet pushed into HudLayout.
     */
    private boolean dirty;
    private String error = "";

    public HudEditorScreen() {
        super(Component.literal("Arrange your HUD"));
    }

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("hud").executes(context -> {
            // Opening is handed to the client's executor rather than done inside the command
            // callback; the 1 returned is the command's success count.
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new HudEditorScreen()));
            return 1;
        }));
    }

    @Override
    protected void init() {
        // Keep unapplied field edits across re-initialisation (e.g. window resize).
        String[] draft = dirty && positionX != null
                ? new String[] { positionX.getValue(), positionY.getValue(), scaleX.getValue(), scaleY.getValue() }
                : null;
        // refreshFields clears error, so it is kept here and restored with the draft below.
        String draftError = error;
        int x = controlsLeft();
        // The selector and size buttons sit on the row at height - 98, the fields at height - 62
        // and the bottom buttons at height - 26.
        panelButton = addRenderableWidget(Button.builder(Component.empty(), b -> cyclePanel())
                .bounds(x, height - 98, 152, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Select the next HUD panel, including hidden or overlapping panels.")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("Smaller"), b -> resize(-0.05F))
                .bounds(x + 156, height - 98, 54, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Larger"), b -> resize(0.05F))
                .bounds(x + 214, height - 98, 54, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Reset"), b -> {
                    HudLayout.reset(selected);
                    refreshFields();
                })
                .bounds(x + 272, height - 98, 44, 20)
                .build());

        positionX = field(x, "Position X", false);
        positionY = field(x + 80, "Position Y", false);
        scaleX = field(x + 160, "Horizontal scale percent", true);
        scaleY = field(x + 240, "Vertical scale percent", true);

        addRenderableWidget(Button.builder(Component.literal("Apply"), b -> applyFields())
                .bounds(x, height - 26, 70, 20)
                .build());
        // The label is reread from HudLayout after each toggle so it shows the mode actually in
        // effect.
        addRenderableWidget(Button.builder(Component.literal(
                        HudLayout.compactQuest() ? "Quest: compact" : "Quest: full"), b -> {
                    HudLayout.toggleCompact();
                    b.setMessage(Component.literal(
                            HudLayout.compactQuest() ? "Quest: compact" : "Quest: full"));
                })
                .bounds(x + 74, height - 26, 140, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(x + 218, height - 26, 98, 20)
                .build());
        dragging = false;
        refreshFields();
        // The draft is written back under refreshing so the responders neither clear the restored
        // error nor count as edits, and dirty is then set again by hand.
        if (draft != null) {
            refreshing = true;
            positionX.setValue(draft[0]); positionY.setValue(draft[1]);
            scaleX.setValue(draft[2]); scaleY.setValue(draft[3]);
            refreshing = false; dirty = true; error = draftError;
        }
    }

    private int controlsLeft() {
        return (width - CONTROLS_WIDTH) / 2;
    }

    private EditBox field(int x, String label, boolean percent) {
        EditBox box = addRenderableWidget(new EditBox(font, x, height - 62, 76, 20, Component.literal(label)));
        box.setMaxLength(8);
        // The filters reject keystrokes that would break the pattern: percent fields take digits
        // with at most two decimals and no sign, position fields an optional minus and digits.
        // Partial text such as an empty field, a lone minus or a lone dot still passes and is
        // reported by applyFields as a number error.
        box.setFilter(value -> percent
                ? value.matches("[0-9]*(\\.[0-9]{0,2})?")
                : value.matches("-?[0-9]*"));
        box.setTooltip(Tooltip.create(Component.literal(percent
                ? "10-400%. Adjust each axis independently; oversized panels are fitted to the screen."
                : "Distance from the left or top edge in GUI pixels. Panels stay inside the screen.")));
        box.setResponder(value -> { if (!refreshing) { dirty = true; error = ""; } });
        return box;
    }

    private void refreshFields() {
        refreshing = true;
        HudLayout.Bounds bounds = HudLayout.bounds(selected, width, height);
        positionX.setValue(Integer.toString(bounds.x()));
        positionY.setValue(Integer.toString(bounds.y()));
        // Locale.ROOT keeps the decimal separator a dot, which the percent filter requires; a
        // scale of 1.25 shows as 125.00.
        scaleX.setValue(String.format(Locale.ROOT, "%.2f", HudLayout.scaleX(selected) * 100.0F));
        scaleY.setValue(String.format(Locale.ROOT, "%.2f", HudLayout.scaleY(selected) * 100.0F));
        panelButton.setMessage(Component.literal(selected.title));
        refreshing = false; dirty = false; error = "";
    }

    private boolean applyFields() {
        // With nothing pending this succeeds at once, so callers can apply before every action
        // without side effects.
        if (!dirty) { return true; }
        try {
            int x = Integer.parseInt(positionX.getValue());
            int y = Integer.parseInt(positionY.getValue());
            // Percent text becomes a factor, e.g. 150 gives 1.5, while 5 gives 0.05 and is
            // rejected below.
            float sx = Float.parseFloat(scaleX.getValue()) / 100.0F;
            float sy = Float.parseFloat(scaleY.getValue()) / 100.0F;
            if (!Float.isFinite(sx) || !Float.isFinite(sy) || sx < 0.10F || sx > 4.0F || sy < 0.10F || sy > 4.0F) {
                error = "Both scales must be between 10% and 400%."; return false;
            }
            HudLayout.setScale(selected, sx, sy, width, height);
            HudLayout.move(selected, x, y, width, height);
            // On success the fields are rewritten from HudLayout, which clears dirty and shows the
            // bounds HudLayout now reports.
            refreshFields(); return true;
        } catch (NumberFormatException ignored) {
            error = "Enter whole X/Y positions and numeric scales."; return false;
        }
    }

    private void cyclePanel() {
        if (!applyFields()) { return; }
        HudLayout.Panel[] panels = HudLayout.Panel.values();
        // Wraps from the last panel back to the first.
        selected = panels[(selected.ordinal() + 1) % panels.length];
        refreshFields();
    }

    private void resize(float delta) {
        if (!applyFields()) { return; }
        HudLayout.scale(selected, delta, width, height);
        refreshFields();
    }

    private boolean editingText() {
        return positionX.isFocused() || positionY.isFocused()
                || scaleX.isFocused() || scaleY.isFocused();
    }

    /**
     * Left empty so the world stays visible; render draws its own translucent overlay instead.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float delta) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0x66000000);
        // Unselected panels come first and the selected one last, so its highlighted outline is on
        // top where panels overlap.
        for (HudLayout.Panel panel : HudLayout.Panel.values()) {
            if (panel != selected) { drawPanel(g, panel); }
        }
        drawPanel(g, selected);
        g.drawCenteredString(font, "Drag a panel or enter exact values below.", width / 2, 8, 0xFFFFFFFF);
        g.drawCenteredString(font, "Arrow keys move; Shift moves 10 pixels.", width / 2, 20, 0xFFCCCCCC);
        int x = controlsLeft();
        g.fill(x - 4, height - 104, x + CONTROLS_WIDTH + 4, height - 3, 0xEB21180D);
        g.drawString(font, "Position X", x, height - 73, 0xFFFFFFFF);
        g.drawString(font, "Position Y", x + 80, height - 73, 0xFFFFFFFF);
        g.drawString(font, "Scale X (%)", x + 160, height - 73, 0xFFFFFFFF);
        g.drawString(font, "Scale Y (%)", x + 240, height - 73, 0xFFFFFFFF);
        // An error takes priority over the pending-edit hint, which takes priority over the range
        // hint.
        String status = !error.isEmpty() ? error :
                dirty ? "Press Apply or Enter to preview." : "Scale range: 10-400% per axis.";
        g.drawCenteredString(font, status, width / 2, height - 38,
                error.isEmpty() ? 0xFFCCCCCC : 0xFFFF8888);
        super.render(g, mx, my, delta);
    }

    private void drawPanel(GuiGraphics g, HudLayout.Panel panel) {
        HudLayout.Bounds b = HudLayout.bounds(panel, width, height);
        int color = selected == panel ? 0xFFFFD76A : 0xFFCCCCCC;
        g.renderOutline(b.x(), b.y(), b.width(), b.height(), color);
        // Panels too small for the 12-pixel header strip and border get only an outline; the label
        // is cut to the width less 4 pixels of padding on each side.
        if (b.width() < 10 || b.height() < 14) {
            return;
        }
        g.fill(b.x() + 1, b.y() + 1, b.x() + b.width() - 1, b.y() + 13, 0xDD21180D);
        String label = panel.title + " " + Math.round(b.scaleX() * 100.0F)
                + "% / " + Math.round(b.scaleY() * 100.0F) + "%";
        g.drawString(font, font.plainSubstrByWidth(label, b.width() - 8), b.x() + 4, b.y() + 3, color);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Widgets get the click first, so pressing a button or field never selects a panel.
        if (super.mouseClicked(x, y, button)) { return true; }
        // Clicks on the control strip never start a drag.
        if (x >= controlsLeft() - 4 && x <= controlsLeft() + CONTROLS_WIDTH + 4 && y >= height - 104) {
            return true;
        }
        if (button == 0) {
            // An invalid draft blocks selecting or dragging, since startDrag calls refreshFields,
            // which would overwrite the draft.
            if (!applyFields()) { return true; }
            // The selected panel is tried first so a click where panels overlap keeps it; the
            // others are tried from the last enum constant back.
            if (startDrag(selected, x, y)) { return true; }
        }
        if (button == 0) {
            HudLayout.Panel[] panels = HudLayout.Panel.values();
            for (int i = panels.length - 1; i >= 0; i--) {
                if (startDrag(panels[i], x, y)) { return true; }
            }
            // Clicking empty space drops text focus so the arrow keys move the panel again.
            setFocused(null);
        }
        return false;
    }

    private boolean startDrag(HudLayout.Panel panel, double x, double y) {
        HudLayout.Bounds bounds = HudLayout.bounds(panel, width, height);
        if (!bounds.contains(x, y)) { return false; }
        // Clearing field focus here lets the arrow keys act on the panel, and the fields are
        // refreshed for the newly selected panel.
        selected = panel; dragging = true; dragX = x - bounds.x(); dragY = y - bounds.y();
        setFocused(null); refreshFields(); return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (dragging && button == 0) {
            // Subtracting the grab offset keeps the same point of the panel under the pointer; the
            // fields are refreshed on each step so they follow the drag.
            HudLayout.move(selected, (int) (x - dragX), (int) (y - dragY), width, height);
            refreshFields(); return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        dragging = false; return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (editingText()) {
            // While a field has focus, the GLFW Enter and keypad Enter codes apply the draft and
            // every other key goes to the field.
            if (key == 257 || key == 335) { applyFields(); return true; }
            return super.keyPressed(key, scan, modifiers);
        }
        // The GLFW left/right and up/down arrow codes give a one-pixel direction; Shift makes the
        // step 10, e.g. Shift+Left from x 40 moves to 30.
        int dx = key == 263 ? -1 : key == 262 ? 1 : 0;
        int dy = key == 265 ? -1 : key == 264 ? 1 : 0;
        if (dx == 0 && dy == 0) { return super.keyPressed(key, scan, modifiers); }
        if (!applyFields()) { return true; }
        HudLayout.Bounds b = HudLayout.bounds(selected, width, height);
        int step = hasShiftDown() ? 10 : 1;
        HudLayout.move(selected, b.x() + dx * step, b.y() + dy * step, width, height);
        refreshFields(); return true;
    }

    @Override
    public void onClose() { if (applyFields()) { super.onClose(); } }

    @Override
    public void removed() { HudLayout.save(); }

    @Override
    public boolean isPauseScreen() { return false; }
}
