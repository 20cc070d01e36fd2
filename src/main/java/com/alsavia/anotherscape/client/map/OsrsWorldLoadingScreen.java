/*
 * Shows a progress bar driven by OsrsMapLoadingPayload messages. accept opens the screen, updates
 * an open one in place, or closes it when the payload is inactive. It does not pause the game and
 * Escape does not close it.
 */
package com.alsavia.anotherscape.client.map;

import com.alsavia.anotherscape.world.osrs.OsrsMapLoadingPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Progress screen shown while an OSRS world is being prepared. */
public final class OsrsWorldLoadingScreen extends Screen {
	private int completed;
	private int total;

	/**
	 * The title is fixed; the counts go through the same clamping as later updates.
	 */
	private OsrsWorldLoadingScreen(int completed, int total) {
		super(Component.literal("Preparing the OSRS world"));
		update(completed, total);
	}

	public static void accept(OsrsMapLoadingPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		// An inactive payload closes only this screen and leaves any other open screen alone.
		if (!payload.active()) {
			if (minecraft.screen instanceof OsrsWorldLoadingScreen) {
				minecraft.setScreen(null);
			}
			return;
		}
		if (minecraft.screen instanceof OsrsWorldLoadingScreen screen) {
			screen.update(payload.completed(), payload.total());
		} else {
			minecraft.setScreen(new OsrsWorldLoadingScreen(payload.completed(), payload.total()));
		}
	}

	private void update(int completed, int total) {
		// total is at least 1 so that the divisions in render never divide by zero. completed is
		// clamped to between 0 and total.
		this.total = Math.max(1, total);
		this.completed = Math.max(0, Math.min(this.total, completed));
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Calls the parent background directly, because this class overrides renderBackground to
		// do nothing.
		super.renderBackground(graphics, mouseX, mouseY, partialTick);
		int centerX = this.width / 2;
		int centerY = this.height / 2;
		// The bar keeps 40 pixels of margin on each side but stays between 160 and 320 wide. A
		// 400-pixel screen gives 320, and a 200-pixel screen gives 160.
		int barWidth = Math.min(320, Math.max(160, this.width - 80));
		int left = centerX - barWidth / 2;
		int top = centerY + 12;
		// The fill spans the bar minus its 2-pixel border on each side. For example, 50 of 200 on
		// a 320-wide bar fills 79 pixels.
		int filled = Math.round((float) ((barWidth - 4) * completed) / total);
		int percent = Math.round(completed * 100.0F / total);

		graphics.drawCenteredString(this.font, this.title, centerX, centerY - 46, 0xFFFFFFFF);
		graphics.drawCenteredString(this.font, Component.literal("Building collision and floors, then walls before scene objects"), centerX, centerY - 22, 0xFFD5E8D1);
		graphics.fill(left, top, left + barWidth, top + 14, 0xFF183120);
		graphics.fill(left + 2, top + 2, left + 2 + filled, top + 12, 0xFF38B764);
		graphics.drawCenteredString(this.font, Component.literal(completed + " / " + total + " chunks (" + percent + "%)"), centerX, top + 21, 0xFFFFFFFF);
		graphics.drawCenteredString(this.font, Component.literal("Chat will confirm when nearby Emerald-world meshes are fully prepared."), centerX, top + 42, 0xFFB7B7B7);
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The background is drawn once at the start of render, so super.render does not draw it
		// again over the bar.
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}
}
