/*
 * Registers the /sb chat command. With no argument it tells the player their active spellbook, and
 * with a spellbook id it selects that book through SkillProgress. Both paths reject sources that
 * are not players.
 */
package com.alsavia.anotherscape.magic;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.alsavia.anotherscape.skill.SkillProgress;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class SpellbookCommand {
    private SpellbookCommand() {
    }

    /**
     * Must be registered on the event bus that fires RegisterCommandsEvent, or the command never
     * exists.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(command());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> command() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("sb")
                .executes(context -> showCurrent(context.getSource()));
        // Adds one sub-literal per SpellBookType id, e.g. /sb arceuus, so a new book gains a
        // subcommand automatically.
        for (SpellBookType book : SpellBookType.values()) {
            root.then(Commands.literal(book.id())
                    .executes(context -> equip(context.getSource(), book)));
        }
        return root;
    }

    private static int showCurrent(CommandSourceStack source) {
        try {
            // getPlayerOrException throws CommandSyntaxException for a non-player source such as
            // the console, which lands in the catch below.
            ServerPlayer player = source.getPlayerOrException();
            SpellBookType current = SkillProgress.activeSpellBook(player);
            player.sendSystemMessage(Component.literal(
                            "Equipped spellbook: " + current.displayName()
                                    + ". Use the Combat Spellbook tabs or /sb <normal|ancient|arceuus|lunar> to change it.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // Returning 1 reports success to Brigadier, and 0 marks failure.
            return 1;
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal("Only a player can change spellbooks."));
            return 0;
        }
    }

    private static int equip(CommandSourceStack source, SpellBookType book) {
        try {
            // No message is sent from here on success.
            SkillProgress.selectSpellBook(source.getPlayerOrException(), book);
            return 1;
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal("Only a player can change spellbooks."));
            return 0;
        }
    }
}
