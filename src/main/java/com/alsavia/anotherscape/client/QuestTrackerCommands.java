/*
 * Registers the client-only /quests and /guide commands and keeps one on/off flag for the quest
 * tracker HUD. The flag is read from a text file in the config directory when the class loads,
 * written back on every change, and sent to the server in a preference payload. A client tick
 * handler sends that payload once per local player instance. Each change clears the remembered
 * player so the next tick sends the new value. The /guide branches and /quests open only open the
 * journal screen on a chosen view.
 */
package com.alsavia.anotherscape.client;

import com.mojang.brigadier.CommandDispatcher;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.quest.QuestHelperPreferencePayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class QuestTrackerCommands {
    private static final Path SETTINGS_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("anotherscape-quest-tracker.txt");

    /**
     * Static fields initialize in textual order, so this runs after SETTINGS_FILE is set; moving
     * it above that field would make loadVisibility read a null path.
     */
    private static boolean visible = loadVisibility();
    /**
     * Player the current flag was last sent for; null means the next tick with a connected player
     * and an open channel sends it again.
     */
    private static LocalPlayer syncedPlayer;

    private QuestTrackerCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Bare /quests only reports the state; toggle, hide, show and reactivate all go through
        // setVisible, with reactivate acting the same as show.
        dispatcher.register(Commands.literal("quests")
                .executes(context -> showStatus(context.getSource()))
                .then(Commands.literal("open").executes(context -> openGuide(QuestJournalScreen.View.QUESTS)))
                .then(Commands.literal("toggle").executes(context -> setVisible(context.getSource(), !visible)))
                .then(Commands.literal("hide").executes(context -> setVisible(context.getSource(), false)))
                .then(Commands.literal("show").executes(context -> setVisible(context.getSource(), true)))
                .then(Commands.literal("reactivate").executes(context -> setVisible(context.getSource(), true))));
        dispatcher.register(Commands.literal("guide")
                .executes(context -> openGuide(QuestJournalScreen.View.PATH))
                .then(Commands.literal("path").executes(context -> openGuide(QuestJournalScreen.View.PATH)))
                .then(Commands.literal("quests").executes(context -> openGuide(QuestJournalScreen.View.QUESTS)))
                .then(Commands.literal("help").executes(context -> openGuide(QuestJournalScreen.View.HELP))));
    }

    public static boolean isVisible() {
        return visible;
    }

    /**
     * Flips and saves the flag without any chat message, unlike the command branches.
     */
    public static void toggle() {
        setVisible(!visible);
    }

    private static void setVisible(boolean newValue) {
        visible = newValue;
        saveVisibility();
        syncedPlayer = null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            syncedPlayer = null;
        } else if (player != syncedPlayer && player.connection.hasChannel(QuestHelperPreferencePayload.TYPE)) {
            PacketDistributor.sendToServer(new QuestHelperPreferencePayload(visible));
            syncedPlayer = player;
        }
    }

    private static int showStatus(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Quest tracker is " + (visible ? "visible" : "hidden")
                + ". Use /quests toggle, /quests hide or /quests show.").withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    private static int setVisible(CommandSourceStack source, boolean newValue) {
        setVisible(newValue);
        source.sendSuccess(() -> Component.literal(newValue
                ? "Quest helper enabled."
                : "Quest helper disabled. Your quest progress is still active.")
                .withStyle(newValue ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
        return 1;
    }

    private static int openGuide(QuestJournalScreen.View view) {
        QuestClient.open(view);
        return 1;
    }

    private static boolean loadVisibility() {
        if (!Files.isRegularFile(SETTINGS_FILE)) {
            return true;
        }
        try {
            // Only the text false, in any case and with surrounding whitespace ignored, hides the
            // tracker; an empty file or any other content, such as no, reads as visible.
            return !"false".equalsIgnoreCase(Files.readString(SETTINGS_FILE).trim());
        } catch (IOException exception) {
            AnotherScape.LOGGER.warn("Could not read quest tracker visibility from {}", SETTINGS_FILE, exception);
            // A read error falls back to visible, the same default as a missing file.
            return true;
        }
    }

    private static void saveVisibility() {
        try {
            // Creates the config directory if it is absent; a failed write is only logged, so the
            // in-memory flag still changes for this session.
            Files.createDirectories(SETTINGS_FILE.getParent());
            Files.writeString(SETTINGS_FILE, Boolean.toString(visible));
        } catch (IOException exception) {
            AnotherScape.LOGGER.warn("Could not save quest tracker visibility to {}", SETTINGS_FILE, exception);
        }
    }
}
