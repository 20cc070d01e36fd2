package com.alsavia.anotherscape;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.StartedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.prayer.PrayerType;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** The game events that the project's handlers listen for, posted on the game bus that the start fills. */
class HandlersTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Evt" + PLAYERS.incrementAndGet());

	private static <E extends Event> E post(E event) {
		NeoForge.EVENT_BUS.post(event);
		return event;
	}

	@Test
	void loginRecordsTheJoinAndHandsOutTheTeleportBook() {
		assertTrue(IntStream.range(0, player.getInventory().getContainerSize()).mapToObj(player.getInventory()::getItem)
				.anyMatch(stack -> stack.is(Items.WRITTEN_BOOK)));
		assertTrue(run(player, "joins 1").contains(player.getGameProfile().getName()));
	}

	@Test
	void aDeathLeavesTheCarriedCoinsKeepsTheSkillsAndCostsTheHardcoreStatus() {
		CoinPouchData.addCarried(player, 50);
		SkillProgress.addExperience(player, "mining", 500);
		assertTrue(run(player, "account").contains("Hardcore Ironman"));
		player.hurt(player.damageSources().generic(), 1000);
		run(player, "respawn");
		ServerPlayer respawned = player.connection.player;
		assertEquals(0, CoinPouchData.carried(respawned));
		assertEquals(SkillProgress.experience(player, "mining"), SkillProgress.experience(respawned, "mining"));
		assertTrue(run(respawned, "account").contains("Account: Ironman"), () -> run(respawned, "account"));
	}

	@Test
	void aMainsFirstDeathTakesTheRedHeart() {
		run(player, "deiron confirm");
		assertTrue(run(player, "account").contains("red heart is active"));
		post(new LivingDeathEvent(player, player.damageSources().generic()));
		assertFalse(run(player, "account").contains("red heart is active"), () -> run(player, "account"));
	}

	@Test
	void buryingABoneTrainsPrayer() {
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE, 3));
		long before = SkillProgress.experience(player, "prayer");
		assertTrue(((ICancellableEvent) post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))).isCanceled());
		assertEquals(2, player.getMainHandItem().getCount());
		assertTrue(SkillProgress.experience(player, "prayer") > before);
	}

	@Test
	void playersCannotAttackEachOtherInTheSpawnHub() {
		ServerPlayer other = join("Evt" + PLAYERS.incrementAndGet());
		ServerLevel hub = player.getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
		player.teleportTo(hub, 0, 64, 0, 0, 0);
		other.teleportTo(hub, 1, 64, 0, 0, 0);
		assertTrue(post(new AttackEntityEvent(player, other)).isCanceled());
	}

	@Test
	void activePrayersDrainPointsAsThePlayerTicks() {
		PrayerData.toggle(player, PrayerType.THICK_SKIN);
		int before = PrayerData.points(player);
		assertTrue(PrayerData.isActive(player, PrayerType.THICK_SKIN));
		// Thick Skin costs a point every ten seconds: the host's ticks keep it up for 100 ticks, not 10.
		for (int tick = 0; tick < 100; tick++) Launcher.tick();
		assertTrue(PrayerData.isActive(player, PrayerType.THICK_SKIN));
		assertEquals(before, PrayerData.points(player));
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
		assertTrue(post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
				new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false))).isCanceled());
	}

	@Test
	void loggingOutEndsTheDuel() {
		ServerPlayer other = join("Evt" + PLAYERS.incrementAndGet());
		run(player, "duel " + other.getGameProfile().getName());
		run(other, "duel accept " + player.getGameProfile().getName());
		assertTrue(WorldSpawnPvpProtection.canFight(player, other));
		other.connection.disconnect(Component.literal("Left the game"));
		assertFalse(WorldSpawnPvpProtection.canFight(player, other));
		assertEquals("You are not in a duel.", run(player, "duel forfeit"));
	}
}
