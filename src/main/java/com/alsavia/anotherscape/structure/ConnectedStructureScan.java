/*
 * Flood-fills the connected non-empty blocks around a start position inside a Y band from floor up
 * to but not including ceiling, doing the work in bounded slices. advance takes queued positions,
 * asks the Reader what is at each one, and for every BLOCK widens the bounding box and queues its
 * 26 neighbours. enqueue drops positions outside the band and any position seen before. The queue
 * and the visited set persist between calls, so repeated advance calls resume the scan until
 * complete() reports an empty queue. Exceeding the limits on block count, span, volume or probes
 * throws IllegalStateException("too_large").
 */
package com.alsavia.anotherscape.structure;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;

/** Bounded 26-neighbor scan; a WAIT visit leaves the current block queued for a later retry. */
public final class ConnectedStructureScan {
	/**
	 * MAX_BLOCKS counts only BLOCK visits, and MAX_VOLUME applies to the bounding box, not to the
	 * blocks found: a 1024x1024x15 box (15,728,640) passes, but 1024x1024x16 (16,777,216) fails.
	 */
	public static final int MAX_BLOCKS = 2_000_000;
	public static final int MAX_VOLUME = 16_000_000;
	public static final int MAX_SPAN = 1024;
	// Cap on distinct positions ever queued; exceeding it fails the scan as too_large.
	private static final int MAX_PROBES = 8_000_000;

	public enum Visit { EMPTY, BLOCK, WAIT }
	@FunctionalInterface public interface Reader { Visit visit(BlockPos position); }

	private final LongArrayFIFOQueue pending = new LongArrayFIFOQueue();
	private final LongOpenHashSet visited = new LongOpenHashSet();
	private final int floor;
	private final int ceiling;
	private BlockPos minimum;
	private BlockPos maximum;
	private int blocks;

	/**
	 * Uses the start's own Y as the floor, so this scan never goes below its start.
	 */
	public ConnectedStructureScan(BlockPos start, int ceiling) { this(start, start.getY(), ceiling); }

	/**
	 * @param floor lowest Y the scan may enter
	 * @param ceiling exclusive upper Y bound of the scan
	 */
	public ConnectedStructureScan(BlockPos start, int floor, int ceiling) {
		this.floor = floor;
		this.ceiling = ceiling;
		// The box begins at the start even if the start turns out EMPTY. A start outside the band
		// is never queued, so the scan is complete at once.
		minimum = maximum = start.immutable();
		enqueue(start);
	}

	public void advance(Reader reader, int budget, long deadlineNanos) {
		// The deadline is checked before each visit, so a deadline that has already passed means
		// nothing is visited.
		for (int i = 0; i < budget && !pending.isEmpty() && System.nanoTime() < deadlineNanos; i++) {
			BlockPos pos = BlockPos.of(pending.firstLong());
			Visit visit = reader.visit(pos);
			// Returns without dequeuing, so the next call peeks the same position first and the
			// scan stalls on it until the Reader answers differently.
			if (visit == Visit.WAIT) return;
			pending.dequeueLong();
			if (visit == Visit.EMPTY) continue;
			if (++blocks > MAX_BLOCKS) throw new IllegalStateException("too_large");
			minimum = new BlockPos(Math.min(minimum.getX(), pos.getX()), Math.min(minimum.getY(), pos.getY()), Math.min(minimum.getZ(), pos.getZ()));
			maximum = new BlockPos(Math.max(maximum.getX(), pos.getX()), Math.max(maximum.getY(), pos.getY()), Math.max(maximum.getZ(), pos.getZ()));
			// Uses long arithmetic so the volume product cannot overflow int.
			long width = maximum.getX() - minimum.getX() + 1L;
			long height = maximum.getY() - minimum.getY() + 1L;
			long length = maximum.getZ() - minimum.getZ() + 1L;
			if (width > MAX_SPAN || height > MAX_SPAN || length > MAX_SPAN || width * height * length > MAX_VOLUME) {
				throw new IllegalStateException("too_large");
			}
			// Full 3x3x3 neighborhood (26 neighbors), skipping the center cell.
			for (int dy = -1; dy <= 1; dy++) {
				for (int dz = -1; dz <= 1; dz++) {
					for (int dx = -1; dx <= 1; dx++) {
						if (dx == 0 && dy == 0 && dz == 0) continue;
						enqueue(pos.offset(dx, dy, dz));
					}
				}
			}
		}
	}

	private void enqueue(BlockPos pos) {
		if (pos.getY() < floor || pos.getY() >= ceiling) return;
		if (visited.add(pos.asLong())) {
			// Counts every position ever queued, EMPTY ones included, so wide sparse regions can
			// hit this limit before MAX_BLOCKS.
			if (visited.size() > MAX_PROBES) throw new IllegalStateException("too_large");
			pending.enqueue(pos.asLong());
		}
	}

	public boolean complete() { return pending.isEmpty(); }
	public int blockCount() { return blocks; }
	public BlockPos minimum() { return minimum; }
	public BlockPos maximum() { return maximum; }
}
