// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: a furnace's input, fuel and result slots (no smelting here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0, SLOT_FUEL = 1, SLOT_RESULT = 2;
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    protected final RecipeType<?> recipeType;
    protected int litTime, litDuration, cookingProgress, cookingTotalTime;
    protected final net.minecraft.world.inventory.ContainerData dataAccess = new net.minecraft.world.inventory.ContainerData() {
        @Override public int get(int i) { return switch (i) { case 0 -> litTime; case 1 -> litDuration; case 2 -> cookingProgress; case 3 -> cookingTotalTime; default -> 0; }; }
        @Override public void set(int i, int v) { switch (i) { case 0 -> litTime = v; case 1 -> litDuration = v; case 2 -> cookingProgress = v; case 3 -> cookingTotalTime = v; default -> { } } }
        @Override public int getCount() { return 4; }
    };
    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<?> recipeType) { super(type, pos, state); this.recipeType = recipeType; }
    public static void serverTick(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {}
    @Override protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) { super.loadAdditional(tag, registries); items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY); net.minecraft.world.ContainerHelper.loadAllItems(tag, items, registries); litTime = tag.getInt("BurnTime"); cookingProgress = tag.getInt("CookTime"); cookingTotalTime = tag.getInt("CookTimeTotal"); }
    @Override protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) { super.saveAdditional(tag, registries); net.minecraft.world.ContainerHelper.saveAllItems(tag, items, registries); tag.putInt("BurnTime", litTime); tag.putInt("CookTime", cookingProgress); tag.putInt("CookTimeTotal", cookingTotalTime); }
    @Override public int getContainerSize() { return items.size(); }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
}
