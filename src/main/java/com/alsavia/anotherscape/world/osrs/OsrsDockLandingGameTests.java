/*
 * Game tests for buoy docking. They check that placing a buoy utility block leaves water cells
 * intact, and that findSafeFloor rejects air, blocked, submerged and harmful floors. At three
 * imported ports, they check that using a dock buoy moors the boat and moves the player onto dry
 * ground, with the mooring kept across boat reload, player death and player save. A final test
 * checks that a failed dock changes nothing. Captain, a fake player whose vehicle is a plain
 * field, lets the tests seat and unseat a player without real riding.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.entity.SailingBoatKind;
import com.alsavia.anotherscape.entity.SailingMoorings;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are looked up without a class-name prefix, so every test uses pvm_empty as is.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("anotherscape_moorings")
public final class OsrsDockLandingGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void buoyTargetsPreserveWater(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = helper.absolutePos(new BlockPos(16, 6, 16));
        // Three water cells at origin +0 to +2, with air at +3.
        for (int y = 0; y <= 3; y++) {
            level.setBlock(origin.above(y), (y < 3 ? Blocks.WATER : Blocks.AIR).defaultBlockState(), 2);
        }
        ChunkPos position = new ChunkPos(origin);
        // The buoy is placed at the origin's Y, the lowest water cell, so the sea stands above the
        // model origin.
        OsrsMapChunkMaterializer.placeUtilityInteraction(
                level.getChunkAt(origin), position, origin.getX() * 2, origin.getZ() * 2,
                origin.getY(), OsrsUtilityKind.DOCK_BUOY, false);
        // The three water cells must stay water, and only the air cell above them may become the
        // clickable utility block.
        for (int y = 0; y <= 2; y++) {
            helper.assertTrue(level.getFluidState(origin.above(y)).is(FluidTags.WATER),
                    "buoy targets preserve water even when the sea is above the model origin");
        }
        helper.assertTrue(level.getBlockState(origin.above(3)).is(ModBlocks.OSRS_UTILITY.get()),
                "dry buoy cell becomes clickable");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void landingsRequireDrySupportedClearSpace(GameTestHelper helper) {
        Captain player = new Captain(helper.getLevel());
        BlockPos buoy = helper.absolutePos(new BlockPos(4, 5, 4));
        BlockPos floor = buoy.offset(4, 0, 0);
        ServerLevel level = helper.getLevel();
        // Clears a 3x4x3 column around the floor so the first check sees only air.
        for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-1, 0, -1), floor.offset(1, 3, 1))) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        helper.assertTrue(OsrsDockLanding.findSafeFloor(player, buoy, List.of(floor)) == null,
                "air is not a dock");

        level.setBlock(floor, Blocks.OAK_PLANKS.defaultBlockState(), 2);
        Vec3 landing = OsrsDockLanding.findSafeFloor(player, buoy, List.of(floor));
        // The returned position is the standing spot, one block above the plank.
        helper.assertTrue(landing != null && landing.y == floor.getY() + 1,
                "land on top of the actual floor");

        // Stone two blocks above the floor leaves one block of headroom, too little for a player.
        level.setBlock(floor.above(2), Blocks.STONE.defaultBlockState(), 2);
        helper.assertTrue(OsrsDockLanding.findSafeFloor(player, buoy, List.of(floor)) == null,
                "blocked headroom rejected");
        level.setBlock(floor.above(2), Blocks.AIR.defaultBlockState(), 2);

        // Water in the standing cell must fail the liquid check.
        level.setBlock(floor.above(), Blocks.WATER.defaultBlockState(), 2);
        helper.assertTrue(OsrsDockLanding.findSafeFloor(player, buoy, List.of(floor)) == null,
                "submerged landing rejected");
        level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 2);

        // Magma is not liquid and leaves the player box clear, so its rejection comes from the
        // dismount search.
        level.setBlock(floor, Blocks.MAGMA_BLOCK.defaultBlockState(), 2);
        helper.assertTrue(OsrsDockLanding.findSafeFloor(player, buoy, List.of(floor)) == null,
                "harmful support rejected");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 400)
    public static void importedBuoysMoorAtRealDocksAndPersistBoatAndPlayer(GameTestHelper helper) {
        // Runs in the OSRS dimension, because OsrsDockLanding.find returns null anywhere else.
        ServerLevel level = helper.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        helper.assertTrue(level != null, "OSRS world loaded");
        // Every id from 59769 to 59827 named Buoy must map to DOCK_BUOY, while other ids and the
        // name Life buoy stay scenery.
        for (int id = 59769; id <= 59827; id++) {
            helper.assertTrue(OsrsUtilityKind.fromObject(id, "Buoy")
                    .orElse(null) == OsrsUtilityKind.DOCK_BUOY, "docking buoy recognized: " + id);
        }
        helper.assertTrue(OsrsUtilityKind.fromObject(59236, "Buoy").isEmpty(),
                "race buoy stays scenery");
        helper.assertTrue(OsrsUtilityKind.fromObject(18211, "Life buoy").isEmpty(),
                "life buoy stays scenery");

        // Dock buoys on the imported map: OSRS x, OSRS y, object id.
        int[][] ports = {
                {3048, 3186, 59769},
                {2788, 3409, 59775},
                {2633, 3711, 59792},
        };
        for (int[] port : ports) {
            OsrsMapData data = OsrsMapData.forServer(level.getServer());
            OsrsMapData.ObjectProfile profile = data.object(port[2]);
            // The buoy block uses the same footprint-centred placement as OsrsDockLanding, one
            // block above the reconstructed plane-0 base height.
            BlockPos buoy = BlockPos.containing(
                    OsrsMapData.minecraftX(port[0]) + profile.sizeX() * 1.5D,
                    OsrsMapChunkMaterializer.reconstructedObjectBaseY(
                            data, 0, port[0], port[1], profile.sizeX(), profile.sizeY()) + 1.0D,
                    OsrsMapData.minecraftZ(port[1]) + 1.5D - (profile.sizeY() - 1) * 1.5D);
            ChunkPos center = new ChunkPos(buoy);
            // Materializes a 7x7 square of chunks around the buoy, so the buoy block and nearby
            // dock floors exist and the loaded-chunk checks pass.
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
                OsrsMapChunkMaterializer.ensureMaterializedChunk(
                        level, new ChunkPos(center.x + x, center.z + z));
            }
            helper.assertTrue(level.getBlockState(buoy).is(ModBlocks.OSRS_UTILITY.get()) &&
                    level.getBlockState(buoy).getValue(OsrsUtilityBlock.KIND) == OsrsUtilityKind.DOCK_BUOY,
                    "imported buoy gets a usable target at " + buoy);

            Captain player = new Captain(level);
            // The captain controls the boat only while its vessel field points at this boat, so
            // clearing the field on dismount also drops control.
            SailingBoatEntity boat = new SailingBoatEntity(ModEntities.SKIFF.get(), level, SailingBoatKind.SKIFF) {
                @Override public LivingEntity getControllingPassenger() { return player.vessel == this ? player : null; }
            };
            // The boat sits half a block below and three blocks south of the buoy centre. Its odd
            // yaw, cargo and hull values give the reload checks something to compare.
            boat.setPos(buoy.getCenter().add(0.0D, -0.5D, 3.0D));
            boat.setYRot(37.0F);
            boat.setItem(0, new ItemStack(Items.DIAMOND, 7));
            boat.setHullHealth(43.0F);
            player.vessel = boat;
            player.setPos(boat.position());
            Vec3 before = boat.position();

            // Opening the buoy must clear the vessel, moor the boat and move the player. Captain
            // turns any teleport into a plain moveTo.
            OsrsUtilityBlock.open(OsrsUtilityKind.DOCK_BUOY, level, buoy, player);
            helper.assertTrue(player.vessel == null && boat.moored(), "buoy disembarks and moors at port " + port[2]);
            helper.assertTrue(player.position().distanceToSqr(before) > 1.0D, "player moved onto dock");
            helper.assertTrue(level.noCollision(player) && !level.containsAnyLiquid(player.getBoundingBox()),
                    "arrival is clear and dry");
            helper.assertTrue(boat.position().equals(before), "boat left at its original location");
            // The mooring record lives in the player's persistent data and holds the boat UUID
            // plus its X and Z.
            CompoundTag saved = player.getPersistentData().getCompound("AnotherScapeBoatMooring");
            helper.assertTrue(saved.hasUUID("Boat") && saved.getUUID("Boat").equals(boat.getUUID()),
                    "original boat identity recorded");
            helper.assertTrue(saved.getDouble("X") == before.x && saved.getDouble("Z") == before.z,
                    "mooring coordinates recorded");

            SailingBoatEntity restored = ModEntities.SKIFF.get().create(level);
            // Round-trips the boat through its saved NBT into a fresh entity.
            restored.load(boat.saveWithoutId(new CompoundTag()));
            helper.assertTrue(restored.moored() && player.getUUID().equals(restored.boatOwner()),
                    "mooring and owner survive reload");
            helper.assertTrue(restored.getUUID().equals(boat.getUUID()) && restored.position().equals(before),
                    "boat identity and location survive reload");
            helper.assertTrue(restored.getItem(0).getCount() == 7 && restored.hullHealth() == 43.0F,
                    "cargo and hull health preserved");
            // A self-move of 2 blocks on X and Z must leave the moored boat's X and Z unchanged.
            restored.move(MoverType.SELF, new Vec3(2.0D, 0.0D, 2.0D));
            helper.assertTrue(restored.getX() == before.x && restored.getZ() == before.z,
                    "moored boat cannot drift horizontally");

            // Boarding is checked with a separate mock player and boat in the test level, since
            // Captain never really rides.
            Player rider = helper.makeMockPlayer(GameType.CREATIVE);
            SailingBoatEntity localBoat = ModEntities.SKIFF.get().create(helper.getLevel());
            localBoat.setPos(helper.absoluteVec(new Vec3(8.0D, 10.0D, 8.0D)));
            localBoat.moor(rider);
            helper.assertTrue(rider.startRiding(localBoat, true) && !localBoat.moored(),
                    "boarding releases the mooring");
            rider.stopRiding();
            localBoat.discard();
            rider.discard();

            Captain replacement = new Captain(level);
            // wasDeath is true, so the mooring must reach the new player across a death clone.
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(replacement, player, true));
            helper.assertTrue(replacement.getPersistentData().getCompound("AnotherScapeBoatMooring").equals(saved),
                    "mooring survives player death");
            Captain reloadedPlayer = new Captain(level);
            // Round-trips the player through saved NBT.
            reloadedPlayer.load(player.saveWithoutId(new CompoundTag()));
            helper.assertTrue(reloadedPlayer.getPersistentData().getCompound("AnotherScapeBoatMooring").equals(saved),
                    "mooring survives player save/load");
            // Every entity made for this port is discarded before the next port is tried.
            player.discard();
            replacement.discard();
            reloadedPlayer.discard();
            boat.discard();
            restored.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void failedDockingPreservesPassengerAndSavedMooring(GameTestHelper helper) {
        ServerLevel level = helper.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        Captain player = new Captain(level);
        SailingBoatEntity boat = new SailingBoatEntity(ModEntities.RAFT.get(), level, SailingBoatKind.RAFT) {
            @Override public LivingEntity getControllingPassenger() { return player; }
        };
        // No dock floors are expected near this distant buoy, so docking must fail.
        BlockPos buoy = new BlockPos(100_000, 65, 100_000);
        boat.setPos(buoy.getCenter());
        player.setPos(boat.position());
        player.vessel = boat;
        // A prior mooring with a random boat id must survive the failed attempt unchanged.
        CompoundTag old = new CompoundTag();
        old.putUUID("Boat", UUID.randomUUID());
        player.getPersistentData().put("AnotherScapeBoatMooring", old.copy());

        helper.assertFalse(SailingMoorings.useBuoy(player, buoy), "missing dock rejected");
        helper.assertTrue(player.vessel == boat && !boat.moored(), "failed docking leaves player aboard");
        helper.assertTrue(player.getPersistentData().getCompound("AnotherScapeBoatMooring").equals(old),
                "old mooring retained");

        Captain other = new Captain(level);
        // A boat owned by someone else must also make useBuoy return false.
        boat.claimOwner(other);
        helper.assertFalse(SailingMoorings.useBuoy(player, buoy), "cannot overwrite another owner's boat");
        player.vessel = null;
        player.discard();
        other.discard();
        boat.discard();
        helper.succeed();
    }

    /**
     * Riding state is only the vessel field: getVehicle reads it and stopRiding clears it, so
     * tests can seat and unseat the player without passenger links.
     */
    private static final class Captain extends FakePlayer {
        Entity vessel;

        Captain(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "MooringTester"));
        }

        @Override public Entity getVehicle() { return vessel; }
        @Override public void stopRiding() { vessel = null; }
        /**
         * Teleports become a direct moveTo in the current level, ignoring the level argument.
         */
        @Override public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            moveTo(x, y, z, yaw, pitch);
        }
    }
}
