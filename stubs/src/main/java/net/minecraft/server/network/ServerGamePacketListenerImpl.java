// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's server-side connection; packets go to the Connection (which sends nothing); payloads are kept.
// The handle methods do what the server does with the client's packets (menu clicks and closing, commands, right-clicks, digging, respawning), taking the packet or its fields.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class ServerGamePacketListenerImpl implements net.minecraft.network.PacketListener {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
    private final int latency;
    /** The payloads sent to the player, in order, as its client receives them. */
    public final java.util.List<CustomPacketPayload> sent = new java.util.ArrayList<>();
    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.latency = cookie == null ? 0 : cookie.latency();
        player.connection = this;
    }
    public GameProfile getOwner() { return player.getGameProfile(); }
    public Connection getConnection() { return connection; }
    public int latency() { return latency; }
    public void send(Packet<?> packet) { send(packet, null); }
    public void send(Packet<?> packet, PacketSendListener listener) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) sent.add(custom.payload());
        if (connection != null) connection.send(packet, listener); else if (listener != null) listener.onSuccess();
    }
    public void send(CustomPacketPayload payload) { send(new ClientboundCustomPayloadPacket(payload)); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return true; }
    // The connection closes, and its player leaves the server (PlayerList.remove), once.
    public void disconnect(Component reason) {
        if (connection != null) connection.disconnect(reason);
        if (player.hasDisconnected()) return;
        player.disconnect();
        server.getPlayerList().remove(player);
    }
    public void teleport(double x, double y, double z, float yRot, float xRot) { teleport(x, y, z, yRot, xRot, java.util.Set.of()); }
    public void teleport(double x, double y, double z, float yRot, float xRot, java.util.Set<RelativeMovement> relative) {
        player.moveTo(relative.contains(RelativeMovement.X) ? player.getX() + x : x, relative.contains(RelativeMovement.Y) ? player.getY() + y : y,
                relative.contains(RelativeMovement.Z) ? player.getZ() + z : z, relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yRot : yRot,
                relative.contains(RelativeMovement.X_ROT) ? player.getXRot() + xRot : xRot);
    }
    // The container packets: they act on the open menu only while it is the one the client clicked and still valid.
    public void handleContainerButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == containerId && !player.isSpectator() && menu.stillValid(player) && menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
    }
    public void handleContainerClick(int containerId, int slotNum, int buttonNum, ClickType clickType) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId) return;
        if (player.isSpectator()) menu.sendAllDataToRemote();
        else if (menu.stillValid(player) && menu.isValidSlotIndex(slotNum)) {
            menu.clicked(slotNum, buttonNum, clickType, player);
            menu.broadcastChanges();
        }
    }
    public void handleContainerClose(int containerId) { player.doCloseContainer(); }
    // The respawn request (the death screen's Respawn button): a dead player is replaced by its respawned self, which this connection serves from then on.
    public void handleClientCommand(net.minecraft.network.protocol.game.ServerboundClientCommandPacket packet) {
        if (packet.getAction() == net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.getHealth() <= 0.0F) {
            player = server.getPlayerList().respawn(player, Entity.RemovalReason.KILLED);
        }
    }
    public void handleChatCommand(String command) { server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command); }
    // The right-click packets: the held item's use, a use on a block within reach, an interaction with an entity within reach.
    public void handleUseItem(InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return;
        if (player.gameMode.useItem(player, player.serverLevel(), stack, hand).shouldSwing()) player.swing(hand, true);
    }
    public void handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        if (!player.canInteractWithBlock(hit.getBlockPos(), 1.0)) return;
        if (player.gameMode.useItemOn(player, player.serverLevel(), player.getItemInHand(hand), hand, hit).shouldSwing()) player.swing(hand, true);
    }
    // The dig packet: its action on a block within reach.
    public void handlePlayerAction(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action action, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        if (player.canInteractWithBlock(pos, 1.0)) player.gameMode.handleBlockBreakAction(pos, action, face);
    }
    public void handleInteract(int entityId, InteractionHand hand, boolean usingSecondaryAction) {
        Entity target = player.serverLevel().getEntity(entityId);
        player.setShiftKeyDown(usingSecondaryAction);
        if (target != null && player.canInteractWithEntity(target, 1.0) && player.interactOn(target, hand).shouldSwing()) player.swing(hand, true);
    }
}
