/*
 * Casts the eye of ayak spell at one giant rat, with a second rat 1.2 blocks to its side, and
 * checks that both lost health. The player stands three blocks north, facing south and looking
 * down. Runes are added, the item is used and held for eight ticks, then released. Five more ticks
 * give the spell time to land.
 */
package com.alsavia.anotherscape.combat;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.combat.RangedAndMagicWeaponsTest.rat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.magic.RuneType;
import host.Launcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A spell whose impact explodes, as the host's explosion hurts what stands near it. */
class SpellExplosionTest {
	@Test
	void theEyeOfAyaksSpellHurtsAMobBesideItsImpact() {
		ServerPlayer player = join("Blaster");
		ServerLevel level = player.getServer().overworld();
		player.teleportTo(level, 440.5, 70, 400.5, 0, 20);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "eye_of_ayak"))));
		player.getInventory().add(new ItemStack(RuneType.MIND.item(), 1));
		player.getInventory().add(new ItemStack(RuneType.COSMIC.item(), 2));
		player.getInventory().add(new ItemStack(RuneType.ASTRAL.item(), 2));
		// The second rat sits 1.2 blocks east of the target, off the line of flight, so its damage
		// shows the impact reaching past the target.
		Mob target = rat(level, 440.5, 403.5), beside = rat(level, 441.7, 403.5);
		// The spell is cast on release below, so the use itself has to report CONSUME, which
		// starts the charge.
		assertEquals(InteractionResult.CONSUME, player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND));
		for (int tick = 0; tick < 8; tick++) Launcher.tick();
		player.releaseUsingItem();
		for (int tick = 0; tick < 5; tick++) Launcher.tick();
		assertTrue(target.getHealth() < target.getMaxHealth());
		assertTrue(beside.getHealth() < beside.getMaxHealth());
	}
}
