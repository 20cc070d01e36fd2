/*
 * Lets players bottle and reclaim Minecraft experience by intercepting item right-clicks.
 * Sneak-using a glass bottle calls storeLevel, which removes up to one level of points and writes
 * the amount into a custom-data tag on a new experience bottle. Using such a bottle calls reclaim,
 * which adds the amount back and returns a glass bottle. Both paths convert between levels and
 * total points, and both check inventory room before changing anything.
 */
package com.alsavia.anotherscape.experience;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class ExperienceBottleStorage {
	private static final String STORED_XP = "AnotherScapeStoredExperience";

	private ExperienceBottleStorage() {}

	public static int storedExperience(ItemStack stack) {
		if (!stack.is(Items.EXPERIENCE_BOTTLE)) {
			return 0;
		}

		// A missing key reads as 0 and negatives clamp to 0, so plain experience bottles count as
		// empty and keep their normal throw.
		return Math.max(0, stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag()
				.getInt(STORED_XP));
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onUseBottle(PlayerInteractEvent.RightClickItem event) {
		ItemStack stack = event.getItemStack();
		int stored = storedExperience(stack);
		boolean filling = stack.is(Items.GLASS_BOTTLE) && event.getEntity().isShiftKeyDown();
		// Anything other than a sneaking glass-bottle use or a filled bottle returns here, leaving
		// the event to vanilla.
		if (!filling && stored == 0) {
			return;
		}

		// Cancel the vanilla use so the bottle is neither thrown nor filled with water.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
		// Cancelling happens on both sides, but only a non-spectator server player goes on to
		// change XP or items.
		if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
			return;
		}

		// Sneaking with a filled bottle only shows a hint, so it is never emptied by accident.
		if (stored > 0 && player.isShiftKeyDown()) {
			message(player, "Release sneak and right-click to reclaim the stored XP.");
		} else if (filling) {
			storeLevel(player, event.getHand());
		} else {
			reclaim(player, event.getHand(), stored);
		}
	}

	private static void storeLevel(ServerPlayer player, InteractionHand hand) {
		int available = currentExperience(player);
		if (available == 0) {
			message(player, "You need Minecraft XP to fill a bottle.");
			return;
		}
		// currentExperience returns Integer.MAX_VALUE whenever the true total reaches the cap, so
		// the exact amount is unknown.
		if (available == Integer.MAX_VALUE) {
			message(player, "Your XP is above the bottle storage limit.");
			return;
		}

		int remaining = 0;
		// The player keeps the points of one level lower plus their progress fraction applied to
		// that level; e.g. level 5 with no progress holds 55, keeps 40 and stores 15. At level 0
		// everything is stored.
		if (player.experienceLevel > 0) {
			int lowerLevel = player.experienceLevel - 1;
			int nextLevelCost = (int) (experienceAtLevel(lowerLevel + 1) - experienceAtLevel(lowerLevel));
			int progress = Math.min(nextLevelCost - 1, Math.round(player.experienceProgress * nextLevelCost));
			remaining = (int) experienceAtLevel(lowerLevel) + Math.max(0, progress);
		}

		int amount = available - remaining;
		ItemStack filled = new ItemStack(Items.EXPERIENCE_BOTTLE);
		CustomData.update(DataComponents.CUSTOM_DATA, filled, tag -> tag.putInt(STORED_XP, amount));
		filled.set(DataComponents.ITEM_NAME, Component.literal("Stored XP Bottle"));
		// Checked before setExperience so a full inventory leaves XP and items untouched.
		if (!hasRoomForResult(player, hand, filled)) {
			message(player, "Make room in your inventory for the filled XP bottle.");
			return;
		}

		setExperience(player, remaining);
		replaceOneBottle(player, hand, filled);
		finish(player, hand, "Stored " + amount + " Minecraft XP.");
	}

	private static void reclaim(ServerPlayer player, InteractionHand hand, int amount) {
		// Summing as long catches an int overflow before anything changes.
		long restored = (long) currentExperience(player) + amount;
		if (restored > Integer.MAX_VALUE) {
			message(player, "You cannot hold that much Minecraft XP yet.");
			return;
		}

		ItemStack empty = new ItemStack(Items.GLASS_BOTTLE);
		if (!hasRoomForResult(player, hand, empty)) {
			message(player, "Make room in your inventory for the empty glass bottle.");
			return;
		}

		replaceOneBottle(player, hand, empty);
		setExperience(player, (int) restored);
		finish(player, hand, "Reclaimed " + amount + " Minecraft XP.");
	}

	public static int currentExperience(Player player) {
		long base = experienceAtLevel(player.experienceLevel);
		if (base >= Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}

		return (int) Math.min(
				Integer.MAX_VALUE,
				base + Math.max(0, Math.round(player.experienceProgress * player.getXpNeededForNextLevel()))
		);
	}

	/**
	 * Total points needed to reach a level from zero, using one quadratic for levels up to 16,
	 * another for 17 to 31 and a third above; e.g. level 5 gives 25 + 30 = 55. Negative levels
	 * count as 0.
	 */
	private static long experienceAtLevel(int level) {
		double value = Math.max(0, level);
		if (level <= 16) {
			return (long) (value * value + 6.0D * value);
		}
		if (level <= 31) {
			return (long) ((5.0D * value * value - 81.0D * value + 720.0D) / 2.0D);
		}
		return (long) ((9.0D * value * value - 325.0D * value + 4440.0D) / 2.0D);
	}

	private static void setExperience(ServerPlayer player, int total) {
		int low = 0;
		// Binary search for the highest level whose cost fits total; each piece of
		// experienceAtLevel is at least level squared, so sqrt(total) + 1 is always too high. E.g.
		// total 48 ends at level 4 (40 points) with 8 left over.
		int high = (int) Math.sqrt(total) + 1;
		while (low + 1 < high) {
			int middle = (low + high) / 2;
			if (experienceAtLevel(middle) <= total) {
				low = middle;
			} else {
				high = middle;
			}
		}

		player.setExperienceLevels(low);
		player.setExperiencePoints((int) (total - experienceAtLevel(low)));
		player.totalExperience = total;
	}

	private static boolean hasRoomForResult(ServerPlayer player, InteractionHand hand, ItemStack result) {
		// A lone held bottle is swapped in place, so only larger stacks need a free slot or a
		// stack that accepts the result.
		return player.getItemInHand(hand).getCount() == 1
				|| player.getInventory().getFreeSlot() >= 0
				|| player.getInventory().getSlotWithRemainingSpace(result) >= 0;
	}

	private static void replaceOneBottle(ServerPlayer player, InteractionHand hand, ItemStack result) {
		ItemStack held = player.getItemInHand(hand);
		if (held.getCount() == 1) {
			player.setItemInHand(hand, result);
		} else {
			held.shrink(1);
			player.getInventory().add(result);
		}
		player.getInventory().setChanged();
	}

	private static void finish(ServerPlayer player, InteractionHand hand, String text) {
		player.swing(hand, true);
		// A null player argument plays the sound for everyone nearby, including this player.
		player.serverLevel().playSound(
				null,
				player.blockPosition(),
				SoundEvents.BOTTLE_FILL,
				SoundSource.PLAYERS,
				0.7F,
				1.1F
		);
		message(player, text);
	}

	private static void message(ServerPlayer player, String text) {
		// The true flag shows the text on the action bar instead of in chat.
		player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.AQUA), true);
	}
}
