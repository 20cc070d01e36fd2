/*
 * Gates TzKal-Zuk on a one-time Fire cape payment, stored as a permanent flag in the player's
 * persistent data. canPay only checks. payAfterTeleport and ensurePaid let unlocked or
 * moderator-bypass players through for free; for anyone else they spend one cape, searching the
 * inventory before Curios slots. The bypass flag is temporary: the tick handler drops it once the
 * player is no longer in the raid dimension assigned to the Inferno, and reject drops it before
 * sending the player to the spawn hub. The clone handler carries the unlock, but not the bypass,
 * to the player's new entity.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.SpawnHubDimension;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Applies one permanent Fire cape consumption per player for TzKal-Zuk.
 */
public final class InfernoAdmission {
    /**
     * Permanent unlock flag. clear and reject leave it in place, so a player pays at most once.
     */
    private static final String UNLOCKED_TAG = "anotherscapeInfernoFireCapeUnlocked";
    private static final String MODERATOR_BYPASS_TAG = "anotherscapeInfernoModeratorBypass";
    /**
     * Older paid flag. isUnlocked and onPlayerClone turn it into UNLOCKED_TAG, and unlock removes
     * it.
     */
    private static final String LEGACY_PAID_TAG = "anotherscapeInfernoFireCapePaid";

    private InfernoAdmission() {
    }

    /**
     * Takes no cape, but it can still write data, because isUnlocked converts an old paid flag
     * when it reads it.
     */
    public static boolean canPay(ServerPlayer player) {
        return isUnlocked(player)
                || player.getPersistentData().getBoolean(MODERATOR_BYPASS_TAG)
                || findInventoryCape(player) != null
                || findCuriosCape(player) != null;
    }

    /**
     * Returns true without consuming anything for unlocked or bypassed players. Otherwise the cape
     * is spent before the flag is set, so a false result leaves both the inventory and the flags
     * unchanged.
     */
    public static boolean payAfterTeleport(ServerPlayer player) {
        if (isUnlocked(player) || player.getPersistentData().getBoolean(MODERATOR_BYPASS_TAG)) {
            return true;
        }
        if (consumeFireCape(player)) {
            unlock(player);
            player.sendSystemMessage(Component.literal("One Fire cape was consumed. TzKal-Zuk is now permanently unlocked for this player."));
            return true;
        }
        return false;
    }

    /**
     * Runs the same checks and payment as payAfterTeleport, for callers inside this package.
     */
    static boolean ensurePaid(ServerPlayer player) {
        if (isUnlocked(player) || player.getPersistentData().getBoolean(MODERATOR_BYPASS_TAG)) {
            return true;
        }
        if (consumeFireCape(player)) {
            unlock(player);
            player.sendSystemMessage(Component.literal("One Fire cape was consumed. TzKal-Zuk is now permanently unlocked for this player."));
            return true;
        }
        return false;
    }

    /**
     * The bypass lasts only while the player is inside the Inferno; onPlayerTick removes it within
     * about a second of leaving.
     */
    static void grantModeratorEntry(ServerPlayer player) {
        player.getPersistentData().putBoolean(MODERATOR_BYPASS_TAG, true);
    }

    /**
     * Removes only the bypass and the old paid flag; UNLOCKED_TAG survives.
     */
    static void clear(ServerPlayer player) {
        player.getPersistentData().remove(MODERATOR_BYPASS_TAG);
        player.getPersistentData().remove(LEGACY_PAID_TAG);
    }

    static void reject(ServerPlayer player) {
        clear(player);
        ServerLevel overworld = SpawnHubDimension.levelOrOverworld(player.server);
        BlockPos target = SpawnHubDimension.spawnPosition(player.server);
        // The player is dismounted before the teleport. The +0.5 offsets centre them on the spawn
        // block's X and Z. Clearing motion and fall distance stops velocity or built-up fall
        // damage from carrying over to the arrival point.
        player.stopRiding();
        player.teleportTo(overworld, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, overworld.getSharedSpawnAngle(), 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.sendSystemMessage(Component.literal("TzKal-Zuk requires one Fire cape to be consumed for the permanent unlock."));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Checks only bypassed server players, and only once every 20 ticks, which is about once a
        // second at the normal tick rate.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.getPersistentData().getBoolean(MODERATOR_BYPASS_TAG)
                || player.tickCount % 20 != 0) {
            return;
        }
        if (!isInsideInferno(player)) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Either flag on the old entity becomes UNLOCKED_TAG on the new one; the bypass is not
        // copied.
        if (event.getOriginal().getPersistentData().getBoolean(UNLOCKED_TAG)
                || event.getOriginal().getPersistentData().getBoolean(LEGACY_PAID_TAG)) {
            event.getEntity().getPersistentData().putBoolean(UNLOCKED_TAG, true);
        }
    }

    /**
     * Reading has a side effect: an old paid flag is rewritten as UNLOCKED_TAG the first time it
     * is checked.
     */
    private static boolean isUnlocked(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(UNLOCKED_TAG)) {
            return true;
        }
        if (player.getPersistentData().getBoolean(LEGACY_PAID_TAG)) {
            unlock(player);
            return true;
        }
        return false;
    }

    private static void unlock(ServerPlayer player) {
        player.getPersistentData().putBoolean(UNLOCKED_TAG, true);
        player.getPersistentData().remove(LEGACY_PAID_TAG);
    }

    /**
     * Both must hold: the player is in the raid dimension, and RaidDimension reports them as
     * assigned to The Inferno.
     */
    private static boolean isInsideInferno(ServerPlayer player) {
        return player.level().dimension().equals(com.alsavia.anotherscape.arena.RaidDimension.RAID_LEVEL)
                && com.alsavia.anotherscape.arena.RaidDimension.isAssignedTo(
                player,
                com.alsavia.anotherscape.arena.RaidDestination.THE_INFERNO
        );
    }

    /**
     * Takes a single cape from the first stack found, inventory before Curios. Shrinking a stack
     * of one leaves it empty.
     */
    private static boolean consumeFireCape(ServerPlayer player) {
        ItemStack inventoryCape = findInventoryCape(player);
        if (inventoryCape != null) {
            inventoryCape.shrink(1);
            return true;
        }
        ItemStack curiosCape = findCuriosCape(player);
        if (curiosCape != null) {
            curiosCape.shrink(1);
            return true;
        }
        return false;
    }

    /**
     * Scans every slot the player's inventory container exposes and returns the live stack, so
     * shrinking it changes the inventory directly.
     */
    private static ItemStack findInventoryCape(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(OsrsGeneratedContent.FIRE_CAPE.get()) && !stack.isEmpty()) {
                return stack;
            }
        }
        return null;
    }

    // Searches Curios slots through reflection; returns null when Curios is not available.
    private static ItemStack findCuriosCape(ServerPlayer player) {
        // Curios is loaded by class name. getCuriosInventory gives an Optional handler, findCurios
        // gives the matching results, and each result's stack() gives the equipped item. Any
        // reflection, cast or linkage failure is treated as no cape.
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object optionalValue = getCuriosInventory.invoke(null, player);
            if (!(optionalValue instanceof Optional<?> optional) || optional.isEmpty()) {
                return null;
            }
            Object handler = optional.get();
            Method findCurios = handler.getClass().getMethod("findCurios", java.util.function.Predicate.class);
            java.util.function.Predicate<ItemStack> predicate = stack ->
                    stack.is(OsrsGeneratedContent.FIRE_CAPE.get());
            Object results = findCurios.invoke(handler, predicate);
            if (!(results instanceof Iterable<?> iterable)) {
                return null;
            }
            for (Object result : iterable) {
                Object stack = result.getClass().getMethod("stack").invoke(result);
                if (stack instanceof ItemStack itemStack && !itemStack.isEmpty()) {
                    return itemStack;
                }
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            return null;
        }
        return null;
    }
}
