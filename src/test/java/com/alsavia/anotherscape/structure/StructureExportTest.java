/*
 * Drives a structure export through the host's real networking, using one player who stands on a
 * three-block stone column. Each request carries a token and a position. The test first checks two
 * refusals, then ticks the host and gathers the returned Part payloads in offset order until their
 * stated total has arrived. It then unpacks the bytes as gzip and checks the first byte of the
 * NBT. lastPart reads the newest Part the host sent to the player.
 */
package com.alsavia.anotherscape.structure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.StartedHost;
import host.Launcher;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class StructureExportTest {
	@Test
	void aRequestedStructureComesBackInPartsAsAGzippedSchematic() throws Exception {
		ServerPlayer player = StartedHost.join("Exporter");
		BlockPos base = new BlockPos(3, 100, 3);
		player.moveTo(base.getX(), base.getY(), base.getZ());
		// Stacks stone at base, base+1 and base+2; flag 3 both updates neighbours and sends the
		// change to clients.
		for (int y = 0; y < 3; y++) player.serverLevel().setBlock(base.above(y), Blocks.STONE.defaultBlockState(), 3);
		UUID token = UUID.randomUUID();
		StartedHost.send(player, new StructureExportPayloads.Request(token, base, false, false));
		// The player holds no structure saver and is not in creative mode yet, so the request is
		// refused with "permission".
		assertEquals("permission", lastPart(player).error());

		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.STRUCTURE_SAVER.get()));
		player.setGameMode(GameType.CREATIVE);
		// Same token, but the position is above the column's top block, which is refused with
		// "ground".
		StartedHost.send(player, new StructureExportPayloads.Request(token, base.above(5), false, false));
		assertEquals("ground", lastPart(player).error());
		StartedHost.send(player, new StructureExportPayloads.Request(token, base, false, false));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int tick = 0; tick < 400; tick++) {
			Launcher.tick();
			StructureExportPayloads.Part part = lastPart(player);
			// A part is appended only when its offset equals the bytes gathered so far, so the
			// same newest part seen again on a later tick is not written twice; a total of 0 skips
			// parts without file data, such as the placeholder.
			if (part.total() > 0 && part.offset() == file.size()) {
				file.write(part.data());
				// Stops once the gathered length matches the total; otherwise the loop gives up
				// after 400 ticks of about 5 ms each.
				if (file.size() == part.total()) break;
			}
			Thread.sleep(5);
		}
		assertEquals("", lastPart(player).error());
		byte[] nbt;
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(file.toByteArray()))) {
			nbt = in.readAllBytes();
		} catch (IOException e) {
			throw new AssertionError("the export is no gzip file", e);
		}
		// In the NBT format the first byte is the root tag's type, and 10 means a compound tag.
		assertArrayEquals(new byte[] {10}, new byte[] {nbt[0]});
	}

	private static StructureExportPayloads.Part lastPart(ServerPlayer player) {
		var sent = StartedHost.sent(player);
		// Scans from the end so the most recent Part wins over earlier ones.
		for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i) instanceof StructureExportPayloads.Part part) return part;
		// A placeholder with error "none" and total 0 lets the assertions fail on a readable value
		// instead of a null.
		return new StructureExportPayloads.Part(null, 0, 0, new byte[0], "none");
	}
}
