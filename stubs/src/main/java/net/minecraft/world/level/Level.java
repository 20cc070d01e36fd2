// Stand-in for Minecraft's net.minecraft.world.level.Level: a level that keeps its block states, block entities, entities and time in plain maps and fields, and saves and loads them in a form of its own; its blocks update their neighbours' shapes, tick and explode.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds a level's blocks, block entities, entities, chunks, biomes and scheduled ticks in plain
 * maps keyed by packed positions or ids. There is no chunk loading, lighting or client sync.
 * setBlock, tickBlocks and explode drive how blocks and entities behave, and saveContents and
 * loadContents carry the contents across a save. Many hooks that Minecraft implements do nothing
 * here or return a fixed value.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();
    public net.minecraft.world.TickRateManager tickRateManager() { return tickRateManager; }
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    private static ResourceKey<Level> key(String name) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name)); }
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected ResourceKey<Level> dimension;
    protected MinecraftServer server;
    protected ServerLevelData levelData = new ServerLevelData();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final Map<Long, Integer> tickingSections = new HashMap<>();
    private final Map<Long, Holder<net.minecraft.world.level.biome.Biome>> biomes = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private DamageSources damageSources;
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();
    protected Level() { this(OVERWORLD, false); }
    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.isClientSide = isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public MinecraftServer getServer() { return server; }
    @Override public RandomSource getRandom() { return random; }
    @Override public RegistryAccess registryAccess() { return server != null ? server.registryAccess() : null; }
    public RecipeManager getRecipeManager() { return server != null ? server.getRecipeManager() : null; }
    public net.minecraft.world.item.alchemy.PotionBrewing potionBrewing() { return server != null ? server.potionBrewing() : net.minecraft.world.item.alchemy.PotionBrewing.EMPTY; }
    public DamageSources damageSources() { if (damageSources == null) damageSources = new DamageSources(registryAccess()); return damageSources; }
    @Override public WorldBorder getWorldBorder() { return worldBorder; }
    public GameRules getGameRules() { return gameRules; }
    @Override public ServerLevelData getLevelData() { return levelData; }
    @Override public long getGameTime() { return levelData.getGameTime(); }
    public long getDayTime() { return levelData.getDayTime(); }
    @Override public long dayTime() { return getDayTime(); }
    public void setDayTime(long t) { levelData.setDayTime(t); }
    public void tickTime() { levelData.setGameTime(levelData.getGameTime() + 1); levelData.setDayTime(levelData.getDayTime() + 1); }
    /**
     * This reads only the day time: the first 12000 ticks of each 24000 are day. Minecraft instead
     * returns false in dimensions with fixed time and otherwise judges day by the sky darkness.
     */
    public boolean isDay() { return Math.floorMod(getDayTime(), 24000L) < 12000L; }
    public boolean isNight() { return !isDay(); }
    public boolean isRaining() { return levelData.isRaining(); }
    /**
     * partialTick is ignored and the level jumps straight between 1 and 0. Minecraft interpolates
     * its rain level between ticks, so rain fades in and out there.
     */
    public float getRainLevel(float partialTick) { return isRaining() ? 1.0F : 0.0F; }
    /**
     * This does nothing here, while Minecraft recomputes the sky darkness from the time and the
     * weather.
     */
    public void updateSkyBrightness() {}
    public BlockPos getSharedSpawnPos() { return levelData.getSpawnPos(); }
    public float getSharedSpawnAngle() { return levelData.getSpawnAngle(); }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { levelData.setSpawn(pos, angle); }
    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    @Override public BlockState getBlockState(BlockPos pos) { BlockState s = blocks.get(pos.asLong()); return s != null ? s : Blocks.AIR.defaultBlockState(); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    // Sets a state and its block entity; on the server the state's onPlace runs. Unless its shape is known (UPDATE_KNOWN_SHAPE), each of the six
    // neighbours then updates its shape towards it and takes the shape it returns (air breaks it).
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        BlockEntity be = blockEntities.get(key);
        if (be != null && old.getBlock() != state.getBlock()) { be.setRemoved(); blockEntities.remove(key); be = null; }
        if (be != null) be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock eb) { BlockEntity made = eb.newBlockEntity(pos.immutable(), state); if (made != null) setBlockEntity(made); }
        if (old.isRandomlyTicking() != state.isRandomlyTicking()) countRandomTicking(pos, state.isRandomlyTicking() ? 1 : -1);
        // Only the new state reacts to the change here. Minecraft's chunk also lets the old state
        // react to its removal, so blocks that clean up when removed do not do so in this stub.
        if (!isClientSide) state.onPlace(this, pos, old, false);
        // Unlike Minecraft, UPDATE_NEIGHBORS sends no neighbour-changed calls and no client update
        // is queued. The shape pass below is the only neighbour work done.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) != 0 || recursionLeft <= 0) return true;
        for (Direction direction : Direction.values()) {
            BlockPos near = pos.relative(direction);
            BlockState neighbour = getBlockState(near), shaped = neighbour.updateShape(direction.getOpposite(), state, this, near, pos);
            if (shaped == neighbour) continue;
            if (shaped.isAir()) destroyBlock(near, true, null, recursionLeft - 1);
            else setBlock(near, shaped, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }
    // How many randomly ticking blocks each 16x16x16 section holds, for tickBlocks.
    private void countRandomTicking(BlockPos pos, int change) {
        long section = BlockPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
        if (tickingSections.merge(section, change, Integer::sum) == 0) tickingSections.remove(section);
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    /**
     * moved is ignored here; Minecraft adds UPDATE_MOVE_BY_PISTON to the flags when it is true.
     */
    @Override public boolean removeBlock(BlockPos pos, boolean moved) { return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3); }
    /**
     * This only removes the block: drop, breaker and recursionLeft are ignored. So, unlike
     * Minecraft, no items drop and no break effect plays.
     */
    @Override public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) { return !getBlockState(pos).isAir() && removeBlock(pos, false); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    @Override public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { BlockEntity be = blockEntities.get(pos.asLong()); return be == null || be.isRemoved() ? null : be; }
    public void setBlockEntity(BlockEntity be) { be.setLevel(this); be.clearRemoved(); blockEntities.put(be.getBlockPos().asLong(), be); }
    public void removeBlockEntity(BlockPos pos) { BlockEntity be = blockEntities.remove(pos.asLong()); if (be != null) be.setRemoved(); }
    public List<BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        List<BlockEntity> out = new ArrayList<>();
        for (BlockEntity be : blockEntities.values()) if (!be.isRemoved() && be.getBlockPos().getX() >> 4 == chunk.x && be.getBlockPos().getZ() >> 4 == chunk.z) out.add(be);
        return out;
    }
    // What the server saves of a level, in the stand-in's own form: its time, its blocks (a palette of states and each
    // position's index into it), its block entities (saveWithFullMetadata) and its entities other than players (with their type).
    public net.minecraft.nbt.CompoundTag saveContents() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putLong("Time", getGameTime());
        tag.putLong("DayTime", getDayTime());
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        long[] positions = new long[blocks.size()];
        int[] states = new int[blocks.size()];
        int i = 0;
        for (Map.Entry<Long, BlockState> block : blocks.entrySet()) {
            positions[i] = block.getKey();
            states[i++] = palette.computeIfAbsent(block.getValue(), state -> palette.size());
        }
        net.minecraft.nbt.ListTag paletteTag = new net.minecraft.nbt.ListTag();
        for (BlockState state : palette.keySet()) paletteTag.add(net.minecraft.nbt.NbtUtils.writeBlockState(state));
        tag.put("Palette", paletteTag);
        tag.putLongArray("Positions", positions);
        tag.putIntArray("States", states);
        net.minecraft.nbt.ListTag blockEntityTags = new net.minecraft.nbt.ListTag();
        for (BlockEntity be : blockEntities.values()) if (!be.isRemoved()) blockEntityTags.add(be.saveWithFullMetadata(registryAccess()));
        tag.put("BlockEntities", blockEntityTags);
        net.minecraft.nbt.ListTag entityTags = new net.minecraft.nbt.ListTag();
        for (Entity e : live()) {
            net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
            if (!(e instanceof Player) && e.save(saved)) entityTags.add(saved);
        }
        tag.put("Entities", entityTags);
        return tag;
    }
    // Loads what saveContents wrote into a new level: the block states as they were (no updates, but counted for random ticks), then the block entities
    // (each made by the type its id names, over its saved tag) and the entities (each made by its type, over its saved tag).
    public void loadContents(net.minecraft.nbt.CompoundTag tag) {
        levelData.setGameTime(tag.getLong("Time"));
        levelData.setDayTime(tag.getLong("DayTime"));
        net.minecraft.nbt.ListTag paletteTag = tag.getList("Palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(net.minecraft.nbt.NbtUtils.readBlockState(holderLookup(Registries.BLOCK), paletteTag.getCompound(i)));
        long[] positions = tag.getLongArray("Positions");
        int[] states = tag.getIntArray("States");
        for (int i = 0; i < positions.length; i++) {
            BlockState state = palette.get(states[i]);
            if (state.isAir()) continue;
            blocks.put(positions[i], state);
            if (state.isRandomlyTicking()) countRandomTicking(BlockPos.of(positions[i]), 1);
        }
        net.minecraft.nbt.ListTag blockEntityTags = tag.getList("BlockEntities", 10);
        for (int i = 0; i < blockEntityTags.size(); i++) {
            net.minecraft.nbt.CompoundTag saved = blockEntityTags.getCompound(i);
            BlockPos pos = new BlockPos(saved.getInt("x"), saved.getInt("y"), saved.getInt("z"));
            var type = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.tryParse(saved.getString("id")));
            if (type == null) continue;
            BlockEntity be = type.create(pos, getBlockState(pos));
            be.loadWithComponents(saved, registryAccess());
            setBlockEntity(be);
        }
        net.minecraft.nbt.ListTag entityTags = tag.getList("Entities", 10);
        for (int i = 0; i < entityTags.size(); i++) net.minecraft.world.entity.EntityType.create(entityTags.getCompound(i), this).ifPresent(this::addFreshEntity);
    }
    public boolean areEntitiesLoaded(long chunk) { return true; }
    @Override public Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) { Holder<net.minecraft.world.level.biome.Biome> b = biomes.get(BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2)); return b != null ? b : LevelAccessor.super.getBiome(pos); }
    public void setNoiseBiome(int qx, int qy, int qz, Holder<net.minecraft.world.level.biome.Biome> biome) { biomes.put(BlockPos.asLong(qx, qy, qz), biome); }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return lightEngine; }
    @Override public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) { scheduledTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + Math.max(1, delay))); }
    // Runs the block ticks that are due, the random ticks and the block entity tickers; the server's tick calls this after tickTime(). In each
    // 16x16x16 section that holds randomly ticking blocks, randomTickSpeed positions are picked at random, and such a block there gets its randomTick.
    public void tickBlocks() {
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> t.due <= getGameTime() && due.add(t));
        for (ScheduledTick t : due) { BlockState s = getBlockState(t.pos); if (s.is(t.block) && this instanceof net.minecraft.server.level.ServerLevel sl) s.tick(sl, t.pos, random); }
        int speed = getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        for (long section : new ArrayList<>(tickingSections.keySet())) {
            BlockPos corner = BlockPos.of(section);
            for (int i = 0; i < speed && this instanceof net.minecraft.server.level.ServerLevel sl; i++) {
                BlockPos pos = new BlockPos((corner.getX() << 4) + random.nextInt(16), (corner.getY() << 4) + random.nextInt(16), (corner.getZ() << 4) + random.nextInt(16));
                BlockState s = getBlockState(pos);
                if (s.isRandomlyTicking()) s.randomTick(sl, pos, random);
            }
        }
        tickBlockEntities();
    }
    private record ScheduledTick(BlockPos pos, net.minecraft.world.level.block.Block block, long due) {}
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock eb)) continue;
            net.minecraft.world.level.block.entity.BlockEntityTicker ticker = eb.getTicker(this, be.getBlockState(), (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
    }
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    @Override public boolean addFreshEntity(Entity e) {
        if (e.isRemoved()) return false;
        for (Entity o : entities.values()) if (o != e && !o.isRemoved() && o.getUUID().equals(e.getUUID())) return false;
        entities.put(e.getId(), e);
        return true;
    }
    // Drops an entity from this level's list without marking it removed (a player moving to another level).
    public void forgetEntity(Entity e) { entities.remove(e.getId()); }
    private List<Entity> live() { entities.values().removeIf(Entity::isRemoved); return new ArrayList<>(entities.values()); }
    private static boolean inside(Entity e, AABB box) {
        if (box.contains(e.getX(), e.getY(), e.getZ())) return true;
        AABB bb = e.getBoundingBox();
        return bb != null && box.intersects(bb);
    }
    public Entity getEntity(int id) { Entity e = entities.get(id); return e == null || e.isRemoved() ? null : e; }
    public Entity getEntity(UUID id) { for (Entity e : live()) if (id.equals(e.getUUID())) return e; return null; }
    public Iterable<Entity> getAllEntities() { return live(); }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : live()) if (e != except && inside(e, box) && (filter == null || filter.test(e))) out.add(e);
        return out;
    }
    @Override public List<net.minecraft.world.phys.shapes.VoxelShape> getEntityCollisions(Entity e, AABB box) {
        List<net.minecraft.world.phys.shapes.VoxelShape> out = new ArrayList<>();
        for (Entity other : getEntities(e, box, o -> o.canBeCollidedWith() && (e == null || !e.isPassengerOfSameVehicle(o))))
            if (other.getBoundingBox().intersects(box)) out.add(net.minecraft.world.phys.shapes.Shapes.create(other.getBoundingBox()));
        return out;
    }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : live()) { T t = test.tryCast(e); if (t != null && inside(e, box) && (filter == null || filter.test(t))) out.add(t); }
        return out;
    }
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out) { getEntities(test, box, filter, out, Integer.MAX_VALUE); }
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out, int max) {
        for (T t : getEntities(test, box, filter)) { if (out.size() >= max) return; out.add(t); }
    }
    @Override public List<? extends Player> players() { List<Player> out = new ArrayList<>(); for (Entity e : live()) if (e instanceof Player p) out.add(p); return out; }
    /**
     * These sound methods do nothing here, while Minecraft's levels play or broadcast the sound.
     */
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { return explode(source, null, null, x, y, z, radius, false, interaction); }
    public Explosion explode(Entity source, DamageSource damage, ExplosionDamageCalculator calc, Vec3 pos, float radius, boolean fire, ExplosionInteraction interaction) { return explode(source, damage, calc, pos.x, pos.y, pos.z, radius, fire, interaction); }
    // NeoForge's ExplosionEvent.Start (cancelled, nothing happens), then the blast.
    public Explosion explode(Entity source, DamageSource damage, ExplosionDamageCalculator calc, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // Here every interaction except NONE destroys blocks. Minecraft picks the block
        // interaction by kind, for example from the mobGriefing rule for MOB, and it only triggers
        // blocks for TRIGGER.
        Explosion explosion = new Explosion(this, source, damage, calc, x, y, z, radius, fire, interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Start(this, explosion)).isCanceled()) explosion.explode();
        return explosion;
    }
    @Override public void close() {}
    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension + "]"; }
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
