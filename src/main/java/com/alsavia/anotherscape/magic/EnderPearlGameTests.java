/*
 * Drives the Ender Pearl spell through CombatSpellCasting with a fake player, then checks the
 * spawned ThrownEnderpearl entities, rune counts, Magic XP, item cooldowns and the escape-crystal
 * lock. Each test builds a Fixture, which places the player facing +X, fills slot 0 with ten Law
 * runes and slot 1 with ten Air runes, and writes Magic 67 plus the selected spell and Standard
 * book straight into the player's persistent skill tag. Tests then change that state between
 * casts: level, book, stack counts, the tele-block tag and cooldowns. Closing the Fixture removes
 * its pearls and player before helper.succeed() runs.
 */
package com.alsavia.anotherscape.magic;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.escape.EscapeCrystalEvents;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix flag off, template names such as "pvm_empty" are looked up as written, not
 * prefixed with the class name.
 */
@GameTestHolder("anotherscape_ender_pearl")
@PrefixGameTestTemplate(false)
public final class EnderPearlGameTests {
    /**
     * Normal Magic combines Law and Air for Ender Pearl; the projectile is
     * created without consuming a Minecraft pearl and uses the shared cooldown.
     */
    @GameTest(template = "pvm_empty")
    public static void launchesOwnedPearlConsumesRunesAndLocksRepeatCasts(GameTestHelper helper) {
        // try-with-resources runs Fixture.close even when an assertion throws, so a failing test
        // leaves no pearl or fake player behind.
        try (Fixture fixture = new Fixture(helper)) {
            // The XP is sampled first because the assertion below checks the gain from one cast,
            // not the total.
            long magicXpBeforeCast = SkillProgress.experience(fixture.player, "magic");

            helper.assertTrue(SkillProgress.selectCombatSpell(fixture.player, CombatSpell.ENDER_PEARL),
                    "Selectable at 67 Magic");
            helper.assertTrue(fixture.cast(), "Launch succeeds at 67 Magic");

            // pearls() counts only pearls owned by this player within ten blocks, so pearls from
            // other tests in the level are not counted.
            helper.assertValueEqual(fixture.pearls().size(), 1, "Exactly one real ender pearl spawned");
            ThrownEnderpearl pearl = fixture.pearls().getFirst();
            helper.assertTrue(pearl.getItem().is(Items.ENDER_PEARL), "Uses the vanilla pearl appearance");
            // A yaw of -90 faces +X with no pitch, so the launch velocity should sit almost
            // entirely on the x axis.
            helper.assertTrue(pearl.getDeltaMovement().x > 1.4, "Pearl launches along the player's aim");
            // Starting from ten of each rune, 7 Law left means 3 were spent and 5 Air left means 5
            // were spent.
            helper.assertValueEqual(fixture.laws(), 7, "Three Law runes spent");
            helper.assertValueEqual(fixture.airs(), 5, "Five Air runes spent");
            helper.assertValueEqual(fixture.player.getInventory().countItem(Items.ENDER_PEARL), 0,
                    "No pearl item required or created");
            helper.assertValueEqual(SkillProgress.experience(fixture.player, "magic")
                    - magicXpBeforeCast, 65L, "Successful cast awards Magic XP");
            helper.assertTrue(fixture.player.getCooldowns().isOnCooldown(Items.ENDER_PEARL),
                    "Physical pearls share the cooldown");
            helper.assertValueEqual(EscapeCrystalEvents.pearlSecondsRemaining(fixture.player), 30,
                    "Escape crystal pearl lock applies");

            // The pearl cooldown from the first cast is still active. The second call must fail
            // without spawning a pearl or taking runes, so the counts stay at 1 and 7.
            helper.assertFalse(fixture.cast(), "Immediate repeated cast is rejected");
            helper.assertValueEqual(fixture.pearls().size(), 1, "Cooldown cannot spawn an extra pearl");
            helper.assertValueEqual(fixture.laws(), 7, "Cooldown does not spend runes");
        }
        helper.succeed();
    }

    /** The 67 level, Standard-book, exact-input and active-spell requirements fail for free. */
    @GameTest(template = "pvm_empty")
    public static void levelBookRunesAndTriggerAreEnforced(GameTestHelper helper) {
        // Each step breaks one requirement, checks that the cast changes nothing, then restores it
        // before breaking the next.
        try (Fixture fixture = new Fixture(helper)) {
            // magicLevel replaces the whole Experience tag, so 66 here is the exact level, not an
            // increase.
            fixture.magicLevel(66);
            helper.assertFalse(SkillProgress.selectCombatSpell(fixture.player, CombatSpell.ENDER_PEARL),
                    "Locked below 67 Magic");
            fixture.assertFreeFailure(helper);

            fixture.magicLevel(67);
            // The book is switched by editing the tag the Fixture already stored, which bypasses
            // any in-game spellbook switch.
            fixture.player.getPersistentData().getCompound("AnotherscapeSkillProgress")
                    .putString("ActiveSpellbook", "ancient");
            fixture.assertFreeFailure(helper);

            fixture.player.getPersistentData().getCompound("AnotherscapeSkillProgress")
                    .putString("ActiveSpellbook", "normal");
            // Two Law runes is one short of the three the spell needs.
            fixture.player.getInventory().getItem(0).setCount(2);
            fixture.assertFreeFailure(helper);

            fixture.player.getInventory().getItem(0).setCount(10);
            // Law is back to ten; four Air runes is one short of five.
            fixture.player.getInventory().getItem(1).setCount(4);
            fixture.assertFreeFailure(helper);

            fixture.player.getInventory().getItem(1).setCount(10);
            // Every requirement is met here, yet passing FIRE as the trigger rune must still fail,
            // because the spell answers only to LAW.
            helper.assertFalse(CombatSpellCasting.cast(
                    fixture.level, fixture.player, InteractionHand.MAIN_HAND, RuneType.FIRE),
                    "An unrelated rune cannot cast the spell");
            helper.assertTrue(fixture.cast(), "Restoring all requirements allows casting");
        }
        helper.succeed();
    }

    /** Tele Block blocks both starting the spell and already-launched pearl impacts. */
    @GameTest(template = "pvm_empty")
    public static void teleBlockPreventsCastingAndInFlightTeleport(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            // The tele-block expiry lies 100 ticks ahead, so it is active at once.
            fixture.teleblock();
            fixture.assertFreeFailure(helper);
            helper.assertFalse(fixture.player.getCooldowns().isOnCooldown(Items.ENDER_PEARL),
                    "Rejected cast starts no cooldown");
            helper.assertValueEqual(EscapeCrystalEvents.pearlSecondsRemaining(fixture.player), 0,
                    "Rejected cast starts no escape lock");

            // Removing the tag lifts the block without waiting for it to expire.
            fixture.player.getPersistentData().remove("anotherscapeTeleBlockedUntil");
            helper.assertTrue(fixture.cast(), "Unblocked cast succeeds immediately");

            ThrownEnderpearl pearl = fixture.pearls().getFirst();
            // The landing point is five blocks along +X from the pearl, marked by a synthetic miss
            // hit. No real flight is needed to fire the land event.
            Vec3 destination = pearl.position().add(5.0, 0.0, 0.0);
            BlockHitResult hit = BlockHitResult.miss(
                    destination, Direction.WEST, BlockPos.containing(destination));

            // EventHooks.onEnderPearlLand posts the pearl-landing event and returns it, so
            // isCanceled shows whether any listener vetoed the teleport.
            helper.assertFalse(EventHooks.onEnderPearlLand(fixture.player, destination.x,
                    destination.y, destination.z, pearl, 5.0F, hit).isCanceled(),
                    "Unblocked impact may teleport");

            // The same pearl and hit are used again. The only change is the tele-block applied
            // after launch, so the cancel must come from that check.
            fixture.teleblock();
            helper.assertTrue(EventHooks.onEnderPearlLand(fixture.player, destination.x,
                    destination.y, destination.z, pearl, 5.0F, hit).isCanceled(),
                    "Tele Block applied in flight cancels the impact teleport");
        }
        helper.succeed();
    }

    /** Cooldown rejects before rune removal; air staff supplies Air only. */
    @GameTest(template = "pvm_empty")
    public static void physicalPearlCooldownAndRuneSourcesAreRespected(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            // A 20-tick pearl cooldown is set by hand. It must reject the cast before any rune is
            // taken.
            fixture.player.getCooldowns().addCooldown(Items.ENDER_PEARL, 20);
            fixture.assertFreeFailure(helper);
            fixture.player.getCooldowns().removeCooldown(Items.ENDER_PEARL);
            // The slots are set to exactly three Law and five Smoke, with no plain Air, so Air can
            // only come from the Smoke stack.
            fixture.player.getInventory().setItem(0, new ItemStack(RuneType.LAW.item(), 3));
            fixture.player.getInventory().setItem(1, new ItemStack(RuneType.SMOKE.item(), 5));
            helper.assertTrue(fixture.cast(), "Combination runes can supply the five Air runes");
            helper.assertValueEqual(fixture.laws(), 0, "Final three Law runes consumed");
            helper.assertValueEqual(fixture.player.getInventory().countItem(RuneType.SMOKE.item()), 0,
                    "Five Smoke runes consumed");
            // The cast uses up the last Law stack, yet the Law item must still go on cooldown.
            helper.assertTrue(fixture.player.getCooldowns().isOnCooldown(RuneType.LAW.item()),
                    "Final rune still gets cooldown");
        }

        // A fresh Fixture resets runes, level and cooldowns after the first block.
        try (Fixture fixture = new Fixture(helper)) {
            ItemStack staff = new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath(
                            "anotherscape", "staff_of_air")));
            // selected is 0, so the staff replaces the Law stack in slot 0. Slot 1's Air is then
            // overwritten with Law below, leaving no Air runes anywhere.
            fixture.player.setItemInHand(InteractionHand.MAIN_HAND, staff);
            fixture.player.getInventory().setItem(1, new ItemStack(RuneType.LAW.item(), 3));
            // castFromStaff takes its trigger from the held staff, with no rune argument. Success
            // here proves the staff covered all five Air.
            helper.assertTrue(CombatSpellCasting.castFromStaff(
                    fixture.level, fixture.player, InteractionHand.MAIN_HAND),
                    "Air staff supplies Air while three Law runes are paid");
            helper.assertValueEqual(fixture.laws(), 0, "Staff does not supply free Law runes");
            helper.assertValueEqual(fixture.pearls().size(), 1, "Staff launches one pearl");
        }
        helper.succeed();
    }

    /**
     * Shared setup and probes for one test. It owns the fake player and the pearls that player
     * throws, and removes both on close.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final FakePlayer player;

        Fixture(GameTestHelper helper) {
            this.level = helper.getLevel();
            // The random UUID gives each Fixture its own identity, so persistent data and pearl
            // ownership never carry over between fixtures.
            this.player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "PearlSpellTest"));
            // The relative block (2, 3, 4) is converted to world coordinates for this test's
            // structure, and the player stands at that block's bottom centre.
            player.setPos(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 3, 4))));
            player.setYRot(-90.0F);
            player.setXRot(0.0F);
            // With slot 0 selected, the main hand holds the Law stack.
            player.getInventory().selected = 0;
            player.getInventory().setItem(0, new ItemStack(RuneType.LAW.item(), 10));
            player.getInventory().setItem(1, new ItemStack(RuneType.AIR.item(), 10));
            // This must run before the getCompound below. magicLevel stores the root tag, so the
            // compound fetched next is the stored one and the spell and book edits persist.
            magicLevel(67);
            CompoundTag selection = player.getPersistentData().getCompound("AnotherscapeSkillProgress");
            selection.putString("SelectedCombatSpell", CombatSpell.ENDER_PEARL.id());
            selection.putString("ActiveSpellbook", "normal");
        }

        /**
         * Replaces the Experience compound with one holding only the XP for the given level. Other
         * skills' XP in that compound is lost, and the tag is marked Initialized.
         */
        void magicLevel(int level) {
            CompoundTag root = player.getPersistentData().getCompound("AnotherscapeSkillProgress");
            CompoundTag experience = new CompoundTag();
            experience.putLong("magic",
                    SkillsBookData.experienceForLevel(level));
            root.put("Experience", experience);
            root.putBoolean("Initialized", true);
            // Writing the root back matters on first use, when getCompound returned a new compound
            // not yet attached to the persistent data.
            player.getPersistentData().put("AnotherscapeSkillProgress", root);
        }

        void teleblock() {
            // The expiry uses the overworld clock: 100 ticks, about five seconds at 20 ticks per
            // second.
            player.getPersistentData().putLong("anotherscapeTeleBlockedUntil",
                    level.getServer().overworld().getGameTime() + 100L);
        }

        boolean cast() {
            return CombatSpellCasting.cast(level, player, InteractionHand.MAIN_HAND, RuneType.LAW);
        }

        int laws() {
            return player.getInventory().countItem(RuneType.LAW.item());
        }

        int airs() {
            return player.getInventory().countItem(RuneType.AIR.item());
        }

        List<ThrownEnderpearl> pearls() {
            // Ownership is compared by reference, so only pearls whose owner is this exact
            // FakePlayer match.
            return level.getEntitiesOfClass(ThrownEnderpearl.class,
                    player.getBoundingBox().inflate(10.0), pearl -> pearl.getOwner() == player);
        }

        /**
         * Takes the rune counts and Magic XP, attempts a cast, and asserts the cast failed with no
         * pearl, no rune loss and no XP. Cooldowns are not checked here.
         */
        void assertFreeFailure(GameTestHelper helper) {
            int laws = laws();
            int airs = airs();
            long magicXp = SkillProgress.experience(player, "magic");
            helper.assertFalse(cast(), "Invalid cast rejected");
            helper.assertTrue(pearls().isEmpty(), "No pearl spawned");
            helper.assertValueEqual(laws(), laws, "Law runes preserved");
            helper.assertValueEqual(airs(), airs, "Air runes preserved");
            helper.assertValueEqual(SkillProgress.experience(player, "magic"),
                    magicXp, "No XP for a rejected cast");
        }

        @Override
        public void close() {
            // Pearls are found through the player's bounding box and ownership, so they are
            // collected and discarded before the player is removed.
            pearls().forEach(Entity::discard);
            player.discard();
        }
    }
}
