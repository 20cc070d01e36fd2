/*
 * Turns server-side right-clicks on blocks into clue-scroll progress. A click with a shovel
 * becomes a DIG action at the clicked position. A main-hand click on the map collision block
 * becomes a search of whatever active object ClueFurnitureSearch reports there. The interaction is
 * canceled with SUCCESS only when ClueScrollItem reports COMPLETED, so every other outcome leaves
 * the normal click handling in place.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModBlocks;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class ClueScrollEvents {
  private ClueScrollEvents() {
  }

  @SubscribeEvent
  public static void onDig(PlayerInteractEvent.RightClickBlock event) {
    // Accepts either a tagged shovel or any ShovelItem subclass, and skips non-server players.
    if (!(event.getEntity() instanceof ServerPlayer player)
        || (!event.getItemStack().is(ItemTags.SHOVELS)
            && !(event.getItemStack().getItem() instanceof ShovelItem))) {
      return;
    }
    ClueScrollItem.ActionOutcome outcome = ClueScrollItem.handleAction(
        player, ClueStepCatalog.Action.DIG, "", event.getPos());
    if (outcome == ClueScrollItem.ActionOutcome.COMPLETED) {
      event.setCanceled(true);
      event.setCancellationResult(InteractionResult.SUCCESS);
    }
  }

  @SubscribeEvent
  public static void onSearch(PlayerInteractEvent.RightClickBlock event) {
    // RightClickBlock fires once per hand, so limiting to the main hand stops a search from
    // running twice per click.
    if (event.getHand() != InteractionHand.MAIN_HAND
        || !(event.getEntity() instanceof ServerPlayer player)
        || !event.getLevel().getBlockState(event.getPos())
            .is((Block) ModBlocks.OSRS_MAP_COLLISION.get())) {
      return;
    }
    // An empty result means no clue object is active here, and the event is left untouched.
    OptionalInt objectId = ClueFurnitureSearch.activeObjectAt(player.level(), player, event.getPos());
    if (objectId.isEmpty()) {
      return;
    }

    ClueScrollItem.ActionOutcome outcome = ClueScrollItem.handleSearch(
        player, objectId.getAsInt(), event.getPos());
    if (outcome == ClueScrollItem.ActionOutcome.COMPLETED) {
      event.setCanceled(true);
      event.setCancellationResult(InteractionResult.SUCCESS);
    }
  }
}
