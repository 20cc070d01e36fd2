/*
 * Checks how combat damage becomes skill XP. Outgoing melee XP should go only to the selected
 * training skill, ranged and magic hits keep their own skills, and incoming damage trains Defence
 * and Hitpoints. Administrative, overkill, invalid and zero-health damage must be bounded or
 * ignored. Each test builds a LivingIncomingDamageEvent through hit, hands it straight to
 * SkillGameplayEvents.onIncomingDamage, and reads the result back through SkillProgress. Players
 * made by player start with empty persistent data, so expected XP counts from zero unless a test
 * seeds it first.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_skills")
@PrefixGameTestTemplate(false)
public final class MeleeTrainingGameTests {
    /**
     * Runs one pass per training choice, with a new attacker each time so XP never carries over
     * between passes, and reuses the single cow. A 4-damage hit must give 8 XP to the selected
     * skill, 0 to the other two melee skills, and 2 to Hitpoints.
     */
    @GameTest(template = "pvm_empty")
    public static void meleeHitsTrainOnlyTheSelectedSkill(GameTestHelper helper) {
        Cow target = EntityType.COW.create(helper.getLevel());

        for (MeleeTrainingSkill selected : MeleeTrainingSkill.values()) {
            FakePlayer attacker = player(helper);
            // selectMeleeTrainingSkill must return true for every enum value; its null case is
            // covered in invalidSavedChoiceFallsBackWithoutChangingExperience.
            helper.assertTrue(SkillProgress.selectMeleeTrainingSkill(attacker, selected),
                    "Every melee training choice can be selected");

            hit(target, target.damageSources().playerAttack(attacker), 4.0F);

            for (MeleeTrainingSkill skill : MeleeTrainingSkill.values()) {
                helper.assertValueEqual(
                        SkillProgress.experience(attacker, skill.skillId()),
                        skill == selected ? 8L : 0L,
                        "A melee hit trains only " + selected
                );
            }

            helper.assertValueEqual(
                    SkillProgress.experience(attacker, "hitpoints"),
                    2L,
                    "Melee choice preserves Hitpoints training"
            );
            helper.assertValueEqual(SkillProgress.experience(attacker, "ranged"), 0L, "Melee hits do not train Ranged");
            helper.assertValueEqual(SkillProgress.experience(attacker, "magic"), 0L, "Melee hits do not train Magic");
        }
        helper.succeed();
    }

    /**
     * Starts with no stored choice and expects ATTACK, then lands one 4-damage hit under Attack,
     * Strength and Defence in turn. Each melee skill must end at exactly 8, which shows the choice
     * is read when the hit happens. Hitpoints sums all three hits: 3 × 2 = 6.
     */
    @GameTest(template = "pvm_empty")
    public static void changingTrainingAppliesToTheNextHit(GameTestHelper helper) {
        FakePlayer attacker = player(helper);
        Cow target = EntityType.COW.create(helper.getLevel());

        helper.assertValueEqual(
                SkillProgress.meleeTrainingSkill(attacker),
                MeleeTrainingSkill.ATTACK,
                "Existing players without a choice default to Attack"
        );

        hit(target, target.damageSources().playerAttack(attacker), 4.0F);
        SkillProgress.selectMeleeTrainingSkill(attacker, MeleeTrainingSkill.STRENGTH);
        hit(target, target.damageSources().playerAttack(attacker), 4.0F);
        SkillProgress.selectMeleeTrainingSkill(attacker, MeleeTrainingSkill.DEFENCE);
        hit(target, target.damageSources().playerAttack(attacker), 4.0F);

        for (MeleeTrainingSkill skill : MeleeTrainingSkill.values()) {
            helper.assertValueEqual(
                    SkillProgress.experience(attacker, skill.skillId()),
                    8L,
                    "Exactly the hit made while selected trains " + skill
            );
        }
        helper.assertValueEqual(
                SkillProgress.experience(attacker, "hitpoints"),
                6L,
                "Switching training keeps cumulative Hitpoints XP"
        );
        helper.succeed();
    }

    /**
     * For each choice, a bow hit and an indirect magic hit go out, then a mob hit and a fall come
     * in, all of 4 damage. The expected totals are Ranged 8 and Magic 8, and Defence 8 from the
     * two incoming hits at 1 per point. Hitpoints is 2 + 2 from the outgoing hits plus 4 + 4
     * incoming, which is 12.
     */
    @GameTest(template = "pvm_empty")
    public static void rangedMagicAndIncomingDamageRespectMeleeSelection(GameTestHelper helper) {
        Cow target = EntityType.COW.create(helper.getLevel());

        for (MeleeTrainingSkill selected : MeleeTrainingSkill.values()) {
            FakePlayer player = player(helper);
            SkillProgress.selectMeleeTrainingSkill(player, selected);

            // A bow hit trains Ranged; an empty-handed indirect magic hit trains Magic.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
            hit(target, target.damageSources().playerAttack(player), 4.0F);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            hit(target, target.damageSources().indirectMagic(player, player), 4.0F);
            // This is checked before any incoming hit, so Defence XP at this point could only have
            // come from the ranged or magic hit.
            helper.assertValueEqual(
                    SkillProgress.experience(player, "defence"),
                    0L,
                    "Ranged and Magic do not train Defence with " + selected + " selected"
            );

            // Both creature-attack and environmental sources are incoming Defence training.
            hit(player, player.damageSources().mobAttack(target), 4.0F);
            hit(player, player.damageSources().fall(), 4.0F);

            for (MeleeTrainingSkill skill : MeleeTrainingSkill.values()) {
                helper.assertValueEqual(
                        SkillProgress.experience(player, skill.skillId()),
                        skill == MeleeTrainingSkill.DEFENCE ? 8L : 0L,
                        "Incoming damage trains Defence independently of " + selected
                );
            }
            helper.assertValueEqual(SkillProgress.experience(player, "ranged"), 8L, "Ranged still trains Ranged with " + selected + " selected");
            helper.assertValueEqual(SkillProgress.experience(player, "magic"), 8L, "Magic still trains Magic with " + selected + " selected");
            helper.assertValueEqual(
                    SkillProgress.experience(player, "hitpoints"),
                    12L,
                    "Incoming damage grants one Hitpoints XP per point and preserves outgoing XP"
            );
        }
        helper.succeed();
    }

    /**
     * Seeds a Defence choice and 17 Defence XP, then expects them to survive three paths: a reload
     * from NBT, a non-death clone, and a death clone fed only by the death backup.
     */
    @GameTest(template = "pvm_empty")
    public static void trainingChoiceSurvivesSavedDataAndDeathClone(GameTestHelper helper) throws Exception {
        FakePlayer original = player(helper);
        SkillProgress.selectMeleeTrainingSkill(original, MeleeTrainingSkill.DEFENCE);
        SkillProgress.addExperience(original, "defence", 17L);

        // The choice is stored as the enum's skill id under melee_training_skill, inside the
        // AnotherscapeSkillProgress compound.
        CompoundTag stored = original.getPersistentData().getCompound("AnotherscapeSkillProgress");
        helper.assertValueEqual(
                stored.getString("melee_training_skill"),
                "defence",
                "The choice belongs to authoritative player data without a Skills Book"
        );

        FakePlayer reloaded = player(helper);
        // Round-trips the compound through its SNBT text and TagParser into a fresh player, to
        // mimic a save and load.
        reloaded.getPersistentData().put("AnotherscapeSkillProgress", TagParser.parseTag(stored.toString()));
        helper.assertValueEqual(
                SkillProgress.meleeTrainingSkill(reloaded),
                MeleeTrainingSkill.DEFENCE,
                "Reloaded player NBT retains the selected skill"
        );

        FakePlayer cloned = player(helper);
        // false marks a non-death clone, and the original's tag is still present at this point.
        SkillProgress.copyPersistentData(original, cloned, false);
        helper.assertValueEqual(
                SkillProgress.meleeTrainingSkill(cloned),
                MeleeTrainingSkill.DEFENCE,
                "Non-death player cloning retains the selected skill"
        );

        // preserveForDeath runs before the live tag is removed. After that, only the death backup
        // can give the respawned player the choice and the 17 XP through copyPersistentData with
        // true.
        SkillProgress.preserveForDeath(original);
        original.getPersistentData().remove("AnotherscapeSkillProgress");
        FakePlayer respawned = player(helper);
        SkillProgress.copyPersistentData(original, respawned, true);
        helper.assertValueEqual(
                SkillProgress.meleeTrainingSkill(respawned),
                MeleeTrainingSkill.DEFENCE,
                "Death backup retains the selected skill when the original data is unavailable"
        );
        helper.assertValueEqual(
                SkillProgress.experience(respawned, "defence"),
                17L,
                "Death restoration also retains the earned skill XP"
        );
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void invalidSavedChoiceFallsBackWithoutChangingExperience(GameTestHelper helper) {
        FakePlayer player = player(helper);
        // Adding XP first makes the AnotherscapeSkillProgress compound exist.
        // CompoundTag.getCompound on a missing key returns a new, unattached tag, so the write
        // below would otherwise be lost.
        SkillProgress.addExperience(player, "strength", 19L);
        // magic is a real skill id but not a melee choice, so reading it must fall back to ATTACK
        // rather than adopt it.
        player.getPersistentData().getCompound("AnotherscapeSkillProgress")
                .putString("melee_training_skill", "magic");

        helper.assertValueEqual(
                SkillProgress.meleeTrainingSkill(player),
                MeleeTrainingSkill.ATTACK,
                "Unsupported stored choices fall back to Attack"
        );
        // The null selection must return false and must leave the 19 Strength XP unchanged.
        helper.assertFalse(SkillProgress.selectMeleeTrainingSkill(player, null), "Null selections are rejected");
        helper.assertValueEqual(
                SkillProgress.experience(player, "strength"),
                19L,
                "Recovering an invalid choice preserves previous XP"
        );

        Cow target = EntityType.COW.create(helper.getLevel());
        // With the fallback in place, a 4-damage hit gives the usual 8 XP to Attack and none to
        // Magic.
        hit(target, target.damageSources().playerAttack(player), 4.0F);
        helper.assertValueEqual(SkillProgress.experience(player, "attack"), 8L, "The safe default still allows melee training");
        helper.assertValueEqual(
                SkillProgress.experience(player, "magic"),
                0L,
                "Invalid saved IDs cannot redirect melee XP outside its three choices"
        );
        helper.succeed();
    }

    /**
     * Seeds 17 Defence and 23 Hitpoints XP so that either a grant or a reset would show in the
     * assertions.
     */
    @GameTest(template = "pvm_empty")
    public static void administrativeKillsAndVoidDoNotTrainSkills(GameTestHelper helper) {
        FakePlayer player = player(helper);
        SkillProgress.addExperience(player, "defence", 17L);
        SkillProgress.addExperience(player, "hitpoints", 23L);

        for (DamageSource source : new DamageSource[]{
                player.damageSources().genericKill(),
                player.damageSources().fellOutOfWorld()
        }) {
            // The event is built inline instead of through hit so that its amount can be read
            // after the handler runs.
            LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(
                    player,
                    new DamageContainer(source, Float.MAX_VALUE)
            );
            SkillGameplayEvents.onIncomingDamage(event);
            helper.assertValueEqual(
                    event.getAmount(),
                    Float.MAX_VALUE,
                    "Administrative death damage is left untouched"
            );
            helper.assertValueEqual(
                    SkillProgress.experience(player, "defence"),
                    17L,
                    "Administrative damage cannot grant Defence XP"
            );
            helper.assertValueEqual(
                    SkillProgress.experience(player, "hitpoints"),
                    23L,
                    "Administrative damage cannot grant Hitpoints XP"
            );
        }

        Cow target = EntityType.COW.create(helper.getLevel());
        // Rebuilds a genericKill-typed source that names the player as its entity. A present
        // attacker alone therefore must not be enough to grant XP; the damage type has to exclude
        // it.
        DamageSource attributedKill = new DamageSource(player.damageSources().genericKill().typeHolder(), player);
        hit(target, attributedKill, Float.MAX_VALUE);
        helper.assertValueEqual(
                SkillProgress.experience(player, "attack"),
                0L,
                "Attributed administrative kills cannot grant attacker XP"
        );
        helper.assertValueEqual(
                SkillProgress.experience(player, "hitpoints"),
                23L,
                "Attributed administrative kills cannot grant attacker Hitpoints XP"
        );
        helper.succeed();
    }

    /**
     * The victim has 6 health and takes Float.MAX_VALUE, so XP must be counted as if 6 damage
     * landed. That gives 12 Attack (2 per point, as with the 4-damage hits worth 8), 6 Defence and
     * 6 Hitpoints for the victim at 1 per point, and 4 Hitpoints for the attacker.
     */
    @GameTest(template = "pvm_empty")
    public static void overkillTrainingIsLimitedToRemainingHealth(GameTestHelper helper) {
        FakePlayer attacker = player(helper);
        FakePlayer victim = player(helper);
        victim.setHealth(6.0F);

        hit(victim, victim.damageSources().playerAttack(attacker), Float.MAX_VALUE);
        helper.assertValueEqual(SkillProgress.experience(attacker, "attack"), 12L, "Overkill trains only the target's remaining health");
        helper.assertValueEqual(SkillProgress.experience(attacker, "hitpoints"), 4L, "Outgoing Hitpoints XP stays bounded");
        helper.assertValueEqual(SkillProgress.experience(victim, "hitpoints"), 6L, "Incoming Hitpoints XP stays bounded");
        helper.assertValueEqual(SkillProgress.experience(victim, "defence"), 6L, "Incoming Defence XP stays bounded");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void invalidAndZeroDamageCannotTrainSkills(GameTestHelper helper) {
        FakePlayer attacker = player(helper);
        FakePlayer victim = player(helper);

        // 0, -1, NaN and positive infinity are sent against a fresh victim and must give no XP,
        // while Float.MAX_VALUE is accepted in the overkill test.
        for (float invalidAmount : new float[]{0.0F, -1.0F, Float.NaN, Float.POSITIVE_INFINITY}) {
            hit(victim, victim.damageSources().playerAttack(attacker), invalidAmount);
        }
        // A victim at 0 health must not yield XP even from an ordinary 4-damage hit.
        victim.setHealth(0.0F);
        hit(victim, victim.damageSources().playerAttack(attacker), 4.0F);

        for (FakePlayer player : new FakePlayer[]{attacker, victim}) {
            for (String skill : new String[]{"attack", "strength", "defence", "hitpoints"}) {
                helper.assertValueEqual(
                        SkillProgress.experience(player, skill),
                        0L,
                        "Invalid or zero-health hits cannot train " + skill
                );
            }
        }
        helper.succeed();
    }

    /**
     * Calls the handler directly instead of posting on the event bus, so only SkillGameplayEvents
     * reacts to the event.
     */
    private static void hit(
            LivingEntity target,
            DamageSource source,
            float amount
    ) {
        SkillGameplayEvents.onIncomingDamage(new LivingIncomingDamageEvent(
                target,
                new DamageContainer(source, amount)
        ));
    }

    /**
     * A random UUID gives each call a distinct player with its own empty persistent data. Survival
     * mode keeps the player out of creative and spectator during the hits.
     */
    private static FakePlayer player(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(
                helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "MeleeTrainTest")
        );
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }
}
