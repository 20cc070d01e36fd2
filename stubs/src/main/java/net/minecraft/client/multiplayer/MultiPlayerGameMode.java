// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: what the local player does reaches the
// server as the packets do. Right-clicks run the client's half on the client level first, then the server's; menu
// clicks are made once, by the server, since the client's screen shows the server's own menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) { this.minecraft = minecraft; this.connection = connection; }
    public void setLocalMode(GameType mode) { localPlayerMode = mode; }
    public GameType getPlayerMode() { return localPlayerMode; }
    public void handleInventoryButtonClick(int containerId, int buttonId) { connection.serverConnection.handleContainerButtonClick(containerId, buttonId); }
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        if (containerId != player.containerMenu.containerId) return;
        connection.serverConnection.handleContainerClick(containerId, slotId, mouseButton, clickType);
    }
    // The item's use on the client (NeoForge's RightClickItem first), then the use packet.
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult result = InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (!player.getCooldowns().isOnCooldown(stack.getItem())) {
            PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
            if (event.isCanceled()) result = event.getCancellationResult();
            else {
                InteractionResultHolder<ItemStack> used = stack.use(minecraft.level, player, hand);
                if (used.getObject() != stack) player.setItemInHand(hand, used.getObject());
                result = used.getResult();
            }
        }
        connection.serverConnection.handleUseItem(hand);
        return result;
    }
    // NeoForge's RightClickBlock, the block's use, then the item's useOn, all on the client; then the use-on packet.
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = performUseItemOn(player, hand, hit);
        connection.serverConnection.handleUseItemOn(hand, hit);
        return result;
    }
    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.SUCCESS;
        boolean holdsItems = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holdsItems)) {
            BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
            ItemInteractionResult onBlock = state.useItemOn(stack, minecraft.level, player, hand, hit);
            if (onBlock.consumesAction()) return onBlock.result();
            if (onBlock == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult withoutItem = state.useWithoutItem(minecraft.level, player, hit);
                if (withoutItem.consumesAction()) return withoutItem;
            }
        }
        if (event.getUseItem() == TriState.FALSE || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (localPlayerMode != GameType.CREATIVE) return stack.useOn(context);
        int count = stack.getCount();
        InteractionResult result = stack.useOn(context);
        stack.setCount(count);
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
