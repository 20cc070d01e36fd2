// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu: result slot 0, 3x3 grid 1-9, then the player's slots; on the server the result slot shows what the first crafting recipe the grid matches makes.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer craftSlots = new SimpleContainer(9);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final ContainerLevelAccess access;
    private final Player player;
    public CraftingMenu(int containerId, Inventory playerInventory) { this(containerId, playerInventory, ContainerLevelAccess.NULL); }
    public CraftingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        this.player = playerInventory.player;
        addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, 124, 35));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++) addSlot(new Slot(craftSlots, col + row * 3, 30 + col * 18, 17 + row * 18));
        addPlayerSlots(playerInventory, 8, 84);
        craftSlots.addListener(this::slotsChanged);
    }
    @Override public void slotsChanged(Container container) { access.execute((level, pos) -> slotChangedCraftingGrid(level, craftSlots, resultSlots)); }
    // On the server, the grid's result: what the first crafting recipe it matches makes, or nothing.
    static void slotChangedCraftingGrid(Level level, Container craftSlots, Container resultSlots) {
        if (level.isClientSide()) return;
        CraftingInput input = craftInput(craftSlots);
        resultSlots.setItem(0, level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(recipe -> recipe.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY));
    }
    // A square grid's stacks, as recipes are matched against them.
    static CraftingInput craftInput(Container grid) {
        int side = (int) Math.sqrt(grid.getContainerSize());
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < grid.getContainerSize(); i++) items.add(grid.getItem(i));
        return CraftingInput.of(side, side, items);
    }
    @Override public boolean stillValid(Player player) { return stillValid(access, player, Blocks.CRAFTING_TABLE); }
    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(player, index, 10); }
    // A double-click gathers nothing from the crafting result.
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return slot.container != resultSlots && super.canTakeItemForPickAll(stack, slot); }
    @Override public void removed(Player player) { super.removed(player); access.execute((level, pos) -> clearContainer(player, craftSlots)); }
}
