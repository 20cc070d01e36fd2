// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BrewingStandBlockEntity: bottles 0-2, ingredient 3 and fuel 4; on the server tick it brews the bottles with the ingredient by the server's PotionBrewing over 400 ticks, a blaze powder fuelling 20 brews.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    int brewTime;
    private int fuel;
    private Item ingredient;
    protected final ContainerData dataAccess = new ContainerData() {
        @Override public int get(int i) { return i == 0 ? brewTime : i == 1 ? fuel : 0; }
        @Override public void set(int i, int v) { if (i == 0) brewTime = v; else if (i == 1) fuel = v; }
        @Override public int getCount() { return 2; }
    };
    public BrewingStandBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BREWING_STAND, pos, state); }
    // A brew starts when the ingredient mixes with a bottle and there is fuel; it stops if that no longer holds or the ingredient changes.
    public static void serverTick(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        ItemStack fuel = stand.items.get(4);
        if (stand.fuel <= 0 && fuel.is(Items.BLAZE_POWDER)) {
            stand.fuel = 20;
            fuel.shrink(1);
        }
        boolean brewable = isBrewable(level.potionBrewing(), stand.items);
        ItemStack ingredient = stand.items.get(3);
        if (stand.brewTime > 0) {
            stand.brewTime--;
            if (stand.brewTime == 0 && brewable) doBrew(level, pos, stand.items);
            else if (!brewable || !ingredient.is(stand.ingredient)) stand.brewTime = 0;
        } else if (brewable && stand.fuel > 0) {
            stand.fuel--;
            stand.brewTime = 400;
            stand.ingredient = ingredient.getItem();
        }
        // The block state's bottle properties are never updated here, unlike the game, which sets
        // them from the filled bottle slots.
        stand.setChanged();
    }
    private static boolean isBrewable(PotionBrewing potionBrewing, NonNullList<ItemStack> items) {
        ItemStack ingredient = items.get(3);
        if (ingredient.isEmpty() || !potionBrewing.isIngredient(ingredient)) return false;
        for (int i = 0; i < 3; i++) if (potionBrewing.hasMix(items.get(i), ingredient)) return true;
        return false;
    }
    // Each bottle becomes its mix with the ingredient, and one ingredient is used, leaving its remainder.
    private static void doBrew(Level level, BlockPos pos, NonNullList<ItemStack> items) {
        // No brewing sound is played here, unlike the game.
        ItemStack ingredient = items.get(3);
        for (int i = 0; i < 3; i++) items.set(i, level.potionBrewing().mix(ingredient, items.get(i)));
        ItemStack remainder = ingredient.getCraftingRemainingItem();
        ingredient.shrink(1);
        if (remainder.isEmpty()) return;
        if (ingredient.isEmpty()) items.set(3, remainder);
        else Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), remainder);
    }
    @Override protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) { super.loadAdditional(tag, registries); items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY); net.minecraft.world.ContainerHelper.loadAllItems(tag, items, registries); brewTime = tag.getShort("BrewTime"); fuel = tag.getByte("Fuel"); }
    @Override protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) { super.saveAdditional(tag, registries); net.minecraft.world.ContainerHelper.saveAllItems(tag, items, registries); tag.putShort("BrewTime", (short) brewTime); tag.putByte("Fuel", (byte) fuel); }
    /**
     * With no canPlaceItem override, any item fits any slot here; the game accepts only bottles,
     * ingredients and fuel in their own slots.
     */
    @Override public int getContainerSize() { return 5; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected Component getDefaultName() { return Component.translatable("container.brewing"); }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return new BrewingStandMenu(id, inventory, this, dataAccess); }
}
