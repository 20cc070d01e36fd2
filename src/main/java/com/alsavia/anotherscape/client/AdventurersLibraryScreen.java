/*
 * Shows a two-page library menu that opens each volume through `LibraryClient.open`. `init` lays
 * eight volume buttons into a two-column grid and records each button's origin in `entries`.
 * `render` then reads those origins to draw each volume's description under its button, after
 * painting the book frame and headings. The menu also has Done, Edit HUD and Leaderboards buttons,
 * which sit outside the grid.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.item.BookVolume;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AdventurersLibraryScreen extends Screen {
    private static final int WIDTH = 446, HEIGHT = 286, COLUMN_WIDTH = 199, ROW_HEIGHT = 48;
    private static final int PAGE = 0xffecd8aa, PAGE_ALT = 0xfff6e8c9, BINDING = 0xff604126,
            OUTLINE = 0xffbe9a62, HEADING = 0xff583817, TEXT = 0xff3e2c19, MUTED = 0xff765c3b;
    /**
     * Holds the position of each volume button. It is cleared at the start of each `init`, so a
     * re-layout (for example after a window resize) does not leave duplicate descriptions drawn at
     * the old positions.
     */
    private final List<Entry> entries = new ArrayList<>();

    public AdventurersLibraryScreen() {
        super(Component.literal("Adventurer's Library"));
    }

    @Override protected void init() {
        super.init();
        this.entries.clear();
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        // The order sets the placement: even indices fill the left ("Progression") column and odd
        // indices fill the right column, going down the rows.
        BookVolume[] volumes = {
                BookVolume.SKILLS, BookVolume.COMBAT_TASKS,
                BookVolume.QUESTS, BookVolume.SPELLS,
                BookVolume.DIARIES, BookVolume.PRAYERS,
                BookVolume.PROJECTS, BookVolume.COLLECTION_LOG
        };
        for (int index = 0; index < volumes.length; index++) {
            BookVolume volume = volumes[index];
            int column = index % 2;
            int row = index / 2;
            // The right column is offset by 211 px, which is the 199 px button width plus a 12 px
            // gap. For example, index 5 (PRAYERS) gets column 1 and row 2, so it sits at left +
            // 229, top + 154.
            int x = left + 18 + column * 211;
            int y = top + 58 + row * ROW_HEIGHT;
            Button button = Button.builder(Component.literal(volume.displayName()), ignored -> LibraryClient.open(volume))
                    .bounds(x, y, 199, 22).build();
            // The same x and y as the button are stored so `render` can place the description
            // relative to it without querying the widget.
            this.entries.add(new Entry(volume, x, y));
            addRenderableWidget(button);
        }

        addRenderableWidget(Button.builder(Component.literal("Done"), ignored -> onClose())
                .bounds(left + WIDTH - 59, top + 9, 46, 18).build());
        // Replaces this screen with the HUD editor instead of opening it on top.
        addRenderableWidget(Button.builder(Component.literal("Edit HUD"), ignored -> this.minecraft.setScreen(new HudEditorScreen()))
                        .bounds(left + 18, top + 9, 70, 18)
                        .build());
		addRenderableWidget(Button.builder(Component.literal("Leaderboards"), ignored -> LibraryClient.open(BookVolume.LEADERBOARDS))
				.bounds(left + 157, top + HEIGHT - 42, 132, 18).build());
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        int right = left + WIDTH;
        int bottom = top + HEIGHT;
        // The horizontal midpoint of the panel, where the 2 px spine line is drawn between the two
        // columns.
        int spine = left + WIDTH / 2;

        g.fill(left - 4, top - 4, right + 4, bottom + 4, BINDING);
        g.fill(left, top, right, bottom, PAGE);
        // An inset lighter page area starting 38 px down, below the title and the subtitle line.
        g.fill(left + 5, top + 38, right - 5, bottom - 10, PAGE_ALT);
        g.fill(spine - 1, top + 38, spine + 1, bottom - 10, OUTLINE);
        g.drawCenteredString(this.font, this.title, (left + right) / 2, top + 11, HEADING);
        g.drawCenteredString(this.font, "Choose a volume - physical books are optional shortcuts", (left + right) / 2, top + 27, MUTED);
        g.drawCenteredString(this.font, "Progression", left + 111, top + 44, HEADING);
        g.drawCenteredString(this.font, "Combat & Knowledge", left + 334, top + 44, HEADING);

        for (Entry entry : this.entries) {
            // Adding 99 centres the text under the 199 px button, and adding 27 places it 5 px
            // below the button's 22 px height.
            g.drawCenteredString(this.font, entry.volume().description(), entry.x() + 99, entry.y() + 27, TEXT);
        }
        g.drawCenteredString(this.font,
                "The Lumbridge Guide can replace your handbook, Skills Book, and Collection Log.",
                (left + right) / 2, bottom - 17, MUTED);
        // Draws the widgets last so the buttons cover the page fills.
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty so the `super.render` call does not repaint the background over the book;
     * `render` draws it itself first.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTime) {}
    @Override public boolean isPauseScreen() { return false; }

    /**
     * The top-left corner of a volume's button, kept only for drawing the description.
     */
    private record Entry(BookVolume volume, int x, int y) {}
}
