/*
 * Game tests for the giant clam and clue turtle: how their rewards are handed out, and their size
 * and spawn settings. Each test builds NPCs from the generated entity types and fake survival
 * players, calls mobInteract directly, and checks inventory contents and the persistent-data key
 * that stores the tick of the next reward. Every NPC is discarded in a finally block, so a failed
 * assertion does not leave it in the level. verifySize checks the entity-type height, the model
 * render height and the animated bounding box against one target height, in both placement modes.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.SurplusSellPrices;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.ClueScrollItem;
import com.alsavia.anotherscape.magic.HighAlchemyValues;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the class prefix turned off, each test uses the template name exactly as written
 * ("pvm_empty").
 */
@GameTestHolder("anotherscape_aquatic_spawns")
@PrefixGameTestTemplate(false)
public final class AquaticEncounterGameTests {
    @GameTest(template = "pvm_empty")
    public static void clamRewardCooldownIsSharedAndSurvivesReload(final GameTestHelper test) {
        final OsrsNpcEntity clam = OsrsGeneratedContent.GIANT_CLAM.get().create(test.getLevel());
        // A second, blank clam that later loads the first clam's saved NBT, to show that the
        // cooldown is stored on the entity.
        final OsrsNpcEntity restored = OsrsGeneratedContent.GIANT_CLAM.get().create(test.getLevel());
        final FakePlayer player = player(test);
        // A second player, to show that the cooldown belongs to the creature and not to whoever
        // clicked.
        final FakePlayer visitor = player(test);
        try {
            // interact returns CONSUME for any hand other than the main hand before it reaches the
            // reward code, so nothing is granted here.
            clam.mobInteract(player, InteractionHand.OFF_HAND);
            test.assertValueEqual(player.getInventory().countItem(ModItems.SEA_PEARL.get()), 0,
                    "Offhand cannot claim a reward");

            clam.mobInteract(player, InteractionHand.MAIN_HAND);
            test.assertValueEqual(player.getInventory().countItem(ModItems.SEA_PEARL.get()), 1,
                    "A living clam gives one pearl without being killed");
            test.assertTrue(clam.isAlive(), "Collecting a pearl leaves the clam alive");
            // The expected value uses overworld game time because interact reads its clock from
            // the server's overworld, not from the test level.
            final long now = test.getLevel().getServer().overworld().getGameTime();
            // REWARD_COOLDOWN_TICKS is 20 * 60 * 30 = 36000 ticks, so the stored value is now +
            // 36000.
            test.assertValueEqual(clam.getPersistentData().getLong(AquaticEncounterInteraction.NEXT_REWARD),
                    now + AquaticEncounterInteraction.REWARD_COOLDOWN_TICKS,
                    "Reward cooldown is thirty minutes");

            clam.mobInteract(player, InteractionHand.MAIN_HAND);
            clam.mobInteract(visitor, InteractionHand.MAIN_HAND);
            test.assertValueEqual(player.getInventory().countItem(ModItems.SEA_PEARL.get()), 1,
                    "Repeat clicks cannot farm pearls");
            test.assertValueEqual(visitor.getInventory().countItem(ModItems.SEA_PEARL.get()), 0,
                    "All players share a creature's cooldown");

            // saveWithoutId writes the persistent data, and load reads it into the blank clam, so
            // NEXT_REWARD carries over.
            restored.load(clam.saveWithoutId(new CompoundTag()));
            restored.mobInteract(visitor, InteractionHand.MAIN_HAND);
            test.assertValueEqual(visitor.getInventory().countItem(ModItems.SEA_PEARL.get()), 0,
                    "Entity save/load does not reset its cooldown");

            // Setting the ready tick to the current tick makes ready - now equal 0, and interact
            // only blocks while that difference is greater than 0.
            restored.getPersistentData().putLong(AquaticEncounterInteraction.NEXT_REWARD, now);
            restored.mobInteract(visitor, InteractionHand.MAIN_HAND);
            test.assertValueEqual(visitor.getInventory().countItem(ModItems.SEA_PEARL.get()), 1,
                    "The next reward becomes available at the cooldown boundary");

            final ItemStack pearl = new ItemStack(ModItems.SEA_PEARL.get());
            test.assertValueEqual(SurplusSellPrices.unitPrice(pearl), 250L,
                    "Pearls sell for 250 coins");
            test.assertValueEqual(HighAlchemyValues.value(pearl), 5000L,
                    "Pearls have an alchemy use");
        } finally {
            clam.discard();
            restored.discard();
        }
        test.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void turtleGivesOneUsableTieredClue(final GameTestHelper test) {
        final OsrsNpcEntity turtle = OsrsGeneratedContent.CLUE_TURTLE.get().create(test.getLevel());
        final FakePlayer player = player(test);
        try {
            turtle.mobInteract(player, InteractionHand.MAIN_HAND);
            // The fake player starts with an empty inventory, so the single reward lands in slot
            // 0.
            final ItemStack reward = player.getInventory().getItem(0);
            // The tier is rolled at random, so any of the three clue tiers is accepted.
            test.assertTrue(reward.getItem() instanceof ClueScrollItem
                    && (reward.is(ModItems.CLUE_SCROLL_EASY.get())
                    || reward.is(ModItems.CLUE_SCROLL_MEDIUM.get())
                    || reward.is(ModItems.CLUE_SCROLL_HARD.get())),
                    "The turtle grants a real easy, medium, or hard clue scroll");

            turtle.mobInteract(player, InteractionHand.MAIN_HAND);
            turtle.mobInteract(player, InteractionHand.OFF_HAND);
            // This counts only the first reward's item; the slot 1 check below catches a scroll of
            // a different tier.
            test.assertValueEqual(player.getInventory().countItem(reward.getItem()), 1,
                    "Repeat interactions give no extra scrolls");
            test.assertTrue(player.getInventory().getItem(1).isEmpty(),
                    "No second tier was awarded either");
            test.assertTrue(turtle.isAlive(), "Retrieving a clue leaves the turtle alive");
        } finally {
            turtle.discard();
        }
        test.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void fullInventoryAndSpectatorsDoNotConsumeReward(final GameTestHelper test) {
        final List<EntityType<OsrsNpcEntity>> types = List.of(
                OsrsGeneratedContent.GIANT_CLAM.get(),
                OsrsGeneratedContent.CLUE_TURTLE.get());
        for (final EntityType<OsrsNpcEntity> type : types) {
            final OsrsNpcEntity npc = type.create(test.getLevel());
            final FakePlayer player = player(test);
            try {
                // Spectators are rejected with FAIL before any reward is created, so the inventory
                // stays empty.
                player.setGameMode(GameType.SPECTATOR);
                npc.mobInteract(player, InteractionHand.MAIN_HAND);
                test.assertTrue(player.getInventory().isEmpty(),
                        "Spectators cannot collect treasure");

                player.setGameMode(GameType.SURVIVAL);
                // getContainerSize covers every player slot, so the stone fills all of them and
                // Inventory.add has nowhere to put the reward.
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                }
                npc.mobInteract(player, InteractionHand.MAIN_HAND);
                // The cooldown is written only after a successful add, so a rejected reward leaves
                // no NEXT_REWARD key.
                test.assertFalse(npc.getPersistentData().contains(
                        AquaticEncounterInteraction.NEXT_REWARD),
                        "A full inventory does not start the cooldown");

                // Freeing one slot is enough, because no cooldown was started.
                player.getInventory().setItem(0, ItemStack.EMPTY);
                npc.mobInteract(player, InteractionHand.MAIN_HAND);
                test.assertTrue(!player.getInventory().getItem(0).isEmpty()
                        && !player.getInventory().getItem(0).is(Items.STONE),
                        "Making space lets the same player immediately retry");
            } finally {
                npc.discard();
            }
        }
        test.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void encountersStaySmallAndRareInBothWorlds(final GameTestHelper test) {
        verifySize(test, OsrsGeneratedContent.GIANT_CLAM.get(), 0.8F);
        verifySize(test, OsrsGeneratedContent.CLUE_TURTLE.get(), 0.6F);
        test.succeed();
    }

    private static void verifySize(final GameTestHelper test,
                                   final EntityType<OsrsNpcEntity> type,
                                   final float height) {
        final ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        test.assertValueEqual(OsrsGeneratedContent.naturalSpawnChanceDenominator(key), 64,
                "Natural and supplemental spawns share the rare encounter setting");
        test.assertTrue(OsrsGeneratedContent.naturalAquaticSpawnTypes().contains(type),
                "Encounter still spawns in water");
        test.assertTrue(Math.abs(type.getDimensions().height() - height) < 0.001,
                "Physical movement body matches the reduced height");

        final OsrsNpcEntity npc = type.create(test.getLevel());
        try {
            final NpcModelBounds.Model model = NpcModelBounds.model(NpcModelVisuals.meshAssetName(npc));
            test.assertTrue(model != null, "Size checks require the real exported animation bounds");
            // Both placement modes must produce the same physical height.
            for (final boolean map : List.of(false, true)) {
                npc.setOsrsMapPlacement(map);
                // The model's render height times the visual scale must equal the target height,
                // for example 0.8 for the clam, within 0.001.
                test.assertTrue(Math.abs(NpcModelVisuals.scale(npc, model.renderHeight())
                        * model.renderHeight() - height) < 0.001,
                        "The authored render height is correct, map=" + map);
                // Samples ticks 0, 4, ..., 100 (26 frames), so the bounds are checked across the
                // animation and not just at rest.
                for (int tick = 0; tick <= 100; tick += 4) {
                    npc.tickCount = tick;
                    final AABB box = NpcModelBounds.forEntity(npc, npc.getBoundingBox());
                    // The animated box height must stay between 75% of the target and the target
                    // plus 0.01; for the turtle that is 0.45 to 0.61.
                    test.assertTrue(box.getYsize() >= height * 0.75
                            && box.getYsize() <= height + 1.0E-2,
                            "Animation keeps the reduced interaction height, map=" + map + ": " + box);
                    test.assertTrue(box.getXsize() < 1.1 && box.getZsize() < 1.1,
                            "The entire creature fits roughly one block across");
                    // The box may dip at most 0.03 below the entity's feet.
                    test.assertTrue(box.minY >= npc.getY() - 0.03,
                            "The reduced model stays above its spawn floor");
                }
            }
        } finally {
            npc.discard();
        }
    }

    /**
     * Each fake player gets a random UUID, so two players made in one test count as separate
     * players.
     */
    private static FakePlayer player(final GameTestHelper test) {
        final FakePlayer player = new FakePlayer(test.getLevel(),
                new GameProfile(UUID.randomUUID(), "OceanTreasure"));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }
}
