/*
 * Presses the mod's keys through StartedClient with no screen open and checks the result on the
 * server's player, the HUD, an opened screen or a message. The client starts once for the class;
 * after each test screens close and the inventory is cleared.
 */
package com.alsavia.anotherscape.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.emote.PlayerEmoteRequestPayload;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.prayer.PrayerType;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import host.ClientStart;
import host.Launcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's key mappings pressed with no screen open, with -Dside=client: what each opens, or what reaches the server. */
class KeyMappingsTest {
	@BeforeAll
	static void start() {
		StartedClient.start();
	}

	@AfterEach
	void cleanUp() {
		StartedClient.closeScreens();
		Launcher.player.getInventory().clearContent();
	}

	@Test
	void theProtectFromMeleeKeyTurnsThatPrayerOn() {
		// Adds the experience for level 43 so the player's Prayer level is at least 43 before C is
		// pressed.
		SkillProgress.addExperience(Launcher.player, "prayer", SkillsBookData.experienceForLevel(43));
		StartedClient.line("key C");
		try {
			assertTrue(PrayerData.isActive(Launcher.player, PrayerType.PROTECT_FROM_MELEE));
		} finally {
			// C is pressed again in finally to undo the first press even when the check fails.
			StartedClient.line("key C");
		}
	}

	@Test
	void theSpecialAttackKeyArmsTheHeldDaggerOnTheHud() {
		Launcher.player.getInventory().setItem(0, new ItemStack(StartedClient.item("dragon_dagger")));
		StartedClient.line("key K");
		try {
			// A tick carries the armed state to the HUD before look reads it; K is pressed again
			// afterwards to disarm.
			Launcher.tick();
			assertTrue(StartedClient.line("look").stream().anyMatch(shown -> shown.endsWith(" Special attack armed • 100%")));
		} finally {
			StartedClient.line("key K");
		}
	}

	@Test
	void theEmoteWheelKeyOpensTheWheel() {
		StartedClient.line("key G");
		assertTrue(StartedClient.screenDraws("EmoteWheelScreen", "Choose an emote"));
	}

	@Test
	void theWorldMapKeyOpensTheOsrsWorldMap() {
		StartedClient.line("key M");
		assertTrue(StartedClient.screenDraws("OsrsWorldMapScreen", "OSRS World Map"));
	}

	@Test
	void theNearbyEmoteKeyJoinsTheDanceOfAPlayerBeside() {
		ServerPlayer other = Launcher.join("Neighbour");
		try {
			// The neighbour stands three blocks east, and a tick lets the client learn of it
			// before the dance starts.
			other.teleportTo(Launcher.player.serverLevel(), Launcher.player.getX() + 3, Launcher.player.getY(), Launcher.player.getZ(), 0, 0);
			Launcher.tick();
			// The neighbour's own client asks to dance, as its emote wheel does.
			ClientStart.handle(new PlayerEmoteRequestPayload("party_dance", false, false), PayloadRegistrar.Direction.TO_SERVER, other);
			StartedClient.line("key H");
			// lastTold is the client's latest message, which must name the player it synced with.
			String told = StartedClient.lastTold();
			assertTrue(told.startsWith("Synced with ") && told.endsWith("Neighbour."), told);
		} finally {
			// Removing the neighbour in finally keeps later tests to one player.
			Launcher.server.getPlayerList().remove(other);
		}
	}
}
