/*
 * Offers a Normal or Echo attempt as choice 0 or 1. A click first runs the client-side menu's
 * clickMenuButton and sends the choice to the server only when that returns true. The background
 * draws nested panels and an enlarged orb item found by its path in the menu's entry.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.arena.EchoBossChoiceMenu;
import com.alsavia.anotherscape.arena.LeagueEchoBossCatalog;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Two-button screen for choosing between a normal and an Echo boss attempt.
 */
public final class EchoBossChoiceScreen extends AbstractContainerScreen<EchoBossChoiceMenu> {
	/**
	 * Panel sizes also drive button placement and centring of labels and orb.
	 */
	private static final int PANEL_WIDTH = 300;
	private static final int PANEL_HEIGHT = 150;
	private static final int BUTTON_WIDTH = 118;

	public EchoBossChoiceScreen(EchoBossChoiceMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		this.imageWidth = PANEL_WIDTH;
		this.imageHeight = PANEL_HEIGHT;
	}

	@Override
	protected void init() {
		super.init();
		int y = topPos + 108;
		addRenderableWidget(Button.builder(Component.literal("Normal"), button -> choose(0))
				.bounds(leftPos + 24, y, BUTTON_WIDTH, 20)
				.build());
		// Echo starts at 300 - 24 - 118 = 158, mirroring Normal's 24-pixel margin and leaving 16
		// pixels between the buttons.
		addRenderableWidget(Button.builder(Component.literal("Echo"), button -> choose(1))
				.bounds(leftPos + PANEL_WIDTH - 24 - BUTTON_WIDTH, y, BUTTON_WIDTH, 20)
				.build());
	}

	private void choose(int choice) {
		// Returns without sending when the client has no player or game mode, or when the menu
		// rejects the choice.
		if (minecraft == null || minecraft.player == null || minecraft.gameMode == null
				|| !menu.clickMenuButton(minecraft.player, choice)) {
			return;
		}
		// Apply the choice locally, then send it to the server.
		minecraft.gameMode.handleInventoryButtonClick(menu.containerId, choice);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		renderTooltip(graphics, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		// The first fill is a 5-pixel border drawn outside the panel bounds.
		graphics.fill(leftPos - 5, topPos - 5, leftPos + PANEL_WIDTH + 5, topPos + PANEL_HEIGHT + 5, 0xFF391367);
		graphics.fill(leftPos, topPos, leftPos + PANEL_WIDTH, topPos + PANEL_HEIGHT, 0xFF120B1D);
		graphics.fill(leftPos + 4, topPos + 4, leftPos + PANEL_WIDTH - 4, topPos + 34, 0xFF54258A);
		graphics.fill(leftPos + 18, topPos + 42, leftPos + PANEL_WIDTH - 18, topPos + 99, 0x80341955);

		// An unknown path in the anotherscape namespace falls back to AIR, and the icon is then
		// skipped.
		Item orb = BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath(
				"anotherscape",
				menu.entry().orbItemPath())).orElse(Items.AIR);
		if (orb != Items.AIR) {
			graphics.pose().pushPose();
			// Translation comes before scaling, so the item's origin sits at the translated point
			// in screen pixels while its 16-pixel icon is drawn at 32 pixels.
			graphics.pose().translate(leftPos + PANEL_WIDTH / 2.0F - 8, topPos + 52, 0.0F);
			graphics.pose().scale(2.0F, 2.0F, 1.0F);
			graphics.renderItem(new ItemStack(orb), 0, 0);
			// Popping the pose stops the scale from affecting later drawing.
			graphics.pose().popPose();
		}
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		LeagueEchoBossCatalog.Entry entry = menu.entry();
		// Coordinates here are panel-local, so PANEL_WIDTH / 2 is the panel's horizontal centre.
		graphics.drawCenteredString(font, title, PANEL_WIDTH / 2, 11, 0xFFFFE5A3);
		graphics.drawCenteredString(font, Component.literal(entry.displayName()), PANEL_WIDTH / 2, 39,
				0xFFE6C7FF);
		graphics.drawCenteredString(font,
				Component.literal(entry.regionName() + " Echo orb: one attempt"),
				PANEL_WIDTH / 2, 83, 0xFFFF7777);
	}
}
