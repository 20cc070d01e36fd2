/*
 * Client screen for a prize wheel menu: it draws a disc of coloured sectors with prize icons, a
 * paged list of prizes and odds, one tab per wheel and a spin button. Tab and spin clicks send
 * inventory button ids to the server and set waiting flags. Each frame, render compares the menu's
 * synced wheel, reward day, spin serial and status against local copies. From that it clears the
 * flags, rebuilds icons and bands, or starts a four-second eased spin. It updates rotation before
 * calling super.render, so renderBg draws the wheel at the current angle.
 */
package com.alsavia.anotherscape.client;

import com.mojang.math.Axis;
import com.alsavia.anotherscape.economy.PrizeWheelMenu;
import com.alsavia.anotherscape.economy.PrizeWheelRewards;
import com.alsavia.anotherscape.economy.PrizeWheelService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class PrizeWheelScreen extends AbstractContainerScreen<PrizeWheelMenu> {
	private static final int GOLD = 0xFFF1D18A;
	private static final int TEXT = 0xFFE1D5BD;
	private static final int MUTED = 0xFFAB9B7D;
	/**
	 * Length of one spin animation; spinning() uses it too, so the buttons stay disabled until the
	 * wheel stops.
	 */
	private static final long ANIMATION_MS = 4_000L;

	/**
	 * Horizontal one-pixel runs relative to the wheel centre that together paint every sector
	 * colour; renderBg draws them rotated rather than recomputing pixels each frame.
	 */
	private final List<Band> bands = new ArrayList<>();
	private final List<Button> wheelButtons = new ArrayList<>();
	private PrizeWheelRewards.Wheel displayedWheel;
	private long displayedDay;
	private List<ItemStack> icons = List.of();
	private Button spinButton;
	private Button previousPage;
	private Button nextPage;
	private int radius;
	private int centerX;
	private int centerY;
	private int listX;
	private int visibleRows;
	private int page;
	/**
	 * Last spin serial seen; when menu.spinSerial() differs, the server has produced a spin result
	 * and the animation starts.
	 */
	private int lastSerial;
	/**
	 * pending marks a spin request and pendingWheel the ordinal of a requested wheel switch (-1
	 * for none); render clears each on a matching sync or after 5 seconds.
	 */
	private boolean pending;
	private int pendingWheel = -1;
	private long requestedAt;
	private long animationStart;
	private double rotation;
	private double fromRotation;
	private double targetRotation;

	public PrizeWheelScreen(PrizeWheelMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		lastSerial = menu.spinSerial();
	}

	@Override
	protected void init() {
		// The panel is capped at 390x280 but shrinks to keep a 4 px margin on small windows; it
		// must be set before super.init, which positions leftPos and topPos from these sizes.
		imageWidth = Math.min(390, width - 8);
		imageHeight = Math.min(280, height - 8);
		super.init();
		// The radius fills the height left after about 128 px of header and footer, with a minimum
		// of 30; for imageHeight 280 it is 76, so the centre sits 145 px below the top.
		radius = Math.max(30, (imageHeight - 128) / 2);
		centerX = leftPos + radius + 13;
		centerY = topPos + 69 + radius;
		listX = centerX + radius + 17;
		// Rows are 12 px tall; for height 280, (280 - 132) / 12 gives 12 rows. Page is clamped
		// because a resize can reduce the page count.
		visibleRows = Math.max(1, (imageHeight - 132) / 12);
		page = Math.min(page, maxPage());
		displayedWheel = menu.wheel();
		displayedDay = menu.rewardDay();
		icons = menu.prizes().stream()
			.map(prize -> PrizeWheelService.displayStack(prize, minecraft.level.registryAccess()))
			.toList();
		buildBands();
		wheelButtons.clear();

		var wheels = PrizeWheelRewards.Wheel.values();
		// Tabs share the width left after 10 px side margins and 3 px gaps; with three wheels at
		// width 390 each is (370 - 6) / 3 = 121 px.
		int tabWidth = (imageWidth - 20 - (wheels.length - 1) * 3) / wheels.length;
		for (var wheel : wheels) {
			var button = Button.builder(Component.literal(wheel.isFree() ? "Free daily" : wheel.label() + " " + wheel.shortCost()), current -> {
				// Ignores the click while a switch or spin is still awaiting the server.
				if (minecraft == null || minecraft.gameMode == null || pendingWheel >= 0 || pending) return;
				pendingWheel = wheel.ordinal();
				requestedAt = Util.getMillis();
				// The server answers by changing menu.wheel(); render then clears pendingWheel.
				minecraft.gameMode.handleInventoryButtonClick(menu.containerId, PrizeWheelMenu.selectButton(wheel));
			})
				.bounds(leftPos + 10 + wheel.ordinal() * (tabWidth + 3), topPos + 35, tabWidth, 20)
				.tooltip(Tooltip.create(Component.literal(wheel.isFree()
					? "One free spin per day. Equipment and enchantments refresh at 00:00 UTC. Select to preview rewards."
					: wheel.label() + " wheel - " + wheel.formattedCost() + " GP per spin. Equipment and enchantments refresh at 00:00 UTC. Select to preview rewards for free."))).build();
			wheelButtons.add(addRenderableWidget(button));
		}

		spinButton = addRenderableWidget(Button.builder(Component.literal(spinLabel()), button -> {
			if (minecraft == null || minecraft.gameMode == null || pending) return;
			pending = true;
			requestedAt = Util.getMillis();
			// Spins the wheel the menu currently reports, not a tab the player may have just
			// clicked.
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, PrizeWheelMenu.spinButton(menu.wheel()));
		}).bounds(leftPos + 10, topPos + imageHeight - 27, 165, 20)
			.tooltip(Tooltip.create(Component.literal(PrizeWheelService.Status.READY.message(menu.wheel())))).build());
		addRenderableWidget(Button.builder(Component.literal("Close"), button -> onClose())
			.bounds(leftPos + imageWidth - 70, topPos + imageHeight - 27, 60, 20).build());
		previousPage = addRenderableWidget(Button.builder(Component.literal("<"), button -> changePage(-1))
			.bounds(listX, topPos + imageHeight - 59, 18, 14)
			.tooltip(Tooltip.create(Component.literal("Previous rewards. You can also scroll the prize list."))).build());
		nextPage = addRenderableWidget(Button.builder(Component.literal(">"), button -> changePage(1))
			.bounds(leftPos + imageWidth - 29, topPos + imageHeight - 59, 18, 14)
			.tooltip(Tooltip.create(Component.literal("More rewards. You can also scroll the prize list."))).build());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		long now = Util.getMillis();
		// A new wheel or reward day rebuilds icons and bands, drops any animation and turns the
		// list to the page holding the last prize.
		if (displayedWheel != menu.wheel() || displayedDay != menu.rewardDay()) {
			displayedWheel = menu.wheel();
			displayedDay = menu.rewardDay();
			icons = menu.prizes().stream()
				.map(prize -> PrizeWheelService.displayStack(prize, minecraft.level.registryAccess()))
				.toList();
			animationStart = 0;
			rotation = 0;
			pending = false;
			page = validPrize() ? menu.prizeIndex() / visibleRows : 0;
			buildBands();
		}

		// The switch counts as answered once the menu reports the requested wheel, or is abandoned
		// after 5 s.
		if (pendingWheel == menu.wheel().ordinal() || now - requestedAt > 5_000L) pendingWheel = -1;
		// The animation starts from the current rotation, so back-to-back spins carry on from
		// where the wheel stands.
		if (lastSerial != menu.spinSerial()) {
			lastSerial = menu.spinSerial();
			pending = false;
			if (validPrize()) {
				page = menu.prizeIndex() / visibleRows;
				fromRotation = rotation;
				targetRotation = PrizeWheelRewards.landingRotation(menu.wheel(), menu.prizeIndex(), rotation);
				animationStart = now;
			}
		}
		// Statuses ordered after PAID are shown as outcome messages, so any of them ends the wait;
		// so does the 5 s timeout.
		if (pending && (menu.status().ordinal() > PrizeWheelService.Status.PAID.ordinal() || now - requestedAt > 5_000L)) {
			pending = false;
		}

		if (animationStart > 0) {
			double progress = Math.min(1, (now - animationStart) / (double) ANIMATION_MS);
			// Quartic ease-out: at progress 0.5 the wheel has covered 1 - 0.5^4 = 93.75% of the
			// distance, so most of the slowdown comes at the end. The cap at 1 leaves it exactly
			// on targetRotation.
			rotation = fromRotation + (targetRotation - fromRotation) * (1 - Math.pow(1 - progress, 4));
		} else if (validPrize()) {
			// Prize i is drawn at rotation - π/2 + i·2π/n, so rotation = -i·2π/n puts the won
			// prize at -π/2, the top, under the pointer.
			rotation = -menu.prizeIndex() * Math.PI * 2 / menu.prizes().size();
		}

		boolean spinning = spinning(now);
		// The server-side cooldown also counts as busy, which keeps tabs and spin locked.
		boolean busy = pending || pendingWheel >= 0 || spinning || menu.cooldown() > 0;
		previousPage.active = page > 0;
		nextPage.active = page < maxPage();
		previousPage.visible = nextPage.visible = maxPage() > 0;
		spinButton.active = !busy && menu.balance() >= menu.wheel().cost()
			&& (!menu.wheel().isFree() || menu.freeSpinAvailable());
		for (int index = 0; index < wheelButtons.size(); index++) {
			wheelButtons.get(index).active = !busy && index != menu.wheel().ordinal();
		}
		spinButton.setMessage(Component.literal(pending || pendingWheel >= 0 ? "Waiting for server..." : spinning || menu.cooldown() > 0 ? "Spinning..." : spinLabel()));
		super.render(graphics, mouseX, mouseY, partialTick);

		// Hover tooltips run after super.render so they draw over widgets; the loop stops at the
		// first hovered prize, so at most one tooltip shows. Icons are not hoverable while
		// spinning.
		for (int index = 0; index < menu.prizes().size(); index++) {
			int rowY = topPos + 70 + (index - firstRow()) * 12;
			double angle = rotation - Math.PI / 2 + index * Math.PI * 2 / icons.size();
			int iconX = centerX + (int) Math.round(Math.cos(angle) * radius * 0.72);
			int iconY = centerY + (int) Math.round(Math.sin(angle) * radius * 0.72);
			// The hit box is the scaled 16 px icon's half-width, 8·scale, plus one pixel.
			boolean overIcon = !spinning && Math.abs(mouseX - iconX) <= 8 * iconScale() + 1 && Math.abs(mouseY - iconY) <= 8 * iconScale() + 1;
			boolean overListRow = index >= firstRow() && index < lastRow()
				&& mouseX >= listX - 3 && mouseX < leftPos + imageWidth - 9
				&& mouseY >= rowY - 1 && mouseY < rowY + 12 - 1;
			if (!overIcon && !overListRow) continue;

			var prize = menu.prizes().get(index);
			List<Component> lines = new ArrayList<>();
			lines.add(Component.literal(prize.label() + " - " + prize.odds() + " per spin"));
			if (prize.isRandomPet()) lines.add(Component.literal("1 in 10,000. Duplicates possible."));
			for (var enchantment : prize.enchantments()) {
				// Enchantment ids missing from the registry fall back to the raw id and level as
				// text.
				var holder = minecraft.level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
					.getHolder(ResourceLocation.parse(enchantment.id()));
				lines.add(holder.map(value -> Enchantment.getFullname(value, enchantment.level()))
					.orElseGet(() -> Component.literal(enchantment.id() + " " + enchantment.level())));
			}
			if (prize.isPotion() && prize.count() > 1) {
				lines.add(Component.literal("Bundle of " + prize.count() + " potions. Leave room for the whole bundle."));
			}
			graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
			break;
		}

		String resetHint = "Resets 00:00 UTC";
		// Matches the reset text drawn in renderBg at imageWidth - 11, with one pixel of slack
		// either side.
		int resetTextLeft = leftPos + imageWidth - 12 - font.width(resetHint);
		if (mouseX >= resetTextLeft && mouseX < leftPos + imageWidth - 8
			&& mouseY >= topPos + 8 && mouseY < topPos + 21) {
			graphics.renderComponentTooltip(font, List.of(
				Component.literal("Equipment and enchantments change daily at 00:00 UTC."),
				Component.literal("Rewards for " + LocalDate.ofEpochDay(menu.rewardDay()) + " (UTC).")
			), mouseX, mouseY);
		}
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		// Three nested fills draw the border, the dark frame and the inner panel.
		graphics.fill(leftPos - 2, topPos - 2, leftPos + imageWidth + 2, topPos + imageHeight + 2, 0xFFB08A48);
		graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF211A12);
		graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xFF32271B);
		graphics.drawString(font, menu.wheel().label() + " Prize Wheel", leftPos + 11, topPos + 10, GOLD);
		String resetText = "Resets 00:00 UTC";
		graphics.drawString(font, resetText, leftPos + imageWidth - 11 - font.width(resetText), topPos + 10, MUTED);
		graphics.drawString(font, "Pouch: " + String.format(Locale.ROOT, "%,d", menu.balance()) + " GP", leftPos + 11, topPos + 23, 0xFFE1D5BD);

		circle(graphics, centerX, centerY, radius + 3, GOLD);
		// Bands are stored relative to the centre, so translating there and rotating about Z turns
		// the whole disc by rotation.
		graphics.pose().pushPose();
		graphics.pose().translate(centerX, centerY, 0);
		graphics.pose().mulPose(Axis.ZP.rotation((float) rotation));
		for (Band band : bands) graphics.fill(band.x1, band.y, band.x2, band.y + 1, band.color);
		graphics.pose().popPose();

		for (int index = 0; index < icons.size(); index++) {
			double angle = rotation - Math.PI / 2 + index * Math.PI * 2 / icons.size();
			int x = centerX + (int) Math.round(Math.cos(angle) * radius * 0.72);
			int y = centerY + (int) Math.round(Math.sin(angle) * radius * 0.72);
			graphics.pose().pushPose();
			graphics.pose().translate(x, y, 0);
			float scale = iconScale();
			graphics.pose().scale(scale, scale, 1);
			graphics.renderItem(icons.get(index), -8, -8);
			graphics.pose().popPose();
		}
		circle(graphics, centerX, centerY, 22, GOLD);
		circle(graphics, centerX, centerY, 20, 0xFF24190F);
		graphics.drawCenteredString(font, menu.wheel().shortCost(), centerX, centerY - 8, GOLD);
		graphics.drawCenteredString(font, menu.wheel().isFree() ? "1/day" : "GP", centerX, centerY + 3, MUTED);
		// Pointer triangle: 10 rows, each pair one pixel narrower per side, placed just above the
		// rim at the top.
		for (int y = 0; y < 10; y++) graphics.fill(centerX - 6 + y / 2, centerY - radius - 5 + y, centerX + 7 - y / 2, centerY - radius - 4 + y, 0xFFFFE6A5);

		graphics.drawString(font, "PRIZE", listX, topPos + 59, GOLD);
		String header = "CHANCE";
		graphics.drawString(font, header, leftPos + imageWidth - 11 - font.width(header), topPos + 59, MUTED);
		for (int index = firstRow(); index < lastRow(); index++) {
			var prize = menu.prizes().get(index);
			int rowY = topPos + 70 + (index - firstRow()) * 12;
			// The won row is highlighted only after the animation has finished, so it does not
			// reveal the result early.
			boolean won = validPrize() && index == menu.prizeIndex() && !spinning(Util.getMillis());
			if (won) graphics.fill(listX - 4, rowY - 1, leftPos + imageWidth - 7, rowY + 12 - 1, 0xFF564523);
			int oddsX = leftPos + imageWidth - 11 - font.width(prize.odds());
			// Labels are cut with "..." to end 6 px before the odds column, keeping at least 10 px
			// of width.
			int labelWidth = Math.max(10, oddsX - listX - 6);
			String label = font.width(prize.label()) <= labelWidth ? prize.label()
				: font.plainSubstrByWidth(prize.label(), Math.max(1, labelWidth - font.width("..."))) + "...";
			graphics.drawString(font, label, listX, rowY, won ? GOLD : TEXT);
			graphics.drawString(font, prize.odds(), oddsX, rowY, won ? GOLD : MUTED);
		}
		graphics.drawCenteredString(font, "Weighted odds", centerX, topPos + imageHeight - 53, MUTED);
		if (maxPage() > 0) {
			graphics.drawCenteredString(font, (firstRow() + 1) + "-" + lastRow() + " / " + menu.prizes().size(),
				(listX + leftPos + imageWidth - 11) / 2, topPos + imageHeight - 56, MUTED);
		}

		// Priority: spinning, then an outcome status after PAID, then the last valid prize, then a
		// default line.
		String status = spinning(Util.getMillis()) ? "Spinning..." : menu.status().ordinal() > PrizeWheelService.Status.PAID.ordinal()
			? menu.status().message(menu.wheel()) : validPrize() ? "Last prize: " + menu.prizes().get(menu.prizeIndex()).label() : "One prize every spin";
		graphics.drawCenteredString(font, font.plainSubstrByWidth(status, imageWidth - 18), leftPos + imageWidth / 2, topPos + imageHeight - 38, GOLD);

		// The spin tooltip shows why spinning is blocked: free spin used first, then too few
		// coins, else the current status.
		if (menu.wheel().isFree() && !menu.freeSpinAvailable()) {
			spinButton.setTooltip(Tooltip.create(Component.literal(PrizeWheelService.Status.FREE_USED.message(menu.wheel()))));
		} else if (menu.balance() < menu.wheel().cost()) {
			spinButton.setTooltip(Tooltip.create(Component.literal(PrizeWheelService.Status.NO_COINS.message(menu.wheel()))));
		} else {
			spinButton.setTooltip(Tooltip.create(Component.literal(menu.status().message(menu.wheel()))));
		}
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
	}

	private String spinLabel() {
		if (menu.wheel().isFree()) return menu.freeSpinAvailable() ? "Spin - Free (1/day)" : "Daily spin used";
		return "Spin - " + menu.wheel().formattedCost() + " GP";
	}

	private int maxPage() {
		// Zero-based last page; 25 prizes with 12 rows gives 24 / 12 = 2, pages 0 to 2. An empty
		// list gives -1 / 12 = 0.
		return (menu.prizes().size() - 1) / visibleRows;
	}

	private int firstRow() {
		return page * visibleRows;
	}

	private int lastRow() {
		return Math.min(firstRow() + visibleRows, menu.prizes().size());
	}

	private void changePage(int direction) {
		page = Math.clamp(page + direction, 0, maxPage());
	}

	private float iconScale() {
		// Arc distance between neighbouring icons on the 0.72·radius ring; icons shrink once it
		// drops below 18 px. Radius 76 with 20 prizes gives about 17.2 px, scale about 0.955.
		double pitch = Math.PI * 2 * radius * 0.72 / icons.size();
		return (float) Math.min(1, pitch / 18);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// The scroll area covers the list from its header to above the pager; scrolling up goes to
		// the earlier page.
		if (mouseX >= listX - 4 && mouseX < leftPos + imageWidth - 7
			&& mouseY >= topPos + 59 && mouseY < topPos + imageHeight - 43 && scrollY != 0) {
			changePage(scrollY > 0 ? -1 : 1);
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	private boolean validPrize() {
		// An index outside the prize list, such as a negative one, means there is no prize to show
		// or highlight.
		return menu.prizeIndex() >= 0 && menu.prizeIndex() < menu.prizes().size();
	}

	private boolean spinning(long now) {
		// An animationStart of 0 means no animation has started.
		return animationStart > 0 && now - animationStart < ANIMATION_MS;
	}

	/**
	 * Each row y of the disc is scanned across its chord and every pixel is given a sector. A run
	 * is emitted whenever the sector changes, plus a final run per row.
	 */
	private void buildBands() {
		bands.clear();
		double sector = Math.PI * 2 / menu.prizes().size();
		for (int y = -radius; y <= radius; y++) {
			int span = (int) Math.sqrt(radius * radius - y * y);
			int previousX = -span;
			int previousSector = -1;
			for (int x = -span; x <= span; x++) {
				// With screen y pointing down, adding π/2 makes the top angle 0 and increases it
				// clockwise, matching icon order. The half-sector shift centres sector 0 on the
				// top icon.
				double angle = Math.atan2(y, x) + Math.PI / 2 + sector / 2;
				// Adding 2π before the modulo keeps negative angles in [0, 2π) before dividing
				// into sector indexes.
				int index = (int) Math.floor((angle + Math.PI * 2) % (Math.PI * 2) / sector);
				if (previousSector != -1 && index != previousSector) {
					bands.add(new Band(previousX, x, y, menu.prizes().get(previousSector).color()));
					previousX = x;
				}
				previousSector = index;
			}
			// The last run ends at span + 1 because fill treats x2 as exclusive.
			if (previousSector != -1) bands.add(new Band(previousX, span + 1, y, menu.prizes().get(previousSector).color()));
		}
	}

	/**
	 * Filled disc drawn as one horizontal span per row, using the same chord width as buildBands.
	 */
	private static void circle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
		for (int y = -radius; y <= radius; y++) {
			int span = (int) Math.sqrt(radius * radius - y * y);
			graphics.fill(cx - span, cy + y, cx + span + 1, cy + y + 1, color);
		}
	}

	/**
	 * Offsets from the wheel centre; x2 is exclusive.
	 */
	private record Band(int x1, int x2, int y, int color) {
	}
}
