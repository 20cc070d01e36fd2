// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CampfireBlockEntity: the four food slots of a campfire (no cooking here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
    private final int[] cookingProgress = new int[4], cookingTime = new int[4];
    public CampfireBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CAMPFIRE, pos, state); }
    /**
     * Empty here, so food never cooks; the game advances each slot and drops the result.
     */
    public static void cookTick(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, CampfireBlockEntity campfire) {}
    public NonNullList<ItemStack> getItems() { return items; }
    @Override protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) { super.loadAdditional(tag, registries); items.clear(); net.minecraft.world.ContainerHelper.loadAllItems(tag, items, registries); }
    /**
     * Cooking times are not saved here, unlike the game.
     */
    @Override protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) { super.saveAdditional(tag, registries); net.minecraft.world.ContainerHelper.saveAllItems(tag, items, registries); }
    public boolean placeFood(Entity entity, ItemStack stack, int cookTime) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) { cookingTime[i] = cookTime; cookingProgress[i] = 0; items.set(i, stack.split(1)); setChanged(); return true; }
        }
        return false;
    }
}
