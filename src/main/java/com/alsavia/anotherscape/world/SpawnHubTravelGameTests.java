/*
 * Game test that works in the spawn hub dimension itself rather than in the test template. For
 * each landmark it rebuilds a clear 9 by 9 site over a grass floor with a stone anchor, installs,
 * checks that the exact model instance exists, and checks that a second install adds no instance.
 * A fake player then checks the spirit tree menu against distance and controller removal, with
 * recovery after reinstall. It also checks the fairy ring menu against staff, destination id and
 * distance.
 */
package com.alsavia.anotherscape.world;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.world.osrs.FairyRingMenu;
import com.alsavia.anotherscape.world.osrs.FairyRingNetwork;
import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelCatalog;
import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class SpawnHubTravelGameTests {
    @GameTest(template="pvm_empty")
    public static void hubTravelModelsAndMenuGuards(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
        h.assertTrue(level != null, "Spawn Hub test dimension exists");
        BlockPos origin = SpawnHubDimension.HUB_ORIGIN;
        // The hub is registered at the fixed test origin so that WorldSpawnHub lookups resolve in
        // this dimension.
        WorldSpawnHubSavedData.get(level.getServer()).migrateToDedicatedWorld(origin);
        for (SpawnHubTravel.Landmark landmark : SpawnHubTravel.LANDMARKS) {
            BlockPos center = origin.offset(landmark.offset());
            // The range goes from one below the centre (the grass floor canPlace requires) to
            // height inclusive. The hard-coded 4 matches SpawnHubTravel.RADIUS and would need
            // changing with it.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-4, -1, -4), center.offset(4, landmark.height(), 4))) {
                level.setBlock(pos, (pos.getY() == center.getY() - 1 ? Blocks.GRASS_BLOCK : Blocks.AIR)
                        .defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            BlockPos anchor = SpawnHubTravel.anchor(level, center);
            // Stone takes canPlaceAnchor's stone case, so the anchor has to be replaced by the
            // asset block.
            level.setBlock(anchor, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            SpawnHubTravel.install(level, origin, landmark);
            h.assertTrue(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity,
                    "Cache asset anchor installed through stone foundation");
            OsrsMapAssetBlockEntity assets = (OsrsMapAssetBlockEntity) level.getBlockEntity(anchor);
            h.assertTrue(assets.instances().contains(SpawnHubTravel.instance(landmark, center, anchor)),
                    "Exact visible cache model installed");
            int count = assets.instances().size();
            // The second call should hit install's early return, because the model and all planned
            // block types are present.
            SpawnHubTravel.install(level, origin, landmark);
            h.assertValueEqual(assets.instances().size(), count, "Repeated install does not duplicate models");
        }

        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "HubTravelTest"));
        BlockPos tree = origin.offset(SpawnHubTravel.SPIRIT_TREE.offset());
        // The player stands 3 blocks toward +Z of the tree centre, inside the footprint, so
        // distance does not fail the menu check.
        player.setPos(tree.getX(), tree.getY(), tree.getZ() + 3);
        OsrsQuickTravelMenu treeMenu = new OsrsQuickTravelMenu(1, player.getInventory(),
                OsrsQuickTravelCatalog.playerOwnedHouseSpiritTreeRoutes(), tree);
        h.assertTrue(treeMenu.stillValid(player), "Hub Spirit Tree menu stays open without a staff");
        // 30 blocks along X is far enough that stillValid must fail.
        player.setPos(tree.getX() + 30, tree.getY(), tree.getZ());
        h.assertFalse(treeMenu.stillValid(player), "Moving away invalidates tree menu");
        player.setPos(tree.getX(), tree.getY(), tree.getZ() + 3);
        // Removing the centre controller makes install's "already installed" check fail. canPlace
        // then sees air as soft, so the next install can rebuild the site.
        level.setBlock(tree, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        h.assertFalse(treeMenu.stillValid(player), "Missing tree controller invalidates tree menu");
        SpawnHubTravel.install(level, origin, SpawnHubTravel.SPIRIT_TREE);
        h.assertTrue(treeMenu.stillValid(player), "Interrupted tree placement recovers");

        BlockPos ring = origin.offset(SpawnHubTravel.FAIRY_RING.offset());
        player.setPos(ring.getX(), ring.getY(), ring.getZ() + 3);
        FairyRingMenu ringMenu = new FairyRingMenu(2, player.getInventory(), ring);
        h.assertFalse(ringMenu.stillValid(player), "Fairy ring requires a wielded staff");
        // Putting the staff in the off hand checks that either hand counts as wielding.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack((ItemLike) ModItems.DRAMEN_STAFF.get()));
        h.assertTrue(ringMenu.stillValid(player), "Hub ring accepts an offhand dramen staff");
        // Button id -1 is not a valid destination index, so the click must be refused.
        h.assertFalse(ringMenu.clickMenuButton(player, -1), "Invalid destination cannot travel");
        player.setPos(ring.getX() + 30, ring.getY(), ring.getZ());
        h.assertFalse(FairyRingNetwork.canUse(player, ring), "Distant ring cannot be used");
        h.succeed();
    }
}
