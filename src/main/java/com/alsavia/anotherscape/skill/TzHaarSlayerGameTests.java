/*
 * GameTests checking how kills credit TzHaar slayer tasks. Each test makes a survival FakePlayer
 * and writes a task compound straight into its persistent data under AnotherscapeSlayerTask. It
 * creates NPCs by registry id, feeds them through SkillGameplayEvents.onLivingDeath, and then
 * reads back the task's remaining count and the player's slayer experience. The first test crosses
 * every TzHaar assignment with every TzHaar target while an imbued helmet is worn. The second
 * covers unrelated kills and finished or missing tasks.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_fight_caves")
@PrefixGameTestTemplate(false)
public final class TzHaarSlayerGameTests {
    /**
     * Each of the four assignments gets a fresh task of 50, and each of the eleven targets is
     * killed once, so the count ends at 39 for every assignment.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void allFightCavesEnemiesCreditCurrentAndSavedTzHaarTasks(GameTestHelper h) {
        FakePlayer player = player(h);
        ItemStack helmet = new ItemStack(OsrsGeneratedContent.SLAYER_HELMET_I.get());
        CompoundTag imbued = new CompoundTag();
        // Marks the helmet as imbued through custom data, which the test expects to produce a 1.15
        // damage multiplier.
        imbued.putBoolean("AnotherscapeSlayerImbued", true);
        helmet.set(DataComponents.CUSTOM_DATA, CustomData.of(imbued));
        player.setItemSlot(EquipmentSlot.HEAD, helmet);

        for (String assignment : List.of("tzhaar", "tzhaar_ket", "tzhaar_xil", "tzhaar_mej")) {
            UUID taskId = assign(player, assignment);
            int remaining = 50;
            for (String target : List.of("tz_kih", "tz_kek", "tz_kek_split", "tok_xil", "yt_mejkot",
                    "ket_zek", "tztok_jad", "yt_hurkot", "tzhaar_ket", "tzhaar_xil", "tzhaar_mej")) {
                OsrsNpcEntity npc = npc(h, target);
                h.assertValueEqual(SlayerTaskSystem.taskDamageMultiplier(player, npc), 1.15F, assignment + " gives the imbued helmet bonus against " + target);
                long before = SkillProgress.experience(player, "slayer");
                // Expected base slayer XP is half the NPC's max health, rounded, with a minimum of
                // 8. For example, max health 10 gives 8 and max health 40 gives 20. An on-task
                // kill must award five times this, so 20 becomes 100.
                long normalXp = Math.max(8L, Math.round(npc.getMaxHealth() / 2.0F));
                LivingDeathEvent death = new LivingDeathEvent(npc, npc.damageSources().playerAttack(player));
                SkillGameplayEvents.onLivingDeath(death);
                remaining--;
                h.assertValueEqual(task(player).getInt("Remaining"), remaining, target + " advances " + assignment + " exactly once");
                h.assertValueEqual(SkillProgress.experience(player, "slayer"), before + normalXp * 5L, target + " awards exactly 5x Slayer XP");
                // After the first kill a saved name such as tzhaar_ket must keep its TaskId while
                // its Target is rewritten to tzhaar.
                h.assertValueEqual(task(player).getUUID("TaskId"), taskId, "Migrating a saved assignment preserves its identity");
                h.assertValueEqual(task(player).getString("Target"), "tzhaar", "Saved city assignments become the shared TzHaar family");
                // The same event object is delivered again to check that a second notification for
                // one death changes neither the count nor the XP.
                SkillGameplayEvents.onLivingDeath(death);
                h.assertValueEqual(task(player).getInt("Remaining"), remaining, "Repeated death notification cannot consume another target");
                h.assertValueEqual(SkillProgress.experience(player, "slayer"), before + normalXp * 5L, "Repeated death notification cannot award more XP");
            }
            h.assertTrue(SlayerTaskSystem.taskStatus(player).getString().contains("TzHaar"), "Task status displays the shared family name");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void unrelatedAndInactiveTasksDoNotCreditFightCavesKills(GameTestHelper h) {
        FakePlayer player = player(h);
        // Crosses each task with a kill it does not cover: a tzhaar task with a lesser demon, and
        // a lesser_demon task with Jad. The count must stay at 50 and the XP must rise by the base
        // amount only, with no 5x.
        for (String assignment : List.of("tzhaar", "lesser_demon")) {
            assign(player, assignment);
            String target = assignment.equals("tzhaar") ? "lesser_demon" : "tztok_jad";
            OsrsNpcEntity npc = npc(h, target);
            long before = SkillProgress.experience(player, "slayer");
            long normalXp = Math.max(8L, Math.round(npc.getMaxHealth() / 2.0F));
            SkillGameplayEvents.onLivingDeath(new LivingDeathEvent(npc, npc.damageSources().playerAttack(player)));
            h.assertValueEqual(task(player).getInt("Remaining"), 50, "An unrelated kill preserves the assignment count");
            h.assertValueEqual(SkillProgress.experience(player, "slayer"), before + normalXp, "An unrelated kill awards ordinary Slayer XP");
        }

        assign(player, "tzhaar");
        // task() returns the stored compound itself, so this edit marks the saved task as
        // finished.
        task(player).putInt("Remaining", 0);
        h.assertFalse(SlayerTaskSystem.handleAssignedKill(player, npc(h, "tztok_jad"), 100L), "A completed task grants no assigned-kill credit");
        // Removing the key leaves the player with no task for the final check.
        player.getPersistentData().remove("AnotherscapeSlayerTask");
        h.assertFalse(SlayerTaskSystem.handleAssignedKill(player, npc(h, "yt_hurkot"), 100L), "No task grants no assigned-kill credit");
        h.succeed();
    }

    private static FakePlayer player(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "TzHaarSlayerTest"));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    private static OsrsNpcEntity npc(GameTestHelper h, String path) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("anotherscape", path));
        // The cast requires every id passed in to be registered as a type that creates an
        // OsrsNpcEntity; the entity is created but not added to the level.
        return (OsrsNpcEntity) type.create(h.getLevel());
    }

    /**
     * Writes a fresh task with 50 assigned and 50 remaining, replacing any earlier task, and
     * returns its random id so callers can check the id is preserved.
     */
    private static UUID assign(FakePlayer player, String target) {
        UUID taskId = UUID.randomUUID();
        CompoundTag task = new CompoundTag();
        task.putUUID("TaskId", taskId);
        task.putString("Target", target);
        task.putInt("Assigned", 50);
        task.putInt("Remaining", 50);
        player.getPersistentData().put("AnotherscapeSlayerTask", task);
        return taskId;
    }

    /**
     * getCompound returns an empty compound when no task is stored, so reads then see 0 and empty
     * values instead of null.
     */
    private static CompoundTag task(FakePlayer player) {
        return player.getPersistentData().getCompound("AnotherscapeSlayerTask");
    }

}
