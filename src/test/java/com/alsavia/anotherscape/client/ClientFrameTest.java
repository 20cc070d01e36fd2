/*
 * Drives the started client as its console would: actions on Launcher.player on the server side, a
 * Launcher tick to carry them across, then the frame's text read back with the look line. A test
 * that needs a mob makes it with spawnNear, and cleanUp discards that mob and closes any screen so
 * the next test starts from the plain frame.
 */
package com.alsavia.anotherscape.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import host.ClientFrame;
import host.ClientStart;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the client's frame shows, read with the console line `look` as the launcher runs it with -Dside=client. */
class ClientFrameTest {
	/**
	 * The mob spawnNear made last, kept so cleanUp can discard it; it stays null in tests that
	 * spawn none.
	 */
	private Mob spawned;

	@BeforeAll
	static void start() {
		StartedClient.start();
	}

	@AfterEach
	void cleanUp() {
		if (spawned != null) spawned.discard();
		StartedClient.closeScreens();
	}

	/**
	 * Creates the mob in the player's current level two blocks east at the player's height, adds
	 * it to that level, and records it in spawned.
	 */
	private Mob spawnNear(EntityType<? extends Mob> type) {
		spawned = type.create(Launcher.player.serverLevel());
		spawned.moveTo(Launcher.player.getX() + 2, Launcher.player.getY(), Launcher.player.getZ());
		Launcher.player.serverLevel().addFreshEntity(spawned);
		return spawned;
	}

	@Test
	void theCooksAcceptedOfferShowsItsNextStepInTheQuestTracker() {
		// Every offered quest needs Tutorial Island done, which runs in the OSRS world the project does not hold.
		CompoundTag quests = Launcher.player.getPersistentData().getCompound("AnotherscapeQuests");
		// getCompound hands back an empty tag when none is stored, so the tag is put back below to
		// make the edits stick either way; Active is cleared so no quest is running before the
		// offer.
		quests.putString("Completed", "tutorial_island");
		quests.putString("Active", "");
		Launcher.player.getPersistentData().put("AnotherscapeQuests", quests);
		Mob cook = spawnNear(OsrsGeneratedContent.COOK_LUMBRIDGE.get());
		cook.setCustomName(Component.literal("Cook"));
		Launcher.player.interactOn(cook, InteractionHand.MAIN_HAND);
		// One tick lets the server's offer reach the client before look reads the screen.
		Launcher.tick();
		assertTrue(StartedClient.line("look").contains("Screen QuestOfferScreen:"));
		StartedClient.clickButton("Yes");
		List<String> look = StartedClient.line("look");
		assertTrue(look.contains("  8,8 Cook's Assistant"));
		assertTrue(look.stream().anyMatch(line -> line.startsWith("  8,32 > Bring the Cook an egg")));
	}

	@Test
	void aPlayersHitOnANearMobShowsItsHitsplatInTheLevelAndItsXpDropOnTheHud() {
		// The spawn hub sweeps stray mobs away each second, so the hit is made in the overworld.
		ServerLevel hub = Launcher.player.serverLevel();
		Vec3 at = Launcher.player.position();
		Launcher.player.teleportTo(Launcher.server.overworld(), at.x, 70, at.z, 0, 0);
		for (int tick = 0; tick < 50; tick++) Launcher.tick();
		Mob zombie = spawnNear(EntityType.ZOMBIE);
		List<String> before = StartedClient.line("look");
		Launcher.player.attack(zombie);
		Launcher.tick();
		List<String> look = StartedClient.line("look");
		// The player goes back to the hub before any assertion, so a failed check still leaves it
		// where later tests expect it.
		Launcher.player.teleportTo(hub, at.x, at.y, at.z, 0, 0);
		// Before the hit, the lines between the header and HUD: are empty; after it, the second
		// line is a bare number, the hitsplat.
		assertEquals(List.of(), before.subList(1, before.indexOf("HUD:")));
		assertFalse(before.stream().anyMatch(line -> line.endsWith(" XP")));
		assertTrue(look.get(1).matches("  \\d+"), look.toString());
		assertTrue(look.stream().anyMatch(line -> line.matches(" +\\d+,\\d+ \\+\\d+ XP")));
	}

	@Test
	void loggingOutClearsTheSkillsTheServerSynced() {
		StartedClient.line("key R");
		StartedClient.clickButton("Library");
		StartedClient.clickButton("Skills Book");
		assertEquals(1, SkillsBookClient.syncedEarnedLevel("attack"));
		ClientFrame.leave();
		int afterLeaving = SkillsBookClient.syncedEarnedLevel("attack");
		// Rejoining before the assertion keeps a joined client for later tests even when the
		// synced level was not cleared.
		ClientStart.join(Launcher.player);
		assertEquals(0, afterLeaving);
	}
}
