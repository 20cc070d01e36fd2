/*
 * Checks project features that depend on the host's world: spawn eggs placing NPCs, boat fittings,
 * saved bank items, the End's entry check, the prize wheel's balance, emotes, hub spawn rules and
 * prayer state sent to players who start tracking another. Tests work at their own distant
 * coordinates, often lay a stone block to stand or click on, act through the host's game mode,
 * payloads or teleports, then step the server with Launcher.tick before reading entities, menus or
 * recorded payloads. rightClick and lastEmote are the two shared helpers.
 */
package com.alsavia.anotherscape;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.StartedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.economy.PrizeWheelMenu;
import com.alsavia.anotherscape.economy.PrivateBankStorage;
import com.alsavia.anotherscape.emote.PlayerEmoteRequestPayload;
import com.alsavia.anotherscape.emote.PlayerEmoteStatePayload;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.entity.SailingPart;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.SupplyShopkeeperSpawnEggItem;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.prayer.ProtectionPrayerStatePayload;
import com.alsavia.anotherscape.prayer.TogglePrayerPayload;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import host.Launcher;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs that rest on what the host does in its world: spawn eggs, menus, clicks at a point, saved ids, level changes, the ground, entities joining levels and tracking. */
class HostWorldJobsTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("World" + PLAYERS.incrementAndGet());

	/** The player stands in the overworld on a stone floor at (x, 70, z) and right-clicks the block at pos. */
	private InteractionResult rightClick(int x, int z, BlockPos pos, Direction face) {
		// Always the overworld, whatever level the player was in before.
		ServerLevel level = player.getServer().overworld();
		// Stone at y 69 gives the player a floor to stand on at y 70.
		level.setBlock(new BlockPos(x, 69, z), Blocks.STONE.defaultBlockState(), 3);
		player.teleportTo(level, x + 0.5, 70, z + 0.5, 0, 0);
		return player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false));
	}

	@Test
	void theSupplyShopkeeperEggPlacesItsShopkeeperOnTheClickedFloor() {
		// Two eggs, so a use that consumes one leaves exactly 1.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SUPPLY_SHOPKEEPER_SPAWN_EGG.get(), 2));
		// Two blocks south of where rightClick puts the player, at (700, 70, 700).
		BlockPos floor = new BlockPos(700, 69, 702);
		player.getServer().overworld().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
		assertEquals(InteractionResult.CONSUME, rightClick(700, 700, floor, Direction.UP));
		// Searches a box around the block above the floor, grown by 1 on every side, for NPCs that
		// have a store.
		List<OsrsNpcEntity> placed = player.serverLevel().getEntitiesOfClass(OsrsNpcEntity.class, new AABB(floor.above()).inflate(1), OsrsNpcEntity::hasStore);
		assertEquals(1, placed.size());
		assertEquals(floor.above(), placed.getFirst().blockPosition());
		// The shopkeeper must be marked as one and have no AI, so it stays where it was placed.
		assertTrue(SupplyShopkeeperSpawnEggItem.isShopkeeper(placed.getFirst()) && placed.getFirst().isNoAi());
		assertEquals(SupplyShopkeeperSpawnEggItem.ROLE_NAME, placed.getFirst().getName().getString());
		assertEquals(1, player.getMainHandItem().getCount());
	}

	@Test
	void aFittingClickedOnTheBoatIsInstalledAndAnEmptyHandClickOperatesIt() {
		// A million experience in sailing and construction, so skill levels do not hold back
		// fitting or operating.
		SkillProgress.addExperience(player, "sailing", 1_000_000);
		SkillProgress.addExperience(player, "construction", 1_000_000);
		ServerLevel level = player.getServer().overworld();
		SailingBoatEntity boat = ModEntities.SKIFF.get().create(level);
		boat.moveTo(740.5, 70, 740.5, 0, 0);
		level.addFreshEntity(boat);
		// Looking straight down at the deck near the front of the port rail.
		player.teleportTo(level, 741.4, 71, 741.7, 0, 90);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.sailingPart(SailingPart.byId("boat_anchor"))));
		// The first click with the anchor item installs it: the hand empties, but the anchor is
		// not yet down.
		assertTrue(player.interactOn(boat, InteractionHand.MAIN_HAND).consumesAction());
		assertTrue(player.getMainHandItem().isEmpty());
		assertFalse(boat.anchored());
		// The second click, with an empty hand, operates the anchor and drops it.
		assertTrue(player.interactOn(boat, InteractionHand.MAIN_HAND).consumesAction());
		assertTrue(boat.anchored());
	}

	@Test
	void aBankSavedWithAnUnlitTorchOpensWithTheLitTorch() {
		// Builds a saved bank by hand: one item tag in slot 0 with id, count and slot, stored
		// under the bank's player tag.
		CompoundTag torch = new CompoundTag();
		torch.putByte("Slot", (byte) 0);
		torch.putString("id", "anotherscape:unlit_torch");
		torch.putInt("count", 1);
		ListTag items = new ListTag();
		items.add(torch);
		CompoundTag bank = new CompoundTag();
		bank.put("Items", items);
		player.getPersistentData().put(PrivateBankStorage.PLAYER_TAG, bank);
		// Opening the bank loads that saved tag into the menu, whose slot 0 must hold the lit
		// torch instead.
		run(player, "bank");
		assertTrue(player.containerMenu.getSlot(0).getItem().is(OsrsGeneratedContent.LIT_TORCH.get()));
	}

	@Test
	void theEndRefusesAPlayerWithoutTheQuest() {
		ServerLevel overworld = player.getServer().overworld();
		player.teleportTo(overworld, 780.5, 70, 780.5, 0, 0);
		// The attempt to enter the End is refused, so the player must stay in the overworld at the
		// exact prior position and get the rejection message last.
		player.teleportTo(player.getServer().getLevel(Level.END), 0.5, 70, 0.5, 0, 0);
		assertSame(overworld, player.level());
		assertEquals(new Vec3(780.5, 70, 780.5), player.position());
		assertTrue(player.getReceivedMessages().getLast().getString().startsWith("The End rejects you."));
	}

	@Test
	void coinsCarriedWhileTheWheelIsOpenShowOnItAfterATick() {
		run(player, "wheel");
		PrizeWheelMenu wheel = assertInstanceOf(PrizeWheelMenu.class, player.containerMenu);
		// Coins are added after the wheel opens, so only the menu's tick update can bring its
		// balance up to date.
		CoinPouchData.addCarried(player, 5_000);
		Launcher.tick();
		assertEquals(CoinPouchData.carried(player), wheel.balance());
	}

	@Test
	void aPlayerStandingOnStoneStartsAnEmoteThatEndsAsTheServerTicks() {
		ServerLevel overworld = player.getServer().overworld();
		overworld.setBlock(new BlockPos(800, 69, 800), Blocks.STONE.defaultBlockState(), 3);
		player.teleportTo(overworld, 800.5, 70, 800.5, 0, 0);
		// One tick runs with the player on the stone floor before the emote request is sent.
		Launcher.tick();
		StartedHost.send(player, new PlayerEmoteRequestPayload("wave", false, false));
		// lastEmote returns the newest state payload sent to the player.
		assertEquals("wave", lastEmote().emoteId());
		for (int tick = 0; tick < 60; tick++) Launcher.tick();
		// An empty emote id after 60 ticks means the emote has ended.
		assertEquals("", lastEmote().emoteId());
	}

	@Test
	void aCreativePlayersSpawnEggGoblinStaysInTheHubAndASurvivalPlayersIsKeptOut() {
		ServerLevel hub = player.getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
		BlockPos floor = new BlockPos(3000, 99, 3000);
		hub.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
		// Stands on the stone one block east of the floor block at (3000, 99, 3000).
		player.teleportTo(hub, 3001.5, 100, 3000.5, 0, 0);
		player.setGameMode(GameType.CREATIVE);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(OsrsGeneratedContent.GOBLIN_2485_SPAWN_EGG.get()));
		BlockHitResult top = new BlockHitResult(Vec3.atCenterOf(floor).relative(Direction.UP, 0.5), Direction.UP, floor, false);
		// Uses the goblin egg on the top face of the floor block.
		player.gameMode.useItemOn(player, hub, player.getMainHandItem(), InteractionHand.MAIN_HAND, top);
		// The hub's sweep runs once a second.
		for (int tick = 0; tick < 40; tick++) Launcher.tick();
		// After two seconds of sweeps the creative player's goblin is still the only NPC within 2
		// blocks of the floor.
		assertEquals(1, hub.getEntitiesOfClass(OsrsNpcEntity.class, new AABB(floor).inflate(2)).size());
		player.setGameMode(GameType.SURVIVAL);
		player.gameMode.useItemOn(player, hub, player.getMainHandItem(), InteractionHand.MAIN_HAND, top);
		// No tick runs after the survival use, so the count staying at 1 shows the second goblin
		// was kept out at once, not removed by a sweep.
		assertEquals(1, hub.getEntitiesOfClass(OsrsNpcEntity.class, new AABB(floor).inflate(2)).size());
	}

	@Test
	void aPlayerComingNearAPrayingPlayerIsSentItsProtectionPrayer() {
		ServerLevel overworld = player.getServer().overworld();
		player.teleportTo(overworld, 820.5, 70, 820.5, 0, 0);
		// Enough prayer experience and points to switch on the melee protection.
		SkillProgress.addExperience(player, "prayer", 60000);
		PrayerData.restorePoints(player, 99);
		StartedHost.send(player, new TogglePrayerPayload("protect_from_melee"));
		ServerPlayer observer = join("Observer" + PLAYERS.incrementAndGet());
		// Five thousand blocks away, too far to be tracking the praying player.
		observer.teleportTo(overworld, 5820.5, 70, 820.5, 0, 0);
		// Past the prayer's once-a-second sync, so that only tracking can send the state on the next tick.
		do Launcher.tick(); while (player.tickCount % 20 != 0);
		StartedHost.sent(observer).clear();
		// Moved to ten blocks away, within tracking range.
		observer.teleportTo(overworld, 830.5, 70, 820.5, 0, 0);
		Launcher.tick();
		// The payload must carry the praying player's UUID and the prayer's id.
		assertTrue(StartedHost.sent(observer).contains(new ProtectionPrayerStatePayload(player.getUUID(), "protect_from_melee")));
	}

	private PlayerEmoteStatePayload lastEmote() {
		return (PlayerEmoteStatePayload) StartedHost.sent(player).stream()
				.filter(PlayerEmoteStatePayload.class::isInstance).reduce((first, second) -> second).orElseThrow();
	}
}
