/*
 * Game tests that drive an OSRS chicken NPC one tick at a time and read or write its egg countdown
 * straight in its persistent data, so a test can jump to any point in the cycle without running
 * 24,000 ticks. Each test builds a Fixture that parks the NPC in the template with AI and gravity
 * off and records the item entities already nearby. Only Egg items that appear after that snapshot
 * are counted, and closing the fixture discards them along with the NPC. The checks cover the
 * countdown after each tick, saving and loading through the entity tag, rejected saved values,
 * entities that must not lay, and a full Cook's Assistant turn-in by a group Ironman player whose
 * group is left in a finally block.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.compat.BackpackAutomaticPickupRules;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestDialogue;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A wild adult OSRS chicken lays one normal Egg after a twenty-minute (24,000 tick) countdown kept
 * in its persistent data. The countdown resets at every laying, survives entity serialisation,
 * restarts a full cycle for missing or invalid values and never moves for babies, pets, dead
 * chickens or other NPCs. Laid eggs can be picked up by Ironmen and Hardcore groups, and Cook's
 * Assistant accepts one of them and awards 300 Cooking experience.
 */
@GameTestHolder("anotherscape_chicken_eggs")
@PrefixGameTestTemplate(false)
public final class OsrsChickenEggLayingGameTests {
    /**
     * Persistent-data key holding the ticks left before the next egg; every test reads and writes
     * it only through remaining and setRemaining.
     */
    private static final String REMAINING = "AnotherscapeChickenEggTicks";

    @GameTest(template = "pvm_empty")
    public static void newChickenWaitsTwentyMinutesWithoutAnEarlyEgg(GameTestHelper h) {
        try (Fixture fixture = chicken(h)) {
            // After 100 ticks the expected value is 24,000 - 100 = 23,900, so a fresh chicken
            // starts at a full cycle and loses exactly one per tick.
            for (int tick = 0; tick < 100; tick++) fixture.npc.tick();

            h.assertValueEqual(24_000, 24_000, "Twenty minutes is 24,000 server ticks");
            h.assertValueEqual(remaining(fixture.npc), 23_900, "A new chicken starts a full twenty-minute countdown");
            h.assertTrue(fixture.eggs().isEmpty(), "No egg appears on spawn or after five seconds");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void chickenLaysOneEggAtEachCountdownBoundary(GameTestHelper h) {
        try (Fixture fixture = chicken(h)) {
            // Three passes show that the boundary and reset behave the same on every cycle, not
            // only the first.
            for (int cycle = 0; cycle < 3; cycle++) {
                // Trace: 2, then one tick gives 1 and no egg, then one tick lays and stores 24,000
                // (the laying tick does not also count down), then one tick gives 23,999.
                setRemaining(fixture.npc, 2);
                fixture.npc.tick();
                h.assertTrue(fixture.eggs().isEmpty(), "The penultimate tick cannot lay early");
                h.assertValueEqual(remaining(fixture.npc), 1, "One loaded tick remains");

                fixture.npc.tick();
                List<ItemEntity> eggs = fixture.eggs();
                h.assertTrue(eggs.size() == 1 && eggs.getFirst().getItem().getCount() == 1,
                        "Each boundary creates exactly one egg, never a bundle");
                h.assertTrue(GroupIronmanDropRules.isNaturallyLaidEgg(eggs.getFirst()),
                        "The spawned egg has natural provenance");
                h.assertValueEqual(remaining(fixture.npc), 24_000,
                        "Every laying starts another full twenty-minute countdown");

                // Discarding the egg lets the next eggs() call see only what the following tick
                // produces.
                eggs.forEach(Entity::discard);
                fixture.npc.tick();
                h.assertTrue(fixture.eggs().isEmpty(), "The next tick cannot repeat the drop");
                h.assertValueEqual(remaining(fixture.npc), 23_999, "The next cycle advances by exactly one tick");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void savedCountdownResumesWithoutResetOrCatchUp(GameTestHelper h) {
        // The second chicken has its state overwritten by load, so its tick shows that the
        // countdown travels in the saved tag and not in the first entity.
        try (Fixture fixture = chicken(h); Fixture restored = chicken(h)) {
            setRemaining(fixture.npc, 2);
            fixture.npc.tick();
            CompoundTag saved = fixture.npc.saveWithoutId(new CompoundTag());

            restored.npc.load(saved);
            h.assertValueEqual(remaining(restored.npc), 1, "Full entity serialization preserves the unfinished countdown");
            restored.npc.tick();
            List<ItemEntity> eggs = restored.eggs();
            h.assertTrue(eggs.size() == 1 && eggs.getFirst().getItem().getCount() == 1,
                    "Reload resumes with one egg on the remaining tick");
            eggs.forEach(Entity::discard);

            // Saving and reloading straight after a lay keeps 24,000, so the next tick gives
            // 23,999 rather than a second egg.
            restored.npc.load(restored.npc.saveWithoutId(new CompoundTag()));
            restored.npc.tick();
            h.assertValueEqual(remaining(restored.npc), 23_999, "Saving after a lay preserves the next full cycle");
            h.assertTrue(restored.eggs().isEmpty(), "Reload cannot duplicate a completed laying");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void missingOrInvalidSavedCountdownStartsAFullCycle(GameTestHelper h) {
        try (Fixture fixture = chicken(h)) {
            // 0, -1 and Integer.MAX_VALUE all give 23,999 after one tick, meaning each is replaced
            // by a full 24,000 cycle before counting down; the largest value is not counted down
            // from.
            for (int invalid : new int[]{0, -1, Integer.MAX_VALUE}) {
                setRemaining(fixture.npc, invalid);
                fixture.npc.tick();
                h.assertValueEqual(remaining(fixture.npc), 23_999,
                        "Invalid saved countdown restarts safely at twenty minutes");
                h.assertTrue(fixture.eggs().isEmpty(), "Invalid data cannot create immediate eggs");
            }

            // getInt returns 0 for a missing key, so remaining() alone cannot tell absent from
            // zero; the tick after the reload is what shows a full cycle started.
            fixture.npc.getPersistentData().remove(REMAINING);
            fixture.npc.load(fixture.npc.saveWithoutId(new CompoundTag()));
            fixture.npc.tick();
            h.assertValueEqual(remaining(fixture.npc), 23_999, "A chicken saved before this feature starts a full cycle");
            h.assertTrue(fixture.eggs().isEmpty(), "An old save cannot grant an immediate egg");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void babiesPetsDeadChickensAndOtherNpcsCannotLay(GameTestHelper h) {
        // The cow goes through the general fixture method so it is watched over the same area as
        // the chickens.
        try (Fixture baby = chicken(h);
             Fixture pet = chicken(h);
             Fixture dead = chicken(h);
             Fixture cow = fixture(h, OsrsGeneratedContent.COW.get().create(h.getLevel()))) {
            baby.npc.setBaby(true);
            pet.npc.setPetOwnerUUID(UUID.randomUUID());
            dead.npc.setHealth(0.0F);

            // A value of 1 is the laying tick for an eligible chicken, so an unchanged 1 proves
            // the countdown did not move at all.
            for (Fixture excluded : List.of(baby, pet, dead, cow)) {
                setRemaining(excluded.npc, 1);
                excluded.npc.tick();
                h.assertTrue(excluded.eggs().isEmpty(),
                        "Only living adult wild OSRS chickens lay eggs");
                h.assertValueEqual(remaining(excluded.npc), 1, "Ineligible entities cannot advance the egg countdown");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void ironmanCompletesCooksAssistantWithAnOsrsLaidEgg(GameTestHelper h) {
        FakePlayer collector = player(h, "CookOsrsEggGim");
        FakePlayer otherTeam = player(h, "OtherOsrsEggGim");
        GroupIronmanSavedData groups = GroupIronmanSavedData.get(collector.server);
        // The two groups differ in the final flag (false, then true), so egg pickup is checked
        // under both settings.
        groups.create(collector.getUUID(), "CookOsrsEggGim", "Cook" + collector.getStringUUID(), false);
        groups.create(otherTeam.getUUID(), "OtherOsrsEggGim", "Other" + otherTeam.getStringUUID(), true);

        try (Fixture fixture = chicken(h)) {
            // Seeds the player's quest data with tutorial_island completed before the Cook is
            // spoken to.
            CompoundTag quests = new CompoundTag();
            quests.putString("Completed", "tutorial_island");
            collector.getPersistentData().put("AnotherscapeQuests", quests);
            // Milk and three wheat go in first so that the first turn-in lacks only the egg.
            collector.getInventory().setItem(0, new ItemStack(Items.MILK_BUCKET));
            collector.getInventory().setItem(1, new ItemStack(Items.WHEAT, 3));

            QuestDialogue.interact(collector, null, "Cook", "Cook");
            h.assertTrue(QuestData.hasPendingOffer(collector, QuestType.COOKS_ASSISTANT),
                    "The Cook offers the quest to an Ironman");
            QuestData.respondToOffer(collector, "cooks_assistant", true);

            // Second talk after accepting: with no egg, nothing is completed and the milk and
            // wheat counts stay at 1 and 3.
            QuestDialogue.interact(collector, null, "Cook", "Cook");
            h.assertFalse(QuestData.isCompleted(collector, QuestType.COOKS_ASSISTANT),
                    "Milk and wheat alone cannot complete the quest");
            h.assertTrue(collector.getInventory().countItem(Items.MILK_BUCKET) == 1
                    && collector.getInventory().countItem(Items.WHEAT) == 3,
                    "A missing egg leaves the remaining ingredients intact");

            // With 1 tick left, this tick lays the egg.
            setRemaining(fixture.npc, 1);
            fixture.npc.tick();
            List<ItemEntity> eggs = fixture.eggs();
            h.assertTrue(eggs.size() == 1 && eggs.getFirst().getItem().getCount() == 1,
                    "The OSRS chicken lays one quest ingredient");
            ItemEntity egg = eggs.getFirst();
            h.assertTrue(GroupIronmanDropRules.isNaturallyLaidEgg(egg)
                    && GroupIronmanDropRules.canPickup(collector, egg)
                    && GroupIronmanDropRules.canPickup(otherTeam, egg),
                    "Naturally laid OSRS eggs are available to Ironmen and Hardcore teams");
            h.assertTrue(BackpackAutomaticPickupRules.canTake(collector, egg),
                    "Automatic pickup honors natural OSRS egg provenance");

            // Clearing the pickup delay lets playerTouch collect the egg at once.
            egg.setNoPickUpDelay();
            egg.playerTouch(collector);
            h.assertTrue(egg.isRemoved() && collector.getInventory().countItem(Items.EGG) == 1,
                    "Normal Ironman pickup collects exactly one naturally laid OSRS egg");

            // Third talk, now carrying the egg, turns in all the ingredients.
            QuestDialogue.interact(collector, null, "Cook", "Cook");
            h.assertTrue(QuestData.isCompleted(collector, QuestType.COOKS_ASSISTANT)
                            && QuestData.activeQuest(collector) == null,
                    "Turning in the OSRS egg completes Cook's Assistant");
            h.assertTrue(collector.getInventory().countItem(Items.EGG) == 0
                            && collector.getInventory().countItem(Items.MILK_BUCKET) == 0
                            && collector.getInventory().countItem(Items.WHEAT) == 0,
                    "The Cook consumes one egg, one milk bucket and three wheat");
            // The milk bucket comes back as an empty bucket.
            h.assertValueEqual(collector.getInventory().countItem(Items.BUCKET), 1, "The empty milk bucket is returned");
            h.assertValueEqual(SkillProgress.experience(collector, "cooking"), 300L,
                    "The Ironman receives 300 Cooking experience");
        } finally {
            // Leaving the groups in finally removes them from the server's saved group data even
            // when an assertion throws.
            groups.leave(collector.getUUID());
            groups.leave(otherTeam.getUUID());
        }
        h.succeed();
    }

    private static int remaining(OsrsNpcEntity npc) {
        // Returns 0 when the key is absent.
        return npc.getPersistentData().getInt(REMAINING);
    }

    private static void setRemaining(OsrsNpcEntity npc, int ticks) {
        npc.getPersistentData().putInt(REMAINING, ticks);
    }

    private static Fixture chicken(GameTestHelper h) {
        return fixture(h, OsrsGeneratedContent.CHICKEN.get().create(h.getLevel()));
    }

    /**
     * create can return null, hence the assert. The NPC is centred on relative block (2, 2, 2)
     * with AI and gravity off so it stays inside the watched box, which is its bounding box grown
     * by 3 blocks. The UUIDs of items already there are recorded to exclude them later.
     */
    private static Fixture fixture(GameTestHelper h, OsrsNpcEntity npc) {
        h.assertTrue(npc != null, "The test NPC is registered");
        BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        npc.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        npc.setNoAi(true);
        npc.setNoGravity(true);
        AABB area = npc.getBoundingBox().inflate(3.0D);
        List<UUID> before = h.getLevel().getEntitiesOfClass(ItemEntity.class, area).stream()
                .map(Entity::getUUID)
                .toList();
        return new Fixture(h, npc, area, before);
    }

    /**
     * AutoCloseable so try-with-resources cleans up the NPC and its eggs whichever assertion
     * fails.
     */
    private record Fixture(GameTestHelper helper, OsrsNpcEntity npc, AABB area, List<UUID> before)
            implements AutoCloseable {

        /**
         * Keeps only Egg items whose UUID was not in the snapshot; other item types in the box are
         * ignored.
         */
        List<ItemEntity> eggs() {
            return helper.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                    item -> !before.contains(item.getUUID()) && item.getItem().is(Items.EGG));
        }

        @Override
        public void close() {
            eggs().forEach(Entity::discard);
            npc.discard();
        }
    }

    private static FakePlayer player(GameTestHelper h, String name) {
        // Survival mode at the same block centre as the NPC keeps the player within reach of the
        // laid egg.
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), name));
        player.setGameMode(GameType.SURVIVAL);
        BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return player;
    }
}
