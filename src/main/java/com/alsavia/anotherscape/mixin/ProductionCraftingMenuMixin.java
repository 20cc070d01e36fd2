/*
 * Blocks shift-click crafting in the crafting table and player inventory menus when
 * ProductionSkills.mayProduce refuses the item in the result slot. Returning an empty stack from
 * quickMoveStack ends vanilla's repeated shift-click loop, so nothing moves and no ingredients are
 * used.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.skill.ProductionSkills;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({CraftingMenu.class, InventoryMenu.class})
abstract class ProductionCraftingMenuMixin {
    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void anotherscape$checkBulkCraft(Player player, int index, CallbackInfoReturnable<ItemStack> callback) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // Slot 0 is the crafting result; block shift-crafting results the player may not produce.
        if (index == 0 && !ProductionSkills.mayProduce(player, menu.getSlot(0).getItem())) {
            // The empty stack reports that nothing was moved. Other slot indices are never
            // affected.
            callback.setReturnValue(ItemStack.EMPTY);
        }
    }
}
