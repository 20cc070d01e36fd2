// Stand-in for Minecraft's net.minecraft.world.inventory.ResultSlot: the output slot of a crafting grid; nothing may be placed in it, the whole result is taken, and taking it crafts.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ResultSlot extends Slot {
    private final Player player;
    private final Container craftSlots;
    public ResultSlot(Player player, Container craftSlots, Container container, int slot, int x, int y) { super(container, slot, x, y); this.player = player; this.craftSlots = craftSlots; }
    @Override public boolean mayPlace(ItemStack stack) { return false; }
    @Override public ItemStack remove(int amount) { return super.remove(getItem().getCount()); }
    // ItemCraftedEvent, then one of each ingredient is used up, leaving its remainder in its place (or with the player when the place is taken).
    @Override public void onTake(Player player, ItemStack stack) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, stack, craftSlots));
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack ingredient = craftSlots.getItem(i);
            if (ingredient.isEmpty()) continue;
            ItemStack remainder = ingredient.getCraftingRemainingItem();
            craftSlots.removeItem(i, 1);
            if (remainder.isEmpty()) continue;
            if (craftSlots.getItem(i).isEmpty()) craftSlots.setItem(i, remainder);
            else if (!player.getInventory().add(remainder)) player.drop(remainder, false);
        }
        super.onTake(player, stack);
    }
}
