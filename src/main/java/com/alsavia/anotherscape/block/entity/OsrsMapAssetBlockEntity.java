/*
 * Holds a list of placed object instances, plus optional terrain-clone parameters, saves both to
 * NBT and syncs them to clients. The instance list is always replaced rather than edited:
 * addInstance, removeInstance and replaceInstance build a copy and pass it to setInstances, which
 * ignores unchanged lists, marks the entity dirty and, on the server, sends a client update.
 * Instances are packed into a flat int array together with a format number, and the loader picks
 * the record width from that number so older saves decode with default values for fields they
 * lack.
 */
package com.alsavia.anotherscape.block.entity;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class OsrsMapAssetBlockEntity extends BlockEntity {
	private static final String INSTANCES_TAG = "ObjectAssetInstances";
	private static final String INSTANCE_FORMAT_TAG = "ObjectAssetInstanceFormat";
	private static final String TERRAIN_CLONE_TAG = "TerrainClone";
	private static final String TERRAIN_SOURCE_X_TAG = "TerrainSourceX";
	private static final String TERRAIN_SOURCE_Z_TAG = "TerrainSourceZ";
	private static final String TERRAIN_SOURCE_PLANE_TAG = "TerrainSourcePlane";
	private static final String TERRAIN_Y_OFFSET_TAG = "TerrainYOffset";
	private static final String TERRAIN_ROTATION_TAG = "TerrainRotation";
	private static final String TERRAIN_CLONE_FORMAT_TAG = "TerrainCloneFormat";
	/**
	 * The current format writes 14 ints per instance; formats 4, 3 and 2 used 13, 11 and 10, and
	 * any other number is read as 6.
	 */
	private static final int INSTANCE_FORMAT = 5;
	private static final int LEGACY_VALUES_PER_INSTANCE = 6;
	private static final int FORMAT_2_VALUES_PER_INSTANCE = 10;
	private static final int FORMAT_3_VALUES_PER_INSTANCE = 11;
	private static final int FORMAT_4_VALUES_PER_INSTANCE = 13;
	private static final int VALUES_PER_INSTANCE = 14;
	/**
	 * Static and shared by every instance of this class, so only the first client payload received
	 * is logged.
	 */
	private static final AtomicBoolean FIRST_CLIENT_SYNC_LOGGED = new AtomicBoolean();

	/**
	 * Always an unmodifiable list, so callers of instances() cannot change it behind setInstances.
	 */
	private List<Instance> instances = List.of();
	private boolean terrainClone;
	private int terrainSourceX;
	private int terrainSourceZ;
	private int terrainSourcePlane;
	private int terrainYOffset;
	private int terrainRotation;
	private int terrainCloneFormat;

	public OsrsMapAssetBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.OSRS_MAP_ASSET.get(), pos, state);
	}

	public List<Instance> instances() {
		return instances;
	}

	public void setInstances(List<Instance> instances) {
		// List.copyOf rejects null elements; comparing by record equality means an unchanged list
		// causes no save or packet.
		List<Instance> replacement = List.copyOf(instances);
		if (this.instances.equals(replacement)) {
			return;
		}
		this.instances = replacement;
		setChanged();
		if (getLevel() != null && !getLevel().isClientSide()) {
			BlockState state = getBlockState();
			// Flag 2 pushes the new update packet to clients without a block update to neighbours.
			getLevel().sendBlockUpdated(getBlockPos(), state, state, 2);
		}
	}

	/**
	 * Only marks the entity dirty; unlike setInstances it sends no client update itself.
	 */
	public void setTerrainClone(int sourceX, int sourceZ, int sourcePlane, int yOffset, int rotation, int cloneFormat) {
		terrainClone = true;
		terrainSourceX = sourceX;
		terrainSourceZ = sourceZ;
		// Plane is clamped to 0–3 (5 becomes 3, −1 becomes 0), rotation wraps to 0–3 (−1 becomes
		// 3, 5 becomes 1), and a negative format becomes 0.
		terrainSourcePlane = Math.max(0, Math.min(3, sourcePlane));
		terrainYOffset = yOffset;
		terrainRotation = Math.floorMod(rotation, 4);
		terrainCloneFormat = Math.max(0, cloneFormat);
		setChanged();
	}

	public boolean isTerrainClone() {
		return terrainClone;
	}

	public int terrainSourceX() {
		return terrainSourceX;
	}

	public int terrainSourceZ() {
		return terrainSourceZ;
	}

	public int terrainSourcePlane() {
		return terrainSourcePlane;
	}

	public int terrainYOffset() {
		return terrainYOffset;
	}

	public int terrainRotation() {
		return terrainRotation;
	}

	public int terrainCloneFormat() {
		return terrainCloneFormat;
	}

	/**
	 * Removes the first equal entry; because addInstance refuses duplicates, lists built only
	 * through these calls hold each instance once.
	 */
	public void removeInstance(Instance instance) {
		if (!instances.contains(instance)) {
			return;
		}
		List<Instance> replacement = new ArrayList<>(instances);
		replacement.remove(instance);
		setInstances(replacement);
	}

	public void addInstance(Instance instance) {
		if (instances.contains(instance)) {
			return;
		}
		List<Instance> replacement = new ArrayList<>(instances);
		replacement.add(instance);
		setInstances(replacement);
	}

	/**
	 * A null replacement deletes the entry in place; returns false, changing nothing, when the
	 * original is not present.
	 */
	public boolean replaceInstance(Instance original, @Nullable Instance replacement) {
		int index = instances.indexOf(original);
		if (index < 0) {
			return false;
		}
		List<Instance> replacements = new ArrayList<>(instances);
		if (replacement == null) {
			replacements.remove(index);
		} else {
			replacements.set(index, replacement);
		}
		setInstances(replacements);
		return true;
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putBoolean(TERRAIN_CLONE_TAG, terrainClone);
		// Clone fields are written only for clones; loadAdditional reads them regardless and gets
		// 0 when they are absent.
		if (terrainClone) {
			tag.putInt(TERRAIN_SOURCE_X_TAG, terrainSourceX);
			tag.putInt(TERRAIN_SOURCE_Z_TAG, terrainSourceZ);
			tag.putInt(TERRAIN_SOURCE_PLANE_TAG, terrainSourcePlane);
			tag.putInt(TERRAIN_Y_OFFSET_TAG, terrainYOffset);
			tag.putInt(TERRAIN_ROTATION_TAG, terrainRotation);
			tag.putInt(TERRAIN_CLONE_FORMAT_TAG, terrainCloneFormat);
		}
		tag.putInt(INSTANCE_FORMAT_TAG, INSTANCE_FORMAT);
		// Each record is written in the record's component order, so two instances produce 28
		// ints.
		int[] encoded = new int[instances.size() * VALUES_PER_INSTANCE];
		int cursor = 0;
		for (Instance instance : instances) {
			encoded[cursor++] = instance.objectId();
			encoded[cursor++] = instance.type();
			encoded[cursor++] = instance.orientation();
			encoded[cursor++] = instance.x2();
			encoded[cursor++] = instance.y2();
			encoded[cursor++] = instance.z2();
			encoded[cursor++] = instance.door() ? 1 : 0;
			encoded[cursor++] = instance.controlX();
			encoded[cursor++] = instance.controlY();
			encoded[cursor++] = instance.controlZ();
			encoded[cursor++] = instance.doubleSided() ? 1 : 0;
			encoded[cursor++] = instance.animationId();
			encoded[cursor++] = instance.animationMode();
			encoded[cursor++] = instance.animationCycleTicks();
		}
		tag.putIntArray(INSTANCES_TAG, encoded);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		terrainClone = tag.getBoolean(TERRAIN_CLONE_TAG);
		terrainSourceX = tag.getInt(TERRAIN_SOURCE_X_TAG);
		terrainSourceZ = tag.getInt(TERRAIN_SOURCE_Z_TAG);
		terrainSourcePlane = tag.getInt(TERRAIN_SOURCE_PLANE_TAG);
		terrainYOffset = tag.getInt(TERRAIN_Y_OFFSET_TAG);
		// Rotation is wrapped again on load, so an out-of-range stored value still ends up in 0–3.
		terrainRotation = Math.floorMod(tag.getInt(TERRAIN_ROTATION_TAG), 4);
		terrainCloneFormat = tag.getInt(TERRAIN_CLONE_FORMAT_TAG);
		int[] encoded = tag.getIntArray(INSTANCES_TAG);
		int format = tag.getInt(INSTANCE_FORMAT_TAG);
		// A missing format tag reads as 0 and falls back to the 6-value layout. Example: format 3
		// uses 11 values, reads door from offset 6 and doubleSided from offset 10, and defaults
		// animationId to −1 and the other two animation fields to 0.
		int stride = format == INSTANCE_FORMAT
				? VALUES_PER_INSTANCE
				: format == 4
				? FORMAT_4_VALUES_PER_INSTANCE
				: format == 3 ? FORMAT_3_VALUES_PER_INSTANCE
				: format == 2 ? FORMAT_2_VALUES_PER_INSTANCE : LEGACY_VALUES_PER_INSTANCE;
		List<Instance> decoded = new ArrayList<>(encoded.length / stride);
		// A trailing partial record is dropped: 30 ints at stride 14 give two instances and ignore
		// the last 2 values.
		for (int cursor = 0; cursor + stride <= encoded.length; cursor += stride) {
			decoded.add(new Instance(
					encoded[cursor],
					encoded[cursor + 1],
					encoded[cursor + 2],
					encoded[cursor + 3],
					encoded[cursor + 4],
					encoded[cursor + 5],
					format >= 2 && encoded[cursor + 6] != 0,
					format >= 2 ? encoded[cursor + 7] : 0,
					format >= 2 ? encoded[cursor + 8] : 0,
					format >= 2 ? encoded[cursor + 9] : 0,
					format >= 3 && encoded[cursor + 10] != 0,
					format >= 4 ? encoded[cursor + 11] : -1,
					format >= 4 ? encoded[cursor + 12] : 0
					,format >= INSTANCE_FORMAT ? encoded[cursor + 13] : 0
			));
		}
		instances = List.copyOf(decoded);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The full save goes to clients, so chunk sync carries the same instances and clone data
		// as disk.
		return saveWithoutMetadata(registries);
	}

	@Override
	public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
		// loadWithComponents runs loadAdditional, replacing the client's instance list with the
		// received one.
		loadWithComponents(tag, registries);
		if (FIRST_CLIENT_SYNC_LOGGED.compareAndSet(false, true)) {
			AnotherScape.LOGGER.info(
					"OSRS cache-object client payload received: anchor={} instances={} encodedValues={}",
					getBlockPos(),
					instances.size(),
					tag.getIntArray(INSTANCES_TAG).length
			);
		}
	}

	@Override
	@Nullable
	public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
		// create(this) builds the packet from getUpdateTag, so each sendBlockUpdated from
		// setInstances sends the full data.
		return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
	}

	/**
	 * animationId defaults to −1 and the other added fields to 0 or false when they are decoded
	 * from an older format.
	 */
	public record Instance(
			int objectId,
			int type,
			int orientation,
			int x2,
			int y2,
			int z2,
			boolean door,
			int controlX,
			int controlY,
			int controlZ,
			boolean doubleSided,
			int animationId,
			int animationMode,
			int animationCycleTicks) {
	}
}
