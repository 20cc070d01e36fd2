package com.alsavia.anotherscape.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The inventory key's screen, with the effects the HUD's panel showed drawn beside it instead. */
class InventoryScreenTest {
	@AfterEach
	void cleanUp() {
		Launcher.player.removeAllEffects();
		StartedClient.closeScreens();
	}

	@Test
	void theInventoryKeyOpensTheInventoryWithTheEffectsDescribedBesideIt() {
		StartedClient.start();
		Launcher.player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 2400));
		Launcher.tick();
		assertTrue(StartedClient.line("look").stream().anyMatch(line -> line.endsWith(" effect.minecraft.fire_resistance")));
		assertTrue(StartedClient.line("key e").contains("Open screen: InventoryScreen"));
		List<String> shown = StartedClient.line("look");
		int hud = shown.indexOf("HUD:");
		assertTrue(shown.subList(0, hud).stream().anyMatch(line -> line.endsWith(" Immune to fire and lava damage")));
		assertTrue(shown.subList(hud, shown.size()).stream().noneMatch(line -> line.endsWith(" effect.minecraft.fire_resistance")));
		assertEquals(List.of("Screen closed"), StartedClient.line("key e"));
	}
}
