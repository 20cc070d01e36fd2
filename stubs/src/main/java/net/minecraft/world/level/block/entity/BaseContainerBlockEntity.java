// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity: a block entity holding item slots, valid for a player within reach of it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private Component name;
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
    protected abstract NonNullList<ItemStack> getItems();
    protected abstract void setItems(NonNullList<ItemStack> items);
    protected abstract Component getDefaultName();
    protected abstract AbstractContainerMenu createMenu(int containerId, Inventory inventory);
    public abstract int getContainerSize();
    public Component getName() { return name != null ? name : getDefaultName(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return name; }
    public void setCustomName(Component name) { this.name = name; }
    /**
     * Ignores the player and never returns null here, unlike the game, which returns null when the
     * container's lock keeps the player out.
     */
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) { return createMenu(containerId, inventory); }
    public boolean isEmpty() { for (ItemStack s : getItems()) if (!s.isEmpty()) return false; return true; }
    public ItemStack getItem(int slot) { return getItems().get(slot); }
    /**
     * A slot outside the list throws here, whereas the game's helper returns an empty stack.
     */
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItems().get(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        setChanged();
        return out;
    }
    public ItemStack removeItemNoUpdate(int slot) { ItemStack s = getItems().get(slot); getItems().set(slot, ItemStack.EMPTY); return s; }
    public void setItem(int slot, ItemStack stack) { getItems().set(slot, stack); setChanged(); }
    public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    public void clearContent() { getItems().clear(); }
}
