// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SmokerBlockEntity: the smoker block's furnace, which smokes, fuel burning half as long.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

public class SmokerBlockEntity extends AbstractFurnaceBlockEntity {
    public SmokerBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SMOKER, pos, state, RecipeType.SMOKING); }
    @Override protected Component getDefaultName() { return Component.translatable("container.smoker"); }
    @Override protected int getBurnDuration(ItemStack fuel) { return super.getBurnDuration(fuel) / 2; }
    @Override protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) { return new SmokerMenu(containerId, inventory, this, dataAccess); }
}
