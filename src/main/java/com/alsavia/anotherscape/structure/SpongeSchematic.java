/*
 * Collects block states and block-entity data by absolute position, then encodes them as a
 * compressed NBT Sponge schematic version 3. add gives each distinct state string a palette index
 * in first-seen order, with air fixed at 0, and records the index for each position. encode walks
 * the bounding box in y, z, x order and writes each index as a VarInt, so positions never added
 * come out as air. Block entities are stored relative to the minimum corner. A block-entity byte
 * budget and a compressed-size cap each throw when exceeded.
 */
package com.alsavia.anotherscape.structure;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

/** Sponge v3 schematic writer with VarInt palette indices. */
public final class SpongeSchematic {
	public static final int MAX_FILE_BYTES = 64 * 1024 * 1024;
	public static final int MAX_BLOCK_ENTITY_BYTES = 16 * 1024 * 1024;
	private final Map<String, Integer> palette = new LinkedHashMap<>();
	private final Long2IntOpenHashMap blocks = new Long2IntOpenHashMap();
	private final List<SavedBlockEntity> blockEntities = new ArrayList<>();
	private long blockEntityBytes;
	/**
	 * Air must be index 0 because fastutil maps return 0 for absent keys, so encode turns
	 * positions that were never added into air.
	 */
	public SpongeSchematic() { palette.put("minecraft:air", 0); }

	public void add(BlockPos pos, String state, CompoundTag blockEntity) {
		// palette.size() before insertion is the next free index: with only air present, the first
		// new state gets 1.
		blocks.put(pos.asLong(), (int) palette.computeIfAbsent(state, ignored -> palette.size()));
		if (blockEntity != null) {
			// A running total across all added block entities, checked after each addition.
			blockEntityBytes += blockEntity.sizeInBytes();
			if (blockEntityBytes > MAX_BLOCK_ENTITY_BYTES) throw new IllegalStateException("data_limit");
			blockEntities.add(new SavedBlockEntity(pos.immutable(), blockEntity));
		}
	}

	public byte[] encode(BlockPos minimum, BlockPos maximum, BlockPos anchor, String author) throws IOException {
		int width = maximum.getX() - minimum.getX() + 1, height = maximum.getY() - minimum.getY() + 1, length = maximum.getZ() - minimum.getZ() + 1;
		// Repeats the scan's span and volume limits. Because each side is at most 1024, the short
		// casts below cannot overflow.
		if (width <= 0 || height <= 0 || length <= 0 || width > ConnectedStructureScan.MAX_SPAN || height > ConnectedStructureScan.MAX_SPAN || length > ConnectedStructureScan.MAX_SPAN || (long) width * height * length > ConnectedStructureScan.MAX_VOLUME) {
			throw new IOException("Invalid schematic bounds");
		}
		CompoundTag schematic = new CompoundTag();
		schematic.putInt("Version", 3);
		schematic.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
		schematic.putShort("Width", (short) width);
		schematic.putShort("Height", (short) height);
		schematic.putShort("Length", (short) length);
		// Offset is minimum minus anchor: for minimum (10,64,-5) and anchor (12,64,-3) it is
		// (-2,0,-2).
		schematic.putIntArray("Offset", new int[] { minimum.getX() - anchor.getX(), minimum.getY() - anchor.getY(), minimum.getZ() - anchor.getZ() });
		CompoundTag metadata = new CompoundTag();
		metadata.putString("Name", "AnotherScape structure");
		metadata.putString("Author", author);
		metadata.putLong("Date", System.currentTimeMillis());
		metadata.putInt("ConnectedBlocks", blocks.size());
		metadata.putInt("ScanFloorY", anchor.getY());
		schematic.put("Metadata", metadata);
		CompoundTag paletteTag = new CompoundTag();
		palette.forEach(paletteTag::putInt);
		// Sized at one byte per cell, which is exact while every index is below 128.
		ByteArrayOutputStream data = new ByteArrayOutputStream(width * height * length);
		for (int y = minimum.getY(); y <= maximum.getY(); y++) {
			// Checked once per Y layer so an interrupted export thread stops with an IOException.
			if (Thread.currentThread().isInterrupted()) throw new IOException("Export cancelled");
			// x varies fastest, then z, then y, giving cell order (y*length+z)*width+x.
			for (int z = minimum.getZ(); z <= maximum.getZ(); z++) for (int x = minimum.getX(); x <= maximum.getX(); x++) writeVarInt(data, blocks.get(BlockPos.asLong(x, y, z)));
		}
		ListTag entities = new ListTag();
		for (SavedBlockEntity saved : blockEntities) {
			CompoundTag tag = new CompoundTag();
			// Edits a copy, so the stored tag stays intact. The id moves to Id, and the x, y and z
			// keys are dropped because Pos replaces them.
			CompoundTag extra = saved.data.copy();
			tag.putString("Id", extra.getString("id"));
			extra.remove("id"); extra.remove("x"); extra.remove("y"); extra.remove("z");
			tag.putIntArray("Pos", new int[] { saved.position.getX() - minimum.getX(), saved.position.getY() - minimum.getY(), saved.position.getZ() - minimum.getZ() });
			tag.put("Data", extra);
			entities.add(tag);
		}
		CompoundTag container = new CompoundTag();
		container.put("Palette", paletteTag);
		container.putByteArray("Data", data.toByteArray());
		container.put("BlockEntities", entities);
		schematic.put("Blocks", container);
		CompoundTag root = new CompoundTag();
		root.put("Schematic", schematic);
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		NbtIo.writeCompressed(root, compressed);
		// Checked on the compressed size, which is the same limit StructureDownload accepts as a
		// total.
		if (compressed.size() > MAX_FILE_BYTES) throw new IOException("Schematic exceeds download limit");
		return compressed.toByteArray();
	}

	private static void writeVarInt(ByteArrayOutputStream output, int value) {
		// Emits 7 bits per byte, low bits first, with the high bit marking more to come: 300
		// becomes 0xAC then 0x02.
		while ((value & ~0x7F) != 0) { output.write((value & 0x7F) | 0x80); value >>>= 7; }
		output.write(value);
	}

	private record SavedBlockEntity(BlockPos position, CompoundTag data) {}
}
