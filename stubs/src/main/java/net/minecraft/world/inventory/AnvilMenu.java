// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: two inputs and a result; no repair cost is worked out.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class AnvilMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;
    protected final SimpleContainer inputSlots = new SimpleContainer(2);
    protected final SimpleContainer resultSlots = new SimpleContainer(1);
    public AnvilMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }
    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId);
        this.access = access;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) { @Override public boolean mayPlace(ItemStack stack) { return false; } });
        addPlayerSlots(inventory, 8, 84);
    }
    protected boolean isValidBlock(BlockState state) { return state.is(net.minecraft.world.level.block.Blocks.ANVIL); }
    @Override public boolean stillValid(Player player) { return access.evaluate((level, pos) -> isValidBlock(level.getBlockState(pos)), true); }
    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(player, index, 3); }
    @Override public void removed(Player player) { super.removed(player); access.execute((level, pos) -> clearContainer(player, inputSlots)); }
}
