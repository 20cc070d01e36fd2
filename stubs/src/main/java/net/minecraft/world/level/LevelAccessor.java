// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: read/write access to a level (neutral defaults; Level keeps the real data).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.ServerLevelData;

public interface LevelAccessor extends LevelReader, EntityGetter {
    default MinecraftServer getServer() { return null; }
    /**
     * A new RandomSource on each call here, so calls share no sequence, unlike a Minecraft level's
     * own random.
     */
    default RandomSource getRandom() { return RandomSource.create(); }
    default long getGameTime() { return 0L; }
    default long dayTime() { return 0L; }
    default ServerLevelData getLevelData() { return null; }
    default Difficulty getDifficulty() { return Difficulty.NORMAL; }
    /**
     * Inhabited time and moon brightness are fixed at zero here, unlike in Minecraft's levels.
     */
    default DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(getDifficulty(), dayTime(), 0L, 0.0F); }
    /**
     * Always false with no change here, where a Minecraft level places the state.
     */
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return false; }
    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }
    default boolean removeBlock(BlockPos pos, boolean moved) { return false; }
    default boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }
    default boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) { return destroyBlock(pos, drop, breaker, 512); }
    default boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) { return false; }
    default boolean addFreshEntity(Entity e) { return false; }
    default void scheduleTick(BlockPos pos, Block block, int delay) {}
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
    default void blockUpdated(BlockPos pos, Block block) {}
    default void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    default void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source) { playSound(player, pos, sound, source, 1.0F, 1.0F); }
    default void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    default void levelEvent(Player player, int type, BlockPos pos, int data) {}
    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }
    default void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {}
    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context ctx) {}
}
