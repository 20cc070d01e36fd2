// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterColorHandlersEvent: registers block and
// item tint functions, kept by block and item.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

/**
 * Tints stay only in this stub's own maps, unlike NeoForge, which registers them with the game's
 * BlockColors and ItemColors.
 */
public abstract class RegisterColorHandlersEvent extends Event {
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new HashMap<>();
        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) { for (var block : blocks) colors.put(block, color); }
        public Map<net.minecraft.world.level.block.Block, BlockColor> getColors() { return colors; }
    }
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new HashMap<>();
        public void register(ItemColor color, ItemLike... items) { for (ItemLike item : items) colors.put(item, color); }
        public Map<ItemLike, ItemColor> getColors() { return colors; }
    }
}
