/*
 * Game tests for the Wilderness-only Slayer master, exercising SlayerTaskSystem through fake
 * players. All state lives in each player's persistent data under "AnotherscapeSlayerTask", which
 * the helpers assign, hasTask and task read or write directly. Accepting a task takes two
 * interactions: the first shows a warning, and a later repeat accepts. The tests therefore
 * interact once, wait with runAfterDelay, and then interact again. Kill tests place the player and
 * the NPC at tile coordinates inside and outside the Wilderness, in the OSRS dimension and in the
 * test level, to check that both must stand inside. MessagePlayer records chat text so the warning
 * wording can be asserted.
 */
package com.alsavia.anotherscape.world.osrs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SlayerTaskSystem;
import com.alsavia.anotherscape.world.PvpRegionModel;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_slayer_masters")
@PrefixGameTestTemplate(false)
public final class KrystiliaSlayerGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void warningPrecedesEveryAssignment(GameTestHelper helper) {
        // The NPC is created from the registry only to act as the interaction target; the test
        // never spawns it.
        OsrsNpcEntity krystilia = npc(helper.getLevel(), "krystilia");
        MessagePlayer player = new MessagePlayer(helper.getLevel());

        SlayerTaskSystem.interact(krystilia, player);
        helper.assertFalse(hasTask(player), "The first interaction warns without assigning a task");
        // Joins every captured message, so each phrase may appear in any of the warning lines.
        String warning = String.join(" ", player.messages);
        helper.assertTrue(warning.contains("Other players can attack you")
                        && warning.contains("lose items")
                        && warning.contains("Both you and the target")
                        && warning.contains("again within 30 seconds"),
                "The warning explains PvP, item loss, kill restrictions and how to accept");

        // An immediate repeat must not count as confirmation; acceptance only comes after the
        // 21-tick wait below.
        SlayerTaskSystem.interact(krystilia, player);
        helper.assertFalse(hasTask(player), "A duplicate interaction cannot accept before reading the warning");

        helper.runAfterDelay(21L, () -> {
            SlayerTaskSystem.interact(krystilia, player);
            helper.assertTrue(hasTask(player), "A later interaction accepts even at level 1 Slayer");
            helper.assertTrue(task(player).getBoolean("WildernessOnly"),
                    "The restriction is saved on the task");
            helper.assertTrue(SlayerTaskSystem.taskStatus(player).getString()
                            .contains("Wilderness only"),
                    "Progress continues to display the restriction");
            // The copy snapshots the tag before the next interaction, so the equality check would
            // catch any in-place change to the task.
            CompoundTag accepted = task(player).copy();
            SlayerTaskSystem.interact(krystilia, player);
            helper.assertValueEqual(task(player), accepted, "Progress interaction preserves the task");

            // Clearing the task lets the test check that a pending confirmation was consumed by
            // the earlier acceptance, not kept for reuse.
            player.getPersistentData().remove("AnotherscapeSlayerTask");
            SlayerTaskSystem.interact(krystilia, player);
            helper.assertFalse(hasTask(player), "A new assignment requires a new warning");
            helper.succeed();
        });
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void towerOverridesAndBossUnlocksStayInWilderness(
            GameTestHelper helper) throws Exception {
        // The set of valid targets comes from the real NPC placement data, so the assertion tracks
        // the map instead of a hard-coded list.
        Set<String> placedTargets = wildernessTargets(helper);
        OsrsNpcEntity krystilia = npc(helper.getLevel(), "krystilia");
        // Applies a tower-only target list, which the assertions then expect Krystilia to ignore
        // in favour of Wilderness targets.
        SlayerTaskSystem.restrictToTowerAssignments(krystilia, List.of("killerwatt", "shadow_warrior"));
        List<MessagePlayer> players = new ArrayList<>();
        // 128 players with distinct seeds (i * 19937) sample many random assignments; alternating
        // BossTasks covers both the locked and unlocked boss pools.
        for (int i = 0; i < 128; i++) {
            MessagePlayer player = new MessagePlayer(helper.getLevel());
            player.getRandom().setSeed(i * 19_937L);
            CompoundTag rewards = new CompoundTag();
            rewards.putBoolean("BossTasks", i % 2 == 0);
            player.getPersistentData().put("AnotherscapeSlayerRewards", rewards);
            SlayerTaskSystem.interact(krystilia, player);
            players.add(player);
        }
        helper.runAfterDelay(21L, () -> {
            for (MessagePlayer player : players) {
                SlayerTaskSystem.interact(krystilia, player);
                helper.assertTrue(hasTask(player),
                        "Krystilia has available targets despite the old tower tag");
                String target = task(player).getString("Target");
                helper.assertTrue(placedTargets.contains(target),
                        target + " has a supported Wilderness spawn");
                helper.assertTrue(task(player).getBoolean("WildernessOnly"),
                        "Every assignment stays restricted");
            }
            helper.succeed();
        });
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void changingMasterCancelsConfirmation(GameTestHelper helper) {
        OsrsNpcEntity krystilia = npc(helper.getLevel(), "krystilia");
        MessagePlayer player = new MessagePlayer(helper.getLevel());
        SlayerTaskSystem.interact(krystilia, player);
        helper.runAfterDelay(21L, () -> {
            // Another master assigns in one interaction, and doing so must discard Krystilia's
            // pending confirmation.
            SlayerTaskSystem.interact(npc(helper.getLevel(), "turael"), player);
            helper.assertTrue(hasTask(player), "Other masters still assign immediately");
            helper.assertFalse(task(player).getBoolean("WildernessOnly"),
                    "Other masters remain unrestricted");
            player.getPersistentData().remove("AnotherscapeSlayerTask");
            SlayerTaskSystem.interact(krystilia, player);
            helper.assertFalse(hasTask(player), "Returning after another assignment needs a fresh warning");
            helper.succeed();
        });
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 650)
    public static void confirmationExpires(GameTestHelper helper) {
        OsrsNpcEntity krystilia = npc(helper.getLevel(), "krystilia");
        MessagePlayer player = new MessagePlayer(helper.getLevel());
        SlayerTaskSystem.interact(krystilia, player);
        // 602 ticks passes the 30-second window (600 ticks at 20 ticks per second), so the stale
        // warning must be shown again instead of accepted.
        helper.runAfterDelay(602L, () -> {
            SlayerTaskSystem.interact(krystilia, player);
            helper.assertFalse(hasTask(player), "An expired warning cannot accept a task");
            // The message list is never cleared, so the asserted size of four counts the messages
            // of both the first and the repeated warning.
            helper.assertValueEqual(player.messages.size(), 4, "The full warning is shown again");
            helper.succeed();
        });
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void killsAndHelmetBonusRequireBothInsideWilderness(GameTestHelper helper) {
        // Wilderness checks are tied to the OSRS dimension, so this test runs there and not in the
        // gametest level.
        ServerLevel level = helper.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        helper.assertTrue(level != null, "The test server has an OSRS dimension");
        MessagePlayer player = new MessagePlayer(level);
        OsrsNpcEntity ankou = npc(level, "ankou");
        assign(player, "ankou", true);
        // An imbued Slayer helmet is equipped so the damage multiplier can be checked under the
        // same region rule as kills.
        ItemStack helmet = new ItemStack(OsrsGeneratedContent.SLAYER_HELMET_I.get());
        CompoundTag imbued = new CompoundTag();
        imbued.putBoolean("AnotherscapeSlayerImbued", true);
        helmet.set(DataComponents.CUSTOM_DATA, CustomData.of(imbued));
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        // Tile y 3600 lies in the Wilderness and y 3500 does not; x stays fixed, so only the Z
        // coordinate decides inside or outside.
        int x = OsrsMapData.minecraftCenterX(3100);
        int inside = OsrsMapData.minecraftCenterZ(3600);
        int outside = OsrsMapData.minecraftCenterZ(3500);
        // Covers every mixed or outside combination of killer and victim position; each must be
        // rejected.
        for (int[] positions : new int[][]{{outside, outside}, {inside, outside}, {outside, inside}}) {
            player.setPos(x, 70.0, positions[0]);
            ankou.setPos(x, 70.0, positions[1]);
            helper.assertFalse(SlayerTaskSystem.handleAssignedKill(player, ankou, 100L),
                    "Both killer and victim must be in the Wilderness");
            helper.assertValueEqual(task(player).getInt("Remaining"), 10, "Invalid kills preserve progress");
            helper.assertValueEqual(SlayerTaskSystem.taskDamageMultiplier(player, ankou), 1.0F,
                    "The helmet bonus uses the same region restriction");
        }

        player.setPos(x, 70.0, inside);
        ankou.setPos(x, 70.0, inside);
        helper.assertValueEqual(SlayerTaskSystem.taskDamageMultiplier(player, ankou), 1.15F,
                "The helmet works on Wilderness targets");
        // XP is read before the kill so the award can be checked as a difference: 100 passed in,
        // times five, gives 500.
        long before = SkillProgress.experience(player, "slayer");
        helper.assertTrue(SlayerTaskSystem.handleAssignedKill(player, ankou, 100L),
                "A Wilderness kill counts");
        helper.assertValueEqual(task(player).getInt("Remaining"), 9, "Exactly one target is consumed");
        helper.assertValueEqual(SkillProgress.experience(player, "slayer"),
                before + 500L, "The task awards 5x XP");
        helper.assertTrue(task(player).getBoolean("WildernessOnly"),
                "Progress saves retain the restriction");
        // The same entity is passed twice; the count must stay at 9, so a repeated kill event is
        // ignored.
        SlayerTaskSystem.handleAssignedKill(player, ankou, 100L);
        helper.assertValueEqual(task(player).getInt("Remaining"), 9, "A duplicate kill cannot count twice");

        MessagePlayer clone = new MessagePlayer(level);
        // Mirrors the copy made when a player respawns, and checks that every task field,
        // including the restriction, carries over.
        SlayerTaskSystem.copyPersistentData(player, clone);
        helper.assertValueEqual(task(clone), task(player), "Death cloning preserves the complete restricted task");

        // Same coordinates, but in the gametest level, so the dimension check alone must reject
        // the kill.
        MessagePlayer wrongDimension = new MessagePlayer(helper.getLevel());
        wrongDimension.setPos(x, 70.0, inside);
        OsrsNpcEntity wrongTarget = npc(helper.getLevel(), "ankou");
        wrongTarget.setPos(x, 70.0, inside);
        assign(wrongDimension, "ankou", true);
        helper.assertFalse(SlayerTaskSystem.handleAssignedKill(wrongDimension, wrongTarget, 100L),
                "Matching coordinates in another dimension are not Wilderness");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void legacyTasksRemainPlayableAndGreenDragonsShareFamily(GameTestHelper helper) {
        MessagePlayer player = new MessagePlayer(helper.getLevel());
        assign(player, "ankou", false);
        // This works because getCompound returns the stored tag, so removing the key edits the
        // player's saved task and mimics a task from before the flag existed.
        task(player).remove("WildernessOnly");
        helper.assertTrue(SlayerTaskSystem.handleAssignedKill(player, npc(helper.getLevel(), "ankou"), 100L),
                "Old tasks without master metadata remain playable outside the Wilderness");
        assign(player, "green_dragon", false);
        // The task target is green_dragon, while the placed NPC id is green_dragon_260; the kill
        // must still count.
        helper.assertTrue(SlayerTaskSystem.handleAssignedKill(player, npc(helper.getLevel(), "green_dragon_260"), 100L),
                "The placed Wilderness green dragon matches the green dragon task family");
        helper.succeed();
    }

    /**
     * Collects the entity ids of Wilderness placements that have a finite spawn height, which are
     * the only targets a restricted task may give.
     */
    private static Set<String> wildernessTargets(GameTestHelper helper) throws Exception {
        Set<String> targets = new HashSet<>();
        Resource resource = helper.getLevel().getServer().getResourceManager().getResource(
                ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_map/npcs.json")).orElseThrow();
        try (InputStreamReader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            OsrsMapData map = OsrsMapData.forServer(helper.getLevel().getServer());
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("placements")) {
                JsonObject placement = entry.getAsJsonObject();
                int x = placement.get("x").getAsInt();
                int y = placement.get("y").getAsInt();
                int plane = placement.get("plane").getAsInt();
                if (!PvpRegionModel.isWilderness(x, y)
                        || !Double.isFinite(OsrsMapNpcPlacements.spawnTop(map, plane, x, y))) continue;
                // Renames the placed green dragon variant to the task family name so it compares
                // equal to assigned targets.
                targets.add(placement.get("entityId").getAsString()
                        .replace("green_dragon_260", "green_dragon"));
            }
        }
        return targets;
    }

    private static OsrsNpcEntity npc(ServerLevel level, String id) {
        return (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("anotherscape", id))
                .create(level);
    }

    /**
     * Writes a ten-kill task directly, skipping the master dialogue; the random TaskId makes each
     * assignment distinct.
     */
    private static void assign(FakePlayer player, String target, boolean wildernessOnly) {
        CompoundTag task = new CompoundTag();
        task.putUUID("TaskId", UUID.randomUUID());
        task.putString("Target", target);
        task.putInt("Assigned", 10);
        task.putInt("Remaining", 10);
        task.putBoolean("WildernessOnly", wildernessOnly);
        player.getPersistentData().put("AnotherscapeSlayerTask", task);
    }

    private static boolean hasTask(FakePlayer player) {
        return player.getPersistentData().contains("AnotherscapeSlayerTask");
    }

    private static CompoundTag task(FakePlayer player) {
        return player.getPersistentData().getCompound("AnotherscapeSlayerTask");
    }

    /**
     * Fake player that keeps the plain text of every system message, so the tests can read the
     * warning.
     */
    private static final class MessagePlayer extends FakePlayer {
        private final List<String> messages = new ArrayList<>();

        private MessagePlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "KrystiliaTest"));
        }

        @Override
        public void sendSystemMessage(Component message) {
            messages.add(message.getString());
        }
    }
}
