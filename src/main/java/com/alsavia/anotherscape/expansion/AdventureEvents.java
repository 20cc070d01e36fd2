/*
 * Hooks an adventure-activity expansion into NeoForge. It registers event listeners and a
 * client-bound XP tracker payload, decides when a player may play or travel, and tracks the one
 * activity a player is in along with where they came from. It also adds bonus training XP and
 * registers the /adventures, /training and /xpdisplay commands. Shared state is the per-player tag
 * returned by ExpansionData.of, under keys such as Active, Return, BonusXp, TrainingSkill and the
 * XP display settings. begin sets Active and Return; leave, which login, logout and death can also
 * trigger, clears them and teleports the player back.
 */
package com.alsavia.anotherscape.expansion;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.alsavia.anotherscape.escape.EscapeCrystalEvents;
import com.alsavia.anotherscape.loot.ActivityRewardSources;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.minigame.GuardiansOfTheRiftEvents;
import com.alsavia.anotherscape.minigame.SkillingBossEvents;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.WorldSpawnPvpProtection;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class AdventureEvents {
    private AdventureEvents() {}

    /**
     * Game events go to NeoForge.EVENT_BUS for this class and the listed activity classes, while
     * payload registration goes on the given mod bus. The payload is registered under version "1"
     * as play-to-client only.
     */
    public static void register(IEventBus bus) {
        for (Class<?> type : List.of(
                AdventureEvents.class, FoundryActivity.class, ShootingStars.class,
                MahoganyContracts.class, PestControlActivity.class, SepulchreActivity.class,
                TreasureExpansion.class, ExpansionEquipment.class)) {
            NeoForge.EVENT_BUS.register(type);
        }
        bus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1").playToClient(
                ExperienceTrackerPayload.TYPE, ExperienceTrackerPayload.STREAM_CODEC,
                (payload, context) -> ExperienceTrackerPayload.handle(payload, context)));
    }

    /**
     * Dead players and spectators are refused without a message. Creative players skip the
     * Tutorial Island requirement, and everyone else is told to finish it first.
     */
    public static boolean canPlay(ServerPlayer p) {
        if (!p.isAlive() || p.isSpectator()) return false;
        if (p.isCreative() || QuestData.isCompleted(p, QuestType.TUTORIAL_ISLAND)) return true;
        ExpansionData.tell(p, "Complete Tutorial Island first.");
        return false;
    }

    /**
     * Checks run cheapest and most general first, and each refusal sends its own message, so a
     * player only sees the first reason that applies.
     */
    public static boolean canTravel(ServerPlayer p) {
        if (!canPlay(p) || !TeleportBlockData.allowTeleport(p)) return false;
        if (EscapeCrystalEvents.combatSecondsRemaining(p) > 0 || WorldSpawnPvpProtection.isDueling(p)) {
            ExpansionData.tell(p, "Leave combat or your duel before travelling.");
            return false;
        }
        ResourceKey<Level> d = p.level().dimension();
        // A non-empty Active means an activity is already running. Travel is also refused outside
        // the overworld, the OSRS map and the spawn hub, and inside protected boss or rift areas.
        if (!ExpansionData.of(p).getString("Active").isEmpty()
                || !(d.equals(Level.OVERWORLD) || d.equals(OsrsMapDimension.OSRS_LEVEL) || d.equals(SpawnHubDimension.SPAWN_LEVEL))
                || SkillingBossEvents.isProtectedArena(p.serverLevel(), p.blockPosition())
                || GuardiansOfTheRiftEvents.isProtectedArea(p.serverLevel(), p.blockPosition())) {
            ExpansionData.tell(p, "Leave your current activity first. Use /adventures leave for an adventure activity.");
            return false;
        }
        return true;
    }

    /**
     * Plane 0 variant of the check below.
     */
    public static boolean near(ServerPlayer p, int x, int y, int radius) {
        return near(p, x, y, radius, 0);
    }

    /**
     * Only true in the OSRS dimension. The horizontal test is a square, not a circle: each
     * converted coordinate must be within radius of the target. For example, a player at
     * (3200,3200) is near (3205,3198) with radius 5, because the offsets are 5 and 2. The player
     * must also be within 12 blocks vertically of the plane's surface height minus one at their
     * own column.
     */
    public static boolean near(ServerPlayer p, int x, int y, int radius, int plane) {
        return p.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && Math.abs(OsrsMapData.osrsX(p.blockPosition().getX()) - x) <= radius
                && Math.abs(OsrsMapData.osrsY(p.blockPosition().getZ()) - y) <= radius
                && Math.abs(p.getY() - OsrsMapData.forServer(p.server).surfaceY(plane,
                OsrsMapData.osrsX(p.blockPosition().getX()),
                OsrsMapData.osrsY(p.blockPosition().getZ())) - 1.0) <= 12.0;
    }

    /**
     * The && short-circuits, so the teleport is only attempted after canTravel passes and has had
     * its chance to message the player.
     */
    public static boolean travel(ServerPlayer p, int x, int y, int plane, String label) {
        return canTravel(p) && OsrsMapTraversal.teleportToCoordinate(p, x, y, plane, label);
    }

    /**
     * Snapshot of the current dimension, position and facing, in the shape that leave reads back
     * from Return.
     */
    public static CompoundTag returnPoint(ServerPlayer p) {
        CompoundTag d = new CompoundTag();
        d.putString("Dimension", p.level().dimension().location().toString());
        d.putDouble("X", p.getX()); d.putDouble("Y", p.getY()); d.putDouble("Z", p.getZ());
        d.putFloat("Yaw", p.getYRot()); d.putFloat("Pitch", p.getXRot());
        return d;
    }
    /**
     * Overwrites any earlier Active and Return, so callers should check canTravel first or the
     * earlier return point is lost.
     */
    public static void begin(ServerPlayer p, String activity, CompoundTag origin) {
        ExpansionData.of(p).putString("Active", activity);
        ExpansionData.of(p).put("Return", origin);
    }

    /**
     * Returns whatever tell returns when no activity is active. Otherwise it clears the activity
     * state and the per-activity cleanups before teleporting, so later handlers see the player as
     * no longer active.
     */
    public static int leave(ServerPlayer p) {
        CompoundTag d = ExpansionData.of(p);
        String active = d.getString("Active");
        if (active.isEmpty()) return ExpansionData.tell(p, "You are not in an adventure activity.");
        d.remove("Active"); d.remove("Sepulchre"); TreasureExpansion.abandonMimic(p); PestControlActivity.remove(p);
        // Return is removed before use, so a second leave cannot reuse it.
        CompoundTag origin = d.getCompound("Return"); d.remove("Return");
        // If the stored dimension does not parse or is not loaded, the player falls back to the
        // overworld.
        ResourceLocation key = ResourceLocation.tryParse(origin.getString("Dimension"));
        ServerLevel level = key == null ? null : p.server.getLevel(ResourceKey.create(Registries.DIMENSION, key));
        if (level == null) level = p.server.overworld();
        // Without a stored X the player is sent to the level's shared spawn, centred on the block.
        if (origin.contains("X")) p.teleportTo(level, origin.getDouble("X"), origin.getDouble("Y"), origin.getDouble("Z"),
                origin.getFloat("Yaw"), origin.getFloat("Pitch"));
        else {
            BlockPos spawn = level.getSharedSpawnPos();
            p.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        }
        // Clears fall distance built up before the teleport so it does not count toward the
        // landing.
        p.fallDistance = 0;
        ExpansionData.tell(p, "Left " + active + ".");
        return 1;
    }

    /**
     * Smithing counts smiths_ armour pieces and construction counts carpenters_ pieces, at 0.5%
     * each plus another 0.5% for all four, so a full set gives 2.5%. Mining gets 5% with the
     * celestial ring. The result is capped at room, and a negative room is treated as 0.
     */
    public static long trainingBonus(ServerPlayer p, String skill, long amount, long room) {
        int pieces = 0;
        String prefix = skill.equals("smithing") ? "smiths_" : skill.equals("construction") ? "carpenters_" : "";
        if (!prefix.isEmpty()) {
            for (ItemStack armor : p.getArmorSlots()) {
                if (ExpansionData.id(armor).startsWith(prefix)) pieces++;
            }
        }
        double ringBonus = skill.equals("mining") && ExpansionEquipment.equipped(p, "celestial_ring") ? 0.05 : 0;
        // The long cast truncates the bonus. With 1000 XP and four pieces, base is 1025; with 30
        // XP the bonus is 0.75 and becomes 0. If room is 800, base is cut to 800.
        long base = Math.min(Math.max(0, room), amount + (long) (amount
                * (pieces * 0.005 + (pieces == 4 ? 0.005 : 0) + ringBonus)));
        CompoundTag bank = ExpansionData.of(p).getCompound("BonusXp");
        // Stored bonus XP for the skill may be released on top, based on the base gain and the
        // room left after it. Only the released amount is taken out of the bank.
        long extra = ExpansionRules.bonusReleased(bank.getLong(skill), base, room - base);
        if (extra > 0) {
            bank.putLong(skill, bank.getLong(skill) - extra);
            // The tag from getCompound is written back, since a missing key yields a detached
            // empty tag.
            ExpansionData.of(p).put("BonusXp", bank);
        }
        return base + extra;
    }

    /**
     * Every command requires a player source, and each handler gets the player with
     * getPlayerOrException.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        var root = Commands.literal("adventures").requires(s -> s.isPlayer())
                .executes(c -> help(c.getSource().getPlayerOrException()));
        root.then(Commands.literal("leave").executes(c -> leave(c.getSource().getPlayerOrException())));
        // With no currency argument an empty filter is passed, which rewards treats as "list all".
        root.then(Commands.literal("rewards").executes(c -> rewards(c.getSource().getPlayerOrException(), ""))
                .then(Commands.argument("currency", StringArgumentType.word()).suggests((c, b) -> {
                    // Suggestions offer each currency once, even when several rewards share it.
                    ExpansionRules.REWARDS.stream().map(ExpansionRules.Reward::currency).distinct().forEach(b::suggest);
                    return b.buildFuture();
                }).executes(c -> rewards(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "currency")))));
        root.then(Commands.literal("buy").then(Commands.argument("reward", StringArgumentType.word()).suggests((c, b) -> {
            ExpansionRules.REWARDS.forEach(r -> b.suggest(r.id())); return b.buildFuture();
        }).executes(c -> buy(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "reward")))));
        root.then(Commands.literal("collection").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            CompoundTag d = ExpansionData.of(p).getCompound("Collection");
            // Discoveries are printed in sorted key order, with their counts.
            d.getAllKeys().stream().sorted().forEach(k -> ExpansionData.tell(p, k + ": " + d.getInt(k)));
            return 1;
        }));
        e.getDispatcher().register(root);
        e.getDispatcher().register(Commands.literal("training").requires(s -> s.isPlayer())
                .executes(c -> training(c.getSource().getPlayerOrException()))
                .then(Commands.literal("select").then(Commands.argument("skill", StringArgumentType.word()).suggests((c, b) -> {
                    SkillsBookData.SKILLS.forEach(s -> b.suggest(s.id())); return b.buildFuture();
                }).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException(); String skill = StringArgumentType.getString(c, "skill");
                    // An unknown skill returns 0 without a message and leaves the selection
                    // unchanged.
                    if (!validSkill(skill)) return 0;
                    ExpansionData.of(p).putString("TrainingSkill", skill); return training(p);
                }))));
        var xp = Commands.literal("xpdisplay").requires(s -> s.isPlayer()).executes(c -> ExpansionData.tell(
                c.getSource().getPlayerOrException(), "/xpdisplay goal <skill> <level>, tracker on|off, drops on|off, reset"));
        // One loop builds both toggles. For tracker, on sets XpTracker true. For drops the flag is
        // inverted: on means not hidden, so drops on gives false == true, which stores HideXpDrops
        // false.
        for (String option : List.of("tracker", "drops")) {
            var node = Commands.literal(option);
            for (String value : List.of("on", "off")) node.then(Commands.literal(value).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException(); ExpansionData.of(p).putBoolean(
                        option.equals("tracker") ? "XpTracker" : "HideXpDrops", option.equals("tracker") == value.equals("on"));
                // The client is resynced after each toggle so its display reflects the change.
                ExperienceTrackerPayload.sync(p, false); return 1; }));
            xp.then(node);
        }
        // Reset only syncs with the reset flag set. No stored setting is changed here.
        xp.then(Commands.literal("reset").executes(c -> { ExperienceTrackerPayload.sync(c.getSource().getPlayerOrException(), true); return 1; }));
        xp.then(Commands.literal("goal").then(Commands.argument("skill", StringArgumentType.word()).suggests((c, b) -> {
            SkillsBookData.SKILLS.forEach(s -> b.suggest(s.id())); return b.buildFuture();
        }).then(Commands.argument("level", IntegerArgumentType.integer(2, 99)).executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException(); String s = StringArgumentType.getString(c, "skill");
            if (!validSkill(s)) return 0;
            CompoundTag d = ExpansionData.of(p); d.putString("XpGoalSkill", s);
            // Setting a goal also switches the tracker on so the goal is visible.
            d.putInt("XpGoalLevel", IntegerArgumentType.getInteger(c, "level")); d.putBoolean("XpTracker", true);
            ExperienceTrackerPayload.sync(p, false); return 1;
        }))));
        e.getDispatcher().register(xp);
    }

    private static boolean validSkill(String id) {
        return SkillsBookData.SKILLS.stream().anyMatch(s -> s.id().equals(id));
    }

    /**
     * Shows the selected skill, which is empty if none has been chosen, and then only the skills
     * with a positive stored bonus, sorted by name.
     */
    private static int training(ServerPlayer p) {
        ExpansionData.tell(p, "Selected training skill: " + ExpansionData.of(p).getString("TrainingSkill") + ". Use /training select <skill>.");
        CompoundTag d = ExpansionData.of(p).getCompound("BonusXp");
        d.getAllKeys().stream().sorted().filter(k -> d.getLong(k) > 0)
                .forEach(k -> ExpansionData.tell(p, k + ": " + d.getLong(k) + " bonus XP stored."));
        return 1;
    }

    public static int rewards(ServerPlayer p, String currency) {
        // Each line shows the player's current balance in that reward's currency next to its cost.
        ExpansionRules.REWARDS.stream().filter(r -> currency.isEmpty() || r.currency().equals(currency))
                .forEach(r -> ExpansionData.tell(p, r.id() + " — " + r.cost() + " " + r.currency()
                        + " (you have " + ExpansionData.balance(p, r.currency()) + ")"));
        return ExpansionData.tell(p, "Buy with /adventures buy <reward>.");
    }

    /**
     * Creative players cannot buy, and an unknown reward id returns 0 silently. Currency is only
     * spent after the reward has been found.
     */
    public static int buy(ServerPlayer p, String id) {
        if (!canPlay(p) || p.isCreative()) return 0;
        var reward = ExpansionRules.REWARDS.stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
        if (reward == null) return 0;
        var stack = ExpansionData.stack(id, reward.count());
        if (!ExpansionData.spend(p, reward.currency(), reward.cost()))
            return ExpansionData.tell(p, "You need " + reward.cost() + " " + reward.currency() + ".");
        // The collection log gets a copy, and the display name is read before give, so neither
        // depends on what give does with the stack.
        CollectionLogData.recordActivityReward(p, ActivityRewardSources.shopSource(reward.currency()), List.of(stack.copy()));
        String purchasedName = stack.getHoverName().getString();
        ExpansionData.give(p, stack);
        return ExpansionData.tell(p, "Purchased " + purchasedName + ".");
    }

    private static int help(ServerPlayer p) {
        return ExpansionData.tell(p, "Adventures: /foundry, /stars, /pestcontrol, /mahogany, /sepulchre, /museum, /cluerewards.\nUse /adventures rewards for shops, /adventures collection for discoveries and /xpdisplay for XP tracking.");
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // On respawn or clone the new player gets a copy of the old player's adventure data, so
        // activity state and settings carry over.
        e.getEntity().getPersistentData().put("AnotherscapeAdventures", ExpansionData.of(e.getOriginal()).copy());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // A player who logs in still marked active was saved mid-activity. They are sent back
            // to their return point before the client tracker is fully resynced.
            if (!ExpansionData.of(p).getString("Active").isEmpty()) leave(p);
            ExperienceTrackerPayload.sync(p, true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logging out mid-activity ends it and teleports the player back, so the saved position is
        // outside the activity.
        if (e.getEntity() instanceof ServerPlayer p && !ExpansionData.of(p).getString("Active").isEmpty()) leave(p);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        // Runs only every 10 ticks for server players. Any tick that is a multiple of 40 is also a
        // multiple of 10, so the slower work below shares these ticks.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 0) return;
        SepulchreActivity.tick(p); TreasureExpansion.tickMimic(p);
        if (p.tickCount % 40 == 0) { ExpansionEquipment.tick(p); TreasureExpansion.discover(p); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !isSafeParticipant(p)) return;
        // Runs at highest priority so the death is cancelled before other handlers act on it.
        // Participants survive with half their max health, at least 1, no fire, and are taken out
        // of the activity.
        e.setCanceled(true); p.setHealth(Math.max(1, p.getMaxHealth() / 2f)); p.clearFire(); leave(p);
    }

    public static boolean isSafeParticipant(ServerPlayer p) {
        // Covers Pest Control, Sepulchre and mimic participants, the only activities whose deaths
        // are cancelled.
        return PestControlActivity.isParticipant(p) || SepulchreActivity.isParticipant(p)
                || TreasureExpansion.isMimicParticipant(p);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pickup(ItemEntityPickupEvent.Pre e) {
        // Training reward items can only be picked up by their owner. For anyone else pickup is
        // forced off at highest priority.
        if (e.getItemEntity().getItem().getItem() instanceof TrainingRewardItem
                && !TrainingRewardItem.ownedBy(e.getItemEntity().getItem(), e.getPlayer())) {
            e.setCanPickup(TriState.FALSE);
        }
    }
    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Each activity with server-wide state is stopped once the server has shut down.
        ShootingStars.stop(e.getServer()); PestControlActivity.stop(e.getServer());
        TreasureExpansion.stop(e.getServer());
    }
    @SubscribeEvent
    public static void staleEntity(EntityJoinLevelEvent e) {
        // Entities tagged as ephemeral that come back from disk are refused on the server, so
        // activity entities do not outlive a restart.
        if (!e.getLevel().isClientSide && e.loadedFromDisk()
                && e.getEntity().getTags().contains("anotherscape_adventure_ephemeral")) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void ephemeralXp(LivingExperienceDropEvent e) {
        // Ephemeral entities drop no experience when killed.
        if (e.getEntity().getTags().contains("anotherscape_adventure_ephemeral")) e.setDroppedExperience(0);
    }
}
