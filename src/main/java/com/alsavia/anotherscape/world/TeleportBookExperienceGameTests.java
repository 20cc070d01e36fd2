/*
 * Runs TeleportBook.cast three times in a row on one fake survival player holding two law and two
 * air runes. The first arrival callback returns false, the second returns true, and the third cast
 * comes with no ticks in between. After each cast the test checks the return value, how many times
 * the arrival callback ran, the change in Magic XP, and the rune counts. A shared counter tracks
 * arrival calls across all three casts. The player's persistent data is seeded with quest and
 * skill-progress tags before the first cast.
 */
package com.alsavia.anotherscape.world;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.magic.RuneType;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With PrefixGameTestTemplate(false), the template name given below is used as written instead of
 * being prefixed with the class name.
 */
@GameTestHolder("anotherscape_magic_cast_xp")
@PrefixGameTestTemplate(false)
public final class TeleportBookExperienceGameTests {
    @GameTest(template = "pvm_empty")
    public static void teleportAwardsExperienceOnlyAfterSuccessfulArrival(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(
                UUID.randomUUID(), "TeleportXpTest"
        ));
        player.setGameMode(GameType.SURVIVAL);
        // absoluteVec turns the structure-relative point into world coordinates, so the player
        // stands inside this test's structure wherever the framework places it.
        player.setPos(helper.absoluteVec(new Vec3(2.0, 3.0, 2.0)));
        CompoundTag quests = new CompoundTag();
        quests.putString("Completed", "tutorial_island");
        player.getPersistentData().put("AnotherscapeQuests", quests);
        CompoundTag progress = new CompoundTag();
        progress.putBoolean("Initialized", true);
        // An empty Experience compound starts Magic XP from a known state, but the assertions
        // still compare against initialExperience, so they check deltas rather than absolute
        // totals.
        progress.put("Experience", new CompoundTag());
        player.getPersistentData().put("AnotherscapeSkillProgress", progress);
        player.getInventory().setItem(0, new ItemStack(RuneType.LAW.item(), 2));
        player.getInventory().setItem(1, new ItemStack(RuneType.AIR.item(), 2));
        // An AtomicInteger lets the arrival lambdas, which may only capture effectively final
        // locals, share one counter across all three casts.
        AtomicInteger arrivals = new AtomicInteger();
        long initialExperience = SkillProgress.experience(player, "magic");
        try {
            int failedArrival = TeleportBook.cast(
                    player,
                    TeleportBookDestination.SPAWN,
                    () -> {
                        arrivals.incrementAndGet();
                        return false;
                    }
            );
            helper.assertValueEqual(
                    failedArrival,
                    0,
                    "Failed arrival rejects the teleport"
            );
            // A count of 1 shows the failed cast reached the arrival action before it was
            // rejected, so the 0 result came from the callback's false.
            helper.assertValueEqual(
                    arrivals.get(),
                    1,
                    "The eligible teleport reaches its arrival action"
            );
            helper.assertValueEqual(
                    SkillProgress.experience(player, "magic"),
                    initialExperience,
                    "Failed arrival grants no Magic XP"
            );
            helper.assertValueEqual(
                    player.getInventory().countItem(RuneType.LAW.item()),
                    2,
                    "Failed arrival preserves law runes"
            );
            helper.assertValueEqual(
                    player.getInventory().countItem(RuneType.AIR.item()),
                    2,
                    "Failed arrival preserves air runes"
            );
            // This cast comes straight after the failed one and still succeeds, so a rejected
            // arrival did not start the cooldown.
            int successfulArrival = TeleportBook.cast(
                    player,
                    TeleportBookDestination.SPAWN,
                    () -> {
                        arrivals.incrementAndGet();
                        return true;
                    }
            );
            helper.assertValueEqual(
                    successfulArrival,
                    1,
                    "Successful arrival completes the teleport"
            );
            helper.assertValueEqual(
                    SkillProgress.experience(player, "magic") - initialExperience,
                    5L,
                    "Successful teleport grants exactly 5 Magic XP"
            );
            helper.assertValueEqual(
                    player.getInventory().countItem(RuneType.LAW.item()),
                    1,
                    "Successful teleport consumes one law rune"
            );
            helper.assertValueEqual(
                    player.getInventory().countItem(RuneType.AIR.item()),
                    1,
                    "Successful teleport consumes one air rune"
            );
            // No ticks pass after the successful cast. The counter staying at 2 shows the cooldown
            // is checked before the arrival action runs.
            int cooledDown = TeleportBook.cast(
                    player,
                    TeleportBookDestination.SPAWN,
                    () -> {
                        arrivals.incrementAndGet();
                        return true;
                    }
            );
            helper.assertValueEqual(
                    cooledDown,
                    0,
                    "Cooldown rejects an immediate repeat"
            );
            helper.assertValueEqual(
                    arrivals.get(),
                    2,
                    "Cooldown prevents the arrival action"
            );
            helper.assertValueEqual(
                    SkillProgress.experience(player, "magic") - initialExperience,
                    5L,
                    "Cooldown grants no additional Magic XP"
            );
            helper.assertValueEqual(
                    player.getInventory().countItem(RuneType.LAW.item()),
                    1,
                    "Cooldown preserves law runes"
            );
            helper.assertValueEqual(
                    player.getInventory().countItem(RuneType.AIR.item()),
                    1,
                    "Cooldown preserves air runes"
            );
            helper.succeed();
        } finally {
            // Discarding in finally removes the fake player whether the assertions pass or throw.
            player.discard();
        }
    }
}
