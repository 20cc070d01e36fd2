// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CrafterBlockEntity: the crafter's 3x3 grid.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
    public CrafterBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CRAFTER, pos, state); }
    @Override public int getContainerSize() { return 9; }
    @Override public NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected Component getDefaultName() { return Component.translatable("container.crafter"); }
    /**
     * Returns null here, so no menu opens; the game returns a crafter menu.
     */
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return null; }
    public int getWidth() { return 3; }
    public int getHeight() { return 3; }
    public CraftingInput asCraftInput() { return CraftingInput.of(3, 3, items); }
}
