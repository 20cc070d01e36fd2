// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection; keeps
// the tab-list entries by player id and hands the payloads it sends to the server's end. Packets are not handled.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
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

public class ClientPacketListener {
    private final Consumer<CustomPacketPayload> server;
    public ClientPacketListener(Consumer<CustomPacketPayload> server) { this.server = server; }
    public ClientPacketListener() { this(payload -> { }); }
    public void send(CustomPacketPayload payload) { server.accept(payload); }
    private final Map<UUID, PlayerInfo> playerInfo = new HashMap<>();
    public PlayerInfo getPlayerInfo(UUID id) { return playerInfo.get(id); }
    public void putPlayerInfo(UUID id, PlayerInfo info) { playerInfo.put(id, info); }
    public final List<String> sentCommands = new ArrayList<>();
    private final Set<ResourceLocation> channels = new HashSet<>();
    public void sendCommand(String command) { sentCommands.add(command); }
    public void addChannel(ResourceLocation id) { channels.add(id); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }
    public void handleOpenBook(ClientboundOpenBookPacket packet) { }
}
