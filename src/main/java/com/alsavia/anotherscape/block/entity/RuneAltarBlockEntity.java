/*
 * Records the game tick at which an animation was last restarted, so that rendering code can work
 * out how far the animation has run. restartCacheAnimation stores the current game time, marks the
 * entity dirty and, on the server, sends a block update. The client receives the value through the
 * update tag and packet, which reuse the full save. cacheAnimationElapsedTicks then turns the
 * stored tick into elapsed time. Example: a start of 100, a current time of 130 and a partial tick
 * of 0.5 give 30.5.
 */
package com.alsavia.anotherscape.block.entity;

import com.alsavia.anotherscape.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class RuneAltarBlockEntity extends BlockEntity {
	private static final String ANIMATION_START_TICK_TAG = "CacheAnimationStartTick";

	private long cacheAnimationStartTick;

	public RuneAltarBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.RUNE_ALTAR.get(), pos, state);
	}

	public void restartCacheAnimation() {
		// Without a level there is no game time to record, so the call does nothing.
		if (level == null) {
			return;
		}
		cacheAnimationStartTick = level.getGameTime();
		setChanged();
		if (!level.isClientSide()) {
			BlockState state = getBlockState();
			level.sendBlockUpdated(getBlockPos(), state, state, 2);
		}
	}

	public float cacheAnimationElapsedTicks(float partialTick) {
		if (level == null) {
			return partialTick;
		}
		long now = level.getGameTime();
		// A start tick later than now is clamped to 0 elapsed, so the animation never runs
		// backwards.
		return Math.max(0L, now - cacheAnimationStartTick) + partialTick;
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putLong(ANIMATION_START_TICK_TAG, cacheAnimationStartTick);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// A missing or negative stored tick becomes 0, so the animation appears to have started at
		// the world's first tick.
		cacheAnimationStartTick = Math.max(0L, tag.contains(ANIMATION_START_TICK_TAG)
				? tag.getLong(ANIMATION_START_TICK_TAG)
				: 0L);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return saveWithoutMetadata(registries);
	}

	@Override
	public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
		loadWithComponents(tag, registries);
	}

	@Override
	@Nullable
	public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
		return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
	}
}
