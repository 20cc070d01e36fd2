// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players on the server, their ops, broadcasts to them, respawns, and saving and loading their data.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.*;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private int maxPlayers = 20;
    public PlayerList(MinecraftServer server) { this.server = server; }
    public MinecraftServer getServer() { return server; }
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // A player who joins again is loaded from its saved data, into its saved level where the server has that level.
        load(player).map(saved -> server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.ResourceLocation.parse(saved.getString("Dimension"))))).ifPresent(player::setServerLevel);
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        server.getProfileCache().add(player.getGameProfile());
        ServerLevel level = player.serverLevel();
        level.addNewPlayer(player);
    }
    // A player's data lies in the world's playerdata folder under its id (gzip NBT, as the player saves itself).
    private java.nio.file.Path playerFile(ServerPlayer player) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
    }
    protected void save(ServerPlayer player) {
        try {
            java.nio.file.Files.createDirectories(playerFile(player).getParent());
            net.minecraft.nbt.NbtIo.writeCompressed(player.saveWithoutId(new net.minecraft.nbt.CompoundTag()), playerFile(player));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
    public Optional<net.minecraft.nbt.CompoundTag> load(ServerPlayer player) {
        if (!java.nio.file.Files.exists(playerFile(player))) return Optional.empty();
        try {
            net.minecraft.nbt.CompoundTag saved = net.minecraft.nbt.NbtIo.readCompressed(playerFile(player), net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            player.load(saved);
            return Optional.of(saved);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
    // A player who leaves: PlayerLoggedOutEvent while it is still online, then it is saved and removed.
    public void remove(ServerPlayer player) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        playersByUUID.remove(player.getUUID());
        player.serverLevel().removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        player.disconnect();
    }
    // A dead player is replaced by a new ServerPlayer: NeoForge's
    // PlayerRespawnPositionEvent may change where it goes (its respawn position, else the level's shared spawn); the new player
    // keeps the old one's connection, id and tags, takes what restoreFrom keeps (PlayerEvent.Clone), stands there and joins the
    // level and this list in the old one's place; then PlayerRespawnEvent.
    public ServerPlayer respawn(ServerPlayer player, net.minecraft.world.entity.Entity.RemovalReason reason) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player, reason);
        net.minecraft.world.level.portal.DimensionTransition transition = player.findRespawnPositionAndUseSpawnBlock(false,
                net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING);
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent(player, transition, false));
        transition = event.getDimensionTransition();
        ServerLevel level = transition.newLevel();
        ServerPlayer respawned = new ServerPlayer(server, level, player.getGameProfile(), player.clientInformation());
        respawned.connection = player.connection;
        respawned.restoreFrom(player);
        respawned.setId(player.getId());
        if (event.copyOriginalSpawnPosition() && !transition.missingRespawnBlock()) respawned.copyRespawnPosition(player);
        player.getTags().forEach(respawned::addTag);
        respawned.moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        level.addNewPlayer(respawned);
        players.add(respawned);
        playersByUUID.put(respawned.getUUID(), respawned);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(respawned));
        return respawned;
    }
    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) {
        ServerPlayer p = playersByUUID.get(id);
        if (p != null) return p;
        for (ServerPlayer q : players) if (q.getUUID().equals(id)) return q;
        return null;
    }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }
    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return maxPlayers; }
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : new ArrayList<>(players)) p.sendSystemMessage(message, overlay);
    }
    public void op(GameProfile profile) { ops.add(profile.getId()); }
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }
    public void saveAll() { for (ServerPlayer p : players) save(p); }
    // The server's stop disconnects every player.
    public void removeAll() { for (ServerPlayer p : new ArrayList<>(players)) p.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown")); }
}
