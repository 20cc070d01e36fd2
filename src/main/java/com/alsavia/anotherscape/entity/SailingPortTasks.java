/*
 * Keeps each server player's port-task state in one compound inside their persistent data: the
 * day's offers, the active assignments, a used-task list and a completion counter. A task is
 * offered and accepted at a port ledger. Courier tasks then load crates into a boat chest, gain
 * sailed distance each tick through voyage, and are unloaded by claim at the destination. Bounty
 * tasks gain trophies from creditKill and are handed in by claim. Every issued stack carries the
 * owner's UUID and the assignment's random nonce, so only stacks from the current assignment
 * count. Event handlers drive ticking, kill credit, respawn copying, the Port master interaction
 * and the /porttasks command.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsSailingActivities;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Persistent OSRS-style port assignments, progress and reward orchestration. */
public final class SailingPortTasks {
    /**
     * Key of the per-player compound; the clone handler copies it so progress survives respawn.
     */
    public static final String DATA = "AnotherScapePortTasks";
    /**
     * Boat persistent-data key holding the UUID of the player who last drove it; voyage writes it,
     * and boat() reads it to find the player's boat when they are not aboard.
     */
    private static final String CAPTAIN = "PortTaskCaptain";
    private SailingPortTasks() {}

    /**
     * Creates the compound on first use, then returns the stored instance, so writes to the result
     * change the player's saved data.
     */
    private static CompoundTag root(ServerPlayer player) {
        if (!player.getPersistentData().contains(DATA)) {
            player.getPersistentData().put(DATA, new CompoundTag());
        }
        return player.getPersistentData().getCompound(DATA);
    }

    /**
     * Returns the live stored list of assignment compounds, so add and remove on it change the
     * saved state directly.
     */
    public static ListTag active(ServerPlayer player) {
        CompoundTag data = root(player);
        if (!data.contains("Active")) {
            data.put("Active", new ListTag());
        }
        return data.getList("Active", Tag.TAG_COMPOUND);
    }

    public static int level(ServerPlayer player) {
        return SkillProgress.baseLevel(player, "sailing");
    }

    /**
     * Offers are stable for one UTC day at one port. The seed mixes the UUID's low bits, the epoch
     * day, Completed/8 shifted into the high 32 bits, and the port id hash, so the pool reshuffles
     * after every eighth completion. For example, Completed 0–7 adds 0 and 8–15 adds 1<<32. One
     * eligible guaranteed task comes first, then eligible tasks, then tasks above the player's
     * level fill the list to at most 8.
     */
    public static List<SailingPortTaskCatalog.Task> offers(
            ServerPlayer player, SailingPortTaskCatalog.Port port) {
        CompoundTag data = root(player);
        long day = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        // A new day resets Completed and Used, which also resets the completion part of the seed.
        if (data.getLong("Day") != day) {
            data.putLong("Day", day);
            data.putInt("Completed", 0);
            data.put("Used", new ListTag());
        }
        long seed = player.getUUID().getLeastSignificantBits()
                ^ day ^ ((long) data.getInt("Completed") / 8L << 32)
                ^ port.id().hashCode();
        List<SailingPortTaskCatalog.Task> pool = new ArrayList<>(
                SailingPortTaskCatalog.tasks().stream().filter(t -> t.port()
                .equals(port.id())).toList());
        Collections.shuffle(pool, new Random(seed));
        List<SailingPortTaskCatalog.Task> result = new ArrayList<>();
        pool.stream().filter(t -> t.guaranteed() && t.level() <= level(player)).findFirst()
                .ifPresent(result::add);
        for (boolean eligible : new boolean[]{true, false}) {
            for (SailingPortTaskCatalog.Task task : pool) {
                if (result.size() >= 8) {
                    break;
                }
                // Relational binds tighter than ==, so this reads (task.level() <= level) ==
                // eligible: the first pass takes tasks the player can do, and the second takes the
                // rest.
                if (!result.contains(task) && task.level() <= level(player) == eligible) {
                    result.add(task);
                }
            }
        }
        return result;
    }

    /**
     * IntTag compares by value, so any stored tag with the same id matches.
     */
    public static boolean used(ServerPlayer player, int id) {
        ListTag used = root(player).getList("Used", Tag.TAG_INT);
        return used.contains(net.minecraft.nbt.IntTag.valueOf(id));
    }

    /**
     * Silent false when the player is not at this port, the id is unknown, the task is not in
     * today's offers, or it was already completed this cycle. The level, slot and duplicate checks
     * after that send a message. The new entry gets a random Nonce that binds every item issued
     * for it.
     */
    public static boolean accept(ServerPlayer player, SailingPortTaskCatalog.Port port, int id) {
        SailingPortTaskCatalog.Task task = SailingPortTaskCatalog.task(id);
        if (!atPort(player, port) || task == null
                || !offers(player, port).contains(task) || used(player, id)) {
            return false;
        }
        if (level(player) < task.level()) {
            tell(player, "This task requires Sailing " + task.level() + ".");
            return false;
        }
        if (active(player).size() >= SailingPortTaskCatalog.capacity(level(player))) {
            tell(player, "Your port task slots are full.");
            return false;
        }
        for (Tag tag : active(player)) {
            SailingPortTaskCatalog.Task other =
                    SailingPortTaskCatalog.task(((CompoundTag) tag).getInt("Id"));
            // Rejects the same task id twice, and rejects two bounty tasks that share the same
            // item name.
            if (other != null && (other.id() == id || (!other.courier() && !task.courier()
                    && other.item().equals(task.item())))) {
                tell(player, "You already have this assignment or bounty part.");
                return false;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.putInt("Id", id);
        entry.putUUID("Nonce", UUID.randomUUID());
        active(player).add(entry);
        tell(player, "Accepted: " + task.title() + ". Check /porttasks for progress.");
        return true;
    }

    /**
     * Returns the first live entry with this id, or null, so callers can modify or remove the
     * exact stored compound.
     */
    public static CompoundTag assignment(ServerPlayer player, int id) {
        for (Tag tag : active(player)) {
            if (((CompoundTag) tag).getInt("Id") == id) {
                return (CompoundTag) tag;
            }
        }
        return null;
    }

    /**
     * Requires a non-null port, enabled sailing activities, and that the nearest catalogued port
     * to the player is this one.
     */
    public static boolean atPort(ServerPlayer player, SailingPortTaskCatalog.Port port) {
        return port != null && OsrsSailingActivities.enabled(player.level())
                && SailingPortTaskCatalog.near(player.position()) == port;
    }

    /**
     * The boat the player is driving wins. Otherwise the nearest boat within 80 blocks that
     * carries this player's captain tag and has no other driver is used. Returns null if none
     * qualify.
     */
    public static SailingBoatEntity boat(ServerPlayer player) {
        if (player.getVehicle() instanceof SailingBoatEntity mounted
                && mounted.getControllingPassenger() == player) {
            return mounted;
        }
        return player.level().getEntitiesOfClass(SailingBoatEntity.class,
                        player.getBoundingBox().inflate(80.0D),
                        b -> b.getPersistentData().hasUUID(CAPTAIN)
                                && b.getPersistentData().getUUID(CAPTAIN).equals(player.getUUID())
                                && (b.getControllingPassenger() == null
                                || b.getControllingPassenger() == player)).stream()
                .min(java.util.Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /**
     * Builds crates or trophies stamped with Owner and the entry's Nonce, which matches checks
     * later. The name and lore are for display only.
     */
    public static ItemStack taskItem(
            ServerPlayer player, CompoundTag entry, boolean cargo, int count) {
        SailingPortTaskCatalog.Task task = SailingPortTaskCatalog.task(entry.getInt("Id"));
        ItemStack stack = new ItemStack(cargo ? ModItems.PORT_TASK_CARGO.get()
                : ModItems.BOUNTY_TROPHY.get(), count);
        CompoundTag data = new CompoundTag();
        data.putUUID("Owner", player.getUUID());
        data.putUUID("Nonce", entry.getUUID("Nonce"));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(task.item()));
        stack.set(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(java.util.List.of(
                Component.literal("Issued to " + player.getGameProfile().getName()
                        + " • Task #" + task.id()),
                Component.literal(cargo
                        ? "Deliver to " + SailingPortTaskCatalog.port(task.destination()).name()
                        : "Claim at any port ledger"),
                Component.literal("No resale or alchemy value"))));
        return stack;
    }

    /**
     * A stack counts only if it has the right item type, the same owner, and the nonce of this
     * assignment. Stacks from a cancelled or recalled assignment therefore never count.
     */
    private static boolean matches(
            ItemStack stack, ServerPlayer player, CompoundTag entry, boolean cargo) {
        if (!stack.is(cargo ? ModItems.PORT_TASK_CARGO.get() : ModItems.BOUNTY_TROPHY.get())) {
            return false;
        }
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return data.hasUUID("Owner") && data.getUUID("Owner").equals(player.getUUID())
                && data.hasUUID("Nonce") && data.getUUID("Nonce").equals(entry.getUUID("Nonce"));
    }

    /**
     * Sums matching stacks over every slot; a null container (no boat found) gives 0.
     */
    private static int count(Container container, ServerPlayer player, CompoundTag entry,
            boolean cargo) {
        int total = 0;
        if (container != null) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                if (matches(container.getItem(i), player, entry, cargo)) {
                    total += container.getItem(i).getCount();
                }
            }
        }
        return total;
    }

    /**
     * Removes up to remaining matching items and returns what could not be removed. For example,
     * with remaining 5 and slots holding 3 and 4, it takes 3, then 2, and returns 0.
     * Integer.MAX_VALUE clears every match.
     */
    private static int consume(Container container, ServerPlayer player, CompoundTag entry,
            boolean cargo, int remaining) {
        if (container != null) {
            for (int i = 0; i < container.getContainerSize() && remaining > 0; i++) {
                if (matches(container.getItem(i), player, entry, cargo)) {
                    remaining -= container.removeItem(i, remaining).getCount();
                }
            }
        }
        return remaining;
    }

    /**
     * Allowed only for an active courier task at its origin port, with the player's boat afloat
     * there and carrying a chest.
     */
    public static boolean loadCargo(ServerPlayer player, SailingPortTaskCatalog.Port port, int id) {
        CompoundTag entry = assignment(player, id);
        SailingPortTaskCatalog.Task task = SailingPortTaskCatalog.task(id);
        if (entry == null || !task.courier() || !atPort(player, port)
                || !task.origin().equals(port.id())) {
            return false;
        }
        SailingBoatEntity boat = boat(player);
        if (boat == null || !boat.hasInstalledChest() || !boat.isInWater()
                || SailingPortTaskCatalog.near(boat.position()) != port) {
            tell(player, "Pilot your boat to this port with a cargo hold, then use its ledger.");
            return false;
        }
        // A Boat UUID marks the cargo as already issued, so crates cannot be duplicated by loading
        // twice.
        if (entry.hasUUID("Boat")) {
            tell(player, "Cargo is already issued. Right-click the task to cancel if it was lost.");
            return false;
        }
        // Each crate is issued as its own one-item stack, so the chest needs one empty slot per
        // crate.
        int empty = 0;
        for (int i = 0; i < boat.getContainerSize(); i++) {
            if (boat.getItem(i).isEmpty()) {
                empty++;
            }
        }
        if (empty < task.quantity()) {
            tell(player, "Make room for " + task.quantity() + " cargo crates in your boat chest.");
            return false;
        }
        for (int i = 0; i < task.quantity(); i++) {
            SailingFacilityOperations.store(boat, taskItem(player, entry, true, 1));
        }
        // Binds the cargo to this boat, zeroes sailed distance, and anchors the position that
        // voyage measures from.
        entry.putUUID("Boat", boat.getUUID());
        entry.putDouble("Distance", 0.0D);
        rememberPosition(entry, boat);
        tell(player, "Loaded " + task.quantity() + " crates. Sail to "
                + SailingPortTaskCatalog.port(task.destination()).name() + ".");
        return true;
    }

    private static void rememberPosition(CompoundTag entry, SailingBoatEntity boat) {
        entry.putDouble("X", boat.getX());
        entry.putDouble("Y", boat.getY());
        entry.putDouble("Z", boat.getZ());
    }

    /**
     * Runs every tick while the player drives the boat. It first stamps the captain tag that
     * boat() uses when the player is off the boat.
     */
    public static void voyage(ServerPlayer player, SailingBoatEntity boat) {
        boat.getPersistentData().putUUID(CAPTAIN, player.getUUID());
        for (Tag tag : active(player)) {
            CompoundTag entry = (CompoundTag) tag;
            SailingPortTaskCatalog.Task task = SailingPortTaskCatalog.task(entry.getInt("Id"));
            if (task == null || !task.courier() || !entry.hasUUID("Boat")
                    || !entry.getUUID("Boat").equals(boat.getUUID())) {
                continue;
            }
            double moved = boat.position().distanceTo(new Vec3(entry.getDouble("X"),
                    entry.getDouble("Y"), entry.getDouble("Z")));
            // A jump of more than 8 blocks since the last anchor, or activities being off, recalls
            // the cargo. Crates are wiped from the boat and inventory, and Boat is cleared so
            // loadCargo can issue them again.
            if (!OsrsSailingActivities.enabled(boat.level()) || moved > 8.0D) {
                consume(boat, player, entry, true, Integer.MAX_VALUE);
                consume(player.getInventory(), player, entry, true, Integer.MAX_VALUE);
                entry.remove("Boat");
                entry.putDouble("Distance", 0.0D);
                tell(player, "Courier cargo was recalled after relocation. Collect it again at the origin ledger.");
            } else if (boat.isInWater() && count(boat, player, entry, true) >= task.quantity()) {
                entry.putDouble("Distance", entry.getDouble("Distance") + moved);
            }
            // Re-anchors every tick, so each check measures one tick's movement.
            rememberPosition(entry, boat);
        }
    }

    /**
     * Three quarters of the straight-line distance between origin and destination; ports 1000
     * blocks apart need 750 blocks sailed.
     */
    public static double requiredDistance(SailingPortTaskCatalog.Task task) {
        return SailingPortTaskCatalog.port(task.origin()).position()
                .distanceTo(SailingPortTaskCatalog.port(task.destination()).position()) * 0.75D;
    }

    /**
     * Courier claims need the destination port, the bound boat afloat there, no jump over 8 blocks
     * since the last anchor, every crate aboard, and enough sailed distance. Bounty claims count
     * trophies in the inventory plus the nearby boat.
     */
    public static boolean claim(ServerPlayer player, SailingPortTaskCatalog.Port port, int id) {
        CompoundTag entry = assignment(player, id);
        SailingPortTaskCatalog.Task task = SailingPortTaskCatalog.task(id);
        if (entry == null || task == null || !atPort(player, port)) {
            return false;
        }
        SailingBoatEntity boat = boat(player);
        if (task.courier()) {
            if (!port.id().equals(task.destination())) {
                tell(player, "Deliver this cargo to "
                        + SailingPortTaskCatalog.port(task.destination()).name() + ".");
                return false;
            }
            if (boat == null || !entry.hasUUID("Boat") || !entry.getUUID("Boat").equals(boat.getUUID())
                    || SailingPortTaskCatalog.near(boat.position()) != port
                    || !boat.isInWater() || boat.position().distanceTo(new Vec3(entry.getDouble("X"),
                    entry.getDouble("Y"), entry.getDouble("Z"))) > 8.0D
                    || count(boat, player, entry, true) < task.quantity()
                    || entry.getDouble("Distance") < requiredDistance(task)) {
                tell(player, "Sail the assigned boat and all its crates to this port before unloading.");
                return false;
            }
            consume(boat, player, entry, true, task.quantity());
        } else {
            if (count(player.getInventory(), player, entry, false)
                    + count(boat, player, entry, false) < task.quantity()) {
                tell(player, "Bring all " + task.quantity() + " " + task.item()
                        + " here in your inventory or nearby boat.");
                return false;
            }
            // Takes trophies from the inventory first; whatever is still owed comes from the boat.
            int left = consume(player.getInventory(), player, entry, false, task.quantity());
            consume(boat, player, entry, false, left);
        }
        active(player).remove(entry);
        CompoundTag data = root(player);
        // getList gives a detached empty list when Used is absent, so the list is put back to make
        // sure it is stored.
        ListTag used = data.getList("Used", Tag.TAG_INT);
        used.add(net.minecraft.nbt.IntTag.valueOf(id));
        data.put("Used", used);
        int completed = data.getInt("Completed") + 1;
        data.putInt("Completed", completed);
        // Every eighth completion clears Used, which is the same point where the offers seed
        // changes.
        if (completed % 8 == 0) {
            data.put("Used", new ListTag());
        }
        int[] range = coinRange(task);
        // Uniform over the inclusive range; tier 0 gives 800 + nextInt(401), which is 800 to 1200.
        int coins = range[0] + player.getRandom().nextInt(range[1] - range[0] + 1);
        CoinPouchData.addCoins(player, coins);
        SkillProgress.addExperience(player, "sailing", task.xp());
        tell(player, "Task complete! +" + task.xp() + " Sailing XP and " + coins + " coins.");
        return true;
    }

    /**
     * Courier and bounty tasks map XP to five tiers with different thresholds: courier bounds are
     * exclusive and bounty bounds inclusive. For example, courier XP 950 gives tier 1 (1613–2714),
     * and bounty XP 3465 still gives tier 0.
     */
    public static int[] coinRange(SailingPortTaskCatalog.Task task) {
        int tier = task.courier()
                ? (task.xp() < 400 ? 0 : task.xp() < 1000 ? 1
                : task.xp() < 2500 ? 2 : task.xp() < 6000 ? 3 : 4)
                : (task.xp() <= 3465 ? 0 : task.xp() <= 8800 ? 1
                : task.xp() <= 14575 ? 2 : task.xp() <= 30965 ? 3 : 4);
        return new int[][]{{800, 1200}, {1613, 2714}, {2486, 3595}, {3864, 5350}, {6400, 9600}}[tier];
    }

    /**
     * Unknown ids are ignored without a message. Otherwise every crate and trophy carrying this
     * entry's nonce is removed from the inventory and the nearby boat before the entry is dropped.
     */
    public static void cancel(ServerPlayer player, int id) {
        CompoundTag entry = assignment(player, id);
        if (entry == null) {
            return;
        }
        SailingBoatEntity boat = boat(player);
        consume(player.getInventory(), player, entry, true, Integer.MAX_VALUE);
        consume(boat, player, entry, true, Integer.MAX_VALUE);
        consume(player.getInventory(), player, entry, false, Integer.MAX_VALUE);
        consume(boat, player, entry, false, Integer.MAX_VALUE);
        active(player).remove(entry);
        tell(player, "Port task cancelled. Its remaining cargo and trophies are no longer valid.");
    }

    /**
     * Trophies held in the inventory plus those in the boat found by boat(); 0 is added if no boat
     * is found.
     */
    public static int bountyCount(ServerPlayer player, CompoundTag entry) {
        return count(player.getInventory(), player, entry, false) + count(boat(player), player, entry, false);
    }

    /**
     * Same gating as creditKill: the player must be driving a boat in water in the same level, and
     * player pets are excluded. Returns true if an unfinished bounty names this entity type.
     */
    public static boolean isBountyTarget(ServerPlayer player, net.minecraft.world.entity.LivingEntity target) {
        if (!OsrsSailingActivities.enabled(player.level()) || target.level() != player.level()
                || !(player.getVehicle() instanceof SailingBoatEntity boat)
                || boat.getControllingPassenger() != player || !boat.isInWater()
                || target instanceof OsrsNpcEntity npc && npc.isPlayerPet()) {
            return false;
        }
        String entity = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(target.getType()).toString();
        for (Tag tag : active(player)) {
            CompoundTag entry = (CompoundTag) tag;
            SailingPortTaskCatalog.Task task = SailingPortTaskCatalog.task(entry.getInt("Id"));
            if (task != null && !task.courier() && entity.equals("anotherscape:" + task.entity())
                    && bountyCount(player, entry) < task.quantity()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gated like isBountyTarget. Only the first active bounty matching the entity type and still
     * short of its quantity is rolled for each kill.
     */
    public static void creditKill(
            ServerPlayer player, net.minecraft.world.entity.LivingEntity killed) {
        if (!OsrsSailingActivities.enabled(player.level()) || killed.level() != player.level()
                || !(player.getVehicle() instanceof SailingBoatEntity boat)
                || boat.getControllingPassenger() != player || !boat.isInWater()
                || killed instanceof OsrsNpcEntity npc && npc.isPlayerPet()) {
            return;
        }
        CompoundTag killedData = killed.getPersistentData();
        // Each entity is tagged with its own UUID on first credit, so a repeated death event for
        // the same entity gives nothing.
        if (killedData.hasUUID("PortBountyDeath")
                && killedData.getUUID("PortBountyDeath").equals(killed.getUUID())) {
            return;
        }
        killedData.putUUID("PortBountyDeath", killed.getUUID());
        String entity = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(killed.getType()).toString();
        for (Tag tag : active(player)) {
            CompoundTag entry = (CompoundTag) tag;
            SailingPortTaskCatalog.Task task = SailingPortTaskCatalog.task(entry.getInt("Id"));
            if (task == null || task.courier() || !entity.equals("anotherscape:" + task.entity())
                    || bountyCount(player, entry) >= task.quantity()) {
                continue;
            }
            // One trophy with probability 1/denominator. It goes to the boat chest first, then the
            // inventory, and otherwise is dropped with the player's UUID set as its target.
            if (player.getRandom().nextInt(task.denominator()) == 0) {
                ItemStack trophy = taskItem(player, entry, false, 1);
                if (!SailingFacilityOperations.store(boat, trophy)
                        && !player.getInventory().add(trophy)) {
                    ItemEntity drop = player.drop(trophy, false);
                    if (drop != null) {
                        drop.setTarget(player.getUUID());
                    }
                }
                // The shown count is capped at the task's quantity.
                tell(player, task.item() + ": " + Math.min(task.quantity(), bountyCount(player, entry))
                        + "/" + task.quantity());
            }
            return;
        }
    }

    /**
     * Lists slot usage, then each known task's state: courier tasks show loaded or where to
     * collect, and bounty tasks show the trophy count.
     */
    public static void status(ServerPlayer player) {
        tell(player, "Port tasks: " + active(player).size() + "/"
                + SailingPortTaskCatalog.capacity(level(player)) + ". Use /porttasks to view or cancel.");
        for (Tag tag : active(player)) {
            CompoundTag entry = (CompoundTag) tag;
            SailingPortTaskCatalog.Task task = SailingPortTaskCatalog.task(entry.getInt("Id"));
            if (task != null) {
                tell(player, task.title() + (task.courier()
                        ? " — " + (entry.hasUUID("Boat") ? "cargo loaded"
                        : "collect at " + SailingPortTaskCatalog.port(task.origin()).name())
                        : " — " + bountyCount(player, entry) + "/" + task.quantity()));
            }
        }
    }

    public static void tell(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message));
    }

    /**
     * Post-tick handler; only server players who are driving a boat advance their voyage.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.getVehicle() instanceof SailingBoatEntity boat
                && boat.getControllingPassenger() == player) {
            voyage(player, boat);
        }
    }

    /**
     * Credits the player named as the damage source's entity; other killers are ignored.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            creditKill(player, event.getEntity());
        }
    }

    /**
     * Copies the port-task compound to the new player instance on clone, so its active tasks and
     * counters carry over.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().contains(DATA)) {
            event.getEntity().getPersistentData().put(DATA,
                    event.getOriginal().getPersistentData().getCompound(DATA).copy());
        }
    }

    /**
     * Recognises the NPC by its display name, ignoring case, and opens the ledger for the
     * catalogued port nearest to it. The event is cancelled so no other interaction runs.
     */
    @SubscribeEvent
    public static void portMaster(PlayerInteractEvent.EntityInteract event) {
        if (!event.getTarget().getName().getString().equalsIgnoreCase("Port master")
                || !(event.getEntity() instanceof ServerPlayer player)
                || !OsrsSailingActivities.enabled(player.level())) {
            return;
        }
        SailingPortTaskCatalog.Port port = SailingPortTaskCatalog.near(event.getTarget().position());
        if (port != null) {
            SailingPortTaskMenu.open(player, port, event.getTarget().blockPosition(),
                    SailingPortTaskMenu.Service.LEDGER);
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        }
    }

    /**
     * /porttasks opens the journal with no port or position. /porttasks cancel <id> takes ids of 1
     * or more and calls cancel.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("porttasks")
                .requires(source -> source.isPlayer())
                .executes(context -> {
                    SailingPortTaskMenu.open(context.getSource().getPlayerOrException(),
                            null, null, SailingPortTaskMenu.Service.JOURNAL);
                    return 1;
                })
                .then(Commands.literal("cancel")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(context -> {
                                    cancel(context.getSource().getPlayerOrException(),
                                            IntegerArgumentType.getInteger(context, "id"));
                                    return 1;
                                }))));
    }
}
