/*
 * Drives the raid's puzzle and combat flow through the production doorway and puzzle handlers,
 * using fake players in one fixed raid instance and checking the progress they store in persistent
 * data. Each test builds its level and players through level() and player(), which records the
 * raid selection before adding the player and calling begin, and always runs cleanup in a finally
 * block. Clicks and doorway uses go through click() and door(). Both clear the trigger cooldown
 * first and assert that the handler accepted the interaction. click() turns a map tile into the
 * block just above the rebuilt surface, so tile coordinates in the tests match the blocks that are
 * actually placed.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.KephriEncounter;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_toa_flow")
@PrefixGameTestTemplate(false)
public final class ToaChallengeGameTests {
    /**
     * Index into GROUP_RAID_LEVELS and the instance number given to assignSelection; level() and
     * player() both use it, so the players and the level they are checked in stay the same.
     */
    private static final int INSTANCE = 2;
    /**
     * Persistent-data keys the tests read or clear; COOLDOWN is removed before each interaction so
     * consecutive calls are not affected by one left from the previous call.
     */
    private static final String PHASE = "anotherscapeToaFlowPhase";
    private static final String COOLDOWN = "anotherscapeToaTriggerCooldown";
    private static final String TRIALS = "anotherscapeToaScabarasTrials";

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void scabarasTrialsAndBothMatchingBoardsGateKephri(GameTestHelper h) {
        ServerLevel level = level(h);
        TestPlayer player = player(level);
        try {
            // Entering the first path doorway moves the phase from 0 to 1, which the remaining
            // doorway checks compare against.
            door(h, player, "toa_path_1");
            h.assertValueEqual(player.getPersistentData().getInt(PHASE), 1,
                    "Nexus doorway starts the Scabaras challenge");

            // The centre boss doorway does not advance past the remaining trials.
            door(h, player, "toa_boss_1");
            h.assertValueEqual(player.getPersistentData().getInt(PHASE), 1,
                    "The centre exit cannot skip any trials");
            // A second Kephri exit that must also leave the phase at 1 while trials are
            // incomplete.
            door(h, player, "toa_scabaras_kephri_0");
            h.assertValueEqual(player.getPersistentData().getInt(PHASE), 1,
                    "The branch exit shares the same gate");

            // The variant is read only after the start tile is clicked, and the test uses it to
            // recompute the same orders the controller uses.
            click(h, player, 3536, 5274);
            int variant = player.getPersistentData().getInt("anotherscapeToaScabarasVariant");
            // Recomputes the five-step sequence from the variant and a fixed seed; each entry is a
            // tile offset east of 3537 on row 5274.
            int[] memory = ToaRaidFlow.scabarasPermutation(5, variant, 85764261);
            for (int index : memory) {
                BlockPos tile = marker(level, 3537 + index, 5274);
                // Asserts the next tile is lit before it is clicked; the message adds the cursor
                // and ready flag so a failure shows how far the sequence got.
                h.assertTrue(level.getBlockState(tile).is(Blocks.YELLOW_GLAZED_TERRACOTTA),
                        "The next sequence tile is visible at " + tile + "; actual="
                                + level.getBlockState(tile) + ", cursor="
                                + player.getPersistentData().getInt("anotherscapeToaScabarasCursor")
                                + ", ready=" + player.getPersistentData().getInt("anotherscapeToaScabarasMemoryReady"));
                click(h, player, 3537 + index, 5274);
            }
            // Compares for equality, so the sequence clicks must set the memory bit and no other
            // trial bit.
            h.assertValueEqual(player.getPersistentData().getInt(TRIALS), ToaChallengeRules.MEMORY_TRIAL,
                    "Sequence interactions complete the first branch");

            // This passage needs the memory bit only, which is piece 0 in scabarasPassageOpen.
            door(h, player, "toa_scabaras_passage_0");
            h.assertValueEqual(OsrsMapData.osrsY(player.blockPosition().getZ()), 5285,
                    "The unlocked diagonal passage lands on the northern approach");
            // Offsets of six obelisks around tile 3557,5286: one row north and one row south, with
            // the middle row left empty.
            int[][] obelisks = {
                    {-1, -1}, {0, -1}, {1, -1},
                    {-1, 1}, {0, 1}, {1, 1}
            };
            // Clicks the obelisks in the permuted order; for example index 4 maps to offset {0,1},
            // which is tile 3557,5287.
            for (int index : ToaRaidFlow.scabarasPermutation(6, variant, 12456284)) {
                click(h, player, 3557 + obelisks[index][0], 5286 + obelisks[index][1]);
            }
            // Stage 2 means memory plus obelisk are done but matching is not.
            h.assertValueEqual(ToaChallengeRules.scabarasStage(
                            player.getPersistentData().getInt(TRIALS)), 2,
                    "The second trial unlocks matching, not the boss");
            door(h, player, "toa_scabaras_kephri_1");
            h.assertValueEqual(player.getPersistentData().getInt(PHASE), 1,
                    "Matching remains mandatory after the branch trials");

            // Order of symbols on the southern board; on the northern board each symbol sits at
            // the grid cell equal to its own number.
            int[] right = ToaRaidFlow.scabarasPermutation(9, variant, 5917441);
            for (int symbol = 4; symbol < 9; symbol++) {
                // Northern cell from the symbol: symbol 5 gives x 3568+2 = 3570 and y 5285+1 =
                // 5286.
                int northX = 3568 + symbol % 3;
                int northY = 5285 + symbol / 3;
                click(h, player, northX, northY);
                // Crossing after each northern pick must land on the southern platform at y 5274.
                door(h, player, "toa_scabaras_matching_0");
                h.assertValueEqual(OsrsMapData.osrsY(player.blockPosition().getZ()), 5274,
                        "Crossing reaches the clear opposite matching platform");
                int index = 0;
                // Linear search for the symbol's southern position; it relies on the permutation
                // containing every symbol from 0 to 8.
                while (right[index] != symbol) {
                    index++;
                }
                // The southern grid starts one row lower, at 5273; index 7, for example, maps to
                // 3569,5275.
                click(h, player, 3568 + index % 3, 5273 + index / 3);
                // Returns north only between pairs; after the last symbol, 8, the player stays
                // south for the Kephri door.
                if (symbol < 8) {
                    door(h, player, "toa_scabaras_matching_1");
                }
            }
            h.assertTrue(ToaChallengeRules.scabarasComplete(
                            player.getPersistentData().getInt(TRIALS)),
                    "Actual board clicks complete the matching trial");
            // With matching done, the same door now moves the phase to 2; TestPlayer.teleportTo
            // moves the player in place, so the position check below sees the arrival tile.
            door(h, player, "toa_scabaras_kephri_1");
            h.assertValueEqual(player.getPersistentData().getInt(PHASE), 2,
                    "A completed challenge advances into Kephri's encounter");
            // Allows one tile of slack around x 3540 for the arrival point.
            h.assertTrue(
                    Math.abs(OsrsMapData.osrsX(player.blockPosition().getX())
                            - 3540) <= 1,
                    "The party arrives in Kephri's actual room");
            h.succeed();
        } finally {
            cleanup(level, player);
        }
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void scabarasNumberAndLightsOpenTheOtherBranch(GameTestHelper h) {
        ServerLevel level = level(h);
        TestPlayer player = player(level);
        try {
            door(h, player, "toa_path_1");
            // Start tile of the northern number trial, one row above the memory start tile.
            click(h, player, 3536, 5286);
            int variant = player.getPersistentData().getInt("anotherscapeToaScabarasVariant");
            // Target sum ranges from 20 to 45. Tiles are worth index+1, from 1 to 9, and the
            // greedy pass from 9 down can reach any total up to 45; for example, 30 takes 9, 8, 7
            // and 6.
            int remaining = 20 + Math.floorMod(variant >>> 5, 26);
            for (int index = 8; index >= 0; index--) {
                if (index + 1 <= remaining) {
                    // Two rows of five, so index 8 is tile 3540,5285.
                    click(h, player, 3537 + index % 5, 5284 + index / 5);
                    remaining -= index + 1;
                }
            }
            h.assertValueEqual(remaining, 0, "The tablet target has a valid symbol sum");
            h.assertValueEqual(player.getPersistentData().getInt(TRIALS),
                    ToaChallengeRules.NUMBER_TRIAL,
                    "Actual number tiles complete the northern first trial");

            door(h, player, "toa_scabaras_passage_1");
            h.assertValueEqual(OsrsMapData.osrsY(player.blockPosition().getZ()), 5275,
                    "The number route crosses to the southern lights");
            // Eight lamps surround centre tile 3557,5274, with the centre left out; each array
            // index is also the lamp's bit in the lights mask.
            int[][] lights = {
                    {-1, -1}, {0, -1}, {1, -1},
                    {-1, 0}, {1, 0},
                    {-1, 1}, {0, 1}, {1, 1}
            };
            // Bitmask of lamps that are lit when the board is generated.
            int initial = player.getPersistentData().getInt("anotherscapeToaScabarasLights");
            int solution = -1;
            // Tries all 256 switch subsets. Order does not matter because toggles are XORs. Each
            // pressed switch flips itself and lamps at Manhattan distance 1; for example, index 3
            // at {-1,0} flips bits 0, 3 and 5. The target is all eight lit, 0xFF.
            for (int switches = 0; switches < 256; switches++) {
                int result = initial;
                for (int index = 0; index < lights.length; index++) {
                    if ((switches & (1 << index)) == 0) {
                        continue;
                    }
                    for (int neighbor = 0; neighbor < lights.length; neighbor++) {
                        if (Math.abs(lights[index][0] - lights[neighbor][0])
                                + Math.abs(lights[index][1] - lights[neighbor][1]) <= 1) {
                            result ^= 1 << neighbor;
                        }
                    }
                }
                if (result == 0xFF) {
                    solution = switches;
                    break;
                }
            }
            h.assertTrue(solution >= 0, "Every generated lights board is solvable");
            for (int index = 0; index < lights.length; index++) {
                if ((solution & (1 << index)) != 0) {
                    int x = 3557 + lights[index][0];
                    int y = 5274 + lights[index][1];
                    // Only lamps in the chosen subset are clicked, each exactly once, and each
                    // must be a redstone lamp block.
                    h.assertTrue(level.getBlockState(marker(level, x, y))
                                    .is(net.minecraft.world.level.block.Blocks.REDSTONE_LAMP),
                            "Lights have visible clickable blocks");
                    click(h, player, x, y);
                }
            }
            // Number plus lights is the other way to reach stage 2.
            h.assertValueEqual(ToaChallengeRules.scabarasStage(
                            player.getPersistentData().getInt(TRIALS)), 2,
                    "The number and lights route unlocks the shared matching trial");
            door(h, player, "toa_scabaras_kephri_1");
            h.assertValueEqual(player.getPersistentData().getInt(PHASE), 1,
                    "The alternative route also requires matching before Kephri");
            h.succeed();
        } finally {
            cleanup(level, player);
        }
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void apmekenRequiresRoomKillsAfterTheOldTimeout(GameTestHelper h) {
        ServerLevel level = level(h);
        TestPlayer spectator = player(level);
        TestPlayer player = player(level);
        try {
            door(h, player, "toa_path_2");
            // The first player is marked as spectating, standing in for a dead party member, while
            // the second player stays in combat.
            spectator.getPersistentData().putInt("anotherscapeToaSpectatingPhase", 1);
            CompoundTag state = player.getPersistentData();
            // Backdates the room start by 1801 ticks, one tick past 90 seconds at 20 ticks per
            // second, to show that elapsed time alone does not complete the room.
            state.putLong("anotherscapeToaApmekenStartedAt", level.getGameTime() - 1801L);
            player.tickCount = 20;
            ToaRaidFlow.tick(player);
            h.assertValueEqual(state.getInt("anotherscapeToaApmekenSpawned"), 1,
                    "A living teammate keeps combat running after the first party member dies");
            h.assertValueEqual(state.getInt("anotherscapeToaApmekenComplete"), 0,
                    "Waiting beyond 90 seconds does not complete combat");
            door(h, player, "toa_boss_2");
            h.assertValueEqual(state.getInt(PHASE), 1,
                    "Ba-Ba stays locked while monkeys survive");

            // One pass per monkey. Clearing the next-spawn time before each tick lets that tick
            // spawn the pending monkey.
            for (int killed = 0; killed < ToaChallengeRules.APMEKEN_TOTAL_MONKEYS; killed++) {
                state.putLong("anotherscapeToaApmekenNextSpawn", 0L);
                ToaRaidFlow.tick(player);
                OsrsNpcEntity monkey = raidNpcs(level).stream()
                        .filter(npc -> npc.getPersistentData().getBoolean("anotherscapeToaApmekenMonkey"))
                        .findFirst().orElseThrow(() -> new AssertionError("A pending room monkey must spawn"));
                // onBossDeath must return true, showing that the room's death hook handled the
                // monkey.
                h.assertTrue(ToaRaidFlow.onBossDeath(monkey), "A real room NPC death reaches the challenge controller");
                // Discarded so the next pass finds the newly spawned monkey instead of this one.
                monkey.discard();
                h.assertValueEqual(state.getInt("anotherscapeToaApmekenDefeated"), killed + 1,
                        "Each room death counts once");
                if (killed < ToaChallengeRules.APMEKEN_TOTAL_MONKEYS - 1) {
                    h.assertValueEqual(state.getInt("anotherscapeToaApmekenComplete"), 0,
                            "Partial kills cannot finish combat");
                }
            }
            h.assertValueEqual(state.getInt("anotherscapeToaApmekenComplete"), 1,
                    "The final kill unlocks the exit");
            door(h, player, "toa_boss_2");
            h.assertValueEqual(state.getInt(PHASE), 2,
                    "The completed room leads into Ba-Ba");
            h.succeed();
        } finally {
            // Both players are cleaned up, with the spectator last; cleanup also discards raid
            // NPCs.
            cleanup(level, player);
            cleanup(level, spectator);
        }
    }

    /**
     * Requires a solid block at the tile and stands the player on its top centre before calling
     * the puzzle handler, so the handler sees the player at the clicked tile.
     */
    private static void click(GameTestHelper h, TestPlayer player, int x, int y) {
        BlockPos target = marker(player.serverLevel(), x, y);
        h.assertFalse(player.serverLevel().getBlockState(target).isAir(),
                "Puzzle target is a rendered, clickable block at " + x + "," + y);
        player.absMoveTo(target.getX() + 0.5, target.getY() + 1, target.getZ() + 0.5);
        player.getPersistentData().remove(COOLDOWN);
        h.assertTrue(ToaRaidFlow.interactPuzzle(player, target),
                "Production puzzle handler accepts the block");
    }

    /**
     * Tile centre in block coordinates, one block above the rebuilt surface height at that column,
     * where puzzle blocks are expected.
     */
    private static BlockPos marker(ServerLevel level, int x, int y) {
        int blockX = OsrsMapData.minecraftCenterX(x);
        int blockZ = OsrsMapData.minecraftCenterZ(y);
        int surface = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                OsrsMapData.forServer(level.getServer()), 0, blockX, blockZ);
        return new BlockPos(blockX, surface + 1, blockZ);
    }

    private static void door(GameTestHelper h, TestPlayer player, String id) {
        player.getPersistentData().remove(COOLDOWN);
        h.assertTrue(ToaRaidFlow.interactDoorway(player, id), "Production doorway handler accepts " + id);
    }

    /**
     * Looks up the server level for INSTANCE rather than the test's own level; the assertion fails
     * the test if that level is not registered.
     */
    private static ServerLevel level(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer()
                .getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(INSTANCE));
        h.assertTrue(level != null, "ToA test instance exists");
        return level;
    }

    /**
     * Selection is assigned before the player is added and begin runs, so begin sees the selected
     * destination and instance.
     */
    private static TestPlayer player(ServerLevel level) {
        TestPlayer player = new TestPlayer(level);
        RaidDimension.assignSelection(player, RaidDestination.TOMBS_OF_AMASCUT, INSTANCE);
        level.addNewPlayer(player);
        ToaRaidFlow.begin(player);
        return player;
    }

    /**
     * Collects into a new list, filtered by the raid-id tag, so cleanup can discard the entities
     * while looping over the list.
     */
    private static List<OsrsNpcEntity> raidNpcs(ServerLevel level) {
        List<OsrsNpcEntity> result = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc
                    && "tombs_of_amascut"
                            .equals(npc.getPersistentData().getString("anotherscapeRaidId"))) {
                result.add(npc);
            }
        }
        return result;
    }

    private static void cleanup(ServerLevel level, TestPlayer player) {
        RaidDimension.clearSelection(player);
        player.discard();
        for (OsrsNpcEntity npc : raidNpcs(level)) {
            // Encounter cleanup runs before each NPC is discarded.
            KephriEncounter.cleanup(npc);
            npc.discard();
        }
    }

    /**
     * Fake player with a random identity for each test. It reports non-creative, and its
     * teleportTo ignores the target level and moves the player in place.
     */
    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "ToaChallengeTest"));
        }

        @Override
        public boolean isCreative() {
            return false;
        }

        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            absMoveTo(x, y, z, yaw, pitch);
        }
    }
}
