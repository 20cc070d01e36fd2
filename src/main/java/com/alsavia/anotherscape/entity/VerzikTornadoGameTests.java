/*
 * Exercises the tornado in game tests against a fake player whose hurt override only counts calls.
 * A no-AI cow serves as owner, so the owner's target changes only through setTarget. Each test
 * builds a Fixture that spawns owner, player and tornado and discards all three on close. The test
 * drives the tornado by calling tick directly after moving the player.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Functional pursuit, reload, game-mode and teardown coverage for Verzik tornadoes. */
@GameTestHolder("anotherscape_sotetseg")
@PrefixGameTestTemplate(false)
public final class VerzikTornadoGameTests {
    @GameTest(template = "pvm_empty")
    public static void followsAssignedPlayerThroughTurnsAndBossRetargeting(GameTestHelper h) {
        // try-with-resources runs Fixture.close even when an assertion throws.
        try (Fixture f = new Fixture(h)) {
            Cow distraction = h.spawn(EntityType.COW, 1, 2, 1);
            distraction.setNoAi(true);
            try {
                // The player is alive and assigned, so the fallback in tick never consults this
                // distraction.
                f.owner.setTarget(distraction);
                Vec3 start = f.tornado.position();
                f.player.setPos(start.add(5.0, 0.0, 0.0));
                f.tornado.tick();
                h.assertTrue(f.tornado.getX() > start.x, "The assigned player wins over the boss's unrelated aggro target");

                f.owner.setTarget(null);
                start = f.tornado.position();
                f.player.setPos(start.add(0.0, 0.0, 5.0));
                f.tornado.tick();
                // The player's box centre shares the tornado's x, so the step has no x component
                // and x must stay put.
                h.assertTrue(f.tornado.getZ() > start.z && Math.abs(f.tornado.getX() - start.x) < 1.0E-6,
                        "The tornado turns toward the player's current location with no boss target");

                start = f.tornado.position();
                f.player.setPos(start.add(0.0, 0.0, -5.0));
                f.tornado.tick();
                h.assertTrue(f.tornado.getZ() < start.z, "The tornado reverses when the player backtracks");
            } finally {
                distraction.discard();
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void creativePursuitAndSpectatorPausePreserveTargetAcrossReload(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // The player is 0.5 away, inside HIT_RANGE, so zero damage attempts shows that the hit
            // is withheld for a creative player.
            f.player.setGameMode(GameType.CREATIVE);
            Vec3 start = f.tornado.position();
            f.player.setPos(start.add(0.5, 0.0, 0.0));
            f.tornado.tick();
            h.assertTrue(f.tornado.getX() > start.x, "Creative maze participants still have a pursuing tornado");
            h.assertValueEqual(f.player.damageAttempts, 0, "Creative pursuit does not attempt damage");

            f.player.setGameMode(GameType.SPECTATOR);
            start = f.tornado.position();
            f.tornado.tick();
            // A spectator tick must leave the position unchanged and zero the velocity, not just
            // slow the tornado down.
            h.assertTrue(f.tornado.position().equals(start) && f.tornado.getDeltaMovement().equals(Vec3.ZERO),
                    "Spectating pauses pursuit and clears movement");
            CompoundTag saved = new CompoundTag();
            // The protected save hooks can be called here because the test shares the entity's
            // package.
            f.tornado.addAdditionalSaveData(saved);
            h.assertTrue(saved.hasUUID("Target") && saved.getUUID("Target").equals(f.player.getUUID()),
                    "The assigned player remains saved while pursuit is paused");

            // The plain constructor leaves target and owner null until readAdditionalSaveData
            // restores them from the tag.
            VerzikTornadoEntity reloaded = new VerzikTornadoEntity(ModEntities.VERZIK_TORNADO.get(), h.getLevel());
            try {
                reloaded.readAdditionalSaveData(saved);
                reloaded.setPos(start);
                f.player.setGameMode(GameType.SURVIVAL);
                reloaded.tick();
                h.assertTrue(reloaded.getX() > start.x, "Survival pursuit resumes from the saved assignment without boss aggro");
                // No hit happened while creative, so the saved cooldown is 0, and the reloaded
                // tornado strikes on its first survival tick.
                h.assertValueEqual(f.player.damageAttempts, 1, "Returning to survival restores contact damage");
            } finally {
                reloaded.discard();
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void contactStopsWithoutOvershootAndOwnerRemovalCleansUp(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.player.setGameMode(GameType.CREATIVE);
            Vec3 destination = f.player.getBoundingBox().getCenter();
            // At 0.01 away, the step min(0.055, 0.01) lands exactly on the centre. The second tick
            // then sees distance 0 and zeroes movement.
            f.tornado.setPos(destination.add(-0.01, 0.0, 0.0));
            f.tornado.tick();
            h.assertTrue(f.tornado.position().distanceTo(destination) < 1.0E-6, "A close target is reached without crossing over it");
            f.tornado.tick();
            h.assertTrue(f.tornado.position().distanceTo(destination) < 1.0E-6 && f.tornado.getDeltaMovement().equals(Vec3.ZERO),
                    "A stationary target does not make the tornado jitter back and forth");
            // Once the owner is discarded, resolve returns null and the next tick discards the
            // tornado.
            f.owner.discard();
            f.tornado.tick();
            h.assertTrue(f.tornado.isRemoved(), "Removing the owner removes its tornado");
        }
        h.succeed();
    }

    private static final class Fixture implements AutoCloseable {
        final RecordingPlayer player;
        final Cow owner;
        final VerzikTornadoEntity tornado;

        Fixture(GameTestHelper h) {
            ServerLevel level = h.getLevel();
            // Cow is a Mob, so setTarget can steer the tornado's fallback. No AI and no gravity
            // keep it still.
            this.owner = h.spawn(EntityType.COW, 2, 2, 2);
            this.owner.setNoAi(true);
            this.owner.setNoGravity(true);
            this.player = new RecordingPlayer(level);
            this.player.setGameMode(GameType.SURVIVAL);
            this.player.setPos(h.absoluteVec(new Vec3(6.0, 2.0, 3.0)));
            // Adding the player to the level lets level.getEntity resolve its UUID during tick.
            level.addNewPlayer(this.player);
            this.tornado = new VerzikTornadoEntity(level, h.absoluteVec(new Vec3(3.0, 2.0, 3.0)), this.player, this.owner);
            level.addFreshEntity(this.tornado);
        }

        @Override public void close() {
            this.tornado.discard();
            this.owner.discard();
            this.player.discard();
        }
    }

    /**
     * hurt counts the call and returns true without applying damage, so the player stays alive
     * across repeated hits.
     */
    private static final class RecordingPlayer extends FakePlayer {
        int damageAttempts;

        RecordingPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "TornadoTest"));
        }

        @Override public boolean hurt(DamageSource source, float amount) {
            damageAttempts++;
            return true;
        }
    }
}
