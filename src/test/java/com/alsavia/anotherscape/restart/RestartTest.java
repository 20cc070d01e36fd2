package com.alsavia.anotherscape.restart;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.StartedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.StartedHost;
import com.alsavia.anotherscape.economy.PrivateBankMenu;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import host.Launcher;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * The host stops the server, which saves its players and levels under run/, and starts a new one over the same folder,
 * which loads them. In a JVM and a folder of their own (pom.xml), emptied before the tests run.
 */
class RestartTest {
	private static final AABB HUB = new AABB(-96, -64, -96, 96, 192, 96);

	private static void restart() {
		StartedHost.server();
		Launcher.stop();
		Launcher.startServer();
	}

	@Test
	void anItemDepositedInTheBankAndASkillsXpAreThereAfterAStopAndAStart() {
		ServerPlayer player = join("Saver");
		player.getInventory().setItem(9, new ItemStack(Items.BREAD, 5));
		run(player, "/bank");
		player.connection.handleContainerButtonClick(player.containerMenu.containerId, PrivateBankMenu.DEPOSIT_INVENTORY_BUTTON);
		int banked = bankedBread(player);
		assertTrue(banked >= 5);
		SkillProgress.addExperience(player, "mining", 500);
		long experience = SkillProgress.experience(player, "mining");
		restart();
		ServerPlayer again = join("Saver");
		run(again, "/bank");
		assertEquals(banked, bankedBread(again));
		assertEquals(experience, SkillProgress.experience(again, "mining"));
	}

	@Test
	void theSpawnHubsBlocksAndNpcsAreThereAfterAStopAndAStart() {
		// The hub is built over some hundred ticks from the start, and its residents are placed once it stands.
		for (int tick = 0; tick < 2000 && npcs().isEmpty(); tick++) Launcher.tick();
		Set<UUID> npcs = npcs();
		assertFalse(npcs.isEmpty());
		// Each start lays the arrival platform again, over the hub's floor where the hub was built after it: the blocks are
		// counted from the first start after the build.
		restart();
		Map<BlockState, Long> blocks = blocks();
		restart();
		assertEquals(blocks, blocks());
		assertEquals(npcs, npcs());
	}

	/** The bread in the open bank's own slots. */
	private static int bankedBread(ServerPlayer player) {
		return player.containerMenu.slots.stream().filter(slot -> slot.container != player.getInventory() && slot.getItem().is(Items.BREAD))
				.mapToInt(slot -> slot.getItem().getCount()).sum();
	}

	private static ServerLevel hub() {
		return StartedHost.server().getLevel(SpawnHubDimension.SPAWN_LEVEL);
	}

	private static Set<UUID> npcs() {
		return hub().getEntitiesOfClass(Mob.class, HUB).stream().map(Entity::getUUID).collect(Collectors.toSet());
	}

	/** How many of each block state the hub's area holds. */
	private static Map<BlockState, Long> blocks() {
		ServerLevel hub = hub();
		Map<BlockState, Long> counts = new HashMap<>();
		for (int x = (int) HUB.minX; x < HUB.maxX; x++) {
			for (int y = (int) HUB.minY; y < HUB.maxY; y++) {
				for (int z = (int) HUB.minZ; z < HUB.maxZ; z++) counts.merge(hub.getBlockState(new BlockPos(x, y, z)), 1L, Long::sum);
			}
		}
		return counts;
	}
}
