/*
 * Game tests for the sailing climate features. They check how OsrsRegionalClimate turns map
 * coordinates into biomes, rewrites chunk biomes and freezes open water. They also check that
 * SailingBrazier melts ice around a boat and that boat fittings install, count against utility
 * slots and persist. Each test builds its own blocks and entities in the empty "pvm_empty"
 * template. Facilities are fitted through the shared install helper, which has a creative
 * FakePlayer hold a sailing-part item and interact with the boat, so every fitting goes through
 * the same path a real player uses.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.entity.SailingBrazier;
import com.alsavia.anotherscape.entity.SailingFacility;
import com.alsavia.anotherscape.entity.SailingPart;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_sailing_climate")
@PrefixGameTestTemplate(false)
public final class SailingClimateGameTests {

    @GameTest(template = "pvm_empty")
    public static void snowyLandmarksAndArcticWaterUseColdBiomes(GameTestHelper h) {
        // Map data comes from the running server. The integer pairs below are map tile coordinates
        // passed straight to biomeAt, not block positions.
        OsrsMapData data = OsrsMapData.forServer(h.getLevel().getServer());
        // Each entry is {mapX, mapY}, and every one must resolve to snowy plains.
        int[][] landmarks = {
                {3007, 3480}, {2848, 3498}, {2778, 3860},
                {2850, 3935}, {2650, 4020}, {1620, 3960}
        };
        for (int[] point : landmarks) {
            h.assertTrue(
                    OsrsRegionalClimate.biomeAt(data, point[0], point[1]).equals(Biomes.SNOWY_PLAINS),
                    "snowy landmark receives snow: " + point[0] + "," + point[1]);
        }
        h.assertTrue(
                OsrsRegionalClimate.biomeAt(data, 2650, 3980).equals(
                        OsrsRegionalClimate.ARCTIC_OCEAN),
                "Arctic sea freezes");
        h.assertTrue(
                OsrsRegionalClimate.biomeAt(data, 3222, 3218).equals(Biomes.PLAINS),
                "Lumbridge stays rainy");
        h.assertTrue(
                OsrsRegionalClimate.biomeAt(data, 2250, 3900).equals(Biomes.PLAINS),
                "temperate sea stays open");
        // The large y value takes biomeAt down its underground-map branch, which the assertion
        // expects to return plain biome.
        h.assertTrue(
                OsrsRegionalClimate.biomeAt(data, 3007, 9880).equals(Biomes.PLAINS),
                "underground maps stay unchanged");

        // This is the Minecraft block at the centre of map tile 3006,3483. The test later places
        // its own ground and air here, so the chosen height does not depend on generated terrain.
        BlockPos snow = new BlockPos(
                OsrsMapData.minecraftCenterX(3006), 90,
                OsrsMapData.minecraftCenterZ(3483));
        LevelChunk chunk = h.getLevel().getChunkAt(snow);
        Holder.Reference<Biome> plains = h.getLevel().registryAccess()
                .registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(Biomes.PLAINS);
        // Every cell of the chunk is forced to plains, whatever its coordinates. This simulates a
        // chunk generated before regional climate existed, so applyBiomes has something to change
        // and must return true.
        chunk.fillBiomesFromNoise(
                (x, y, z, sampler) -> plains, Climate.empty());
        h.assertTrue(
                OsrsRegionalClimate.applyBiomes(h.getLevel(), chunk, data),
                "old plains chunk gains regional weather");
        h.assertTrue(
                h.getLevel().getBiome(snow).value()
                        .getPrecipitationAt(snow)
                        == Biome.Precipitation.SNOW,
                "client/server biome precipitation is snow");
        // The assertion requires applyBiomes to leave the biome at y 0 as plains, so its rewrite
        // does not reach the whole column.
        h.assertTrue(
                h.getLevel().getBiome(snow.atY(0)).is(Biomes.PLAINS),
                "underground biome is preserved");
        // A second pass finds nothing left to change and returns false. The boolean therefore
        // reports whether any biome cell was actually rewritten.
        h.assertFalse(
                OsrsRegionalClimate.applyBiomes(h.getLevel(), chunk, data),
                "biome repair is idempotent");

        // Stone below and air at the position give the vanilla shouldSnow check an empty block
        // with a solid surface under it. The remaining checks then come down to the biome being
        // cold enough.
        h.getLevel().setBlockAndUpdate(snow.below(), Blocks.STONE.defaultBlockState());
        h.getLevel().setBlockAndUpdate(snow, Blocks.AIR.defaultBlockState());
        h.assertTrue(
                h.getLevel().getBiome(snow).value().shouldSnow(h.getLevel(), snow),
                "native snowfall can accumulate");

        // This is the centre of map tile 2653,3984 at y 50. Water is placed here with air above
        // it, so freezeSurface has to pick the water block as the surface rather than the air.
        BlockPos sea = new BlockPos(
                OsrsMapData.minecraftCenterX(2653), 50,
                OsrsMapData.minecraftCenterZ(3984));
        LevelChunk ocean = h.getLevel().getChunkAt(sea);
        ocean.fillBiomesFromNoise(
                (x, y, z, sampler) -> plains, Climate.empty());
        // The return value is ignored because this call only gives the column its Arctic biome
        // before the freeze.
        OsrsRegionalClimate.applyBiomes(h.getLevel(), ocean, data);
        h.getLevel().setBlockAndUpdate(sea.above(), Blocks.AIR.defaultBlockState());
        h.getLevel().setBlockAndUpdate(sea, Blocks.WATER.defaultBlockState());
        h.assertTrue(
                OsrsRegionalClimate.freezeSurface(h.getLevel(), ocean, data),
                "actual Arctic map column freezes at sea level");
        h.assertTrue(
                h.getLevel().getBlockState(sea).is(Blocks.ICE),
                "surface height targets water rather than air");
        h.assertTrue(
                h.getLevel().getBiome(sea.above()).value().getPrecipitationAt(sea.above())
                        == Biome.Precipitation.SNOW,
                "snow reaches the lowest Arctic sea level");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void fullUtilityBoatAcceptsFlagAndBrazierAndKeepsThemOnReload(
            GameTestHelper h) {
        // The raft is created without being added to the level; install and the save/load round
        // trip work on the detached entity.
        SailingBoatEntity boat = ModEntities.RAFT.get().create(h.getLevel());
        boat.setPos(h.absoluteVec(new Vec3(16.0, 4.0, 16.0)));
        FakePlayer builder = new FakePlayer(
                h.getLevel(), new GameProfile(UUID.randomUUID(), "IceShipwright"));
        builder.setGameMode(GameType.CREATIVE);
        builder.setPos(boat.position());

        // Salvaging fills the raft's utility deck. The assertion at the end of this test expects
        // 1, which means the raft has exactly one utility slot. Flag and brazier then install on a
        // full deck, which shows that they use no utility slots.
        install(boat, builder, SailingFacility.SALVAGING);
        h.assertValueEqual(boat.installedUtilities(), boat.kind().utilitySlots,
                "raft utility deck is full");
        install(boat, builder, SailingFacility.FLAG);
        install(boat, builder, SailingFacility.BRAZIER);
        h.assertTrue(boat.has(SailingFacility.FLAG)
                        && boat.has(SailingFacility.BRAZIER),
                "dedicated fittings install on full boat");
        h.assertValueEqual(boat.installedUtilities(), 1,
                "flag and brazier cost zero utility slots");

        SailingBoatEntity loaded = ModEntities.RAFT.get().create(h.getLevel());
        // The state is saved to NBT and loaded into a fresh raft, so only what saveWithoutId
        // writes survives.
        loaded.load(boat.saveWithoutId(new CompoundTag()));
        h.assertTrue(loaded.has(SailingFacility.FLAG)
                        && loaded.has(SailingFacility.BRAZIER),
                "fittings survive save/load");
        h.assertValueEqual(loaded.installedUtilities(), 1,
                "save/load preserves slot accounting");

        // With the player sneaking, the same interaction removes the brazier instead of adding it.
        builder.setShiftKeyDown(true);
        install(boat, builder, SailingFacility.BRAZIER);
        h.assertFalse(boat.has(SailingFacility.BRAZIER),
                "brazier can be removed independently");
        h.assertTrue(boat.has(SailingFacility.FLAG)
                        && boat.installedUtilities() == 1,
                "removal preserves flag and utility");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void heatClearsEveryIceTypeWithinFifteenBlocksAndFollowsBoat(
            GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos center = h.absolutePos(new BlockPos(16, 9, 16));
        SailingBoatEntity boat = ModEntities.SLOOP.get().create(level);
        boat.setPos(Vec3.atBottomCenterOf(center));
        level.addFreshEntity(boat);

        // The four ice types go at x offsets -2, -1, 0 and +1 (i - 2), so blue ice sits at the
        // centre.
        Block[] ice = {
                Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE, Blocks.FROSTED_ICE
        };
        for (int i = 0; i < ice.length; i++) {
            level.setBlockAndUpdate(
                    center.offset(i - 2, 0, 0), ice[i].defaultBlockState());
        }
        // The brazier logic runs directly on a boat with no brazier fitted, and the centre ice
        // must survive.
        SailingBrazier.tick(boat);
        h.assertTrue(level.getBlockState(center).is(Blocks.BLUE_ICE),
                "bare hull cannot clear ice");

        FakePlayer builder = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "BrazierTester"));
        builder.setGameMode(GameType.CREATIVE);
        builder.setPos(boat.position());
        install(boat, builder, SailingFacility.BRAZIER);
        // The corner at (7,0,7) is on the edge of the inclusive 15x15 square, radius 7 around the
        // boat. The block at +8 east is one step past it.
        BlockPos corner = center.offset(7, 0, 7);
        BlockPos outside = center.offset(8, 0, 0);
        level.setBlockAndUpdate(corner, Blocks.BLUE_ICE.defaultBlockState());
        level.setBlockAndUpdate(outside, Blocks.PACKED_ICE.defaultBlockState());
        // This ice sits four blocks above the water line. It must become air, not water, so no
        // water spills onto the deck.
        level.setBlockAndUpdate(center.above(4), Blocks.PACKED_ICE.defaultBlockState());
        // Stone inside the radius checks that only ice blocks are changed.
        level.setBlockAndUpdate(
                center.offset(-4, 0, 0), Blocks.STONE.defaultBlockState());

        // A full entity tick is used here, so the fitted brazier has to run from the boat's own
        // tick.
        boat.tick();
        for (int i = 0; i < ice.length; i++) {
            h.assertTrue(level.getBlockState(center.offset(i - 2, 0, 0))
                            .is(Blocks.WATER),
                    "ice type melts to navigable water");
        }
        h.assertTrue(level.getBlockState(corner).is(Blocks.WATER),
                "inclusive 15x15 corner clears");
        h.assertTrue(level.getBlockState(outside).is(Blocks.PACKED_ICE),
                "16th block stays frozen");
        h.assertTrue(level.getBlockState(center.above(4)).isAir(),
                "elevated ice clears without flooding the deck");
        h.assertTrue(level.getBlockState(center.offset(-4, 0, 0))
                        .is(Blocks.STONE),
                "non-ice terrain survives");

        // Moving the boat 2 east brings the block that was 8 away to 6 away, inside radius 7, so
        // it melts on the next brazier tick.
        boat.setPos(Vec3.atBottomCenterOf(center.east(2)));
        SailingBrazier.tick(boat);
        h.assertTrue(level.getBlockState(outside).is(Blocks.WATER),
                "heat follows moving boat");
        // The boat was added with addFreshEntity, so it is discarded to keep it from lingering
        // after the test.
        boat.discard();
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void arcticFreezeRespectsHeatRoofsAndSourceWater(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The column and footprint come from the template, but the water height is fixed at
        // absolute y 60.
        BlockPos pos = h.absolutePos(new BlockPos(16, 10, 16)).atY(60);
        level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
        // The failure message includes the motion-blocking height next to the water y, to show
        // whether freezeWater saw the water as the exposed surface.
        h.assertTrue(
                OsrsRegionalClimate.freezeWater(level, pos),
                "open sea surface freezes (height="
                        + level.getHeight(
                                Heightmap.Types.MOTION_BLOCKING,
                                pos.getX(), pos.getZ())
                        + ", water=" + pos.getY() + ")");

        SailingBoatEntity boat = ModEntities.RAFT.get().create(level);
        boat.setPos(Vec3.atBottomCenterOf(pos));
        FakePlayer builder = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "HeatTester"));
        builder.setGameMode(GameType.CREATIVE);
        builder.setPos(boat.position());
        // The brazier is fitted before the boat joins the level. The brazier tick melts the
        // freshly frozen ice back to water.
        install(boat, builder, SailingFacility.BRAZIER);
        level.addFreshEntity(boat);
        SailingBrazier.tick(boat);
        // freezeWater refuses while a brazier boat is present, and the next assertion shows it
        // freezes again once the boat is discarded.
        h.assertFalse(OsrsRegionalClimate.freezeWater(level, pos),
                "unoccupied brazier boat prevents refreezing");
        boat.discard();
        h.assertTrue(OsrsRegionalClimate.freezeWater(level, pos),
                "wake can refreeze after boat leaves");

        // LiquidBlock.LEVEL 1 makes this flowing water rather than a source block (level 0), and
        // flowing water must not freeze.
        level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState()
                .setValue(LiquidBlock.LEVEL, 1));
        h.assertFalse(OsrsRegionalClimate.freezeWater(level, pos),
                "flowing water is preserved");
        level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
        // Stone three blocks up roofs the source water, and roofed water must stay unfrozen.
        level.setBlockAndUpdate(
                pos.above(3), Blocks.STONE.defaultBlockState());
        h.assertFalse(OsrsRegionalClimate.freezeWater(level, pos),
                "roofed water stays open");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void everyHullSailsThroughContinuousIceAfterReload(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos center = h.absolutePos(new BlockPos(16, 6, 16));
        FakePlayer builder = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "ArcticPilot"));
        builder.setGameMode(GameType.CREATIVE);
        // The same ice course is rebuilt for each of the three hull types.
        for (EntityType<SailingBoatEntity> type : List.of(
                ModEntities.RAFT.get(),
                ModEntities.SKIFF.get(),
                ModEntities.SLOOP.get())) {
            // This covers a 29x29 area on two layers: water one block below the centre and a
            // continuous ice sheet at the centre's y. UPDATE_CLIENTS sends the change without
            // neighbour updates, so the water does not flow while the area is being built.
            for (BlockPos pos : BlockPos.betweenClosed(
                    center.offset(-14, -1, -14), center.offset(14, 0, 14))) {
                level.setBlock(pos,
                        (pos.getY() == center.getY()
                                ? Blocks.ICE : Blocks.WATER)
                                .defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
            SailingBoatEntity original = type.create(level);
            // The boat starts 4 blocks south of the centre, 0.95 above the bottom of the ice
            // layer, so it overlaps the ice sheet and would collide unless the ice ahead is
            // melted.
            original.setPos(Vec3.atBottomCenterOf(center).add(0.0, 0.95, -4.0));
            builder.setPos(original.position());
            install(original, builder, SailingFacility.BRAZIER);

            // The hull that actually sails is rebuilt from the original's NBT, so the brazier must
            // survive a reload. The original never enters the level.
            SailingBoatEntity boat = type.create(level);
            boat.load(original.saveWithoutId(new CompoundTag()));
            double start = boat.getZ();
            for (int tick = 0; tick < 30; tick++) {
                // Velocity is reset every tick to 0.3 blocks per tick in +z. Over 30 ticks that
                // allows about 9 blocks unobstructed, well past the required 5.
                boat.setDeltaMovement(0.0, 0.0, 0.3);
                boat.tick();
                h.assertFalse(
                        boat.horizontalCollision,
                        "brazier clears the hull before collision: "
                                + boat.kind());
            }
            h.assertTrue(boat.getZ() - start > 5.0,
                    "loaded " + boat.kind() + " sails forward through ice");
            // A y above the centre plus 0.5 shows the hull is floating on the melted water rather
            // than sinking or resting on ice.
            h.assertTrue(boat.getY() > center.getY() + 0.5,
                    "melted water supports the hull");
            boat.discard();
            original.discard();
        }
        h.succeed();
    }

    /**
     * The helper equips the basic sailing part for the facility in the main hand, then interacts
     * with the boat. Whether this installs or removes the fitting depends on the player's sneak
     * state, and the boat reads the facility from the held item.
     */
    private static void install(
            SailingBoatEntity boat, FakePlayer player,
            SailingFacility facility) {
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.sailingPart(SailingPart.basic(facility))));
        boat.interact(player, InteractionHand.MAIN_HAND);
    }
}
