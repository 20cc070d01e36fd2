/*
 * Game tests that check when Magic experience is awarded. A successful cast grants five XP at
 * once, rejected casts grant none, and hits credited to the caster's projectile add experience
 * scaled by damage. Each test builds a Fixture, which is a fake player whose persistent data
 * already holds Magic experience. It then selects a spell, stocks runes, and casts through
 * CombatSpellCasting, a staff, or a magic weapon's use and release. Results are compared with a
 * baseline read from SkillProgress before casting. Try-with-resources closes the Fixture, so its
 * player and projectiles are discarded even when an assertion throws.
 */
package com.alsavia.anotherscape.magic;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.item.MagicSpell;
import com.alsavia.anotherscape.item.MagicWeaponItem;
import com.alsavia.anotherscape.skill.SkillGameplayEvents;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes the framework use the template name "pvm_empty" as written,
 * without prefixing it with the class name.
 */
@GameTestHolder("anotherscape_magic_cast_xp")
@PrefixGameTestTemplate(false)
public final class MagicCastExperienceGameTests {
    @GameTest(template = "pvm_empty")
    public static void runeCastAwardsBaseBeforeImpactAndHitsAddDamageExperience(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.select(CombatSpell.WIND_STRIKE);
            // The main hand holds Air runes but the inventory has no Mind rune, so the first cast
            // must fail on runes alone.
            f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RuneType.AIR.item(), 2));
            long initial = f.experience();
            h.assertFalse(f.cast(RuneType.AIR), "Missing Mind rune rejects casting");
            h.assertValueEqual(f.experience(), initial, "Missing runes award no XP");
            h.assertTrue(f.projectiles().isEmpty(), "Missing runes spawn no projectile");

            // Two Mind runes go in slot 1, away from the selected slot 0, so after one successful
            // cast exactly one remains, which is what the count check below expects.
            f.player.getInventory().setItem(1, new ItemStack(RuneType.MIND.item(), 2));
            h.assertTrue(f.cast(RuneType.AIR), "Wind Strike casts into empty air");
            h.assertValueEqual(f.projectiles().size(), 1, "One projectile exists before any impact");
            h.assertValueEqual(f.experience() - initial, 5L, "A cast immediately awards five Magic XP");
            h.assertValueEqual(SkillProgress.experience(f.player, "hitpoints"), 0L,
                    "Casting alone does not train Hitpoints");

            // An immediate second cast is rejected while a Mind rune is still in the inventory, so
            // the refusal and the unchanged XP come from the cooldown.
            h.assertFalse(f.cast(RuneType.AIR), "Cooldown rejects a second cast");
            h.assertValueEqual(f.experience() - initial, 5L, "Cooldown rejection awards no extra XP");
            h.assertValueEqual(f.player.getInventory().countItem(RuneType.MIND.item()), 1,
                    "Only the successful cast spends a Mind rune");

            // The cow is never added to the level. The damage event is built by hand with an
            // indirect magic source whose direct entity is the projectile and whose causing entity
            // is the player, then passed straight to the skill handler.
            Cow target = EntityType.COW.create(f.level);
            DamageSource source = target.damageSources().indirectMagic(f.projectiles().getFirst(), f.player);
            SkillGameplayEvents.onIncomingDamage(new LivingIncomingDamageEvent(
                    target, new DamageContainer(source, 3.0F)));
            // Three damage gives six XP, or two per point, and 5 + 6 = 11.
            h.assertValueEqual(f.experience() - initial, 11L, "Three damage adds six XP to the cast reward");
            SkillGameplayEvents.onIncomingDamage(new LivingIncomingDamageEvent(
                    target, new DamageContainer(source, 7.0F)));
            // Seven damage gives 14 more, and 11 + 14 = 25, which shows the cast's base five is
            // not added again on a later hit.
            h.assertValueEqual(f.experience() - initial, 25L,
                    "Seven more damage adds fourteen XP without repeating the cast reward");
            target.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void elementalStaffAwardsBaseExperienceWithoutAnImpact(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.select(CombatSpell.WIND_STRIKE);
            // The inventory holds no Air rune, only one Mind rune in slot 1, so success proves the
            // staff supplies the Air cost, and the zero count afterwards proves the Mind rune was
            // still spent.
            f.player.setItemInHand(InteractionHand.MAIN_HAND, item("staff_of_air"));
            f.player.getInventory().setItem(1, new ItemStack(RuneType.MIND.item()));
            long initial = f.experience();

            h.assertTrue(CombatSpellCasting.castFromStaff(
                    f.level, f.player, InteractionHand.MAIN_HAND), "Elemental staff casts with its supplied Air rune");
            h.assertValueEqual(f.projectiles().size(), 1, "Staff launches one projectile");
            h.assertValueEqual(f.experience() - initial, 5L, "Staff receives the same base cast XP");
            h.assertValueEqual(f.player.getInventory().countItem(RuneType.MIND.item()), 0,
                    "Staff still pays the catalyst rune");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void selfCastAwardsBaseExperienceWithoutAProjectile(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // Cosmic in hand and Soul in slot 1 are the runes this self-cast is stocked with;
            // success with no projectile shows that base XP does not wait for an impact.
            f.select(CombatSpell.MARK_OF_DARKNESS);
            f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RuneType.COSMIC.item()));
            f.player.getInventory().setItem(1, new ItemStack(RuneType.SOUL.item()));
            long initial = f.experience();

            h.assertTrue(f.cast(RuneType.COSMIC), "Mark of Darkness casts successfully");
            h.assertTrue(CombatSpellEffects.markOfDarknessActive(f.player), "The self buff is applied");
            h.assertTrue(f.projectiles().isEmpty(), "Self cast needs no projectile or hit");
            h.assertValueEqual(f.experience() - initial, 5L, "Self cast awards the base Magic XP");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void magicWeaponVariantsAwardExperienceOnlyAfterAValidRelease(GameTestHelper h) {
        // The iteration order of Map.of is unspecified, which is harmless here because each weapon
        // gets its own Fixture and baseline.
        Map<String, MagicSpell> weapons = Map.of(
                "warped_sceptre", MagicSpell.WARPED_SCEPTRE,
                "eye_of_ayak", MagicSpell.EYE_OF_AYAK,
                "shadow", MagicSpell.SHADOW);
        for (var entry : weapons.entrySet()) {
            try (Fixture f = new Fixture(h)) {
                ItemStack stack = item(entry.getKey());
                h.assertTrue(stack.getItem() instanceof MagicWeaponItem, entry.getKey() + " is a magic weapon");
                MagicWeaponItem weapon = (MagicWeaponItem) stack.getItem();
                f.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                long initial = f.experience();

                // The first release is fully charged but has no runes, so it isolates the rune
                // check from the charge check.
                f.release(weapon, stack, weapon.chargeDurationTicks());
                h.assertValueEqual(f.experience(), initial, entry.getKey() + " gives no XP without runes");
                h.assertTrue(f.projectiles().isEmpty(), "Missing runes prevent the projectile");

                // Each cost goes in its own slot from 1 upward, keeping slot 0 for the weapon.
                // Every stack is exactly the cost, so one successful release brings every count to
                // zero.
                int slot = 1;
                for (Map.Entry<RuneType, Integer> cost : entry.getValue().runeCosts().entrySet()) {
                    f.player.getInventory().setItem(slot++, new ItemStack(cost.getKey().item(), cost.getValue()));
                }
                // This release is one tick short of full charge. If it had spent any runes, the
                // full release below would fail for lack of runes.
                f.release(weapon, stack, weapon.chargeDurationTicks() - 1);
                h.assertValueEqual(f.experience(), initial, entry.getKey() + " gives no XP before charged");
                h.assertTrue(f.projectiles().isEmpty(), "Short charge prevents the projectile");

                f.release(weapon, stack, weapon.chargeDurationTicks());
                h.assertValueEqual(f.projectiles().size(), 1, entry.getKey() + " launches when charged");
                h.assertValueEqual(f.experience() - initial, 5L, entry.getKey() + " awards five XP before impact");
                for (RuneType rune : entry.getValue().runeCosts().keySet()) {
                    h.assertValueEqual(f.player.getInventory().countItem(rune.item()), 0,
                            "Only the successful release spends " + rune);
                }
            }
        }
        h.succeed();
    }

    private static ItemStack item(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id)));
    }

    /**
     * Wraps a fresh fake player and its level for one test case; close discards what the player
     * created.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final FakePlayer player;

        Fixture(GameTestHelper h) {
            level = h.getLevel();
            // A random UUID makes each Fixture a distinct player, so skill data and projectile
            // ownership never carry over between Fixtures.
            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "MagicCastXpTest"));
            player.setPos(Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(2, 3, 4))));
            // Yaw -90 faces the positive X axis and pitch 0 is level, so projectiles fly
            // horizontally across the template from block (2, 3, 4).
            player.setYRot(-90.0F);
            player.setXRot(0.0F);
            // Selecting slot 0 makes it the main hand, so tests that put runes in slot 1 keep them
            // out of the hand.
            player.getInventory().selected = 0;
            CompoundTag root = new CompoundTag();
            CompoundTag experience = new CompoundTag();
            // Seeds Magic experience at the amount for level 60; tests measure only the change
            // from this starting point.
            experience.putLong("magic", SkillsBookData.experienceForLevel(60));
            root.put("Experience", experience);
            root.putBoolean("Initialized", true);
            player.getPersistentData().put("AnotherscapeSkillProgress", root);
        }

        void select(CombatSpell spell) {
            // getCompound returns the stored tag when the key exists, and the constructor created
            // it, so these writes land in the player's data.
            CompoundTag root = player.getPersistentData().getCompound("AnotherscapeSkillProgress");
            root.putString("SelectedCombatSpell", spell.id());
            root.putString("ActiveSpellbook", spell.book().id());
        }

        boolean cast(RuneType rune) {
            return CombatSpellCasting.cast(level, player, InteractionHand.MAIN_HAND, rune);
        }

        /**
         * use starts the use, and releaseUsing receives the remaining ticks. With a use duration
         * of D, passing D minus usedTicks makes the weapon see exactly usedTicks of charge.
         * stopUsingItem then clears the use so the next release starts fresh.
         */
        void release(MagicWeaponItem weapon, ItemStack stack, int usedTicks) {
            weapon.use(level, player, InteractionHand.MAIN_HAND);
            weapon.releaseUsing(
                    stack, level, player, weapon.getUseDuration(stack, player) - usedTicks);
            player.stopUsingItem();
        }

        long experience() {
            return SkillProgress.experience(player, "magic");
        }

        /**
         * Only projectiles owned by this Fixture's player within ten blocks of it are counted, so
         * projectiles from other players are ignored.
         */
        List<MagicProjectile> projectiles() {
            return level.getEntitiesOfClass(MagicProjectile.class, player.getBoundingBox().inflate(10.0),
                    projectile -> projectile.getOwner() == player);
        }

        @Override
        public void close() {
            // Projectiles are found through the player's position and ownership, so they are
            // discarded while the player is still present.
            projectiles().forEach(Entity::discard);
            player.discard();
        }
    }
}
