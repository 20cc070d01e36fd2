/*
 * Game tests that spawn each GWD encounter as one commander and three bodyguards, then drive the
 * respawn logic of OsrsNpcEntity by hand. Fixture creates the four members with a slayer respawn
 * anchor, a 600-tick delay and a legacy group of four. It also tags each member with a run id and
 * a slot index, so all() and slot() can still find a replacement life after the original entity is
 * removed. Tests kill a member by zeroing its health and calling tick(). They skip waiting by
 * rewriting the deadline stored in persistent data. Between ticks they call
 * EmeraldBossDistrict.configureEncounterRespawn repeatedly, to check that migration off the legacy
 * group never resets or duplicates a pending respawn.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_gwd_visits")
@PrefixGameTestTemplate(false)
public final class GwdRespawnGameTests {
    /**
     * Absolute game time at which a dead member is replaced. Writing now + N makes
     * respawnRemainingTicks report N, which lets a test jump to any point of the countdown.
     */
    private static final String DEADLINE = "anotherscapeRespawnAtGameTime";
    /**
     * Random per-fixture id, so lookups ignore entities left behind by an earlier encounter in the
     * same area.
     */
    private static final String TEST_RUN = "anotherscapeGwdRespawnTestRun";
    /**
     * Slot 0 is the commander and slots 1 to 3 are the guards. The assertions on slot(0) after a
     * respawn need the replacement life to carry the same tags.
     */
    private static final String TEST_SLOT = "anotherscapeGwdRespawnTestSlot";
    /**
     * Each encounter is one commander and exactly three guards, which matches the group size of 4
     * that Fixture writes.
     */
    private static final List<Encounter> ENCOUNTERS = List.of(
            new Encounter("kreearra_arena", OsrsGeneratedContent.KREEARRA::get, List.of(
                    OsrsGeneratedContent.WINGMAN_SKREE::get,
                    OsrsGeneratedContent.FLOCKLEADER_GEERIN::get,
                    OsrsGeneratedContent.FLIGHT_KILISA::get)),
            new Encounter("general_graardor_arena", OsrsGeneratedContent.GENERAL_GRAARDOR::get, List.of(
                    OsrsGeneratedContent.SERGEANT_STRONGSTACK::get,
                    OsrsGeneratedContent.SERGEANT_STEELWILL::get,
                    OsrsGeneratedContent.SERGEANT_GRIMSPIKE::get)),
            new Encounter("commander_zilyana_arena", OsrsGeneratedContent.COMMANDER_ZILYANA::get, List.of(
                    OsrsGeneratedContent.STARLIGHT::get,
                    OsrsGeneratedContent.GROWLER::get,
                    OsrsGeneratedContent.BREE::get)),
            new Encounter("kril_tsutsaroth_arena", OsrsGeneratedContent.KRIL_TSUTSAROTH::get, List.of(
                    OsrsGeneratedContent.TSTANON_KARLAK::get,
                    OsrsGeneratedContent.BALFRUG_KREEYATH::get,
                    OsrsGeneratedContent.ZAKLN_GRITCH::get)));

    /**
     * The whole test runs inside this one call: the 600-tick delays are never waited out, because
     * deadlines are rewritten instead.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void everyCommanderRespawnsRepeatedlyWithLivingBodyguards(GameTestHelper h) {
        for (Encounter encounter : ENCOUNTERS) {
            try (Fixture fixture = new Fixture(h, encounter)) {
                // All four members are configured before the first kill, so the commander dies
                // under the migrated rules rather than the legacy group.
                fixture.members.forEach(npc ->
                        EmeraldBossDistrict.configureEncounterRespawn(npc, encounter.id()));
                OsrsNpcEntity commander = fixture.members.getFirst();
                BlockPos home = commander.blockPosition();
                // A view of the three original guards, which are never killed, so the same objects
                // stay valid in every cycle.
                List<OsrsNpcEntity> guards = fixture.members.subList(1, 4);

                // Three kill cycles, each ending with `commander` reassigned to the freshly
                // spawned life.
                for (int cycle = 0; cycle < 3; cycle++) {
                    // Each new life is frozen again before it is killed, so that ticking it only
                    // exercises the death and respawn path.
                    commander.setNoAi(true);
                    commander.setNoGravity(true);
                    commander.setHealth(0.0F);
                    commander.tick();
                    // A full 600 ticks, the delay set in Fixture, while all three guards live.
                    // This shows the commander no longer stalls as a legacy group member would.
                    h.assertValueEqual(commander.respawnRemainingTicks(), 600L,
                            encounter.id() + " starts a full commander timer with all guards alive");

                    // Three samples: the full wait, the midpoint, and one tick before the
                    // deadline.
                    for (int remaining : new int[] {600, 300, 1}) {
                        commander.getPersistentData()
                                .putLong(DEADLINE, now(h.getLevel()) + remaining);
                        for (int pass = 0; pass < 3; pass++) {
                            // Repeated encounter configuration must not reset a running countdown.
                            EmeraldBossDistrict.configureEncounterRespawn(commander, encounter.id());
                            commander.tick();
                            h.assertFalse(commander.isRemoved(), "The commander waits for its deadline");
                            h.assertValueEqual(commander.respawnRemainingTicks(), (long) remaining,
                                    "Repeated population maintenance preserves the countdown");
                            // The corpse stays in the level while it waits, so the slot still
                            // holds exactly one entity.
                            h.assertValueEqual(fixture.slot(0).size(), 1,
                                    "The waiting corpse remains the commander's only life");
                        }
                    }

                    // Kept so the replacement can be shown to be a different entity, not the old
                    // one revived.
                    UUID oldLife = commander.getUUID();
                    // Zero ticks remaining, so the next tick must retire the corpse and spawn the
                    // replacement.
                    commander.getPersistentData().putLong(DEADLINE, now(h.getLevel()));
                    commander.tick();
                    h.assertTrue(commander.isRemoved(), "The spent commander retires on time");
                    h.assertValueEqual(fixture.slot(0).size(), 1,
                            "Exactly one commander returns for every kill");
                    // The old object is now removed, so the new commander is found through its
                    // slot tag.
                    commander = fixture.slot(0).getFirst();
                    h.assertFalse(commander.getUUID().equals(oldLife), "The next commander is a new life");
                    h.assertValueEqual(commander.blockPosition(), home, "The commander returns to its anchor");
                    h.assertValueEqual(commander.getHealth(), commander.getMaxHealth(),
                            "The new commander returns at full health");
                    // The replacement must start without a deadline, or it would respawn again at
                    // once or inherit a stale time.
                    h.assertFalse(commander.getPersistentData().contains(DEADLINE),
                            "The new life cannot inherit its previous deadline");
                    h.assertTrue(guards.stream().allMatch(npc -> npc.isAlive() && !npc.isRemoved()),
                            "Repeated boss kills neither require nor replace surviving bodyguards");
                    h.assertValueEqual(fixture.all().size(), 4,
                            "Repeated commander respawns keep exactly one four-member roster");
                }
            }
        }
        h.succeed();
    }

    /**
     * Simulates saved worlds in which members were still in the legacy group. Odd slots (guards 1
     * and 3) already have a 275-tick wait on disk. Even slots (the commander and guard 2) died
     * under group rules and never got a timer.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void savedGroupsMigrateWithoutRestartingPendingTimers(GameTestHelper h) {
        for (Encounter encounter : ENCOUNTERS) {
            try (Fixture fixture = new Fixture(h, encounter)) {
                for (int index = 0; index < fixture.members.size(); index++) {
                    OsrsNpcEntity npc = fixture.members.get(index);
                    npc.setHealth(0.0F);
                    // 0 → stalled, 1 → waiting, 2 → stalled, 3 → waiting.
                    boolean alreadyWaiting = index % 2 == 1;
                    if (alreadyWaiting) {
                        npc.getPersistentData()
                                .putLong(DEADLINE, now(h.getLevel()) + 275L);
                    } else {
                        // While still in the legacy group, a dead member stalls as long as
                        // another member is alive.
                        npc.tick();
                        h.assertFalse(npc.getPersistentData().contains(DEADLINE),
                                "The legacy group stalls a corpse while another member is alive");
                    }

                    // Migration removes the group fields but must not touch an existing respawn clock.
                    EmeraldBossDistrict.configureEncounterRespawn(npc, encounter.id());
                    h.assertFalse(npc.getPersistentData().contains("anotherscapeRespawnGroup")
                            || npc.getPersistentData().contains("anotherscapeRespawnGroupSize"),
                            "Maintenance removes both legacy group fields from commanders and guards");
                    // This tick either keeps the saved deadline (275) or starts a fresh 600-tick
                    // timer for the stalled corpse.
                    npc.tick();
                    h.assertValueEqual(npc.respawnRemainingTicks(), alreadyWaiting ? 275L : 600L,
                            "Migration preserves an existing wait and starts a stalled corpse's timer");
                    // Repeated maintenance plus ticks must leave one entity in the slot: the
                    // corpse, never a second copy.
                    for (int pass = 0; pass < 3; pass++) {
                        EmeraldBossDistrict.configureEncounterRespawn(npc, encounter.id());
                        npc.tick();
                        h.assertValueEqual(fixture.slot(index).size(), 1,
                                "Migration cannot duplicate a waiting encounter member");
                    }

                    // Expire this member's own deadline only, leaving the others untouched.
                    npc.getPersistentData().putLong(DEADLINE, now(h.getLevel()));
                    npc.tick();
                    h.assertValueEqual(fixture.slot(index).size(), 1,
                            "Each migrated member returns once at its own deadline");
                    // The corpse is gone, so the single entity in the slot is the replacement. For
                    // slots 1 to 3, slot 0 has already respawned alive.
                    h.assertTrue(fixture.slot(index).getFirst().isAlive(),
                            "A saved dead bodyguard can respawn while the commander is alive");
                }
                h.assertValueEqual(fixture.all().size(), 4,
                        "Migrating every saved encounter member keeps a single complete roster");
            }
        }
        h.succeed();
    }

    /**
     * Checks that a non-GWD encounter id still writes group fields. The entity is created but
     * never added to the level.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void echoEncounterGroupsKeepTheirSharedRespawnRequirement(GameTestHelper h) {
        OsrsNpcEntity echo = OsrsGeneratedContent.ECHO_DAGANNOTH_PRIME.get().create(h.getLevel());
        h.assertTrue(echo != null, "The grouped Echo commander can be created");
        try {
            EmeraldBossDistrict.configureEncounterRespawn(echo, "echo_dagannoth_kings");
            // getString returns an empty string for a missing key, so this equality also proves
            // that the key was written.
            h.assertValueEqual(echo.getPersistentData().getString("anotherscapeRespawnGroup"),
                    "echo_dagannoth_kings", "The GWD change preserves Echo grouping");
            h.assertValueEqual(echo.getPersistentData().getInt("anotherscapeRespawnGroupSize"),
                    3, "The Echo kings retain their three-member group");
        } finally {
            // Discarded in finally so a failed assertion does not leave the entity behind.
            echo.discard();
        }
        h.succeed();
    }

    /**
     * Deadlines are written against the overworld clock, not the test level's own time. The exact
     * 600/300/1 countdown assertions require this to be the clock that respawn timing reads.
     */
    private static long now(ServerLevel level) {
        return level.getServer().overworld().getGameTime();
    }

    /**
     * Guard suppliers are resolved lazily through the registry holders when Fixture creates
     * entities.
     */
    private record Encounter(String id, Supplier<EntityType<OsrsNpcEntity>> commander,
            List<Supplier<EntityType<OsrsNpcEntity>>> guards) {}

    /**
     * Owns one spawned encounter for the length of a try-with-resources block, and cleans up both
     * original members and their replacements.
     */
    private static final class Fixture implements AutoCloseable {
        private final ServerLevel level;
        private final BlockPos home;
        private final String run = UUID.randomUUID().toString();
        private final List<OsrsNpcEntity> members = new ArrayList<>();

        Fixture(GameTestHelper h, Encounter encounter) {
            this.level = h.getLevel();
            // Slot i is anchored at home + (2·i, 0, 0), so slot 3 sits 6 blocks east of the
            // commander.
            this.home = h.absolutePos(new BlockPos(8, 2, 8));
            List<Supplier<EntityType<OsrsNpcEntity>>> types = new ArrayList<>();
            types.add(encounter.commander());
            types.addAll(encounter.guards());
            for (int index = 0; index < types.size(); index++) {
                OsrsNpcEntity npc = types.get(index).get().create(level);
                h.assertTrue(npc != null, "The GWD encounter member can be created");
                BlockPos anchor = home.offset(index * 2, 0, 0);
                // Entities are placed at the block centre, so blockPosition() equals the anchor,
                // as the home check after respawn expects.
                npc.moveTo(anchor.getX() + 0.5D, anchor.getY(), anchor.getZ() + 0.5D, 0.0F, 0.0F);
                npc.setNoAi(true);
                npc.setNoGravity(true);
                CompoundTag data = npc.getPersistentData();
                data.putString(TEST_RUN, run);
                data.putInt(TEST_SLOT, index);
                // Slayer-style respawn data: the entity type key and the anchor block from which a
                // replacement is recreated.
                data.putBoolean("anotherscapeSlayerRespawn", true);
                data.putString("anotherscapeSlayerRespawnType", BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()).toString());
                data.putInt("anotherscapeSlayerRespawnX", anchor.getX());
                data.putInt("anotherscapeSlayerRespawnY", anchor.getY());
                data.putInt("anotherscapeSlayerRespawnZ", anchor.getZ());
                npc.setRespawnDelayTicks(600);
                // Legacy group of the encounter id and size 4, which the migration path is
                // expected to strip.
                npc.setRespawnGroup(encounter.id(), 4);
                // addFreshEntity returns false if the level rejects the entity, and the test then
                // fails here.
                h.assertTrue(level.addFreshEntity(npc), "The test encounter member joins the level");
                members.add(npc);
            }
        }

        List<OsrsNpcEntity> all() {
            // A box inflated by 24 around home easily covers anchors up to 6 blocks away. Removed
            // corpses and entities from other runs are filtered out.
            return level.getEntitiesOfClass(OsrsNpcEntity.class, new AABB(home).inflate(24.0D),
                    npc -> !npc.isRemoved() && run.equals(npc.getPersistentData().getString(TEST_RUN)));
        }

        List<OsrsNpcEntity> slot(int slot) {
            // getInt yields 0 for a missing key, but all() has already restricted the results to
            // entities carrying this run's tags.
            return all().stream()
                    .filter(npc -> npc.getPersistentData().getInt(TEST_SLOT) == slot)
                    .toList();
        }

        @Override
        public void close() {
            // Discards replacements found in the level as well as the original objects, some of
            // which may already be removed.
            all().forEach(Entity::discard);
            members.forEach(Entity::discard);
        }
    }
}
