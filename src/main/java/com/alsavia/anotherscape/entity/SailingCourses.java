/*
 * Runs sailing courses, the boss-bar guide shown during them, and port purchases of kegs for marks
 * or coins. start() checks the player and boat, then puts a Session holding a SailingCourseRun and
 * a boss bar into a static map keyed by player UUID. Each player tick feeds the boat position into
 * the run, then cancels, finishes, or refreshes the guide. Marks and per-course records live in a
 * compound inside the player's persistent data, which is copied across player clones.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsSailingActivities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Sailing courses, keg purchases and the course boss-bar HUD. */
public final class SailingCourses {
    public static final String DATA = "AnotherScapeSailingCourses";
    /**
     * Binds a run to the boat it started on, so switching boats ends it in tick().
     */
    private record Session(UUID boat, SailingCourseRun run, ServerBossEvent bar) {}
    /**
     * Sessions exist only in memory; logout, clone and server stop all remove them.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    private SailingCourses() {}

    /**
     * Creates the sailing compound on first use, so callers always get a stored tag they can write
     * into.
     */
    static CompoundTag data(ServerPlayer player) {
        if (!player.getPersistentData().contains(DATA)) player.getPersistentData().put(DATA, new CompoundTag());
        return player.getPersistentData().getCompound(DATA);
    }

    /**
     * Negative stored marks read as 0.
     */
    public static int marks(ServerPlayer player) { return Math.max(0, data(player).getInt("Marks")); }
    public static CompoundTag record(ServerPlayer player, String course) { return data(player).getCompound(course); }
    public static boolean active(ServerPlayer player) { return ACTIVE.containsKey(player.getUUID()); }

    public static boolean start(ServerPlayer player, SailingCourseCatalog.Course course) {
        if (course == null) return false;
        if (active(player)) {
            tell(player, "You already have a course underway. Use /sailing cancel to end it.");
            return false;
        }
        // 400 is 20 blocks squared, a looser check than the 9-block start ring tested further
        // down.
        if (!OsrsSailingActivities.enabled(player.level()) || course.start().distanceSquared(player.getX(), player.getZ()) > 400.0D) {
            tell(player, course.name() + " starts in the OSRS world at " + coordinates(course.start()) + ". Sail there, then select the course again.");
            return false;
        }
        if (SailingPortTasks.level(player) < course.level()) {
            tell(player, "This course requires base Sailing " + course.level() + ".");
            return false;
        }
        // Beyond piloting the boat, the skiff must be floating, unanchored, fitted with a helm and
        // sail, and within 4 blocks of height 51, the same band that advance() enforces.
        if (!(player.getVehicle() instanceof SailingBoatEntity boat) || boat.getControllingPassenger() != player
                || boat.kind() != SailingBoatKind.SKIFF || !boat.isInWater() || boat.anchored()
                || !boat.has(SailingFacility.HELM) || !boat.hasInstalledSail() || player.isSpectator()
                || player.getAbilities().flying || Math.abs(boat.getY() - 51.0D) > 4.0D) {
            tell(player, "Pilot a floating skiff with a helm and sails, and raise the anchor to start.");
            return false;
        }
        if (course.start().distanceSquared(boat.getX(), boat.getZ()) > SailingCourseRun.RADIUS * SailingCourseRun.RADIUS) {
            tell(player, "Move your skiff inside the start ring at " + coordinates(course.start()) + ".");
            return false;
        }
        long now = player.level().getGameTime();
        SailingCourseRun run = new SailingCourseRun(course, now, boat.getX(), boat.getY(), boat.getZ());
        ServerBossEvent bar = new ServerBossEvent(Component.literal(course.name()), BossEvent.BossBarColor.BLUE,
                BossEvent.BossBarOverlay.PROGRESS);
        bar.addPlayer(player);
        // guide() looks the session up in the map, so it must be stored before the first guide
        // call.
        ACTIVE.put(player.getUUID(), new Session(boat.getUUID(), run, bar));
        player.closeContainer();
        tell(player, course.name() + " started! Sail through the blue rings in order and return to the start. /sailing cancel ends the run.");
        guide(player, run, now);
        return true;
    }

    public static void tick(ServerPlayer player) { tick(player, player.level().getGameTime()); }
    static void tick(ServerPlayer player, long now) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) return;
        // Captures the vehicle once; a null boat fails the pilot check below.
        SailingBoatEntity boat = player.getVehicle() instanceof SailingBoatEntity b ? b : null;
        boolean pilot = boat != null && boat.getUUID().equals(session.boat()) && boat.getControllingPassenger() == player
                && boat.isAlive() && boat.hullHealth() > 0.0F && player.isAlive() && !player.isSpectator()
                && !player.getAbilities().flying && OsrsSailingActivities.enabled(player.level());
        if (!pilot) {
            cancel(player, "Course ended: stay aboard your skiff in the OSRS world.");
            return;
        }
        // validPilot is passed as true because the pilot checks above already passed.
        SailingCourseRun.Step step = session.run().advance(now, boat.getX(), boat.getY(), boat.getZ(), true,
                boat.isInWater() && !boat.anchored());
        if (step == SailingCourseRun.Step.INVALID) {
            cancel(player, "Course ended after relocation, interruption or the 15-minute limit. Return to the start to retry.");
        } else if (step == SailingCourseRun.Step.FINISHED) {
            // Removed from the map before finish() runs, so active() is already false while
            // rewards are given.
            ACTIVE.remove(player.getUUID());
            session.bar().removeAllPlayers();
            finish(player, session.run(), now);
        } else if (now % 10L == 0L || step == SailingCourseRun.Step.CHECKPOINT) {
            guide(player, session.run(), now);
        }
    }

    private static void finish(ServerPlayer player, SailingCourseRun run, long now) {
        SailingCourseCatalog.Course course = run.course();
        CompoundTag record = record(player, course.id());
        // Read before Laps is raised, so the first-lap reward goes only with the first recorded
        // lap.
        boolean first = record.getInt("Laps") == 0;
        long ticks = run.elapsed(now);
        // One bonus mark is added when the lap time is within the target: a 60-second target
        // allows up to 1200 ticks.
        int marks = course.marks() + (ticks <= course.targetSeconds() * 20L ? 1 : 0);
        // Adding in long and capping at Integer.MAX_VALUE keeps the lap count from wrapping to a
        // negative number.
        record.putInt("Laps", (int) Math.min(Integer.MAX_VALUE, record.getInt("Laps") + 1L));
        // A stored best of 0 or less means no best has been set yet.
        if (record.getLong("BestTicks") <= 0L || ticks < record.getLong("BestTicks")) record.putLong("BestTicks", ticks);
        // Writing the record back keeps it stored even when it was not yet present in the player
        // data.
        data(player).put(course.id(), record);
        data(player).putInt("Marks", (int) Math.min(Integer.MAX_VALUE, (long) marks(player) + marks));
        SkillProgress.addExperience(player, "sailing", course.xp());
        if (first) give(player, new ItemStack(ModItems.sailingPart(SailingPart.byId(course.firstReward()))));
        tell(player, course.name() + " complete in " + time(ticks) + "! +" + course.xp()
                + " Sailing XP, +" + marks + " sailing marks." + (first ? " First lap reward: "
                + SailingPart.byId(course.firstReward()).name() + "." : "")
                + " Spend marks through /sailing kegs at a port.");
    }

    private static void guide(ServerPlayer player, SailingCourseRun run, long now) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) return;
        SailingCourseCatalog.Point point = run.target();
        // Point 0 is the start, so gates are counted out of size minus 1, and the final target is
        // labelled Finish.
        String target = run.next() == run.course().points().size() ? "Finish" : "Gate " + run.next() + "/" + (run.course().points().size() - 1);
        double dx = point.worldX() - player.getX();
        double dz = point.worldZ() - player.getZ();
        // A direction is pure E/W or N/S when one axis is over twice the other, and a diagonal
        // otherwise; for example dx 10 and dz -8 gives "NE", since negative Z reads as north.
        String direction = Math.abs(dx) > Math.abs(dz) * 2.0D ? (dx < 0.0D ? "W" : "E")
                : Math.abs(dz) > Math.abs(dx) * 2.0D ? (dz < 0.0D ? "N" : "S")
                : (dz < 0.0D ? "N" : "S") + (dx < 0.0D ? "W" : "E");
        session.bar().setName(Component.literal(run.course().name() + " | " + target + " | "
                + time(run.elapsed(now)) + " | " + Math.round(Math.hypot(dx, dz)) + "m " + direction));
        // Progress is (next - 1) / size: with 4 points it is 0 at gate 1 and 0.75 while heading to
        // the finish.
        session.bar().setProgress((float) (run.next() - 1) / run.course().points().size());
        ring(player, point);
        double distance = Math.hypot(dx, dz);
        // Trail of particles pointing from the player towards the next ring.
        for (double offset = 3.0D; offset < Math.min(27.0D, distance); offset += 3.0D) {
            player.serverLevel().sendParticles(player, ParticleTypes.END_ROD, true,
                    player.getX() + dx / distance * offset, 51.4D, player.getZ() + dz / distance * offset, 1, 0, 0, 0, 0);
        }
    }

    private static void ring(ServerPlayer player, SailingCourseCatalog.Point point) {
        // 20 flames spaced π/10 apart (18°) make a full circle at the run radius, just above the
        // water level of 51.
        for (int i = 0; i < 20; i++) {
            double angle = i * Math.PI / 10.0D;
            player.serverLevel().sendParticles(player, ParticleTypes.SOUL_FIRE_FLAME, true,
                    point.worldX() + Math.cos(angle) * SailingCourseRun.RADIUS, 51.3D,
                    point.worldZ() + Math.sin(angle) * SailingCourseRun.RADIUS, 1, 0, 0, 0, 0);
        }
        // A vertical column of particles above the ring centre marks it from a distance.
        player.serverLevel().sendParticles(player, ParticleTypes.END_ROD, true, point.worldX(), 54.0D, point.worldZ(), 10, 0.1D, 2.0D, 0.1D, 0.0D);
    }

    /**
     * Does nothing when there is no session, so a null message gives a silent cancel.
     */
    public static void cancel(ServerPlayer player, String message) {
        Session session = ACTIVE.remove(player.getUUID());
        if (session != null) {
            session.bar().removeAllPlayers();
            if (message != null) tell(player, message);
        }
    }

    public static boolean atPort(ServerPlayer player) {
        return OsrsSailingActivities.enabled(player.level()) && Math.abs(player.getY() - 51.0D) < 20.0D
                && SailingPortTaskCatalog.near(player.position()) != null;
    }

    public static boolean buy(ServerPlayer player, SailingKegCatalog.Offer offer, boolean marks) {
        // Offers not in the catalogue are refused with the same port message.
        if (!SailingKegCatalog.offers().contains(offer) || !atPort(player)) {
            tell(player, "Sail to an OSRS port to trade for kegs.");
            return false;
        }
        if (SailingPortTasks.level(player) < offer.level()) {
            tell(player, "This port offer requires base Sailing " + offer.level() + ".");
            return false;
        }
        ItemStack keg = new ItemStack(ModItems.sailingPart(SailingPart.byId(offer.id())));
        // Free space is checked before payment is taken, so marks or coins are only spent when the
        // keg can go into the inventory.
        if (player.getInventory().getFreeSlot() < 0) {
            tell(player, "Make one free inventory slot before buying a keg.");
            return false;
        }
        if (marks) {
            if (marks(player) < offer.marks()) {
                tell(player, "You need " + offer.marks() + " sailing marks. Complete courses to earn them.");
                return false;
            }
            data(player).putInt("Marks", marks(player) - offer.marks());
        } else if (!CoinPouchData.spendCarried(player, offer.coins())) {
            tell(player, "You need " + offer.coins() + " carried coins.");
            return false;
        }
        give(player, keg);
        tell(player, "Bought " + SailingPart.byId(offer.id()).name() + ". Install it on a skiff or sloop; put wheat in cargo to drink.");
        return true;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // When the inventory cannot take the stack, it is dropped near the player, and the dropped
        // item is given the player's UUID as its target.
        if (!player.getInventory().add(stack)) {
            ItemEntity item = player.drop(stack, false);
            if (item != null) item.setTarget(player.getUUID());
        }
    }

    static String coordinates(SailingCourseCatalog.Point point) {
        return "X " + (int)point.worldX() + ", Z " + (int)point.worldZ();
    }
    /**
     * Minutes are ticks / 1200 and seconds are (ticks / 20) % 60: 2500 ticks gives "2:05".
     */
    static String time(long ticks) { return String.format(Locale.ROOT, "%d:%02d", ticks / 1200L, (ticks / 20L) % 60L); }
    private static void tell(ServerPlayer player, String text) { player.sendSystemMessage(Component.literal(text)); }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer server)) return;
        tick(server);
        // Every 40 ticks, players with no run see each start ring within 96 blocks, along with an
        // action-bar hint naming the start command.
        if (!active(server) && server.level().getGameTime() % 40L == 0L && OsrsSailingActivities.enabled(server.level())) {
            for (SailingCourseCatalog.Course course : SailingCourseCatalog.all()) {
                if (course.start().distanceSquared(server.getX(), server.getZ()) < 96.0D * 96.0D) {
                    ring(server, course.start());
                    server.displayClientMessage(Component.literal(course.name() + " start | Sailing "
                            + course.level() + " | /sailing start " + course.id()), true);
                }
            }
        }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A run cannot outlast a logout; the message is null because the player is leaving.
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, null);
    }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // The old player's session is dropped silently, and the sailing data is copied so marks
        // and records carry over to the new player entity.
        if (event.getOriginal() instanceof ServerPlayer old) cancel(old, null);
        if (event.getOriginal().getPersistentData().contains(DATA)) {
            event.getEntity().getPersistentData().put(DATA, event.getOriginal().getPersistentData().getCompound(DATA).copy());
        }
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) {
        // Clearing the static map stops sessions from carrying over into a later server in the
        // same process.
        ACTIVE.values().forEach(session -> session.bar().removeAllPlayers());
        ACTIVE.clear();
    }
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        // Only players may use the command; "courses" and "kegs" open the same menu as the bare
        // command.
        event.getDispatcher().register(Commands.literal("sailing").requires(source -> source.isPlayer())
                .executes(c -> { SailingCourseMenu.open(c.getSource().getPlayerOrException()); return 1; })
                .then(Commands.literal("courses").executes(c -> { SailingCourseMenu.open(c.getSource().getPlayerOrException()); return 1; }))
                .then(Commands.literal("kegs").executes(c -> { SailingCourseMenu.open(c.getSource().getPlayerOrException()); return 1; }))
                .then(Commands.literal("cancel").executes(c -> { cancel(c.getSource().getPlayerOrException(), "Course cancelled. Your records and marks are saved."); return 1; }))
                .then(Commands.literal("start").then(Commands.argument("course", StringArgumentType.word())
                        .suggests((c, builder) -> { SailingCourseCatalog.all().forEach(course -> builder.suggest(course.id())); return builder.buildFuture(); })
                        .executes(c -> { SailingCourseCatalog.Course course = SailingCourseCatalog.byId(StringArgumentType.getString(c, "course"));
                            // An unknown id returns 0, as a failed start does, so the command
                            // reports failure.
                            if (course == null) { tell(c.getSource().getPlayerOrException(), "Choose tempor, jubbly or gwenith."); return 0; }
                            return start(c.getSource().getPlayerOrException(), course) ? 1 : 0; }))));
    }
}
