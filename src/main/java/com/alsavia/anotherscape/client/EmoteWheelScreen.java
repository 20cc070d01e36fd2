/*
 * Draws a radial emote picker and turns mouse and key input into an emote choice, a stop, or a
 * plain close. Each frame, render recomputes selectedIndex from the mouse offset through
 * EmoteWheelLayout.selectedIndex and paints the wheel from filled rows and single pixels. The key
 * handlers read that same field, so Enter and releasing the wheel key act on the sector that was
 * hovered at the last frame. A left press only records a pending choice, and the matching release
 * carries it out. The loop and view buttons flip flags held by PlayerEmoteClient and then relabel
 * themselves from those flags.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.emote.EmoteWheelLayout;
import com.alsavia.anotherscape.emote.PlayerEmote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class EmoteWheelScreen extends Screen {
	/**
	 * Both markers are negative so they cannot clash with a sector index, and they are kept apart
	 * from each other: -2 means no press is pending, and -1 means the press landed in the centre
	 * stop circle.
	 */
	private static final int NO_MOUSE_SELECTION = -2;
	private static final int STOP_MOUSE_SELECTION = -1;
	private static final int MAX_OUTER_RADIUS = 112;
	private static final int INNER_RADIUS = 31;
	private static final int MAX_LABEL_WIDTH = 54;
	private static final int OUTER_BORDER = 0xFF211309;
	private static final int WHEEL_FILL = 0xE849301E;
	private static final int WHEEL_INSET = 0xE8362315;
	private static final int SELECTED_FILL = 0xF06B5527;
	private static final int DIVIDER = 0xFFB88737;
	private static final int CENTER_FILL = 0xFF17110C;
	private static final int TEXT = 0xFFF2D58A;
	private static final int MUTED_TEXT = 0xFFC8B58D;
	private static final int SELECTED_TEXT = 0xFFFFF2A8;

	/**
	 * Rewritten on every render; any negative value means no sector is hovered.
	 */
	private int selectedIndex = -1;
	/**
	 * Set by mouseClicked and cleared by mouseReleased before it is acted on.
	 */
	private int pressedMouseSelection = NO_MOUSE_SELECTION;
	private Button loopButton;
	private Button viewButton;

	public EmoteWheelScreen() {
		super(Component.translatable("screen.anotherscape.emote_wheel"));
	}

	@Override
	protected void init() {
		// Both buttons sit 36 px below the wheel's outer edge, side by side with an 8 px gap,
		// spanning width/2-132 to width/2-4 and width/2+4 to width/2+132.
		this.loopButton = addRenderableWidget(Button.builder(loopLabel(), button -> toggleLoop())
				.bounds(width / 2 - 132, height / 2 + outerRadius() + 36, 128, 20)
				.tooltip(Tooltip.create(Component.translatable("screen.anotherscape.emote_wheel.loop_hint")))
				.build());
		this.viewButton = addRenderableWidget(Button.builder(viewLabel(), button -> toggleView())
				.bounds(width / 2 + 4, height / 2 + outerRadius() + 36, 128, 20)
				.tooltip(Tooltip.create(Component.translatable("screen.anotherscape.emote_wheel.view_hint")))
				.build());
	}

	private static Component loopLabel() {
		return Component.translatable(PlayerEmoteClient.isLoopSelected()
				? "screen.anotherscape.emote_wheel.loop_on"
				: "screen.anotherscape.emote_wheel.loop_off");
	}

	/**
	 * The shared flag is flipped first and the label is then read back from it, so the button text
	 * always matches the stored state.
	 */
	private void toggleLoop() {
		PlayerEmoteClient.toggleLoopSelected();
		loopButton.setMessage(loopLabel());
	}

	private static Component viewLabel() {
		return Component.translatable(PlayerEmoteClient.isFrontViewSelected()
				? "screen.anotherscape.emote_wheel.view_front"
				: "screen.anotherscape.emote_wheel.view_back");
	}

	private void toggleView() {
		PlayerEmoteClient.toggleFrontViewSelected();
		viewButton.setMessage(viewLabel());
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The dimming is drawn once at the start of render, so super.render does not draw it again
		// over the wheel.
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The dimming is painted here because renderBackground is left empty.
		graphics.fill(0, 0, width, height, 0x99000000);
		int centerX = width / 2;
		int centerY = height / 2;
		int outerRadius = outerRadius();
		List<PlayerEmote> entries = PlayerEmote.wheelEntries();
		selectedIndex = EmoteWheelLayout.selectedIndex(
				mouseX - centerX,
				mouseY - centerY,
				INNER_RADIUS,
				outerRadius,
				entries.size()
		);

		// Drawing order matters: a border circle 3 px wider, the fill, an inset 5 px smaller, the
		// highlight, and the dividers. The centre circles then cover the inner ends of the sector
		// and the dividers, and the labels go on top.
		drawCircle(graphics, centerX, centerY, outerRadius + 3, OUTER_BORDER);
		drawCircle(graphics, centerX, centerY, outerRadius, WHEEL_FILL);
		drawCircle(graphics, centerX, centerY, outerRadius - 5, WHEEL_INSET);
		if (selectedIndex >= 0) {
			drawSelectedSector(graphics, centerX, centerY, outerRadius - 5, selectedIndex, entries.size());
		}
		drawDividers(graphics, centerX, centerY, outerRadius, entries.size());
		drawCircle(graphics, centerX, centerY, INNER_RADIUS + 2, OUTER_BORDER);
		drawCircle(graphics, centerX, centerY, INNER_RADIUS, CENTER_FILL);
		drawLabels(graphics, centerX, centerY, outerRadius, entries);

		// The title sits 22 px above the rim, the selection name 12 px below it and the hint 24 px
		// below it, which leaves room for the buttons at 36 px.
		graphics.drawCenteredString(font, title, centerX, centerY - outerRadius - 22, TEXT);
		graphics.drawCenteredString(font, Component.translatable("screen.anotherscape.emote_wheel.stop"), centerX, centerY - 4, 0xFFD9B86C);
		Component selection = selectedIndex >= 0
				? Component.translatable(entries.get(selectedIndex).translationKey())
				: Component.translatable("screen.anotherscape.emote_wheel.choose");
		graphics.drawCenteredString(font, selection, centerX, centerY + outerRadius + 12, selectedIndex >= 0 ? SELECTED_TEXT : MUTED_TEXT);
		graphics.drawCenteredString(
				font,
				Component.translatable("screen.anotherscape.emote_wheel.hint", entries.size()),
				centerX,
				centerY + outerRadius + 24,
				MUTED_TEXT
		);
		// Calling super last draws the buttons above the wheel.
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return super.mouseClicked(mouseX, mouseY, button);
		}
		int centerX = width / 2;
		int centerY = height / 2;
		double deltaX = mouseX - centerX;
		double deltaY = mouseY - centerY;
		// Squared distances avoid a square root: with INNER_RADIUS 31, any point under 961 squared
		// pixels from the centre counts as a stop press.
		if (deltaX * deltaX + deltaY * deltaY < INNER_RADIUS * INNER_RADIUS) {
			pressedMouseSelection = STOP_MOUSE_SELECTION;
			return true;
		}
		int index = EmoteWheelLayout.selectedIndex(
				deltaX,
				deltaY,
				INNER_RADIUS,
				outerRadius(),
				PlayerEmote.wheelEntries().size()
		);
		if (index >= 0) {
			pressedMouseSelection = index;
			return true;
		}
		// Clicks outside the wheel fall through so the buttons still get them.
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// The release position is not checked, so letting go anywhere commits the sector or stop
		// that was pressed.
		if (button == 0 && pressedMouseSelection != NO_MOUSE_SELECTION) {
			int selection = pressedMouseSelection;
			pressedMouseSelection = NO_MOUSE_SELECTION;
			if (selection == STOP_MOUSE_SELECTION) {
				closeAndStop();
			} else {
				closeAndPlay(selection);
			}
			return true;
		}
		return super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// The wheel key is consumed here so its presses never reach super.keyPressed.
		if (PlayerEmoteClient.matchesWheelKey(keyCode, scanCode)) {
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_L) {
			toggleLoop();
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_V) {
			toggleView();
			return true;
		}
		// Keys 1 to 8 map to indexes 0 to 7. A key past the entry count falls through to super.
		if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_8) {
			int index = keyCode - GLFW.GLFW_KEY_1;
			if (index < PlayerEmote.wheelEntries().size()) {
				closeAndPlay(index);
				return true;
			}
		}
		if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && selectedIndex >= 0) {
			closeAndPlay(selectedIndex);
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
		// Holding the wheel key keeps the screen open, and releasing it plays the hovered emote,
		// or just closes when nothing is hovered.
		if (PlayerEmoteClient.matchesWheelKey(keyCode, scanCode)) {
			if (selectedIndex >= 0) {
				closeAndPlay(selectedIndex);
			} else {
				onClose();
			}
			return true;
		}
		return super.keyReleased(keyCode, scanCode, modifiers);
	}

	private void closeAndPlay(int index) {
		// The emote is looked up before the screen closes.
		PlayerEmote emote = PlayerEmote.wheelEntries().get(index);
		onClose();
		PlayerEmoteClient.selectFromWheel(emote);
	}

	private void closeAndStop() {
		onClose();
		PlayerEmoteClient.stopFromWheel();
	}

	private int outerRadius() {
		// Clamps the smallest of 112, width/2-8 and height/2-64 to at least 64. At 854x480 the
		// result is 112; at 640x300 it is 86, because height/2-64 is the smallest; at a height of
		// 200 the floor of 64 wins.
		return Math.max(64, Math.min(MAX_OUTER_RADIUS, Math.min(width / 2 - 8, height / 2 - 64)));
	}

	private void drawLabels(GuiGraphics graphics, int centerX, int centerY, int outerRadius, List<PlayerEmote> entries) {
		// Labels sit 59% of the way out through the ring: with an outer radius of 112, that is 31
		// + 81 * 0.59 ≈ 78.8 px.
		double labelRadius = INNER_RADIUS + (outerRadius - INNER_RADIUS) * 0.59;
		double sliceSize = 2.0 * Math.PI / entries.size();
		for (int index = 0; index < entries.size(); index++) {
			// Angle 0 points straight up, and using sin for x and -cos for y runs the entries
			// clockwise; the -4 shifts the text up about half a line.
			double angle = sliceSize * index;
			int labelX = centerX + (int) Math.round(Math.sin(angle) * labelRadius);
			int labelY = centerY - (int) Math.round(Math.cos(angle) * labelRadius) - 4;
			Component label = Component.translatable(entries.get(index).translationKey());
			int color = index == selectedIndex ? SELECTED_TEXT : TEXT;
			int numberY = drawCompactLabel(graphics, label, labelX, labelY, color);
			graphics.drawCenteredString(
					font,
					Component.literal(Integer.toString(index + 1)),
					labelX,
					numberY,
					index == selectedIndex ? 0xFFFFFFFF : 0xFF9D835A
			);
		}
	}

	private int drawCompactLabel(GuiGraphics graphics, Component label, int centerX, int centerY, int color) {
		String text = label.getString();
		// Text is split only when it is wider than 54 px and has a space; a single wide word stays
		// on one line. The return value is where the number goes: 10 px down for one line, 15 px
		// for two.
		if (font.width(text) <= MAX_LABEL_WIDTH || !text.contains(" ")) {
			graphics.drawCenteredString(font, label, centerX, centerY, color);
			return centerY + 10;
		}
		int split = bestWordSplit(text);
		graphics.drawCenteredString(font, Component.literal(text.substring(0, split)), centerX, centerY - 5, color);
		// split + 1 drops the space itself.
		graphics.drawCenteredString(font, Component.literal(text.substring(split + 1)), centerX, centerY + 5, color);
		return centerY + 15;
	}

	/**
	 * Needs text with at least one space. It picks the space nearest the middle, and on a tie it
	 * keeps the earlier one. For "Wave Hello There" (length 16, midpoint 8), the spaces at 4 and
	 * 10 are 4 and 2 away, so it splits after "Hello".
	 */
	private static int bestWordSplit(String text) {
		int midpoint = text.length() / 2;
		int best = text.indexOf(' ');
		for (int index = text.indexOf(' ', best + 1); index >= 0; index = text.indexOf(' ', index + 1)) {
			if (Math.abs(index - midpoint) < Math.abs(best - midpoint)) {
				best = index;
			}
		}
		return best;
	}

	private static void drawDividers(GuiGraphics graphics, int centerX, int centerY, int outerRadius, int entryCount) {
		double sliceSize = 2.0 * Math.PI / entryCount;
		for (int index = 0; index < entryCount; index++) {
			// The offset of half a slice puts each divider midway between two label angles: with 8
			// entries, slices are 45° and the first divider is at -22.5°.
			double angle = sliceSize * (index - 0.5);
			int innerX = centerX + (int) Math.round(Math.sin(angle) * INNER_RADIUS);
			int innerY = centerY - (int) Math.round(Math.cos(angle) * INNER_RADIUS);
			int outerX = centerX + (int) Math.round(Math.sin(angle) * outerRadius);
			int outerY = centerY - (int) Math.round(Math.cos(angle) * outerRadius);
			drawLine(graphics, innerX, innerY, outerX, outerY, DIVIDER);
		}
	}

	/**
	 * The polygon has an inner corner, 7 points along the outer arc (steps 0 to 6), and the other
	 * inner corner. Its straight inner edge is hidden later by the centre circle.
	 */
	private static void drawSelectedSector(GuiGraphics graphics, int centerX, int centerY, int outerRadius, int selected, int entryCount) {
		double sliceSize = 2.0 * Math.PI / entryCount;
		double centerAngle = sliceSize * selected;
		List<Point> polygon = new ArrayList<>();
		polygon.add(pointOnCircle(centerX, centerY, INNER_RADIUS, centerAngle - sliceSize / 2.0));
		for (int step = 0; step <= 6; step++) {
			double angle = centerAngle - sliceSize / 2.0 + sliceSize * step / 6.0;
			polygon.add(pointOnCircle(centerX, centerY, outerRadius, angle));
		}
		polygon.add(pointOnCircle(centerX, centerY, INNER_RADIUS, centerAngle + sliceSize / 2.0));
		fillPolygon(graphics, polygon, SELECTED_FILL);
	}

	private static Point pointOnCircle(int centerX, int centerY, int radius, double angle) {
		return new Point(
				centerX + (int) Math.round(Math.sin(angle) * radius),
				centerY - (int) Math.round(Math.cos(angle) * radius)
		);
	}

	private static void drawCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
		for (int y = -radius; y <= radius; y++) {
			// Each row's half-width is floor(sqrt(r² - y²)), and the fill's right edge is
			// exclusive, hence the +1. For r = 31 and y = 0 the row is 63 px wide; at y = ±r it is
			// a single pixel.
			int halfWidth = (int) Math.floor(Math.sqrt(radius * radius - y * y));
			graphics.fill(centerX - halfWidth, centerY + y, centerX + halfWidth + 1, centerY + y + 1, color);
		}
	}

	// Scanline fill: each row is filled between pairs of edge crossings.
	private static void fillPolygon(GuiGraphics graphics, List<Point> points, int color) {
		// An empty point list gives 0 for both bounds, so one row is scanned and nothing is
		// filled.
		int minY = points.stream().mapToInt(Point::y).min().orElse(0);
		int maxY = points.stream().mapToInt(Point::y).max().orElse(0);
		for (int y = minY; y <= maxY; y++) {
			List<Double> intersections = new ArrayList<>();
			for (int index = 0; index < points.size(); index++) {
				Point first = points.get(index);
				Point second = points.get((index + 1) % points.size());
				// Horizontal edges are skipped, and each edge covers the half-open range [min,
				// max) of y. This way a vertex shared by two edges is counted once and crossings
				// stay in pairs.
				if (first.y() == second.y() || y < Math.min(first.y(), second.y()) || y >= Math.max(first.y(), second.y())) {
					continue;
				}
				double ratio = (double) (y - first.y()) / (double) (second.y() - first.y());
				intersections.add(first.x() + ratio * (second.x() - first.x()));
			}
			Collections.sort(intersections);
			for (int index = 0; index + 1 < intersections.size(); index += 2) {
				// Rounding the start up and the end down keeps the filled run to pixels whose x
				// lies within the span.
				int startX = (int) Math.ceil(intersections.get(index));
				int endX = (int) Math.floor(intersections.get(index + 1));
				if (endX >= startX) {
					graphics.fill(startX, y, endX + 1, y + 1, color);
				}
			}
		}
	}

	// Bresenham line drawn one pixel at a time.
	private static void drawLine(GuiGraphics graphics, int startX, int startY, int endX, int endY, int color) {
		int deltaX = Math.abs(endX - startX);
		// deltaY is stored negated so one error term can track both axes.
		int deltaY = -Math.abs(endY - startY);
		int stepX = startX < endX ? 1 : -1;
		int stepY = startY < endY ? 1 : -1;
		int error = deltaX + deltaY;
		int x = startX;
		int y = startY;
		while (true) {
			graphics.fill(x, y, x + 1, y + 1, color);
			if (x == endX && y == endY) {
				return;
			}
			// Both tests can pass in the same step, which moves diagonally. The loop ends only
			// when the exact end pixel is reached.
			int doubledError = error * 2;
			if (doubledError >= deltaY) {
				error += deltaY;
				x += stepX;
			}
			if (doubledError <= deltaX) {
				error += deltaX;
				y += stepY;
			}
		}
	}

	@Override
	public boolean isPauseScreen() {
		// Returning false keeps the game running in single player while the wheel is open.
		return false;
	}

	private record Point(int x, int y) {
	}
}
