/*
 * Game tests that drive ZulrahEncounter.tick by hand. They check that phase changes dive, relocate
 * and re-form the same boss, and that persisted state survives a reload and clears on respawn.
 * They also check that a shrine boss is snapped to real water and held there. Each test edits the
 * live state compound in place to jump straight to a phase end, then counts out exact tick totals
 * against the 36-tick dive.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_zulrah")
@PrefixGameTestTemplate(false)
public final class ZulrahGameTests {
    private static final String STATE = "anotherscape.zulrah.state";

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void transitionsPreserveBossAndStayAtFixedPositions(GameTestHelper h) {
        // The empty template is outside the OSRS shrine, so anchors follow the home-relative
        // 3-blocks-per-tile layout.
        OsrsNpcEntity boss = h.spawn(OsrsGeneratedContent.ZULRAH.get(), new BlockPos(4, 3, 4));
        FakePlayer target = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "ZulrahTest"));
        target.setGameMode(GameType.SURVIVAL);
        // A target 9 blocks away lies inside the 64-block acquisition range, so attack logic runs
        // instead of idling.
        target.moveTo(boss.getX(), boss.getY(), boss.getZ() + 9.0D);
        boss.setTarget(target);
        ZulrahEncounter.tick(boss);
        Vec3 home = boss.position();
        UUID identity = boss.getUUID();
        // An arbitrary health value, so a later refill or replacement entity would be visible.
        boss.setHealth(73.0F);
        try {
            for (int rotation = 0; rotation < 4; rotation++) {
                CompoundTag state = boss.getPersistentData().getCompound(STATE);
                state.putInt("rotation", rotation);
                state.putInt("phase", 0);
                state.putBoolean("repeat", false);
                for (int next = 1; next < ZulrahRotation.phases(rotation).size(); next++) {
                    ZulrahRotation.Phase previous = ZulrahRotation.phase(rotation, next - 1);
                    // Setting the action index to the finished phase's action count makes the next
                    // tick start a dive instead of attacking.
                    state.putInt("action", previous.actions().length());
                    state.putInt("cooldown", 0);
                    Vec3 before = boss.position();
                    ZulrahEncounter.tick(boss); // Starts the 36-tick dive.
                    h.assertTrue(boss.getZulrahDiveTicks() == 36, "Dives after the phase finishes");
                    h.assertFalse(boss.hurt(h.getLevel().damageSources().generic(), 1.0F),
                            "Cannot hit a submerged boss");
                    // Seventeen more ticks bring the dive from 36 to 19, one short of the advance
                    // point.
                    for (int tick = 0; tick < 17; tick++) ZulrahEncounter.tick(boss);
                    h.assertTrue(boss.position().equals(before), "No travel before submerging");
                    // This tick decrements the dive to 18, which runs advance and moves the
                    // anchor.
                    ZulrahEncounter.tick(boss); // Half of the dive, when the anchor moves.
                    ZulrahRotation.Phase phase = ZulrahRotation.phase(rotation, next);
                    ZulrahRotation.Position position = phase.position();
                    // The expected offset mirrors the move formula: 3 blocks per tile from the
                    // middle coordinates, with z inverted.
                    Vec3 expected = home.add((position.osrsX() - 2268) * 3.0D, 0.0D,
                            (3074 - position.osrsY()) * 3.0D);
                    h.assertTrue(boss.position().distanceToSqr(expected) < 0.001D,
                            "Uses a fixed " + position + " anchor");
                    h.assertTrue(boss.getZulrahForm() == phase.form().ordinal(), "Visual form follows the phase");
                    // The remaining 18 ticks run the dive from 18 down to 0.
                    for (int tick = 0; tick < 18; tick++) ZulrahEncounter.tick(boss);
                    h.assertTrue(boss.getZulrahDiveTicks() == 0, "Emerges before attacking");
                    h.assertTrue(boss.getUUID().equals(identity) && boss.getHealth() == 73.0F,
                            "No replacement or health refill");
                }
                // The final phase is forced to finish in the same way, so the coming dive wraps
                // into a new rotation.
                state.putInt("action", ZulrahRotation.phases(rotation).getLast().actions().length());
                state.putInt("cooldown", 0);
                // Dive from the final phase, then loop to the repeated green opening.
                for (int tick = 0; tick < 37; tick++) ZulrahEncounter.tick(boss);
                // 37 ticks equals one start tick, 17 countdown ticks, the advance tick and 18
                // more. Advance sets phase 0 and repeat after the last phase.
                h.assertTrue(state.getInt("phase") == 0 && state.getBoolean("repeat"),
                        "Loops into repeated green opening");
            }

            // A chunk reload restores the current form and water anchor.
            CompoundTag blueState = boss.getPersistentData().getCompound(STATE);
            blueState.putInt("rotation", 3);
            blueState.putInt("phase", 0);
            blueState.putBoolean("repeat", false);
            // Action index 4 ends rotation 3's opening phase, so the next 37 ticks dive into its
            // next phase, which the test expects to be form 2.
            blueState.putInt("action", 4);
            blueState.putInt("cooldown", 0);
            for (int tick = 0; tick < 37; tick++) ZulrahEncounter.tick(boss);
            h.assertTrue(boss.getZulrahForm() == 2, "Persist a blue phase away from the starting position");
            OsrsNpcEntity restored = OsrsGeneratedContent.ZULRAH.get().create(h.getLevel());
            // Copying the persistent data carries the encounter compound, as a chunk save and
            // reload would.
            restored.getPersistentData().merge(boss.getPersistentData().copy());
            restored.moveTo(home.x, home.y, home.z); // The stored encounter anchor wins.
            restored.setTarget(target);
            // Because an anchor is already stored, this tick skips initialize and teleports the
            // copy from home to the saved anchor.
            ZulrahEncounter.tick(restored);
            h.assertTrue(restored.getZulrahForm() == boss.getZulrahForm(), "Chunk reload restores synchronized form");
            h.assertTrue(restored.position().distanceToSqr(boss.position()) < 0.001D,
                    "Chunk reload retains the current water position");

            // A respawn starts a fresh encounter.
            ZulrahEncounter.resetInheritedState(restored);
            // With state removed, this tick initializes from scratch, which resets form and dive
            // to zero.
            ZulrahEncounter.tick(restored);
            h.assertTrue(restored.getZulrahForm() == 0 && restored.getZulrahDiveTicks() == 0,
                    "New life starts green above water");
            restored.discard();
        } finally {
            boss.discard();
            target.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void shrineSpawnAndLegacyBossUseWaterline(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "OSRS world exists");
        BlockPos spawn = ZulrahEncounter.prepareSpawn(level);
        h.assertTrue(!level.getFluidState(spawn.below()).isEmpty(), "Spawn stands above real water");
        OsrsNpcEntity boss = OsrsGeneratedContent.ZULRAH.get().create(level);
        // Tile (2268, 3069), placed 8 blocks high, falls inside the shrine box, so the first tick
        // treats the boss as a shrine Zulrah and moves it to the middle water tile.
        boss.moveTo(OsrsMapData.minecraftCenterX(2268) + 0.5D, spawn.getY() + 8.0D,
                OsrsMapData.minecraftCenterZ(3069) + 0.5D);
        try {
            ZulrahEncounter.tick(boss);
            h.assertTrue(boss.blockPosition().equals(spawn), "Loaded shrine-top boss migrates to middle water pocket");
            // Both push and knockback add velocity, which the next tick's freeze and anchor
            // teleport must cancel.
            boss.push(10.0D, 10.0D, 10.0D);
            boss.knockback(10.0D, 1.0D, 1.0D);
            ZulrahEncounter.tick(boss);
            h.assertTrue(boss.blockPosition().equals(spawn) && boss.getDeltaMovement().lengthSqr() == 0.0D,
                    "Knockback and ordinary movement cannot beach Zulrah");
            h.assertTrue(boss.isNoGravity(), "Zulrah stays at the waterline");
        } finally {
            boss.discard();
        }
        h.succeed();
    }
}
