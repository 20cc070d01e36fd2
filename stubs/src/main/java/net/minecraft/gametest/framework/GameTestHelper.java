// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper: a game test's level, origin, checks and scheduled work.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Map.Entry<Long, Runnable>> scheduled = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    public GameTestHelper(ServerLevel level, BlockPos origin) { this.level = level; this.origin = origin; }
    public ServerLevel getLevel() { return level; }
    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }
    public BlockPos relativePos(BlockPos absolute) { return absolute.subtract(origin); }
    public Vec3 absoluteVec(Vec3 relative) { return new Vec3(relative.x + origin.getX(), relative.y + origin.getY(), relative.z + origin.getZ()); }
    public void setBlock(int x, int y, int z, Block block) { setBlock(new BlockPos(x, y, z), block.defaultBlockState()); }
    public void setBlock(int x, int y, int z, BlockState state) { setBlock(new BlockPos(x, y, z), state); }
    public void setBlock(BlockPos pos, Block block) { setBlock(pos, block.defaultBlockState()); }
    public void setBlock(BlockPos pos, BlockState state) { level.setBlock(absolutePos(pos), state, 3); }
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(absolutePos(pos)); }
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) { return spawn(type, Vec3.atBottomCenterOf(pos)); }
    public <E extends Entity> E spawn(EntityType<E> type, int x, int y, int z) { return spawn(type, new BlockPos(x, y, z)); }
    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        E entity = type.create(level);
        if (entity == null) throw new GameTestAssertException("Failed to create entity " + type);
        Vec3 at = absoluteVec(pos);
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        // Minecraft's helper marks a spawned Mob as persistent before adding it; this stub adds
        // the entity as is.
        level.addFreshEntity(entity);
        return entity;
    }
    public ServerPlayer makeMockPlayer(GameType gameType) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "test-mock-player"), ClientInformation.createDefault());
        player.setGameMode(gameType);
        return player;
    }
    public void assertTrue(boolean condition, String message) { if (!condition) throw new GameTestAssertException(message); }
    public void assertFalse(boolean condition, String message) { if (condition) throw new GameTestAssertException(message); }
    public <N> void assertValueEqual(N actual, N expected, String name) {
        if (!Objects.equals(actual, expected)) throw new GameTestAssertException("Expected " + name + " to be " + expected + ", but was " + actual);
    }
    public void fail(String message) { throw new GameTestAssertException(message); }
    /**
     * In Minecraft this ends the test as passed; here it only sets a flag.
     */
    public void succeed() { succeeded = true; }
    public void runAfterDelay(long ticks, Runnable action) { scheduled.add(Map.entry(tick + ticks, action)); }
    public void runAtTickTime(long atTick, Runnable action) { scheduled.add(Map.entry(atTick, action)); }
    public void onEachTick(Runnable action) { everyTick.add(action); }
    public GameTestSequence startSequence() { GameTestSequence s = new GameTestSequence(this); sequences.add(s); return s; }
    public long getTick() { return tick; }
    /**
     * Minecraft advances a test's ticks from its own runner. Here nothing advances until a caller
     * calls tick(), and an exception from any callback propagates out of it.
     */
    public void tick() {
        tick++;
        for (Runnable r : new ArrayList<>(everyTick)) r.run();
        // An action scheduled at tick 5 runs on the call that makes tick 5. It is removed before
        // it runs, so an action that throws is not run again.
        for (Map.Entry<Long, Runnable> e : new ArrayList<>(scheduled)) if (e.getKey() <= tick) { scheduled.remove(e); e.getValue().run(); }
        for (GameTestSequence s : new ArrayList<>(sequences)) s.tick(tick);
    }
}
