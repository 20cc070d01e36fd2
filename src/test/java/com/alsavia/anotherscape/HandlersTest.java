/*
 * Drives a started host through game events for a freshly joined player and checks what the
 * project's handlers did in response: login items, death, bone burying, hub protection, prayer
 * drain and duels. Each test acts through the host, by hurting, using items, ticking or
 * disconnecting. It then reads the outcome back from command output via run, from the project's
 * data classes, or from the player object itself. A test that needs a second player joins another
 * under the same counter, so every name in the class is distinct.
 */
package com.alsavia.anotherscape;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.StartedHost.run;
import static com.alsavia.anotherscape.StartedHost.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.prayer.PrayerType;
import com.alsavia.anotherscape.prayer.TogglePrayerPayload;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.WorldSpawnPvpProtection;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The game events that the project's handlers listen for, as the host posts them when its players act. */
class HandlersTest {
	/**
	 * JUnit builds a new instance for each test method, so this counter is static to keep joined
	 * names (Evt1, Evt2, ...) from repeating across tests.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	/**
	 * Joined while JUnit constructs the instance, so each test starts with a player that has
	 * already gone through the host's login.
	 */
	private final ServerPlayer player = join("Evt" + PLAYERS.incrementAndGet());

	@Test
	void loginRecordsTheJoinAndHandsOutTheTeleportBook() {
		// Walks every slot of the whole inventory by index, not just the hotbar, and passes if any
		// one of them holds a written book.
		assertTrue(IntStream.range(0, player.getInventory().getContainerSize()).mapToObj(player.getInventory()::getItem)
				.anyMatch(stack -> stack.is(Items.WRITTEN_BOOK)));
		// The output of the "joins 1" command must name this player, which shows the login was
		// recorded.
		assertTrue(run(player, "joins 1").contains(player.getGameProfile().getName()));
	}

	@Test
	void aDeathLeavesTheCarriedCoinsKeepsTheBankedOnesAndTheSkillsAndCostsTheHardcoreStatus() {
		// Coins are put in both places, so the death can be shown to clear the carried ones and
		// keep the banked ones.
		CoinPouchData.addCarried(player, 80);
		CoinPouchData.deposit(player, 30);
		SkillProgress.addExperience(player, "mining", 500);
		assertTrue(run(player, "account").contains("Hardcore Ironman"));
		// 1000 generic damage is far above a player's health, so this kills the player.
		player.hurt(player.damageSources().generic(), 1000);
		run(player, "respawn");
		// Respawning puts a new ServerPlayer on the connection, so later reads must use it;
		// comparing its mining experience with the old object's shows skills were carried over.
		ServerPlayer respawned = player.connection.player;
		assertEquals(0, CoinPouchData.carried(respawned));
		assertEquals(30, CoinPouchData.banked(respawned));
		assertEquals(SkillProgress.experience(player, "mining"), SkillProgress.experience(respawned, "mining"));
		// The supplier prints the real account text only when the assertion fails.
		assertTrue(run(respawned, "account").contains("Account: Ironman"), () -> run(respawned, "account"));
	}

	@Test
	void aMainsFirstDeathTakesTheRedHeart() {
		// Leaving ironman is what makes the account report an active red heart; one death must
		// then take it away.
		run(player, "deiron confirm");
		assertTrue(run(player, "account").contains("red heart is active"));
		player.hurt(player.damageSources().generic(), 1000);
		run(player, "respawn");
		ServerPlayer respawned = player.connection.player;
		assertFalse(run(respawned, "account").contains("red heart is active"), () -> run(respawned, "account"));
	}

	@Test
	void buryingABoneTrainsPrayer() {
		// Three bones in hand, so burying exactly one leaves a count of 2.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE, 3));
		long before = SkillProgress.experience(player, "prayer");
		// Goes through the host's item-use path, as a right-click in the air would.
		player.gameMode.useItem(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
		assertEquals(2, player.getMainHandItem().getCount());
		assertTrue(SkillProgress.experience(player, "prayer") > before);
	}

	@Test
	void playersCannotAttackEachOtherInTheSpawnHub() {
		ServerPlayer other = join("Evt" + PLAYERS.incrementAndGet());
		ServerLevel hub = player.getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
		// Both players stand in the hub one block apart, well within reach.
		player.teleportTo(hub, 0, 64, 0, 0, 0);
		other.teleportTo(hub, 1, 64, 0, 0, 0);
		player.attack(other);
		// Health still equal to the maximum means the attack did no damage at all.
		assertEquals(other.getMaxHealth(), other.getHealth());
	}

	@Test
	void activePrayersDrainPointsAsThePlayerTicks() {
		// Sent as a client payload would be, so it passes through the registered codec and
		// handler.
		send(player, new TogglePrayerPayload(PrayerType.THICK_SKIN.id()));
		int before = PrayerData.points(player);
		assertTrue(PrayerData.isActive(player, PrayerType.THICK_SKIN));
		// Thick Skin costs a point every ten seconds: the host's ticks keep it up for 100 ticks, not 10.
		for (int tick = 0; tick < 100; tick++) Launcher.tick();
		assertTrue(PrayerData.isActive(player, PrayerType.THICK_SKIN));
		assertEquals(before, PrayerData.points(player));
		// With 400 ticks in all, exactly one point must be gone and the prayer must have switched
		// off.
		for (int tick = 0; tick < 300; tick++) Launcher.tick();
		assertEquals(before - 1, PrayerData.points(player));
		assertFalse(PrayerData.isActive(player, PrayerType.THICK_SKIN));
	}

	@Test
	void bucketsStayOutOfTheSpawnHub() {
		ServerLevel hub = player.getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
		player.teleportTo(hub, 0, 64, 0, 0, 0);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
		BlockPos pos = new BlockPos(1, 63, 0);
		// Right-clicking the top of the block at (1, 63, 0) with a water bucket while in the hub
		// must return FAIL.
		assertEquals(InteractionResult.FAIL, player.gameMode.useItemOn(player, hub, player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
	}

	@Test
	void loggingOutEndsTheDuel() {
		ServerPlayer other = join("Evt" + PLAYERS.incrementAndGet());
		run(player, "duel " + other.getGameProfile().getName());
		// The challenge and its acceptance together start the duel, which canFight then reports.
		run(other, "duel accept " + player.getGameProfile().getName());
		assertTrue(WorldSpawnPvpProtection.canFight(player, other));
		// Disconnecting the opponent must end the duel for the one who stays, so canFight turns
		// false and forfeiting finds no duel.
		other.connection.disconnect(Component.literal("Left the game"));
		assertFalse(WorldSpawnPvpProtection.canFight(player, other));
		assertEquals("You are not in a duel.", run(player, "duel forfeit"));
	}

	@Test
	void acceptingADuelFromSomeoneWhoDidNotOfferOneKeepsTheRealOffer() {
		ServerPlayer other = join("Evt" + PLAYERS.incrementAndGet());
		ServerPlayer bystander = join("Evt" + PLAYERS.incrementAndGet());
		run(player, "duel " + other.getGameProfile().getName());
		// The accept names the bystander, who offered nothing, so it fails; the accept that
		// follows names the real challenger and must still succeed, showing the failed one left
		// the pending offer alone.
		assertEquals("That duel request is missing or expired.", run(other, "duel accept " + bystander.getGameProfile().getName()));
		run(other, "duel accept " + player.getGameProfile().getName());
		assertTrue(WorldSpawnPvpProtection.canFight(player, other));
	}
}
