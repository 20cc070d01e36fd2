// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractFurnaceMenu: input 0, fuel 1, result 2 (taking from it awards the smelting), then the player's slots.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    private final Container container;
    private final ContainerData data;
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    protected AbstractFurnaceMenu(MenuType<?> type, RecipeType<? extends AbstractCookingRecipe> recipeType, int containerId, Inventory inventory) {
        this(type, recipeType, containerId, inventory, new SimpleContainer(3), new SimpleContainerData(4));
    }
    protected AbstractFurnaceMenu(MenuType<?> type, RecipeType<? extends AbstractCookingRecipe> recipeType, int containerId, Inventory inventory, Container container, ContainerData data) {
        super(type, containerId);
        this.recipeType = recipeType;
        checkContainerSize(container, 3);
        checkContainerDataCount(data, 4);
        this.container = container;
        this.data = data;
        addSlot(new Slot(container, 0, 56, 17));
        addSlot(new Slot(container, 1, 56, 53));
        addSlot(new Slot(container, 2, 116, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            // Taking what was smelted gives the experience of the furnace's recipes and posts ItemSmeltedEvent.
            @Override public void onTake(Player player, ItemStack stack) {
                if (player instanceof ServerPlayer serverPlayer && container instanceof AbstractFurnaceBlockEntity furnace) furnace.awardUsedRecipesAndPopExperience(serverPlayer);
                NeoForge.EVENT_BUS.post(new PlayerEvent.ItemSmeltedEvent(player, stack));
                super.onTake(player, stack);
            }
        });
        addPlayerSlots(inventory, 8, 84);
        addDataSlots(data);
    }
    @Override public boolean stillValid(Player player) { return container.stillValid(player); }
    // From the player's slots, a stack that a recipe of the furnace's type cooks goes to the input, one that burns to the fuel slot,
    // others from the inventory to the hotbar and back; the furnace's own slots go back to the player.
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 3) return quickMoveBetween(player, index, 3);
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = canSmelt(player, stack) ? moveItemStackTo(stack, 0, 1, false)
                : stack.getBurnTime(recipeType) > 0 ? moveItemStackTo(stack, 1, 2, false)
                : index < 30 ? moveItemStackTo(stack, 30, 39, false) : moveItemStackTo(stack, 3, 30, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
    private boolean canSmelt(Player player, ItemStack stack) {
        return player.level().getRecipeManager().getRecipeFor(recipeType, new SingleRecipeInput(stack), player.level()).isPresent();
    }
}
