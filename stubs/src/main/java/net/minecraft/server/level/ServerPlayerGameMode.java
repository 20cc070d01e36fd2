// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a player's game mode, digging and breaking blocks, and right-clicks with an item or on a block.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;
    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.ZERO;
    private float destroyProgress;
    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; this.level = player.serverLevel(); }
    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = type;
        type.updatePlayerAbilities(player.getAbilities());
        return true;
    }
    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }
    public boolean isSurvival() { return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE; }
    public void setLevel(ServerLevel level) { this.level = level; }
    // The dig packets: each posts NeoForge's LeftClickBlock with its action, and a cancelled START starts nothing. START runs the block's attack;
    // a creative player's block breaks at once, another's once the dig progress reaches 1, on this tick or over the ticks of the dig (tick). ABORT and STOP end the dig.
    public void handleBlockBreakAction(BlockPos pos, PlayerInteractEvent.LeftClickBlock.Action action, Direction face) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, action)).isCanceled()) return;
        isDestroyingBlock = false;
        if (action != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        if (isCreative()) {
            destroyBlock(pos);
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.blockActionRestricted(level, pos, gameModeForPlayer)) return;
        state.attack(level, pos, player);
        destroyPos = pos.immutable();
        destroyProgress = 0.0F;
        isDestroyingBlock = true;
        incrementDestroyProgress();
    }
    public void tick() {
        if (isDestroyingBlock) incrementDestroyProgress();
    }
    // A tick of digging adds the block's progress for the player (getDestroyProgress, with its dig speed); at 1 the block breaks.
    private void incrementDestroyProgress() {
        BlockState state = level.getBlockState(destroyPos);
        if (state.isAir()) {
            isDestroyingBlock = false;
            return;
        }
        destroyProgress += state.getDestroyProgress(player, level, destroyPos);
        if (destroyProgress < 1.0F) return;
        isDestroyingBlock = false;
        destroyBlock(destroyPos);
    }
    // A player breaking a block: NeoForge's BreakEvent (cancelled, the block stays), then the block's playerWillDestroy, its removal (onDestroyedByPlayer)
    // and destroy; for a player not in creative the held tool's mineBlock (wear) and, with a tool right for the block, playerDestroy (its drops).
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        state = state.getBlock().playerWillDestroy(level, pos, state, player);
        if (isCreative()) {
            if (state.getBlock().onDestroyedByPlayer(state, level, pos, player, false, level.getFluidState(pos))) state.getBlock().destroy(level, pos, state);
            return true;
        }
        ItemStack tool = player.getMainHandItem(), used = tool.copy();
        boolean harvest = player.hasCorrectToolForDrops(state);
        tool.mineBlock(level, state, pos, player);
        boolean removed = state.getBlock().onDestroyedByPlayer(state, level, pos, player, harvest, level.getFluidState(pos));
        if (removed) state.getBlock().destroy(level, pos, state);
        if (removed && harvest) state.getBlock().playerDestroy(level, player, pos, state, blockEntity, used);
        return true;
    }
    // A right-click with an item: NeoForge's RightClickItem event, then the item's use; the stack it returns goes into the hand.
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        return useItem(player, level, gameModeForPlayer, stack, hand);
    }
    // A right-click on a block: NeoForge's RightClickBlock event, then the block's useItemOn (and useWithoutItem for the main hand), then the item's useOn.
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        return useItemOn(player, level, gameModeForPlayer, stack, hand, hit, InteractionResult.PASS);
    }
    /** The item's right-click as the server and the client's game mode both run it, each on its own level. */
    public static InteractionResult useItem(Player player, Level level, GameType mode, ItemStack stack, InteractionHand hand) {
        if (mode == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        int count = stack.getCount(), damage = stack.getDamageValue();
        InteractionResultHolder<ItemStack> used = stack.use(level, player, hand);
        ItemStack result = used.getObject();
        if (result != stack) player.setItemInHand(hand, result);
        // The server gives a creative player's used stack back its count and damage.
        if (mode == GameType.CREATIVE && player instanceof ServerPlayer && result != ItemStack.EMPTY) {
            result.setCount(count);
            if (result.isDamageableItem()) result.setDamageValue(damage);
        }
        if (result.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return used.getResult();
    }
    /** The right-click on a block as both sides run it; a spectator's click gives {@code spectatorResult} (the server passes, the client counts it done). */
    public static InteractionResult useItemOn(Player player, Level level, GameType mode, ItemStack stack, InteractionHand hand, BlockHitResult hit,
            InteractionResult spectatorResult) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        if (mode == GameType.SPECTATOR) return spectatorResult;
        boolean holdsItems = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holdsItems)) {
            ItemInteractionResult onBlock = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (onBlock.consumesAction()) return onBlock.result();
            if (onBlock == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult withoutItem = state.useWithoutItem(level, player, hit);
                if (withoutItem.consumesAction()) return withoutItem;
            }
        }
        if (event.getUseItem() == TriState.FALSE || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (mode != GameType.CREATIVE) return stack.useOn(context);
        int count = stack.getCount();
        InteractionResult result = stack.useOn(context);
        stack.setCount(count);
        return result;
    }
}
