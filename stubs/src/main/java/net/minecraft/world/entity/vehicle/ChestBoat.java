// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.ChestBoat: a boat carrying 27 item slots.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class ChestBoat extends Boat implements HasCustomInventoryScreen, ContainerEntity {
    private NonNullList<ItemStack> itemStacks = NonNullList.withSize(27, ItemStack.EMPTY);
    public ChestBoat(EntityType<? extends Boat> type, Level level) { super(type, level); }
    @Override protected float getSinglePassengerXOffset() { return 0.15F; }
    @Override protected int getMaxPassengers() { return 1; }
    @Override public Item getDropItem() { return Items.OAK_CHEST_BOAT; }
    @Override public void destroy(DamageSource source) {
        super.destroy(source);
        if (!level().isClientSide) Containers.dropContents(level(), this, this);
    }
    @Override public void openCustomInventoryScreen(Player player) { player.openMenu(this); }
    /**
     * Never returns null and unpacks no loot table, unlike Minecraft, which fills a pending loot
     * table first and gives a spectator no menu while one is pending.
     */
    @Nullable @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return ChestMenu.threeRows(id, inventory, this); }
    @Override public int getContainerSize() { return 27; }
    @Override public NonNullList<ItemStack> getItemStacks() { return itemStacks; }
    @Override public void clearItemStacks() { itemStacks = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY); }
    @Override public boolean isEmpty() { return isChestVehicleEmpty(); }
    @Override public ItemStack getItem(int slot) { return getChestVehicleItem(slot); }
    @Override public ItemStack removeItem(int slot, int amount) { return removeChestVehicleItem(slot, amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return removeChestVehicleItemNoUpdate(slot); }
    @Override public void setItem(int slot, ItemStack stack) { setChestVehicleItem(slot, stack); }
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return !isRemoved() && player.distanceToSqr(this) < 64.0; }
    @Override public void clearContent() { clearItemStacks(); }
    @Override public Component getDisplayName() { return getName(); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); net.minecraft.world.ContainerHelper.saveAllItems(tag, getItemStacks(), registryAccess()); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); clearItemStacks(); net.minecraft.world.ContainerHelper.loadAllItems(tag, getItemStacks(), registryAccess()); }
}
