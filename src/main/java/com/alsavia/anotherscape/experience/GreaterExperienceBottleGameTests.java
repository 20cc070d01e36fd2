/*
 * Game tests for the greater experience bottle, each run against a fresh survival-mode fake player
 * built by the helper at the bottom. The first test sweeps many starting levels, bar fractions and
 * both hands, and checks that every use adds exactly four levels, keeps the bar fraction, consumes
 * one bottle and keeps the point total consistent. The second checks that sneaking does not divert
 * the bottle into Prayer bone handling or stored-XP handling, and that levels gained from it can
 * still be banked into a glass bottle afterwards. The third checks that creative use keeps the
 * bottle and that a use which would overflow the level integer fails without changing anything.
 */
package com.alsavia.anotherscape.experience;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_experience_bottles")
@PrefixGameTestTemplate(false)
public final class GreaterExperienceBottleGameTests {
    @GameTest(template = "pvm_empty")
    public static void everyUseAddsFourLevelsAndPreservesBarProgress(GameTestHelper h) {
        final var player = player(h);
        // The levels straddle 15/16 and 30/31, where vanilla's experience cost per level changes,
        // and include large values, so a level gain that was computed from points would show up as
        // a wrong count.
        for (int level : new int[]{0, 1, 10, 15, 29, 30, 31, 100, 1_000}) {
            for (float progress : new float[]{0f, 0.5f, 0.95f}) {
                player.setExperienceLevels(level);
                player.experienceProgress = progress;
                for (final var hand : InteractionHand.values()) {
                    // The level is reset for each hand because the previous hand's use already
                    // added four; without the reset the second hand would start at level + 4 and
                    // fail the "level + 4" check.
                    player.setExperienceLevels(level);
                    // Two bottles are given so that a single consumption leaves exactly one, which
                    // the count check relies on.
                    player.setItemInHand(hand,
                            new ItemStack(ModItems.GREATER_EXPERIENCE_BOTTLE.get(), 2));

                    final var result = player.getItemInHand(hand)
                            .use(h.getLevel(), player, hand);
                    h.assertTrue(result.getResult().consumesAction(),
                            "Bottle use succeeds");
                    h.assertValueEqual(player.experienceLevel, level + 4,
                            "Exactly four levels at level " + level);
                    // Exact float equality is intended: the bar fraction must be left untouched,
                    // not recomputed from points, so even a rounding change fails the test.
                    h.assertTrue(player.experienceProgress == progress,
                            "Fractional bar progress is preserved");
                    h.assertValueEqual(player.getItemInHand(hand).getCount(), 1,
                            "One bottle is consumed");
                    // After the jump, the player's stored point total must match what
                    // ExperienceBottleStorage.currentExperience reports for the same player.
                    h.assertValueEqual(player.totalExperience,
                            ExperienceBottleStorage.currentExperience(player),
                            "Point counter remains consistent with the new level");
                }
            }
        }

        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void greaterBottleCannotBeBuriedOrConfusedWithStoredXp(GameTestHelper h) {
        final var player = player(h);
        // Sneaking is enabled because sneak right-click is the gesture other handlers react to,
        // and this test checks that none of them claims the greater bottle.
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.GREATER_EXPERIENCE_BOTTLE.get()));

        final long before = SkillProgress.experience(player, "prayer");
        // The right-click is posted on the event bus directly so that every registered
        // RightClickItem handler sees it. A cancel would mean some handler took over the bottle.
        final var right = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(right);
        h.assertFalse(right.isCanceled(), "Sneak use reaches the greater bottle's own behavior");
        h.assertFalse(PrayerData.offerBonesAtAltar(player, BlockPos.ZERO,
                InteractionHand.MAIN_HAND), "Altar cannot consume greater bottles");

        h.assertValueEqual(ExperienceBottleStorage.storedExperience(player.getMainHandItem()), 0,
                "Greater bottle is a separate item from point storage");
        // The fake player starts at level 0, so a successful use leaves exactly level 4.
        player.getMainHandItem().use(h.getLevel(), player, InteractionHand.MAIN_HAND);
        h.assertValueEqual(player.experienceLevel, 4,
                "Sneaking still grants four Minecraft levels");
        h.assertTrue(player.getMainHandItem().isEmpty(), "Last bottle is consumed");
        h.assertValueEqual(SkillProgress.experience(player, "prayer"), before,
                "No Prayer XP awarded");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        // Banking into a glass bottle takes one level here, so the four levels just gained drop to
        // three.
        h.assertValueEqual(player.experienceLevel, 3,
                "Newly gained levels can be banked normally");
        h.assertTrue(ExperienceBottleStorage.storedExperience(player.getMainHandItem()) > 0,
                "Banking creates a normal stored XP bottle");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void creativeUseAndLevelOverflowFollowItemRules(GameTestHelper h) {
        final var player = player(h);
        player.setGameMode(GameType.CREATIVE);
        player.setExperienceLevels(100);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.GREATER_EXPERIENCE_BOTTLE.get()));
        // The player starts at level 100 with one bottle, so a successful creative use gives 104
        // and leaves the count at 1.
        player.getMainHandItem().use(h.getLevel(), player, InteractionHand.MAIN_HAND);
        h.assertValueEqual(player.experienceLevel, 104,
                "Creative user also receives four levels");
        h.assertValueEqual(player.getMainHandItem().getCount(), 1,
                "Creative retains consumables");

        player.setGameMode(GameType.SURVIVAL);
        // MAX_VALUE - 3 plus four would wrap past Integer.MAX_VALUE, so the use has to be refused.
        // The bottle still in hand is the one the creative use kept, which is why its count is
        // expected to stay 1.
        player.setExperienceLevels(Integer.MAX_VALUE - 3);
        final var result = player.getMainHandItem().use(h.getLevel(), player,
                InteractionHand.MAIN_HAND);
        h.assertFalse(result.getResult().consumesAction(),
                "Cannot overflow Minecraft's level integer");
        h.assertValueEqual(player.experienceLevel, Integer.MAX_VALUE - 3,
                "Overflow does not reset levels");
        h.assertValueEqual(player.getMainHandItem().getCount(), 1,
                "Failed use does not consume the bottle");
        h.succeed();
    }

    /**
     * Each call builds a fake player with a random profile UUID so tests do not share identity.
     * Survival mode is set so that item consumption applies unless a test switches it.
     */
    private static FakePlayer player(GameTestHelper h) {
        final var player = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "GreaterBottle"));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }
}
