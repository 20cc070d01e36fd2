/*
 * Connects item stacks and players to the rune table. It resolves a stack's registry key into a
 * rune, compares the player's Runecrafting level with the rune's requirement, and replaces a
 * crafting result with an empty stack when the player is not high enough.
 */
package com.alsavia.anotherscape.skill;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class RunecraftingRules {
    private RunecraftingRules() {}

    public static Optional<RunecraftingProgression.Rune> rune(ItemStack stack) {
        return RunecraftingProgression.forItem(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    public static boolean checkLevel(Player player, RunecraftingProgression.Rune rune) {
        // When the level is too low, the requirement text is shown in red on the action bar (the
        // true flag), and the method reports failure.
        if (rune.unlockedAt(SkillProgress.level(player, "runecrafting"))) return true;
        player.displayClientMessage(Component.literal(rune.requirementMessage()).withStyle(ChatFormatting.RED), true);
        return false;
    }

    public static ItemStack craftingResult(Player player, ItemStack result) {
        // Returns EMPTY only when the result is a rune that the player cannot craft yet.
        // checkLevel runs inside the filter, so the warning message is sent as a side effect of
        // this call.
        return rune(result).filter(rune -> !checkLevel(player, rune)).isPresent() ? ItemStack.EMPTY : result;
    }

    public static boolean canAutomate(ItemStack result) {
        // Uses level 1 as the test, so among runes only air (level 1) passes; items that are not
        // runes always pass.
        return rune(result).map(rune -> rune.unlockedAt(1)).orElse(true);
    }
}
