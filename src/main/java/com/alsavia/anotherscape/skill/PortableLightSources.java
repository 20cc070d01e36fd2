/*
 * Computes the light level a player carries, from stacks in hand or an active helmet lamp. The
 * per-stack method runs a fixed order of special cases: torches, the mod's candles, a named
 * lantern, and some glowing vanilla items. It then falls back to a block item's default light
 * emission. The per-player method takes the brightest of both hands and the lamp.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.OsrsCandleItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CandleBlock;

public final class PortableLightSources {
    private PortableLightSources() {
    }

    public static int lightLevel(final ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        if (isTorch(stack)) {
            return 15;
        }
        // Mod candles give light only while lit, and this check runs before the block-item
        // fallback.
        if (stack.getItem() instanceof OsrsCandleItem candle) {
            return candle.isLit() ? 12 : 0;
        }
        final ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id.getNamespace().equals("anotherscape") && id.getPath().equals("hallowed_lantern")) {
            return 15;
        }
        if (stack.is(Items.LAVA_BUCKET)) {
            return 15;
        }
        if (stack.is(Items.GLOWSTONE_DUST) || stack.is(Items.GLOW_INK_SAC)) {
            return 8;
        }
        if (stack.is(Items.BLAZE_ROD) || stack.is(Items.BLAZE_POWDER)) {
            return 10;
        }
        // Any other block item gives its block's default-state emission. Candle blocks count as
        // unlit and give 0.
        if (stack.getItem() instanceof BlockItem item) {
            if (item.getBlock() instanceof CandleBlock) {
                return 0;
            }
            return item.getBlock().defaultBlockState().getLightEmission();
        }
        return 0;
    }

    /**
     * Dead players and spectators carry no light. Example: a torch in one hand (15) and glowstone
     * dust in the other (8) give 15.
     */
    public static int lightLevel(final Player player) {
        if (!player.isAlive() || player.isSpectator()) {
            return 0;
        }
        return Math.max(ProspectorHelmetLamp.isActive(player) ? 15 : 0,
                Math.max(lightLevel(player.getMainHandItem()), lightLevel(player.getOffhandItem())));
    }

    /**
     * Counts both the vanilla torch and the mod's lit torch as full-brightness torches.
     */
    public static boolean isTorch(final ItemStack stack) {
        return stack.is(Items.TORCH) || stack.is((Item) OsrsGeneratedContent.LIT_TORCH.get());
    }
}
