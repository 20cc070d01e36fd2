/*
 * Game tests for sailing courses, port keg purchases and boat keg use, run against a real server
 * level. The helpers build a fake captain whose riding state lives in a plain field. They build a
 * skiff that always reports being in water and has a helm, sail and cargo hold installed. Laps are
 * driven by stepping the boat toward each course point and calling SailingCourses.tick with rising
 * game times. Skill levels are set by writing experience NBT straight into the player's persistent
 * data. Each test discards the entities it made before succeeding.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used exactly as written ("pvm_empty"), with no class-name prefix, because
 * prefixing is turned off here.
 */
@GameTestHolder("anotherscape_sailing_courses")
@PrefixGameTestTemplate(false)
public final class SailingCoursesGameTests {
    /**
     * Sails every catalog course twice in the OSRS dimension. The first lap must add XP, save one
     * lap and a best time, and give exactly one first-reward keg. The second lap must raise marks
     * and leave the keg count at 1. The course data tag is then copied onto a fresh player, and
     * the "tempor" assertion needs a course with that id to exist in the catalog.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void completeCoursesSaveRecordsAndOnlyAwardFirstKegOnce(GameTestHelper h) {
        ServerLevel level = osrs(h);
        FakePlayer player = captain(level);
        SailingBoatEntity boat = boat(level, player);
        for (SailingCourseCatalog.Course course : SailingCourseCatalog.all()) {
            moveToStart(boat, player, course);
            // XP is read before the start so the lap gain can be checked no matter what was earned
            // on earlier courses.
            long before = SkillProgress.experience(player, "sailing");
            h.assertTrue(SailingCourses.start(player, course), "start actual course: " + eligibility(player, boat));
            complete(boat, player, course);
            h.assertFalse(SailingCourses.active(player), "finished session removed");
            h.assertTrue(SkillProgress.experience(player, "sailing") > before, "lap XP awarded");
            h.assertValueEqual(SailingCourses.record(player, course.id()).getInt("Laps"), 1, "lap recorded");
            h.assertTrue(SailingCourses.record(player, course.id()).getLong("BestTicks") > 0, "best time saved");
            h.assertValueEqual(count(player, course.firstReward()), 1, "first-lap keg delivered");
            // Marks are read after the first lap so the repeat lap's gain is measured on its own.
            int marks = SailingCourses.marks(player);
            moveToStart(boat, player, course);
            h.assertTrue(SailingCourses.start(player, course), "start repeat lap");
            complete(boat, player, course);
            h.assertValueEqual(count(player, course.firstReward()), 1, "repeat lap has no first-reward duplication");
            h.assertTrue(SailingCourses.marks(player) > marks, "repeat lap earns marks");
            h.assertValueEqual(SailingCourses.record(player, course.id()).getInt("Laps"), 2, "repeat recorded");
        }
        // A copy is stored so the restored player reads an independent tag under the same key, and
        // its marks must then equal the original's.
        CompoundTag saved = SailingCourses.data(player).copy();
        FakePlayer restored = captain(level);
        restored.getPersistentData().put("AnotherScapeSailingCourses", saved);
        h.assertValueEqual(SailingCourses.marks(restored), SailingCourses.marks(player), "currency survives data save/load");
        h.assertValueEqual(SailingCourses.record(restored, "tempor").getInt("Laps"), 2, "record survives data save/load");
        // The captain dismounts before the boat is discarded, which clears the vessel field that
        // TestCaptain keeps.
        player.stopRiding();
        boat.discard();
        player.discard();
        restored.discard();
        h.succeed();
    }

    /**
     * Checks each refusal in turn. Overworld coordinates are refused, then in the OSRS dimension a
     * low level, leaving Creative, standing on foot, moving the boat 50 blocks in one tick, and
     * dismounting mid-run.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void coursesRejectWrongWorldLevelBoatAndRelocation(GameTestHelper h) {
        SailingCourseCatalog.Course course = SailingCourseCatalog.all().getFirst();
        FakePlayer outsider = captain(h.getLevel());
        SailingBoatEntity outsideBoat = boat(h.getLevel(), outsider);
        moveToStart(outsideBoat, outsider, course);
        h.assertFalse(SailingCourses.start(outsider, course), "overworld coordinates do not start a course");
        outsider.stopRiding();
        outsideBoat.discard();
        outsider.discard();

        FakePlayer player = captain(osrs(h));
        SailingBoatEntity boat = boat(osrs(h), player);
        moveToStart(boat, player, course);
        // skill() also forces Survival, so Creative is set only after it.
        skill(player, 1);
        h.assertFalse(SailingCourses.start(player, course), "low base skill denied");
        player.setGameMode(GameType.CREATIVE);
        h.assertTrue(SailingCourses.start(player, course), "Creative bypasses the Sailing level requirement");
        // The session started in Creative is cleared first, so the Survival retry tests only the
        // level rule.
        SailingCourses.cancel(player, "Creative level regression check");
        player.setGameMode(GameType.SURVIVAL);
        h.assertFalse(SailingCourses.start(player, course), "Leaving Creative restores the Sailing requirement");
        h.assertValueEqual(SkillProgress.earnedLevel(player, "sailing"), 1, "Creative leaves earned Sailing unchanged");
        // Level 99 rules out the level check, so the next refusal comes only from being on foot.
        skill(player, 99);
        player.stopRiding();
        h.assertFalse(SailingCourses.start(player, course), "on foot denied");
        player.startRiding(boat, true);
        h.assertTrue(SailingCourses.start(player, course), "qualified pilot starts: " + eligibility(player, boat));
        // The boat moves 50 blocks along X in a single step, far beyond the 0.6-block steps
        // complete() uses.
        boat.setPos(boat.getX() + 50, 51, boat.getZ());
        SailingCourses.tick(player, player.level().getGameTime() + 1);
        h.assertFalse(SailingCourses.active(player), "relocation cancels run");
        h.assertValueEqual(SailingCourses.marks(player), 0, "invalid run no marks");
        h.assertValueEqual(count(player, course.firstReward()), 0, "invalid run no keg");
        // The boat is still ridden after the relocation, so only its position needs resetting
        // before the retry.
        moveToStart(boat, player, course);
        h.assertTrue(SailingCourses.start(player, course), "retry starts");
        player.stopRiding();
        SailingCourses.tick(player, player.level().getGameTime() + 1);
        h.assertFalse(SailingCourses.active(player), "dismount cancels");
        boat.discard();
        player.discard();
        h.succeed();
    }

    /**
     * Uses the first keg offer at the first port. A new player has 0 marks, so the marks purchase
     * fails. After Marks is set to 3, a successful marks purchase must leave 2, so this offer
     * costs 1 mark.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void portPurchasesChargeOnceAndRespectInventoryAndLevels(GameTestHelper h) {
        FakePlayer player = captain(osrs(h));
        SailingKegCatalog.Offer offer = SailingKegCatalog.offers().getFirst();
        player.setPos(SailingPortTaskCatalog.ports().getFirst().position());
        CoinPouchData.addCarried(player, 20_000);
        long coins = CoinPouchData.carried(player);
        h.assertTrue(SailingCourses.buy(player, offer, false), "buy with coins at port");
        h.assertValueEqual(CoinPouchData.carried(player), coins - offer.coins(), "exact payment");
        h.assertValueEqual(count(player, offer.id()), 1, "one keg received");
        h.assertFalse(SailingCourses.buy(player, offer, true), "insufficient marks denied");
        // Marks is written straight into the course data tag that SailingCourses.marks reads back.
        SailingCourses.data(player).putInt("Marks", 3);
        h.assertTrue(SailingCourses.buy(player, offer, true), "marks accepted");
        h.assertValueEqual(SailingCourses.marks(player), 2, "marks charged once");

        // The balance is read again after the marks purchase so the failure checks compare against
        // the current coins.
        coins = CoinPouchData.carried(player);
        skill(player, 1);
        h.assertFalse(SailingCourses.buy(player, offer, false), "purchase level enforced");
        skill(player, 99);
        // Inventory slots 0 to 35 are the main inventory, and full stone stacks leave no slot for
        // the keg.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        h.assertFalse(SailingCourses.buy(player, offer, false), "full inventory denied before charging");
        h.assertValueEqual(CoinPouchData.carried(player), coins, "failed purchases leave coins unchanged");
        h.assertValueEqual(SailingCourses.marks(player), 2, "failed purchases leave marks unchanged");
        player.getInventory().clearContent();
        // (0, 51, 0) is used as a spot away from every port.
        player.setPos(0, 51, 0);
        h.assertFalse(SailingCourses.buy(player, offer, false), "cannot buy away from a port");
        player.discard();
        h.succeed();
    }

    /**
     * Runs in the test's own level. Slot 0 holds 3 wheat. Grog uses one (3 to 2) and adds 3 food.
     * Switching to another keg during the cooldown uses none. Clearing KegUntil lets the best keg
     * raise food from 3 to 12 and give longer regeneration.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void emptyKegsNoLongerDrinkAndUpgradesUseSharedCooldown(GameTestHelper h) {
        FakePlayer player = captain(h.getLevel());
        SailingBoatEntity boat = boat(h.getLevel(), player);
        boat.setItem(0, new ItemStack(Items.WHEAT, 3));
        // Food starts at 0 so each gain can be checked exactly.
        player.getFoodData().setFoodLevel(0);
        SailingFacilityOperations.use(boat, player, SailingPart.byId("boat_keg"));
        h.assertValueEqual(boat.getItem(0).getCount(), 3, "empty keg consumes no wheat");
        h.assertValueEqual(player.getFoodData().getFoodLevel(), 0, "empty keg restores nothing");

        SailingFacilityOperations.use(boat, player, SailingPart.byId("grog_boat_keg"));
        h.assertValueEqual(player.getFoodData().getFoodLevel(), 3, "grog restores three food");
        int duration = player.getEffect(MobEffects.REGENERATION).getDuration();
        SailingFacilityOperations.use(boat, player, SailingPart.byId("horizons_lure_boat_keg"));
        h.assertValueEqual(boat.getItem(0).getCount(), 2, "switching kegs cannot bypass cooldown");
        // Removing KegUntil ends the shared cooldown, so the next use goes ahead.
        boat.operations.remove("KegUntil");
        SailingFacilityOperations.use(boat, player, SailingPart.byId("horizons_lure_boat_keg"));
        h.assertValueEqual(player.getFoodData().getFoodLevel(), 12, "best keg adds nine food");
        h.assertTrue(player.getEffect(MobEffects.REGENERATION).getDuration() > duration, "better keg lasts longer");
        CompoundTag saved = new CompoundTag();
        boat.addAdditionalSaveData(saved);
        // boat() also makes the captain ride the new boat, which is why the cleanup below
        // dismounts before discarding both boats.
        SailingBoatEntity restored = boat(h.getLevel(), player);
        restored.readAdditionalSaveData(saved);
        h.assertValueEqual(restored.operations.getLong("KegUntil"), boat.operations.getLong("KegUntil"), "cooldown saved");
        player.stopRiding();
        restored.discard();
        boat.discard();
        player.discard();
        h.succeed();
    }

    /**
     * Index runs from 1 to size, and index % size turns the last target into point 0, so the lap
     * ends back at the start. Each leg is cut into steps of at most 0.6 blocks: a 3-block leg
     * gives ceil(3 / 0.6) = 5 steps. Every step ticks one game time later. Both loops stop as soon
     * as the session is no longer active.
     */
    private static void complete(SailingBoatEntity boat, FakePlayer player, SailingCourseCatalog.Course course) {
        long tick = player.level().getGameTime();
        for (int index = 1; index <= course.points().size() && SailingCourses.active(player); index++) {
            SailingCourseCatalog.Point point = course.points().get(index % course.points().size());
            // The leg's origin is taken once, so each step moves a fraction i/steps along a
            // straight line from it.
            double x = boat.getX(), z = boat.getZ();
            int steps = (int) Math.ceil(Math.hypot(point.worldX() - x, point.worldZ() - z) / 0.6D);
            for (int i = 1; i <= steps && SailingCourses.active(player); i++) {
                boat.setPos(x + (point.worldX() - x) * i / steps, 51, z + (point.worldZ() - z) * i / steps);
                SailingCourses.tick(player, ++tick);
            }
        }
    }

    /**
     * The boat is placed at the course start at y 51, and the captain is put on the boat's
     * position.
     */
    private static void moveToStart(SailingBoatEntity boat, FakePlayer player, SailingCourseCatalog.Course course) {
        SailingCourseCatalog.Point point = course.start();
        boat.setPos(point.worldX(), 51, point.worldZ());
        player.setPos(boat.position());
    }

    /**
     * Fails the test through the assertion if the OSRS dimension is not loaded on the server.
     */
    private static ServerLevel osrs(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "OSRS dimension loaded");
        return level;
    }

    /**
     * Each captain gets a random UUID and starts at Sailing level 92.
     */
    private static FakePlayer captain(ServerLevel level) {
        FakePlayer player = new TestCaptain(level);
        skill(player, 92);
        return player;
    }

    /**
     * Replaces the whole skill progress tag, so Construction is reset to 99 every time. It also
     * forces Survival game mode.
     */
    private static void skill(FakePlayer player, int level) {
        player.setGameMode(GameType.SURVIVAL);
        CompoundTag root = new CompoundTag(), xp = new CompoundTag();
        xp.putLong("sailing", SkillsBookData.experienceForLevel(level));
        xp.putLong("construction", SkillsBookData.experienceForLevel(99));
        root.put("Experience", xp);
        root.putBoolean("Initialized", true);
        player.getPersistentData().put("AnotherscapeSkillProgress", root);
    }

    /**
     * The subclass makes the boat count as in water and names the captain as pilot only while the
     * captain's vehicle is this boat. Helm, sail and cargo hold are installed by using each part
     * item on the boat from the main hand, and then the captain mounts.
     */
    private static SailingBoatEntity boat(ServerLevel level, FakePlayer player) {
        SailingBoatEntity boat = new SailingBoatEntity((EntityType) ModEntities.SKIFF.get(), level, SailingBoatKind.SKIFF) {
            @Override public boolean isInWater() { return true; }
            @Override public LivingEntity getControllingPassenger() { return player.getVehicle() == this ? player : null; }
        };
        for (String id : new String[]{"boat_helm", "boat_sail", "boat_cargo_hold"}) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.sailingPart(SailingPart.byId(id))));
            boat.interactAt(player, Vec3.ZERO, InteractionHand.MAIN_HAND);
        }
        player.startRiding(boat, true);
        return boat;
    }

    /**
     * Riding is tracked only in the vessel field. startRiding always succeeds, and no passenger is
     * added to the entity, which is why the boat's getControllingPassenger is overridden to check
     * getVehicle.
     */
    private static final class TestCaptain extends FakePlayer {
        private Entity vessel;
        TestCaptain(ServerLevel level) { super(level, new GameProfile(UUID.randomUUID(), "SailingCourseTester")); }
        @Override public Entity getVehicle() { return vessel; }
        @Override public boolean startRiding(Entity entity, boolean force) { vessel = entity; return true; }
        @Override public void stopRiding() { vessel = null; }
    }

    /**
     * Adds up the stack counts in the main inventory that match the sailing part item for the
     * given id.
     */
    private static int count(FakePlayer player, String id) {
        int result = 0;
        for (ItemStack stack : player.getInventory().items)
            if (stack.is(ModItems.sailingPart(SailingPart.byId(id)))) result += stack.getCount();
        return result;
    }

    /**
     * Builds a text summary of the start conditions, added to assertion messages so a failed start
     * shows which one was missing.
     */
    private static String eligibility(FakePlayer player, SailingBoatEntity boat) {
        return "level=" + SailingPortTasks.level(player) + ", boat=" + (player.getVehicle() == boat)
                + ", pilot=" + (boat.getControllingPassenger() == player) + ", helm=" + boat.has(SailingFacility.HELM)
                + ", sail=" + boat.hasInstalledSail() + ", kind=" + boat.kind() + ", y=" + boat.getY()
                + ", alive=" + boat.isAlive() + ", anchored=" + boat.anchored();
    }
}
