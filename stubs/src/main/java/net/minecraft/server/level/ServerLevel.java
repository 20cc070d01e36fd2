// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server-side level of one dimension (blocks and entities live in Level; what it saves, and its saved data, in its folder of the world).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level implements WorldGenLevel {
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final PoiManager poiManager = new PoiManager();
    private final StructureManager structureManager = new StructureManager();
    private long seed;
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(folder(server.getWorldPath(LevelResource.ROOT), dimension).resolve("data").toFile(), server.registryAccess());
    }
    // A dimension's folder in the world: the overworld's is the world's own, then DIM-1, DIM1 and dimensions/<namespace>/<path>.
    private static Path folder(Path world, ResourceKey<Level> dimension) {
        if (dimension.equals(Level.OVERWORLD)) return world;
        if (dimension.equals(Level.NETHER)) return world.resolve("DIM-1");
        if (dimension.equals(Level.END)) return world.resolve("DIM1");
        return world.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    // The stand-in's own file of what the level holds (Level.saveContents, gzip NBT) lies in its folder of the world.
    private Path savedFile() { return folder(server.getWorldPath(LevelResource.ROOT), dimension).resolve("stand-in-level.dat"); }
    // At start the level loads what was saved for it, if anything was.
    public void load() {
        if (!java.nio.file.Files.exists(savedFile())) return;
        try {
            loadContents(net.minecraft.nbt.NbtIo.readCompressed(savedFile(), net.minecraft.nbt.NbtAccounter.unlimitedHeap()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
    // Saving the level writes its file and its changed saved data.
    public void save() {
        try {
            java.nio.file.Files.createDirectories(savedFile().getParent());
            net.minecraft.nbt.NbtIo.writeCompressed(saveContents(), savedFile());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        dataStorage.save();
    }
    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    // The server's levels share one set of game rules, the overworld's.
    @Override public net.minecraft.world.level.GameRules getGameRules() { return server.overworld() == this ? super.getGameRules() : server.overworld().getGameRules(); }
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p && p.level() == this) out.add(p);
        return out;
    }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (filter.test(p)) out.add(p);
        return out;
    }
    // Time, block ticks, who tracks whom, then every entity (players included), each between NeoForge's EntityTickEvent.Pre (cancellable) and .Post.
    public void tick() {
        tickTime();
        tickBlocks();
        chunkSource.chunkMap.tick();
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || entity.level() != this) continue;
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        }
    }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public ThreadedLevelLightEngine getLightEngine() { return chunkSource.getLightEngine(); }
    // An entity joins (fresh, a player logging in, moving here or respawned) after NeoForge's EntityJoinLevelEvent, which can keep it out; then its onAddedToLevel.
    @Override public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled() || !super.addFreshEntity(entity)) return false;
        entity.onAddedToLevel();
        return true;
    }
    // An entity leaves when it is removed or moves to another level: its trackers stop tracking it, its onRemovedFromLevel, then NeoForge's EntityLeaveLevelEvent.
    @Override public void forgetEntity(Entity entity) {
        super.forgetEntity(entity);
        if (!entity.isAddedToLevel()) return;
        chunkSource.chunkMap.removeEntity(entity);
        entity.onRemovedFromLevel();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(entity, this));
    }
    public boolean addNewPlayer(ServerPlayer player) { return addFreshEntity(player); }
    public boolean tryAddFreshEntityWithPassengers(Entity entity) { return getEntity(entity.getUUID()) == null && addFreshEntity(entity); }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { player.remove(reason); }
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return false; }
    public LongSet getForcedChunks() { return forcedChunks; }
    public boolean setChunkForced(int x, int z, boolean force) { long key = ChunkPos.asLong(x, z); return force ? forcedChunks.add(key) : forcedChunks.remove(key); }
    @Override public long getSeed() { return seed; }
    public void setSeed(long seed) { this.seed = seed; }
    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }
    public StructureManager structureManager() { return structureManager; }
    public boolean isVillage(BlockPos pos) { return false; }
    public boolean isVillage(SectionPos pos) { return false; }
    public boolean isRaided(BlockPos pos) { return false; }
    public int getSeaLevel() { return 63; }
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public PoiManager getPoiManager() { return poiManager; }
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.of(); }
}
