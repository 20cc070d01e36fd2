/*
 * Builds the offer prompt from the offered ids and lets the player step through the choices with
 * arrow buttons. It then sends one response packet with the shown quest and the yes/no answer
 * before closing. The panel and text are drawn by hand around the vanilla widgets, and the game is
 * not paused while the screen is open.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.quest.QuestOfferPayload;
import com.alsavia.anotherscape.quest.QuestOfferResponsePayload;
import com.alsavia.anotherscape.quest.QuestType;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Prompt for a quest offer. One quest is a yes/no prompt; two or more become a choice the
 * player cycles through before confirming. A mandatory offer has no decline button and
 * cannot be closed with Escape.
 */
public final class QuestOfferScreen extends Screen {
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 190;

    /**
     * Never empty: the constructor falls back to the tutorial quest.
     */
    private final List<QuestType> quests;
    private final String speaker;
    private final boolean mandatory;
    /**
     * Index into quests of the choice on show; the wrap in select keeps it in range.
     */
    private int selectedIndex;
    /**
     * Set by the first answer so a second click cannot send another response.
     */
    private boolean answered;

    public QuestOfferScreen(QuestOfferPayload offer) {
        super(Component.literal(offer.mandatory() ? "Tutorial required"
                : offer.questIds().size() > 1 ? "Choose a quest" : "Quest offered"));
        // Ids that match no quest are dropped, and repeats are kept once, in offer order.
        List<QuestType> offered = offer.questIds().stream()
                .map(QuestType::byId)
                .flatMap(Optional::stream)
                .distinct()
                .toList();
        // An offer that resolves to nothing still shows the Tutorial Island quest, so there is
        // always a quest to display.
        this.quests = offered.isEmpty() ? List.of(QuestType.TUTORIAL_ISLAND) : offered;
        this.speaker = offer.speaker();
        this.mandatory = offer.mandatory();
    }

    public boolean matches(QuestOfferPayload offer) {
        // Compares the resolved ids with the payload's raw list, so it matches only when every
        // offered id resolved and none repeated; any other offer opens a fresh screen.
        return quests.stream().map(QuestType::id).toList().equals(offer.questIds())
                && mandatory == offer.mandatory();
    }

    @Override
    protected void init() {
        super.init();
        // Centres the panel; render repeats the same arithmetic, so both must change together.
        int left = (width - PANEL_WIDTH) / 2;
        int top = (height - PANEL_HEIGHT) / 2;
        // Arrow buttons only appear when there is more than one quest to pick from.
        if (quests.size() > 1) {
            addRenderableWidget(Button.builder(Component.literal("<"), b -> select(-1))
                    .bounds(left + 22, top + 52, 24, 20).build());
            addRenderableWidget(Button.builder(Component.literal(">"), b -> select(1))
                    .bounds(left + PANEL_WIDTH - 46, top + 52, 24, 20).build());
        }
        // Mandatory offers get one centred Yes button and no No button.
        if (mandatory) {
            addRenderableWidget(Button.builder(Component.literal("Yes"), b -> answer(true))
                    .bounds(left + 130, top + 151, 100, 22).build());
        } else {
            addRenderableWidget(Button.builder(Component.literal("Yes"), b -> answer(true))
                    .bounds(left + 70, top + 151, 96, 22).build());
            addRenderableWidget(Button.builder(Component.literal("No"), b -> answer(false))
                    .bounds(left + PANEL_WIDTH - 166, top + 151, 96, 22).build());
        }
    }

    private void select(int direction) {
        // floorMod wraps both ways: with three quests, stepping -1 from index 0 gives 2, and
        // stepping +1 from 2 gives 0.
        selectedIndex = Math.floorMod(selectedIndex + direction, quests.size());
    }

    private QuestType selectedQuest() {
        return quests.get(selectedIndex);
    }

    private void answer(boolean accept) {
        if (answered) {
            return;
        }
        answered = true;
        // The response names the quest on show when the button was pressed, together with accept
        // or decline.
        PacketDistributor.sendToServer(new QuestOfferResponsePayload(selectedQuest().id(), accept));
        if (minecraft != null) {
            // Setting no screen returns the player to the game.
            minecraft.setScreen(null);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Called through super so the vanilla background is drawn once, under the panel, because
        // the override below is empty.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (width - PANEL_WIDTH) / 2;
        int top = (height - PANEL_HEIGHT) / 2;
        int right = left + PANEL_WIDTH;
        int bottom = top + PANEL_HEIGHT;
        // A dark border 4 pixels wide, then the parchment fill on top.
        graphics.fill(left - 4, top - 4, right + 4, bottom + 4, 0xFF513921);
        graphics.fill(left, top, right, bottom, 0xFFEAD6A8);
        graphics.drawCenteredString(font, title, width / 2, top + 14, 0xFF4A321B);
        graphics.drawCenteredString(font, Component.literal(speaker + " offers:"), width / 2, top + 40, 0xFF745025);
        QuestType quest = selectedQuest();
        // Members quests get a suffix after the name.
        String questName = quest.displayName() + (quest.membersQuest() ? " [Members]" : "");
        graphics.drawCenteredString(font, Component.literal(questName), width / 2, top + 58, 0xFF3D6B2F);
        // The description wraps to the panel width less 24 pixels of margin on each side.
        graphics.drawWordWrap(font, Component.literal(quest.description()), left + 24, top + 82, PANEL_WIDTH - 48, 0xFF382718);
        // With three choices and the second showing, the prompt reads "Choice 2 of 3"; mandatory
        // offers show a red warning instead.
        graphics.drawCenteredString(font, Component.literal(mandatory
                        ? "You must accept this tutorial to continue."
                        : quests.size() > 1
                        ? "Choice " + (selectedIndex + 1) + " of " + quests.size() + " — start this quest?"
                        : "Would you like to start this quest?"),
                width / 2, top + 128, mandatory ? 0xFF9A2D20 : 0xFF5C3B18);
        // Widgets are drawn last, over the panel and text.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn once at the start of render; this keeps super.render from drawing it again.
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while the prompt is open.
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape closes only non-mandatory offers.
        return !mandatory;
    }
}
