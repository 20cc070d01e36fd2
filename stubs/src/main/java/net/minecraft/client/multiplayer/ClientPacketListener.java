// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection; it keeps
// the tab-list entries the server's player-info packets give, and hands the payloads and packets it sends to the
// server's end (the server's connection to the player, in the same process). Other packets from the server are not handled.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ClientPacketListener {
    private final Consumer<CustomPacketPayload> server;
    /** The server's end, which handles the packets this client sends. */
    public final ServerGamePacketListenerImpl serverConnection;
    public ClientPacketListener(Consumer<CustomPacketPayload> server, ServerGamePacketListenerImpl serverConnection) { this.server = server; this.serverConnection = serverConnection; }
    public ClientPacketListener() { this(payload -> { }, null); }
    public void send(CustomPacketPayload payload) { server.accept(payload); }
    private final Map<UUID, PlayerInfo> playerInfo = new HashMap<>();
    public PlayerInfo getPlayerInfo(UUID id) { return playerInfo.get(id); }
    /** The player-info packets: an entry for each player on the server, with the tab-list name it sends; the others go. */
    public void handlePlayerInfoUpdate(List<ServerPlayer> players) {
        playerInfo.keySet().removeIf(id -> players.stream().noneMatch(player -> player.getUUID().equals(id)));
        for (ServerPlayer player : players) {
            playerInfo.computeIfAbsent(player.getUUID(), id -> new PlayerInfo(player.getGameProfile())).setTabListDisplayName(player.getTabListDisplayName());
        }
    }
    private final Set<ResourceLocation> channels = new HashSet<>();
    /** The command packet: the server runs the command as the player. */
    public void sendCommand(String command) { serverConnection.handleChatCommand(command); }
    public void addChannel(ResourceLocation id) { channels.add(id); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }
    public void handleOpenBook(ClientboundOpenBookPacket packet) { }
}
