// Stand-in for Minecraft's net.minecraft.world.inventory.ResultSlot: the output slot of a crafting grid; nothing may be placed in it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final Player player;
    private final Container craftSlots;
    public ResultSlot(Player player, Container craftSlots, Container container, int slot, int x, int y) { super(container, slot, x, y); this.player = player; this.craftSlots = craftSlots; }
    @Override public boolean mayPlace(ItemStack stack) { return false; }
}
