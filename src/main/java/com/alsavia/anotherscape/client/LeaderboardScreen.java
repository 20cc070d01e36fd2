/*
 * Shows a book-style screen with group tabs, a searchable and paged list of leaderboard categories
 * on the left, and the top rankings plus the player's own row on the right. beginRequest records a
 * request id and clears the old rankings. accept fills the screen only when its payload carries
 * that id, and requestFailed shows the error text instead. Each state change calls rebuildWidgets,
 * so init recreates every button from the current fields, while render draws the page, the rows
 * and the tooltips from those same fields each frame.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.leaderboard.LeaderboardCategory;
import com.alsavia.anotherscape.leaderboard.LeaderboardPayload;
import com.alsavia.anotherscape.leaderboard.LeaderboardRow;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class LeaderboardScreen extends Screen {
	/**
	 * Colour ints passed straight to graphics.fill and drawString.
	 */
	private static final int PAGE = -1123924;
	private static final int PAGE_ALT = -529717;
	private static final int BINDING = -10469082;
	private static final int OUTLINE = -4285854;
	private static final int HEADING = -10995689;
	private static final int TEXT = -12702695;
	private static final int MUTED = -9020357;
	private static final int OWN_ROW = -2234439;
	private static final int ROW_HEIGHT = 18;
	/**
	 * Integer format with US grouping, so a value of 1234567 is drawn as 1,234,567.
	 */
	private static final NumberFormat NUMBERS =
		NumberFormat.getIntegerInstance(Locale.US);
	/**
	 * GROUPS and GROUP_LABELS are parallel by index: the tab at index i shows GROUP_LABELS[i] and
	 * compares GROUPS[i] with category.group().
	 */
	private static final String[] GROUPS =
		{"skills", "bosses", "raids"};
	private static final String[] GROUP_LABELS =
		{"Skills", "Bosses", "Raids"};

	private List<LeaderboardCategory> categories = List.of();
	private List<LeaderboardRow> leaders = List.of();
	private LeaderboardRow personal;
	private String selectedId = "";
	private String group = "skills";
	private String search = "";
	private String error = "";
	/**
	 * Compared with payload.requestId() in accept, so only the answer to the latest request is
	 * applied.
	 */
	private int pendingRequestId;
	private int categoryPage;
	private int leaderPage;
	private boolean loading = true;
	/**
	 * Set by the search box responder and consumed in tick, which does the rebuild.
	 */
	private boolean searchDirty;
	private EditBox searchBox;

	public LeaderboardScreen() {
		super(Component.literal("Leaderboard Book"));
	}

	/**
	 * Clears the previous rankings and resets to the first leader page so nothing stale shows
	 * while loading; the id is kept for the match in accept.
	 */
	void beginRequest(final int requestId, final String categoryId) {
		this.pendingRequestId = requestId;
		this.selectedId = categoryId;
		this.leaders = List.of();
		this.personal = null;
		this.leaderPage = 0;
		this.loading = true;
		this.error = "";
		this.rebuildWidgets();
	}

	/**
	 * Clearing loading makes render show the message in place of "Loading rankings..."; leaders
	 * stay as beginRequest left them.
	 */
	void requestFailed(final String message) {
		this.loading = false;
		this.error = message;
		this.rebuildWidgets();
	}

	public void accept(final LeaderboardPayload payload) {
		// Ignore answers to requests that are no longer pending
		if (!this.loading || payload.requestId() != this.pendingRequestId) {
			return;
		}

		// The selected category's group replaces the current tab, so the tabs follow the category
		// named in the payload.
		this.categories = List.copyOf(payload.categories());
		this.selectedId = payload.categoryId();
		final LeaderboardCategory selected = this.selectedCategory();

		if (selected != null) {
			this.group = selected.group();
		}

		// Only the first ten rows are kept, matching the "Top 10" heading; leaderRows never
		// returns more than 10.
		this.leaders =
			payload.leaders().stream().limit(10L).toList();
		this.personal = payload.personal();
		this.loading = false;
		this.error = "";
		this.rebuildWidgets();
	}

	/**
	 * Rebuilds every widget from the fields. Row and page counts are recomputed from the current
	 * screen size, and pages are clamped first because the lists may have shrunk.
	 */
	@Override
	protected void init() {
		final int left = this.left();
		final int top = this.top();

		this.button("Library", left + 10, top + 8, 54,
			LibraryClient::open);
		this.button(
			"Done", left + this.bookWidth() - 52, top + 8, 42,
			this::onClose);

		// Three tabs with two 4-pixel gaps inside 10-pixel margins, e.g. a 568-wide book gives
		// (568 - 28) / 3 = 180 per tab.
		final int tabWidth = (this.bookWidth() - 28) / 3;
		for (int index = 0; index < GROUPS.length; index++) {
			final String id = GROUPS[index];

			final Button tab =
				this.parchmentButton(GROUP_LABELS[index],
					left + 10 + index * (tabWidth + 4),
					top + 36, tabWidth,
					() -> this.selectGroup(id),
					() -> this.group.equals(id));

			// Tabs stay disabled until a payload has supplied categories.
			tab.active = !this.categories.isEmpty();
		}

		this.searchBox = this.addRenderableWidget(new EditBox(
			this.font, left + 11, top + 64,
			this.listWidth() - 2, 16, Component.literal("Search categories")));
		this.searchBox.setHint(
			Component.literal("Search " + this.group));
		this.searchBox.setMaxLength(64);
		// The value is restored before the responder is attached, so EditBox.setValue does not
		// fire it and mark the search dirty again on every rebuild.
		this.searchBox.setValue(this.search);
		this.searchBox.setResponder(value -> {
			this.search = value;
			this.categoryPage = 0;
			this.searchDirty = true;
		});

		final List<LeaderboardCategory> filtered =
			this.filteredCategories();
		// The filter can shrink the list. With 25 matches and 13 rows there are 2 pages, so a
		// stored page 5 becomes 1.
		this.categoryPage = clampPage(this.categoryPage,
			pageCount(filtered.size(), this.categoryRows()));
		final int first = this.categoryPage * this.categoryRows();

		// The last page may be partial, hence the bound min(rows, size - first).
		for (int row = 0; row < Math.min(this.categoryRows(),
			filtered.size() - first); row++) {
			final LeaderboardCategory category =
				filtered.get(first + row);
			final Button categoryButton = this.parchmentButton(
				category.name(), left + 10, top + 86 + row * 18,
				this.listWidth(), () -> this.selectCategory(category),
				() -> this.selectedId.equals(category.id()));
			// Only the button of the category currently being loaded is disabled; the others stay
			// clickable.
			categoryButton.active = !this.loading
				|| !this.selectedId.equals(category.id());
			categoryButton.setTooltip(
				Tooltip.create(Component.literal(
					category.name() + " - " + category.unit())));
		}

		this.navigation(left + 10, this.listWidth(),
			top + this.bookHeight() - 27, this.categoryPage,
			pageCount(filtered.size(), this.categoryRows()),
			delta -> {
				this.categoryPage += delta;
				this.rebuildWidgets();
			});

		final Button refresh = this.button("Refresh",
			this.detailLeft() + this.detailWidth() - 56,
			top + 64, 56,
			() -> LeaderboardClient.request(this, this.selectedId));
		refresh.active = !this.loading;

		// With 10 leaders and 5 rows per page there are 2 pages, so the page stays within 0..1.
		this.leaderPage = clampPage(this.leaderPage,
			pageCount(this.leaders.size(), this.leaderRows()));
		final int leaderPages =
			pageCount(this.leaders.size(), this.leaderRows());

		// Page arrows appear only when the leaders do not fit on one page.
		if (this.leaders.size() > this.leaderRows()) {
			this.navigation(this.detailLeft(), this.detailWidth(),
				this.ownTop() - 25, this.leaderPage, leaderPages,
				delta -> {
					this.leaderPage += delta;
					this.rebuildWidgets();
				});
		}
	}

	/**
	 * Switching tabs clears the search and requests the first category of the new group. If the
	 * group has none, the rankings are cleared without a request.
	 */
	private void selectGroup(final String selectedGroup) {
		if (this.group.equals(selectedGroup)) {
			return;
		}

		this.group = selectedGroup;
		this.search = "";
		this.searchDirty = false;
		this.categoryPage = 0;
		final LeaderboardCategory first = this.categories.stream()
			.filter(category ->
				category.group().equals(this.group))
			.findFirst()
			.orElse(null);

		if (first != null) {
			this.selectCategory(first);
		} else {
			this.selectedId = "";
			this.leaders = List.of();
			this.personal = null;
			this.loading = false;
			this.rebuildWidgets();
		}
	}

	private void selectCategory(final LeaderboardCategory category) {
		LeaderboardClient.request(this, category.id());
	}

	/**
	 * Rebuilding is deferred from the responder to here. The rebuild makes a new EditBox, so focus
	 * and cursor are read first and restored after.
	 */
	@Override
	public void tick() {
		if (!this.searchDirty) {
			return;
		}

		final boolean focused =
			this.searchBox != null && this.searchBox.isFocused();
		final int cursor = this.searchBox == null
			? this.search.length()
			: this.searchBox.getCursorPosition();
		this.searchDirty = false;
		this.rebuildWidgets();

		if (focused) {
			this.setFocused(this.searchBox);
			this.searchBox.setCursorPosition(cursor);
		}
	}

	/**
	 * Layers are drawn in order: background, book, text and rows, then the widgets through
	 * super.render, then a row tooltip over everything.
	 */
	@Override
	public void render(final GuiGraphics graphics,
		final int mouseX, final int mouseY,
		final float partialTick) {
		super.renderBackground(graphics, mouseX, mouseY, partialTick);

		final int left = this.left();
		final int top = this.top();
		final int right = left + this.bookWidth();
		final int bottom = top + this.bookHeight();

		// The binding is drawn 4 pixels outside the page. The inner panel starts 60 pixels down,
		// and a 2-pixel divider sits just left of the detail area.
		graphics.fill(left - 4, top - 4, right + 4, bottom + 4,
			BINDING);
		graphics.fill(left, top, right, bottom, PAGE);
		graphics.fill(left + 6, top + 60, right - 6,
			bottom - 7, PAGE_ALT);
		graphics.fill(this.detailLeft() - 8, top + 60,
			this.detailLeft() - 6, bottom - 8, OUTLINE);

		graphics.drawCenteredString(this.font, this.title,
			left + this.bookWidth() / 2, top + 11, HEADING);
		graphics.drawCenteredString(this.font,
			"This server's adventurers",
			left + this.bookWidth() / 2, top + 24, MUTED);

		if (this.filteredCategories().isEmpty()) {
			graphics.drawString(this.font,
				this.fit(this.loading
					? "Loading..."
					: "No matches", this.listWidth()),
				left + 13, top + 91, MUTED, false);
		}

		final LeaderboardCategory selected = this.selectedCategory();
		final String name = selected == null
			? "Rankings" : selected.name();
		final String unit = selected == null
			? "" : selected.unit();
		graphics.drawString(this.font,
			this.fit(name, this.detailWidth() - 62),
			this.detailLeft(), top + 66, HEADING, false);
		graphics.drawString(this.font,
			"Top 10"
				+ (unit.isEmpty() ? "" : " - " + unit),
			this.detailLeft(), top + 83, MUTED, false);

		graphics.fill(this.detailLeft(), top + 97,
			right - 10, top + 98, OUTLINE);
		graphics.drawString(this.font, "#",
			this.detailLeft() + 4, top + 102, MUTED, false);
		graphics.drawString(this.font, "Player",
			this.detailLeft() + 33, top + 102, MUTED, false);
		graphics.drawString(this.font, unit,
			right - 14 - this.font.width(unit), top + 102,
			MUTED, false);

		// Loading takes precedence over an error, and an error over an empty list.
		if (this.loading || !this.error.isEmpty()
			|| this.leaders.isEmpty()) {
			final String message = this.loading
				? "Loading rankings..."
				: !this.error.isEmpty()
					? this.error
					: "No records yet.";
			// The message is wrapped to detailWidth - 12 and the lines are drawn 11 pixels apart.
			int y = this.rowsTop() + 8;

			for (final FormattedCharSequence line :
				this.font.split(Component.literal(message),
					this.detailWidth() - 12)) {
				graphics.drawString(this.font, line,
					this.detailLeft() + 5, y, MUTED, false);
				y += 11;
			}
		} else {
			final int first = this.leaderPage * this.leaderRows();

			for (int row = 0; row < Math.min(this.leaderRows(),
				this.leaders.size() - first); row++) {
				this.renderRow(graphics, this.leaders.get(first + row),
					this.rowsTop() + row * ROW_HEIGHT,
					row % 2 == 0);
			}
		}

		graphics.fill(this.detailLeft(), this.ownTop(),
			right - 10, this.ownTop() + 1, OUTLINE);
		graphics.drawString(this.font, "Your rank",
			this.detailLeft() + 4, this.ownTop() + 5, HEADING, false);

		// The own row is hidden while loading, because beginRequest has already cleared personal.
		if (this.personal != null && !this.loading) {
			this.renderRow(graphics, this.personal,
				this.ownTop() + 17, false);
		} else {
			graphics.drawString(this.font,
				this.fit(this.loading
					? "Loading..." : "No record yet",
					this.detailWidth() - 8),
				this.detailLeft() + 4, this.ownTop() + 20,
				MUTED, false);
		}

		// Shown only on wide books; ownTop leaves 9 extra pixels for it (50 instead of 41).
		if (this.bookWidth() >= 420) {
			graphics.drawCenteredString(this.font,
				"Equal scores share a rank",
				this.detailLeft() + this.detailWidth() / 2,
				bottom - 13, MUTED);
		}

		super.render(graphics, mouseX, mouseY, partialTick);
		this.renderRowTooltip(graphics, mouseX, mouseY, unit);
	}

	/**
	 * The row is highlighted when its playerId equals the local player's UUID; otherwise striped
	 * rows get the PAGE fill over the PAGE_ALT panel.
	 */
	private void renderRow(final GuiGraphics graphics,
		final LeaderboardRow row, final int y, final boolean striped) {
		final int x = this.detailLeft();
		final int available = this.detailWidth();
		final boolean own = this.minecraft != null
			&& this.minecraft.player != null
			&& this.minecraft.player.getUUID()
			.equals(row.playerId());

		if (own || striped) {
			graphics.fill(x, y, x + available,
				y + ROW_HEIGHT - 1,
				own ? OWN_ROW : PAGE);
		}

		// A rank of zero or below shows as "--".
		final String rank = row.rank() <= 0
			? "--" : Integer.toString(row.rank());
		final String value = NUMBERS.format(row.value());
		// Value width is capped. With available 358 the cap is max(48, (358 - 35) / 2) = 161, so a
		// long number is cut by fit.
		final int valueWidth = Math.min(this.font.width(value),
			Math.max(48, (available - 35) / 2));
		final int valueX = x + available - valueWidth - 4;
		graphics.drawString(this.font, this.fit(rank, 25),
			x + 4, y + 5, HEADING, false);
		// The name runs from x + 33 to 5 pixels before the value, and never gets less than 1
		// pixel.
		graphics.drawString(this.font,
			this.fit(row.playerName(),
				Math.max(1, valueX - x - 38)),
			x + 33, y + 5, TEXT, false);
		graphics.drawString(this.font,
			this.fit(value, valueWidth), valueX, y + 5, TEXT, false);
	}

	/**
	 * Hit areas mirror the positions used by renderRow for the current leader page and the own
	 * row.
	 */
	private void renderRowTooltip(final GuiGraphics graphics,
		final int mouseX, final int mouseY,
		final String unit) {
		if (this.loading) {
			return;
		}

		LeaderboardRow hovered = null;
		final int first = this.leaderPage * this.leaderRows();

		for (int row = 0; row < Math.min(this.leaderRows(),
			this.leaders.size() - first); row++) {
			if (inside(mouseX, mouseY, this.detailLeft(),
				this.rowsTop() + row * ROW_HEIGHT,
				this.detailWidth(), ROW_HEIGHT)) {
				hovered = this.leaders.get(first + row);
				break;
			}
		}

		// Checked after the leader rows, so the own row wins if both match.
		if (this.personal != null && inside(mouseX, mouseY,
			this.detailLeft(), this.ownTop() + 17,
			this.detailWidth(), ROW_HEIGHT)) {
			hovered = this.personal;
		}

		if (hovered == null) {
			return;
		}

		final String rank = hovered.rank() <= 0
			? "Unranked" : "#" + hovered.rank();
		graphics.renderTooltip(this.font,
			Component.literal(rank + " " + hovered.playerName()
				+ ": " + NUMBERS.format(hovered.value())
				+ " " + unit),
			mouseX, mouseY);
	}

	/**
	 * Consumes vertical scroll only below the header (top + 60). Scrolling up goes to the previous
	 * page, and the pointer's side of detailLeft chooses which list pages.
	 */
	@Override
	public boolean mouseScrolled(final double mouseX,
		final double mouseY, final double scrollX, final double scrollY) {
		if (scrollY == 0.0
			|| !inside(mouseX, mouseY, this.left(),
		this.top() + 60, this.bookWidth(), this.bookHeight() - 60)) {
			return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		}

		final int direction = scrollY > 0.0 ? -1 : 1;

		if (mouseX < this.detailLeft()) {
			this.categoryPage = clampPage(
				this.categoryPage + direction,
				pageCount(this.filteredCategories().size(),
					this.categoryRows()));
		} else {
			this.leaderPage = clampPage(
				this.leaderPage + direction,
				pageCount(this.leaders.size(),
					this.leaderRows()));
		}

		this.rebuildWidgets();
		return true;
	}

	/**
	 * Left empty so the background drawn during super.render does not cover the book, which render
	 * has already drawn over its own explicit background call.
	 */
	@Override
	public void renderBackground(final GuiGraphics graphics,
		final int mouseX, final int mouseY,
		final float partialTick) {
	}

	/**
	 * Returning false keeps the game running while the screen is open.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private Button button(final String label,
		final int x, final int y, final int buttonWidth,
		final Runnable action) {
		return this.addRenderableWidget(
			Button.builder(Component.literal(label),
				button -> action.run())
				.bounds(x, y, buttonWidth, 18).build());
	}

	/**
	 * Button with a custom look: the border changes on hover or focus, the fill changes when
	 * selected reports true, and the label is muted when inactive.
	 */
	private Button parchmentButton(final String label,
		final int x, final int y, final int buttonWidth,
		final Runnable action, final BooleanSupplier selected) {
		return this.addRenderableWidget(new Button(x, y, buttonWidth, 17,
			Component.literal(label), button -> action.run(),
			Supplier::get) {
			@Override
			protected void renderWidget(final GuiGraphics graphics,
				final int mouseX, final int mouseY,
				final float partialTick) {
				graphics.fill(this.getX(), this.getY(),
					this.getX() + this.getWidth(),
					this.getY() + this.getHeight(),
					this.isHoveredOrFocused()
						? HEADING : OUTLINE);
				graphics.fill(this.getX() + 1, this.getY() + 1,
					this.getX() + this.getWidth() - 1,
					this.getY() + this.getHeight() - 1,
					selected.getAsBoolean()
						? -2597 : PAGE);
				graphics.drawString(LeaderboardScreen.this.font,
					LeaderboardScreen.this.fit(
						label, this.getWidth() - 10),
					this.getX() + 5, this.getY() + 4,
					this.active ? TEXT : MUTED, false);
			}
		});
	}

	/**
	 * Page controls with a disabled centre label. For page 0 of 3, "<" is disabled, ">" is enabled
	 * and the label reads "1/3".
	 */
	private void navigation(final int x, final int span,
		final int y, final int page, final int pages,
		final IntConsumer change) {
		final Button previous =
			this.button("<", x, y, 20, () -> change.accept(-1));
		previous.active = page > 0;
		final Button next =
			this.button(">", x + span - 20, y, 20,
				() -> change.accept(1));
		next.active = page + 1 < pages;
		final Button label = this.button(
			(page + 1) + "/" + pages, x + 23,
			y, span - 46, () -> { });
		label.active = false;
	}

	private LeaderboardCategory selectedCategory() {
		return this.categories.stream()
			.filter(category -> category.id().equals(this.selectedId))
			.findFirst()
			.orElse(null);
	}

	/**
	 * Case-insensitive substring match after stripping the query, so an empty query keeps every
	 * category in the current group.
	 */
	private List<LeaderboardCategory> filteredCategories() {
		final String query = this.search.strip().toLowerCase(Locale.ROOT);
		return this.categories.stream()
			.filter(category ->
				category.group().equals(this.group))
			.filter(category ->
				category.name().toLowerCase(Locale.ROOT)
					.contains(query))
			.toList();
	}

	/**
	 * The book is capped at 568 by 360 and otherwise leaves 6 pixels on each side.
	 */
	private int bookWidth() {
		return Math.min(568, this.width - 12);
	}

	private int bookHeight() {
		return Math.min(360, this.height - 12);
	}

	private int left() {
		return (this.width - this.bookWidth()) / 2;
	}

	private int top() {
		return (this.height - this.bookHeight()) / 2;
	}

	/**
	 * Fixed at 174 on wide books. A 400-wide book gives max(90, 133 - 6) = 127.
	 */
	private int listWidth() {
		return this.bookWidth() >= 480
			? 174 : Math.max(90, this.bookWidth() / 3 - 6);
	}

	private int detailLeft() {
		return this.left() + this.listWidth() + 26;
	}

	private int detailWidth() {
		// A 568-wide book gives 568 - 174 - 36 = 358.
		return this.bookWidth() - this.listWidth() - 36;
	}

	private int categoryRows() {
		// A 360-high book gives (360 - 119) / 18 = 13 rows, with at least 1.
		return Math.max(1, (this.bookHeight() - 119) / 18);
	}

	private int rowsTop() {
		return this.top() + 116;
	}

	private int ownTop() {
		return this.top() + this.bookHeight()
			- (this.bookWidth() >= 420 ? 50 : 41);
	}

	/**
	 * A 360-high, wide book gives 310 - 116 - 5 = 189 ≥ 180, so 10 rows. A 300-high book gives
	 * 129, so (129 - 24) / 18 = 5.
	 */
	private int leaderRows() {
		final int available = this.ownTop() - this.rowsTop() - 5;
		return available >= 180
			? 10
			: Math.max(1,
				(available - 24) / ROW_HEIGHT);
	}

	/**
	 * Ceiling division with a minimum of one page, so 0 items give 1 page and 25 items at 10 rows
	 * give 3.
	 */
	private static int pageCount(final int count, final int rows) {
		return Math.max(1, (count + rows - 1) / rows);
	}

	/**
	 * Clamps into 0..pages - 1, e.g. page 5 of 3 becomes 2.
	 */
	private static int clampPage(final int page, final int pages) {
		return Math.max(0, Math.min(page, pages - 1));
	}

	/**
	 * Half-open bounds, so adjacent rows never both match.
	 */
	private static boolean inside(final double mouseX,
		final double mouseY, final int x, final int y,
		final int areaWidth, final int areaHeight) {
		return mouseX >= x && mouseX < x + areaWidth
			&& mouseY >= y && mouseY < y + areaHeight;
	}

	/**
	 * Text too wide is cut to leave room for "..." and then suffixed with it; an available width
	 * narrower than "..." leaves just "...".
	 */
	private String fit(final String text, final int available) {
		return this.font.width(text) <= available
			? text
			: this.font.plainSubstrByWidth(text,
				Math.max(0, available - this.font.width("..."))) + "...";
	}
}
