// Stand-in for NeoForge's net.neoforged.neoforge.event.furnace.FurnaceFuelBurnTimeEvent: how long an item burns as furnace fuel.
package net.neoforged.neoforge.event.furnace;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class FurnaceFuelBurnTimeEvent extends Event {
    private final ItemStack itemStack;
    private int burnTime;
    public FurnaceFuelBurnTimeEvent(ItemStack itemStack, int burnTime) { this.itemStack = itemStack; this.burnTime = burnTime; }
    public ItemStack getItemStack() { return itemStack; }
    /**
     * Takes any value and cancels nothing, unlike NeoForge, which ignores a negative time and
     * cancels the event when one is set.
     */
    public void setBurnTime(int burnTime) { this.burnTime = burnTime; }
    public int getBurnTime() { return burnTime; }
}
