// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: what the local player does reaches the
// server as the packets do. Right-clicks run the client's half on the client level first, then the server's; menu
// clicks are made once, by the server, since the client's screen shows the server's own menu; a dig posts its client event, then its packets.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos;
    private boolean isDestroying;
    private int destroyDelay;
    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) { this.minecraft = minecraft; this.connection = connection; }
    public void setLocalMode(GameType mode) { localPlayerMode = mode; mode.updatePlayerAbilities(minecraft.player.getAbilities()); }
    public void handleInventoryButtonClick(int containerId, int buttonId) { connection.serverConnection.handleContainerButtonClick(containerId, buttonId); }
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        if (containerId != player.containerMenu.containerId) return;
        connection.serverConnection.handleContainerClick(containerId, slotId, mouseButton, clickType);
    }
    // The attack key pressed on a block: NeoForge's LeftClickBlock on the client, then the dig's START packet, sent even when the client's event is
    // cancelled. The client level holds no blocks, so the server runs the dig's progress and breaks the block (a creative player's at once).
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        if (minecraft.player.blockActionRestricted(minecraft.level, pos, localPlayerMode)) return false;
        if (isDestroying && !pos.equals(destroyBlockPos)) connection.serverConnection.handlePlayerAction(PlayerInteractEvent.LeftClickBlock.Action.ABORT, destroyBlockPos, face);
        boolean cancelled = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(minecraft.player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled();
        connection.serverConnection.handlePlayerAction(PlayerInteractEvent.LeftClickBlock.Action.START, pos, face);
        isDestroying = !cancelled && localPlayerMode != GameType.CREATIVE;
        destroyBlockPos = pos.immutable();
        if (localPlayerMode == GameType.CREATIVE) destroyDelay = 5;
        return true;
    }
    // Each tick the attack key stays down on a block: the dig of that block goes on (NeoForge's LeftClickBlock, CLIENT_HOLD), another block's starts,
    // and in creative the next block breaks 5 ticks after the last.
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(minecraft.player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.CLIENT_HOLD));
        return true;
    }
    // The attack key let go: a dig in progress is aborted.
    public void stopDestroyBlock() {
        if (isDestroying) connection.serverConnection.handlePlayerAction(PlayerInteractEvent.LeftClickBlock.Action.ABORT, destroyBlockPos, Direction.DOWN);
        isDestroying = false;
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
