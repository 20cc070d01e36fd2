/*
 * Game tests for how Slayer tasks treat the kalphite family and the Kalphite Queen. Each test
 * builds a fake player wearing an imbued slayer helmet and writes tasks straight into its
 * persistent data. NPCs are created from the entity registry, and deaths are fed through
 * SkillGameplayEvents.onLivingDeath. The assertions cover the 1.15 damage multiplier, the
 * remaining count, the 5x Slayer XP, rejection of duplicate death events, and how masters issue
 * and block the shared kalphite task.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_kalphite_slayer")
@PrefixGameTestTemplate(false)
public final class KalphiteSlayerGameTests {
    /**
     * Each of the four assignment names starts a fresh 10-kill task. Three family kills plus the
     * Queen's final form take it to 6, and the first form leaves the count unchanged. The final
     * checks show a saved per-species task is rewritten to "kalphite" in place, keeping its
     * TaskId.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void currentAndSavedKalphiteTasksCreditTheFamilyAndQueen(GameTestHelper h) {
        var player = player(h);
        for (String assignment : List.of(
            "kalphite", "kalphite_worker", "kalphite_soldier", "kalphite_guardian"
        )) {
            UUID taskId = assign(player, assignment);
            int remaining = 10;
            for (String target : List.of("kalphite_worker", "kalphite_soldier", "kalphite_guardian")) {
                OsrsNpcEntity npc = npc(h, target);
                h.assertValueEqual(
                    SlayerTaskSystem.taskDamageMultiplier(player, npc),
                    1.15F,
                    assignment + " grants the imbued helmet bonus against " + target
                );
                // Decremented before the call because assertAssignedDeath expects the count after
                // the kill: 9, 8, 7, then 6.
                remaining--;
                assertAssignedDeath(h, player, npc, remaining);
            }

            OsrsNpcEntity firstForm = npc(h, "kalphite_queen");
            h.assertValueEqual(
                SlayerTaskSystem.taskDamageMultiplier(player, firstForm),
                1.15F,
                "Normal kalphite tasks grant the helmet bonus against the first Queen form"
            );
            SkillGameplayEvents.onLivingDeath(death(player, firstForm));
            h.assertValueEqual(
                task(player).getInt("Remaining"),
                remaining,
                "Defeating the first form does not finish the Queen encounter"
            );

            OsrsNpcEntity finalForm = npc(h, "kalphite_queen_stage_2");
            h.assertValueEqual(
                SlayerTaskSystem.taskDamageMultiplier(player, finalForm),
                1.15F,
                "Normal kalphite tasks grant the helmet bonus against the final Queen form"
            );
            remaining--;
            assertAssignedDeath(h, player, finalForm, remaining);
            h.assertValueEqual(
                task(player).getUUID("TaskId"),
                taskId,
                "Migrating a saved kalphite assignment preserves its identity"
            );
            h.assertValueEqual(
                task(player).getString("Target"),
                "kalphite",
                "All saved regular kalphite assignments use the shared family"
            );
        }
        h.succeed();
    }

    /**
     * Both Queen assignment names are checked. Ordinary kalphites give no bonus and no credit, and
     * the first form gives the bonus but no kill. The final form takes 10 to 9, and the target
     * reads "kalphite_queen" even when assigned as the stage-2 name.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void queenBossTasksRemainExclusiveAndCountOnlyTheFinalForm(GameTestHelper h) {
        var player = player(h);
        for (String assignment : List.of("kalphite_queen", "kalphite_queen_stage_2")) {
            assign(player, assignment);
            for (String target : List.of("kalphite_worker", "kalphite_soldier", "kalphite_guardian")) {
                OsrsNpcEntity npc = npc(h, target);
                h.assertValueEqual(
                    SlayerTaskSystem.taskDamageMultiplier(player, npc),
                    1.0F,
                    "Queen-only assignments do not grant the helmet bonus against " + target
                );
                h.assertFalse(
                    SlayerTaskSystem.handleAssignedKill(player, npc, 100L),
                    "Regular kalphites cannot satisfy a Queen-only assignment"
                );
            }
            OsrsNpcEntity firstForm = npc(h, "kalphite_queen");
            h.assertValueEqual(
                SlayerTaskSystem.taskDamageMultiplier(player, firstForm),
                1.15F,
                "Queen-only tasks retain the first-form helmet bonus"
            );
            h.assertFalse(
                SlayerTaskSystem.handleAssignedKill(player, firstForm, 100L),
                "The first Queen form cannot consume a boss kill"
            );
            h.assertValueEqual(
                task(player).getInt("Remaining"),
                10,
                "Only a complete Queen encounter advances the boss task"
            );
            assertAssignedDeath(h, player, npc(h, "kalphite_queen_stage_2"), 9);
            h.assertValueEqual(
                task(player).getString("Target"),
                "kalphite_queen",
                "The boss task remains separate from ordinary kalphites"
            );
        }

        // Replaces the Queen task with an unrelated one so no kalphite, Queen form included, gives
        // a bonus or credit.
        assign(player, "lesser_demon");
        for (String target : List.of("kalphite_worker", "kalphite_queen", "kalphite_queen_stage_2")) {
            OsrsNpcEntity npc = npc(h, target);
            h.assertFalse(
                SlayerTaskSystem.handleAssignedKill(player, npc, 100L),
                "Kalphites cannot advance an unrelated assignment"
            );
            h.assertValueEqual(
                SlayerTaskSystem.taskDamageMultiplier(player, npc),
                1.0F,
                "An unrelated assignment grants no kalphite damage bonus"
            );
        }
        h.succeed();
    }

    /**
     * The master is limited to a soldier-only pool, yet issues the family target "kalphite" at its
     * usual size of at least 30. A second player who blocked kalphite_soldier gets no task at all,
     * so a species block covers the whole family.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void mastersIssueSharedKalphiteTasksAndRespectSavedBlocks(GameTestHelper h) {
        OsrsNpcEntity master = npc(h, "konar_quo_maten");
        SlayerTaskSystem.restrictToTowerAssignments(master, List.of("kalphite_soldier"));
        var player = player(h);
        SlayerTaskSystem.interact(master, player);
        h.assertValueEqual(
            task(player).getString("Target"),
            "kalphite",
            "New soldier-pool assignments use the shared family"
        );
        h.assertTrue(
            task(player).getInt("Assigned") >= 30,
            "Normal kalphite tasks retain the master's normal assignment size"
        );

        var blockedPlayer = player(h);
        CompoundTag rewards = new CompoundTag();
        rewards.putString("Blocked", "kalphite_soldier");
        blockedPlayer.getPersistentData().put("AnotherscapeSlayerRewards", rewards);
        SlayerTaskSystem.interact(master, blockedPlayer);
        h.assertFalse(
            blockedPlayer.getPersistentData().contains("AnotherscapeSlayerTask"),
            "Saved species blocks still block the shared kalphite assignment"
        );
        h.succeed();
    }

    /**
     * Expected XP is max(8, round(maxHealth / 2)) × 5. For example, 40 max health gives 20 × 5 =
     * 100, and 10 max health gives 5, raised to 8, so 40. The same event object is fired twice to
     * check that a repeat changes neither the count nor the XP.
     */
    private static void assertAssignedDeath(
        GameTestHelper h,
        FakePlayer player,
        OsrsNpcEntity npc,
        int remaining
    ) {
        long before = SkillProgress.experience(player, "slayer");
        long normalXp = Math.max(8L, Math.round(npc.getMaxHealth() / 2.0F));
        LivingDeathEvent death = death(player, npc);
        SkillGameplayEvents.onLivingDeath(death);
        h.assertValueEqual(
            task(player).getInt("Remaining"),
            remaining,
            "An assigned kill consumes exactly one target"
        );
        h.assertValueEqual(
            SkillProgress.experience(player, "slayer"),
            before + normalXp * 5L,
            "An assigned kill awards exactly 5x Slayer XP"
        );
        SkillGameplayEvents.onLivingDeath(death);
        h.assertValueEqual(
            task(player).getInt("Remaining"),
            remaining,
            "A duplicate death event cannot consume another target"
        );
        h.assertValueEqual(
            SkillProgress.experience(player, "slayer"),
            before + normalXp * 5L,
            "A duplicate death event cannot award additional Slayer XP"
        );
    }

    /**
     * The player-attack damage source is what attributes the kill to the fake player.
     */
    private static LivingDeathEvent death(FakePlayer player, OsrsNpcEntity npc) {
        return new LivingDeathEvent(npc, npc.damageSources().playerAttack(player));
    }

    /**
     * Each call makes a new survival player with a random UUID and empty persistent data. The
     * helmet's AnotherscapeSlayerImbued flag is what the tests expect to give the 1.15 multiplier.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "KalphiteSlayer"));
        player.setGameMode(GameType.SURVIVAL);
        ItemStack helmet = new ItemStack(OsrsGeneratedContent.SLAYER_HELMET_I.get());
        CompoundTag imbued = new CompoundTag();
        imbued.putBoolean("AnotherscapeSlayerImbued", true);
        helmet.set(DataComponents.CUSTOM_DATA, CustomData.of(imbued));
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        return player;
    }

    /**
     * The entity is created but not added to the level; the cast expects every path used here to
     * be an OsrsNpcEntity type.
     */
    private static OsrsNpcEntity npc(GameTestHelper h, String path) {
        return (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE
            .get(ResourceLocation.fromNamespaceAndPath("anotherscape", path))
            .create(h.getLevel());
    }

    /**
     * Overwrites any current task with 10 assigned and 10 remaining, and returns the id so tests
     * can check it survives migration.
     */
    private static UUID assign(FakePlayer player, String target) {
        UUID taskId = UUID.randomUUID();
        CompoundTag task = new CompoundTag();
        task.putUUID("TaskId", taskId);
        task.putString("Target", target);
        task.putInt("Assigned", 10);
        task.putInt("Remaining", 10);
        player.getPersistentData().put("AnotherscapeSlayerTask", task);
        return taskId;
    }

    /**
     * Returns an empty compound when no task exists, so reads then give 0 or an empty string.
     */
    private static CompoundTag task(FakePlayer player) {
        return player.getPersistentData().getCompound("AnotherscapeSlayerTask");
    }
}
