// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server; what it is told is kept in a list the launcher reads.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final ClientInformation clientInformation;
    private final List<Component> receivedMessages = Collections.synchronizedList(new ArrayList<>());
    private final PlayerAdvancements advancements;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;
    private Entity camera;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean disconnected;
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(this);
        this.camera = this;
    }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public ClientInformation clientInformation() { return clientInformation; }
    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /**
     * Only adds the message to the list and ignores the overlay flag, whereas Minecraft sends a
     * chat packet through the connection.
     */
    public void sendSystemMessage(Component message, boolean overlay) { receivedMessages.add(message); }
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }
    public List<Component> getReceivedMessages() { return receivedMessages; }
    /**
     * Always true here; Minecraft's player accepts success feedback only when the
     * sendCommandFeedback game rule is on.
     */
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }
    @Override public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }
    // NeoForge's PlayerChangeGameModeEvent comes first, and a cancel keeps the mode; then the mode is set and the abilities follow it.
    public boolean setGameMode(GameType type) {
        if (type != gameMode.getGameModeForPlayer() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangeGameModeEvent(this, type)).isCanceled()) return false;
        return gameMode.changeGameModeForPlayer(type);
    }
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    // Within its level the player is moved; into another it goes through changeDimension.
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Within the level the player is only moved; Minecraft also sends a teleport packet
        // through the connection.
        if (level == level()) moveTo(x, y, z, yRot, xRot);
        else changeDimension(new DimensionTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING));
    }
    /**
     * The relative set is ignored here; Minecraft passes it on in its teleport packet.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<net.minecraft.world.entity.RelativeMovement> relative, float yRot, float xRot) {
        teleportTo(level, x, y, z, yRot, xRot);
        return true;
    }
    // A player changes level as the host moves it (its game mode follows): NeoForge's EntityTravelToDimensionEvent first (cancelled,
    // the player stays), and its PlayerChangedDimensionEvent after a move into another level.
    @Override public Entity changeDimension(DimensionTransition transition) {
        if (isRemoved()) return null;
        ServerLevel from = serverLevel();
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, transition.newLevel().dimension())).isCanceled()) return null;
        if (from != transition.newLevel()) {
            from.forgetEntity(this);
            setServerLevel(transition.newLevel());
            transition.newLevel().addNewPlayer(this);
        }
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        if (from != transition.newLevel()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), transition.newLevel().dimension()));
        }
        return this;
    }
    // Each tick a dig goes on (the game mode's tick), the open menu sends its changes, and a menu that is no longer valid for the player is closed.
    @Override public void tick() {
        gameMode.tick();
        super.tick();
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }
    public void setServerLevel(ServerLevel level) { setLevel(level); gameMode.setLevel(level); }
    // The player's data also holds its game mode and its level, into which the player list puts a player who joins again.
    @Override public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        tag.putString("Dimension", level().dimension().location().toString());
    }
    @Override public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType")) gameMode.changeGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
    }
    public Entity getCamera() { return camera == null ? this : camera; }
    public void setCamera(Entity entity) { camera = entity == null ? this : entity; }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public ServerStatsCounter getStats() { return stats; }
    public void awardStat(Stat<?> stat, int amount) { stats.increment(this, stat, amount); }
    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    /**
     * sendMessage is ignored; Minecraft tells the player their spawn point is set.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
    }
    /**
     * The saved position is used without looking at the block there; Minecraft checks for a bed or
     * respawn anchor unless the spawn is forced.
     */
    public DimensionTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory, DimensionTransition.PostDimensionTransition after) {
        ServerLevel level = server.getLevel(respawnDimension);
        if (level != null && respawnPosition != null) return new DimensionTransition(level, Vec3.atBottomCenterOf(respawnPosition), Vec3.ZERO, respawnAngle, 0F, false, after);
        ServerLevel overworld = server.overworld();
        return new DimensionTransition(overworld, Vec3.atBottomCenterOf(adjustSpawnLocation(overworld, overworld.getSharedSpawnPos())), Vec3.ZERO,
                overworld.getSharedSpawnAngle(), 0F, respawnPosition != null, after);
    }
    /**
     * Returns the position unchanged; Minecraft spreads players around the world spawn by the
     * spawnRadius game rule.
     */
    public BlockPos adjustSpawnLocation(ServerLevel level, BlockPos pos) { return pos; }
    // What a respawned player takes from the one it replaces, as vanilla's restoreFrom: its game mode, attributes' base values,
    // enchantment seed and ender chest; its inventory and XP only with keepInventory (or as a spectator). Then NeoForge's
    // persisted data and PlayerEvent.Clone.
    public void restoreFrom(ServerPlayer that) {
        gameMode.changeGameModeForPlayer(that.gameMode.getGameModeForPlayer());
        for (net.minecraft.world.entity.ai.attributes.AttributeInstance attribute : that.getAttributes().getAttributes()) {
            getAttributes().getInstance(attribute.getAttribute()).setBaseValue(attribute.getBaseValue());
        }
        setHealth(getMaxHealth());
        if (that.level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY) || that.isSpectator()) {
            getInventory().replaceWith(that.getInventory());
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
            setScore(that.getScore());
        }
        enchantmentSeed = that.enchantmentSeed;
        enderChestInventory = that.enderChestInventory;
        if (that.getPersistentData().contains("PlayerPersisted")) getPersistentData().put("PlayerPersisted", that.getPersistentData().get("PlayerPersisted").copy());
        // wasDeath is always true here; Minecraft reports false for a clone that keeps everything,
        // such as one leaving the End.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(this, that, true));
    }
    public void copyRespawnPosition(ServerPlayer that) {
        setRespawnPosition(that.respawnDimension, that.respawnPosition, that.respawnAngle, that.respawnForced, false);
    }
    /**
     * Adventure mode is always restricted here; Minecraft allows the action when the player may
     * build or the held item may break the block.
     */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType type) { return type == GameType.SPECTATOR || type == GameType.ADVENTURE; }
    public void setChunkTrackingView(ChunkTrackingView view) { chunkTrackingView = view; }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
    // The tab list's name is the one NeoForge's PlayerEvent.TabListNameFormat gives (null: the plain name), kept until refreshTabListName asks again.
    private Component tabListDisplayName;
    private boolean hasTabListName;
    public void refreshTabListName() {
        tabListDisplayName = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.TabListNameFormat(this)).getDisplayName();
        hasTabListName = true;
    }
    public Component getTabListDisplayName() { if (!hasTabListName) refreshTabListName(); return tabListDisplayName; }
    public void setExperienceLevels(int levels) { experienceLevel = levels; }
    public void setExperiencePoints(int points) { experienceProgress = points / (float) getXpNeededForNextLevel(); }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), server.getProfilePermissions(getGameProfile()),
                getName().getString(), getDisplayName(), server, this);
    }
}
