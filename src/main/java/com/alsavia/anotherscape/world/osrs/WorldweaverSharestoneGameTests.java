/*
 * Game tests for sharestone arrivals in the OSRS dimension. For each of five hubs, the first test
 * raises a green sharestone onto a brick pad in the hub's chunk. It checks that the orb lands
 * beside the stone whichever half is saved, and that the record is ignored once the blocks are
 * gone. It also checks that several hops still return to the first departure. The second test
 * builds a floor beside a stone position block by block and checks which arrivals
 * findArrivalBesideStone accepts.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.blay09.mods.waystones.api.MutableWaystone;
import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystoneTypes;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.blay09.mods.waystones.block.ModBlocks;
import net.blay09.mods.waystones.block.SharestoneBlock;
import net.blay09.mods.waystones.block.WaystoneBlockBase;
import net.blay09.mods.waystones.core.WaystoneManagerImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_worldweaver_sharestones")
@PrefixGameTestTemplate(false)
public final class WorldweaverSharestoneGameTests {
    /**
     * Pairs the stone's display name with the orb label and the map tile passed to the travel
     * calls.
     */
    private record HubCase(String name, String orbLabel, int x, int y) {
    }

    /**
     * Fake traveler whose teleportTo is reduced to moveTo, ignoring the level argument, so each
     * hop only changes position and rotation.
     */
    private static final class Traveler extends FakePlayer {
        Traveler(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "SharestoneTester"));
        }

        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            moveTo(x, y, z, yaw, pitch);
        }
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 600)
    public static void orbUsesMovedStonesAndPreservesReturn(GameTestHelper helper) {
        // Works in the OSRS dimension rather than the test structure's level; the assertion stops
        // the test if that dimension is absent.
        ServerLevel level = helper.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        helper.assertTrue(level != null, "OSRS dimension must be available");
        Traveler player = new Traveler(level);
        Vec3 origin = new Vec3(150.5, 240.0, 150.5);
        // Yaw 37 and pitch 12 are compared exactly after the final return, proving the first
        // departure was kept, rotation included.
        player.moveTo(origin.x, origin.y, origin.z, 37.0F, 12.0F);

        List<HubCase> hubs = List.of(
                new HubCase("Lumbridge", "Lumbridge Castle", 3222, 3218),
                new HubCase("Ardougne", "Ardougne Market", 2662, 3305),
                new HubCase("Port Sarim", "Port Sarim", 3028, 3218),
                new HubCase("Port Phasmatys", "Port Phasmatys", 3687, 3502),
                new HubCase("Camelot", "Camelot (Ring of returning)", 2757, 3479));

        for (HubCase hub : hubs) {
            BlockPos lower = installMovedStone(level, hub);
            Waystone stone = WaystonesAPI.getWaystoneAt(level, lower).orElseThrow();
            MutableWaystone mutable = (MutableWaystone) stone;
            // Saving the lower half first and the upper half second checks that findOrbArrival
            // gives the same floor for either saved position.
            mutable.setPos(lower);
            WaystoneManagerImpl.get(level.getServer()).updateWaystone(stone);

            BlockPos first = OsrsSharestoneNetwork.findOrbArrival(level, hub.x(), hub.y(), 0).orElseThrow();
            mutable.setPos(lower.above());
            WaystoneManagerImpl.get(level.getServer()).updateWaystone(stone);
            helper.assertTrue(OsrsSharestoneNetwork.findOrbArrival(level, hub.x(), hub.y(), 0).orElseThrow().equals(first),
                    "Both saved halves must use the same floor: " + hub.name());

            helper.assertTrue(OsrsWorldDestination.teleportWithReturn(player, hub.x(), hub.y(), 0, hub.orbLabel(),
                    "Worldweaver's Orb"), "Orb route must succeed: " + hub.name());
            // The arrival must share the stone's height of 220 on the brick pad without being the
            // stone's own block.
            helper.assertTrue(player.blockPosition().equals(first) && first.getY() == lower.getY() && !first.equals(lower),
                    "Orb must land beside the moved stone, on its actual elevated floor: " + hub.name());
            helper.assertTrue(level.noCollision(player) && !level.containsAnyLiquid(player.getBoundingBox()),
                    "Arrival must be clear and dry");

            // Removing both halves while the database record remains checks that findOrbArrival
            // requires the placed block.
            level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(lower.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            helper.assertTrue(OsrsSharestoneNetwork.findOrbArrival(level, hub.x(), hub.y(), 0).isEmpty(),
                    "A stale database record must not count as a placed stone: " + hub.name());
            // Deleting the record keeps later hubs and checks from seeing this stone.
            WaystonesAPI.removeWaystoneFromDatabase(level.getServer(), stone);
        }

        helper.assertTrue(OsrsSharestoneNetwork.findOrbArrival(level, 2846, 3935, 0).isEmpty(),
                "A destination without a sharestone hub keeps its coordinate route");
        // Lumbridge's tile on plane 1 checks that a plane 0 stone is not used upstairs.
        helper.assertTrue(OsrsSharestoneNetwork.findOrbArrival(level, 3222, 3218, 1).isEmpty(),
                "A surface stone must not redirect an upstairs destination");

        // With the Lumbridge stone gone, teleport must land on the plain coordinate arrival. This
        // extra hop follows the orb hops, so the later return shows that the saved origin was not
        // replaced.
        BlockPos fallback = OsrsMapTraversal.prepareCoordinate(level, 3222, 3218, 0);
        helper.assertTrue(OsrsWorldDestination.LUMBRIDGE.teleport(player)
                        && player.blockPosition().equals(fallback),
                "Missing stone uses the original arrival");
        helper.assertTrue(OsrsWorldDestination.returnToOrigin(player) && player.position().equals(origin)
                        && player.getYRot() == 37.0F && player.getXRot() == 12.0F,
                "Multiple sharestone and fallback hops must preserve the first departure");
        helper.assertFalse(OsrsWorldDestination.hasReturn(player), "Returning consumes the saved origin");
        // Tile 0, 0 must fail and leave no return point behind.
        helper.assertFalse(OsrsWorldDestination.teleportWithReturn(player, 0, 0, 0,
                        "Missing map tile", "Worldweaver's Orb"),
                "Invalid destination must fail");
        helper.assertFalse(OsrsWorldDestination.hasReturn(player), "Failed travel must not leave a new return point");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void arrivalsStayBesideTheStoneOnDrySupportedFloor(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos lower = helper.absolutePos(new BlockPos(6, 6, 6));
        // Clears a 7 by 4 by 7 box around the stone position, from one block below to two above,
        // so the first check finds no floor.
        for (BlockPos pos : BlockPos.betweenClosed(lower.offset(-3, -1, -3), lower.offset(3, 2, 3))) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        helper.assertTrue(OsrsSharestoneNetwork.findArrivalBesideStone(level, lower).isEmpty(),
                "No floor means no sharestone arrival");

        // Support goes only under the east neighbour, making it the one candidate arrival.
        BlockPos feet = lower.east();
        level.setBlock(feet.below(), Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.assertTrue(OsrsSharestoneNetwork.findArrivalBesideStone(level, lower).orElseThrow().equals(feet),
                "Use the adjacent supported floor");

        // Blocking the block above the feet removes headroom; it is cleared again before the water
        // check so only submersion is tested.
        level.setBlock(feet.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.assertTrue(OsrsSharestoneNetwork.findArrivalBesideStone(level, lower).isEmpty(),
                "Blocked headroom must be rejected");
        level.setBlock(feet.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(feet, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.assertTrue(OsrsSharestoneNetwork.findArrivalBesideStone(level, lower).isEmpty(),
                "A submerged arrival must be rejected");
        helper.succeed();
    }

    /**
     * Returns the lower block of the newly placed stone, at height 220.
     */
    private static BlockPos installMovedStone(ServerLevel level, HubCase hub) {
        ChunkPos chunk = new ChunkPos(new BlockPos(
                OsrsMapData.minecraftCenterX(hub.x()), 0, OsrsMapData.minecraftCenterZ(hub.y())));
        // Materializes the hub chunk first so its generated sharestones exist before they are
        // removed.
        OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunk);
        SharestoneBlock block = ModBlocks.getSharestone(DyeColor.GREEN);
        // The key set is copied because clearing a stone removes its block entity from the map
        // being iterated.
        for (BlockPos pos : List.copyOf(level.getChunk(chunk.x, chunk.z).getBlockEntities().keySet())) {
            BlockState state = level.getBlockState(pos);
            if (!state.is(block)) {
                continue;
            }
            // An upper half is traced down to its lower half, and both halves are cleared.
            BlockPos lower = state.getValue(WaystoneBlockBase.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
            level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(lower.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Also deletes green sharestone records in this dimension and chunk, collecting them into
        // a list before any removal.
        WaystonesAPI.getWaystonesByType(level.getServer(), WaystoneTypes.getSharestone(DyeColor.GREEN).orElseThrow())
                .filter(waystone -> waystone.getDimension().equals(level.dimension())
                        && new ChunkPos(waystone.getPos()).equals(chunk))
                .toList().forEach(waystone -> WaystonesAPI.removeWaystoneFromDatabase(level.getServer(), waystone));

        // The stone sits at the chunk's middle at height 220, above a 9 by 9 stone-brick pad at
        // 219, with air from 220 to 222.
        BlockPos lower = new BlockPos(chunk.getMinBlockX() + 8, 220, chunk.getMinBlockZ() + 8);
        for (BlockPos pos : BlockPos.betweenClosed(lower.offset(-4, -1, -4), lower.offset(4, 2, 4))) {
            level.setBlock(pos, (pos.getY() == lower.getY() - 1 ? Blocks.STONE_BRICKS : Blocks.AIR).defaultBlockState(),
                    Block.UPDATE_CLIENTS);
        }
        Waystone stone = WaystonesAPI.placeSharestone(level, lower, DyeColor.GREEN).orElseThrow();
        ((MutableWaystone) stone).setName(Component.literal(hub.name()));
        // Saves the hub name set on the stone through the waystone manager.
        WaystoneManagerImpl.get(level.getServer()).updateWaystone(stone);
        return lower;
    }
}
