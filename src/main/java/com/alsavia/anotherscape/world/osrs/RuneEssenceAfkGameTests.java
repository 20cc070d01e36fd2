/*
 * Game tests for AFK rune and dense essence mining in the OSRS dimension, where one interaction
 * starts a session that keeps extracting three items per cycle until something interrupts it. Each
 * test builds a Fixture. A Fixture forces a chunk, places a mesh anchor and a resource block, and
 * adds to the server's online-player map a survival fake player with an iron pickaxe and the XP
 * for the kind's required Mining level. Tests call RuneEssenceMiningEvents start, session and
 * advance directly, and set a session's next to the current game time to force a due extraction
 * instead of waiting. They also post NeoForge events to check the click, break, dimension and
 * logout handlers. Each Fixture must be closed, by try-with-resources or by checked on failure, so
 * its session, online entry, respawn record, blocks and forced chunk are undone.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsMapAssetBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under this namespace; with prefixing off, the "pvm_empty" template name is
 * used as written rather than combined with the class name.
 */
@GameTestHolder("anotherscape_mining_payments")
@PrefixGameTestTemplate(false)
public final class RuneEssenceAfkGameTests {
    /**
     * Runs one fixture per kind and checks that a single start yields three extractions. The first
     * extraction is forced at game time now, which sets the next deadline to now+100. The delays
     * of 98, 102 and 204 ticks then sit before the second deadline, just after it, and past the
     * third, so the server's own ticking must produce cycles two and three.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 260)
    public static void oneClickKeepsMiningThreeEssenceThroughRegrowth(GameTestHelper h) {
        List<Fixture> fixtures = new ArrayList<>();
        // Setup runs inside checked, so a failed assertion closes every fixture created so far
        // before the failure propagates.
        checked(fixtures, () -> {
            for (int index = 0; index < 2; index++) {
                Fixture f = new Fixture(h, index, index == 1);
                fixtures.add(f);

                // The off-hand click is posted first and must not open a session, so the start
                // comes only from the entry point chosen below.
                PlayerInteractEvent.RightClickBlock offhand = rightClick(f, InteractionHand.OFF_HAND);
                NeoForge.EVENT_BUS.post(offhand);
                h.assertTrue(RuneEssenceMiningEvents.session(f.player) == null,
                             "Offhand does not start another mining session");
                // Index 0, rune essence, starts with a main-hand right click; index 1, dense
                // essence, goes through left-click START, ABORT and STOP and then a block break.
                if (index == 0) {
                    PlayerInteractEvent.RightClickBlock click = rightClick(f, InteractionHand.MAIN_HAND);
                    NeoForge.EVENT_BUS.post(click);
                    h.assertTrue(click.isCanceled(),
                                 "Right-click starts mining without using the pickaxe on scenery");
                } else {
                    PlayerInteractEvent.LeftClickBlock click = new PlayerInteractEvent.LeftClickBlock(
                            f.player, f.target, Direction.WEST,
                            PlayerInteractEvent.LeftClickBlock.Action.START);
                    NeoForge.EVENT_BUS.post(click);
                    h.assertTrue(click.isCanceled(),
                                 "Left-click starts mining without damaging the imported pillar");

                    PlayerInteractEvent.LeftClickBlock released = new PlayerInteractEvent.LeftClickBlock(
                            f.player, f.target, Direction.WEST,
                            PlayerInteractEvent.LeftClickBlock.Action.ABORT);
                    NeoForge.EVENT_BUS.post(released);
                    // ABORT and STOP must both leave the session opened by START in place.
                    h.assertTrue(RuneEssenceMiningEvents.session(f.player) != null,
                                 "Releasing the mouse keeps click-once mining active");
                    PlayerInteractEvent.LeftClickBlock completed = new PlayerInteractEvent.LeftClickBlock(
                            f.player, f.target, Direction.WEST,
                            PlayerInteractEvent.LeftClickBlock.Action.STOP);
                    NeoForge.EVENT_BUS.post(completed);
                    h.assertTrue(RuneEssenceMiningEvents.session(f.player) != null,
                                 "Mouse STOP packets also preserve the active session");

                    // The break event goes straight to OsrsResourceGatheringEvents.onBreak rather
                    // than onto the bus, and must come back cancelled so the resource block is not
                    // destroyed.
                    BlockEvent.BreakEvent broken = new BlockEvent.BreakEvent(
                            f.level, f.target, f.level.getBlockState(f.target), f.player);
                    OsrsResourceGatheringEvents.onBreak(broken);
                    h.assertTrue(broken.isCanceled(),
                                 "Completing a normal block-break starts AFK mining without destroying the face");
                }
                RuneEssenceMiningEvents.Session session = RuneEssenceMiningEvents.session(f.player);
                h.assertTrue(session != null, "A single interaction creates a mining session");
                // now is the reference for every later deadline check: a new session's next is
                // now+100, so the first advance pays nothing.
                long now = f.level.getGameTime();
                h.assertValueEqual(session.next, now + 100L,
                                   "The first extraction waits the full interval");
                h.assertTrue(RuneEssenceMiningEvents.advance(f.player, session),
                             "The initial waiting session stays active");
                assertRewards(h, f, 0);

                // Twelve more start calls stand in for click spam; each must return true, keep the
                // same session object and leave next at now+100.
                for (int packet = 0; packet < 12; packet++) {
                    h.assertTrue(RuneEssenceMiningEvents.start(f.player, f.target),
                                 "Repeated clicks keep the existing session");
                }
                h.assertTrue(RuneEssenceMiningEvents.session(f.player) == session,
                             "Click spam does not replace the session");
                h.assertValueEqual(session.next, now + 100L,
                                   "Click spam cannot shorten or restart the deadline");

                // Setting next to now makes the session due at once, so this advance performs the
                // first extraction: three items, one XP award, and the face turned into the
                // depleted block.
                session.next = now;
                h.assertTrue(RuneEssenceMiningEvents.advance(f.player, session),
                             "One completed extraction keeps AFK mining active");
                assertRewards(h, f, 1);
                h.assertTrue(f.level.getBlockState(f.target).is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()),
                             "The harvested local face recharges");
                // After a cycle at game time now, the deadline becomes now+100, one full interval
                // later.
                h.assertValueEqual(session.next, now + 100L,
                                   "The next extraction waits a full interval");

                // While the face is depleted, advance returns true and start keeps the same
                // session, so mining waits for regrowth instead of ending, and no second reward is
                // paid yet.
                h.assertTrue(RuneEssenceMiningEvents.advance(f.player, session),
                             "Mining waits rather than stopping on a depleted face");
                h.assertTrue(RuneEssenceMiningEvents.start(f.player, f.target),
                             "Clicking the waiting face retains the existing session");
                h.assertTrue(RuneEssenceMiningEvents.session(f.player) == session,
                             "Regrowth waiting keeps the same session");
                assertRewards(h, f, 1);
            }
        });
        // At 98 ticks the now+100 deadline has not been reached, so a manual advance must still
        // report an active session, and the totals must still show one cycle.
        h.runAfterDelay(98L, () -> checked(fixtures, () -> {
            for (Fixture f : fixtures) {
                RuneEssenceMiningEvents.Session session = RuneEssenceMiningEvents.session(f.player);
                h.assertTrue(session != null && RuneEssenceMiningEvents.advance(f.player, session),
                             "One click remains active while the same face recharges");
                assertRewards(h, f, 1);
            }
        }));
        // By 102 ticks the server tick has passed the now+100 deadline and the face has regrown,
        // so two cycles are expected without another click.
        h.runAfterDelay(102L, () -> checked(fixtures, () -> {
            for (Fixture f : fixtures) {
                h.assertTrue(RuneEssenceMiningEvents.session(f.player) != null,
                             "The real server tick keeps mining on regrowth without another click");
                assertRewards(h, f, 2);
            }
        }));
        // At 204 ticks a third cycle is expected and the mesh list must still equal the single
        // original instance; only here are the fixtures closed and the test passed.
        h.runAfterDelay(204L, () -> checked(fixtures, () -> {
            for (Fixture f : fixtures) {
                h.assertTrue(RuneEssenceMiningEvents.session(f.player) != null,
                             "The original interaction reaches a third automatic extraction");
                assertRewards(h, f, 3);
                h.assertValueEqual(f.assets.instances(), List.of(f.original),
                                   "AFK cycles preserve the imported pillar mesh");
            }
            fixtures.forEach(Fixture::close);
            h.succeed();
        }));
    }

    /**
     * Each interruption is applied to a fresh dense-essence session whose deadline is forced to
     * the current tick, so any payout would otherwise happen on this advance.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void interruptionsCannotCompleteAnEssenceCycle(GameTestHelper h) {
        for (String reason : List.of("move", "sneak", "damage", "tool", "death", "spectator",
                                     "level", "wall", "removed", "menu")) {
            // Every reason reuses index 10, so the same site is rebuilt each time, and
            // try-with-resources clears it before the next reason.
            try (Fixture f = new Fixture(h, 10, true)) {
                h.assertTrue(RuneEssenceMiningEvents.start(f.player, f.target),
                             "A valid dense-mining session starts");
                RuneEssenceMiningEvents.Session session = RuneEssenceMiningEvents.session(f.player);
                session.next = f.level.getGameTime();
                switch (reason) {
                    case "move" -> f.player.setPos(f.player.position().add(0.3D, 0.0D, 0.0D));
                    case "sneak" -> f.player.setShiftKeyDown(true);
                    case "damage" -> f.player.hurtTime = 1;
                    case "tool" -> f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
                    case "death" -> f.player.setHealth(0.0F);
                    case "spectator" -> f.player.setGameMode(GameType.SPECTATOR);
                    // Replaces the Mining XP with the amount for level 37, which the assertion
                    // below expects to stop this dense-essence session.
                    case "level" -> SkillProgress.replaceExperiences(f.player,
                            Map.of("mining", SkillsBookData.experienceForLevel(37)));
                    // The player stands two blocks west of the target, so this stone fills the
                    // block between them; Fixture.close clears that block too.
                    case "wall" -> f.level.setBlock(f.target.west(), Blocks.STONE.defaultBlockState(), 3);
                    case "removed" -> f.level.setBlock(f.target, Blocks.AIR.defaultBlockState(), 3);
                    case "menu" -> f.player.containerMenu = ChestMenu.threeRows(
                            1, f.player.getInventory(), new SimpleContainer(27));
                    default -> throw new AssertionError(reason);
                }

                // The XP is read after the change, so the level case compares against its replaced
                // total.
                long before = SkillProgress.experience(f.player, "mining");
                h.assertFalse(RuneEssenceMiningEvents.advance(f.player, session),
                              reason + " stops the session before payout");
                h.assertValueEqual(f.player.getInventory().countItem(f.drop), 0,
                                   reason + " cannot grant essence");
                h.assertValueEqual(SkillProgress.experience(f.player, "mining"), before,
                                   reason + " cannot grant Mining XP");
            }
        }

        // start must return false with an empty main hand, and again after the player is moved ten
        // blocks further west while holding the pickaxe.
        try (Fixture f = new Fixture(h, 11, false)) {
            f.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            h.assertFalse(RuneEssenceMiningEvents.start(f.player, f.target),
                          "Bare hands cannot start AFK mining");
            f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            f.player.setPos(f.player.position().add(-10.0D, 0.0D, 0.0D));
            h.assertFalse(RuneEssenceMiningEvents.start(f.player, f.target),
                          "Remote essence faces cannot start mining");
        }

        // Both events go through the bus and must remove the session at once; the second start
        // between them shows that the first removal does not block new sessions.
        try (Fixture f = new Fixture(h, 12, false)) {
            h.assertTrue(RuneEssenceMiningEvents.start(f.player, f.target),
                         "A session starts before dimension travel");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(
                    f.player, OsrsMapDimension.OSRS_LEVEL, Level.OVERWORLD));
            h.assertTrue(RuneEssenceMiningEvents.session(f.player) == null,
                         "Dimension changes immediately remove the old session");

            h.assertTrue(RuneEssenceMiningEvents.start(f.player, f.target),
                         "A session can start before logging out");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f.player));
            h.assertTrue(RuneEssenceMiningEvents.session(f.player) == null,
                         "Logging out immediately removes the session");
            assertRewards(h, f, 0);
        }
        h.succeed();
    }

    /**
     * Two players start on one face with deadlines forced to the same tick. Only one three-item
     * extraction may result in total, and the second player keeps its session but gains no XP.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void twoMinersCannotHarvestTheSameFaceTwice(GameTestHelper h) {
        try (Fixture f = new Fixture(h, 30, true)) {
            // This second player is neither in the online-player map nor owned by the fixture, so
            // the finally block stops its session and discards it.
            FakePlayer other = new FakePlayer(f.level, new GameProfile(UUID.randomUUID(), "EssenceOther"));
            try {
                other.setGameMode(GameType.SURVIVAL);
                other.setPos(f.player.position());
                other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
                SkillProgress.replaceExperiences(other, Map.of("mining", f.startingXp));
                h.assertTrue(RuneEssenceMiningEvents.start(f.player, f.target)
                                     && RuneEssenceMiningEvents.start(other, f.target),
                             "Two players can select the same face");

                RuneEssenceMiningEvents.Session first = RuneEssenceMiningEvents.session(f.player);
                RuneEssenceMiningEvents.Session second = RuneEssenceMiningEvents.session(other);
                first.next = second.next = f.level.getGameTime();

                h.assertTrue(RuneEssenceMiningEvents.advance(f.player, first),
                             "The first miner finishes an extraction");
                h.assertTrue(RuneEssenceMiningEvents.advance(other, second),
                             "The second miner waits for the shared face to regrow");
                h.assertValueEqual(f.player.getInventory().countItem(f.drop)
                                           + other.getInventory().countItem(f.drop),
                                   3,
                                   "Two simultaneous completions yield one three-essence extraction in total");
                h.assertValueEqual(SkillProgress.experience(other, "mining"), f.startingXp,
                                   "Waiting on another miner's depletion grants no extra XP");
            } finally {
                RuneEssenceMiningEvents.stop(other);
                other.discard();
            }
        }
        h.succeed();
    }

    /**
     * Fills slots 1 and up with stone, then puts essence in slot 1, whose stack limit is 999,000.
     * With 998,998 only two spaces are free, so a three-item cycle must be refused whole: no
     * items, no XP, an unchanged resource block and no drops nearby. With 998,997, exactly three
     * spaces are free, and the cycle brings the stack to 999,000.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void automaticMiningNeedsRoomForTheEntireThreeEssenceReward(GameTestHelper h) {
        for (int index = 0; index < 2; index++) {
            try (Fixture f = new Fixture(h, 20 + index, index == 1)) {
                for (int slot = 1; slot < f.player.getInventory().items.size(); slot++) {
                    f.player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                }
                f.player.getInventory().setItem(1, new ItemStack(f.drop, 998_998));
                h.assertValueEqual(f.player.getInventory().getItem(1).getMaxStackSize(), 999_000,
                                   "AFK capacity checks honor the large essence stack limit");

                // start may refuse here already; either way the checks below must hold, and if it
                // succeeds the forced advance must return false.
                if (RuneEssenceMiningEvents.start(f.player, f.target)) {
                    RuneEssenceMiningEvents.Session session = RuneEssenceMiningEvents.session(f.player);
                    session.next = f.level.getGameTime();
                    h.assertFalse(RuneEssenceMiningEvents.advance(f.player, session),
                                  "Two free stack spaces cannot accept a three-essence cycle");
                }
                h.assertValueEqual(f.player.getInventory().countItem(f.drop), 998_998,
                                   "A full cycle is never partially paid");
                h.assertValueEqual(SkillProgress.experience(f.player, "mining"), f.startingXp,
                                   "A full inventory grants no XP");
                h.assertTrue(f.level.getBlockState(f.target).is(ModBlocks.OSRS_RESOURCE.get()),
                             "Capacity failure leaves the deposit active");
                h.assertTrue(f.level.getEntitiesOfClass(ItemEntity.class,
                                                        new AABB(f.target).inflate(5.0D)).isEmpty(),
                             "AFK mining does not spill rewards around a full inventory");

                // Any session is stopped so that the retry starts fresh after the stack is lowered
                // by one.
                RuneEssenceMiningEvents.stop(f.player);
                f.player.getInventory().getItem(1).setCount(998_997);
                h.assertTrue(RuneEssenceMiningEvents.start(f.player, f.target),
                             "Exactly three free stack spaces allow mining");
                RuneEssenceMiningEvents.Session session = RuneEssenceMiningEvents.session(f.player);
                session.next = f.level.getGameTime();
                h.assertTrue(RuneEssenceMiningEvents.advance(f.player, session),
                             "The full three-essence reward fits atomically");
                h.assertValueEqual(f.player.getInventory().countItem(f.drop), 999_000,
                                   "The reward fills the stack exactly to 999k");
                h.assertValueEqual(SkillProgress.experience(f.player, "mining"),
                                   f.startingXp + f.kind.experience(),
                                   "The completed cycle grants its Mining XP once");
            }
        }
        h.succeed();
    }

    /**
     * Builds a click aimed at the target's centre from its west face, the side the player stands
     * on.
     */
    private static PlayerInteractEvent.RightClickBlock rightClick(Fixture f, InteractionHand hand) {
        return new PlayerInteractEvent.RightClickBlock(
                f.player, hand, f.target,
                new BlockHitResult(Vec3.atCenterOf(f.target), Direction.WEST, f.target, false));
    }

    /**
     * Counts the drop across the whole inventory against three per cycle, and checks XP against
     * startingXp plus one award per cycle; the long cast makes the product be computed in long.
     */
    private static void assertRewards(GameTestHelper h, Fixture f, int cycles) {
        h.assertValueEqual(f.player.getInventory().countItem(f.drop),
                           cycles * 3,
                           "Every completed cycle grants exactly three essence");
        h.assertValueEqual(SkillProgress.experience(f.player, "mining"),
                           f.startingXp + (long) cycles * f.kind.experience(),
                           "Each cycle grants one base Mining XP award");
    }

    /**
     * Used where work spans runAfterDelay callbacks, which try-with-resources cannot cover. On any
     * exception or error every fixture in the list is closed, then the same failure is rethrown; a
     * fixture whose constructor throws is not yet in the list.
     */
    private static void checked(List<Fixture> fixtures, Runnable check) {
        try {
            check.run();
        } catch (RuntimeException | Error failure) {
            fixtures.forEach(Fixture::close);
            throw failure;
        }
    }

    /**
     * One isolated test site: an anchor block entity holding one mesh instance, a resource block
     * of the chosen kind, and a fake miner. close undoes setup, stopping the session first.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final BlockPos anchor;
        final BlockPos target;
        final OsrsMapAssetBlockEntity assets;
        final OsrsMapAssetBlockEntity.Instance original;
        final FakePlayer player;
        final OsrsResourceKind kind;
        final Item drop;
        /**
         * XP for the kind's required Mining level, so the player starts exactly at the threshold
         * and all reward checks compare against it.
         */
        final long startingXp;
        /**
         * The server's own UUID map; the player is put in at setup and removed on close.
         */
        final Map<UUID, ServerPlayer> online;

        Fixture(GameTestHelper h, int index, boolean dense) {
            level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
            if (level == null) {
                throw new AssertionError("The OSRS dimension is available");
            }
            // Each index shifts X by 32 blocks, two chunks, so fixtures never share a chunk.
            // 132_096 and index*32 are multiples of 16, so the anchor sits at a chunk corner and
            // the target, four blocks along X and Z, stays in that chunk.
            anchor = new BlockPos(132_096 + index * 32, level.getMinBuildHeight() + 1,
                                  132_096);
            // Forcing keeps the chunk loaded across the delayed checks; close releases it.
            level.setChunkForced(anchor.getX() >> 4, anchor.getZ() >> 4, true);
            // Runs before any block is placed in the chunk.
            OsrsMapChunkMaterializer.ensureMaterializedChunk(level, new ChunkPos(anchor));
            level.setBlock(anchor, ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState(), 3);
            // A missing block entity at the anchor fails the test at once.
            assets = (OsrsMapAssetBlockEntity) level.getBlockEntity(anchor);
            if (assets == null) {
                throw new AssertionError("The imported-mesh anchor exists");
            }
            target = new BlockPos(anchor.getX() + 4, 200, anchor.getZ() + 4);
            // The first argument depends on the kind; the fifth is twice the height from the
            // anchor up to the target row at y=200.
            original = new OsrsMapAssetBlockEntity.Instance(
                    dense ? 8981 : 34_773, 10, 0, 8, (200 - anchor.getY()) * 2, 8, false, 0, 0, 0, false, -1, 0, 0);
            // The first test later checks that the instance list still equals exactly this one
            // instance.
            assets.setInstances(List.of(original));

            kind = dense ? OsrsResourceKind.DENSE_ESSENCE : OsrsResourceKind.RUNE_ESSENCE;
            drop = dense ? ModItems.DARK_ESSENCE_FRAGMENTS.get() : ModItems.RUNE_ESSENCE.get();
            level.setBlock(target, ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                    .setValue(OsrsResourceBlock.KIND, kind), 3);

            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "EssenceAfk"));
            player.setGameMode(GameType.SURVIVAL);
            // The player stands at the bottom centre of the block two west of and one below the
            // target.
            player.setPos(Vec3.atBottomCenterOf(target.west(2).below()));
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            startingXp = SkillsBookData.experienceForLevel(kind.requiredLevel());
            SkillProgress.replaceExperiences(player, Map.of("mining", startingXp));
            online = onlinePlayers(level);
            online.put(player.getUUID(), player);
        }

        @Override
        public void close() {
            // Stops the session, drops the player from the online map and cancels any respawn
            // recorded at the target. It then clears the target, its west neighbour used by the
            // wall case, and the anchor, before unforcing the chunk and discarding the player.
            RuneEssenceMiningEvents.stop(player);
            online.remove(player.getUUID());
            OsrsResourceRespawnSavedData.get(level.getServer()).cancelUnidentifiedAt(target);
            level.setBlock(target, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(target.west(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(anchor, Blocks.AIR.defaultBlockState(), 3);
            level.setChunkForced(anchor.getX() >> 4, anchor.getZ() >> 4, false);
            player.discard();
        }
    }

    // The server's UUID-to-player map, so fake miners can be found as online players.
    @SuppressWarnings("unchecked")
    private static Map<UUID, ServerPlayer> onlinePlayers(ServerLevel level) {
        try {
            // The private field is read by name, and the map object itself is returned, so puts
            // and removes act on the server's lookup; a missing field ends the test with an
            // AssertionError.
            Field field = PlayerList.class.getDeclaredField("playersByUUID");
            field.setAccessible(true);
            return (Map<UUID, ServerPlayer>) field.get(level.getServer().getPlayerList());
        } catch (ReflectiveOperationException failure) {
            throw new AssertionError("Unable to register the fake miner with the online-player lookup", failure);
        }
    }
}
