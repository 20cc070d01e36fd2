/*
 * Checks project features that only work once the host has handled the project's objects: chest
 * block entities exported to a schematic, a bank booth opening its menu, a cracker used on a
 * player, a portal block moving a player, loot-table chests sending beam payloads, and fishing
 * spot cooldowns. Each test places blocks or entities at its own far-apart coordinates, acts
 * through the host's interaction or tick methods, then checks menus, payloads recorded by
 * StartedHost.sent, stats or the player's level.
 */
package com.alsavia.anotherscape;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.economy.PrivateBankMenu;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.fishing.FishingSpotInteraction;
import com.alsavia.anotherscape.loot.ChestLootBeamPayload;
import com.alsavia.anotherscape.structure.SpongeSchematic;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;
import host.Launcher;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs that rest on what the host does with the project's objects: block entities, items used, portals and loot. */
class HostServicesTest {
	/**
	 * Static for the same reason as in the other suites: each test gets a new instance, but names
	 * like Host1, Host2 must not repeat.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Host" + PLAYERS.incrementAndGet());

	@Test
	void anExportedChestKeepsItsBlockEntityId() throws Exception {
		ServerLevel level = player.serverLevel();
		BlockPos pos = new BlockPos(200, 70, 200);
		// Flag 3 updates neighbours and sends the change to clients, and placing a chest this way
		// also creates its block entity.
		level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
		SpongeSchematic schematic = new SpongeSchematic();
		// The saved tag comes with full metadata, so it carries the block entity's id that the
		// assertion below reads back.
		schematic.add(pos, "minecraft:chest", level.getBlockEntity(pos).saveWithFullMetadata(level.registryAccess()));
		// Encodes a one-block region, with the chest's position given for every position argument,
		// and parses the compressed NBT bytes with no size limit.
		CompoundTag read = NbtIo.readCompressed(new ByteArrayInputStream(schematic.encode(pos, pos, pos, "test")), NbtAccounter.unlimitedHeap());
		// 10 is the NBT compound tag type, so the list is read as compounds; the first block
		// entity must still name minecraft:chest.
		assertEquals("minecraft:chest", read.getCompound("Schematic").getCompound("Blocks").getList("BlockEntities", 10).getCompound(0).getString("Id"));
	}

	@Test
	void aRightClickedBankBoothOpensTheBank() {
		ServerLevel level = player.getServer().overworld();
		BlockPos pos = new BlockPos(320, 70, 320);
		// A utility block whose KIND property is set to BANK.
		level.setBlock(pos, ModBlocks.OSRS_UTILITY.get().defaultBlockState().setValue(OsrsUtilityBlock.KIND, OsrsUtilityKind.BANK), 3);
		// The player stands one block south of the booth, on the side of the SOUTH face that is
		// clicked.
		player.teleportTo(level, 320, 70, 321, 0, 0);
		assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false)));
		assertInstanceOf(PrivateBankMenu.class, player.containerMenu);
	}

	@Test
	void aCrackerPulledWithAnotherPlayerIsUsedUp() {
		ServerPlayer partner = join("Host" + PLAYERS.incrementAndGet());
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PartyHatItems.CHRISTMAS_CRACKER.get()));
		// The cracker is used on the partner player, and the host must report the action as
		// consumed.
		assertTrue(player.interactOn(partner, InteractionHand.MAIN_HAND).consumesAction());
		// The stack held one cracker, so an empty hand means it was used up.
		assertTrue(player.getMainHandItem().isEmpty());
	}

	@Test
	void standingInTheHubsVanillaWorldPortalLeadsToTheOverworld() {
		ServerLevel hub = player.getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
		// Far from the hub's build site, which moves the players near it when the build starts.
		BlockPos pos = new BlockPos(300, 100, 300);
		hub.setBlock(pos, ModBlocks.VANILLA_WORLD_PORTAL.get().defaultBlockState(), 3);
		player.teleportTo(hub, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
		// After 60 ticks standing in the portal the player is still in the hub; by 100 ticks in
		// all, the player must be in the overworld.
		for (int tick = 0; tick < 60; tick++) Launcher.tick();
		assertSame(hub, player.level());
		for (int tick = 0; tick < 40; tick++) Launcher.tick();
		assertSame(player.getServer().overworld(), player.level());
	}

	@Test
	void aChestThatRollsLootFromItsTableShowsALootBeamUntilItIsOpenedAndEmptied() {
		ServerLevel level = player.getServer().overworld();
		player.teleportTo(level, 500.5, 70, 500.5, 0, 0);
		BlockPos pos = new BlockPos(503, 70, 500);
		level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
		((RandomizableContainer) level.getBlockEntity(pos)).setLootTable(
				ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/osrs_arena_common")), 7L);
		// Twelve ticks let the beam update go out before the recorded payloads are searched.
		for (int tick = 0; tick < 12; tick++) Launcher.tick();
		assertTrue(StartedHost.sent(player).stream().anyMatch(sent -> sent instanceof ChestLootBeamPayload beams
				&& beams.beams().contains(new ChestLootBeamPayload.Beam(pos, ChestLootBeamPayload.STANDARD))));
		// A right-click opens the chest's menu over the rolled loot; the player shift-clicks all of it out.
		player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos), Direction.WEST, pos, false));
		// assertInstanceOf returns the cast menu, so its container can be read straight away.
		ChestMenu chest = assertInstanceOf(ChestMenu.class, player.containerMenu);
		assertFalse(chest.getContainer().isEmpty());
		// Shift-clicks (QUICK_MOVE, button 0) each of the 27 slots of a single chest, moving all
		// the loot into the player's inventory.
		for (int slot = 0; slot < 27; slot++) player.connection.handleContainerClick(chest.containerId, slot, 0, ClickType.QUICK_MOVE);
		// Clears the recorded payloads, so the next search sees only what was sent after the chest
		// was emptied.
		StartedHost.sent(player).clear();
		for (int tick = 0; tick < 12; tick++) Launcher.tick();
		// A later beam payload must list no beam at the chest's position at all.
		assertTrue(StartedHost.sent(player).stream().anyMatch(sent -> sent instanceof ChestLootBeamPayload beams
				&& beams.beams().stream().noneMatch(beam -> beam.pos().equals(pos))));
	}

	@Test
	void fishingASpotCountsTheCatchAndWaitsOutTheNetsCooldown() {
		ServerLevel level = player.getServer().overworld();
		player.teleportTo(level, 600.5, 70, 600.5, 0, 0);
		// The spot is created from its registered entity type and cast, since the interaction
		// helpers take an OsrsNpcEntity.
		OsrsNpcEntity spot = (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "fishing_spot")).create(level);
		spot.moveTo(601.5, 70, 600.5);
		level.addFreshEntity(spot);
		// Sets up the spot as a coast spot with the Small net option catching raw shrimps.
		FishingSpotInteraction.configure(spot, "coast", "Small net", List.of("raw_shrimps"), "");
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "small_fishing_net"))));
		player.attack(spot);
		// Two attacks in a row yield only one fish, since the second one falls inside the net's
		// cooldown.
		player.attack(spot);
		assertEquals(1, player.getStats().getValue(Stats.CUSTOM, Stats.FISH_CAUGHT));
		// After 12 ticks the cooldown has run out, and one more attack counts a second fish.
		for (int tick = 0; tick < 12; tick++) Launcher.tick();
		player.attack(spot);
		assertEquals(2, player.getStats().getValue(Stats.CUSTOM, Stats.FISH_CAUGHT));
	}
}
