/*
 * Draws the teleport book: a grid of destination tiles taken from the shared by-level list, 15 per
 * page in five columns, next to a panel showing the selected destination's level requirements and
 * rune costs. Pressing Teleport sends a "teleports" command with the destination id. All drawing
 * and hit-testing happens in book-local pixels: render pushes the layout's translate and scale,
 * and each mouse override converts screen coordinates through the layout before the base class
 * dispatches them, so widget bounds are written in unscaled book pixels. Skill levels arrive
 * through the constructor and applyServerState. The travel button's active flag is recomputed on
 * init, on selection, on state updates and every tick, and a page change rebuilds all widgets
 * through init.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.magic.RuneType;
import com.alsavia.anotherscape.world.TeleportBookDestination;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Paginated teleport catalog with a scaled selection detail panel. */
public final class TeleportBookScreen extends Screen {
    private static final List<TeleportBookDestination> DESTINATIONS = TeleportBookDestination.BY_LEVEL;
    private static final int COLUMNS = 5;
    private static final int PER_PAGE = 15;
    /**
     * Ceiling division: for example, 24 destinations give (24 + 14) / 15 = 2 pages, the second
     * holding 9 tiles.
     */
    private static final int PAGES = (DESTINATIONS.size() + PER_PAGE - 1) / PER_PAGE;
    private static final int INK = 0xFFECDDC2;
    private static final int MUTED = 0xFFB9A88D;
    private static final int GOLD = 0xFFD3B275;
    private static final int LOCKED = 0xFFF18D7D;

    private TeleportBookLayout layout;
    /**
     * Starts on the first destination; getFirst throws on an empty list, so the by-level list must
     * not be empty.
     */
    private TeleportBookDestination selected = DESTINATIONS.getFirst();
    /**
     * Cleared at the start of each frame and set by the rune icons or a hovered tile. It is drawn
     * after the pose is popped, so the tooltip appears at the raw mouse position.
     */
    private Component hovered;
    /**
     * Skill name to level. A skill missing from this map counts as Integer.MAX_VALUE in level(),
     * so it never blocks a requirement.
     */
    private Map<String, Integer> levels;
    private int page;
    private Button travelButton;

    public TeleportBookScreen(Map<String, Integer> initialLevels) {
        super(Component.literal("Teleport Book"));
        this.levels = Map.copyOf(initialLevels);
    }

    /**
     * travelButton is still null if this arrives before the first init. Once init runs, it sets
     * the button state from these levels.
     */
    public void applyServerState(Map<String, Integer> skillLevels) {
        this.levels = Map.copyOf(skillLevels);
        if (travelButton != null) {
            travelButton.active = meetsRequirements(selected);
        }
    }

    @Override
    protected void init() {
        layout = TeleportBookLayout.forViewport(width, height);
        // Iterates only the current page's slice of the list; on the last page the upper bound is
        // the list size, so that page may be partly filled.
        for (int index = page * PER_PAGE; index < Math.min((page + 1) * PER_PAGE, DESTINATIONS.size()); index++) {
            // The cell is the position within the page. For example, cell 7 is column 2, row 1,
            // placed at x = 16 + 2·42 = 100 and y = 61 + 45 = 106.
            int cell = index % PER_PAGE;
            addRenderableWidget(new DestinationButton(16 + (cell % COLUMNS) * 42,
                    61 + (cell / COLUMNS) * 45, DESTINATIONS.get(index)));
        }
        // Previous is disabled on the first page and Next on the last, while changePage also
        // clamps for keyboard and scroll paging.
        Button previous = addRenderableWidget(new BookButton(16, 202, 28, 20, "<", button -> changePage(-1)));
        previous.active = page > 0;
        Button next = addRenderableWidget(new BookButton(195, 202, 28, 20, ">", button -> changePage(1)));
        next.active = page + 1 < PAGES;
        travelButton = addRenderableWidget(new BookButton(248, 202, 128, 20, "Teleport", button -> travel()));
        travelButton.active = meetsRequirements(selected);
        // The close button sits in the book's top-right corner at x = 392 − 34 = 358.
        addRenderableWidget(new BookButton(TeleportBookLayout.WIDTH - 34, 12, 18, 18, "x", button -> onClose()));
    }

    private void changePage(int direction) {
        // Clamps into 0..PAGES−1. When the result equals the current page, as with Page Up on page
        // one, nothing is rebuilt and the selection is kept.
        int nextPage = Math.max(0, Math.min(PAGES - 1, page + direction));
        if (nextPage == page) {
            return;
        }
        page = nextPage;
        // Switching pages selects that page's first destination, so the detail panel always
        // describes a tile that is visible.
        selected = DESTINATIONS.get(page * PER_PAGE);
        // rebuildWidgets clears the widgets and calls init again, which recreates the tiles for
        // the new page and assigns a new travelButton.
        rebuildWidgets();
    }

    /**
     * The Magic level must reach the destination's requirement. Motherlode also needs Mining 30,
     * the same extra line renderDetails draws for it.
     */
    private boolean meetsRequirements(TeleportBookDestination destination) {
        return level("magic") >= destination.magicLevel()
                && (destination != TeleportBookDestination.MOTHERLODE || level("mining") >= 30);
    }

    private int level(String skill) {
        // A creative-mode player counts as level 99 in every skill, whatever the server sent.
        if (minecraft != null && minecraft.player != null && minecraft.player.isCreative()) {
            return 99;
        }
        return levels.getOrDefault(skill, Integer.MAX_VALUE);
    }

    @Override
    public void tick() {
        super.tick();
        // Rechecked each tick, so a game-mode switch or level change updates the button even when
        // no new state or selection arrives.
        if (travelButton != null) {
            travelButton.active = meetsRequirements(selected);
        }
    }

    private void travel() {
        // Requirements are checked again here rather than relying only on the button's active
        // flag.
        if (minecraft != null && minecraft.player != null && meetsRequirements(selected)) {
            // For example, selecting a destination whose id is varrock sends "teleports varrock".
            minecraft.player.connection.sendCommand("teleports " + selected.id());
            onClose();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base background is drawn once here, before the pose changes. The empty override
        // below keeps the base render from drawing it again over the book.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Mouse converted to book pixels and floored. For example, with scale 0.5 and left 100,
        // screen x 150 becomes book x 100.
        int x = (int) Math.floor(layout.localX(mouseX));
        int y = (int) Math.floor(layout.localY(mouseY));
        hovered = null;
        graphics.pose().pushPose();
        // Translate and then scale: a book point bx lands on screen at left + bx·scale.
        graphics.pose().translate(layout.left(), layout.top(), 0.0D);
        graphics.pose().scale((float) layout.scale(), (float) layout.scale(), 1.0F);

        // The shadow is offset by 3 and 4 pixels, and each following fill is inset further to form
        // the frame layers.
        graphics.fill(3, 4, TeleportBookLayout.WIDTH + 3, TeleportBookLayout.HEIGHT + 4, 0x88000000);
        graphics.fill(0, 0, TeleportBookLayout.WIDTH, TeleportBookLayout.HEIGHT, 0xFF866B46);
        graphics.fill(2, 2, TeleportBookLayout.WIDTH - 2, TeleportBookLayout.HEIGHT - 2, 0xFF392D23);
        graphics.fill(7, 7, TeleportBookLayout.WIDTH - 7, TeleportBookLayout.HEIGHT - 7, 0xFF28221C);
        // Dark backing of the detail panel, with a one-pixel divider between it and the grid drawn
        // next.
        graphics.fill(238, 39, TeleportBookLayout.WIDTH - 12, TeleportBookLayout.HEIGHT - 41, 0xFF201B17);
        graphics.fill(231, 42, 232, TeleportBookLayout.HEIGHT - 12, 0xFF715A3B);

        graphics.drawString(font, title, 16, 14, GOLD, false);
        graphics.drawString(font, "Select an icon to view its cost", 16, 29, MUTED, false);
        graphics.drawString(font, "By Magic level", 16, 45, MUTED, false);
        // The page is shown one-based.
        graphics.drawCenteredString(font, "Page " + (page + 1) + " of " + PAGES, 120, 208, MUTED);

        // Gets book-local coordinates, so the rune hover tests compare against the same book-pixel
        // rectangles the icons are drawn at.
        renderDetails(graphics, x, y);
        // Widgets are rendered in book-local coordinates under the scaled pose.
        super.render(graphics, x, y, partialTick);
        // Popped before the tooltip so the tooltip is drawn unscaled at the screen mouse position.
        graphics.pose().popPose();
        if (hovered != null) {
            graphics.renderTooltip(font, hovered, mouseX, mouseY);
        }
    }

    private void renderDetails(GuiGraphics graphics, int mouseX, int mouseY) {
        // The label wraps to the panel's 128-pixel width.
        graphics.drawWordWrap(font, Component.literal(selected.label()), 248, 48, 128, INK);
        graphics.fill(248, 77, 376, 78, 0xFF5D4D38);

        requirement(graphics, "magic", selected.magicLevel(), 87);
        if (selected == TeleportBookDestination.MOTHERLODE) {
            requirement(graphics, "mining", 30, 107);
        }

        graphics.drawString(font, "Rune cost", 248, 133, MUTED, false);
        int index = 0;
        for (Map.Entry<RuneType, Integer> cost : selected.runeCosts().entrySet()) {
            // Icons step 31 pixels in the map's iteration order; a third rune sits at 248 + 62 =
            // 310.
            int iconX = 248 + index++ * 31;
            renderIcon(graphics, TeleportBookIcons.rune(cost.getKey()), iconX, 148, 26);
            graphics.drawCenteredString(font, Integer.toString(cost.getValue()), iconX + 13, 177, INK);
            // The hit box spans the 26-pixel icon column from y 148 to 186, covering both the icon
            // and the count drawn at 177.
            if (mouseX >= iconX && mouseX < iconX + 26 && mouseY >= 148 && mouseY < 186) {
                String rune = cost.getKey().id();
                // Capitalizes the rune id and makes the noun plural only when the count is not 1.
                // For example, 1 law gives "1 Law rune" and 3 air gives "3 Air runes".
                hovered = Component.literal(cost.getValue() + " "
                        + Character.toUpperCase(rune.charAt(0)) + rune.substring(1)
                        + (cost.getValue() == 1 ? " rune" : " runes"));
            }
        }
    }

    private void requirement(GuiGraphics graphics, String skill, int required, int y) {
        // The skill icon fits a 16-pixel box; the 25 by 23 magic icon is scaled by 16/25 = 0.64.
        renderIcon(graphics, TeleportBookIcons.skill(skill), 248, y - 2, 16);
        String text = Character.toUpperCase(skill.charAt(0)) + skill.substring(1) + " " + required;
        // Drawn in the locked colour while the player's level is below the requirement.
        int ink = level(skill) >= required ? INK : LOCKED;
        graphics.drawString(font, text, 270, y + 2, ink, false);
    }

    private static void renderIcon(GuiGraphics graphics, TeleportBookIcons.Icon icon,
            int x, int y, int box) {
        // Scales only down, fitting the larger side to the box, and centres the result. For
        // example, a 29 by 28 rune in a 26 box uses 26/29 ≈ 0.897 and ends up about 26 by 25.1, so
        // it is shifted down about 0.45 pixels.
        float scale = Math.min(1.0F, (float) box / Math.max(icon.width(), icon.height()));
        graphics.pose().pushPose();
        graphics.pose().translate(x + (box - icon.width() * scale) / 2.0F,
                y + (box - icon.height() * scale) / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // The region and texture size are both the icon's full size, so the whole image is drawn.
        graphics.blit(icon.texture(), 0, 0, 0.0F, 0.0F, icon.width(), icon.height(),
                icon.width(), icon.height());
        graphics.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No background dimming; the world stays visible behind the book.
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the book is open.
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Converted first because widget bounds are in book pixels.
        return super.mouseClicked(layout.localX(mouseX), layout.localY(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(layout.localX(mouseX), layout.localY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag distances are divided by the scale so they are measured in book pixels too.
        return super.mouseDragged(layout.localX(mouseX), layout.localY(mouseY), button,
                dragX / layout.scale(), dragY / layout.scale());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        double x = layout.localX(mouseX);
        double y = layout.localY(mouseY);
        // Only the grid area (x 16–223, y 45–222) pages on scroll; scrolling up (positive deltaY)
        // goes back a page.
        if (deltaY != 0.0D && x >= 16 && x <= 223 && y >= 45 && y <= 222) {
            changePage(deltaY > 0.0D ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(x, y, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 267 = Page Down, 266 = Page Up
        if (keyCode == 267 || keyCode == 266) {
            changePage(keyCode == 267 ? 1 : -1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * A grid tile that selects its destination when clicked; it never teleports by itself.
     */
    private final class DestinationButton extends BookButton {
        private final TeleportBookDestination destination;

        DestinationButton(int x, int y, TeleportBookDestination destination) {
            // This text serves as the button's message and narration, but the overridden
            // renderWidget never draws it.
            super(x, y, 36, 42, destination.label() + ", Magic " + destination.magicLevel(),
                    button -> {
                        selected = destination;
                        // Tiles are created before travelButton in init, but a press can only
                        // happen after init finishes, so travelButton is set by then.
                        travelButton.active = meetsRequirements(destination);
                    });
            this.destination = destination;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The selected tile's colours take priority over the hover colours.
            boolean isSelected = selected == destination;
            boolean hover = isHoveredOrFocused();
            graphics.fill(getX(), getY(), getRight(), getBottom(),
                    isSelected ? 0xFFD3B275 : hover ? 0xFFB4986A : 0xFF5A4935);
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1,
                    isSelected ? 0xFF604A32 : hover ? 0xFF44382A : 0xFF302920);
            renderIcon(graphics, TeleportBookIcons.destination(destination),
                    getX() + 5, getY() + 3, 26);
            graphics.drawCenteredString(font, Integer.toString(destination.magicLevel()),
                    getX() + 18, getY() + 31,
                    meetsRequirements(destination) ? MUTED : LOCKED);
            // isHovered tracks the mouse only, so keyboard focus alone shows no tooltip.
            if (isHovered()) {
                hovered = Component.literal(destination.label() + " - Magic " + destination.magicLevel());
            }
        }
    }

    /**
     * A flat button style that shows the hover highlight only while active and greys out the text
     * when disabled.
     */
    private class BookButton extends Button {
        BookButton(int x, int y, int width, int height, String label, OnPress press) {
            super(x, y, width, height, Component.literal(label), press, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(getX(), getY(), getRight(), getBottom(),
                    active && isHoveredOrFocused() ? 0xFFD3B275 : 0xFF715A3B);
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1,
                    active && isHoveredOrFocused() ? 0xFF59452E : 0xFF372C22);
            graphics.drawCenteredString(font, getMessage(), getX() + getWidth() / 2,
                    getY() + (getHeight() - 8) / 2, active ? INK : 0xFF82745F);
        }
    }

}
