/*
 * An item holding one runic enchantment at a fixed level, applied to whatever the player holds in
 * the other hand. The constructor clamps the level to the type's range. On the server, use hands
 * book, target, type and level to RunicEnchantingLogic.applyBook and reports consume or fail from
 * its result. The tooltip shows the leveled name, the description lines and a usage hint.
 */
package com.alsavia.anotherscape.enchanting;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class RunicEnchantmentBookItem extends Item {
	private final RunicEnchantmentType enchantment;
	private final int level;

	public RunicEnchantmentBookItem(RunicEnchantmentType enchantment, Properties properties) {
		// Books built without a level hold level 1.
		this(enchantment, 1, properties);
	}

	public RunicEnchantmentBookItem(RunicEnchantmentType enchantment, int level, Properties properties) {
		super(properties);
		this.enchantment = enchantment;
		// Clamps into 1..maxLevel: with maxLevel 3, a level of 5 becomes 3 and 0 becomes 1. If
		// maxLevel were below 1, the outer max still yields 1.
		this.level = Math.max(1, Math.min(enchantment.maxLevel(), level));
	}

	public RunicEnchantmentType enchantment() {
		return this.enchantment;
	}

	public int enchantmentLevel() {
		return this.level;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack book = player.getItemInHand(hand);
		// The client reports success without acting; only the server calls applyBook.
		if (level.isClientSide()) {
			return InteractionResultHolder.success(book);
		}

		// The target is the stack in the opposite hand: a main-hand book targets the off hand, and
		// an off-hand book targets the main hand.
		ItemStack target = player.getItemInHand(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
		boolean applied = RunicEnchantingLogic.applyBook(player, book, target, this.enchantment, this.level);
		// Whether the book is used up is left to applyBook; this line only maps its boolean to
		// consume or fail.
		return applied ? InteractionResultHolder.consume(book) : InteractionResultHolder.fail(book);
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.literal(this.enchantment.displayName(this.level)).withStyle(ChatFormatting.AQUA));
		for (String line : this.enchantment.descriptionLines()) {
			tooltip.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
		}
		tooltip.add(Component.literal("Use in an anvil or with a target item in the other hand.").withStyle(ChatFormatting.DARK_GRAY));
	}
}
