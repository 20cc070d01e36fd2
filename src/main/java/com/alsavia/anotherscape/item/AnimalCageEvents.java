package com.alsavia.anotherscape.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * A mob's own interaction (trading, riding, feeding) runs before the held item's
 * interactLivingEntity and would swallow the click. The cage is therefore tried first here, and a
 * handled click is cancelled so the mob never sees it.
 */
public final class AnimalCageEvents {
    private AnimalCageEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        ItemStack stack = event.getItemStack();
        if (!(stack.getItem() instanceof AnimalCageItem cage) || !(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        InteractionResult result = cage.capture(stack, event.getEntity(), target);
        event.setCancellationResult(result);
        event.setCanceled(true);
    }
}
