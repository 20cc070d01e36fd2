/*
 * Checks shooting stars from two sides: the packaged per-layer mesh files, read byte by byte, and
 * the live star lifecycle of falling, landing, relocating, AFK mining, interruption, depletion,
 * expiry and server stop. The lifecycle test calls ShootingStars.tick with explicit game times
 * instead of waiting for real ticks, so each reward or state change can be checked at the exact
 * tick where it happens and one tick before. The star lives in the shared ShootingStars.STARS map
 * keyed by server, so the test clears it first and stops it again in a finally block. TestPlayer
 * lets tests switch disconnect, spectator and overlay capture directly.
 */
package com.alsavia.anotherscape.expansion;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With PrefixGameTestTemplate(false), the "pvm_empty" template name is used as written and not
 * prefixed with the class name.
 */
@GameTestHolder("anotherscape_shooting_stars")
@PrefixGameTestTemplate(false)
public final class ShootingStarsGameTests {
    /**
     * Runs entirely on the first tick, reading classpath resources, and succeeds straight away, so
     * the 100-tick timeout only bounds a hang.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void everyCacheLayerIsPackagedWithGeometryAndAnimation(GameTestHelper h) throws IOException {
        // Cache object ids for layers 1 through 9 in order, indexed by layer - 1; layer 0 uses its
        // own id below.
        int[] objects = {41229, 41228, 41227, 41226, 41225, 41224, 41223, 41021, 41020};
        for (int layer = 0; layer <= 9; layer++) {
            // For example, layer 1 maps to 41229, layer 9 to 41020, and layer 0 to 41019.
            int id = layer == 0 ? 41019 : objects[layer - 1];
            // Only layers 1 to 9 are checked against ShootingStarModels.objectId; layer 0 is read
            // from the packaged file but has no objectId assertion.
            if (layer > 0) h.assertValueEqual(
                    ShootingStarModels.objectId(layer), id, "correct cache object for layer " + layer);
            // Files are bucketed by id >>> 8, so 41229 resolves to ".../objects/161/o41229.bin.gz"
            // and 41019 to ".../objects/160/o41019.bin.gz".
            String path = "/assets/anotherscape/osrs_map/objects/"
                    + (id >>> 8) + "/o" + id + ".bin.gz";
            // The leading slash resolves from the classpath root, and a missing file yields null,
            // which the next assertion reports.
            InputStream resource = ShootingStarsGameTests.class.getResourceAsStream(path);
            h.assertTrue(resource != null, "packaged cache model " + id);
            // try-with-resources closes the gzip stream and the resource under it even when an
            // assertion throws part way through.
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(resource))) {
                // Header fields must be read in exactly this order (int, int, int, unsigned short,
                // unsigned byte), because every later read depends on the stream position.
                h.assertValueEqual(in.readInt(), 0x41534F41, "cache mesh header");
                h.assertValueEqual(in.readInt(), 4, "cache mesh version");
                h.assertValueEqual(in.readInt(), id, "cache mesh identity");
                h.assertValueEqual(in.readUnsignedShort(), 1, "one star geometry");
                h.assertValueEqual(in.readUnsignedByte(), 10, "cache location type");

                // Each vertex is three floats; only the second is kept, as the running maximum
                // height. Starting at 0 means a mesh lying entirely below zero gives a top of 0.
                int vertices = in.readInt();
                float top = 0;
                for (int i = 0; i < vertices; i++) {
                    in.readFloat();
                    top = Math.max(top, in.readFloat());
                    in.readFloat();
                }
                // Half the highest vertex must equal the interaction height within 0.001; for
                // example, a top of 4.0 requires height(layer) to be 2.0.
                if (layer > 0) h.assertTrue(
                        Math.abs(top * 0.5F - ShootingStarModels.height(layer)) < 0.001,
                        "interaction height matches the solid cache rock");
                int faces = in.readInt();
                // Both counts must exceed these floors, so a simplified placeholder mesh fails
                // here.
                h.assertTrue(vertices > 300 && faces > 600, "original detailed cache mesh");
                // Each face record is three vertex indices, then an int, a byte and another int,
                // with 24 more bytes following only when that last int is non-negative.
                for (int i = 0; i < faces; i++) {
                    for (int corner = 0; corner < 3; corner++) {
                        int vertex = in.readInt();
                        h.assertTrue(vertex >= 0 && vertex < vertices, "valid triangle vertex");
                    }
                    in.readInt();
                    in.readUnsignedByte();
                    if (in.readInt() >= 0) in.skipNBytes(24);
                }

                // Animation block: a flag, then a frame count. Each frame holds a tick duration,
                // then 12 bytes per vertex, plus one byte per face when the flag is set.
                boolean alphaAnimated = in.readBoolean();
                int frames = in.readUnsignedShort();
                // Layer 0 must have 55 frames, layer 9 none, and layers 1 to 8 exactly 46.
                h.assertValueEqual(frames, layer == 0 ? 55 : layer == 9 ? 0 : 46,
                        "original cache animation frames");
                int duration = 0;
                for (int frame = 0; frame < frames; frame++) {
                    int frameTicks = in.readUnsignedShort();
                    h.assertTrue(frameTicks > 0, "cache animation duration");
                    duration += frameTicks;
                    // 12L keeps the byte count in long arithmetic, so a large vertex count cannot
                    // overflow int.
                    in.skipNBytes(vertices * 12L + (alphaAnimated ? faces : 0));
                }
                // For layer 0, the summed frame ticks minus one must be 54, the same value
                // arrivalAnimationTime settles at in the fall test.
                if (layer == 0) h.assertValueEqual(duration - 1, 54,
                        "server waits for the complete cache landing animation, excluding the hidden first frame");
                // A read of -1 proves no bytes trail the last frame, so the whole record was
                // consumed by the layout above.
                h.assertValueEqual(in.read(), -1, "complete cache model stream");
            }
        }
        h.succeed();
    }

    /**
     * The body schedules its main checks at tick 340, inside the 500-tick limit.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 500)
    public static void starsRemainVisibleAndMineableUntilDepletedOrExpired(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        ServerLevel level = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "OSRS level exists");
        // Clears any star left over from other tests before a fresh Star is registered, so later
        // entity and map checks start from a known state.
        ShootingStars.stop(server);

        ShootingStars.Star s = new ShootingStars.Star();
        // Registering under this server is what stop later removes, checked by the containsKey
        // assertion at the end.
        ShootingStars.STARS.put(server, s);
        // The fall test stops the star, which drops the map entry, and then puts it back so the
        // relocations below act on a registered star.
        assertFallAndLanding(h, s, level);
        TestPlayer player = new TestPlayer(level);
        // Lands a layer-7 star at each of four sites in turn, capturing the previous entities
        // first so their removal can be checked after each move.
        for (int site = 0; site < 4; site++) {
            List<Entity> previous = entities(s);
            h.assertTrue(ShootingStars.land(server, s, site, 7, server.overworld().getGameTime()),
                    "star spawns at site " + site);
            h.assertTrue(previous.stream().allMatch(Entity::isRemoved),
                    "relocation removes the old star");
            assertVisible(h, s);
            h.assertValueEqual(ShootingStars.join(player), 1,
                    "join succeeds at site " + site + " around " + s.pos);
            // Arrival checks: outside the hitbox, within 8 blocks of the centre (squared distance
            // under 64), on a walkable block, and facing within about 37 degrees of the star (dot
            // product above 0.8).
            h.assertTrue(!s.target.getBoundingBox().intersects(player.getBoundingBox()),
                    "arrival is outside the rock");
            h.assertTrue(player.distanceToSqr(s.pos.getCenter()) < 64,
                    "arrival is in mining range");
            h.assertTrue(AdventureLocations.walkable(level, player.blockPosition()),
                    "arrival has a safe floor");
            Vec3 towardStar = s.target.position().subtract(player.position()).normalize();
            h.assertTrue(player.getLookAngle().dot(towardStar) > 0.8,
                    "arrival faces the star");
        }

        // Captured after the last relocation, at site 3; the delayed check expects the identical
        // entities after real ticks pass.
        List<Entity> original = entities(s);
        // Real server ticks run until tick 340, showing that an untouched star keeps its entities
        // and its health without any mining.
        h.runAtTickTime(340, () -> {
            try {
                h.assertTrue(entities(s).equals(original),
                        "unvisited star retains its original entities");
                assertVisible(h, s);
                h.assertValueEqual(s.health, 20, "nearby players do not automatically mine");

                // The third argument marks the event as a load from saved data; posting it stands
                // in for a stored rock entity reappearing, which must be cancelled.
                EntityJoinLevelEvent staleLoad = new EntityJoinLevelEvent(s.rock, level, true);
                NeoForge.EVENT_BUS.post(staleLoad);
                h.assertTrue(staleLoad.isCanceled(), "saved stars still get cleaned up after restart");

                // Only the rock is discarded, yet ensureEntities rebuilds all three, and the old
                // target and marker must also end up removed.
                s.rock.discard();
                h.assertTrue(ShootingStars.ensureEntities(s), "missing display is repaired");
                h.assertTrue(original.stream().allMatch(Entity::isRemoved),
                        "repair leaves no old hitbox or label");
                assertVisible(h, s);
                // The player joins again after the repair, because the helpers below use the new
                // target entity.
                ShootingStars.join(player);
                // The two helpers run in this order: assertAfkMining fully depletes the star, and
                // then assertMiningStops lands its own stars.
                assertAfkMining(h, s, player);
                assertMiningStops(h, s, player);
            } finally {
                ShootingStars.stop(server);
                player.discard();
            }
            h.succeed();
        });
    }

    /**
     * Rewards follow a 120-tick cycle, with XP of 30 + layer * 12 and dust of 1 + layer / 3. Layer
     * 7 gives 30 + 84 = 114 XP and 1 + 2 = 3 dust.
     */
    private static void assertAfkMining(GameTestHelper h, ShootingStars.Star s, TestPlayer player) {
        MinecraftServer server = player.server;
        long now = server.overworld().getGameTime();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // The fake player starts below Mining 70, so mining a layer-7 star must open no session.
        ShootingStars.mine(player);
        h.assertTrue(s.miners.isEmpty(), "Mining below 70 cannot start layer 7");

        // Sets mining XP to exactly the level-70 threshold and records it as the baseline for
        // every XP delta below.
        SkillProgress.replaceExperiences(player, Map.of("mining", SkillsBookData.experienceForLevel(70)));
        long xp = SkillProgress.experience(player, "mining");
        // An off-hand interaction is consumed (cancelled) but must not start a session.
        PlayerInteractEvent.EntityInteract offhand = new PlayerInteractEvent.EntityInteract(
                player, InteractionHand.OFF_HAND, s.target);
        NeoForge.EVENT_BUS.post(offhand);
        h.assertTrue(offhand.isCanceled() && s.miners.isEmpty(), "offhand cannot start mining");
        PlayerInteractEvent.EntityInteractSpecific clickAt =
                new PlayerInteractEvent.EntityInteractSpecific(
                        player, InteractionHand.MAIN_HAND, s.target, new Vec3(0, 1, 0));
        NeoForge.EVENT_BUS.post(clickAt);
        h.assertTrue(clickAt.isCanceled(), "specific right-click starts mining");
        h.assertValueEqual(s.miners.size(), 1, "one click starts one session");
        h.assertValueEqual(ExpansionData.balance(player, "stardust"), 0,
                "starting gives no instant dust");

        // At 119 ticks no reward has landed; the first one arrives at exactly now + 120.
        ShootingStars.tick(server, now + 119);
        h.assertValueEqual(SkillProgress.experience(player, "mining"), xp,
                "no XP before six seconds");
        // Twenty rounds of command, right-click and left-click must each be handled while leaving
        // health at 20, so input spam never speeds up chipping.
        for (int i = 0; i < 20; i++) {
            ShootingStars.mine(player);
            PlayerInteractEvent.EntityInteract click = new PlayerInteractEvent.EntityInteract(
                    player, InteractionHand.MAIN_HAND, s.target);
            NeoForge.EVENT_BUS.post(click);
            h.assertTrue(click.isCanceled(), "generic right-click is handled");
            AttackEntityEvent attack = new AttackEntityEvent(player, s.target);
            NeoForge.EVENT_BUS.post(attack);
            h.assertTrue(attack.isCanceled(), "left-click is handled without damaging the star");
        }
        h.assertValueEqual(s.health, 20, "spam clicking does not chip the star");

        ShootingStars.tick(server, now + 120);
        h.assertValueEqual(s.health, 19, "first completed cycle chips once");
        h.assertValueEqual(ExpansionData.balance(player, "stardust"), 3,
                "layer 7 pays dust");
        h.assertValueEqual(SkillProgress.experience(player, "mining"), xp + 114,
                "first cycle pays XP");
        h.assertTrue(player.actionBar.contains("+114 Mining XP"),
                "each cycle displays actual XP");
        // Ticks 239 and 240 show that the second reward needs no further input and comes exactly
        // one cycle after the first.
        ShootingStars.tick(server, now + 239);
        h.assertValueEqual(SkillProgress.experience(player, "mining"), xp + 114,
                "no early second XP");
        ShootingStars.tick(server, now + 240);
        h.assertValueEqual(SkillProgress.experience(player, "mining"), xp + 228,
                "AFK second cycle pays XP");
        h.assertValueEqual(ExpansionData.balance(player, "stardust"), 6,
                "AFK second cycle pays dust");

        // A second miner joins mid-star; its XP and dust are tracked in parallel from here on.
        TestPlayer other = new TestPlayer(s.level);
        try {
            ShootingStars.join(other);
            other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            SkillProgress.replaceExperiences(other,
                    Map.of("mining", SkillsBookData.experienceForLevel(70)));
            long otherXp = SkillProgress.experience(other, "mining");
            AttackEntityEvent attack = new AttackEntityEvent(other, s.target);
            NeoForge.EVENT_BUS.post(attack);
            h.assertValueEqual(s.miners.size(), 2, "left-click starts a second miner");
            // Ticking again at now + 240 leaves health at 18 while the new miner still receives
            // its own 114 XP, so an extra miner adds rewards, not depletion.
            ShootingStars.tick(server, now + 240);
            h.assertValueEqual(s.health, 18,
                    "another miner cannot accelerate shared depletion");
            h.assertValueEqual(SkillProgress.experience(other, "mining"), otherXp + 114,
                    "second miner gets personal XP");
            // Seeds: the first player has been paid for cycles 1 and 2 (228 XP, 6 dust), the
            // second for one cycle (114 XP, 3 dust).
            long expectedXp = xp + 228;
            long expectedOtherXp = otherXp + 114;
            int expectedDust = 6;
            int expectedOtherDust = 3;
            double oldHeight = s.target.getBoundingBox().getYsize();
            List<Entity> depleted = entities(s);

            // Layer paid on cycle c is 7 - (c - 1) / 20, so cycles 1 to 20 pay layer 7 and 121 to
            // 140 pay layer 1. For example, cycle 25 pays layer 6 with 102 XP and 3 dust, and
            // cycle 125 pays layer 1 with 42 XP and 1 dust.
            for (int cycle = 3; cycle <= 140; cycle++) {
                int layer = 7 - ((cycle - 1) / 20);
                expectedXp += 30 + layer * 12;
                expectedOtherXp += 30 + layer * 12;
                expectedDust += 1 + layer / 3;
                expectedOtherDust += 1 + layer / 3;
                ShootingStars.tick(server, now + cycle * 120L);
                h.assertValueEqual(SkillProgress.experience(player, "mining"), expectedXp,
                        "XP on every cycle " + cycle);
                h.assertValueEqual(SkillProgress.experience(other, "mining"), expectedOtherXp,
                        "other miner XP on cycle " + cycle);
                h.assertValueEqual(ExpansionData.balance(player, "stardust"), expectedDust,
                        "dust on every cycle " + cycle);
                h.assertValueEqual(ExpansionData.balance(other, "stardust"), expectedOtherDust,
                        "other miner dust on cycle " + cycle);
                if (cycle == 19) h.assertValueEqual(s.layer, 7,
                        "layer lasts the full two minutes");
                // Twenty cycles of 120 ticks is 2400 ticks; the 20th reward both pays layer 7 and
                // uncovers layer 6, so the hitbox shrinks and the label changes.
                if (cycle == 20) {
                    h.assertValueEqual(s.layer, 6, "two minutes uncover the next layer");
                    h.assertTrue(s.target.getBoundingBox().getYsize() < oldHeight,
                            "rock shrinks with layer");
                    h.assertTrue(s.marker.getCustomName().getString().contains("Mining 60"),
                            "label updates");
                }
                // After cycle 140 the star has no entities left to check, so visibility is skipped
                // there.
                if (cycle < 140) assertVisible(h, s);
            }

            h.assertValueEqual(s.layer, 0, "AFK mining continues until every layer is depleted");
            h.assertTrue(s.miners.isEmpty(), "depletion clears every session");
            h.assertTrue(depleted.stream().allMatch(Entity::isRemoved),
                    "depletion removes all entities");
            h.assertTrue(s.level == null && s.pos == null, "depletion releases the site");
            ShootingStars.mine(player);
            // 16920 is 141 * 120, one cycle past the last reward; a mine command after depletion
            // pays nothing.
            ShootingStars.tick(server, now + 16920);
            h.assertValueEqual(SkillProgress.experience(player, "mining"), expectedXp,
                    "no XP after depletion");
        } finally {
            other.discard();
        }
    }

    /**
     * Sets Mining 40, then for each of seven interruption reasons lands a fresh layer-4 star at
     * site 0, starts mining with a right-click, applies the interruption at tick 119 and ticks to
     * 120. The session must be gone and unpaid.
     */
    private static void assertMiningStops(GameTestHelper h, ShootingStars.Star s, TestPlayer player) {
        MinecraftServer server = player.server;
        long now = server.overworld().getGameTime();
        SkillProgress.replaceExperiences(player, Map.of("mining", SkillsBookData.experienceForLevel(40)));
        long xp = SkillProgress.experience(player, "mining");
        int dust = ExpansionData.balance(player, "stardust");
        for (String reason : List.of("move", "tool", "damage", "offline",
                "death", "spectator", "stop")) {
            // Each iteration lands with the same "now", so the session's first reward is due at
            // now + 120 every time.
            ShootingStars.land(server, s, 0, 4, now);
            ShootingStars.join(player);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            PlayerInteractEvent.EntityInteract click = new PlayerInteractEvent.EntityInteract(
                    player, InteractionHand.MAIN_HAND, s.target);
            NeoForge.EVENT_BUS.post(click);
            h.assertValueEqual(s.miners.size(), 1,
                    "generic right-click starts session for " + reason);
            ShootingStars.tick(server, now + 119);
            // Each case changes one condition: a one-block move, an empty hand, a nonzero hurt
            // time, the disconnect flag, zero health, spectator mode, or an explicit stop.
            switch (reason) {
                case "move" -> player.absMoveTo(player.getX() + 1, player.getY(), player.getZ());
                case "tool" -> player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                case "damage" -> player.hurtTime = 5;
                case "offline" -> player.offline = true;
                case "death" -> player.setHealth(0);
                case "spectator" -> player.spectator = true;
                case "stop" -> ShootingStars.stopMining(player);
            }
            ShootingStars.tick(server, now + 120);
            h.assertTrue(s.miners.isEmpty(), reason + " stops mining before the reward");
            h.assertValueEqual(SkillProgress.experience(player, "mining"), xp,
                    reason + " gives no XP");
            h.assertValueEqual(ExpansionData.balance(player, "stardust"), dust,
                    reason + " gives no dust");
            // Every condition is restored before the next reason, and ticking to 240 after
            // rejoining shows that a cleared session is not resumed by itself.
            player.hurtTime = 0;
            player.offline = false;
            player.spectator = false;
            player.setHealth(player.getMaxHealth());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            ShootingStars.join(player);
            ShootingStars.tick(server, now + 240);
            h.assertValueEqual(SkillProgress.experience(player, "mining"), xp,
                    "returning does not restart mining");
        }

        ShootingStars.mine(player);
        ShootingStars.tick(server, now + 120);
        // Layer 4 pays 30 + 4 * 12 = 78 XP and 1 + 4 / 3 = 2 dust.
        h.assertValueEqual(SkillProgress.experience(player, "mining"), xp + 78,
                "Mining 40 earns layer 4 XP");
        h.assertValueEqual(ExpansionData.balance(player, "stardust"), dust + 2,
                "Mining 40 earns layer 4 dust");
        List<Entity> expired = entities(s);
        // Ticking straight to the deadline must end the star without paying the skipped cycles;
        // 18000 ticks is fifteen minutes at 20 ticks per second.
        ShootingStars.tick(server, s.expires);
        h.assertValueEqual(s.layer, 0, "fifteen-minute deadline expires star");
        h.assertTrue(s.miners.isEmpty(), "expiry clears sessions");
        h.assertTrue(expired.stream().allMatch(Entity::isRemoved), "expiry removes all entities");
        h.assertValueEqual(SkillProgress.experience(player, "mining"), xp + 78,
                "expiry gives no catch-up XP");
        // A layer-5 star at site 1 is out of reach for Mining 40, so mine opens no session.
        ShootingStars.land(server, s, 1, 5, now);
        ShootingStars.join(player);
        ShootingStars.mine(player);
        h.assertTrue(s.miners.isEmpty(), "Mining 40 cannot skip a higher starting layer");

        ShootingStars.land(server, s, 0, 4, now);
        ShootingStars.join(player);
        ShootingStars.mine(player);
        // Landing again over an active session must give a star with no miners.
        ShootingStars.land(server, s, 0, 4, now);
        h.assertTrue(s.miners.isEmpty(), "replacement star does not inherit mining sessions");
        ShootingStars.mine(player);
        List<Entity> stopped = entities(s);
        ShootingStars.stop(server);
        h.assertTrue(s.miners.isEmpty(), "server stop clears sessions");
        h.assertTrue(stopped.stream().allMatch(Entity::isRemoved),
                "server stop removes all entities");
        h.assertTrue(!ShootingStars.STARS.containsKey(server), "server stop clears event state");
    }

    /**
     * Returns rock, target and marker in this fixed order, or an empty list once the rock is null.
     * List comparisons elsewhere rely on this order.
     */
    private static List<Entity> entities(ShootingStars.Star s) {
        return s.rock == null ? List.of() : List.of(s.rock, s.target, s.marker);
    }

    /**
     * Starts a layer-4 fall at site 0 and checks that watching is allowed but mining is not. It
     * repairs the airborne display, then ticks to the impact at now + 248 and to settling at now +
     * 294, where the 15-minute lifetime begins. Finally it stops a second fall and re-registers
     * the star for the caller.
     */
    private static void assertFallAndLanding(
            GameTestHelper h, ShootingStars.Star s, ServerLevel level) {
        MinecraftServer server = level.getServer();
        TestPlayer watcher = new TestPlayer(level);
        try {
            SkillProgress.replaceExperiences(watcher,
                    Map.of("mining", SkillsBookData.experienceForLevel(40)));
            watcher.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            long now = server.overworld().getGameTime();
            h.assertTrue(ShootingStars.startFall(server, s, 0, 4, now),
                    "incoming star spawns");
            h.assertTrue(s.arriving(), "new star starts airborne");
            h.assertValueEqual(ShootingStars.join(watcher), 1, "players can join during the fall");
            // A look vector with y above 0.7 means the watcher is pitched steeply upward.
            h.assertTrue(watcher.getLookAngle().y > 0.7, "join looks up toward the incoming meteor");
            h.assertTrue(AdventureLocations.walkable(level, watcher.blockPosition()),
                    "watcher remains safely on the ground");
            // A zero-height target box while airborne leaves nothing to click, backing the
            // no-mining checks that follow.
            h.assertTrue(s.target.getBoundingBox().getYsize() == 0,
                    "airborne star has no mining hitbox");
            long xp = SkillProgress.experience(watcher, "mining");
            ShootingStars.mine(watcher);
            NeoForge.EVENT_BUS.post(new AttackEntityEvent(watcher, s.target));
            h.assertValueEqual(s.health, 20, "commands and clicks cannot mine before landing");
            h.assertValueEqual(ExpansionData.balance(watcher, "stardust"), 0,
                    "falling star pays no dust");
            h.assertValueEqual(SkillProgress.experience(watcher, "mining"), xp,
                    "falling star pays no XP");
            h.assertTrue(s.miners.isEmpty(), "watching does not start an AFK session");

            s.rock.discard();
            h.assertTrue(ShootingStars.ensureEntities(s), "airborne display can be repaired");
            // The presentation is parsed back from the rock's custom name, so a rebuilt rock must
            // carry the original arrival time.
            ShootingStarModels.Presentation presentation =
                    ShootingStarModels.presentationFromMarker(
                            s.rock.getCustomName().getString());
            h.assertTrue(presentation != null && presentation.arriving(),
                    "repaired display still renders the falling cache model");
            h.assertValueEqual(presentation.arrivalStartedAt(), now,
                    "late viewers and repairs share the original fall clock");
            // The offset is above ground at tick 0, lower but still positive at 120, and zero at
            // 240, when the flight reaches the landing site.
            Vec3 start = ShootingStarModels.arrivalOffset(0);
            Vec3 midway = ShootingStarModels.arrivalOffset(120);
            h.assertTrue(start.y > midway.y && midway.y > 0,
                    "meteor visibly descends from the sky");
            h.assertTrue(ShootingStarModels.arrivalOffset(240).lengthSqr() == 0,
                    "flight meets the cache impact at the landing site");
            // Any large elapsed time clamps to 54, the last frame of the 55-frame layer-0
            // animation, so late viewers see the settled rock.
            h.assertValueEqual(ShootingStarModels.arrivalAnimationTime(100_000), 54.0F,
                    "late observers never restart the impact animation");

            // Each deadline is checked one tick early and then exactly: the impact fires at now +
            // 248, and the star stays arriving until now + 294.
            ShootingStars.tick(server, now + 248 - 1);
            h.assertTrue(!s.impactPlayed, "no early impact sound");
            ShootingStars.tick(server, now + 248);
            h.assertTrue(s.arriving() && s.impactPlayed,
                    "impact plays before the dust settles");
            ShootingStars.tick(server, now + 294 - 1);
            h.assertTrue(s.arriving(),
                    "star remains unmineable until its landing animation finishes");

            List<Entity> arrivingEntities = entities(s);
            long settledAt = now + 294;
            ShootingStars.tick(server, settledAt);
            h.assertTrue(!s.arriving(), "star settles at the exact end of its animation");
            h.assertTrue(arrivingEntities.equals(entities(s)),
                    "landing reuses its tracked entities");
            // Expiry is counted from settling, not from the fall: 294 + 18000 ticks after "now".
            h.assertValueEqual(s.expires, settledAt + 18000,
                    "full mining lifetime starts after landing");
            assertVisible(h, s);

            long expiry = s.expires;
            // A later tick must neither replay the landing nor push back the expiry.
            ShootingStars.tick(server, settledAt + 1);
            h.assertValueEqual(s.health, 20, "landing is not replayed on the next tick");
            h.assertValueEqual(s.expires, expiry, "landing does not keep resetting the lifetime");
            ShootingStars.mine(watcher);
            h.assertValueEqual(s.health, 20, "starting after landing waits for a mining cycle");
            h.assertValueEqual(s.miners.size(), 1, "Mining 40 can start after settling");

            // A second fall is started and the server stopped mid-air, proving that stop releases
            // the site and the arrival clock.
            ShootingStars.startFall(server, s, 1, 4, now);
            List<Entity> fallingEntities = entities(s);
            ShootingStars.stop(server);
            h.assertTrue(fallingEntities.stream().allMatch(Entity::isRemoved),
                    "server stop cleans up a falling star");
            h.assertTrue(s.pos == null && s.level == null && !s.arriving(),
                    "stopping a fall releases its site and clock");
            // Stop removed the map entry; restoring it lets the caller keep using this star.
            ShootingStars.STARS.put(server, s);
        } finally {
            watcher.discard();
        }
    }

    /**
     * A star counts as visible when all three entities are live and resolvable by UUID in the
     * star's level, and the rock renders from the cache model with an air block state. Its name
     * must encode the current layer, the click box must be 3 wide and height(layer) tall, and the
     * label must be shown.
     */
    private static void assertVisible(GameTestHelper h, ShootingStars.Star s) {
        for (Entity entity : entities(s)) {
            h.assertTrue(!entity.isRemoved()
                    && s.level.getEntity(entity.getUUID()) == entity,
                    "star entity is loaded and tracked");
        }
        // saveWithoutId writes the rock's entity data into a new tag, exposing the serialized
        // block_state it carries.
        CompoundTag rock = s.rock.saveWithoutId(new CompoundTag());
        h.assertValueEqual(rock.getCompound("block_state").getString("Name"),
                "minecraft:air", "vanilla block placeholder is absent");
        h.assertValueEqual(ShootingStarModels.layerFromMarker(s.rock.getCustomName().getString()),
                s.layer, "synced display selects the current cache layer");
        h.assertTrue(Math.abs(s.target.getBoundingBox().getXsize() - 3) < 0.001
                        && Math.abs(s.target.getBoundingBox().getYsize()
                        - ShootingStarModels.height(s.layer)) < 0.001,
                "click target matches the cache rock dimensions");
        h.assertTrue(s.marker.isCustomNameVisible(), "star has a visible label");
    }

    /**
     * Fake player whose disconnect and spectator status are plain fields the tests flip. It
     * records the last overlay message and keeps teleports in the same level.
     */
    private static final class TestPlayer extends FakePlayer {
        boolean offline;
        boolean spectator;
        String actionBar = "";

        @Override
        public boolean hasDisconnected() {
            return offline;
        }

        @Override
        public void displayClientMessage(Component message, boolean overlay) {
            // Only overlay (action-bar) text is kept, replacing any earlier value; chat messages
            // are ignored.
            if (overlay) actionBar = message.getString();
        }

        TestPlayer(ServerLevel level) {
            // A random UUID gives each instance its own identity, so two test players never
            // collide as miners.
            super(level, new GameProfile(UUID.randomUUID(), "StarTest"));
            CompoundTag quests = new CompoundTag();
            quests.putString("Completed", "tutorial_island");
            // Seeds a completed-quest entry in persistent data before any star call sees this
            // player.
            getPersistentData().put("AnotherscapeQuests", quests);
        }

        @Override
        public boolean isCreative() {
            return false;
        }

        @Override
        public boolean isSpectator() {
            return spectator;
        }

        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z,
                float yaw, float pitch) {
            // Teleports to another level fail the test; same-level teleports are applied with
            // absMoveTo, keeping yaw and pitch so facing assertions can see them.
            if (level != serverLevel()) throw new AssertionError(
                    "unexpected cross-world test teleport");
            absMoveTo(x, y, z, yaw, pitch);
        }
    }
}
