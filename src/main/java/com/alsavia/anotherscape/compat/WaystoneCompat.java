/*
 * Recognises Waystones items either by the waystones item tag or by whether the item places a
 * waystone block. It also checks whether the entity behind a collision context holds such a block
 * item in either hand.
 */
package com.alsavia.anotherscape.compat;

import net.blay09.mods.waystones.block.WaystoneBlockBase;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.shapes.EntityCollisionContext;

/** Waystones item checks. */
public final class WaystoneCompat {
	/**
	 * isRegularWaystone tests tag membership only, so tagged items that are not block items still
	 * match.
	 */
	public static final TagKey<Item> WAYSTONES = TagKey.create(Registries.ITEM,
			ResourceLocation.fromNamespaceAndPath("waystones", "waystones"));

	private WaystoneCompat() {
	}

	public static boolean isRegularWaystone(final ItemStack stack) {
		return stack.is(WAYSTONES);
	}

	public static boolean isPlaceableWaystone(final ItemStack stack) {
		return stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof WaystoneBlockBase;
	}

	/**
	 * Non-player entities, and contexts with no entity, give false because the instanceof check
	 * fails.
	 */
	public static boolean isHoldingWaystone(final EntityCollisionContext context) {
		final Entity entity = context.getEntity();
		return entity instanceof Player player
				&& (isPlaceableWaystone(player.getMainHandItem()) || isPlaceableWaystone(player.getOffhandItem()));
	}
}
