/*
 * Builds the redwood structure around the first Woodcutting Guild redwood node in the OSRS
 * dimension and places a fake player on a walkway beside a bark panel. It then drives
 * RedwoodGatheringEvents.start and advance directly instead of waiting for ticks. The test checks
 * gating by axe and Woodcutting level, the chop interval with one log per chop, each stop
 * condition, the instant first harvest with a third age axe, and the 36-log depletion of a panel.
 * Sessions are built by hand around one fixed `now`, and setting session.next back to `now` makes
 * the next chop due on demand.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.RedwoodBarkBlock;
import com.alsavia.anotherscape.expansion.ExpansionData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The NeoForge holder puts the test in this namespace, and the disabled prefix lets the template
 * be looked up as plain "pvm_empty".
 */
@GameTestHolder("anotherscape_trees")
@PrefixGameTestTemplate(false)
public final class RedwoodGatheringGameTests {

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void redwoodsGatherRepeatedlyAndStopSafely(GameTestHelper h) {
        // The test takes the OSRS level from the server rather than the helper's own level, so
        // every block read and write below happens there.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "The OSRS dimension exists");
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        WoodcuttingGuildRedwoods.Node node = WoodcuttingGuildRedwoods.nodes(data).getFirst();
        ChunkPos owner = new ChunkPos(node.key());
        // The node's chunk and its eight neighbours are built first, so the collision checks below
        // read placed blocks and not ungenerated ones.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            WoodcuttingGuildRedwoods.build(level.getChunk(owner.x + dx, owner.z + dz), data);

        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "RedwoodGatherer"));
        BlockPos target = null;
        // Only bark cells one block above the node key are tried. For each horizontal face, the
        // feet position is the block beside the cell one level lower, so a cell at y=k+1 needs a
        // solid floor at k-1 and empty space at k and k+1.
        for (BlockPos cell : node.cells().keySet()) {
            if (cell.getY() != node.key().getY() + 1) continue;
            for (Direction face : Direction.Plane.HORIZONTAL) {
                BlockPos feet = cell.relative(face).below();
                if (level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                        || !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                        || !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty())
                    continue;
                player.setPos(Vec3.atBottomCenterOf(feet));
                // A spot counts only if the event code itself maps the cell to a node and judges
                // it in reach, so the test uses the same selection rules as real clicks.
                if (RedwoodGatheringEvents.node(player, cell) != null && RedwoodGatheringEvents.reachable(player, cell)) {
                    target = cell;
                    break;
                }
            }
            if (target != null) break;
        }
        h.assertTrue(target != null, "A player can select a bark panel from the walkway");
        // Start is gated in order: first an axe in the main hand, then Woodcutting 90, and only
        // then does it succeed.
        h.assertFalse(RedwoodGatheringEvents.start(player, target), "Bare hands cannot start chopping");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
        h.assertFalse(RedwoodGatheringEvents.start(player, target), "Level 90 is required");
        SkillProgress.replaceExperiences(player, Map.of("woodcutting", SkillsBookData.experienceForLevel(90)));
        h.assertTrue(RedwoodGatheringEvents.start(player, target), "One click starts AFK chopping");

        long now = level.getGameTime();
        // The session is created with the fixed `now`, so its first due tick must be exactly now
        // plus harvestTicks, which must come out under 100 ticks.
        RedwoodGatheringEvents.Session session = new RedwoodGatheringEvents.Session(player, node.key(), target, now);
        h.assertTrue(session.next == now + RedwoodGatheringEvents.harvestTicks(player) && session.next < now + 100,
                "Woodcutting efficiency shortens ordinary redwood harvests");
        long xp = SkillProgress.experience(player, "woodcutting");
        // Advancing before next is due keeps the session alive but must not award a log.
        h.assertTrue(RedwoodGatheringEvents.advance(player, session), "A pending chop stays active");
        h.assertTrue(player.getInventory().countItem(ModItems.REDWOOD_LOGS.get()) == 0, "No instant click rewards");

        BlockState barkState = level.getBlockState(target);
        for (int i = 1; i <= 3; i++) {
            // Rewinding next to `now` makes every loop pass a due chop, so the three passes yield
            // exactly 1, 2 and 3 logs.
            session.next = now;
            // Reset the seed so every chop rolls the same outcome.
            player.getRandom().setSeed(0);
            h.assertTrue(RedwoodGatheringEvents.advance(player, session), "Repeated harvesting stays active");
            h.assertTrue(player.getInventory().countItem(ModItems.REDWOOD_LOGS.get()) == i, "One log per completed chop");
            h.assertTrue(level.getBlockState(target) == barkState, "Harvesting cannot break the permanent bark collider");
        }
        h.assertTrue(SkillProgress.experience(player, "woodcutting") > xp, "Chopping awards Woodcutting XP");
        // A fresh diamond axe starts undamaged, so three completed chops leave a damage value of
        // exactly 3.
        h.assertTrue(player.getMainHandItem().getDamageValue() == 3, "Each chop consumes tool durability");
        // After the third chop, next has moved past `now`, so this advance only waits.
        h.assertTrue(RedwoodGatheringEvents.advance(player, session), "Chopping waits for the next interval");
        h.assertTrue(player.getInventory().countItem(ModItems.REDWOOD_LOGS.get()) == 3, "Extra packets cannot bypass the interval");

        // A 0.3 block shift is enough to end the session. The lines after it restore the start
        // position before testing the next stop condition alone.
        player.setPos(player.position().add(0.3, 0, 0));
        h.assertFalse(RedwoodGatheringEvents.advance(player, session), "Moving stops AFK chopping");
        player.setPos(session.start);
        player.setShiftKeyDown(true);
        h.assertFalse(RedwoodGatheringEvents.advance(player, session), "Sneaking stops chopping");
        player.setShiftKeyDown(false);
        // A nonzero hurtTime stands for a recent hit.
        player.hurtTime = 1;
        h.assertFalse(RedwoodGatheringEvents.advance(player, session), "Taking damage stops chopping");
        player.hurtTime = 0;

        // Every slot except the selected one is filled with 64 stone, so the axe stays in hand and
        // no log can fit.
        for (int slot = 0; slot < player.getInventory().items.size(); slot++)
            if (slot != player.getInventory().selected) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        // next is rewound so that a chop would be due, and the only thing stopping it is the full
        // inventory.
        session.next = now;
        long fullXp = SkillProgress.experience(player, "woodcutting");
        h.assertFalse(RedwoodGatheringEvents.advance(player, session), "A full inventory stops instead of dropping infinite logs");
        h.assertTrue(SkillProgress.experience(player, "woodcutting") == fullXp, "Full inventories do not receive free XP");
        // The new diamond axe is undamaged, unlike the worn one in hand, and the session still
        // stops on the swap.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
        h.assertFalse(RedwoodGatheringEvents.advance(player, session), "Switching even to another axe stops chopping");
        // Moving 12 blocks along x puts the target beyond start's reach check.
        player.setPos(player.position().add(12, 0, 0));
        h.assertFalse(RedwoodGatheringEvents.start(player, target), "Distant targets cannot start chopping");

        // A second player shares the same bark panel, so its logs count toward the same depletion
        // total.
        FakePlayer thirdAgePlayer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ThirdAgeRedwood"));
        thirdAgePlayer.setPos(session.start);
        thirdAgePlayer.setItemInHand(InteractionHand.MAIN_HAND, ExpansionData.stack("3rd_age_axe", 1));
        h.assertFalse(RedwoodGatheringEvents.start(thirdAgePlayer, target), "Third age axes still require Woodcutting 90 for redwoods");
        SkillProgress.replaceExperiences(thirdAgePlayer, Map.of("woodcutting", SkillsBookData.experienceForLevel(90)));
        h.assertTrue(RedwoodGatheringEvents.start(thirdAgePlayer, target), "Third age axes start redwood gathering");
        // With a third age axe, start harvests right away: one log lands on the first click and
        // none on the second.
        h.assertTrue(thirdAgePlayer.getInventory().countItem(ModItems.REDWOOD_LOGS.get()) == 1,
                "The first third age axe chop immediately yields a redwood log");
        h.assertTrue(RedwoodGatheringEvents.start(thirdAgePlayer, target), "Repeated clicks keep the same gathering session");
        h.assertTrue(thirdAgePlayer.getInventory().countItem(ModItems.REDWOOD_LOGS.get()) == 1,
                "Repeated packets cannot duplicate an instant harvest");

        RedwoodGatheringEvents.Session thirdAgeSession = new RedwoodGatheringEvents.Session(thirdAgePlayer, node.key(),
                target, now);
        h.assertTrue(RedwoodGatheringEvents.advance(thirdAgePlayer, thirdAgeSession), "Each third age swing can harvest redwood");
        // A due advance with the third age axe chops and schedules the next chop exactly 20 ticks
        // later.
        h.assertTrue(thirdAgeSession.next == now + 20, "Third age axes wait one swing between automatic harvests");
        h.assertTrue(level.getBlockState(target) == barkState, "Instant chopping preserves the permanent redwood structure");

        // Five logs have already come from this panel: three from the diamond axe, one instant and
        // one from the advance above. The loop therefore starts at the sixth. Advance returns true
        // through log 35 and false on log 36, which is still awarded. That gives the third age
        // player 2 + 31 = 33 logs.
        int total = 6;
        for (; total <= 36; total++) {
            thirdAgeSession.next = now;
            h.assertTrue(RedwoodGatheringEvents.advance(thirdAgePlayer, thirdAgeSession) == total < 36,
                    "All players share 36 successful logs before bark depletion");
        }
        h.assertTrue(thirdAgePlayer.getInventory().countItem(ModItems.REDWOOD_LOGS.get()) == 33,
                "The stopped full-inventory chop did not consume a log");
        // The 36th log sets the DEPLETED property at once, without waiting for a later tick.
        h.assertTrue(level.getBlockState(target).getValue(RedwoodBarkBlock.DEPLETED),
                "The final log immediately marks the bark panel depleted");
        thirdAgeSession.next = now;
        // Once the panel is depleted, a due chop returns false and leaves the count at 33.
        h.assertFalse(RedwoodGatheringEvents.advance(thirdAgePlayer, thirdAgeSession), "A depleted bark panel rejects additional chops");
        h.assertTrue(thirdAgePlayer.getInventory().countItem(ModItems.REDWOOD_LOGS.get()) == 33,
                "Depleted panels cannot award extra logs");
        h.succeed();
    }

}
