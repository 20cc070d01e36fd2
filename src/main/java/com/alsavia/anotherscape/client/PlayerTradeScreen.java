/*
 * Client screen for a two-party trade menu that draws both offer panels, the player inventory,
 * each side's GP and ready state, and lets the player type a whole-GP amount to offer. Setting an
 * amount sends a SetPlayerTradeCoinsPayload to the server and locks the GP controls until the
 * menu's coin offer revision changes. Confirm and Cancel are sent as inventory button clicks with
 * ids 0 and 1. updateButtons runs on init, every tick, every frame and on each text edit, so
 * control states follow the synced menu data.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alsavia.anotherscape.economy.PlayerTradeMenu;
import com.alsavia.anotherscape.economy.SetPlayerTradeCoinsPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PlayerTradeScreen extends AbstractContainerScreen<PlayerTradeMenu> {
    private static final int BACKGROUND = 0xFF2A2118;
    private static final int PANEL = 0xFFC8A66A;
    private static final int SLOT = 0xFF6E5638;
    private static final int SLOT_INNER = 0xFFF0D69D;
    private static final int TEXT = 0xFFF8E8BC;
    private static final int DARK_TEXT = 0xFF3C2B18;
    private static final int READY = 0xFF2E7D32;
    private static final int WAITING = 0xFF9A5A16;
    private static final int ERROR = 0xFFFF8A80;

    private EditBox coinAmountBox;
    private Button setCoinsButton;
    private Button allCoinsButton;
    private Button clearCoinsButton;
    private Button confirmButton;
    /**
     * -1 means no coin request is waiting; otherwise it holds the menu's coin offer revision read
     * when the last payload was sent, and any different revision ends the wait.
     */
    private int pendingCoinRevision = -1;

    public PlayerTradeScreen(PlayerTradeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 304;
        imageHeight = 240;
        inventoryLabelY = 149;
    }

    @Override
    protected void init() {
        // init runs again when the screen is resized and rebuilds every widget, so the typed draft
        // is carried over from the old box; on first open the box is null and the draft starts
        // from the current offer.
        String draft = coinAmountBox == null ? Long.toString(menu.localCoins()) : coinAmountBox.getValue();
        super.init();

        coinAmountBox = addRenderableWidget(new EditBox(font, leftPos + 8, topPos + 96, 133, 17,
                Component.literal("GP to offer")));
        // 19 is the digit count of Long.MAX_VALUE; a 19-digit value above it passes the filter but
        // fails to parse, and validCoinAmount then reports it as invalid.
        coinAmountBox.setMaxLength(19);
        // Only digits pass, so signs and decimal points cannot be typed; an empty value also
        // passes and is treated as invalid later.
        coinAmountBox.setFilter(value -> value.chars().allMatch(characterCode -> characterCode >= '0' && characterCode <= '9'));
        coinAmountBox.setValue(draft);
        coinAmountBox.setResponder(value -> updateButtons());

        setCoinsButton = addRenderableWidget(Button.builder(Component.literal("Set GP"), ignored -> setCoins())
                .bounds(leftPos + 147, topPos + 96, 50, 17)
                .tooltip(Tooltip.create(Component.literal("Apply this whole-GP amount to your offer.")))
                .build());
        // The pouch balance is read at click time, not when the screen opens.
        allCoinsButton = addRenderableWidget(Button.builder(Component.literal("All"),
                        ignored -> offerCoins(menu.carriedCoins()))
                .bounds(leftPos + 202, topPos + 96, 38, 17)
                .tooltip(Tooltip.create(Component.literal("Offer all GP currently in your pouch.")))
                .build());
        clearCoinsButton = addRenderableWidget(Button.builder(Component.literal("Clear"),
                        ignored -> offerCoins(0L))
                .bounds(leftPos + 246, topPos + 96, 50, 17)
                .tooltip(Tooltip.create(Component.literal("Remove GP from your offer.")))
                .build());
        confirmButton = addRenderableWidget(Button.builder(Component.literal("Confirm offer"), ignored -> confirmOffer())
                .bounds(leftPos + 64, topPos + 116, 106, 18)
                .build());
        // Cancel ignores the pending state and always sends button id 1.
        addRenderableWidget(Button.builder(Component.literal("Cancel"), ignored -> click(1))
                .bounds(leftPos + 178, topPos + 116, 62, 18)
                .build());
        updateButtons();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BACKGROUND);
        graphics.fill(leftPos + 5, topPos + 18, leftPos + 149, topPos + 82, PANEL);
        graphics.fill(leftPos + 155, topPos + 18, leftPos + 299, topPos + 82, PANEL);
        graphics.fill(leftPos + 5, topPos + 147, leftPos + 299, topPos + 236, PANEL);
        // The -1 offsets make each 18-pixel frame surround a 16-pixel slot; each offer side is a
        // 6x2 grid of 12 slots.
        drawSlots(graphics, leftPos + 23 - 1, topPos + 32 - 1, 6, 2);
        drawSlots(graphics, leftPos + 177 - 1, topPos + 32 - 1, 6, 2);
        drawSlots(graphics, leftPos + 71 - 1, topPos + 160 - 1, 9, 3);
        // Row y is 160 - 1 + 3 * 18 + 4 = 217, so the hotbar sits 4 pixels below the three
        // inventory rows.
        drawSlots(graphics, leftPos + 71 - 1, topPos + 160 + 57, 9, 1);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 6, TEXT, false);
        graphics.drawString(font, "Your offer", 13, 21, DARK_TEXT, false);
        graphics.drawString(font, "Their offer", 163, 21, DARK_TEXT, false);
        // The x passed is the right edge; drawStatus right-aligns the text there by subtracting
        // its pixel width.
        drawStatus(graphics, menu.localAccepted(), 141, 21);
        drawStatus(graphics, menu.otherAccepted(), 291, 21);
        graphics.drawString(font, "GP: " + menu.localCoins(), 13, 70, DARK_TEXT, false);
        graphics.drawString(font, "GP: " + menu.otherCoins(), 163, 70, DARK_TEXT, false);
        graphics.drawString(font, "Pouch: " + menu.carriedCoins() + " GP", 8, 85, TEXT, false);
        String hint = coinHint();
        // The hint turns red whenever the box does not hold a valid amount.
        graphics.drawCenteredString(font, hint, imageWidth / 2, 137,
                validCoinAmount() < 0L ? ERROR : TEXT);
        graphics.drawString(font, playerInventoryTitle, 71, inventoryLabelY, DARK_TEXT, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Refreshing before drawing makes the widgets match this frame's menu data.
        updateButtons();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the box has focus, every key except Escape and Tab is consumed here, so typed keys
        // never reach the container's own key handling; Enter applies the amount like Set GP.
        if (coinAmountBox != null && coinAmountBox.isFocused()) {
            if (keyCode == InputConstants.KEY_ESCAPE || keyCode == InputConstants.KEY_TAB) {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
            if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
                setCoins();
            } else {
                coinAmountBox.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void drawStatus(GuiGraphics graphics, boolean accepted, int rightX, int y) {
        String text = accepted ? "READY" : "WAITING";
        graphics.drawString(font, text, rightX - font.width(text), y, accepted ? READY : WAITING, false);
    }

    /**
     * Returns -1 when the box is missing or empty, the text overflows a long, or the amount
     * exceeds the pouch; with a pouch of 500, "500" returns 500 and "501" returns -1, while "0" is
     * valid.
     */
    private long validCoinAmount() {
        if (coinAmountBox == null || coinAmountBox.getValue().isEmpty()) return -1L;
        try {
            long amount = Long.parseLong(coinAmountBox.getValue());
            return amount <= menu.carriedCoins() ? amount : -1L;
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    private void updateButtons() {
        if (confirmButton == null || coinAmountBox == null || setCoinsButton == null) return;
        // Any change of revision clears the wait, whatever caused it.
        if (pendingCoinRevision >= 0 && menu.coinOfferRevision() != pendingCoinRevision) {
            pendingCoinRevision = -1;
        }
        boolean pending = pendingCoinRevision >= 0;
        long amount = validCoinAmount();
        coinAmountBox.setEditable(!pending);
        // Set GP is only enabled for a valid amount that differs from the current offer, matching
        // the checks in setCoins.
        setCoinsButton.active = !pending && amount >= 0L && amount != menu.localCoins();
        allCoinsButton.active = !pending;
        clearCoinsButton.active = !pending;
        confirmButton.setMessage(Component.literal(menu.localAccepted() ? "Unconfirm" : "Confirm offer"));
        // && binds tighter than ||: Unconfirm is allowed whenever already accepted, but Confirm
        // needs the box to equal the applied offer, so the player confirms exactly the amount
        // shown.
        confirmButton.active = !pending && (menu.localAccepted() || amount >= 0L && amount == menu.localCoins());
    }

    private String coinHint() {
        // Checks run in order: a waiting request first, then an invalid amount, then an amount not
        // yet applied.
        if (pendingCoinRevision >= 0) return "Updating GP offer...";
        if (validCoinAmount() < 0L) return "Enter whole GP within your pouch balance.";
        if (validCoinAmount() != menu.localCoins()) return "Press Set GP to apply this amount.";
        return "Offer changes clear both confirmations.";
    }

    private void offerCoins(long amount) {
        // Ignored while a request is waiting, so the box is not overwritten mid-request.
        if (pendingCoinRevision >= 0) return;
        coinAmountBox.setValue(Long.toString(amount));
        setCoins();
    }

    private void setCoins() {
        long amount = validCoinAmount();
        // Returns without sending while a request waits, the amount is invalid, or it equals the
        // current offer.
        if (pendingCoinRevision >= 0 || amount < 0L || amount == menu.localCoins()) return;
        // The revision is captured before sending; the wait ends once the synced revision differs
        // from it.
        pendingCoinRevision = menu.coinOfferRevision();
        PacketDistributor.sendToServer(new SetPlayerTradeCoinsPayload(menu.containerId, amount));
        updateButtons();
    }

    private void confirmOffer() {
        // State is re-evaluated before reading active because menu data may have changed since the
        // last tick; id 0 is sent in both the Confirm and Unconfirm states.
        updateButtons();
        if (confirmButton.active) click(0);
    }

    private void click(int buttonId) {
        // Nothing is sent when there is no client or game mode.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    /**
     * Each cell is 18 pixels: a 1-pixel SLOT border around a 16x16 SLOT_INNER fill.
     */
    private static void drawSlots(GuiGraphics graphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int slotX = x + column * 18;
                int slotY = y + row * 18;
                graphics.fill(slotX, slotY, slotX + 18, slotY + 18, SLOT);
                graphics.fill(slotX + 1, slotY + 1, slotX + 17, slotY + 17, SLOT_INNER);
            }
        }
    }
}
