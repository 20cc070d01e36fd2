/*
 * Holds the client's copy of the quest state sent by the server in static fields, and opens the
 * journal and offer screens. accept replaces the whole state at once and refreshes an open
 * journal. The read methods return defaults before any state has arrived.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.quest.QuestOfferPayload;
import com.alsavia.anotherscape.quest.QuestStatePayload;
import com.alsavia.anotherscape.quest.QuestType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

public final class QuestClient {
    private QuestClient() {
    }

    public static void accept(QuestStatePayload payload) {
        activeQuest = payload.activeQuest();
        // Stored as unmodifiable copies, so later changes to the payload's collections don't reach
        // this state.
        completed = Set.copyOf(payload.completed());
        activeProgress = List.copyOf(new ArrayList<>(payload.activeProgress()));
        // An open journal is refreshed in place, so it shows the new state without reopening.
        if (Minecraft.getInstance().screen instanceof QuestJournalScreen screen) {
            screen.applyServerState();
        }
    }

    public static void open() {
        open(QuestJournalScreen.View.PATH);
    }

    public static void open(QuestJournalScreen.View view) {
        Minecraft.getInstance().setScreen(new QuestJournalScreen(view));
    }

    /** Opens the quest-offer prompt for an offer payload, unless the same offer is already showing. */
    public static void offer(QuestOfferPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof QuestOfferScreen screen && screen.matches(payload)) {
            return; // a repeated offer must not reset the current selection back to quest zero
        }
        minecraft.setScreen(new QuestOfferScreen(payload));
    }

    public static QuestType active() {
        // Returns null when the active id matches no quest, such as the empty id held before the
        // first sync.
        return QuestType.byId(activeQuest).orElse(null);
    }

    public static boolean completed(QuestType quest) {
        return quest != null && completed.contains(quest.id());
    }

    public static int progress(int objectiveIndex) {
        // Indices outside the progress list give 0, and negative stored values read as 0.
        return objectiveIndex >= 0 && objectiveIndex < activeProgress.size()
                ? Math.max(0, activeProgress.get(objectiveIndex)) : 0;
    }

    private static String activeQuest = "";
    private static Set<String> completed = Set.of();
    private static List<Integer> activeProgress = List.of();
}
