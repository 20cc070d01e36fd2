/*
 * Checks that a frozen ranged guard given the player as its target fires only when the line
 * between them is open. The guard stands eight blocks east, facing the player (yaw 90 faces
 * negative x). A 3 by 3 stone wall at x 2404 blocks sight for 80 ticks, during which no shot may
 * appear. After the wall is removed, at least one tick in the next 80 must show a shot.
 */
package com.alsavia.anotherscape.entity;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A ranged God Wars guard's shots, as the host's line of sight lets them through. */
class RangedGuardSightTest {
	private final ServerPlayer player = join("Walled");
	private final ServerLevel level = player.getServer().overworld();

	/** The ticks out of the count in which a shot of the guard's flies. */
	private int ticksWithShots(OsrsNpcEntity guard, int count) {
		// Counts ticks rather than projectiles. A tick counts once if any MagicProjectile owned by
		// this guard is within 16 blocks of the guard's block, so one shot in flight over several
		// ticks adds one for each of those ticks.
		int seen = 0;
		for (int i = 0; i < count; i++) {
			Launcher.tick();
			if (!level.getEntitiesOfClass(MagicProjectile.class, new AABB(guard.blockPosition()).inflate(16), shot -> shot.getOwner() == guard).isEmpty()) seen++;
		}
		return seen;
	}

	@Test
	void aRangedGuardDoesNotShootAPlayerBehindAWallAndShootsOnceItIsGone() {
		player.teleportTo(level, 2400.5, 70, 2400.5, -90, 0);
		OsrsNpcEntity guard = (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "sergeant_grimspike")).create(level);
		guard.moveTo(2408.5, 70, 2400.5, 90, 0);
		guard.setNoAi(true);
		level.addFreshEntity(guard);
		guard.setTarget(player);
		// The wall fills y 70 to 72 and z 2399 to 2401 at x 2404, between player and guard,
		// covering the height of both the guard and the player. Flag 3 sends block updates to
		// neighbours and clients, as normal placement does.
		for (int y = 70; y <= 72; y++) for (int z = 2399; z <= 2401; z++) level.setBlock(new BlockPos(2404, y, z), Blocks.STONE.defaultBlockState(), 3);
		assertEquals(0, ticksWithShots(guard, 80));
		for (int y = 70; y <= 72; y++) for (int z = 2399; z <= 2401; z++) level.removeBlock(new BlockPos(2404, y, z), false);
		assertTrue(ticksWithShots(guard, 80) > 0);
	}
}
