// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: what the local player does reaches the
// server as the packets do. Right-clicks run the client's half on the client level first, then the server's; menu
// clicks are made once, by the server, since the client's screen shows the server's own menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) { this.minecraft = minecraft; this.connection = connection; }
    public void setLocalMode(GameType mode) { localPlayerMode = mode; mode.updatePlayerAbilities(minecraft.player.getAbilities()); }
    public void handleInventoryButtonClick(int containerId, int buttonId) { connection.serverConnection.handleContainerButtonClick(containerId, buttonId); }
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        if (containerId != player.containerMenu.containerId) return;
        connection.serverConnection.handleContainerClick(containerId, slotId, mouseButton, clickType);
    }
    // The item's use on the client (NeoForge's RightClickItem first), then the use packet.
    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult result = ServerPlayerGameMode.useItem(player, minecraft.level, localPlayerMode, player.getItemInHand(hand), hand);
        connection.serverConnection.handleUseItem(hand);
        return result;
    }
    // NeoForge's RightClickBlock, the block's use, then the item's useOn, all on the client; then the use-on packet.
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = ServerPlayerGameMode.useItemOn(player, minecraft.level, localPlayerMode, player.getItemInHand(hand), hand, hit, InteractionResult.SUCCESS);
        connection.serverConnection.handleUseItemOn(hand, hit);
        return result;
    }
    // The interaction on the client, then the interact packet. The client level holds the server's own entities (one
    // process), so their handling, which would run a second time with the local player, is left to the server.
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        InteractionResult result = localPlayerMode == GameType.SPECTATOR || !target.level().isClientSide() ? InteractionResult.PASS : player.interactOn(target, hand);
        connection.serverConnection.handleInteract(target.getId(), hand, player.isShiftKeyDown());
        return result;
    }
}
