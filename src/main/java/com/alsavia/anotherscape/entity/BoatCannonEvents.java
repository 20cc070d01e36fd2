/*
 * Installs Dwarf Multicannon entities onto boats. onBoatInteract handles a main-hand right-click
 * on a boat that is not a sailing boat while holding a multicannon or packed boat cannon item. It
 * cancels the normal interaction on both sides. On the server it collects the slots of cannons
 * already mounted to that boat, picks a free berth with firstAvailableMount and spawns a cannon
 * bound to that boat and slot. installSailingCannon does the same for a hardpoint slot chosen by
 * the caller. In both paths the held item is used up only after the cannon entity has been added
 * to the level.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Right-clicking a boat with a Dwarf Multicannon mounts a cannon entity on the first free berth.
 */
public final class BoatCannonEvents {
    private BoatCannonEvents() {}

    @SubscribeEvent
    public static void onBoatInteract(PlayerInteractEvent.EntityInteract event) {
        // Ignoring the off-hand stops one click from running the install twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getTarget() instanceof Boat boat)) return;
        if (boat instanceof SailingBoatEntity) return; // sailing boats have their own interactions

        ItemStack held = event.getEntity().getItemInHand(event.getHand());
        boolean assembled = held.is(OsrsGeneratedContent.DWARF_MULTICANNON.get());
        boolean packed = held.is(ModItems.BOAT_CANNON.get());
        if (!assembled && !packed) return;
        boolean sailing = boat instanceof SailingBoatEntity;
        // A packed boat cannon only fits sailing boats.
        if (packed && !sailing) return;

        // Cancelling on the client as well keeps the boat's own right-click handling from running,
        // while the rest of the work runs only on the server.
        event.setCancellationResult(event.getLevel().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME);
        event.setCanceled(true);
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) return;
        int mounts = boat instanceof SailingBoatEntity sailingBoat ? sailingBoat.cannonMountCount() : 1;

        Set<Integer> occupied = new HashSet<>();
        // Berths in use are found from cannons within 4 blocks of the boat's box that report being
        // mounted to this boat, and their mount slots fill the set.
        level.getEntitiesOfClass(DwarfMulticannonEntity.class, boat.getBoundingBox().inflate(4.0)).stream()
                .filter(cannon -> cannon.isMountedTo(boat))
                .map(DwarfMulticannonEntity::mountSlot)
                .forEach(occupied::add);
        int slot = firstAvailableMount(mounts, occupied);
        // A negative slot means every berth counted by mounts is already taken.
        if (slot < 0) {
            player.displayClientMessage(Component.translatable("message.anotherscape.boat_cannon.already_installed"), true);
            return;
        }
        // Sailing boats also need shipwright access before a cannon can be installed.
        if (boat instanceof SailingBoatEntity sailingBoat
                && !ShipbuildingAccess.canInstallFacility(player, sailingBoat, SailingFacility.CANNON)) {
            return;
        }

        DwarfMulticannonEntity cannon = ModEntities.DWARF_MULTICANNON.get().create(level);
        if (cannon == null) return;
        cannon.setOwner(player);
        cannon.mountOn(boat, slot);
        if (!level.addFreshEntity(cannon)) return; // spawn refused; keep the multicannon
        // Creative players keep their item.
        if (!player.getAbilities().instabuild) held.shrink(1);
        level.playSound(null, boat.blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.8f, 1.1f);
        player.displayClientMessage(Component.translatable("message.anotherscape.boat_cannon.installed"), true);
    }

    /**
     * Installs a sailing part as a cannon entity on the given hardpoint slot of a sailing boat.
     */
    public static void installSailingCannon(SailingBoatEntity boat, Player player, InteractionHand hand, SailingPart part, int slot) {
        if (!(boat.level() instanceof ServerLevel level)) return;
        // A slot that already holds a utility is refused before any access check or spawn.
        if (boat.utilityOccupied(slot)) {
            player.displayClientMessage(Component.translatable("message.anotherscape.sailing.station_occupied"), true);
            return;
        }
        if (!ShipbuildingAccess.canInstallPart(player, boat, part, false)) return;
        DwarfMulticannonEntity cannon = ModEntities.DWARF_MULTICANNON.get().create(level);
        if (cannon == null) return;
        cannon.setOwner(player);
        cannon.setSailingPart(part);
        cannon.mountOn(boat, slot);
        if (!level.addFreshEntity(cannon)) return;
        // Runs only after the spawn succeeded, so a refused spawn leaves the part in the player's
        // hand.
        player.getItemInHand(hand).consume(1, player);
        level.playSound(null, boat.blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.8f, 1.1f);
        // Even slots report port and odd slots starboard, so slot 3 reports starboard.
        player.displayClientMessage(Component.literal(part.name() + " installed on "
                + (slot % 2 == 0 ? "port (left)." : "starboard (right).")), true);
    }

    /** Pure first-fit berth selection: occupied literal slots are skipped, never silently reused. */
    static int firstAvailableMount(int maximum, Set<Integer> occupied) {
        // For maximum 3 and occupied {0, 2} this returns 1. With {0, 1, 2}, or with maximum 0, the
        // loop finds nothing and -1 is returned.
        for (int slot = 0; slot < maximum; slot++) {
            if (!occupied.contains(slot)) return slot;
        }
        return -1;
    }
}
