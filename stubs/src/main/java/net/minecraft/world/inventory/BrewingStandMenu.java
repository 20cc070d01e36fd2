// Stand-in for Minecraft's net.minecraft.world.inventory.BrewingStandMenu: three bottles, ingredient and fuel, each slot taking only its kind; taking a potion from a bottle slot posts PlayerBrewedPotionEvent.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.brewing.PlayerBrewedPotionEvent;

public class BrewingStandMenu extends AbstractContainerMenu {
    private final Container brewingStand;
    public BrewingStandMenu(int containerId, Inventory inventory) { this(containerId, inventory, new SimpleContainer(5), new SimpleContainerData(2)); }
    public BrewingStandMenu(int containerId, Inventory inventory, Container container, ContainerData data) {
        super(MenuType.BREWING_STAND, containerId);
        checkContainerSize(container, 5);
        checkContainerDataCount(data, 2);
        this.brewingStand = container;
        PotionBrewing potionBrewing = inventory.player.level().potionBrewing();
        addSlot(new PotionSlot(container, 0, 56, 51));
        addSlot(new PotionSlot(container, 1, 79, 58));
        addSlot(new PotionSlot(container, 2, 102, 51));
        addSlot(new Slot(container, 3, 79, 17) { @Override public boolean mayPlace(ItemStack stack) { return potionBrewing.isIngredient(stack); } });
        addSlot(new Slot(container, 4, 17, 17) { @Override public boolean mayPlace(ItemStack stack) { return stack.is(Items.BLAZE_POWDER); } });
        addDataSlots(data);
        addPlayerSlots(inventory, 8, 84);
    }
    @Override public boolean stillValid(Player player) { return brewingStand.stillValid(player); }
    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(player, index, 5); }

    // A bottle slot: potions and glass bottles, one at a time.
    private static class PotionSlot extends Slot {
        PotionSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }
        @Override public boolean mayPlace(ItemStack stack) {
            return stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION) || stack.is(Items.GLASS_BOTTLE);
        }
        @Override public int getMaxStackSize() { return 1; }
        @Override public void onTake(Player player, ItemStack stack) {
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            // Only the event is posted here; the real slot also triggers the brewed-potion
            // advancement criterion for a server player.
            if (player instanceof ServerPlayer && contents != null && contents.potion().isPresent()) NeoForge.EVENT_BUS.post(new PlayerBrewedPotionEvent(player, stack));
            super.onTake(player, stack);
        }
    }
}
