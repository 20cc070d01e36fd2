/*
 * Draws the emerald enchanting menu entirely with flat fills and text. renderBg paints the panels,
 * the slot frames and one bar per offer. renderLabels writes the clue, the emerald cost and the
 * required level into each offer with a cost above 0. optionAt turns the mouse position into an
 * offer index, and that index is used for hover colouring, tooltips and clicks. The menu is asked
 * first whether a click is allowed, and only then is the index sent to the server as a button id.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.enchanting.EmeraldEnchantingMenu;
import com.alsavia.anotherscape.enchanting.RunicEnchantmentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Screen of the emerald enchanting table: the item and emerald slots on the left and the three
 * offers on the right. Each offer shows its clue, the level it requires and its emerald cost; a
 * click sends the offer's index as the menu button id.
 */
public final class EmeraldEnchantingScreen extends AbstractContainerScreen<EmeraldEnchantingMenu> {
    private static final int BACKGROUND = 0xFF1E2A1C;
    private static final int PANEL = 0xFF9FC48A;
    private static final int SLOT = 0xFF3F5A36;
    private static final int SLOT_INNER = 0xFFD9ECC8;
    private static final int OPTION = 0xFF2F6B3A;
    private static final int OPTION_HOVER = 0xFF3F8C4C;
    private static final int OPTION_LOCKED = 0xFF4A4A44;
    private static final int TEXT = 0xFFE8F5DC;
    private static final int DARK_TEXT = 0xFF213019;
    private static final int LOCKED_TEXT = 0xFFA8A89C;
    /**
     * Offer bars start 60 pixels from the panel's left edge and 14 from its top; each row is 19
     * high, and OPTION_HEIGHT also sets the hit-test row size.
     */
    private static final int OPTION_X = 60;
    private static final int OPTION_Y = 14;
    private static final int OPTION_WIDTH = 108;
    private static final int OPTION_HEIGHT = 19;

    public EmeraldEnchantingScreen(EmeraldEnchantingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The menu's inventory grid starts at y 84, so the default 176 x 166 panel and the label at
        // y 72 fit it.
        imageWidth = 176;
        // These override the size the parent constructor set, so they must be assigned after
        // super.
        imageHeight = 166;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The parent draws the background, the slots and the labels; the offer tooltip is drawn
        // last so it sits above them.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        int option = optionAt(mouseX, mouseY);
        // Offers with a cost of 0 or less are unavailable and get no tooltip.
        if (option >= 0 && menu.costs[option] > 0) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(clue(option) + " . . . ?"));
            lines.add(Component.literal("Requires level " + menu.costs[option]));
            // The levels paid are the fixed XP_LEVEL_COST, which is separate from the level
            // required shown on the line above.
            lines.add(Component.literal("Costs " + EmeraldEnchantingMenu.XP_LEVEL_COST + " levels and "
                    + emeralds(option)));
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BACKGROUND);
        // The lighter panel starts 2 pixels above the inventory label and stops 4 pixels short of
        // the right and bottom edges.
        graphics.fill(leftPos + 4, topPos + inventoryLabelY - 2, leftPos + imageWidth - 4, topPos + imageHeight - 4, PANEL);
        // The -1 makes each 18-pixel frame sit around the 16-pixel item area at the slot position.
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x - 1;
            int y = topPos + slot.y - 1;
            graphics.fill(x, y, x + 18, y + 18, SLOT);
            graphics.fill(x + 1, y + 1, x + 17, y + 17, SLOT_INNER);
        }
        int hovered = optionAt(mouseX, mouseY);
        for (int option = 0; option < EmeraldEnchantingMenu.OPTION_COUNT; option++) {
            int x = leftPos + OPTION_X;
            int y = topPos + OPTION_Y + option * OPTION_HEIGHT;
            // The locked colour wins over the hover colour, so hovering never lightens an offer
            // that cannot be chosen.
            int color = !choosable(option) ? OPTION_LOCKED : option == hovered ? OPTION_HOVER : OPTION;
            // Each bar is filled one pixel short of the row height, which leaves a one-pixel gap
            // between offers.
            graphics.fill(x, y, x + OPTION_WIDTH, y + OPTION_HEIGHT - 1, color);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The parent has already moved the drawing origin to leftPos and topPos before
        // renderLabels, so these coordinates are relative to the panel.
        graphics.drawString(font, title, 8, 6, TEXT, false);
        graphics.drawString(font, playerInventoryTitle, 8, inventoryLabelY, DARK_TEXT, false);
        for (int option = 0; option < EmeraldEnchantingMenu.OPTION_COUNT; option++) {
            // An offer with a cost of 0 is unavailable and shows nothing.
            if (menu.costs[option] <= 0) {
                continue;
            }
            int x = OPTION_X + 3;
            int y = OPTION_Y + option * OPTION_HEIGHT;
            int color = choosable(option) ? TEXT : LOCKED_TEXT;
            // The clue is cut to fit inside the bar with a 3-pixel margin on each side.
            graphics.drawString(font, font.plainSubstrByWidth(clue(option), OPTION_WIDTH - 6), x, y + 1, color, false);
            String level = "Lv " + menu.costs[option];
            graphics.drawString(font, emeralds(option), x, y + 10, color, false);
            // The level text is right-aligned: its width is subtracted from the bar's right edge
            // minus 3.
            graphics.drawString(font, level, OPTION_X + OPTION_WIDTH - 3 - font.width(level), y + 10, color, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int option = optionAt(mouseX, mouseY);
        // The menu checks the offer on the client first; only an accepted click reaches the server.
        if (option >= 0 && minecraft != null && minecraft.player != null && minecraft.gameMode != null
                && menu.clickMenuButton(minecraft.player, option)) {
            // This sends the container id and the offer index to the server, which runs its own
            // clickMenuButton.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, option);
            return true;
        }
        // Clicks outside the offers, or clicks the menu refuses, fall through to normal slot
        // handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private int optionAt(double mouseX, double mouseY) {
        double x = mouseX - leftPos - OPTION_X;
        double y = mouseY - topPos - OPTION_Y;
        // Returns -1 outside the block of all offer rows, so callers treat a negative value as no
        // offer.
        if (x < 0 || x >= OPTION_WIDTH || y < 0 || y >= OPTION_HEIGHT * EmeraldEnchantingMenu.OPTION_COUNT) {
            return -1;
        }
        // For example, a mouse 25 pixels below the first row's top gives 25 / 19 = 1, the second
        // offer; the gap pixel at the bottom of a row still counts as that row.
        return (int) (y / OPTION_HEIGHT);
    }

    private boolean choosable(int option) {
        // Without a client player every offer counts as not choosable and is drawn locked.
        return minecraft != null && minecraft.player != null && menu.canChoose(minecraft.player, option);
    }

    private static String emeralds(int option) {
        int cost = EmeraldEnchantingMenu.emeraldCost(option);
        // A cost of 1 reads "1 emerald"; any other cost, 0 included, takes the plural.
        return cost + (cost == 1 ? " emerald" : " emeralds");
    }

    /**
     * customClue holds a runic type's ordinal and enchantClue an id in the enchantment registry's
     * holder id map; levelClue holds the level for either.
     */
    private String clue(int option) {
        int level = menu.levelClue[option];
        int custom = menu.customClue[option];
        // A valid runic type takes precedence over the vanilla enchantment clue for the same
        // offer.
        if (custom >= 0 && custom < RunicEnchantmentType.values().length) {
            return RunicEnchantmentType.values()[custom].displayName(level);
        }
        int enchantment = menu.enchantClue[option];
        if (enchantment >= 0 && minecraft != null && minecraft.level != null) {
            Holder<Enchantment> holder = minecraft.level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .asHolderIdMap().byId(enchantment);
            // byId gives null for an id the registry does not have, and that case falls through to
            // the generic text.
            if (holder != null) {
                return Enchantment.getFullname(holder, level).getString();
            }
        }
        // Shown when neither clue resolves, including when the client level is absent.
        return "Unknown enchantment";
    }
}
