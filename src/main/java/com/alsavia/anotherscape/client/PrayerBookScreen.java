/*
 * Screen that shows every prayer as a three-column grid of icon buttons above a details box.
 * Clicking a button selects that prayer for the details box and sends a TogglePrayerPayload to the
 * server. Button labels and the stats line come from PrayerClient. applyServerState() re-derives
 * the labels, so calling it after PrayerClient changes keeps them current. render() draws the
 * panel, Prayer point bar and a details text that depends on the selected prayer's unlock state,
 * then the widgets on top. The game keeps running while the screen is open.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.prayer.PrayerType;
import com.alsavia.anotherscape.prayer.TogglePrayerPayload;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PrayerBookScreen extends Screen {
    private static final int PANEL_WIDTH = 372;
    private static final int PANEL_HEIGHT = 258;
    private static final int BUTTON_WIDTH = 112;
    private static final int BUTTON_HEIGHT = 20;
    private static final int COLUMNS = 3;

    /**
     * init() runs again when the window is resized, so the map is cleared before the buttons are
     * rebuilt.
     */
    private final Map<PrayerType, Button> prayerButtons = new EnumMap<>(PrayerType.class);
    /**
     * The selection is a field, so it survives re-init; it starts on Thick Skin.
     */
    private PrayerType selected = PrayerType.THICK_SKIN;

    public PrayerBookScreen() {
        super(Component.literal("Prayer Book"));
    }

    @Override
    protected void init() {
        super.init();
        prayerButtons.clear();
        int panelLeft = (width - PANEL_WIDTH) / 2;
        int panelTop = (height - PANEL_HEIGHT) / 2;
        PrayerType[] values = PrayerType.values();
        for (int index = 0; index < values.length; index++) {
            PrayerType prayer = values[index];
            // Buttons fill row by row: index 4 is column 1, row 1, placed 12+118 px across and
            // 52+24 px down from the panel corner.
            int column = index % COLUMNS;
            int row = index / COLUMNS;
            // A click selects the prayer and asks the server to toggle it. The label is not
            // changed here; it updates only when applyServerState() re-reads PrayerClient.
            Button button = Button.builder(label(prayer), ignored -> {
                        selected = prayer;
                        PacketDistributor.sendToServer(new TogglePrayerPayload(prayer.id()));
                    })
                    .bounds(panelLeft + 12 + column * (BUTTON_WIDTH + 6),
                            panelTop + 52 + row * (BUTTON_HEIGHT + 4),
                            BUTTON_WIDTH, BUTTON_HEIGHT)
                    .tooltip(Tooltip.create(Component.literal(
                            prayer.displayName() + " (level " + prayer.requiredLevel()
                                    + ")\n" + prayer.description())))
                    .build(builder -> new PrayerButton(builder, prayer));
            prayerButtons.put(prayer, button);
            addRenderableWidget(button);
        }
        addRenderableWidget(Button.builder(Component.literal("Library"), ignored -> LibraryClient.open())
                .bounds(panelLeft + 12, panelTop + 8, 56, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), ignored -> onClose())
                .bounds(panelLeft + PANEL_WIDTH - 58, panelTop + 8, 46, 18).build());
    }

    void applyServerState() {
        for (Map.Entry<PrayerType, Button> entry : prayerButtons.entrySet()) {
            entry.getValue().setMessage(label(entry.getKey()));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // super.render() at the end would also call renderBackground() and cover the panel. This
        // class's override is empty, so the real background is drawn here through super.
        super.renderBackground(graphics, mouseX, mouseY, delta);
        int left = (width - PANEL_WIDTH) / 2;
        int top = (height - PANEL_HEIGHT) / 2;
        int right = left + PANEL_WIDTH;
        int bottom = top + PANEL_HEIGHT;
        graphics.fill(left - 3, top - 3, right + 3, bottom + 3, 0xFF43351B);
        graphics.fill(left, top, right, bottom, 0xFFE8D39E);
        graphics.fill(left + 7, top + 31, right - 7, top + 32, 0xFFB49455);
        graphics.drawCenteredString(font, title, (left + right) / 2, top + 11, 0xFF4B3514);
        String stats = "Prayer " + PrayerClient.points() + " / " + PrayerClient.maximum()
                + "  •  Level " + PrayerClient.level();
        graphics.drawString(font, stats, left + 12, top + 36, 0xFF4B3514, false);
        int barLeft = right - 126;
        int barTop = top + 37;
        // Fills 108 px in proportion to points over maximum: 30 of 60 gives 54. The maximum is
        // clamped to 1 to avoid dividing by zero, and min() caps the fill if points exceed the
        // maximum.
        int filled = Math.round(108f * PrayerClient.points() / Math.max(1, PrayerClient.maximum()));
        graphics.fill(barLeft, barTop, barLeft + 110, barTop + 7, 0xFF7A6235);
        graphics.fill(barLeft + 1, barTop + 1, barLeft + 1 + Math.min(108, filled),
                barTop + 6, 0xFF55B9D0);
        int detailTop = top + 175;
        graphics.fill(left + 12, detailTop, right - 12, bottom - 12, 0xFFF4E5BD);
        PrayerBookIcons.render(graphics, selected, left + 20, detailTop + 6, 16);
        graphics.drawString(font, selected.displayName() + " — level " + selected.requiredLevel(),
                left + 42, detailTop + 10, 0xFF5B401C, false);
        graphics.drawString(font, selected.description(), left + 20, detailTop + 24, 0xFF3B2C17, false);
        // The lower lines depend on the prayer. Guthix's Balance shows its drain and either a
        // purchase status or unlock terms. Rigour and Augury show scroll terms until their scroll
        // is read. Every other prayer shows restore, XP and hotkey hints.
        if (selected == PrayerType.GUTHIXS_BALANCE) {
            graphics.drawString(font, "Drain: 2x Protect from Melee (50).", left + 20,
                    detailTop + 38, 0xFF6F5A38, false);
            if (PrayerClient.guthixsBalanceUnlocked()) {
                graphics.drawString(font, "Permanently purchased.", left + 20, detailTop + 49,
                        0xFF397A36, false);
                graphics.drawString(font, "Pray at an altar in Gielinor to restore Prayer points.",
                        left + 20, detailTop + 60, 0xFF6F5A38, false);
            } else {
                graphics.drawString(font, "Unlock: level 99 Prayer and every quest.", left + 20,
                        detailTop + 49, 0xFF9A551F, false);
                graphics.drawString(font, "Click its button to buy for 6,000,000 carried GP.",
                        left + 20, detailTop + 60, 0xFF9A551F, false);
            }
        } else if (selected == PrayerType.RIGOUR || selected == PrayerType.AUGURY) {
            if (PrayerClient.prayerScrollUnlocked(selected.id())) {
                graphics.drawString(font, "Pray at an altar in Gielinor to restore Prayer points.",
                        left + 20, detailTop + 38, 0xFF6F5A38, false);
                graphics.drawString(font, "Right-click bones or demonic ashes to gain Prayer XP.",
                        left + 20, detailTop + 49, 0xFF6F5A38, false);
                graphics.drawString(font,
                        "Hotkey: " + PrayerKeyBindings.hotkeyName(selected).getString()
                                + " (change in Controls > Key Binds)",
                        left + 20, detailTop + 60, 0xFF6F5A38, false);
            } else {
                graphics.drawString(font, "Unlock by reading its Chambers of Xeric prayer scroll.",
                        left + 20, detailTop + 38, 0xFF9A551F, false);
                graphics.drawString(font, "The scroll is consumed; the prayer unlock is permanent.",
                        left + 20, detailTop + 49, 0xFF9A551F, false);
            }
        } else {
            graphics.drawString(font, "Pray at an altar in Gielinor to restore Prayer points.",
                    left + 20, detailTop + 38, 0xFF6F5A38, false);
            graphics.drawString(font, "Right-click bones or demonic ashes to gain Prayer XP.",
                    left + 20, detailTop + 49, 0xFF6F5A38, false);
            graphics.drawString(font,
                    "Hotkey: " + PrayerKeyBindings.hotkeyName(selected).getString()
                            + " (change in Controls > Key Binds)",
                    left + 20, detailTop + 60, 0xFF6F5A38, false);
        }
        // Widgets are drawn last so the buttons sit on top of the panel fills.
        super.render(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The background is drawn once at the start of render().
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The checks run in a fixed order. A level below the requirement always shows the required
     * level first, then an unpurchased Guthix's Balance shows its 6m price, then an unread Rigour
     * or Augury scroll shows Scroll. Only an unlocked prayer can appear green when it is active.
     */
    private static Component label(PrayerType prayer) {
        String name = compactName(prayer);
        if (PrayerClient.level() < prayer.requiredLevel()) {
            return Component.literal(prayer.requiredLevel() + "  " + name);
        }
        if (prayer == PrayerType.GUTHIXS_BALANCE && !PrayerClient.guthixsBalanceUnlocked()) {
            return Component.literal("6m  " + name).withStyle(ChatFormatting.GOLD);
        }
        if ((prayer == PrayerType.RIGOUR || prayer == PrayerType.AUGURY)
                && !PrayerClient.prayerScrollUnlocked(prayer.id())) {
            return Component.literal("Scroll  " + name).withStyle(ChatFormatting.GOLD);
        }
        Component component = Component.literal(name);
        // The component is typed as Component, so copy() gives a mutable one for withStyle.
        return PrayerClient.active(prayer.id())
                ? component.copy().withStyle(ChatFormatting.GREEN) : component;
    }

    private static String compactName(PrayerType prayer) {
        // Shorter names for the longest prayers, so they fit a 112 px button beside the icon.
        return switch (prayer) {
            case PROTECT_FROM_MAGIC -> "Protect Magic";
            case PROTECT_FROM_MISSILES -> "Protect Missiles";
            case PROTECT_FROM_MELEE -> "Protect Melee";
            case GUTHIXS_BALANCE -> "Guthix Balance";
            default -> prayer.displayName();
        };
    }

    private static final class PrayerButton extends Button {
        private static final int ICON_SIZE = 16;
        private final PrayerType prayer;

        private PrayerButton(Button.Builder builder, PrayerType prayer) {
            super(builder);
            this.prayer = prayer;
        }

        @Override
        public void renderString(GuiGraphics graphics, Font font, int color) {
            // The icon sits 3 px from the left and is centred vertically. The label starts after
            // it and scrolls when it is wider than the rest of the button.
            PrayerBookIcons.render(graphics, prayer, getX() + 3,
                    getY() + (getHeight() - ICON_SIZE) / 2, ICON_SIZE);
            renderScrollingString(graphics, font, getMessage(),
                    getX() + ICON_SIZE + 6, getY(), getX() + getWidth() - 3, getY() + getHeight(), color);
        }
    }
}
