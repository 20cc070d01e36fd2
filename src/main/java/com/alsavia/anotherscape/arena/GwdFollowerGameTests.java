/*
 * Builds goblin NPCs that carry the dungeon's spawn tags, passes them through
 * GwdDungeonSystem.retainFollowers, and asserts which state that maintenance must leave alone:
 * health, position, combat target, a pending death countdown and the wander home. The follower
 * helper writes the persistent tags and the 600-tick respawn delay that every test relies on. The
 * replacements helper finds a respawned life by a marker tag, and the test expects the new entity
 * to carry that tag over. The death test moves the overworld clock directly, so it must put that
 * clock back in its finally block.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies that GWD follower maintenance cannot reset fighters or restart the
 * 30-second death cooldown of an {@link OsrsNpcEntity}.
 */
@GameTestHolder("anotherscape_gwd_followers")
@PrefixGameTestTemplate(false)
public final class GwdFollowerGameTests {
    /**
     * Key for the authored slot id; retainFollowers returns its map keyed by this id, which is why
     * every test looks up SPAWN_ID.
     */
    private static final String SPAWN_TAG = "anotherscapeGwdDungeonSpawn";
    private static final String SPAWN_ID = "bandos_goblin_1";
    /**
     * Written only by the death test, so replacements() ignores other goblins that share the
     * level.
     */
    private static final String TEST_LIFE_TAG = "anotherscapeGwdTestLife";

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void pursuingFollowersKeepTheirLifeAndDamage(GameTestHelper h) {
        TestFollower follower = follower(h);
        Player target = h.makeMockPlayer(GameType.SURVIVAL);
        follower.setTarget(target);
        // Half health lets the health check tell preserved damage apart from a reset to max
        // health.
        follower.setHealth(follower.getMaxHealth() / 2.0F);
        float health = follower.getHealth();
        // Moves the fighter 24 blocks off its home, so a maintenance pass that sent it home would
        // fail the X check.
        double x = follower.getX() + 24.0;
        follower.setPos(x, follower.getY(), follower.getZ());

        // Twelve passes show retention holds on repeated calls, not only on the first.
        for (int pass = 0; pass < 12; pass++) {
            Map<String, OsrsNpcEntity> present = GwdDungeonSystem.retainFollowers(List.of(follower));
            h.assertTrue(present.get(SPAWN_ID) == follower, "Pursuit keeps the same authored life on every population pass");
            h.assertFalse(follower.isRemoved(), "A fighting follower cannot be discarded");
            h.assertValueEqual(follower.getHealth(), health, "Combat damage is preserved");
            h.assertValueEqual(follower.getX(), x, "Maintenance does not teleport the fighter home");
            h.assertTrue(follower.getTarget() == target, "Maintenance preserves its combat target");
        }
        follower.discard();
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void deadFollowersKeepTheirFullRespawnWait(GameTestHelper h) {
        TestFollower follower = follower(h);
        ServerLevel level = h.getLevel();
        // The countdown follows the overworld game time, so the test jumps ahead by writing the
        // overworld's level data instead of waiting real ticks.
        ServerLevelData worldData = level.getServer().getWorldData().overworldData();
        long originalTime = level.getServer().overworld().getGameTime();
        BlockPos home = follower.blockPosition();
        String life = follower.getUUID().toString();
        // The UUID of this life becomes the marker that replacements() matches on the respawned
        // entity.
        follower.getPersistentData().putString(TEST_LIFE_TAG, life);
        follower.setPos(follower.getX() + 24.0, follower.getY(), follower.getZ());
        // Zero health first, so tickDeath treats the call as a real death.
        follower.setHealth(0.0F);
        try {
            follower.advanceDeath();
            // 600 comes from setRespawnDelayTicks(600) in follower(): 30 seconds at 20 ticks per
            // second.
            h.assertValueEqual(follower.respawnRemainingTicks(), 600L,
                    "A real death begins the full 30-second respawn delay");
            // Steps of 100 ticks stand for five-second maintenance passes; 599 is the last tick
            // before the deadline, where 600 - 599 leaves 1 tick remaining.
            for (int elapsed : new int[]{100, 200, 300, 400, 500, 599}) {
                worldData.setGameTime(originalTime + elapsed);
                Map<String, OsrsNpcEntity> present = GwdDungeonSystem.retainFollowers(List.of(follower));
                follower.advanceDeath();
                h.assertTrue(present.get(SPAWN_ID) == follower && !follower.isRemoved(),
                        "An outlying corpse still owns its slot before the deadline");
                h.assertValueEqual(follower.respawnRemainingTicks(), 600L - elapsed,
                        "Five-second maintenance neither skips nor restarts the cooldown");
                h.assertTrue(replacements(level, home, life).isEmpty(),
                        "No replacement appears before 30 seconds");
            }
            // At exactly 600 elapsed ticks the deadline is reached, so the corpse must go and one
            // replacement must appear.
            worldData.setGameTime(originalTime + 600L);
            follower.advanceDeath();
            List<OsrsNpcEntity> replacements = replacements(level, home, life);
            h.assertTrue(follower.isRemoved(), "The spent corpse leaves at its deadline");
            h.assertValueEqual(replacements.size(), 1, "Exactly one follower respawns");
            OsrsNpcEntity replacement = replacements.getFirst();
            h.assertValueEqual(replacement.blockPosition(), home, "Respawn returns to the saved home");
            h.assertValueEqual(replacement.getHealth(), replacement.getMaxHealth(),
                    "Only the new life restores full health");
            Map<String, OsrsNpcEntity> present = GwdDungeonSystem.retainFollowers(replacements);
            h.assertTrue(present.get(SPAWN_ID) == replacement && !replacement.isRemoved(),
                    "The replacement inherits ownership of the authored spawn slot");
        } finally {
            // Runs even when an assertion throws, so no corpse, respawn or shifted clock leaks
            // into other tests.
            follower.discard();
            replacements(level, home, life).forEach(Entity::discard);
            worldData.setGameTime(originalTime);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void duplicateCleanupPreservesCombatAndCooldown(GameTestHelper h) {
        // Four runs: the live follower scanned first or last, and alive or awaiting respawn. Each
        // run gets a fresh pair that shares one slot id and one home.
        for (boolean activeFirst : new boolean[]{false, true}) {
            for (boolean dead : new boolean[]{false, true}) {
                TestFollower active = follower(h);
                TestFollower duplicate = follower(h);
                // The active follower is set apart by damage or a started death and by its
                // 24-block offset; the duplicate stays a full-health copy at home.
                active.setHealth(dead ? 0.0F : active.getMaxHealth() / 2.0F);
                active.setPos(active.getX() + 24.0, active.getY(), active.getZ());
                if (dead) {
                    active.advanceDeath();
                }
                List<OsrsNpcEntity> candidates = activeFirst
                        ? List.of(active, duplicate) : List.of(duplicate, active);
                Map<String, OsrsNpcEntity> present = GwdDungeonSystem.retainFollowers(candidates);
                h.assertTrue(present.get(SPAWN_ID) == active && !active.isRemoved(),
                        "Combat and pending death remain authoritative regardless of scan order");
                h.assertTrue(duplicate.isRemoved(), "A fresh duplicate cannot reset that life");
                // Only a dead follower has a countdown to check.
                if (dead) {
                    h.assertValueEqual(active.respawnRemainingTicks(), 600L,
                            "Duplicate cleanup preserves the pending cooldown");
                }
                // retainFollowers has already removed the duplicate, as asserted above, so only
                // the active one needs discarding.
                active.discard();
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void reloadedFollowersRecoverWanderHome(GameTestHelper h) {
        TestFollower original = follower(h);
        BlockPos home = original.blockPosition();
        // Built without follower(): only the persistent data is copied over, which mimics an
        // entity loaded from disk that lacks its runtime home.
        TestFollower restored = new TestFollower(h.getLevel());
        restored.getPersistentData().merge(original.getPersistentData().copy());
        // Placed 24 blocks east of home (with 0.5 to centre on the block), so recovering the home
        // must not also move the entity.
        restored.setPos(home.getX() + 24.5, home.getY(), home.getZ() + 0.5);
        GwdDungeonSystem.retainFollowers(List.of(restored));
        h.assertValueEqual(restored.getRestrictCenter(), home,
                "A loaded or replacement follower recovers the persistent home");
        h.assertValueEqual(restored.getRestrictRadius(), 6.0F,
                "Idle wandering remains within two OSRS tiles");
        h.assertValueEqual(restored.getX(), home.getX() + 24.5,
                "Restoring the idle home does not relocate the current life");
        original.discard();
        restored.discard();
        h.succeed();
    }

    /**
     * The spawn sits at structure-relative block (8, 2, 8), turned into world coordinates, with
     * its feet centred on the block. setNoAi keeps it from moving between assertions. The respawn
     * tags record the entity type and home block, and the death test expects the new life to
     * appear at that block.
     */
    private static TestFollower follower(GameTestHelper h) {
        TestFollower follower = new TestFollower(h.getLevel());
        BlockPos home = h.absolutePos(new BlockPos(8, 2, 8));
        follower.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.0F, 0.0F);
        follower.setNoAi(true);
        CompoundTag data = follower.getPersistentData();
        data.putString(SPAWN_TAG, SPAWN_ID);
        data.putString("anotherscapeGwdFaction", "bandos");
        data.putBoolean("anotherscapeSlayerRespawn", true);
        data.putString("anotherscapeSlayerRespawnType",
                BuiltInRegistries.ENTITY_TYPE.getKey(follower.getType()).toString());
        data.putInt("anotherscapeSlayerRespawnX", home.getX());
        data.putInt("anotherscapeSlayerRespawnY", home.getY());
        data.putInt("anotherscapeSlayerRespawnZ", home.getZ());
        follower.setRespawnDelayTicks(600);
        return follower;
    }

    /**
     * The search box is the home block grown by 4 blocks. The dead original was moved 24 blocks
     * away, outside this box, so only a respawned life near home can match.
     */
    private static List<OsrsNpcEntity> replacements(ServerLevel level, BlockPos home, String life) {
        return level.getEntitiesOfClass(OsrsNpcEntity.class, new AABB(home).inflate(4.0),
                npc -> !npc.isRemoved() && life.equals(npc.getPersistentData().getString(TEST_LIFE_TAG)));
    }

    /**
     * advanceDeath exposes the protected tickDeath, so tests can step death handling by hand while
     * the AI is off.
     */
    private static final class TestFollower extends OsrsNpcEntity {
        private TestFollower(ServerLevel level) {
            super((EntityType) OsrsGeneratedContent.GOBLIN_2485.get(), level);
        }

        private void advanceDeath() {
            super.tickDeath();
        }
    }
}
