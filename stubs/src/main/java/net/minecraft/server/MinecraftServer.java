// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the server's levels (any dimension asked for is made on first request), players, commands, tick (its tick events around each level's), and loading and saving its players and levels; no networking or world generation.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(MinecraftServer.class);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ResourceManager resourceManager = ResourceManager.classpath("data");
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final RecipeManager recipeManager = new RecipeManager();
    private net.minecraft.world.item.alchemy.PotionBrewing potionBrewing = net.minecraft.world.item.alchemy.PotionBrewing.EMPTY;
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path serverDirectory;
    private final Thread serverThread;
    private int tickCount;
    private long averageTickTimeNanos;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final WorldData worldData = new WorldData(new WorldOptions(0L, true, false));
    private boolean running = true;
    public MinecraftServer() { this(Path.of(".")); }
    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.serverThread = Thread.currentThread();
        // Like the game's level storage, the server opens (and creates) its world folder before it starts.
        try {
            java.nio.file.Files.createDirectories(serverDirectory.resolve("world"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        getLevel(Level.OVERWORLD);
        getLevel(Level.NETHER);
        getLevel(Level.END);
    }
    public RegistryAccess.Frozen registryAccess() { return RegistryAccess.STAND_IN; }
    public ServerLevel overworld() { return getLevel(Level.OVERWORLD); }
    /**
     * Unlike Minecraft's, which only returns existing levels, a declared dimension with no level
     * yet gets one made here.
     */
    public synchronized ServerLevel getLevel(ResourceKey<Level> dimension) {
        if (dimension == null) return null;
        ServerLevel level = levels.get(dimension);
        if (level == null && isDeclared(dimension)) levels.put(dimension, level = new ServerLevel(this, dimension));
        return level;
    }
    // A level exists for the vanilla dimensions and for each one that a data pack declares in data/<namespace>/dimension/<path>.json.
    private static final Map<ResourceKey<Level>, Boolean> DECLARED = new java.util.concurrent.ConcurrentHashMap<>();
    private static boolean isDeclared(ResourceKey<Level> dimension) {
        if (dimension.equals(Level.OVERWORLD) || dimension.equals(Level.NETHER) || dimension.equals(Level.END)) return true;
        // Asked on every lookup of a missing level, so the classpath is searched once a dimension.
        return DECLARED.computeIfAbsent(dimension, key -> MinecraftServer.class.getResource(
                "/data/" + key.location().getNamespace() + "/dimension/" + key.location().getPath() + ".json") != null);
    }
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }
    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public Commands getCommands() { return commands; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public net.minecraft.world.item.alchemy.PotionBrewing potionBrewing() { return potionBrewing; }
    // The brewing mixes, built once at start from RegisterBrewingRecipesEvent.
    public void setPotionBrewing(net.minecraft.world.item.alchemy.PotionBrewing potionBrewing) { this.potionBrewing = potionBrewing; }
    public StructureTemplateManager getStructureManager() { return structureTemplateManager; }
    /**
     * Any op gets level 4 here; Minecraft's gives an op the level stored in its ops entry.
     */
    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }
    public int getTickCount() { return tickCount; }
    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /**
     * Never turns false here, as nothing clears running; Minecraft's turns false once the server
     * halts.
     */
    public boolean isRunning() { return running; }
    public void execute(Runnable task) { if (isSameThread()) task.run(); else tasks.add(task); }
    public void tickServer() {
        long start = System.nanoTime();
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Pre(() -> true, this));
        for (ServerLevel level : getAllLevels()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Pre(() -> true, level));
            level.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(() -> true, level));
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(() -> true, this));
        averageTickTimeNanos = (averageTickTimeNanos * 99 + (System.nanoTime() - start)) / 100;
    }
    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource resource) { return serverDirectory.resolve("world").resolve(resource.getId()).normalize(); }
    // Like the game's loadLevel, before the server starts: a level is made for each dimension the world holds a folder for, and
    // every level loads what was saved for it.
    public void loadLevel() {
        Path dimensions = getWorldPath(LevelResource.ROOT).resolve("dimensions");
        if (java.nio.file.Files.isDirectory(dimensions)) {
            try (java.util.stream.Stream<Path> folders = java.nio.file.Files.walk(dimensions, 2)) {
                folders.map(dimensions::relativize).filter(folder -> folder.getNameCount() == 2).forEach(folder -> getLevel(ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(folder.getName(0).toString(), folder.getName(1).toString()))));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        for (ServerLevel level : getAllLevels()) level.load();
    }
    /**
     * The three flags are ignored here and true is always returned; Minecraft's uses them to log
     * and flush chunk storage.
     */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        for (ServerLevel level : getAllLevels()) level.save();
        return true;
    }
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        playerList.saveAll();
        return saveAllChunks(suppressLog, flush, force);
    }
    public Difficulty getDifficulty() { return difficulty; }
    public WorldData getWorldData() { return worldData; }
    /**
     * force is ignored and only the field changes; Minecraft's keeps a locked difficulty unless
     * forced, then updates spawning and tells players.
     */
    public void setDifficulty(Difficulty difficulty, boolean force) { this.difficulty = difficulty; }
    /**
     * Fixed at true; in Minecraft only the dedicated server answers true.
     */
    public boolean isDedicatedServer() { return true; }
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos()), Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }
    public final class WorldData {
        private final WorldOptions worldGenOptions;
        WorldData(WorldOptions worldGenOptions) { this.worldGenOptions = worldGenOptions; }
        public WorldOptions worldGenOptions() { return worldGenOptions; }
        public ServerLevelData overworldData() { return overworld().getLevelData(); }
        public Difficulty getDifficulty() { return difficulty; }
    }
    @Override public void sendSystemMessage(Component message) { LOGGER.info(message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return false; }
}
