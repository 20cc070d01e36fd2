package com.alsavia.anotherscape;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.structure.SpongeSchematic;
import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Jobs that rest on what the host does with the project's objects: its registries, block entities, items used, portals and loot. */
class HostServicesTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Host" + PLAYERS.incrementAndGet());

	@Test
	void theOldUnlitTorchIdLoadsTheLitTorch() {
		assertSame(OsrsGeneratedContent.LIT_TORCH.get(), BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "unlit_torch")));
	}

	@Test
	void anExportedChestKeepsItsBlockEntityId() throws Exception {
		ServerLevel level = player.serverLevel();
		BlockPos pos = new BlockPos(200, 70, 200);
		level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
		SpongeSchematic schematic = new SpongeSchematic();
		schematic.add(pos, "minecraft:chest", level.getBlockEntity(pos).saveWithFullMetadata(level.registryAccess()));
		CompoundTag read = NbtIo.readCompressed(new ByteArrayInputStream(schematic.encode(pos, pos, pos, "test")), NbtAccounter.unlimitedHeap());
		assertEquals("minecraft:chest", read.getCompound("Schematic").getCompound("Blocks").getList("BlockEntities", 10).getCompound(0).getString("Id"));
	}
}
