/*
 * Checks the inventory screen: opened with the e key, it describes active effects beside itself
 * while the HUD stops listing them, and a hovered rune shows its tier and Runecrafting level in
 * the tooltip. Each test starts the client itself, and cleanUp clears effects and closes screens.
 */
package com.alsavia.anotherscape.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModItems;
import host.ClientFrame;
import host.Launcher;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The inventory key's screen, with the effects the HUD's panel showed drawn beside it instead, and the hovered stack's tooltip. */
class InventoryScreenTest {
	@AfterEach
	void cleanUp() {
		Launcher.player.removeAllEffects();
		StartedClient.closeScreens();
	}

	@Test
	void theInventoryKeyOpensTheInventoryWithTheEffectsDescribedBesideIt() {
		StartedClient.start();
		// 2400 ticks keeps the effect on through the test; the tick carries it to the client's
		// HUD, which lists it by its translation key.
		Launcher.player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 2400));
		Launcher.tick();
		assertTrue(StartedClient.line("look").stream().anyMatch(line -> line.endsWith(" effect.minecraft.fire_resistance")));
		assertTrue(StartedClient.line("key e").contains("Open screen: InventoryScreen"));
		List<String> shown = StartedClient.line("look");
		// Lines before HUD: belong to the open screen and the rest to the HUD, so the split tells
		// where each effect line is drawn.
		int hud = shown.indexOf("HUD:");
		assertTrue(shown.subList(0, hud).stream().anyMatch(line -> line.endsWith(" Immune to fire and lava damage")));
		assertTrue(shown.subList(hud, shown.size()).stream().noneMatch(line -> line.endsWith(" effect.minecraft.fire_resistance")));
		assertEquals(List.of("Screen closed"), StartedClient.line("key e"));
	}

	@Test
	void hoveringARuneInTheInventoryShowsItsTierAndTheRunecraftingLevelItNeeds() {
		StartedClient.start();
		Launcher.player.getInventory().setItem(0, new ItemStack(ModItems.AIR_RUNE.get()));
		StartedClient.line("key e");
		InventoryScreen screen = (InventoryScreen) Minecraft.getInstance().screen;
		Slot rune = screen.getMenu().slots.stream().filter(slot -> slot.getItem().is(ModItems.AIR_RUNE.get())).findFirst().orElseThrow();
		// Slot x and y are relative to the screen's left and top; adding 8 aims at the middle of
		// the 16-pixel slot.
		ClientFrame.moveMouse(screen.getGuiLeft() + rune.x + 8, screen.getGuiTop() + rune.y + 8);
		try {
			Launcher.tick();
			List<String> shown = StartedClient.line("look");
			assertTrue(shown.stream().anyMatch(line -> line.matches(" +\\d+,\\d+ Rune Tier: .+")));
			assertTrue(shown.stream().anyMatch(line -> line.matches(" +\\d+,\\d+ Crafting: Runecrafting level \\d+")));
		} finally {
			// Moving the pointer away and emptying slot 0 in finally keeps the tooltip and the
			// rune out of later tests.
			ClientFrame.moveMouse(0, 0);
			Launcher.player.getInventory().setItem(0, ItemStack.EMPTY);
		}
	}
}
