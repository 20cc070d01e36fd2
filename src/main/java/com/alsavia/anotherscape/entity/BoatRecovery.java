/*
 * Lets a player buy back a saved boat wreck from a shipwright. A main-hand right-click on a mob
 * recognised as a shipwright is cancelled and, if the player is close enough, opens the recovery
 * menu. recover checks ownership and carried coins, then rebuilds the boat and its cannons from
 * stored NBT and places them on water near the shipwright. The price is taken only once everything
 * has loaded. If spawning fails after payment, every spawned entity is discarded and the coins are
 * returned, and the wreck record is deleted only on success.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.economy.CoinPouchData;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Recovers saved wrecks for a carried-GP toll. */
@EventBusSubscriber(modid = "anotherscape")
public final class BoatRecovery {
    private BoatRecovery() {}

    /**
     * A fixed toll for each boat kind; the switch covers every kind with no default.
     */
    public static int price(SailingBoatKind kind) {
        return switch (kind) {
            case RAFT -> 1_000;
            case SKIFF -> 5_000;
            case SLOOP -> 15_000;
        };
    }

    /**
     * Uses grouping separators, so 15000 becomes "15,000 GP".
     */
    static String gp(int amount) { return String.format(Locale.ROOT, "%,d GP", amount); }

    static boolean isShipwright(Entity entity) {
        // Only mobs qualify. They match by an entity type path containing "shipwright", or by a
        // display name that is exactly that word, starts with it or ends with it.
        if (!(entity instanceof Mob)) return false;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        String name = entity.getName().getString().toLowerCase(Locale.ROOT);
        return id.contains("shipwright") || name.equals("shipwright")
                || name.startsWith("shipwright ") || name.endsWith(" shipwright");
    }

    static boolean canUse(ServerPlayer player, Entity shipwright) {
        // 64 is 8 squared, so the player must be within 8 blocks and in the same level.
        return player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && shipwright.isAlive() && isShipwright(shipwright)
                && shipwright.level() == player.level()
                && player.distanceToSqr(shipwright) <= 64.0D;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !isShipwright(event.getTarget())) return;
        // Every main-hand click on a shipwright is cancelled, even when the menu does not open.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
        if (event.getEntity() instanceof ServerPlayer player && canUse(player, event.getTarget())) {
            BoatRecoveryMenu.open(player, event.getTarget());
        }
    }

    static boolean recover(ServerPlayer player, Entity shipwright, UUID id) {
        if (!canUse(player, shipwright)) return false;
        BoatRecoverySavedData data = BoatRecoverySavedData.get(player.server);
        BoatRecoverySavedData.Wreck wreck = data.find(id);
        // A missing wreck and another player's wreck get the same message.
        if (wreck == null || !wreck.owner().equals(player.getUUID())) {
            BoatCall.tell(player, "That wreck is no longer available to recover.");
            return false;
        }
        int cost = price(wreck.kind());
        if (CoinPouchData.carried(player) < cost) {
            BoatCall.tell(player, "Recovering your " + wreck.kind().id + " costs " + gp(cost)
                    + " in carried coins.");
            return false;
        }
        // Refuses while an entity with the boat's UUID is loaded in any level, so the boat never
        // exists twice.
        for (ServerLevel level : player.server.getAllLevels()) {
            if (level.getEntity(id) != null) return false; // the boat is already loaded somewhere
        }
        // Loads from a copy, so the stored wreck NBT is unchanged if recovery stops here.
        Entity loaded = EntityType.loadEntityRecursive(wreck.vessel().copy(), player.serverLevel(), entity -> entity);
        if (!(loaded instanceof SailingBoatEntity boat)) return false;
        Vec3 landing = BoatCall.findWater(player.serverLevel(), shipwright.position(), boat, 96);
        if (landing == null) {
            BoatCall.tell(player, "The shipwright needs clear water within 96 blocks to launch this boat. Your wreck and GP are safe.");
            return false;
        }
        // Restores the boat to full hull with no damage, fire or fall distance before launch.
        boat.setPos(landing);
        boat.setDeltaMovement(Vec3.ZERO);
        boat.setHullHealth(boat.maxHullHealth());
        boat.setDamage(0.0F);
        boat.setHurtTime(0);
        boat.clearFire();
        boat.resetFallDistance();

        ArrayList<DwarfMulticannonEntity> cannons = new ArrayList<>();
        for (Tag tag : wreck.cannons()) {
            Entity cannon = EntityType.loadEntityRecursive(((CompoundTag) tag).copy(),
                    player.serverLevel(), candidate -> candidate);
            // A stored cannon that does not load as a multicannon, or whose UUID is already
            // loaded, aborts before any coins are taken.
            if (!(cannon instanceof DwarfMulticannonEntity multicannon)) return false;
            for (ServerLevel level : player.server.getAllLevels()) {
                if (level.getEntity(multicannon.getUUID()) != null) return false;
            }
            // Each cannon is reattached to the restored boat at the slot saved in its own data.
            multicannon.mountOn(boat, multicannon.mountSlot());
            cannons.add(multicannon);
        }
        // Coins are only taken once the boat and every cannon have been loaded.
        if (!CoinPouchData.spendCarried(player, cost)) return false;
        boolean success = false;
        try {
            // Returning here runs the finally block with success still false, which discards the
            // entities and refunds the coins.
            if (!player.serverLevel().addFreshEntity(boat)) return false;
            for (DwarfMulticannonEntity cannon : cannons) {
                if (!player.serverLevel().addFreshEntity(cannon)) return false;
            }
            // The spend and wreck deletion share this final fail-closed boundary.
            boat.moor(player); data.forget(id); success = true;
        } finally {
            // Any failure before success discards every partial re-entry and refunds the coins.
            if (!success) {
                cannons.forEach(Entity::discard); boat.discard();
                CoinPouchData.addCarried(player, cost);
                BoatCall.tell(player, "Recovery could not finish. Your wreck is still available and your GP has been refunded.");
            }
        }
        BoatCall.tell(player, "Recovered " + wreck.name() + " for " + gp(cost)
                + " at " + boat.blockPosition().toShortString() + ". All attachments are still installed.");
        return true;
    }
}
