/*
 * Handles player deaths and out-of-world falls inside raid and encounter destinations, and decides
 * for each death what happens to the carried items. Items may be snapshotted and given back, split
 * into Soulbound keepsakes plus items handed to death storage, or left to normal drops for
 * player-kill deaths. onPlayerDeath stores a PendingRaidDeath keyed by player UUID, onPlayerDrops
 * reads it to suppress drops, and onPlayerClone removes it on respawn to restore items, reassign
 * the raid and resume raid flow. Encounter resets run later on the server thread, debounced per
 * key through a shared tick map. Curios accessory slots are reached only through reflection, so
 * each Curios step quietly stops when that library or one of its methods is missing.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.death.DeathItemStorage;
import com.alsavia.anotherscape.death.GravestoneData;
import com.alsavia.anotherscape.item.AccessoryEffects;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class RaidDeathEvents {
    /**
     * Entries are added at death, read while drops are built and removed at the respawn clone.
     * Chambers syncs and team wipes replace whole entries with new records rather than editing
     * them.
     */
    private static final Map<UUID, PendingRaidDeath> PENDING_DEATHS = new HashMap<>();
    /**
     * Holds the game tick of the last reset for each key. Keys are "dimension|raidId" for single
     * deaths and "dimension|wipe|raidId" for wipes, so the two kinds of reset debounce separately.
     */
    private static final Map<String, Long> LAST_RESET_TICKS = new HashMap<>();
    /**
     * A second reset for the same key within 20 ticks, inclusive, is skipped. For example, after a
     * reset at tick 1000, a call at tick 1020 is ignored and a call at tick 1021 runs.
     */
    private static final long RESET_DEBOUNCE_TICKS = 20L;

    private RaidDeathEvents() {
    }

    /**
     * A pending death record, when one exists, decides the answer, and a PvP death is then never
     * safe. Without a record the answer comes only from the selected destination, and with no
     * selection it is false.
     */
    public static boolean isSafeRaidDeath(ServerPlayer player) {
        PendingRaidDeath pending = PENDING_DEATHS.get(player.getUUID());
        if (pending != null) {
            return !pending.pvpDeath() && (pending.destination().isSafeDeath() || pending.destination().isRaid());
        }

        return RaidDimension.selectedDestination(player)
                .map(destination -> destination.isSafeDeath() || destination.isRaid())
                .orElse(false);
    }

    /**
     * This mirrors isSafeRaidDeath for a recorded death. Without a record, a player with no
     * selected destination gets false here too, so both methods can return false for the same
     * player.
     */
    public static boolean isUnsafeRaidDeath(ServerPlayer player) {
        PendingRaidDeath pending = PENDING_DEATHS.get(player.getUUID());
        if (pending != null) {
            return pending.pvpDeath() || !pending.destination().isSafeDeath() && !pending.destination().isRaid();
        }

        return RaidDimension.selectedDestination(player)
                .map(destination -> !destination.isSafeDeath() && !destination.isRaid())
                .orElse(false);
    }

    /**
     * Highest priority lets void damage be cancelled before other listeners see it. The player
     * must have an assigned destination and still count as assigned to it; only then is the death
     * prevented and the player rescued.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return;
        }

        Optional<RaidDestination> selected = RaidDimension.assignedDestination(player)
                .filter(assigned -> RaidDimension.isAssignedTo(player, assigned));
        if (selected.isEmpty()) {
            return;
        }

        event.setCanceled(true);
        RaidDestination destination = selected.get();
        RaidDimension.rescueFromMapFall(player, player.serverLevel(), destination);
    }

    /**
     * Highest priority means the inventory is read before death drops are built and before
     * lower-priority listeners change it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Optional<RaidDestination> selected = RaidDimension.selectedDestination(player);
        if (selected.isEmpty()) {
            return;
        }

        RaidDestination destination = selected.get();
        // This is -1 when no instance is assigned, and wipe marking then only matches other
        // records that also hold -1.
        int raidInstance = RaidDimension.assignedInstance(player).orElse(-1);
        boolean pvpDeath = GravestoneData.isPvpDeath(player, event.getSource());
        // This runs before the snapshot and item collection below, so those read whatever
        // inventory this call leaves behind.
        if (destination == RaidDestination.CORRUPTED_GAUNTLET) {
            CorruptedGauntletFlow.restoreOriginalInventory(player);
        }
        boolean toaDeath = destination == RaidDestination.TOMBS_OF_AMASCUT;
        if (toaDeath) {
            ToaRaidFlow.recordDeath(player);
        }
        // A non-PvP death in a safe-death or raid destination snapshots everything. A non-PvP
        // death elsewhere splits the items into Soulbound copies kept for respawn and the rest for
        // death storage. A PvP death collects nothing here and keeps its vanilla drops.
        boolean protectedInventory = !pvpDeath && (destination.isSafeDeath() || destination.isRaid());
        SafeInventory safeInventory = protectedInventory ? snapshot(player) : null;
        List<ItemStack> soulBoundItems = !pvpDeath && !protectedInventory
                ? collectSoulBoundCarriedItems(player)
                : List.of();
        List<ItemStack> deathItems = !pvpDeath && !protectedInventory
                ? collectNonSoulBoundCarriedItems(player)
                : List.of();
        // Only Amascut and Theatre deaths can count as a wipe here, and only when no other active
        // survivor remains. Every other destination gives false.
        boolean teamWipe = switch (destination) {
            case TOMBS_OF_AMASCUT -> !ToaRaidFlow.hasActiveSurvivorExcluding(player);
            case THEATRE_OF_BLOOD -> !TobRaidFlow.hasActiveSurvivorExcluding(player);
            default -> false;
        };
        // The state is null outside the three raids. onPlayerClone then skips its raid branch and
        // uses the generic handling.
        CompoundTag raidState = switch (destination) {
            case TOMBS_OF_AMASCUT -> ToaRaidFlow.saveDeathState(player);
            case THEATRE_OF_BLOOD -> TobRaidFlow.saveDeathState(player);
            case CHAMBERS_OF_XERIC -> CoxRaidFlow.saveDeathState(player);
            default -> null;
        };
        if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            // The sync runs before this player's own record is added, so it only updates teammates
            // who were already waiting.
            synchronizePendingChambersDeaths(player);
        }
        // The record must exist before markPendingTeamWipe runs, so that this death is flagged as
        // part of the wipe too.
        PENDING_DEATHS.put(player.getUUID(),
                new PendingRaidDeath(destination, safeInventory, soulBoundItems, raidState, raidInstance, teamWipe, pvpDeath));
        if (teamWipe) {
            markPendingTeamWipe(destination, raidInstance, raidState);
        }
        // Storage gets the copies collected above before the live inventory and curios are
        // emptied. Reversing these two steps would store an empty list.
        if (!pvpDeath && !protectedInventory) {
            DeathItemStorage.store(player, deathItems);
            destroyCarriedItems(player);
        }

        ServerLevel level = player.serverLevel();
        if (teamWipe) {
            // The reset is deferred onto the server task queue, so it runs after the death event
            // has finished.
            player.getServer().execute(() -> resetGroupRaidAfterWipe(level, destination));
            return;
        }
        // A raid death that is not a wipe resets nothing. The dead player resumes through
        // onPlayerClone instead.
        if (destination.isRaid()) {
            return;
        }
        UUID deadPlayerId = player.getUUID();
        player.getServer().execute(() -> resetRaidAfterDeath(level, destination, deadPlayerId));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDrops(LivingDropsEvent event) {
        // Deaths that have no pending record, meaning they happened outside a selected
        // destination, keep normal drops.
        if (!(event.getEntity() instanceof ServerPlayer player) || !PENDING_DEATHS.containsKey(player.getUUID())) {
            return;
        }

        PendingRaidDeath pending = PENDING_DEATHS.get(player.getUUID());
        // PvP deaths keep their drops. For every other recorded death the items were either
        // snapshotted or already stored, so the drops are removed and the event is cancelled.
        if (pending.pvpDeath()) {
            return;
        }
        for (ItemEntity drop : event.getDrops()) {
            drop.discard();
        }
        event.getDrops().clear();
        event.setCanceled(true);
    }

    /**
     * Lowest priority means this runs after other clone listeners have acted on the new player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The record is keyed by the original body's UUID and removed here, so each death is acted
        // on once.
        PendingRaidDeath pending = PENDING_DEATHS.remove(event.getOriginal().getUUID());
        if (pending == null) {
            return;
        }

        // A raid destination without saved state falls through to the generic branch below. Items
        // are restored only if a snapshot was taken.
        if (pending.destination().isRaid() && pending.raidState() != null) {
            if (pending.safeInventory() != null) restore(player, pending.safeInventory());
            // The player is reassigned to the same instance before the resume call, so resuming
            // works against the raid the player died in.
            RaidDimension.assignSelection(player, pending.destination(), pending.raidInstance());
            boolean resumed = switch (pending.destination()) {
                case TOMBS_OF_AMASCUT -> ToaRaidFlow.resumeAfterDeath(
                        player, pending.raidState(), pending.teamWipe());
                case THEATRE_OF_BLOOD -> TobRaidFlow.resumeAfterDeath(
                        player, pending.raidState(), pending.teamWipe());
                case CHAMBERS_OF_XERIC -> CoxRaidFlow.resumeAfterDeath(player, pending.raidState());
                default -> false;
            };
            // When resuming fails, no message is sent, and the method still returns without
            // clearing the selection.
            if (resumed) {
                String outcome = pending.teamWipe()
                        ? pending.destination() == RaidDestination.TOMBS_OF_AMASCUT
                                ? "The team wiped. You returned to the Nexus; completed paths remain while attempts are available."
                                : "The team wiped and the raid returned to its lobby."
                        : pending.destination() == RaidDestination.CHAMBERS_OF_XERIC
                                ? "You returned to the nearest unlocked Chambers floor."
                                : "You were moved outside the active encounter until it ends.";
                String itemRule = pending.pvpDeath()
                        ? " Only Soulbound items were kept."
                        : " Your carried items were restored.";
                player.sendSystemMessage(Component.literal(outcome + itemRule).withStyle(pending.teamWipe()
                        ? ChatFormatting.RED
                        : ChatFormatting.GOLD, ChatFormatting.BOLD));
            }
            return;
        }
        // Every death that is not a resumed raid drops the destination selection.
        RaidDimension.clearSelection(player);

        // Protected deaths get their snapshot back. Non-PvP unprotected deaths get only their
        // Soulbound copies back, and PvP deaths get nothing here.
        if (pending.destination().isSafeDeath() && pending.safeInventory() != null) {
            restore(player, pending.safeInventory());
            player.sendSystemMessage(Component.literal(pending.destination().displayName().getString()
                    + " is a safe death. All carried items were restored and the encounter was reset.")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        } else if (!pending.pvpDeath()) {
            AccessoryEffects.restoreSoulBound(player, pending.soulBoundItems());
            player.sendSystemMessage(Component.literal("You died during "
                    + pending.destination().displayName().getString()
                    + ". Death is holding your non-Soulbound items; Soulbound items were kept, and the encounter was reset.")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        } else {
            player.sendSystemMessage(Component.literal("You died to another player. Only Soulbound items were kept.")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        }
    }

    /**
     * Copies the latest Chambers death state to every teammate of the same raid
     * instance who is already dead and waiting to respawn.
     */
    static void synchronizePendingChambersDeaths(ServerPlayer source) {
        // The sync stops early unless the source is assigned to Chambers, holds a valid instance
        // and has an assigned level.
        if (RaidDimension.assignedDestination(source)
                .filter(destination -> destination == RaidDestination.CHAMBERS_OF_XERIC)
                .isEmpty()) return;
        int instance = RaidDimension.assignedInstance(source).orElse(-1);
        if (!RaidInstancePolicy.isValid(instance)) return;
        ServerLevel level = RaidDimension.assignedLevel(source).orElse(null);
        if (level == null) return;

        // This is the dying player's freshly saved state, which is pushed into each waiting
        // teammate.
        CompoundTag latest = CoxRaidFlow.saveDeathState(source);
        // It selects every dead player on that level, other than the source, who is assigned to
        // Chambers.
        List<ServerPlayer> waitingPlayers = level.players().stream()
                .filter(player -> player != source && !player.isAlive())
                .filter(player -> RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC))
                .toList();
        for (ServerPlayer waiting : waitingPlayers) {
            CompoundTag state = waiting.getPersistentData();
            // The synchronized result is merged into the player's persistent data, which
            // overwrites matching keys and keeps all other keys.
            state.merge(CoxRaidFlow.synchronizeDeathState(state, latest));
        }

        // A record is rebuilt with synced state only when it is a Chambers death, has the same
        // instance, has state, and belongs to one of the waiting players. Every other record is
        // kept as it is.
        PENDING_DEATHS.replaceAll((id, pending) -> pending.destination() != RaidDestination.CHAMBERS_OF_XERIC
                || pending.raidInstance() != instance
                || pending.raidState() == null
                || waitingPlayers.stream().noneMatch(player -> player.getUUID().equals(id))
                ? pending
                : new PendingRaidDeath(pending.destination(), pending.safeInventory(),
                        pending.soulBoundItems(), CoxRaidFlow.synchronizeDeathState(pending.raidState(), latest),
                        pending.raidInstance(), pending.teamWipe(), pending.pvpDeath()));
    }

    /**
     * Every pending record with this destination and instance is flagged as a wipe. For Amascut,
     * when both states exist, the wipe progress from the latest state is also merged into each
     * record.
     */
    private static void markPendingTeamWipe(RaidDestination destination, int raidInstance, CompoundTag latestState) {
        PENDING_DEATHS.replaceAll((id, pending) -> pending.destination() == destination
                && pending.raidInstance() == raidInstance
                ? new PendingRaidDeath(
                        pending.destination(), pending.safeInventory(), pending.soulBoundItems(),
                        destination == RaidDestination.TOMBS_OF_AMASCUT && pending.raidState() != null && latestState != null
                                ? ToaRaidFlow.synchronizeWipeProgress(pending.raidState(), latestState)
                                : pending.raidState(),
                        pending.raidInstance(), true, pending.pvpDeath())
                : pending);
    }

    /**
     * The first Theatre player found on the level supplies the instance. If no such player is
     * found, no records are marked, but the reset still runs. A null state means no progress is
     * merged.
     */
    static void wipeTheatreEncounter(ServerLevel level) {
        level.players().stream()
                .filter(player -> RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD))
                .findFirst()
                .ifPresent(player -> markPendingTeamWipe(
                        RaidDestination.THEATRE_OF_BLOOD,
                        RaidDimension.assignedInstance(player).orElse(-1),
                        null));
        resetGroupRaidAfterWipe(level, RaidDestination.THEATRE_OF_BLOOD);
    }

    private static void resetGroupRaidAfterWipe(ServerLevel level, RaidDestination destination) {
        String resetKey = level.dimension().location() + "|wipe|" + destination.raidId();
        long now = level.getGameTime();
        long previous = LAST_RESET_TICKS.getOrDefault(resetKey, Long.MIN_VALUE);
        // Long.MIN_VALUE marks a key that has never been reset, and it is checked first because
        // now minus Long.MIN_VALUE overflows to a negative number that would pass the debounce
        // test.
        if (previous != Long.MIN_VALUE && now - previous <= RESET_DEBOUNCE_TICKS) {
            return;
        }

        LAST_RESET_TICKS.put(resetKey, now);
        // Only living players are gathered, and this happens before the reset. Dead teammates are
        // handled at respawn through their pending records.
        List<ServerPlayer> party = level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(player -> RaidDimension.isAssignedTo(player, destination))
                .toList();
        Map<UUID, CompoundTag> toaStates = new HashMap<>();
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            // Amascut states are saved before resetEncounter so that restoreAfterTeamWipe can give
            // each player their state back after the reset.
            party.forEach(player -> toaStates.put(player.getUUID(), ToaRaidFlow.saveDeathState(player)));
        }
        RaidDimension.resetEncounter(level, destination);
        for (ServerPlayer teammate : party) {
            if (toaStates.containsKey(teammate.getUUID())) {
                ToaRaidFlow.restoreAfterTeamWipe(teammate, toaStates.get(teammate.getUUID()));
            }
            RaidDimension.teleportToEntry(teammate, level, destination);
            teammate.sendSystemMessage(Component.literal(
                            destination == RaidDestination.TOMBS_OF_AMASCUT
                                    ? "The team wiped. Returned to the Nexus; completed paths remain while attempts are available."
                                    : "The team wiped. " + destination.displayName().getString()
                                            + " has reset and everyone returned to the lobby.")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        }
    }

    private static void resetRaidAfterDeath(ServerLevel level, RaidDestination destination, UUID deadPlayerId) {
        String resetKey = level.dimension().location() + "|" + destination.raidId();
        long now = level.getGameTime();
        long previous = LAST_RESET_TICKS.getOrDefault(resetKey, Long.MIN_VALUE);
        if (previous != Long.MIN_VALUE && now - previous <= RESET_DEBOUNCE_TICKS) {
            return;
        }

        LAST_RESET_TICKS.put(resetKey, now);
        // The dead player is left out by UUID as well as by being dead, because this task runs
        // later than the death itself.
        List<ServerPlayer> survivingTeam = level.players().stream()
                .filter(player -> !player.getUUID().equals(deadPlayerId))
                .filter(LivingEntity::isAlive)
                .filter(player -> RaidDimension.isAssignedTo(player, destination))
                .toList();

        // The whole encounter resets even for a single death outside raids, and every surviving
        // teammate is sent back to the entry.
        RaidDimension.resetEncounter(level, destination);
        for (ServerPlayer teammate : survivingTeam) {
            RaidDimension.teleportToEntry(teammate, level, destination);
            Component message = destination.isSafeDeath()
                    ? Component.literal("A teammate died during " + destination.displayName().getString()
                            + ". Items are safe and the encounter reset.")
                            .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                    : Component.literal("A teammate died. The entire raid reset, and the team has returned to the entrance.")
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
            teammate.sendSystemMessage(message);
        }
    }

    /**
     * Every slot is copied, empty slots included, so each index lines up again when the snapshot
     * is restored.
     */
    private static SafeInventory snapshot(ServerPlayer player) {
        List<ItemStack> inventory = new ArrayList<>(player.getInventory().getContainerSize());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            inventory.add(player.getInventory().getItem(slot).copy());
        }

        return new SafeInventory(List.copyOf(inventory), saveCurios(player));
    }

    /**
     * The inventory is cleared first, so any slots past the end of the snapshot end up empty. Each
     * stack is copied again so the snapshot never shares stacks with the live inventory. The
     * minimum of both sizes guards against a size mismatch.
     */
    private static void restore(ServerPlayer player, SafeInventory snapshot) {
        player.getInventory().clearContent();
        int slots = Math.min(player.getInventory().getContainerSize(), snapshot.inventory().size());
        for (int slot = 0; slot < slots; slot++) {
            player.getInventory().setItem(slot, snapshot.inventory().get(slot).copy());
        }
        player.getInventory().setChanged();
        restoreCurios(player, snapshot.curios());
        // Sends the changed slots to the client.
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Only called after DeathItemStorage.store has received copies, so these items survive only in
     * that storage.
     */
    private static void destroyCarriedItems(ServerPlayer player) {
        player.getInventory().clearContent();
        player.getInventory().setChanged();
        clearCurios(player);
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * The caller uses these copies at respawn through restoreSoulBound, so they must not point to
     * the live stacks that are about to be cleared.
     */
    private static List<ItemStack> collectSoulBoundCarriedItems(ServerPlayer player) {
        List<ItemStack> kept = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (AccessoryEffects.hasSoulBound(stack, player.registryAccess())) {
                kept.add(stack.copy());
            }
        }
        collectSoulBoundCurios(player, kept);
        return List.copyOf(kept);
    }

    /**
     * Empty stacks are skipped, so a bare inventory gives an empty list.
     */
    private static List<ItemStack> collectNonSoulBoundCarriedItems(ServerPlayer player) {
        List<ItemStack> reclaimed = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && !AccessoryEffects.hasSoulBound(stack, player.registryAccess())) {
                reclaimed.add(stack.copy());
            }
        }
        collectNonSoulBoundCurios(player, reclaimed);
        return List.copyOf(reclaimed);
    }

    /**
     * Both the normal and cosmetic stacks of every curio slot type are scanned. If a reflective
     * call fails partway, the stacks already added stay in the list.
     */
    private static void collectSoulBoundCurios(ServerPlayer player, List<ItemStack> kept) {
        Object handler = curiosHandler(player);
        if (handler == null) {
            return;
        }

        try {
            Class<?> handlerApi = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Object curios = handlerApi.getMethod("getCurios").invoke(handler);
            if (!(curios instanceof Map<?, ?> slots)) {
                return;
            }

            Class<?> stacksApi = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            for (Object slotHandler : slots.values()) {
                collectSoulBoundDynamicStacks(player,
                        stacksApi.getMethod("getStacks").invoke(slotHandler), kept);
                collectSoulBoundDynamicStacks(player,
                        stacksApi.getMethod("getCosmeticStacks").invoke(slotHandler), kept);
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            // Curios optional integration: no curio stacks to collect.
        }
    }

    /**
     * Scans curios the same way as collectSoulBoundCurios but keeps only non-empty stacks that are
     * not Soulbound. A failure partway leaves the stacks already added in place.
     */
    private static void collectNonSoulBoundCurios(ServerPlayer player, List<ItemStack> reclaimed) {
        Object handler = curiosHandler(player);
        if (handler == null) return;
        try {
            Class<?> handlerApi = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Object curios = handlerApi.getMethod("getCurios").invoke(handler);
            if (!(curios instanceof Map<?, ?> slots)) return;
            Class<?> stacksApi = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            for (Object slotHandler : slots.values()) {
                collectNonSoulBoundDynamicStacks(
                        player, stacksApi.getMethod("getStacks").invoke(slotHandler), reclaimed);
                collectNonSoulBoundDynamicStacks(
                        player, stacksApi.getMethod("getCosmeticStacks").invoke(slotHandler), reclaimed);
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            // Curios optional integration: no curio stacks to reclaim.
        }
    }

    /**
     * Reads the slot count once, then fetches each slot by index. Values that are not ItemStacks
     * are skipped.
     */
    private static void collectNonSoulBoundDynamicStacks(
            ServerPlayer player, Object stacks, List<ItemStack> reclaimed)
            throws ReflectiveOperationException {
        Class<?> dynamicApi = Class.forName("top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
        Method getSlots = dynamicApi.getMethod("getSlots");
        Method getStack = dynamicApi.getMethod("getStackInSlot", int.class);
        int size = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < size; slot++) {
            Object value = getStack.invoke(stacks, slot);
            if (value instanceof ItemStack stack
                    && !stack.isEmpty()
                    && !AccessoryEffects.hasSoulBound(stack, player.registryAccess())) {
                reclaimed.add(stack.copy());
            }
        }
    }

    /**
     * Unlike the non-Soulbound version, this one does not check whether a stack is empty.
     */
    private static void collectSoulBoundDynamicStacks(
            ServerPlayer player, Object stacks, List<ItemStack> kept) throws ReflectiveOperationException {
        Class<?> dynamicApi = Class.forName("top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
        Method getSlots = dynamicApi.getMethod("getSlots");
        Method getStack = dynamicApi.getMethod("getStackInSlot", int.class);
        int size = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < size; slot++) {
            Object value = getStack.invoke(stacks, slot);
            if (value instanceof ItemStack stack && AccessoryEffects.hasSoulBound(stack, player.registryAccess())) {
                kept.add(stack.copy());
            }
        }
    }

    /**
     * The saved tag is copied so later changes to live curios do not reach the snapshot. It
     * returns null when Curios is missing, and restoreCurios then skips the curios.
     */
    private static ListTag saveCurios(ServerPlayer player) {
        Object handler = curiosHandler(player);
        if (handler == null) {
            return null;
        }
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Object saved = api.getMethod("saveInventory", boolean.class).invoke(handler, true);
            return saved instanceof ListTag list ? list.copy() : null;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A copy of the saved tag is loaded, so the same snapshot could be loaded again unchanged.
     */
    private static void restoreCurios(ServerPlayer player, ListTag saved) {
        if (saved == null) {
            return;
        }
        Object handler = curiosHandler(player);
        if (handler == null) {
            return;
        }
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            api.getMethod("loadInventory", ListTag.class).invoke(handler, saved.copy());
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            // Curios optional integration: no curio stacks to restore.
        }
    }

    private static void clearCurios(ServerPlayer player) {
        Object handler = curiosHandler(player);
        if (handler == null) return;
        try {
            Class<?> handlerApi = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Object curios = handlerApi.getMethod("getCurios").invoke(handler);
            if (!(curios instanceof Map<?, ?> slots)) return;
            Class<?> stacksApi = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            for (Object slotHandler : slots.values()) {
                clearDynamicStacks(stacksApi.getMethod("getStacks").invoke(slotHandler));
                clearDynamicStacks(stacksApi.getMethod("getCosmeticStacks").invoke(slotHandler));
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            // Curios optional integration: no curio stacks to clear.
        }
    }

    /**
     * Empties every slot of one stack handler. Any reflective failure is thrown up to clearCurios,
     * which ignores it.
     */
    private static void clearDynamicStacks(Object stacks) throws ReflectiveOperationException {
        Class<?> dynamicApi = Class.forName("top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
        Method getSlots = dynamicApi.getMethod("getSlots");
        Method setStack = dynamicApi.getMethod("setStackInSlot", int.class, ItemStack.class);
        int size = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < size; slot++) {
            setStack.invoke(stacks, slot, ItemStack.EMPTY);
        }
    }

    /**
     * Calls CuriosApi.getCuriosInventory by reflection. It returns null when the class is missing,
     * the call fails, or the result is not a non-empty Optional.
     */
    private static Object curiosHandler(ServerPlayer player) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object value = getCuriosInventory.invoke(null, player);
            if (!(value instanceof Optional<?> optional) || optional.isEmpty()) {
                return null;
            }
            return optional.get();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * safeInventory is non-null only for protected deaths. soulBoundItems is empty unless the
     * death was unprotected and not PvP. raidState is null outside the three raids, and
     * raidInstance is -1 when none was assigned.
     */
    private record PendingRaidDeath(
            RaidDestination destination,
            SafeInventory safeInventory,
            List<ItemStack> soulBoundItems,
            CompoundTag raidState,
            int raidInstance,
            boolean teamWipe,
            boolean pvpDeath) {
        private PendingRaidDeath withTeamWipe() {
            return new PendingRaidDeath(destination, safeInventory, soulBoundItems, raidState, raidInstance, true,
                    pvpDeath);
        }
    }

    /**
     * Holds one stack copy per inventory slot, and curios is null when Curios data could not be
     * saved.
     */
    private record SafeInventory(List<ItemStack> inventory, ListTag curios) {
    }
}
