package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.skill.RunecraftingRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ResultSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Rejects the whole click on a result slot holding a rune the player lacks the level for.
@Mixin(AbstractContainerMenu.class)
abstract class RunecraftingPickupMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void anotherscape$recheckRuneUnlock(int slotId, int button, ClickType clickType, Player player, CallbackInfo callback) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // Only server clicks are checked. Out-of-range ids, such as clicks outside the window,
        // non-result slots and empty results pass straight through.
        if (!(player instanceof ServerPlayer) || slotId < 0 || slotId >= menu.slots.size()
                || !(menu.getSlot(slotId) instanceof ResultSlot slot) || !slot.hasItem()) return;
        // Items that are not runes give an empty Optional and are never blocked.
        if (RunecraftingRules.rune(slot.getItem()).filter(rune -> !RunecraftingRules.checkLevel(player, rune)).isPresent()) {
            // Recompute the result for the crafting container.
            menu.slotsChanged(slot.container);

            // Resync the client so it drops its predicted pickup.
            menu.sendAllDataToRemote();
            // Cancelled after the resync so no part of the click runs on the server.
            callback.cancel();
        }
    }
}
