/*
 * Game tests checking that Creative mode reports level 99 for every listed skill (and 126 Combat)
 * while the saved experience tag stays untouched, and that switching to Survival, Adventure or
 * Spectator brings back the earned level 20. They also check that skill-cape equip and purchase
 * gates open only while in Creative, and that purchases still charge coins. Three tests hand their
 * helper to static test methods in other classes, so those scenarios also run in this holder's
 * batch. Every scenario starts from the player() helper, which seeds each skill with exactly
 * level-20 experience.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.entity.SailingCoursesGameTests;
import com.alsavia.anotherscape.entity.SailingPortTasks;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.SlayerMasterGameTests;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Creative grants super skill levels while preserving every saved earned level and cape gate beneath them. */
@GameTestHolder("anotherscape_creative_skills")
@PrefixGameTestTemplate(false)
public final class CreativeSkillGameTests {
    /**
     * The delegated method receives this helper, so its own assertions decide whether this test
     * passes.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void creativeHunterRumours(GameTestHelper h) {
        HunterRumourGameTests.assignmentsRespectGameModeAndKeepIndependentProgress(h);
    }
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void creativeSlayerMasterAccess(GameTestHelper h) {
        SlayerMasterGameTests.mortimerRequiresBothBaseLevelsExceptInCreative(h);
    }
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void creativeSailingCourseAccess(GameTestHelper h) {
        SailingCoursesGameTests.coursesRejectWrongWorldLevelBoatAndRelocation(h);
    }

    /**
     * Saved experience must survive a Creative session in which experience is added, for each of
     * the three non-Creative modes.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void creativeLevelsRestoreEarnedProgressInEveryOtherMode(GameTestHelper h) {
        FakePlayer player = player(h);
        // The copy is a separate snapshot, so the later equality checks can detect any write to
        // the live progress tag.
        CompoundTag saved = player.getPersistentData().getCompound("AnotherscapeSkillProgress").copy();
        // Captured in Survival before any Creative switch; Combat is derived from several skills,
        // so the restore check compares against this value rather than a fixed number.
        int earnedCombat = SkillProgress.combatLevel(player);
        // Each iteration re-enters Creative, so each restored mode is tested on its own switch
        // back.
        for (GameType restored : List.of(GameType.SURVIVAL, GameType.ADVENTURE, GameType.SPECTATOR)) {
            player.setGameMode(GameType.CREATIVE);
            for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
                h.assertValueEqual(SkillProgress.baseLevel(player, skill.id()), 99, "Creative base " + skill.id());
                h.assertValueEqual(SkillProgress.level(player, skill.id()), 99, "Creative effective " + skill.id());
                // The earned level stays at the seeded 20 even while base and effective levels
                // read 99.
                h.assertValueEqual(SkillProgress.earnedLevel(player, skill.id()), 20, "Saved " + skill.id());
                // Experience added in Creative must not be persisted; the snapshot comparison
                // below catches it if it is.
                SkillProgress.addExperience(player, skill.id(), 1000L);
            }
            h.assertValueEqual(SkillProgress.baseLevel(player, "combat"), 126,
                    "Creative also meets composite Combat requirements");
            h.assertValueEqual(SailingPortTasks.level(player), 99, "Sailing activities use Creative levels");
            // All skills reading 99 in Creative still must not count as maxed, because that status
            // comes from earned progress.
            h.assertFalse(SkillProgress.hasMaxedSkills(player), "Creative does not earn maxed mastery");
            h.assertValueEqual(player.getPersistentData().getCompound("AnotherscapeSkillProgress"), saved,
                    "Creative cannot overwrite saved skill progress");

            player.setGameMode(restored);
            for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
                h.assertValueEqual(SkillProgress.baseLevel(player, skill.id()), 20,
                        "Base level restored in " + restored);
                h.assertValueEqual(SkillProgress.level(player, skill.id()), 20,
                        "Effective level restored in " + restored);
            }
            h.assertValueEqual(SkillProgress.baseLevel(player, "combat"), earnedCombat, "Combat level restored");
            h.assertValueEqual(SailingPortTasks.level(player), 20, "Sailing requirement restored");
        }
        h.succeed();
    }

    /**
     * The player holds 396,000 coins. Across the whole test, 198,000 must be charged, which pins
     * down the combined cost of all the purchase attempts.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void creativeUnlocksSkillAndMaxCapeLevelsWithoutGrantingMastery(GameTestHelper h) {
        FakePlayer player = player(h);
        CompoundTag saved = player.getPersistentData().getCompound("AnotherscapeSkillProgress").copy();
        CoinPouchData.addCarried(player, 396_000L);
        h.assertFalse(SkillProgress.purchaseSkillCape(player, "magic"), "Survival cannot buy an unearned skill cape");
        h.assertFalse(SkillProgress.purchaseMaxCape(player), "Survival cannot buy an unearned Max cape");

        player.setGameMode(GameType.CREATIVE);
        // Each iteration drops to Survival and back, which shows the equip gate follows the
        // current mode rather than staying open once granted.
        for (SkillCapeCatalog.SkillCape cape : SkillCapeCatalog.CAPES) {
            // Catalog ids are resolved in the anotherscape namespace, so the cape must also be
            // registered as an item.
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                    "anotherscape", cape.itemId())));
            h.assertTrue(SkillCapeAccessEvents.isSkillCape(stack), "Registered cape " + cape.itemId());
            h.assertTrue(SkillCapeAccessEvents.canEquip(player, stack), "Creative can equip " + cape.itemId());
            player.setGameMode(GameType.SURVIVAL);
            h.assertFalse(SkillCapeAccessEvents.canEquip(player, stack), "Survival restores " + cape.itemId() + " gate");
            player.setGameMode(GameType.CREATIVE);
        }
        h.assertTrue(SkillProgress.purchaseSkillCape(player, "magic"), "Creative can buy skill capes");
        h.assertTrue(SkillProgress.purchaseMaxCape(player), "Creative can buy a Max cape");
        h.assertTrue(player.getInventory().contains(new ItemStack(OsrsGeneratedContent.MAX_CAPE.get())),
                "Successful Max cape purchase delivers the item");
        h.assertValueEqual(CoinPouchData.carried(player), 198_000L, "Purchases still charge their price");
        // Buying capes in Creative must leave the saved experience tag exactly as seeded.
        h.assertValueEqual(player.getPersistentData().getCompound("AnotherscapeSkillProgress"), saved,
                "Cape access does not grant earned XP or mastery rewards");
        player.setGameMode(GameType.SURVIVAL);
        h.assertFalse(SkillProgress.purchaseSkillCape(player, "magic"), "Skill cape purchase gate returns");
        h.assertFalse(SkillProgress.purchaseMaxCape(player), "Max cape purchase gate returns");
        h.succeed();
    }

    /**
     * A random UUID per call gives each test its own fresh fake player. Each skill gets the
     * experience threshold for level 20, and the progress tag is marked Initialized next to that
     * experience map.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "CreativeSkillTest"));
        player.setGameMode(GameType.SURVIVAL);
        CompoundTag xp = new CompoundTag();
        for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
            xp.putLong(skill.id(), SkillsBookData.experienceForLevel(20));
        }
        CompoundTag progress = new CompoundTag();
        progress.put("Experience", xp);
        progress.putBoolean("Initialized", true);
        player.getPersistentData().put("AnotherscapeSkillProgress", progress);
        return player;
    }
}
