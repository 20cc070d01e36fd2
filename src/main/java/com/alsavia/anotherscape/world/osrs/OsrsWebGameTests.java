/*
 * A single game test checks web objects in the server's map data. For every object id below
 * 60,000, OsrsWebs.isWeb must agree with a fixed set of names. For each web, the test covers each
 * geometry, four rotations and two offsets: it places one instance in a map asset block entity at
 * a chunk-aligned anchor and fills the cells from OsrsWebs.collisionCells with collision blocks.
 * It then checks that bare hands don't cut the web, a sword removes the instance and all its
 * collision, and the cut state survives saving. A second slash must return false, and cutting a
 * web that shares cells with another object must keep exactly that object's cells.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_webs")
@PrefixGameTestTemplate(false)
public final class OsrsWebGameTests {

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void allImportedWebsCanBeSlashedWithoutDestroyingSharedScenery(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        BlockPos testPos = h.absolutePos(new BlockPos(5, 3, 5));
        // x is rounded down to a multiple of 16, for example 37 becomes 32; y and z are kept.
        BlockPos base = new BlockPos((testPos.getX() >> 4) << 4, testPos.getY(), testPos.getZ());
        // The anchor uses chunk-aligned x and z one block above the minimum build height, for
        // example y -63 when the minimum is -64. This makes base's x offset from the anchor zero.
        BlockPos anchor = new BlockPos((base.getX() >> 4) << 4, level.getMinBuildHeight() + 1,
                (base.getZ() >> 4) << 4);
        // Saved so the outer finally can put the original block back.
        BlockState originalAnchor = level.getBlockState(anchor);
        level.setBlock(anchor, ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState(), 3);
        // The cast relies on the map asset block creating this block entity as soon as it is
        // placed with flag 3.
        OsrsMapAssetBlockEntity assets =
                (OsrsMapAssetBlockEntity) level.getBlockEntity(anchor);
        FakePlayer player = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "WebSlashing"));
        player.setPos(base.getX(), base.getY(), base.getZ());
        int tested = 0;
        try {
            // Every id is checked, not only webs, so an id missing from or wrongly added to the
            // web catalog fails here.
            for (int id = 0; id < 60_000; id++) {
                OsrsMapData.ObjectProfile profile = data.object(id);
                boolean web = List.of("Web", "Thick Web", "Cave web", "Spiderwebs")
                        .contains(profile.name());
                h.assertTrue(web == OsrsWebs.isWeb(id), "Web catalog coverage for " + id
                        + ": " + profile.name());
                if (!web) continue;
                tested++;
                for (OsrsMapData.ObjectGeometry geometry : profile.geometries()) {
                    for (int rotation = 0; rotation < 4; rotation++) {
                        for (int half = 0; half < 2; half++) {
                            // Each position offset is twice the block distance from the anchor
                            // plus half. For example, a z distance of 5 gives 10 for half 0 and 11
                            // for half 1.
                            var instance = new OsrsMapAssetBlockEntity.Instance(id,
                                    geometry.type(), rotation,
                                    (base.getX() - anchor.getX()) * 2 + half,
                                    (base.getY() - anchor.getY()) * 2 + half,
                                    (base.getZ() - anchor.getZ()) * 2 + half, false,
                                    0, 0, 0, false, -1, 0, 0);
                            // Making the web the only instance means the removal checks below
                            // concern it alone.
                            assets.setInstances(List.of(instance));
                            Map<BlockPos, Integer> cells =
                                    OsrsWebs.collisionCells(anchor, instance, geometry);
                            // Records each cell's state before it is overwritten, so the finally
                            // block can restore it.
                            var previous = new HashMap<BlockPos, BlockState>();
                            cells.forEach((cell, bounds) -> {
                                previous.put(cell, level.getBlockState(cell));
                                level.setBlock(cell, ModBlocks.OSRS_MAP_COLLISION.get()
                                        .defaultBlockState().setValue(OsrsMapCollisionBlock.BOUNDS, bounds), 3);
                            });
                            try {
                                for (BlockPos pos : cells.keySet()) {
                                    h.assertTrue(OsrsWebs.isTarget(level, pos),
                                            "Every web voxel is selectable: " + id
                                                    + " rotation " + rotation + " half "
                                                    + half + " at " + pos + " with anchor "
                                                    + anchor);
                                    // A non-empty shape is needed for a player to aim at the voxel
                                    // at all.
                                    h.assertFalse(level.getBlockState(pos).getShape(level, pos).isEmpty(),
                                            "Web exposes an actual block selection shape");
                                }
                                // Any cell should cut the whole web. next() throws if
                                // collisionCells returned no cells, so every web needs at least
                                // one.
                                BlockPos clicked = cells.keySet().iterator().next();
                                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                                level.getBlockState(clicked).attack(level, clicked, player);
                                h.assertTrue(assets.instances().contains(instance),
                                        "Bare hands cannot cut the web");
                                player.setItemInHand(InteractionHand.MAIN_HAND,
                                        new ItemStack(Items.IRON_SWORD));
                                // Half 0 cuts with an attack and half 1 with a use click, so both
                                // interaction paths are exercised for every geometry and rotation.
                                if (half == 0) {
                                    level.getBlockState(clicked).attack(level, clicked, player);
                                } else {
                                    level.getBlockState(clicked).useWithoutItem(level, player,
                                            new BlockHitResult(Vec3.atCenterOf(clicked),
                                                    Direction.NORTH, clicked, false));
                                }
                                h.assertFalse(assets.instances().contains(instance),
                                        "Sword interaction removes the full rendered web");
                                for (BlockPos pos : cells.keySet()) {
                                    h.assertTrue(level.getBlockState(pos).isAir(),
                                            "Cut web leaves no invisible collision");
                                }
                                // A fresh block entity loaded from the saved tag shows that the
                                // removal is persisted, not only held in memory.
                                var restored = new OsrsMapAssetBlockEntity(anchor,
                                        assets.getBlockState());
                                restored.loadWithComponents(
                                        assets.saveWithoutMetadata(level.registryAccess()),
                                        level.registryAccess());
                                h.assertTrue(restored.instances().isEmpty(),
                                        "Cut state survives saving and loading");
                                h.assertFalse(OsrsWebs.slash(level, clicked, player),
                                        "Duplicate slash is harmless");

                                // The neighbour is a different web id at the same position, type
                                // and rotation. The id is swapped when the target itself is 733 so
                                // the two always differ.
                                var neighbor = new OsrsMapAssetBlockEntity.Instance(
                                        id == 733 ? 34898 : 733, geometry.type(), rotation,
                                        instance.x2(), instance.y2(), instance.z2(), false,
                                        0, 0, 0, false, -1, 0, 0);
                                assets.setInstances(List.of(instance, neighbor));
                                // The earlier cut turned these cells to air, so they are refilled
                                // before the second slash.
                                cells.forEach((cell, bounds) -> level.setBlock(cell,
                                        ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
                                                .setValue(OsrsMapCollisionBlock.BOUNDS, bounds), 3));
                                OsrsWebs.slash(level, clicked, player);
                                h.assertTrue(assets.instances().equals(List.of(neighbor)),
                                        "Only the targeted instance is removed");
                                OsrsMapData.ObjectGeometry neighborGeometry =
                                        data.object(neighbor.objectId()).geometryFor(neighbor.type());
                                Map<BlockPos, Integer> neighborCells =
                                        OsrsWebs.collisionCells(anchor, neighbor, neighborGeometry);
                                // Only the target's cells are checked: a cell stays solid exactly
                                // when the neighbour's geometry also covers it.
                                for (BlockPos pos : cells.keySet()) {
                                    h.assertTrue(level.getBlockState(pos).isAir()
                                                    == !neighborCells.containsKey(pos),
                                            "Shared object geometry is preserved exactly");
                                }
                            } finally {
                                // Restores each cell and empties the instance list before the next
                                // rotation or offset, even after a failed assertion.
                                previous.forEach((cell, state) -> level.setBlock(cell, state, 3));
                                assets.setInstances(List.of());
                            }
                        }
                    }
                }
            }
            // tested counts web ids, not geometry, rotation or offset runs.
            h.assertTrue(tested == 7,
                    "All seven web profiles, including Forthos, were exercised");
        } finally {
            player.discard();
            level.setBlock(anchor, originalAnchor, 3);
        }
        h.succeed();
    }
}
