// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: two inputs and a result; a change in the inputs posts AnvilUpdateEvent, whose output shows with its level and material cost, and taking it pays those; vanilla's own repairs, combining and renaming are not worked out.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

public class AnvilMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;
    protected final SimpleContainer inputSlots = new SimpleContainer(2);
    protected final SimpleContainer resultSlots = new SimpleContainer(1);
    protected final Player player;
    private final DataSlot cost = DataSlot.standalone();
    private int repairItemCountCost;
    private String itemName;
    public AnvilMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }
    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player player) { return cost.get() > 0 && (player.hasInfiniteMaterials() || player.experienceLevel >= cost.get()); }
            @Override public ItemStack remove(int amount) { return super.remove(getItem().getCount()); }
            @Override public void onTake(Player player, ItemStack stack) { AnvilMenu.this.onTake(player); super.onTake(player, stack); }
        });
        addPlayerSlots(inventory, 8, 84);
        addDataSlot(cost);
        inputSlots.addListener(container -> createResult());
    }
    // The result is what an AnvilUpdateEvent handler sets, unless one cancels it.
    public void createResult() {
        cost.set(0);
        repairItemCountCost = 0;
        resultSlots.setItem(0, ItemStack.EMPTY);
        if (inputSlots.getItem(0).isEmpty()) return;
        AnvilUpdateEvent event = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(inputSlots.getItem(0), inputSlots.getItem(1), itemName, 0, player));
        if (event.isCanceled() || event.getOutput().isEmpty()) return;
        resultSlots.setItem(0, event.getOutput());
        cost.set((int) event.getCost());
        repairItemCountCost = event.getMaterialCost();
    }
    // The levels are paid, the left input is used and the right one by its material cost (all of it when there is none).
    private void onTake(Player player) {
        int levels = cost.get(), material = repairItemCountCost;
        if (!player.hasInfiniteMaterials()) player.giveExperienceLevels(-levels);
        ItemStack right = inputSlots.getItem(1);
        inputSlots.setItem(0, ItemStack.EMPTY);
        if (material > 0 && right.getCount() > material) {
            right.shrink(material);
            inputSlots.setItem(1, right);
        } else {
            inputSlots.setItem(1, ItemStack.EMPTY);
        }
    }
    public int getCost() { return cost.get(); }
    protected boolean isValidBlock(BlockState state) { return state.is(net.minecraft.world.level.block.Blocks.ANVIL); }
    @Override public boolean stillValid(Player player) { return access.evaluate((level, pos) -> isValidBlock(level.getBlockState(pos)), true); }
    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(player, index, 3); }
    @Override public void removed(Player player) { super.removed(player); access.execute((level, pos) -> clearContainer(player, inputSlots)); }
}
