/*
 * Checks the structure saver from click to file on the started client. Three stacked stone blocks
 * are set, the item is used on the lowest one in creative mode, and the test polls until the
 * .schem file appears. Because user.home is pointed at the working directory, the file lands under
 * a Desktop folder there. Afterwards user.home, survival mode and an empty inventory are restored.
 */
package com.alsavia.anotherscape.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.ModItems;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The structure saver right-clicked with -Dside=client, as the mouse does: the client asks, the server exports, and the client saves the file. */
class StructureSaverTest {
	@Test
	void theStructureSaverRightClickedOnABlockSavesItsStructureOnTheDesktop() throws InterruptedException {
		StartedClient.start();
		String home = System.getProperty("user.home");
		// The player's desktop is this test run's folder.
		System.setProperty("user.home", Path.of("").toAbsolutePath().toString());
		// A relative path, so it resolves against the same working directory that user.home now
		// names. The export is expected to be called 1.schem.
		Path saved = Path.of("Desktop", "anotherscape structures", "1.schem");
		ServerPlayer player = Launcher.player;
		BlockPos base = player.blockPosition().east(3);
		for (int y = 0; y < 3; y++) player.serverLevel().setBlock(base.above(y), Blocks.STONE.defaultBlockState(), 3);
		player.getInventory().setItem(player.getInventory().selected, new ItemStack(ModItems.STRUCTURE_SAVER.get()));
		player.setGameMode(GameType.CREATIVE);
		Launcher.tick();
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(base), Direction.UP, base, false));
		// Polls for at most 400 ticks with a 5 ms sleep each, at least two seconds, because the
		// file is written only after the client's request and the server's export. The loop stops
		// as soon as the file exists.
		for (int tick = 0; tick < 400 && !Files.exists(saved); tick++) {
			Launcher.tick();
			Thread.sleep(5);
		}
		// The properties and player state are put back before the assert, so a failed check does
		// not leave them changed for later tests.
		System.setProperty("user.home", home);
		player.setGameMode(GameType.SURVIVAL);
		player.getInventory().clearContent();
		assertTrue(Files.exists(saved));
	}
}
