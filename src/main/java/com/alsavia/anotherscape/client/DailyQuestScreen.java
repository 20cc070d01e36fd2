/*
 * Shows a daily quest board with four tier tabs, where the selected tab index decides what is
 * drawn and which menu button id a click sends. Before each frame, render recomputes whether the
 * claim and reroll buttons are active and what they say from the menu's data, so they follow
 * whatever the menu holds. Clicks only forward an id from menu.button to the server through
 * handleInventoryButtonClick; the screen changes no quest state itself.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.daily.DailyQuestCatalog;
import com.alsavia.anotherscape.daily.DailyQuestMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class DailyQuestScreen extends AbstractContainerScreen<DailyQuestMenu> {
	/**
	 * Tab index from 0 to 3, starting at the first tier; it is used for every menu lookup, the
	 * highlight offset and the button id.
	 */
	private int selected;
	private Button claim;
	private Button reroll;

	public DailyQuestScreen(DailyQuestMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		this.imageWidth = 304;
		this.imageHeight = 220;
	}

	@Override
	protected void init() {
		super.init();
		// Tabs are 67 wide with a 71 step, so tab i starts at x 12 + 71i (12, 83, 154, 225), and
		// the last ends at 292 inside the 304-wide panel; slot is a per-iteration copy because the
		// lambda needs an effectively final value.
		for (int i = 0; i < 4; i++) {
			int slot = i;
			addRenderableWidget(Button
					.builder(Component.literal(DailyQuestCatalog.tierForSlot(i).label), button -> selected = slot)
					.bounds(leftPos + 12 + i * 71, topPos + 29, 67, 18)
					.build());
		}
		claim = addRenderableWidget(Button.builder(Component.literal("Claim XP"), button -> send(false))
				.bounds(leftPos + 14, topPos + 173, 132, 20)
				.build());
		reroll = addRenderableWidget(Button.builder(Component.literal("Reroll"), button -> send(true))
				.bounds(leftPos + 158, topPos + 173, 132, 20)
				.build());
		reroll.setTooltip(Tooltip.create(Component.literal(
				"Replace this unfinished quest with another of the same difficulty. One free reroll per day; its progress resets.")));
		// Runs only after both buttons exist, because updateButtons dereferences claim and reroll.
		updateButtons();
	}

	/**
	 * The parameter shadows the reroll field; the sent id comes from menu.button for the current
	 * tab.
	 */
	private void send(boolean reroll) {
		if (minecraft != null && minecraft.gameMode != null) {
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.button(selected, reroll));
		}
	}

	private void updateButtons() {
		DailyQuestCatalog.Quest quest = menu.quest(selected);
		// A missing quest counts as not complete, so neither button can be enabled for it.
		boolean complete = quest != null && menu.progress(selected) >= quest.target();
		claim.active = menu.canEarn() && complete && !menu.claimed(selected);
		claim.setMessage(Component.literal(menu.claimed(selected) ? "Claimed" : "Claim XP"));
		// Reroll needs an existing, unfinished, unclaimed quest and an unused daily reroll,
		// besides canEarn.
		reroll.active = menu.canEarn() && quest != null && !complete && !menu.claimed(selected) && !menu.rerolled();
		reroll.setMessage(Component.literal(menu.rerolled() ? "Reroll used" : "Free reroll"));
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Buttons are refreshed before drawing so their state reflects the menu's current data in
		// this frame.
		updateButtons();
		super.render(graphics, mouseX, mouseY, partialTick);
		renderTooltip(graphics, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
		g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF30261D);
		g.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3, 0xFF65503B);
		g.fill(leftPos + 9, topPos + 52, leftPos + imageWidth - 9, topPos + 166, 0xFFE4D4AF);
		// Underline under the selected tab, 67 wide like the tab and just below it; for selected 2
		// it spans x 154 to 221.
		g.fill(leftPos + 12 + selected * 71, topPos + 48, leftPos + 79 + selected * 71, topPos + 50, 0xFFEEC873);
	}

	@Override
	protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
		// Labels use panel-local coordinates, because AbstractContainerScreen translates by
		// leftPos and topPos before calling renderLabels.
		g.drawCenteredString(font, "DAILY QUEST BOARD", imageWidth / 2, 12, 0xFFF5D88D);
		DailyQuestCatalog.Quest quest = menu.quest(selected);
		if (quest == null) {
			DailyQuestCatalog.Tier tier = DailyQuestCatalog.tierForSlot(selected);
			g.drawString(font, tier.label.toUpperCase() + (menu.claimed(selected) ? " - CLAIMED" : " - LOCKED"), 17,
					61, 0xFF68437C, false);
			String message = menu.claimed(selected)
					? "Today's reward was already claimed before the board changed: " + menu.reward(selected)
					: switch (tier) {
							case EASY -> "Easy tasks become available when you open the board.";
							case MEDIUM -> "Unlock a Medium activity: Smithing 15, Woodcutting 30, Mining 30, Fishing 40, or Combat 30.";
							case HARD -> "Unlock a Hard activity: Woodcutting 60, Mining 70, Fishing 76, or Combat 70.";
							case ELITE -> "Unlock a high-level activity to receive an optional Elite daily. Examples: Woodcutting 90, Mining 85, or Combat 90. OSRS access is required.";
					};
			g.drawWordWrap(font, Component.literal(message), 17, 80, 266, 0xFF3A3025);
		} else {
			g.drawString(font, quest.tier().label.toUpperCase() + " - " + quest.title(), 17, 61, 0xFF403025, false);
			g.drawWordWrap(font, Component.literal(quest.objective()), 17, 79, 266, 0xFF3A3025);
			g.drawString(font, quest.location().label, 17, 103, 0xFF66503B, false);
			// Clamped so text and bar never pass the target: progress 12 of 10 shows 10 / 10 with
			// a full bar.
			int progress = Math.min(quest.target(), menu.progress(selected));
			g.fill(17, 120, 287, 131, 0xFFB4A27F);
			// Multiplying before dividing keeps precision; target 8 with progress 3 gives 810 / 8
			// = 101 pixels of the 270-pixel bar.
			g.fill(17, 120, 17 + 270 * progress / quest.target(), 131, quest.tier().color);
			g.drawCenteredString(font, progress + " / " + quest.target(), imageWidth / 2, 121, 0xFFFFFFFF);
			String reward = menu.claimed(selected)
					? menu.reward(selected)
					: quest.tier().label + " reward: random skill XP";
			g.drawString(font, reward, 17, 140, 0xFF3A3025, false);
			// The last slot holds the optional elite daily
			if (selected == 3) {
				g.drawString(font, "Optional bonus daily", 17, 152, 0xFF765386, false);
			}
		}
		int seconds = menu.resetSeconds();
		// Hours are seconds / 3600 and minutes are seconds / 60 % 60: 5000 seconds gives 01h 23m.
		String reset = "Resets in %02dh %02dm (00:00 UTC)"
				.formatted(seconds / 3600, seconds / 60 % 60);
		// When progress cannot be earned, the countdown is replaced with the game-mode notice.
		g.drawCenteredString(font, menu.canEarn() ? reset : "Survival / Adventure mode earns progress", imageWidth / 2,
				201, 0xFFF5DDB4);
	}
}
