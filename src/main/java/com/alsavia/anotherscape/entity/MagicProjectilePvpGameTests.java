/*
 * Game tests for magic projectiles whose damage figures are zero but which carry a slowness effect
 * and a tele block. They check that such a spell does nothing when either player stands in Ferox,
 * still takes effect when both are in the Wilderness, and is judged by where the players are at
 * impact rather than at launch. Each case opens a Fixture that creates two fake players in the
 * OSRS dimension, places them on tile centres, builds a spell from the caster, fires its hit
 * handler directly at the target, and discards the players on close.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.world.WorldSpawnPvpProtection;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_spell_barriers")
@PrefixGameTestTemplate(false)
public final class MagicProjectilePvpGameTests {
    /**
     * OSRS tile coordinates, converted to block centres by OsrsMapData when a player is placed.
     */
    private static final int FEROX_X = 3150, FEROX_Y = 3635, WILDERNESS_X = 3100, WILDERNESS_Y = 3600;

    private MagicProjectilePvpGameTests() {
    }

    @GameTest(template = "pvm_empty")
    public static void zeroDamageSpellsCannotDebuffFeroxOrCrossItsBoundary(final GameTestHelper h) {
        // Each pair is {caster in Ferox, target in Ferox}, covering every case with at least one
        // player in Ferox; the all-Wilderness case is the next test.
        for (final boolean[] safe : new boolean[][]{{true, true}, {false, true}, {true, false}}) {
            // A fresh Fixture per case keeps effects and tele blocks on one target from leaking
            // into the next assertion.
            try (Fixture f = new Fixture(h)) {
                f.position(f.caster, safe[0]);
                f.position(f.target, safe[1]);
                h.assertFalse(WorldSpawnPvpProtection.canFight(f.caster, f.target),
                        "A player inside Ferox prevents PvP in either direction");
                f.impact(f.spell());
                f.assertProtected(h);
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void zeroDamageSpellsStillDebuffPlayersInWilderness(final GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.position(f.caster, false);
            f.position(f.target, false);
            h.assertTrue(WorldSpawnPvpProtection.canFight(f.caster, f.target),
                    "Matching combat levels can fight outside Ferox");
            final float health = f.target.getHealth();
            f.impact(f.spell());
            h.assertTrue(f.target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                    "A zero-damage bind still applies its effect in Wilderness");
            h.assertTrue(TeleportBlockData.isBlocked(f.target),
                    "A zero-damage Tele Block still works in Wilderness");
            // Unchanged health shows that any effect came from the spell's effects, not from
            // damage.
            h.assertValueEqual(f.target.getHealth(), health, "The regression exercises effects without damage");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void returningToFeroxBeforeImpactStopsSpellEffects(final GameTestHelper h) {
        for (final boolean casterReturns : new boolean[]{false, true}) {
            try (Fixture f = new Fixture(h)) {
                f.position(f.caster, false);
                f.position(f.target, false);
                h.assertTrue(WorldSpawnPvpProtection.canFight(f.caster, f.target),
                        "The spell starts while both players are in Wilderness");
                // The spell is built while both are in the Wilderness, and one player moves into
                // Ferox before impact, so protection must be checked when it lands.
                final MagicProjectile spell = f.spell();
                f.position(casterReturns ? f.caster : f.target, true);
                f.impact(spell);
                f.assertProtected(h);
            }
        }
        h.succeed();
    }

    private static final class Fixture implements AutoCloseable {
        private final ServerLevel level;
        private final FakePlayer caster;
        private final FakePlayer target;

        private Fixture(final GameTestHelper h) {
            // Players are placed in the OSRS dimension, not the test's own level, since tile
            // coordinates only map there.
            level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
            h.assertTrue(level != null, "The test server has the OSRS dimension");
            caster = new TestPlayer(level, "FeroxCaster");
            target = new TestPlayer(level, "FeroxTarget");
        }

        private void position(final FakePlayer player, final boolean safe) {
            player.setPos(OsrsMapData.minecraftCenterX(safe ? FEROX_X : WILDERNESS_X),
                    70.0,
                    OsrsMapData.minecraftCenterZ(safe ? FEROX_Y : WILDERNESS_Y));
        }

        private MagicProjectile spell() {
            // Raw cast so the registered entity type fits the MagicProjectile constructor.
            final MagicProjectile spell = new MagicProjectile((EntityType) ModEntities.MAGIC_PROJECTILE.get(), level);
            spell.setOwner(caster);
            spell.setPos(caster.position());
            // All numeric impact values are zero, so only the slowness and tele-block settings can
            // show up on the target.
            return spell.configureImpact(0f, 0f, 0f, 0.0,
                            MobEffects.MOVEMENT_SLOWDOWN, 100, 1)
                    .configureTeleportBlock(100);
        }

        private void impact(final MagicProjectile spell) {
            try {
                // Calls the hit handler directly to skip flight and collision; the finally block
                // removes the spell even if the hit throws.
                spell.onHitEntity(new EntityHitResult(target));
            } finally {
                spell.discard();
            }
        }

        private void assertProtected(final GameTestHelper h) {
            h.assertFalse(target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                    "Safe-region protection blocks zero-damage spell debuffs");
            h.assertFalse(TeleportBlockData.isBlocked(target), "Safe-region protection blocks Tele Block");
        }

        /**
         * Runs at the end of each try block so both fake players leave the level before the next
         * case.
         */
        @Override
        public void close() {
            caster.discard();
            target.discard();
        }
    }

    /**
     * Overrides canHarmPlayer to always return true, so that check never blocks a hit and the
     * outcome turns on the region protection.
     */
    private static final class TestPlayer extends FakePlayer {
        private TestPlayer(final ServerLevel level, final String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
        }

        @Override
        public boolean canHarmPlayer(final Player ignored) {
            return true;
        }
    }
}
