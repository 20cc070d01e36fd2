/*
 * Client screen that lists Tombs of Amascut invocation options as paged toggle buttons, drawn from
 * a ToaInvocationState snapshot it never changes. Each option button sends the server a
 * ToaInvocationRequest carrying that option's ordinal; the clear and preset buttons send -2 and
 * -3. The screen never flips its own mask, so the labels change only when open is called again
 * with a new state. open carries the current page over when it replaces an existing instance, and
 * init clamps that page to the options that fit at the current height.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.arena.ToaInvocationRequest;
import com.alsavia.anotherscape.arena.ToaInvocationState;
import com.alsavia.anotherscape.arena.ToaInvocations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ToaInvocationsScreen extends Screen {
    /**
     * Snapshot supplying the enabled-option mask, the raid level and whether editing is allowed.
     */
    private final ToaInvocationState state;
    /**
     * Zero-based page index; open copies it from the screen being replaced so a refresh keeps the
     * player's place.
     */
    private int page;

    private ToaInvocationsScreen(ToaInvocationState state) {
        super(Component.literal("Tombs of Amascut invocations"));
        this.state = state;
    }

    public static void open(ToaInvocationState state) {
        Minecraft mc = Minecraft.getInstance();
        ToaInvocationsScreen next = new ToaInvocationsScreen(state);
        if (mc.screen instanceof ToaInvocationsScreen current) next.page = current.page;
        mc.setScreen(next);
    }

    /**
     * Rows per page: 132 pixels are reserved for the header and footer and each row takes 23,
     * clamped to 1..8; for example, height 300 gives 168 / 23 = 7 rows, and height 100 goes
     * negative and clamps to 1.
     */
    private int rows() {
        return Math.max(1, Math.min(8, (height - 132) / 23));
    }

    @Override
    protected void init() {
        int left = width / 2 - 150;
        ToaInvocations.Option[] values = ToaInvocations.Option.values();
        // Clamps the page to the last one that still has options; with 20 options and 7 rows that
        // is (20 - 1) / 7 = 2, so a resize that adds rows cannot leave an empty page.
        page = Math.min(page, (values.length - 1) / rows());
        // i % rows() restarts the row position on every page, so each page's first option sits at
        // y 66.
        for (int i = page * rows(); i < Math.min(values.length, (page + 1) * rows()); i++) {
            ToaInvocations.Option option = values[i];
            Button button = Button.builder(
                            Component.literal((ToaInvocations.enabled(state.mask(), option) ? "[x] " : "[ ] ") + option.title + " (+" + option.points + ")"),
                            b -> send(option.ordinal()))
                    .bounds(left, 66 + (i % rows()) * 23, 300, 20)
                    .tooltip(Tooltip.create(Component.literal(option.description)))
                    .build();
            // Toggles are disabled when the state is not editable, while paging and Done stay
            // usable.
            button.active = state.editable();
            addRenderableWidget(button);
        }
        // rebuildWidgets runs init again, so the page change rebuilds every button with the new
        // range and enabled states.
        Button prev = Button.builder(Component.literal("<"), b -> { page--; rebuildWidgets(); }).bounds(left, height - 56, 30, 20).build();
        prev.active = page > 0;
        addRenderableWidget(prev);
        Button next = Button.builder(Component.literal(">"), b -> { page++; rebuildWidgets(); }).bounds(left + 270, height - 56, 30, 20).build();
        // Next stays enabled while any option lies beyond the current page.
        next.active = (page + 1) * rows() < values.length;
        addRenderableWidget(next);
        // The negative codes can never clash with an ordinal, which is always zero or more.
        Button reset = Button.builder(Component.literal("Clear custom"), b -> send(-2)).bounds(left + 35, height - 56, 110, 20).build();
        reset.active = state.editable();
        addRenderableWidget(reset);
        Button preset = Button.builder(Component.literal("Cycle presets"), b -> send(-3)).bounds(left + 150, height - 56, 115, 20).build();
        preset.active = state.editable();
        addRenderableWidget(preset);
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 50, height - 30, 100, 20).build());
    }

    private void send(int option) {
        PacketDistributor.sendToServer(new ToaInvocationRequest(option));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        // The background is drawn here through super because the override below is empty;
        // super.render then has no second background pass to draw over the text.
        super.renderBackground(g, mx, my, delta);
        g.drawCenteredString(font, title, width / 2, 12, 0xFFFFD76A);
        // A negative mask is labelled as a preset, any other value as custom.
        g.drawCenteredString(font, (state.mask() < 0 ? "Preset" : "Custom") + " raid level: " + state.raidLevel(), width / 2, 27, 0xFFFFFFFF);
        g.drawCenteredString(font, state.editable() ? "One attempts modifier; one path modifier." : "First raider edits before a path starts.", width / 2, 40, 0xFFCCCCCC);
        g.drawCenteredString(font, "Custom choices replace the preset.", width / 2, 51, 0xFFCCCCCC);
        super.render(g, mx, my, delta);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float delta) {
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open.
        return false;
    }
}
