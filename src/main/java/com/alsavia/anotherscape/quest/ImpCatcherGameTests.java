/*
 * Exercises Imp Catcher through Wizard Mizgog's dialogue, where each talk after acceptance
 * attempts a bead hand-in. The tests cover four cases: all four colours are required, rewards are
 * given once, a full inventory pushes the amulet into drops while coins and XP still arrive, and
 * progress is rejected before the tutorial or introduction. readyPlayer seeds a completed
 * tutorial. TestPlayer records dropped stacks instead of spawning item entities, so an overflowed
 * reward can be counted.
 */
package com.alsavia.anotherscape.quest;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * With template prefixing off, "pvm_empty" resolves by that exact name under the "anotherscape"
 * namespace.
 */
@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class ImpCatcherGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void requiresEveryColourAndRewardsOnlyOnce(final GameTestHelper h) {
        final TestPlayer player = readyPlayer(h);
        QuestDialogue.interact(player, null, "Wizard Mizgog", "Wizard Mizgog");
        h.assertTrue(QuestData.hasPendingOffer(player, QuestType.IMP_CATCHER), "Mizgog offers the quest");
        h.assertTrue(QuestData.activeQuest(player) == null, "Offering does not accept the quest");
        QuestData.respondToOffer(player, "imp_catcher", true);
        h.assertTrue("deliver_imp_beads".equals(QuestData.currentObjectiveId(player)),
            "Acceptance begins the bead hunt");

        // Two of each colour are given, so taking one set leaves 1 of each; yellow is deliberately
        // missing here.
        player.getInventory().setItem(0, new ItemStack(ModItems.BLACK_BEAD.get(), 2));
        player.getInventory().setItem(1, new ItemStack(ModItems.RED_BEAD.get(), 2));
        player.getInventory().setItem(2, new ItemStack(ModItems.WHITE_BEAD.get(), 2));
        // Handing in three colours must fail without consuming anything, even though red is
        // present in surplus.
        turnIn(player);
        h.assertValueEqual(player.getInventory().countItem(ModItems.BLACK_BEAD.get()), 2, "An incomplete set is not partially consumed");
        h.assertValueEqual(player.getInventory().countItem(ModItems.RED_BEAD.get()), 2, "Extra red beads cannot replace yellow");
        h.assertValueEqual(player.getInventory().countItem(ModItems.WHITE_BEAD.get()), 2, "White beads preserved");
        assertRewards(h, player, 0);

        // Adding yellow completes the set, so this talk should consume one of each colour and
        // grant rewards.
        player.getInventory().setItem(3, new ItemStack(ModItems.YELLOW_BEAD.get(), 2));
        turnIn(player);
        h.assertTrue(QuestData.isCompleted(player, QuestType.IMP_CATCHER), "The full set completes the quest");
        h.assertTrue(QuestData.activeQuest(player) == null, "Completion clears the active quest");
        for (final DeferredItem<Item> bead : List.of(
            ModItems.BLACK_BEAD, ModItems.RED_BEAD, ModItems.WHITE_BEAD, ModItems.YELLOW_BEAD)) {
            h.assertValueEqual(player.getInventory().countItem(bead.get()), 1, "Exactly one bead of each colour is taken");
        }
        assertRewards(h, player, 1);

        // Talking, re-accepting and recording the hand-in objective after completion must keep
        // rewards at one completion and leave the remaining beads untouched.
        turnIn(player);
        QuestData.respondToOffer(player, "imp_catcher", true);
        QuestData.record(player, "deliver_imp_beads", 1);
        assertRewards(h, player, 1);
        h.assertValueEqual(player.getInventory().countItem(ModItems.YELLOW_BEAD.get()), 1,
            "Repeated dialogue does not consume another bead set");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void fullInventoryDropsAmuletWithoutLosingReward(final GameTestHelper h) {
        final TestPlayer player = readyPlayer(h);
        QuestDialogue.interact(player, null, "Wizard Mizgog", "Wizard Mizgog");
        QuestData.respondToOffer(player, "imp_catcher", true);
        // Slots 0 to 35 cover the player's main inventory including the hotbar; full cobblestone
        // stacks leave no room for the amulet.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        // Bead stacks of 2 drop to 1 after the hand-in, so their slots stay occupied and still
        // offer no space.
        player.getInventory().setItem(0, new ItemStack(ModItems.BLACK_BEAD.get(), 2));
        player.getInventory().setItem(1, new ItemStack(ModItems.RED_BEAD.get(), 2));
        player.getInventory().setItem(2, new ItemStack(ModItems.WHITE_BEAD.get(), 2));
        player.getInventory().setItem(3, new ItemStack(ModItems.YELLOW_BEAD.get(), 2));

        turnIn(player);
        h.assertValueEqual(player.getInventory().countItem(OsrsGeneratedContent.AMULET_OF_ACCURACY.get()), 0,
            "No room remains in the inventory");
        // The amulet count is summed across every recorded drop, so one stack of 1 or several
        // partial stacks both total 1.
        h.assertValueEqual(
            player.drops.stream()
                .filter(stack -> stack.is(OsrsGeneratedContent.AMULET_OF_ACCURACY.get()))
                .mapToInt(ItemStack::getCount)
                .sum(),
            1,
            "The amulet is dropped safely when the inventory is full");
        // Coins go to the pouch and XP to the skill, so a full inventory must not block either.
        h.assertValueEqual(CoinPouchData.carried(player), 500L, "Full inventory still receives coins");
        h.assertValueEqual(SkillProgress.experience(player, "magic"), 5_000L,
            "Full inventory still receives XP");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void cannotSkipTutorialOrMizgogIntroduction(final GameTestHelper h) {
        // No quest tag is seeded, so this player has not completed the tutorial.
        final TestPlayer player = new TestPlayer(h.getLevel());
        turnIn(player);
        h.assertTrue(!QuestData.hasPendingOffer(player, QuestType.IMP_CATCHER), "Tutorial is required");

        // The state is forged with imp_catcher marked active but no objective progress, so the
        // quest starts at its first objective.
        final CompoundTag state = new CompoundTag();
        state.putString("Completed", "tutorial_island");
        state.putString("Active", "imp_catcher");
        player.getPersistentData().put("AnotherscapeQuests", state);
        // Recording the hand-in objective while "talk_mizgog" is current must be ignored rather
        // than skipping ahead.
        QuestData.record(player, "deliver_imp_beads", 1);
        h.assertTrue("talk_mizgog".equals(QuestData.currentObjectiveId(player)),
            "Hand-in cannot skip the introduction");
        h.assertTrue(!QuestData.isCompleted(player, QuestType.IMP_CATCHER), "Out-of-order progress is ignored");
        assertRewards(h, player, 0);
        h.succeed();
    }

    private static TestPlayer readyPlayer(final GameTestHelper h) {
        final TestPlayer player = new TestPlayer(h.getLevel());
        final CompoundTag state = new CompoundTag();
        state.putString("Completed", "tutorial_island");
        player.getPersistentData().put("AnotherscapeQuests", state);
        return player;
    }

    private static void turnIn(final TestPlayer player) {
        QuestDialogue.interact(player, null, "Wizard Mizgog", "Wizard Mizgog");
    }

    /**
     * Rewards scale with completions: 0 expects nothing, and 1 expects 500 coins, 5,000 magic XP
     * and one amulet.
     */
    private static void assertRewards(final GameTestHelper h, final TestPlayer player, final int completions) {
        h.assertValueEqual(CoinPouchData.carried(player), 500L * completions, "Coins awarded once");
        h.assertValueEqual(SkillProgress.experience(player, "magic"), 5_000L * completions, "Magic XP awarded once");
        h.assertValueEqual(player.getInventory().countItem(OsrsGeneratedContent.AMULET_OF_ACCURACY.get()), completions, "Amulet awarded once");
    }

    private static final class TestPlayer extends FakePlayer {
        /**
         * Holds copies of every non-empty stack passed to drop, in the order they were dropped.
         */
        final List<ItemStack> drops = new ArrayList<>();

        TestPlayer(final ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "ImpCatcherTest"));
            setGameMode(GameType.SURVIVAL);
        }

        @Override
        public ItemEntity drop(final ItemStack stack, final boolean random, final boolean retainOwnership) {
            if (!stack.isEmpty()) {
                drops.add(stack.copy());
            }
            return null;
        }
    }
}
