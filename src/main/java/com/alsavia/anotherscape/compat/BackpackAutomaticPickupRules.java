/*
 * Filters which dropped items a backpack may auto-collect, and which stacks must stay out of
 * backpack storage. canTake applies the player's group-ironman, player-owned-house and skill-cape
 * pickup gates on the server side, while mustBypassBackpackStorage flags stacks by item type,
 * skill-cape status or a custom-data marker.
 */
package com.alsavia.anotherscape.compat;

import com.alsavia.anotherscape.item.CoinItem;
import com.alsavia.anotherscape.item.DawnbringerItem;
import com.alsavia.anotherscape.player.GroupIronmanDropRules;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.skill.SkillCapeAccessEvents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Decides which dropped items a backpack may auto-collect and which must skip backpack storage. */
public final class BackpackAutomaticPickupRules {
	/**
	 * Custom-data key; a stack whose string value under this key is non-empty is kept out of
	 * backpack storage.
	 */
	private static final String SKILLING_BOSS_ITEM = "AnotherscapeSkillingBossItem";

	private BackpackAutomaticPickupRules() {
	}

	/**
	 * A null collector never takes anything, and a non-server player is always allowed, so the
	 * gates run only on the server. Creative mode skips only the group-ironman check; the house
	 * and skill-cape checks still apply.
	 */
	public static boolean canTake(final Player collector, final ItemEntity item) {
		if (collector == null) {
			return false;
		}
		if (collector instanceof ServerPlayer player) {
			return (player.isCreative() || GroupIronmanDropRules.canPickup(player, item))
					&& PlayerOwnedHouseSystem.canPickupItem(player, item)
					&& SkillCapeAccessEvents.canPickup(player, item);
		}
		return true;
	}

	public static boolean mustBypassBackpackStorage(final ItemEntity item) {
		final ItemStack stack = item.getItem();
		return stack.getItem() instanceof CoinItem
				|| stack.getItem() instanceof DawnbringerItem
				|| SkillCapeAccessEvents.isSkillCape(stack)
				|| !stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
						.getString(SKILLING_BOSS_ITEM).isEmpty();
	}
}
