// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.ContainerEntity: an entity whose container is a list of stacks.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface ContainerEntity extends Container, MenuProvider {
    NonNullList<ItemStack> getItemStacks();
    void clearItemStacks();
    default boolean isChestVehicleEmpty() { for (ItemStack s : getItemStacks()) if (!s.isEmpty()) return false; return true; }
    default ItemStack getChestVehicleItem(int slot) { return getItemStacks().get(slot); }
    /**
     * A slot out of range throws here, whereas Minecraft's version returns an empty stack through
     * ContainerHelper.removeItem.
     */
    default ItemStack removeChestVehicleItem(int slot, int amount) { ItemStack s = getItemStacks().get(slot); return s.isEmpty() ? ItemStack.EMPTY : s.split(amount); }
    default ItemStack removeChestVehicleItemNoUpdate(int slot) { ItemStack s = getItemStacks().get(slot); getItemStacks().set(slot, ItemStack.EMPTY); return s; }
    default void setChestVehicleItem(int slot, ItemStack stack) { getItemStacks().set(slot, stack); }
}
