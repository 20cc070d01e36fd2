/*
 * Game tests for the Zebak water-jug mechanic: a jug can be pushed or pulled, it rolls, it bursts,
 * and its burst washes away poison. Each test opens a Fixture that spawns a Zebak boss with AI off
 * and a survival fake player, then calls zebakObjects to spawn the encounter's jug, acid and roar
 * cover. The test drives the jug through interactObject and manual tickObject calls, then checks
 * its position, whether it was removed and which poison it cleared. Closing the Fixture in
 * try-with-resources clears these entities even when an assertion throws, and h.succeed runs only
 * after that cleanup.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template prefixing is off, so the name "pvm_empty" is used as written and not joined to the
 * class name.
 */
@GameTestHolder("anotherscape_zebak_jugs")
@PrefixGameTestTemplate(false)
public final class ZebakJugGameTests {
    /**
     * Worked roll: each update moves the jug 0.4 blocks along the aimed line. Nine updates leave
     * it intact, and the tenth bursts it at 10 × 0.4 = 4.0 blocks from the start.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void aimedPushRollsThenClearsPoisonBehindCover(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            PvmMechanicEntity jug = f.jug();
            PvmMechanicEntity acid = f.object("acid");
            Vec3 start = jug.position();
            // The y component is zeroed before normalising so the aim is purely horizontal. The
            // player then stands 2 blocks on the far side, which makes the push head toward the
            // acid.
            Vec3 direction = acid.position().subtract(start).multiply(1, 0, 1).normalize();

            h.assertTrue(jug.meshAsset().equals("zebak_water_jug"), "Jug uses the real Zebak water-jug mesh");
            // A squared distance above 9 means the jug starts more than 3 blocks from the acid, so
            // the acid can only be washed if the jug actually moves.
            h.assertTrue(jug.distanceToSqr(acid) > 9.0D, "The spawned jug must be moved to clean the cover");
            f.player.setPos(start.subtract(direction.scale(2.0D)));
            // Only the main hand may start a roll; an off-hand call must return PASS so that one
            // click handled for both hands cannot push twice.
            h.assertValueEqual(
                PvmEncounterMechanics.interactObject(jug, f.player, InteractionHand.OFF_HAND),
                InteractionResult.PASS,
                "Offhand interaction must not launch a second push"
            );

            f.use(jug, false);
            h.assertTrue(jug.position().distanceToSqr(start) < 1.0E-4D, "Use starts a roll without teleporting the jug");
            f.advance(jug, 1);
            h.assertTrue(jug.position().distanceToSqr(start.add(direction.scale(0.4D))) < 1.0E-4D,
                "The jug rolls away from the player on its first update");
            h.assertFalse(acid.isRemoved(), "Poison remains until the jug bursts");

            f.advance(jug, 8);
            h.assertFalse(jug.isRemoved(), "The jug stays intact while rolling");
            f.advance(jug, 1);
            h.assertTrue(jug.isRemoved(), "The jug bursts at the end of its push");
            h.assertTrue(jug.position().distanceToSqr(start.add(direction.scale(4.0D))) < 1.0E-4D,
                "Push travels four blocks in the aimed direction");
            h.assertTrue(acid.isRemoved(), "Aimed jug burst clears the poison behind roar cover");
            h.assertFalse(f.object("roarCover").isRemoved(), "Washing poison preserves the roar cover");
        }
        h.succeed();
    }

    /**
     * The player stands 2 blocks east. Five pull updates bring the jug 1.5 blocks east, which
     * leaves it 0.5 blocks short of the acid that sits where the player stands.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void sneakPullRepositionsIntactJugAndAttackBurstsIt(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            PvmMechanicEntity jug = f.jug();
            Vec3 start = jug.position();
            f.player.setPos(start.add(2.0D, 0.0D, 0.0D));
            PvmMechanicEntity acid = f.acid(f.boss, start.add(2.0D, 0.0D, 0.0D));

            f.use(jug, true);
            f.advance(jug, 5);
            h.assertTrue(Math.abs(jug.getX() - start.x - 1.5D) < 1.0E-3D,
                "Sneaking pulls the jug one and a half blocks toward the player");
            h.assertFalse(jug.isRemoved(), "Pulling leaves the jug available for the next action");
            h.assertFalse(acid.isRemoved(), "An intact pulled jug does not wash poison");

            Vec3 stopped = jug.position();
            f.advance(jug, 5);
            h.assertTrue(jug.position().distanceToSqr(stopped) < 1.0E-4D, "A completed pull stops moving");
            h.assertFalse(jug.isRemoved(), "A completed pull never bursts later by itself");

            // The attack is checked straight after hurt returns, with no extra tick, so breaking
            // the jug and washing the poison both happen inside the hurt call.
            h.assertTrue(jug.hurt(f.level.damageSources().playerAttack(f.player), 2.0F), "A player can break the jug");
            h.assertTrue(jug.isRemoved() && acid.isRemoved(),
                "Attacking bursts the jug and immediately washes poison");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void pushCannotCrossSolidWalls(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            PvmMechanicEntity jug = f.jug();
            Vec3 start = jug.position();
            // The wall is two blocks high (the block and the one above it) and stands 2 blocks
            // east of the jug, in the path of a push from the west.
            BlockPos wall = BlockPos.containing(start.add(2.0D, 0.0D, 0.0D));
            // The original states are kept so the finally block can put the structure back even
            // when an assertion fails.
            BlockState lower = f.level.getBlockState(wall);
            BlockState upper = f.level.getBlockState(wall.above());
            try {
                f.level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
                f.level.setBlockAndUpdate(wall.above(), Blocks.STONE.defaultBlockState());
                f.player.setPos(start.add(-2.0D, 0.0D, 0.0D));

                f.use(jug, false);
                f.advance(jug, 10);
                h.assertTrue(jug.isRemoved(), "A pushed jug bursts when it hits a wall");
                // wall.getX() is the west face of the stone, so any x below it means the jug
                // stopped on the near side.
                h.assertTrue(jug.getX() < wall.getX(), "The jug cannot jump through the wall to a clear destination");
                h.assertTrue(Math.abs(jug.getY() - start.y) < 1.0E-3D,
                    "Wall collision cannot lift the jug onto the wall");
                h.assertTrue(Math.abs(jug.getZ() - start.z) < 1.0E-3D,
                    "Wall collision cannot sidestep the jug around a wall");
            } finally {
                f.level.setBlockAndUpdate(wall, lower);
                f.level.setBlockAndUpdate(wall.above(), upper);
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void pushStopsAtLedgesAndWater(GameTestHelper h) {
        // Air stands for a ledge and water for liquid. Each floor type gets its own Fixture, so
        // the two runs don't share entities.
        List<BlockState> unsafeFloors = List.of(Blocks.AIR.defaultBlockState(), Blocks.WATER.defaultBlockState());
        for (BlockState unsafeFloor : unsafeFloors) {
            try (Fixture f = new Fixture(h)) {
                PvmMechanicEntity jug = f.jug();
                Vec3 start = jug.position();
                // The floor is replaced one level below the jug, 2 blocks east, together with the
                // block north of it, so the two blocks span two z rows.
                BlockPos edge = BlockPos.containing(start.add(2.0D, -1.0D, 0.0D));
                List<BlockPos> positions = List.of(edge, edge.north());
                List<BlockState> originals = positions.stream().map(f.level::getBlockState).toList();
                try {
                    positions.forEach(pos -> f.level.setBlockAndUpdate(pos, unsafeFloor));
                    f.player.setPos(start.add(-2.0D, 0.0D, 0.0D));

                    f.use(jug, false);
                    f.advance(jug, 10);
                    h.assertTrue(jug.isRemoved(), "Pushed jug bursts at an unsafe floor edge");
                    // The 1.0E-3 tolerance allows the jug to stop on the edge block's west
                    // boundary, but not past it.
                    h.assertTrue(jug.getX() <= edge.getX() + 1.0E-3D,
                        "The jug does not cross a gap or water to reach dry land");
                    h.assertTrue(Math.abs(jug.getY() - start.y) < 1.0E-3D,
                        "The jug stays on the room's floor height");
                } finally {
                    for (int i = 0; i < positions.size(); i++) {
                        f.level.setBlockAndUpdate(positions.get(i), originals.get(i));
                    }
                }
            }
        }
        h.succeed();
    }

    /**
     * Worked climb: a push west at 0.4 blocks per update puts the jug at x − 1.6 after 4 updates,
     * on top of the slab at y + 0.5. By update 9 it is back on the floor, and update 10 bursts it
     * at x − 4.0, the same length as a push on flat ground.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void pushCrossesHalfSlabsAndReturnsToFlatGround(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            PvmMechanicEntity jug = f.jug();
            Vec3 start = jug.position();
            BlockPos slab = BlockPos.containing(start.add(-2.0D, 0.0D, 0.0D));
            // Two slab blocks side by side in z match the width of the floor edit in the ledge
            // test.
            List<BlockPos> positions = List.of(slab, slab.north());
            List<BlockState> originals = positions.stream().map(f.level::getBlockState).toList();
            try {
                positions.forEach(pos -> f.level.setBlockAndUpdate(pos, Blocks.SMOOTH_STONE_SLAB.defaultBlockState()));
                f.player.setPos(start.add(2.0D, 0.0D, 0.0D));

                f.use(jug, false);
                f.advance(jug, 4);
                h.assertFalse(jug.isRemoved(), "A half-block rise does not burst the jug");
                h.assertTrue(Math.abs(jug.getY() - start.y - 0.5D) < 1.0E-3D,
                    "Jug follows the lower slab's top surface");
                h.assertTrue(Math.abs(jug.getX() - start.x + 1.6D) < 1.0E-3D,
                    "Climbing the slab preserves horizontal progress");

                f.advance(jug, 5);
                h.assertFalse(jug.isRemoved(), "The jug rolls off the slab without bursting early");
                h.assertTrue(Math.abs(jug.getY() - start.y) < 1.0E-3D, "Jug returns to the original floor height");

                f.advance(jug, 1);
                h.assertTrue(jug.isRemoved(), "The jug bursts only when the full push finishes");
                h.assertTrue(jug.position().distanceToSqr(start.add(-4.0D, 0.0D, 0.0D)) < 1.0E-4D,
                    "Slab traversal does not relocate or shorten the push");
            } finally {
                for (int i = 0; i < positions.size(); i++) {
                    f.level.setBlockAndUpdate(positions.get(i), originals.get(i));
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void roarShelterRequiresStandingDirectlyBehindCover(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            PvmMechanicEntity cover = f.object("roarCover");
            PvmMechanicEntity acid = f.object("acid");

            // The player's starting spot from the Fixture, 7 blocks from the boss, does not count
            // as sheltered.
            h.assertFalse(PvmRaidMechanics.behindZebakCover(f.boss, f.player),
                "Standing four blocks behind the rock cannot bypass the contaminated shelter");

            f.player.setPos(acid.position());
            h.assertTrue(PvmRaidMechanics.behindZebakCover(f.boss, f.player),
                "The poison pool occupies the shelter two blocks directly behind the rock");

            // An x offset of 1.3 from the acid's spot falls outside the shelter radius, which is
            // checked against the acid's spot.
            f.player.setPos(acid.position().add(1.3D, 0.0D, 0.0D));
            h.assertFalse(PvmRaidMechanics.behindZebakCover(f.boss, f.player),
                "Standing outside the small shelter radius offers no roar protection");

            // Subtracting 1 in z moves toward the boss, so this spot is in front of the rock.
            f.player.setPos(cover.position().add(0.0D, 0.0D, -1.0D));
            h.assertFalse(PvmRaidMechanics.behindZebakCover(f.boss, f.player),
                "Standing on the boss side of the rock offers no roar protection");
        }
        h.succeed();
    }

    /**
     * The radius bounds come from the numbers: poison at 2.9 is washed and poison at 3.2 is not.
     * The diagonal cloud at (2.3, 2.3) has each axis under 2.9, yet it lies √10.58 ≈ 3.25 away, so
     * it survives only if distance is measured as a circle. Poison owned by another boss is placed
     * just 1 block away to show that the owner filter, not the distance, keeps it.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void burstOnlyCleansNearbyPoisonFromItsOwnBoss(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            PvmMechanicEntity jug = f.jug();
            Vec3 center = jug.position();
            // The second boss is placed 8 blocks away in z and is tracked in extraEntities so
            // close discards it.
            OsrsNpcEntity otherBoss = f.otherBoss(center.add(0.0D, 0.0D, 8.0D));
            PvmMechanicEntity near = f.acid(f.boss, center.add(2.9D, 0.0D, 0.0D));
            PvmMechanicEntity far = f.acid(f.boss, center.add(3.2D, 0.0D, 0.0D));
            PvmMechanicEntity foreign = f.acid(otherBoss, center.add(1.0D, 0.0D, 0.0D));
            AreaEffectCloud nearCloud = f.cloud(f.boss, center.add(0.0D, 0.0D, 2.9D));
            AreaEffectCloud farCloud = f.cloud(f.boss, center.add(0.0D, 0.0D, 3.2D));
            AreaEffectCloud diagonalCloud = f.cloud(f.boss, center.add(2.3D, 0.0D, 2.3D));
            AreaEffectCloud foreignCloud = f.cloud(otherBoss, center.add(0.0D, 0.0D, 1.0D));
            f.player.setPos(center.add(-2.0D, 0.0D, 0.0D));

            h.assertTrue(jug.hurt(f.level.damageSources().playerAttack(f.player), 2.0F), "Breaking jug is accepted");
            h.assertTrue(near.isRemoved() && nearCloud.isRemoved(),
                "Burst removes nearby poison and poison clouds");
            h.assertFalse(far.isRemoved() || farCloud.isRemoved(),
                "Poison outside the wash radius stays dangerous");
            h.assertFalse(diagonalCloud.isRemoved(),
                "Wash radius is circular, including at diagonal corners");
            h.assertFalse(foreign.isRemoved() || foreignCloud.isRemoved(),
                "A jug cannot clear another encounter's poison");
        }
        h.succeed();
    }

    /**
     * Worked reload: 3 updates place the jug 3 × 0.4 = 1.2 blocks along its path. The restored
     * copy needs 6 more updates intact and bursts on the 7th, which is update 10 in total, at 4.0
     * blocks.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void reloadPreservesMeshAndTheRemainingRoll(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            PvmMechanicEntity jug = f.jug();
            PvmMechanicEntity acid = f.object("acid");
            Vec3 start = jug.position();
            Vec3 direction = acid.position().subtract(start).multiply(1, 0, 1).normalize();
            f.player.setPos(start.subtract(direction.scale(2.0D)));

            f.use(jug, false);
            f.advance(jug, 3);
            // The jug is saved and loaded into a fresh entity, so the owner, mesh and roll
            // progress must all live in the saved tag.
            CompoundTag saved = jug.saveWithoutId(new CompoundTag());
            PvmMechanicEntity restored = ModEntities.PVM_MECHANIC.get().create(f.level);
            if (restored == null) {
                throw new AssertionError("Missing PvM mechanic entity");
            }
            restored.load(saved);
            // The old jug is discarded so only the restored copy can wash the acid. The copy goes
            // into extraEntities, so close discards it.
            jug.discard();
            f.extraEntities.add(restored);

            h.assertTrue(restored.meshAsset().equals("zebak_water_jug"),
                "Reload preserves the water-jug model");
            h.assertTrue(PvmEncounterMechanics.owner(restored) == f.boss,
                "Reload retains the jug's encounter owner");
            h.assertTrue(restored.position().distanceToSqr(start.add(direction.scale(1.2D))) < 1.0E-4D,
                "Reload retains progress along the roll");
            f.advance(restored, 6);
            h.assertFalse(restored.isRemoved(), "Reload does not burst the jug before its remaining roll completes");
            f.advance(restored, 1);
            h.assertTrue(restored.isRemoved() && acid.isRemoved(),
                "Reloaded jug completes the roll and washes poison");
            h.assertTrue(restored.position().distanceToSqr(start.add(direction.scale(4.0D))) < 1.0E-4D,
                "Reload does not restart or shorten the roll");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void removedBossCleansUpARollingJug(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            PvmMechanicEntity jug = f.jug();
            f.player.setPos(jug.position().add(-2.0D, 0.0D, 0.0D));
            f.use(jug, false);
            // The boss is discarded while the roll is still in progress, before any tick has run.
            f.boss.discard();

            // One tick through the encounter-level tickObject, without the boss argument, is
            // enough to remove an orphaned jug.
            PvmEncounterMechanics.tickObject(jug);
            h.assertTrue(jug.isRemoved(), "A rolling jug cannot outlive its encounter");
        }
        h.succeed();
    }

    /**
     * Holds the per-test world setup. It must be closed so the encounter objects, the extra
     * entities, the boss and the player are all removed.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final OsrsNpcEntity boss;
        final FakePlayer player;
        /**
         * Entities a test spawns beyond the encounter's own objects. close discards each one.
         */
        final List<Entity> extraEntities = new ArrayList<>();

        /**
         * Spawn order: the boss goes at structure-relative (16, 2, 16), and the player goes 7
         * blocks further along +z and is added to the level. The boss then targets the player.
         * Only after that do the encounter objects spawn, and the tests look them up by kind
         * through object().
         */
        Fixture(GameTestHelper h) {
            this.level = h.getLevel();
            this.boss = createBoss(h.absoluteVec(new Vec3(16.0D, 2.0D, 16.0D)));
            // A random UUID gives each Fixture's fake player its own profile.
            this.player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ZebakJugTest"));
            player.setGameMode(GameType.SURVIVAL);
            player.setPos(boss.position().add(0.0D, 0.0D, 7.0D));
            level.addFreshEntity(player);
            boss.setTarget(player);
            PvmRaidMechanics.zebakObjects(boss, true);
        }

        /**
         * The Zebak type is looked up by the id "anotherscape:zebak" and cast. A null result means
         * the type could not create an entity and fails the test outright.
         */
        private OsrsNpcEntity createBoss(Vec3 position) {
            OsrsNpcEntity created = (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("anotherscape", "zebak"))
                .create(level);
            if (created == null) {
                throw new AssertionError("Missing Zebak entity");
            }
            created.setPos(position);
            created.setNoAi(true);
            // Max health is raised before setHealth, because setHealth clamps to the current
            // maximum. With AI off the boss stays at its spawn point and does not act.
            created.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
            created.setHealth(1_000.0F);
            level.addFreshEntity(created);
            return created;
        }

        OsrsNpcEntity otherBoss(Vec3 position) {
            OsrsNpcEntity other = createBoss(position);
            extraEntities.add(other);
            return other;
        }

        PvmMechanicEntity jug() {
            return object("jug");
        }

        /**
         * Returns the first object of the given kind owned by this Fixture's boss, or throws an
         * AssertionError naming the kind when there is none.
         */
        PvmMechanicEntity object(String kind) {
            return PvmEncounterMechanics.objects(boss, kind).stream()
                .findFirst()
                .orElseThrow(() -> new AssertionError("Missing " + kind));
        }

        /**
         * Spawns a poison object for any owner, which lets tests place poison that belongs to a
         * foreign boss. It is tracked for cleanup.
         */
        PvmMechanicEntity acid(OsrsNpcEntity owner, Vec3 position) {
            PvmMechanicEntity acid = PvmEncounterMechanics.spawn(
                owner, "acid", position, Blocks.LIME_CARPET, "Test poison", 0, 150);
            extraEntities.add(acid);
            return acid;
        }

        /**
         * The cloud's owner is the boss passed in, which is what separates this encounter's clouds
         * from a foreign one. It has radius 0.5 and lasts 150 ticks.
         */
        AreaEffectCloud cloud(OsrsNpcEntity owner, Vec3 position) {
            AreaEffectCloud cloud = new AreaEffectCloud(level, position.x, position.y, position.z);
            cloud.setOwner(owner);
            cloud.setRadius(0.5F);
            cloud.setDuration(150);
            level.addFreshEntity(cloud);
            extraEntities.add(cloud);
            return cloud;
        }

        /**
         * Sneaking selects a pull and standing selects a push. The sneak state stays on the player
         * after this call, and any result other than CONSUME fails the test.
         */
        void use(PvmMechanicEntity jug, boolean pull) {
            player.setShiftKeyDown(pull);
            if (PvmEncounterMechanics.interactObject(jug, player, InteractionHand.MAIN_HAND) !=
                InteractionResult.CONSUME) {
                throw new AssertionError("Jug interaction was not accepted");
            }
        }

        /**
         * The loop stops as soon as the jug is removed, so asking for more ticks than the roll
         * needs is harmless.
         */
        void advance(PvmMechanicEntity jug, int ticks) {
            for (int tick = 0; tick < ticks && !jug.isRemoved(); tick++) {
                PvmRaidMechanics.tickObject(boss, jug, "jug");
            }
        }

        /**
         * Encounter objects are cleared first, then extras, boss and player are discarded, so
         * nothing from one test leaks into the next.
         */
        @Override
        public void close() {
            PvmEncounterMechanics.clear(boss);
            extraEntities.forEach(Entity::discard);
            boss.discard();
            player.discard();
        }
    }
}
