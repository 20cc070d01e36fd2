package com.alsavia.anotherscape.item;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.prayer.PrayerData;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import org.junit.jupiter.api.Test;

/** Food and potions as a player uses them: a right-click starts eating or drinking, and the server's ticks finish it. */
class EatingAndDrinkingTest {
	/**
	 * Static so every test's player gets a distinct name.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Eater" + PLAYERS.incrementAndGet());

	/** Right-clicks with the stack in the main hand, then lets the server tick for as long as it takes to eat or drink. */
	private void useFor32Ticks(ItemStack stack) {
		player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		assertEquals(InteractionResult.CONSUME, player.gameMode.useItem(player, player.serverLevel(), stack, InteractionHand.MAIN_HAND));
		for (int tick = 0; tick < 32; tick++) Launcher.tick();
	}

	@Test
	void eatingALobsterFeedsThePlayer() {
		// The food level starts at 6 and must end at 19, so one lobster adds 13. One of the two
		// lobsters is eaten.
		player.getFoodData().setFoodLevel(6);
		useFor32Ticks(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "lobster")), 2));
		assertEquals(19, player.getFoodData().getFoodLevel());
		assertEquals(1, player.getMainHandItem().getCount());
	}

	@Test
	void aPrayerPotionRestoresPrayerPointsAndLeavesABottle() {
		// All points are drained first, so any positive total afterwards can only come from the
		// potion. Drinking it must leave a glass bottle in the hand.
		PrayerData.drainPoints(player, PrayerData.points(player));
		useFor32Ticks(PotionContents.createItemStack(Items.POTION, HerbloreContent.PRAYER_POTION));
		assertTrue(PrayerData.points(player) > 0);
		assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE));
	}

	@Test
	void aSerpentineHelmKeepsAPoisonPotionsPoisonOff() {
		// With the helm on the head, drinking a vanilla poison potion must leave the player
		// without the poison effect.
		player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "serpentine_helm"))));
		useFor32Ticks(PotionContents.createItemStack(Items.POTION, Potions.POISON));
		assertFalse(player.hasEffect(MobEffects.POISON));
	}
}
