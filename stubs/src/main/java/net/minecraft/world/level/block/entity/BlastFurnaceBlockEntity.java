// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity: the blast furnace block's furnace, which blasts, fuel burning half as long.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

public class BlastFurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public BlastFurnaceBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BLAST_FURNACE, pos, state, RecipeType.BLASTING); }
    @Override protected Component getDefaultName() { return Component.translatable("container.blast_furnace"); }
    @Override protected int getBurnDuration(ItemStack fuel) { return super.getBurnDuration(fuel) / 2; }
    @Override protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) { return new BlastFurnaceMenu(containerId, inventory, this, dataAccess); }
}
