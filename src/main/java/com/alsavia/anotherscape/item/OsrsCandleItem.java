/*
 * Candle items in an unlit and a lit variant that swap into each other on use. The lit flag
 * decides which variant registers as the block's item, whether placement lights the candle, and
 * whether use extinguishes or ignites it. Lighting needs flint and steel or the tinderbox anywhere
 * in the inventory, and the swap happens only on the server.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A candle item in a lit or unlit form; both forms place the same block. */
public final class OsrsCandleItem extends BlockItem {
    private final boolean lit;

    public OsrsCandleItem(boolean lit, Item.Properties properties) {
        super(ModBlocks.OSRS_CANDLE.get(), properties);
        this.lit = lit;
    }

    public boolean isLit() {
        return lit;
    }

    @Override
    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) {
        // Two item types intentionally share one block definition.
        if (!lit) {
            // Only the unlit variant claims the block-to-item mapping, so lookups of the block's
            // item give the unlit candle instead of whichever variant registered last.
            super.registerBlocks(blockToItemMap, item);
        }
    }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext context) {
        // The base placement can be null when the block cannot go there, and that null is passed
        // straight through.
        BlockState placement = super.getPlacementState(context);
        if (placement == null) {
            return null;
        }
        // The placed candle is lit if this item is lit or the merged state was already lit, but
        // never while waterlogged; a lit candle placed in water ends up with LIT false.
        return placement.setValue(CandleBlock.LIT,
                (lit || placement.getValue(CandleBlock.LIT))
                        && !placement.getValue(CandleBlock.WATERLOGGED));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only unlit candles need an igniter; the failure message is sent from the server side
        // alone so it appears once.
        if (!lit && !hasIgniter(player)) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("message.anotherscape.candle.needs_tinderbox"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        if (!level.isClientSide) {
            // transmuteCopy swaps the item while keeping count and components, so a stack of 3
            // unlit candles becomes 3 lit candles.
            ItemStack toggled = stack.transmuteCopy(lit
                    ? ModItems.CANDLE.get()
                    : ModItems.LIT_CANDLE.get());
            player.setItemInHand(hand, toggled);
            level.playSound(null, player.blockPosition(),
                    lit ? SoundEvents.CANDLE_EXTINGUISH : SoundEvents.FLINTANDSTEEL_USE,
                    SoundSource.PLAYERS, 0.8F, 1.0F);
            return InteractionResultHolder.success(toggled);
        }
        // The client reports success without touching the stack and leaves the swap to the server.
        return InteractionResultHolder.sidedSuccess(stack, true);
    }

    /**
     * Scans every inventory slot; the tinderbox is matched by its registry id
     * anotherscape:tinderbox rather than by an item reference.
     */
    private static boolean hasIgniter(Player player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack inventoryStack = player.getInventory().getItem(slot);
            if (inventoryStack.is(Items.FLINT_AND_STEEL)) {
                return true;
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(inventoryStack.getItem());
            if (id.getNamespace().equals("anotherscape") && id.getPath().equals("tinderbox")) {
                return true;
            }
        }
        return false;
    }
}
