/*
 * Runs a dwarf multicannon and a cow NPC through real server ticks. Each test instance joins its
 * own player. placeAndLoadCannon has that player place a cannon by using the item on a stone
 * block, then load it with steel cannonballs by interacting with it. The tests check that a goblin
 * next to the cannon loses health, that creative mode keeps the cannonball stack, and that a cow
 * six blocks off comes within three blocks of a player holding wheat.
 */
package com.alsavia.anotherscape.entity;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A placed multicannon firing at a monster and loaded by a creative player, and a breedable NPC following its food, as the host ticks them. */
class CannonAndTemptTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	/**
	 * JUnit builds a new instance for each test method by default, so each test joins a fresh
	 * player named Cannoneer plus a count.
	 */
	private final ServerPlayer player = join("Cannoneer" + PLAYERS.incrementAndGet());
	private final ServerLevel level = player.getServer().overworld();

	private OsrsNpcEntity spawn(String id, double x, double z) {
		// The created entity is cast, so an id whose type isn't an OsrsNpcEntity fails here with a
		// ClassCastException.
		OsrsNpcEntity npc = (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id)).create(level);
		npc.moveTo(x, 70, z, 0, 0);
		level.addFreshEntity(npc);
		return npc;
	}

	private static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			Launcher.tick();
		}
	}

	/** The player, two blocks west of the stone floor, sets a cannon on it and loads two cannonballs into it. */
	private DwarfMulticannonEntity placeAndLoadCannon(BlockPos floor) {
		// Flag 3 updates neighbours and sends the change to clients.
		level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
		player.teleportTo(level, floor.getX() - 1.5, 70, floor.getZ() + 0.5, 0, 0);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(OsrsGeneratedContent.DWARF_MULTICANNON.get()));
		// The hit aims at the centre of the stone's top face, as a click on it would.
		player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(floor).relative(Direction.UP, 0.5), Direction.UP, floor, false));
		// Takes the first cannon within two blocks of the floor, and getFirst throws if placing
		// made none.
		DwarfMulticannonEntity cannon = level.getEntitiesOfClass(DwarfMulticannonEntity.class, new AABB(floor).inflate(2)).getFirst();
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(OsrsGeneratedContent.STEEL_CANNONBALL.get(), 2));
		player.interactOn(cannon, InteractionHand.MAIN_HAND);
		return cannon;
	}

	@Test
	void aLoadedCannonHurtsAGoblinBesideIt() {
		placeAndLoadCannon(new BlockPos(1400, 69, 1400));
		OsrsNpcEntity goblin = spawn("goblin_2485", 1400.5, 1404.5);
		// With no AI the goblin stays four blocks south of the cannon for all 80 ticks.
		goblin.setNoAi(true);
		ticks(80);
		assertTrue(goblin.getHealth() < goblin.getMaxHealth());
	}

	@Test
	void aCreativePlayerLoadsTheCannonAndKeepsTheCannonballs() {
		player.setGameMode(GameType.CREATIVE);
		DwarfMulticannonEntity cannon = placeAndLoadCannon(new BlockPos(1450, 69, 1400));
		// Creative loading still puts both cannonballs in the cannon yet leaves the stack of two
		// in hand.
		assertEquals(2, cannon.ammo());
		assertEquals(2, player.getMainHandItem().getCount());
	}

	@Test
	void aCowFollowsAPlayerHoldingWheat() {
		player.teleportTo(level, 1500.5, 70, 1500.5, 0, 0);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT));
		OsrsNpcEntity cow = spawn("cow", 1506.5, 1500.5);
		ticks(60);
		// The cow starts six blocks east and has 60 ticks to come within three blocks.
		assertTrue(cow.distanceTo(player) < 3.0);
	}
}
