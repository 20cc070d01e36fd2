/*
 * Runs the Motherlode Mine loop. Depositing pay-dirt at a hopper rolls ore or nuggets per item
 * into a per-player CompoundTag. A shared water-wheel flow counter decides when that batch is
 * washed, and collecting at the sack moves ore into the inventory and nuggets into a spendable
 * balance. /mlm subcommands and right-clicks on tagged Interaction entities both reach the same
 * handler methods. A server tick advances the shared machine once a second, pays washing XP and
 * sends notices. Stations are spawned at server start or by live("install"), which also registers
 * handlers and commands at runtime.
 */
package com.alsavia.anotherscape.world;

import com.mojang.brigadier.CommandDispatcher;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.loot.ActivityRewardSources;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class MotherlodeMining {
    /**
     * Set only by live("install"), so a second install call returns early instead of registering
     * handlers and commands twice.
     */
    private static boolean installed;

    private MotherlodeMining() {
    }

    /**
     * Overworld game time; used only by the state conversion to work out how many ticks an old
     * timer still had left.
     */
    static long now(ServerPlayer p) {
        return p.server.overworld().getGameTime();
    }

    /**
     * Methods in this class read player state through here, so the conversion runs before any
     * flow-based check. Example: stored 5 of an ore whose WASH_XP is 10 gives WashingXp 50; an old
     * ReadyAt 100 ticks ahead while flow is 5000 gives FlowReady 5100. A ReadyAt already in the
     * past clamps to zero, making the batch ready at once. FlowVersion marks the tag so this runs
     * once.
     */
    static CompoundTag state(ServerPlayer p) {
        var s = MotherlodeMine.state(p);
        // Convert older timer-based sack state to the flow-based washing model once.
        if (!s.getBoolean("FlowVersion")) {
            int bonus = 0;
            for (int i = 0; i < MotherlodeMiningRules.ORES.length; i++) {
                bonus += Math.max(0, s.getInt(MotherlodeMiningRules.ORES[i])) * MotherlodeMiningRules.WASH_XP[i];
            }
            s.putInt("WashingXp", bonus);
            s.putLong("FlowReady", MotherlodeMachineData.get(p.server).flow
                    + Math.max(0L, s.getLong("ReadyAt") - now(p)));
            s.putLong("ReadyAt", Long.MAX_VALUE);
            s.putBoolean("FlowVersion", true);
        }
        return s;
    }

    /**
     * Counts unwashed nuggets alongside ore, so both use up sack capacity; a negative pending
     * count is treated as zero.
     */
    static int stored(CompoundTag s) {
        return MotherlodeMine.count(s) + Math.max(0, s.getInt("PendingNuggets"));
    }

    /**
     * A batch is ready once the shared flow counter reaches the player's target. A missing
     * FlowReady reads as 0, so a fresh state counts as ready.
     */
    static boolean ready(ServerPlayer p, CompoundTag s) {
        return MotherlodeMachineData.get(p.server).flow >= s.getLong("FlowReady");
    }

    /**
     * Creative players bypass the check. Otherwise the bought unlock and a current Mining level of
     * 57 are both needed; buy checks earnedLevel instead.
     */
    static boolean upperAllowed(ServerPlayer p) {
        return p.isCreative()
                || state(p).getBoolean("UpperUnlocked") && SkillProgress.level(p, "mining") >= 57;
    }

    /**
     * The entity search uses an axis-aligned box 8 blocks out. The squared-distance test of 64
     * then trims its corners to a true 8-block radius.
     */
    static boolean nearStation(ServerPlayer p, String id) {
        return MotherlodeMine.inMine(p)
                && p.serverLevel().getEntitiesOfClass(Interaction.class, p.getBoundingBox().inflate(8),
                        e -> id.equals(e.getPersistentData().getString("AnotherscapeMotherlodeStation")) && p.distanceToSqr(e) <= 64).size() > 0;
    }

    /**
     * Runs at lowest priority and only forwards the dispatcher to register, which live("install")
     * also calls directly.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void commands(RegisterCommandsEvent e) {
        register(e.getDispatcher());
    }

    /**
     * Bare /mlm behaves like /mlm status. "repair" with no direction passes -1 so the method picks
     * the nearby wheel. "stop" drops the player's vein session without any station check.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        var buy = Commands.literal("buy");
        // Each literal's lambda captures its own reward name, which buy later resolves through
        // MotherlodeMiningRules.price.
        for (String reward : List.of("helmet", "jacket", "legs", "boots", "sack", "upper", "hopper")) {
            buy.then(Commands.literal(reward)
                    .executes(c -> buy(c.getSource().getPlayerOrException(), reward)));
        }
        d.register(Commands.literal("mlm").executes(c -> status(c.getSource().getPlayerOrException()))
                .then(Commands.literal("deposit").executes(c -> deposit(c.getSource().getPlayerOrException())))
                .then(Commands.literal("collect").executes(c -> collect(c.getSource().getPlayerOrException())))
                .then(Commands.literal("status").executes(c -> status(c.getSource().getPlayerOrException())))
                .then(Commands.literal("rewards").executes(c -> rewards(c.getSource().getPlayerOrException())))
                .then(buy).then(Commands.literal("stop").executes(c -> { MotherlodeVeins.SESSIONS.remove(c.getSource().getPlayerOrException().getUUID()); return 1; }))
                .then(Commands.literal("upper").executes(c -> upper(c.getSource().getPlayerOrException())))
                .then(Commands.literal("lower").executes(c -> lower(c.getSource().getPlayerOrException())))
                .then(Commands.literal("tools").executes(c -> tools(c.getSource().getPlayerOrException())))
                .then(Commands.literal("bank").executes(c -> bank(c.getSource().getPlayerOrException())))
                .then(Commands.literal("repair").executes(c -> repair(c.getSource().getPlayerOrException(), -1))
                        .then(Commands.literal("west").executes(c -> repair(c.getSource().getPlayerOrException(), 0)))
                        .then(Commands.literal("east").executes(c -> repair(c.getSource().getPlayerOrException(), 1)))));
    }

    public static int deposit(ServerPlayer p) {
        if (!MotherlodeMine.canWork(p)) return 0;
        // The upper hopper is checked first so the next line can accept either hopper.
        boolean upper = nearStation(p, "upper_hopper");
        if (!nearStation(p, "hopper") && !upper) return MotherlodeMine.tell(p, "Stand beside a hopper to deposit pay-dirt.");
        // Standing near the upper hopper needs both the floor access from upperAllowed and the
        // separately bought UpperHopper flag.
        if (upper && (!upperAllowed(p) || !state(p).getBoolean("UpperHopper"))) return MotherlodeMine.tell(p, "The upper hopper requires the upper-floor unlock and a 50-nugget hopper upgrade.");
        var s = state(p);
        // Pays out any finished batch's XP before new dirt is added. Otherwise that XP would merge
        // with the new batch and wait for the FlowReady that is reset below.
        awardWash(p, s);
        // Free space in the sack. Example: with a capacity of 108 and 100 stored, room is 8, so
        // only 8 of a 20-item stack are taken.
        int room = MotherlodeMiningRules.capacity(s.getBoolean("LargeSack")) - stored(s), amount = 0;
        if (room <= 0) return MotherlodeMine.tell(p, "Your sack is full. Collect and bank your ore first.");
        for (var stack : p.getInventory().items) {
            if (room == 0) break;
            if (!stack.is(ModItems.PAY_DIRT.get())) continue;
            // Uses the Mining level stored on the item. Values below 30, including a missing tag
            // read as 0, fall back to the player's current level.
            int level = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt("MotherlodeMiningLevel");
            if (level < 30) level = SkillProgress.level(p, "mining");
            int take = Math.min(room, stack.getCount());
            for (int i = 0; i < take; i++) {
                // Every pay-dirt rolls on its own. A negative result is a nugget, held as pending
                // until collection; otherwise it is an index into ORES, and only ore adds washing
                // XP.
                int ore = MotherlodeMiningRules.reward(level, p.getRandom()::nextInt);
                if (ore < 0) s.putInt("PendingNuggets", s.getInt("PendingNuggets") + 1);
                else {
                    String key = MotherlodeMiningRules.ORES[ore];
                    s.putInt(key, s.getInt(key) + 1);
                    s.putInt("WashingXp", s.getInt("WashingXp") + MotherlodeMiningRules.WASH_XP[ore]);
                }
            }
            // Removes exactly the rolled amount from the stack; room shrinking to 0 stops the
            // outer loop on its next pass.
            stack.shrink(take);
            room -= take;
            amount += take;
        }
        // No pay-dirt found: FlowReady and the notice flag stay untouched, so an earlier batch
        // keeps its timing.
        if (amount == 0) return MotherlodeMine.tell(p, "Mine the visible ore veins with a pickaxe first.");
        // Each deposit sets a new target for the whole sack, including earlier ore not yet washed.
        // Clearing FlowNotified lets the tick send the ready notice again.
        s.putLong("FlowReady", MotherlodeMachineData.get(p.server).flow + 160);
        s.putBoolean("FlowNotified", false);
        sync(p);
        MotherlodeMine.tell(p, "Deposited " + amount + " pay-dirt. Washing takes 8 seconds of flowing water."
                + (MotherlodeMachineData.get(p.server).broken == 3
                ? " Both wheels are broken: repair a strut with a hammer." : ""));
        return amount;
    }

    /**
     * Removing WashingXp before granting it means the many callers (tick each second, deposit,
     * collect) pay a batch once.
     */
    static void awardWash(ServerPlayer p, CompoundTag s) {
        if (!ready(p, s) || s.getInt("WashingXp") <= 0) return;
        int xp = s.getInt("WashingXp");
        s.remove("WashingXp");
        miningXp(p, xp);
    }

    /**
     * Ore leaves the sack only as far as the inventory can take it; any leftover stays stored.
     */
    public static int collect(ServerPlayer p) {
        if (!MotherlodeMine.canWork(p)) return 0;
        if (!nearStation(p, "sack")) return MotherlodeMine.tell(p, "Stand beside the sack by the water wheels to collect.");
        var s = state(p);
        if (stored(s) == 0) return MotherlodeMine.tell(p, "Your sack is empty.");
        // Remaining flow is divided by 20, rounding up through the +19. Example: 45 units left
        // gives (45+19)/20 = 3 seconds.
        if (!ready(p, s)) return MotherlodeMine.tell(p, MotherlodeMachineData.get(p.server).broken == 3
                ? "Both water wheels are broken. Repair a strut with a hammer to resume washing."
                : "The pay-dirt is still washing: " + ((s.getLong("FlowReady") - MotherlodeMachineData.get(p.server).flow + 19) / 20) + " seconds.");
        awardWash(p, s);
        int collected = 0;
        List<ItemStack> rewards = new ArrayList<>();
        for (var key : MotherlodeMiningRules.ORES) {
            int count = s.getInt(key);
            // Hands ore out in stacks of at most 64. Inventory.add shrinks the stack by what it
            // placed, so given is the accepted amount. Example: 100 ore with room for 70 gives 64,
            // then 6 of the next 36, and 30 stay in the sack.
            while (count > 0) {
                var stack = new ItemStack(MotherlodeMine.item(key), Math.min(64, count));
                int before = stack.getCount();
                p.getInventory().add(stack);
                int given = before - stack.getCount();
                count -= given;
                collected += given;
                s.putInt(key, count);
                if (given > 0) rewards.add(new ItemStack(MotherlodeMine.item(key), given));
                // A partial insert means the inventory is full for this ore, so only this ore's
                // loop stops. Later ore kinds may still fit into existing stacks of their own.
                if (given < before) break;
            }
        }
        // Nuggets are only a counter, so they always move in full to the spendable balance,
        // whatever the inventory space.
        int nuggets = s.getInt("PendingNuggets");
        s.remove("PendingNuggets");
        s.putInt("Nuggets", s.getInt("Nuggets") + nuggets);
        // Only the items actually handed over are logged; the list can be empty when nothing fit.
        CollectionLogData.recordActivityReward(p, ActivityRewardSources.id("motherlode_mine"), rewards);
        sync(p);
        MotherlodeMine.tell(p, "Collected " + collected + " ore and " + nuggets
                + " golden nuggets. " + stored(s) + " ore remain safely in the sack.");
        return collected + nuggets;
    }

    public static int buy(ServerPlayer p, String reward) {
        if (!MotherlodeMine.canWork(p) || !MotherlodeMine.inMine(p)) return 0;
        var s = state(p);
        int price = MotherlodeMiningRules.price(reward);
        // Unknown reward names have a negative price and fail silently with 0.
        if (price < 0) return 0;
        // Sack, upper floor and hopper are state flags. Every other reward is a prospector item
        // that can be bought again.
        String flag = switch (reward) {
            case "upper" -> "UpperUnlocked";
            case "hopper" -> "UpperHopper";
            case "sack" -> "LargeSack";
            default -> "";
        };
        if (!flag.isEmpty() && s.getBoolean(flag)) return MotherlodeMine.tell(p, "You already own this upgrade.");
        // Checks earned Mining rather than the level upperAllowed reads; creative players skip it.
        if (reward.equals("upper") && SkillProgress.earnedLevel(p, "mining") < 57 && !p.isCreative()) {
            return MotherlodeMine.tell(p, "The upper floor requires 57 Mining.");
        }
        if (reward.equals("hopper") && !upperAllowed(p)) return MotherlodeMine.tell(p, "Unlock the upper floor first.");
        if (s.getInt("Nuggets") < price) return MotherlodeMine.tell(p, "You need " + price + " golden nuggets for " + reward + ".");
        if (flag.isEmpty()) {
            var stack = new ItemStack(MotherlodeMine.item("prospector_" + reward));
            // A copy goes into the inventory because add may shrink the stack it is given; the
            // original keeps its count for the collection log. Nuggets are deducted only after the
            // item fits.
            if (!p.getInventory().add(stack.copy())) return MotherlodeMine.tell(p, "Make inventory space first.");
            CollectionLogData.recordActivityReward(p, ActivityRewardSources.id("motherlode_mine"), List.of(stack));
        } else s.putBoolean(flag, true);
        s.putInt("Nuggets", s.getInt("Nuggets") - price);
        sync(p);
        MotherlodeMine.tell(p, "Bought " + reward + " for " + price + " golden nuggets.");
        return 1;
    }

    public static int status(ServerPlayer p) {
        var s = state(p);
        MotherlodeMine.tell(p, "Motherlode Mine: click an ore vein with a pickaxe to mine. Move/sneak to stop. Deposit, wash, collect, bank.");
        // A broken value of 3 is treated everywhere in this class as both wheels being down.
        MotherlodeMine.tell(p, "Sack " + stored(s) + "/"
                + MotherlodeMiningRules.capacity(s.getBoolean("LargeSack"))
                + " | Nuggets " + s.getInt("Nuggets") + " | Wheels "
                + (MotherlodeMachineData.get(p.server).broken == 3 ? "BOTH BROKEN" : "flowing")
                + ". /mlm repair | tools | upper | lower | rewards");
        return 1;
    }

    public static int rewards(ServerPlayer p) {
        // Prices and capacity here are fixed text, separate from MotherlodeMiningRules, so
        // changing a price there means updating this line too.
        MotherlodeMine.tell(p, "Nuggets: " + state(p).getInt("Nuggets") + ". Prospector helmet 40 / jacket 60 / legs 50 / boots 30; sack 200 (189 capacity); upper floor 50 (57 Mining, permanent unlock); upper hopper 50. /mlm buy <reward>");
        p.sendSystemMessage(MotherlodeMine.link("[Buy upper floor] ", "/mlm buy upper").copy()
                .append(MotherlodeMine.link("[Buy upper hopper]", "/mlm buy hopper")));
        return 1;
    }

    /**
     * Every washing payout goes through here, giving one place that decides the skill and amount.
     */
    static void miningXp(ServerPlayer p, int base) {
        SkillProgress.addExperience(p, "mining", base);
    }

    /**
     * Marks the inventory changed and pushes it to the client, because the edits above happen
     * outside any open menu.
     */
    static void sync(ServerPlayer p) {
        p.getInventory().setChanged();
        p.inventoryMenu.broadcastChanges();
    }

    /**
     * MotherlodeUpperAccess.authorize is the last gate. The destination is on map plane 1 near the
     * upper hopper station.
     */
    static int upper(ServerPlayer p) {
        if (!MotherlodeMine.canTravel(p) || !MotherlodeMine.inMine(p)) return 0;
        if (!MotherlodeUpperAccess.authorize(p)) return 0;
        return OsrsMapTraversal.teleportToCoordinate(p, 3755, 5676, 1,
                "Motherlode upper floor", "Climb ladder") ? 1 : 0;
    }

    /**
     * Going down needs no unlock, only the travel and in-mine checks; the target is on plane 0.
     */
    static int lower(ServerPlayer p) {
        if (!MotherlodeMine.canTravel(p) || !MotherlodeMine.inMine(p)) return 0;
        return OsrsMapTraversal.teleportToCoordinate(p, 3752, 5673, 0,
                "Motherlode lower floor", "Climb ladder") ? 1 : 0;
    }

    /**
     * Allows one hammer, checked only in the main inventory list, the same list repair searches.
     */
    static int tools(ServerPlayer p) {
        if (!MotherlodeMine.canWork(p) || !nearStation(p, "tools")) {
            return MotherlodeMine.tell(p, "Use the tool crate beside the water wheels.");
        }
        var hammer = MotherlodeMine.item("hammer");
        if (p.getInventory().items.stream().anyMatch(s -> s.is(hammer))) {
            return MotherlodeMine.tell(p, "You already have a hammer.");
        }
        if (!p.getInventory().add(new ItemStack(hammer))) {
            return MotherlodeMine.tell(p, "Make inventory space for a hammer.");
        }
        sync(p);
        MotherlodeMine.tell(p, "You take a hammer from the tool crate.");
        return 1;
    }

    /**
     * Opens the bank by running the "bank" command from the player's own command source.
     */
    static int bank(ServerPlayer p) {
        if (!nearStation(p, "bank")) return MotherlodeMine.tell(p, "Stand beside the Motherlode bank chest.");
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), "bank");
        return 1;
    }

    static int repair(ServerPlayer p, int wheel) {
        if (!MotherlodeMine.canWork(p)) return 0;
        // With no direction given, wheel0 wins when both struts are within reach.
        if (wheel < 0) wheel = nearStation(p, "wheel0") ? 0 : nearStation(p, "wheel1") ? 1 : -1;
        // Proximity is checked again even for an explicit west or east, so the command cannot
        // repair from afar.
        if (wheel < 0 || !nearStation(p, "wheel" + wheel)) {
            return MotherlodeMine.tell(p, "Stand beside a broken water-wheel strut.");
        }
        if (p.getInventory().items.stream().noneMatch(s -> s.is(MotherlodeMine.item("hammer")))) {
            return MotherlodeMine.tell(p, "You need a hammer. Take one from the tool crate nearby.");
        }
        var machine = MotherlodeMachineData.get(p.server);
        // machine.repair returns false when the strut already works, and then no XP is given.
        if (!machine.repair(wheel)) return MotherlodeMine.tell(p, "This strut is already working.");
        // Smithing XP is 1.5 times the level, rounded, at least 1. Example: level 10 gives 15,
        // level 1 rounds 1.5 to 2, level 0 gives 1.
        SkillProgress.addExperience(p, "smithing",
                Math.max(1, Math.round(SkillProgress.level(p, "smithing") * 1.5F)));
        p.swing(InteractionHand.MAIN_HAND, true);
        MotherlodeMine.tell(p, "You repair the strut. Water is flowing again.");
        return 1;
    }

    /**
     * Called at server start and by install. Hopper and sack use MotherlodeMine's helper; the rest
     * use the local one with a plane argument.
     */
    public static void setupStations(MinecraftServer server) {
        var level = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) throw new IllegalStateException("Missing OSRS world");
        MotherlodeMine.station(level, "hopper", 3748, 5672, "Motherlode Hopper - right-click");
        MotherlodeMine.station(level, "sack", 3747, 5660, "Motherlode Sack - right-click");
        station(level, "wheel0", 3743, 5663, 0, "Water wheel strut - repair with hammer");
        station(level, "wheel1", 3743, 5669, 0, "Water wheel strut - repair with hammer");
        station(level, "tools", 3753, 5660, 0, "Tool crate - take a hammer");
        station(level, "bank", 3761, 5666, 0, "Motherlode Bank - right-click");
        station(level, "ladder", 3749, 5677, 0, "Floor 2 - 50 golden nuggets / 57 Mining");
        station(level, "upper_hopper", 3755, 5677, 1, "Upper Hopper - 50 nugget unlock");
        station(level, "down", 3754, 5675, 1, "Ladder - return downstairs");
        // Refreshes the upper-access labels once all stations, including the ladder, exist.
        MotherlodeUpperAccess.refreshLabels(server);
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent e) {
        // Skipped when the map dimension is absent, so such servers start without the exception
        // setupStations would throw.
        if (e.getServer().getLevel(OsrsMapDimension.OSRS_LEVEL) != null) setupStations(e.getServer());
    }

    /**
     * Resolves the map coordinate to a block and throws if it lands more than 6 map tiles away on
     * either axis. The searches below make repeated calls spawn nothing new when a tagged entity
     * with this id already exists within 10 blocks.
     */
    static void station(ServerLevel level, String id, int x, int y, int plane, String label) {
        BlockPos pos = OsrsMapTraversal.prepareCoordinate(level, x, y, plane);
        if (Math.abs(OsrsMapData.osrsX(pos.getX()) - x) > 6
                || Math.abs(OsrsMapData.osrsY(pos.getZ()) - y) > 6) {
            throw new IllegalStateException("No safe station: " + id);
        }
        AABB area = new AABB(pos).inflate(10);
        if (level.getEntitiesOfClass(Interaction.class, area,
                e -> id.equals(e.getPersistentData().getString("AnotherscapeMotherlodeStation"))).isEmpty()) {
            var target = EntityType.INTERACTION.create(level);
            // Interaction size is set by loading edited saved NBT, giving a 2 by 2 click box
            // centred on the block.
            var nbt = target.saveWithoutId(new CompoundTag());
            nbt.putFloat("width", 2);
            nbt.putFloat("height", 2);
            target.load(nbt);
            target.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            target.setInvulnerable(true);
            target.getPersistentData().putString("AnotherscapeMotherlodeStation", id);
            level.addFreshEntity(target);
        }
        if (level.getEntitiesOfClass(ArmorStand.class, area,
                e -> id.equals(e.getPersistentData().getString("AnotherscapeMotherlodeStation"))).isEmpty()) {
            var sign = EntityType.ARMOR_STAND.create(level);
            var nbt = sign.saveWithoutId(new CompoundTag());
            // A marker, invisible armor stand that only carries the gold label 2.1 blocks above
            // the station.
            nbt.putBoolean("Marker", true);
            sign.load(nbt);
            sign.setInvisible(true);
            sign.setNoGravity(true);
            sign.setInvulnerable(true);
            sign.moveTo(pos.getX() + 0.5, pos.getY() + 2.1, pos.getZ() + 0.5);
            sign.setCustomName(Component.literal(label).withStyle(ChatFormatting.GOLD));
            sign.setCustomNameVisible(true);
            sign.getPersistentData().putString("AnotherscapeMotherlodeStation", id);
            level.addFreshEntity(sign);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        // Only main-hand clicks by server players inside the mine are handled, at highest priority
        // so this runs before other listeners.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getHand() != InteractionHand.MAIN_HAND
                || !MotherlodeMine.inMine(p)) return;
        // Vein targets are checked before stations and start a mining session.
        if (e.getTarget() instanceof Interaction v
                && v.getPersistentData().getBoolean("MotherlodeVein")) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            MotherlodeVeins.start(p, v);
            return;
        }
        String id = e.getTarget().getPersistentData().getString("AnotherscapeMotherlodeStation");
        // Untagged entities and anything over 8 blocks away pass through to normal handling.
        if (id.isEmpty() || p.distanceToSqr(e.getTarget()) > 64) return;
        // Cancelling with SUCCESS stops normal handling. Each handler still does its own checks
        // and sends its own messages.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        switch (id) {
            case "hopper", "upper_hopper" -> deposit(p);
            case "sack" -> collect(p);
            case "wheel0" -> repair(p, 0);
            case "wheel1" -> repair(p, 1);
            case "tools" -> tools(p);
            case "bank" -> bank(p);
            case "ladder" -> upper(p);
            case "down" -> lower(p);
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        var server = e.getServer();
        // Upper access and vein sessions run every tick; the machine runs only every 20th tick.
        MotherlodeUpperAccess.tick(server);
        MotherlodeVeins.tick(server);
        if (server.getTickCount() % 20 != 0) return;
        var machine = MotherlodeMachineData.get(server);
        // The machine counts as busy while any player in the mine has something in their sack.
        boolean busy = server.getPlayerList().getPlayers().stream()
                .anyMatch(p -> MotherlodeMine.inMine(p) && stored(state(p)) > 0);
        // Saved before advance so a change in broken struts can be announced below.
        int before = machine.broken;
        // The second argument is a random value from 60 to 120 inclusive.
        machine.advance(busy, 60 + server.overworld().random.nextInt(61));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Players without the mine key are skipped. Others get their washing XP even outside
            // the mine, but notices only inside.
            if (!p.getPersistentData().contains("AnotherscapeMotherlodeMine")) continue;
            var s = state(p);
            awardWash(p, s);
            if (!MotherlodeMine.inMine(p)) continue;
            if (before != machine.broken) {
                MotherlodeMine.tell(p, machine.broken == 3
                        ? "Both water-wheel struts are broken! Washing is paused. Use a hammer to repair one."
                        : "A water-wheel strut broke. The other wheel is still running.");
            }
            // FlowNotified makes the ready notice fire once per batch; deposit clears it.
            if (stored(s) > 0 && ready(p, s) && !s.getBoolean("FlowNotified")) {
                MotherlodeMine.tell(p, "Your ore is ready in the sack.");
                s.putBoolean("FlowNotified", true);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Static session and scan maps would otherwise carry over into the next server started in
        // the same process.
        MotherlodeVeins.SESSIONS.clear();
        MotherlodeVeins.SCANNED.clear();
    }

    public static String live(MinecraftServer server, String mode) throws Exception {
        // "test" runs MotherlodeGameplayTest.run by reflection and returns its text; any mode
        // other than install throws.
        if (mode.equals("test")) return (String) Class.forName(
                "com.alsavia.anotherscape.world.MotherlodeGameplayTest")
                .getMethod("run", MinecraftServer.class).invoke(null, server);
        if (!mode.equals("install")) throw new IllegalArgumentException(mode);
        if (installed) return "Motherlode gameplay already installed.\n";
        // setupStations throws first if the map dimension is missing, so world below is non-null.
        setupStations(server);
        NeoForge.EVENT_BUS.register(MotherlodeMining.class);
        NeoForge.EVENT_BUS.register(MotherlodeVeins.class);
        NeoForge.EVENT_BUS.register(MotherlodeUpperAccess.class);
        register(server.getCommands().getDispatcher());
        installed = true;
        int targets = 0;
        var world = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        for (var p : server.getPlayerList().getPlayers()) {
            // Resends the command tree so connected clients see /mlm.
            server.getCommands().sendCommands(p);
            if (MotherlodeMine.inMine(p)) {
                var c = p.chunkPosition();
                // Scans a 5 by 5 chunk area around each player already in the mine, so veins near
                // them exist without reloading chunks.
                for (int x = -2; x <= 2; x++) {
                    for (int z = -2; z <= 2; z++) {
                        MotherlodeVeins.scan(world, new ChunkPos(c.x + x, c.z + z), true);
                    }
                }
            }
        }
        // Counts vein targets across every loaded entity in the map world, for the report string.
        for (Entity e : world.getAllEntities()) {
            if (e instanceof Interaction && e.getPersistentData().getBoolean("MotherlodeVein")) {
                targets++;
            }
        }
        return "Installed timed ore veins, shared water-wheel repairs, 8-second washing, 108/189 sacks, upper floor/hopper unlocks, banking, and Prospector XP. Loaded vein targets=" + targets + ".\n";
    }
}
