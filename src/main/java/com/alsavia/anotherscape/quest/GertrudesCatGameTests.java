/*
 * Drives Gertrude's Cat end to end on a fake survival player and checks inventory, objective, pet
 * and XP state after each step. readyToFeed seeds a completed tutorial, accepts Gertrude's offer
 * and pays Shilop, which leaves "feed_fluffs" as the current objective. fluffs tags a cat so the
 * registered Fluffs handler recognises it, and interact posts a real EntityInteract event on the
 * NeoForge bus for that handler to process. Each loop iteration builds its own player and cat and
 * discards them, along with any summoned pets, in a finally block so one variant cannot leak quest
 * state into the next.
 */
package com.alsavia.anotherscape.quest;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.pet.GertrudesCatCompanion;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing turned off, the "pvm_empty" template is looked up by that exact name
 * rather than with the class name put in front.
 */
@GameTestHolder("anotherscape_gertrudes_cat")
@PrefixGameTestTemplate(false)
public final class GertrudesCatGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void milkAndEitherRawFishCompleteTheQuestAndRewardOneKitten(final GameTestHelper h) {
        // Cod and salmon run through the identical flow, showing that either raw fish satisfies
        // the fish requirement.
        for (final Item fish : List.of(Items.COD, Items.SALMON)) {
            final TestPlayer player = readyToFeed(h);
            final Cat fluffs = fluffs(h);
            try {
                // Two fish go in one stack so that consuming exactly one leaves a count of 1,
                // which the later assertions check.
                player.getInventory().setItem(1, new ItemStack(Items.MILK_BUCKET));
                player.getInventory().setItem(2, new ItemStack(fish, 2));

                final PlayerInteractEvent.EntityInteract feed = interact(player, fluffs);
                // Cancellation is how the handler signals that it took over the interaction;
                // without it the default cat interaction would also run.
                h.assertTrue(feed.isCanceled(), "The registered Fluffs handler consumes the interaction");
                h.assertValueEqual(feed.getCancellationResult(), InteractionResult.SUCCESS,
                    "Feeding reports a successful interaction");
                h.assertValueEqual(QuestData.currentObjectiveId(player), "return_gertrude",
                    "Feeding Fluffs advances directly to Gertrude without a crate objective");
                h.assertValueEqual(player.getInventory().countItem(Items.MILK_BUCKET), 0, "One milk bucket is consumed");
                h.assertValueEqual(player.getInventory().countItem(fish), 1, "Exactly one raw fish is consumed");
                h.assertValueEqual(player.getInventory().countItem(Items.BUCKET), 1, "The empty milk bucket is returned");
                h.assertFalse(QuestData.isCompleted(player, QuestType.GERTRUDES_CAT),
                    "Gertrude still needs to hear that Fluffs was found");
                h.assertTrue(BossPetItem.findOwnedPets(player).isEmpty(), "Feeding does not prematurely award a kitten");
                // A second feed after the objective has moved on must be a no-op, so the fish
                // count stays 1 and the bucket count stays 1.
                interact(player, fluffs);
                h.assertValueEqual(player.getInventory().countItem(fish), 1, "Repeated feeding does not consume more fish");
                h.assertValueEqual(player.getInventory().countItem(Items.BUCKET), 1, "Repeated feeding does not duplicate the bucket");

                // Completion happens only on this talk, not on feeding, so the kitten and rewards
                // are checked only after it.
                talk(player, "Gertrude");
                h.assertTrue(QuestData.isCompleted(player, QuestType.GERTRUDES_CAT), "Returning to Gertrude completes the quest");
                h.assertTrue(QuestData.activeQuest(player) == null, "Completion clears the active quest");
                final List<OsrsNpcEntity> pets = BossPetItem.findOwnedPets(player);
                h.assertValueEqual(pets.size(), 1, "Gertrude summons one kitten");
                final OsrsNpcEntity kitten = pets.getFirst();
                h.assertTrue(GertrudesCatCompanion.isGertrudesCat(kitten), "The awarded companion is Gertrude's kitten");
                // The reward arrives as a summoned entity, so the item count must stay 0 until the
                // kitten is picked up.
                h.assertValueEqual(player.getInventory().countItem(OsrsGeneratedContent.GERTRUDES_KITTEN_PET_ITEM.get()), 0,
                    "Summoning does not also grant a duplicate kitten item");
                assertCompletionRewards(h, player);

                // Talking again, re-accepting and recording the final objective after completion
                // must all leave the owned-pet list equal to exactly the original kitten entity.
                talk(player, "Gertrude");
                QuestData.respondToOffer(player, "gertrudes_cat", true);
                QuestData.record(player, "return_gertrude", 1);
                h.assertValueEqual(BossPetItem.findOwnedPets(player), List.of(kitten),
                    "Repeated dialogue and progress preserve the original single kitten");

                // Picking up turns the summoned kitten into an item; the next talk must not treat
                // the now-empty pet list as a reason to summon a replacement.
                h.assertTrue(BossPetItem.pickUpPet(player, kitten), "The kitten reward can be picked up");
                talk(player, "Gertrude");
                h.assertTrue(BossPetItem.findOwnedPets(player).isEmpty(),
                    "Returning after picking up the kitten cannot summon another");
                h.assertValueEqual(player.getInventory().countItem(OsrsGeneratedContent.GERTRUDES_KITTEN_PET_ITEM.get()), 1,
                    "The completed quest grants exactly one recoverable kitten item");
                // Rechecking after the extra talks shows cake, stew and XP were not granted a
                // second time.
                assertCompletionRewards(h, player);
            } finally {
                // Pets are discarded before the player, while ownership lookup through the player
                // still finds them.
                BossPetItem.findOwnedPets(player).forEach(OsrsNpcEntity::discard);
                fluffs.discard();
                player.discard();
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void missingMilkOrFishDoesNotConsumePartialSupplies(final GameTestHelper h) {
        // Each case supplies just one ingredient: milk without fish, or one fish type without
        // milk.
        for (final Item supply : List.of(Items.MILK_BUCKET, Items.COD, Items.SALMON)) {
            final TestPlayer player = readyToFeed(h);
            final Cat fluffs = fluffs(h);
            try {
                player.getInventory().setItem(1, new ItemStack(supply));
                final PlayerInteractEvent.EntityInteract feed = interact(player, fluffs);
                h.assertTrue(feed.isCanceled(), "Fluffs handles the missing-supply interaction");
                h.assertValueEqual(QuestData.currentObjectiveId(player), "feed_fluffs",
                    "Missing either milk or fish keeps the feeding objective active");
                // The held ingredient must stay at 1, so the handler checks for both items before
                // taking either.
                h.assertValueEqual(player.getInventory().countItem(supply), 1,
                    "The supplied ingredient is not partially consumed");
                h.assertValueEqual(player.getInventory().countItem(Items.BUCKET), 0,
                    "An unsuccessful feeding cannot create an empty bucket");
                talk(player, "Gertrude");
                h.assertFalse(QuestData.isCompleted(player, QuestType.GERTRUDES_CAT),
                    "Returning before feeding cannot complete the quest");
                h.assertTrue(BossPetItem.findOwnedPets(player).isEmpty(), "Returning before feeding cannot award a kitten");
                // Zero cooking XP confirms the completion reward did not fire at all.
                h.assertValueEqual(SkillProgress.experience(player, "cooking"), 0L,
                    "Incomplete feeding cannot grant completion XP");
            } finally {
                BossPetItem.findOwnedPets(player).forEach(OsrsNpcEntity::discard);
                fluffs.discard();
                player.discard();
            }
        }
        h.succeed();
    }

    /**
     * Returns a player parked at the feeding step, with the offer, acceptance and Shilop payment
     * already asserted along the way.
     */
    private static TestPlayer readyToFeed(final GameTestHelper h) {
        final TestPlayer player = new TestPlayer(h.getLevel());
        final BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        // absolutePos turns the structure-relative (2, 2, 2) into world coordinates, and the +0.5
        // offsets centre the player on that block.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        final CompoundTag quests = new CompoundTag();
        quests.putString("Completed", "tutorial_island");
        // The persistent "AnotherscapeQuests" tag is seeded directly so Gertrude's tutorial
        // prerequisite is met without playing the tutorial.
        player.getPersistentData().put("AnotherscapeQuests", quests);
        talk(player, "Gertrude");
        h.assertTrue(QuestData.hasPendingOffer(player, QuestType.GERTRUDES_CAT),
            "Gertrude offers the quest after Tutorial Island");
        QuestData.respondToOffer(player, "gertrudes_cat", true);
        h.assertValueEqual(QuestData.currentObjectiveId(player), "talk_shilop", "Accepting the quest begins Shilop's clue");
        // Exactly 100 coins are added, so Shilop's fee brings the carried total to 0, which proves
        // he charged the full amount.
        CoinPouchData.addCarried(player, 100L);
        talk(player, "Shilop");
        h.assertValueEqual(CoinPouchData.carried(player), 0L, "Shilop receives his hundred coins");
        h.assertValueEqual(QuestData.currentObjectiveId(player), "feed_fluffs", "Shilop's clue starts the feeding objective");
        return player;
    }

    /**
     * The cat is created but never added to the level here; the posted event only needs the entity
     * reference and its persistent flag.
     */
    private static Cat fluffs(final GameTestHelper h) {
        final Cat cat = EntityType.CAT.create(h.getLevel());
        h.assertTrue(cat != null, "The Fluffs interaction target is created");
        // This persistent boolean is what marks the cat as Fluffs for the interaction handler.
        cat.getPersistentData().putBoolean("AnotherScapeGertrudesFluffs", true);
        return cat;
    }

    /**
     * The event is built and posted directly and then returned, so callers can inspect
     * cancellation and its result.
     */
    private static PlayerInteractEvent.EntityInteract interact(final TestPlayer player, final Cat cat) {
        final PlayerInteractEvent.EntityInteract event =
            new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, cat);
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    private static void talk(final TestPlayer player, final String name) {
        // The same name is passed for both name arguments, so each NPC is addressed purely by its
        // display name.
        QuestDialogue.interact(player, null, name, name);
    }

    /**
     * Expects one cake, one rabbit stew and 1,525 cooking XP; calling it again after later steps
     * proves none of these were doubled.
     */
    private static void assertCompletionRewards(final GameTestHelper h, final TestPlayer player) {
        h.assertValueEqual(player.getInventory().countItem(Items.CAKE), 1, "Cake is awarded once");
        h.assertValueEqual(player.getInventory().countItem(Items.RABBIT_STEW), 1, "Stew is awarded once");
        h.assertValueEqual(SkillProgress.experience(player, "cooking"), 1_525L,
            "Cooking XP is awarded once");
    }

    /**
     * Survival mode is set explicitly so item consumption and rewards follow normal survival
     * inventory handling, and a random UUID gives every instance its own profile.
     */
    private static final class TestPlayer extends FakePlayer {
        TestPlayer(final ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "GertrudeTest"));
            setGameMode(GameType.SURVIVAL);
        }
    }
}
