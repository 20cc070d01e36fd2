/*
 * Reassembles one schematic from ordered parts. Each part must start where the previous one ended,
 * repeat the first part's total and not run past it, and bytes() works only once the total is
 * reached.
 */
package com.alsavia.anotherscape.structure;

import java.io.ByteArrayOutputStream;

/** Reassembles a chunked schematic download. */
public final class StructureDownload {
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	/**
	 * Stays -1 until the first accepted part fixes the total.
	 */
	private int expected = -1;

	public void append(int offset, int total, byte[] part) {
		if (total <= 0 || total > SpongeSchematic.MAX_FILE_BYTES || offset != data.size()
			|| part.length == 0 || part.length > StructureExportPayloads.CHUNK_BYTES
			|| (long) offset + part.length > total
			|| (expected != -1 && total != expected)) {
			throw new IllegalArgumentException("Invalid schematic transfer");
		}
		expected = total;
		data.writeBytes(part);
	}

	public boolean complete() { return expected > 0 && data.size() == expected; }

	public byte[] bytes() {
		if (!complete()) throw new IllegalStateException("Incomplete schematic transfer");
		return data.toByteArray();
	}
}
