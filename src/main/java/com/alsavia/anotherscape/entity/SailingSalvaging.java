/*
 * Runs two server-side sailing activities: a shipwreck hook that pulls salvage into a boat's
 * installed chest at intervals, and a timed sorting session that turns one salvage item at a time
 * into a weighted random reward. Hook state lives in the boat's operations tag: toggle sets it,
 * tick advances it and stop clears it, so it stays with the boat entity. Sorting sessions live in
 * a per-player map. The same start call opens and closes a session, and each player tick moves it
 * forward every 40 game ticks until no eligible salvage remains or a check fails. Experience from
 * both flows goes through award, which carries fractional points between calls.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.expansion.TreasureExpansion;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsSailingActivities;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Operates a hull-installed Salvaging hook and salvage sorting on boats and at benches. */
public final class SailingSalvaging {
    /**
     * Active sorting sessions keyed by player; the weak map lets entries for discarded player
     * objects go away, and logout also removes them explicitly.
     */
    private static final Map<ServerPlayer, Sorting> SORTING = new WeakHashMap<>();
    private SailingSalvaging() {
    }

    /**
     * An active hook is raised before the fitting, water and wreck checks, so stopping depends
     * only on being the controlling passenger. Lowering needs a salvaging fitting, a chest, water,
     * near-standstill speed and a wreck the player's Sailing level can reach, and it resets
     * progress to zero.
     */
    public static void toggle(SailingBoatEntity boat, Player actor) {
        if (!(actor instanceof ServerPlayer player)) return;
        if (boat.getControllingPassenger() != player) {
            tell(player, "Board the boat to operate its salvaging hook.");
            return;
        }
        if (boat.operations.getBoolean("Salvaging")) {
            stop(boat);
            tell(player, "Salvaging hook raised.");
            return;
        }
        if (!boat.has(SailingFacility.SALVAGING) || !boat.hasInstalledChest()) {
            tell(player, "Install a salvaging hook and cargo hold first.");
            return;
        }
        // 0.04 is the same speed ceiling tick uses, so a boat that passes here is not dropped on
        // its next tick for moving.
        if (!boat.isInWater() || boat.activitySpeed() > 0.04) {
            tell(player, "Stop beside a shipwreck before lowering the hook.");
            return;
        }
        if (OsrsSailingActivities.wreckAt(boat, SkillProgress.level(player, "sailing")) == null) {
            tell(player, "No shipwreck within hook reach for your Sailing level. Shipwrecks are in the OSRS world.");
            return;
        }
        boat.operations.putBoolean("Salvaging", true);
        // The salvager's UUID is stored so tick can stop the hook if a different player takes
        // control.
        boat.operations.putUUID("Salvager", player.getUUID());
        boat.operations.putInt("SalvageProgress", 0);
        tell(player, "Hook lowered. Salvage will collect in the boat chest; use the hook again to stop.");
    }

    public static void stop(SailingBoatEntity boat) {
        boat.operations.remove("Salvaging");
        boat.operations.remove("Salvager");
        boat.operations.remove("SalvageProgress");
    }

    /** Server tick. Salvage is decoded from the shipwreck table into a real item before storage. */
    public static void tick(SailingBoatEntity boat) {
        if (!boat.operations.getBoolean("Salvaging")) return;
        // Any change since lowering raises the hook silently instead of pausing it: a new or
        // missing controller, a lost fitting or chest, leaving the water, or drifting faster than
        // 0.04.
        if (!(boat.getControllingPassenger() instanceof ServerPlayer player) || !boat.operations.hasUUID("Salvager")
                || !player.getUUID().equals(boat.operations.getUUID("Salvager"))
                || !boat.has(SailingFacility.SALVAGING) || !boat.hasInstalledChest()
                || !boat.isInWater() || boat.activitySpeed() > 0.04) {
            stop(boat);
            return;
        }
        // Ticks between hauls are 100 minus 8 per hook tier, clamped to at least 40. Tier 0 gives
        // 100, tier 3 gives 76, tier 7 gives 44, and tier 8 or more gives 40.
        int interval = Math.max(40, 100 - boat.partTier(SailingFacility.SALVAGING) * 8);
        int progress = boat.operations.getInt("SalvageProgress") + 1;
        if (progress < interval) {
            boat.operations.putInt("SalvageProgress", progress);
            return;
        }
        progress = 0;
        boat.operations.putInt("SalvageProgress", progress);
        // This boat-wide lookup decides whether the haul happens at all and supplies the splash
        // position; each fitting is then checked against its own reach below.
        OsrsSailingActivities.WreckMatch wreck = OsrsSailingActivities.wreckAt(boat, SkillProgress.level(player, "sailing"));
        if (wreck == null) {
            stop(boat);
            tell(player, "The shipwreck is out of reach or requires a higher Sailing level.");
            return;
        }
        // Each salvaging fitting within reach of a wreck yields its own salvage.
        for (Map.Entry<String, SailingPart> fitting : boat.installedParts().entrySet()) {
            // Only salvaging fittings count, so a boat with two hooks in reach of wrecks stores
            // two items and earns XP twice per interval.
            if (fitting.getValue().facility() != SailingFacility.SALVAGING) continue;
            OsrsSailingActivities.WreckMatch hookWreck = OsrsSailingActivities.wreckAt(
                    boat, SkillProgress.level(player, "sailing"), fitting.getKey());
            if (hookWreck == null) continue;
            ItemStack salvage = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                    "anotherscape", hookWreck.type().salvage())));
            // An empty stack or a failed store stops the hook and the loop. Items and XP from
            // fittings handled earlier in this haul are kept.
            if (!salvage.isEmpty() && SailingFacilityOperations.store(boat, salvage)) {
                award(player, "sailing", hookWreck.type().xp());
                // The discovery key includes the wreck's position, so each wreck is recorded
                // separately. The int cast truncates toward zero: x 120.7 and z -33.2 become 120
                // and -33.
                TreasureExpansion.recordDiscovery(player, "shipwreck_" + hookWreck.type().id() + "_"
                        + (int) hookWreck.position().x + "_" + (int) hookWreck.position().z, "sailing");
            } else {
                stop(boat);
                tell(player, "Boat chest full. Empty it and lower the hook again to resume.");
                return;
            }
        }
        // Eight splash particles, spread 0.7 blocks horizontally over the matched wreck at the
        // boat's height, follow every completed haul.
        player.serverLevel().sendParticles(ParticleTypes.SPLASH,
                wreck.position().x, boat.getY(), wreck.position().z, 8, 0.7, 0.1, 0.7, 0.05);
    }

    /**
     * Boat sorting draws salvage from the boat chest. The salvaging station requirement is checked
     * only by valid, on each sorting tick.
     */
    public static void sortOnBoat(SailingBoatEntity boat, Player actor) {
        if (!(actor instanceof ServerPlayer player)) return;
        if (boat.getControllingPassenger() != player || !boat.hasInstalledChest()) {
            tell(player, "Board the boat and install a cargo hold to sort its salvage.");
            return;
        }
        start(player, new Sorting(boat, null, player.level().dimension(), player.level().getGameTime() + 40));
    }

    public static void sortAtBench(ServerPlayer player, BlockPos pos) {
        start(player, new Sorting(null, pos.immutable(), player.level().dimension(), player.level().getGameTime() + 40));
    }

    /**
     * Calling start while a session exists ends it and starts nothing, so the same bench or hook
     * use works as an on/off switch, even when the new request names a different bench or boat.
     */
    private static void start(ServerPlayer player, Sorting sorting) {
        if (SORTING.remove(player) != null) {
            tell(player, "Salvage sorting stopped.");
            return;
        }
        Container source = sorting.boat == null ? player.getInventory() : sorting.boat;
        // For the player inventory only the first 36 slots, the main inventory and hotbar, are
        // scanned; armor and offhand are left alone.
        int size = sorting.boat == null ? 36 : source.getContainerSize();
        if (salvageSlot(source, size, SkillProgress.level(player, "sailing")) < 0) {
            tell(player, "Put salvage in " + (sorting.boat == null ? "your inventory" : "the boat chest")
                    + " that matches your Sailing level.");
            return;
        }
        SORTING.put(player, sorting);
        tell(player, "Sorting salvage. Use the bench again to stop.");
    }

    @SubscribeEvent
    public static void tickSorting(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) tickSorting(player);
    }

    public static void tickSorting(ServerPlayer player) {
        Sorting sorting = SORTING.get(player);
        if (sorting == null) return;
        // A dead player or a failed validity check ends the session without a message.
        if (!player.isAlive() || !valid(player, sorting)) {
            SORTING.remove(player);
            return;
        }
        if (player.level().getGameTime() < sorting.nextTick) return;
        // The next sort is scheduled before the work below, so sorts run every 40 game ticks; the
        // first runs 40 ticks after start.
        sorting.nextTick = player.level().getGameTime() + 40;
        Container source = sorting.boat == null ? player.getInventory() : sorting.boat;
        int size = sorting.boat == null ? 36 : source.getContainerSize();
        // The slot search is repeated each time, so salvage added or removed mid-session is
        // noticed and the lowest eligible slot is used.
        int slot = salvageSlot(source, size, SkillProgress.level(player, "sailing"));
        if (slot < 0) {
            SORTING.remove(player);
            tell(player, "Finished sorting salvage.");
            return;
        }
        ResourceLocation salvageId = BuiltInRegistries.ITEM.getKey(source.getItem(slot).getItem());
        SailingActivityCatalog.Salvage salvage = SailingActivityCatalog.salvage(salvageId.getPath());
        ItemStack reward = rollReward(salvage, player);
        // exchange writes nothing unless the whole reward fits, so on failure the salvage item
        // stays where it was.
        if (reward.isEmpty() || !exchange(source, size, slot, reward)) {
            SORTING.remove(player);
            tell(player, "Make room for sorted salvage. Your salvage has been kept.");
            return;
        }
        award(player, "sailing", salvage.sortingXp());
    }

    private static boolean valid(ServerPlayer player, Sorting sorting) {
        if (!player.level().dimension().equals(sorting.dimension)) return false;
        if (sorting.boat != null) {
            return !sorting.boat.isRemoved() && sorting.boat.level() == player.level()
                    && sorting.boat.getControllingPassenger() == player && sorting.boat.hasInstalledChest()
                    && sorting.boat.has(SailingFacility.SALVAGING_STATION);
        }
        // 64 is a squared distance, so the player must stay within 8 blocks of the bench centre,
        // and the bench's chunk must be loaded.
        if (player.distanceToSqr(sorting.pos.getCenter()) > 64 || !player.level().hasChunkAt(sorting.pos)) return false;
        BlockState state = player.level().getBlockState(sorting.pos);
        // && binds tighter than ||, so the block passes either as a salvaging bench or as a
        // utility block whose kind is salvaging station.
        return state.is(ModBlocks.SALVAGING_BENCH.get()) || state.is(ModBlocks.OSRS_UTILITY.get())
                && state.getValue(OsrsUtilityBlock.KIND) == OsrsUtilityKind.SALVAGING_STATION;
    }

    /**
     * Returns the lowest slot below size that holds an anotherscape item the catalog lists as
     * salvage at or below the Sailing level, or -1 if there is none.
     */
    private static int salvageSlot(Container container, int size, int sailing) {
        for (int slot = 0; slot < size; slot++) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(container.getItem(slot).getItem());
            SailingActivityCatalog.Salvage salvage = id.getNamespace().equals("anotherscape")
                    ? SailingActivityCatalog.salvage(id.getPath()) : null;
            if (salvage != null && sailing >= salvage.level()) return slot;
        }
        return -1;
    }

    /** Normalises a drop name into an item id, with vanilla stand-ins for a few ores and logs. */
    public static ResourceLocation rewardId(String drop) {
        // Lower-cases the name, drops apostrophes, turns each run of other characters into one
        // underscore and trims an underscore from either end. For example, "Oak logs" becomes
        // oak_logs, which maps to minecraft:oak_log, and "Iron ore" becomes minecraft:iron_ore.
        String id = drop.toLowerCase(Locale.ROOT).replace("'", "").replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_|_$", "");
        return ResourceLocation.parse(switch (id) {
            case "coins" -> "anotherscape:coins";
            case "iron_ore", "coal", "diamond", "emerald", "gold_ore" -> "minecraft:" + id;
            case "logs", "oak_logs" -> "minecraft:oak_log";
            case "steel_bar" -> "anotherscape:steel_bar";
            default -> "anotherscape:" + id;
        });
    }

    private static ItemStack rollReward(SailingActivityCatalog.Salvage salvage, ServerPlayer player) {
        // Drops whose item id is not registered are removed before the weights are summed, so they
        // can never be rolled.
        List<SailingActivityCatalog.Drop> drops = salvage.drops().stream()
                .filter(drop -> BuiltInRegistries.ITEM.containsKey(rewardId(drop.name()))).toList();
        int total = drops.stream().mapToInt(SailingActivityCatalog.Drop::weight).sum();
        if (total <= 0) return ItemStack.EMPTY;
        // Weighted pick: with weights 3 and 1 the total is 4 and roll is 0 to 3. Subtracting 3
        // makes rolls 0 to 2 negative and picks the first drop; roll 3 reaches the second. The
        // count is uniform from min to max inclusive.
        int roll = player.getRandom().nextInt(total);
        for (SailingActivityCatalog.Drop drop : drops) {
            roll -= drop.weight();
            if (roll < 0) return new ItemStack(BuiltInRegistries.ITEM.get(rewardId(drop.name())),
                    drop.min() + player.getRandom().nextInt(drop.max() - drop.min() + 1));
        }
        return ItemStack.EMPTY;
    }

    /** Returns false if rewards or return of the original salvage would not fit. */
    public static boolean exchange(Container container, int size, int salvageSlot, ItemStack reward) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < size; slot++) stacks.add(container.getItem(slot).copy());
        if (stacks.get(salvageSlot).isEmpty() || reward.isEmpty()) return false;
        stacks.get(salvageSlot).shrink(1);
        int remaining = reward.getCount();
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int slot = 0; slot < size && remaining > 0; slot++) {
                ItemStack stack = stacks.get(slot);
                if (pass == 0 && !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, reward)) {
                    int moved = Math.min(remaining, Math.min(stack.getMaxStackSize(),
                            container.getMaxStackSize()) - stack.getCount());
                    stack.grow(moved);
                    remaining -= moved;
                } else if (pass == 1 && stack.isEmpty()) {
                    int moved = Math.min(remaining, Math.min(reward.getMaxStackSize(), container.getMaxStackSize()));
                    stacks.set(slot, reward.copyWithCount(moved));
                    remaining -= moved;
                }
            }
        }
        if (remaining > 0) return false;
        for (int slot = 0; slot < size; slot++) container.setItem(slot, stacks.get(slot));
        container.setChanged();
        return true;
    }

    public static void award(ServerPlayer player, String skill, double xp) {
        String key = "SailingActivityFraction_" + skill;
        // Fractional XP is kept per skill in persistent data, and only the whole part is granted.
        // For example, a stored 0.4 plus 1.75 gives 2.15, which grants 2 and keeps 0.15.
        double total = player.getPersistentData().getDouble(key) + xp;
        long whole = (long) total;
        player.getPersistentData().putDouble(key, total - whole);
        SkillProgress.addExperience(player, skill, whole);
    }

    private static void tell(Player player, String message) {
        player.displayClientMessage(Component.literal(message), true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Also raises the hook on any boat the player is riding, so hook state does not outlive
        // the player's login.
        SORTING.remove(event.getEntity());
        if (event.getEntity().getVehicle() instanceof SailingBoatEntity boat) stop(boat);
    }

    /**
     * A session targets either a boat with a null pos or a bench position with a null boat, as
     * sortOnBoat and sortAtBench build it; nextTick is the game time of the next sort.
     */
    private static final class Sorting {
        final SailingBoatEntity boat;
        final BlockPos pos;
        final ResourceKey<Level> dimension;
        long nextTick;

        Sorting(SailingBoatEntity boat, BlockPos pos, ResourceKey<Level> dimension, long nextTick) {
            this.boat = boat;
            this.pos = pos;
            this.dimension = dimension;
            this.nextTick = nextTick;
        }
    }
}
