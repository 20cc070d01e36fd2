/*
 * Builds two spawn hub landmarks, a spirit tree and a fairy ring, at fixed offsets from a hub
 * origin, and sends right-clicks on the tree to the quick-travel network. tick calls install for
 * each landmark every 100 server ticks, once the garden is complete. install does nothing if the
 * anchor block entity already holds the landmark's model and every planned block is in place.
 * Otherwise it checks the ground, the space and nearby players, clears plants, and writes the
 * controller blocks, the anchor model instance and a waxed sign. Map keys and Landmark offsets are
 * relative to the hub origin and are turned into world positions with origin.offset.
 * canUseSpiritTree and useSpiritTree rebuild the same tree position and model instance to check
 * that the tree is really installed.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsFairyRingBlock;
import com.alsavia.anotherscape.block.OsrsMapAssetBlock;
import com.alsavia.anotherscape.block.PohObjectBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.poh.PohFurnitureCollision;
import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelNetwork;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Installs and activates the two public Spawn Hub landmarks. */
@EventBusSubscriber(modid = "anotherscape")
public final class SpawnHubTravel {
    /**
     * objectId becomes the model id in instance. offset is the landmark centre relative to the hub
     * origin. height is the vertical span that canPlace and the player envelope check. name, line2
     * and line3 fill sign rows 0 to 2.
     */
    record Landmark(int objectId, BlockPos offset, int height, String name, String line2, String line3) {
        /**
         * The sign sits 4 blocks toward +Z from the centre, for example (-24,1,-11) becomes
         * (-24,1,-7). That is the edge of the RADIUS footprint, so canPlace still accepts it.
         */
        BlockPos sign() {
            return offset.offset(0, 0, 4);
        }
    }

    static final Landmark SPIRIT_TREE = new Landmark(29227, new BlockPos(-24, 1, -11), 10,
            "Spirit Tree", "Choose a place", "Right-click tree");
    static final Landmark FAIRY_RING = new Landmark(29228, new BlockPos(24, 1, -11), 7,
            "Fairy Ring", "Wield a dramen", "staff to travel");
    /**
     * The order here is the order in which tick tries the installs.
     */
    static final List<Landmark> LANDMARKS = List.of(SPIRIT_TREE, FAIRY_RING);
    /**
     * Half-width of the square footprint, giving 9 by 9 columns. canPlace, the player envelope,
     * the plant clearing and useSpiritTree all use it.
     */
    private static final int RADIUS = 4;

    private SpawnHubTravel() {
    }

    static void tick(ServerLevel level, BlockPos origin) {
        // The modulo makes this run on one tick in every 100. A landmark that could not be placed
        // is tried again on a later pass.
        if (level.getServer().getTickCount() % 100 != 0 || !SpawnHubGarden.complete(level)) return;
        for (Landmark landmark : LANDMARKS) install(level, origin, landmark);
    }

    /**
     * ">> 4 << 4" rounds down to a multiple of 16 using an arithmetic shift, so negative values
     * round toward minus infinity: x = -24 gives -32, and x = 24 gives 16. The Y is one above the
     * world's minimum build height.
     */
    static BlockPos anchor(ServerLevel level, BlockPos position) {
        return new BlockPos(position.getX() >> 4 << 4, level.getMinBuildHeight() + 1,
                position.getZ() >> 4 << 4);
    }

    /**
     * Offsets from the anchor are doubled, so x = -24 with an anchor at -32 gives 16. install,
     * canUseSpiritTree and the tests all rebuild this exact value to find it with contains().
     */
    static OsrsMapAssetBlockEntity.Instance instance(Landmark landmark, BlockPos position, BlockPos anchor) {
        return new OsrsMapAssetBlockEntity.Instance(landmark.objectId(), 10, 0,
                (position.getX() - anchor.getX()) * 2,
                (position.getY() - anchor.getY()) * 2,
                (position.getZ() - anchor.getZ()) * 2,
                false, 0, 0, 0, true, -1, 0, 0);
    }

    /**
     * The fairy ring fills a 7 by 7 square (radius 3) with fairy ring blocks. The spirit tree
     * fills a 3 by 3 square with POH object blocks whose BOUNDS is 1000. The sign is added last.
     * LinkedHashMap keeps this insertion order for placement. Later puts to an existing key, such
     * as the tree collision cells, replace the state but keep the key's position in the order.
     */
    static Map<BlockPos, BlockState> controllers(Landmark landmark) {
        Map<BlockPos, BlockState> result = new LinkedHashMap<>();
        int radius = landmark == FAIRY_RING ? 3 : 1;
        BlockState state = landmark == FAIRY_RING
                ? ModBlocks.OSRS_FAIRY_RING.get().defaultBlockState()
                : ModBlocks.POH_OBJECT.get().defaultBlockState()
                .setValue(PohObjectBlock.BOUNDS, 1000);
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            result.put(landmark.offset().offset(x, 0, z), state);
        }
        result.put(landmark.sign(), Blocks.OAK_SIGN.defaultBlockState());
        return result;
    }

    /**
     * read takes an origin-relative position. The first loop rejects any planned block outside the
     * RADIUS square or outside Y range [0, height) of the centre. The second loop needs grass,
     * dirt or moss under all 81 columns. Every cell inside the volume must be a soft plant or
     * already equal to its planned state. An unplanned solid cell compares against null, so it
     * fails.
     */
    static boolean canPlace(Landmark landmark, Function<BlockPos, BlockState> read,
                            Map<BlockPos, BlockState> planned) {
        BlockPos center = landmark.offset();
        for (BlockPos pos : planned.keySet()) {
            BlockPos delta = pos.subtract(center);
            if (Math.abs(delta.getX()) > SpawnHubTravel.RADIUS || Math.abs(delta.getZ()) > SpawnHubTravel.RADIUS
                    || delta.getY() < 0 || delta.getY() >= landmark.height()) return false;
        }
        for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
            BlockPos floor = center.offset(x, -1, z);
            BlockState ground = read.apply(floor);
            if (!ground.is(Blocks.GRASS_BLOCK) && !ground.is(Blocks.DIRT)
                    && !ground.is(Blocks.MOSS_BLOCK)) return false;
            for (int y = 0; y < landmark.height(); y++) {
                BlockPos pos = center.offset(x, y, z);
                BlockState current = read.apply(pos);
                if (!softPlant(current) && !current.equals(planned.get(pos))) return false;
            }
        }
        return true;
    }

    private static boolean softPlant(BlockState state) {
        // Air counts as soft. These are the states that install clears before it places blocks.
        return state.isAir() || state.getBlock() instanceof FlowerBlock
                || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN);
    }

    static boolean canPlaceAnchor(BlockState state) {
        // An existing map asset block is accepted, so a further instance can be added to it.
        return state.isAir() || state.is(Blocks.STONE)
                || state.is(ModBlocks.OSRS_MAP_ASSET.get());
    }

    static void install(ServerLevel level, BlockPos origin, Landmark landmark) {
        BlockPos position = origin.offset(landmark.offset());
        BlockPos anchor = anchor(level, position);
        // Loads the chunks at the four footprint corners so the later block reads and writes see
        // real terrain.
        for (int x : new int[]{-RADIUS, RADIUS}) for (int z : new int[]{-RADIUS, RADIUS}) {
            level.getChunkAt(position.offset(x, 0, z));
        }
        OsrsMapAssetBlockEntity.Instance model = instance(landmark, position, anchor);
        BlockEntity existing = level.getBlockEntity(anchor);
        Map<BlockPos, BlockState> planned = controllers(landmark);
        // Counts as installed when the anchor holds this model and each planned block matches by
        // block type alone, not by full state. Collision cells are not in planned yet at this
        // point.
        if (existing instanceof OsrsMapAssetBlockEntity assets
                && assets.instances().contains(model)
                && planned.entrySet().stream().allMatch(entry -> level
                .getBlockState(origin.offset(entry.getKey())).is(entry.getValue().getBlock()))) return;
        if (!canPlaceAnchor(level.getBlockState(anchor))) return;
        if (landmark == SPIRIT_TREE) {
            // Collision cells come back as world positions and are turned into origin-relative
            // keys. They must also fit inside the footprint, or canPlace rejects the whole
            // install.
            PohFurnitureCollision.cells(level, anchor, model, position).forEach((pos, bounds) ->
                    planned.put(pos.subtract(origin), ModBlocks.POH_OBJECT.get()
                            .defaultBlockState().setValue(PohObjectBlock.BOUNDS, bounds)));
        }
        if (!canPlace(landmark, pos -> level.getBlockState(origin.offset(pos)), planned)) return;
        // The box covers the 9 by 9 columns over the landmark's height. The max corners have +1
        // because the bounds are block edges.
        AABB envelope = new AABB(position.getX() - RADIUS, position.getY(),
                position.getZ() - RADIUS, position.getX() + RADIUS + 1,
                position.getY() + landmark.height(), position.getZ() + RADIUS + 1);
        // While any player's box overlaps the footprint, the install is put off to a later tick
        // instead of placing blocks inside them.
        if (level.players().stream().anyMatch(player -> player.getBoundingBox().intersects(envelope))) return;

        // Clears every non-air soft plant in the whole footprint, including unplanned cells, so no
        // plants remain around or under the new blocks.
        for (BlockPos relative : BlockPos.betweenClosed(landmark.offset().offset(-RADIUS, 0, -RADIUS),
                landmark.offset().offset(RADIUS, landmark.height() - 1, RADIUS))) {
            BlockPos target = origin.offset(relative);
            if (!level.getBlockState(target).isAir() && softPlant(level.getBlockState(target))) {
                level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        planned.forEach((pos, state) -> level.setBlock(origin.offset(pos), state, Block.UPDATE_CLIENTS));
        // The block is only replaced when it is not already an asset block, so instances stored on
        // an existing anchor survive.
        if (!level.getBlockState(anchor).is(ModBlocks.OSRS_MAP_ASSET.get())) {
            level.setBlock(anchor, ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        if (level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets) assets.addInstance(model);
        // The same text is written to the front and the back. Waxing stops players from editing
        // it.
        if (level.getBlockEntity(origin.offset(landmark.sign())) instanceof SignBlockEntity sign) {
            SignText text = new SignText()
                    .setMessage(0, Component.literal(landmark.name()))
                    .setMessage(1, Component.literal(landmark.line2()))
                    .setMessage(2, Component.literal(landmark.line3()))
                    .setMessage(3, Component.literal("/spawn to return"));
            sign.setText(text, true);
            sign.setText(text, false);
            sign.setWaxed(true);
        }
        AnotherScape.LOGGER.info("Installed Spawn Hub {} at {}", landmark.name(), position);
    }

    public static boolean canUseSpiritTree(ServerPlayer player, BlockPos source) {
        if (!player.level().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) return false;
        BlockPos origin = WorldSpawnHub.origin(player.server);
        // All of these must hold: the player is in the hub dimension, source is exactly the tree
        // centre, the player is within 18 blocks (squared distance 324), and the centre block is a
        // POH object. The anchor must also hold the installed model.
        if (origin == null || !source.equals(origin.offset(SPIRIT_TREE.offset())) || player.distanceToSqr(source.getCenter()) > 18.0
                * 18.0 || !player.serverLevel().getBlockState(source).is(ModBlocks.POH_OBJECT.get())) {
            return false;
        }
        BlockPos anchor = anchor(player.serverLevel(), source);
        return player.serverLevel().getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets
                && assets.instances().contains(instance(SPIRIT_TREE, source, anchor));
    }

    @SubscribeEvent
    public static void useSpiritTree(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks by server players inside the hub dimension are handled. Without
        // the hand check, the event's off-hand firing would trigger travel a second time.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND
                || !player.level().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) return;
        BlockPos origin = WorldSpawnHub.origin(player.server);
        if (origin == null) return;
        BlockPos source = origin.offset(SPIRIT_TREE.offset());
        // A click anywhere in the tree's 9 by 9 by height volume counts, as long as the clicked
        // block is a POH object. The network always receives the tree centre, not the clicked
        // block.
        BlockPos delta = event.getPos().subtract(source);
        if (Math.abs(delta.getX()) > RADIUS || Math.abs(delta.getZ()) > RADIUS || delta.getY() < 0
                || delta.getY() >= SPIRIT_TREE.height()
                || !event.getLevel().getBlockState(event.getPos()).is(ModBlocks.POH_OBJECT.get())) return;

        // The click is only cancelled when the network reports that it handled it. Otherwise
        // normal block interaction goes ahead.
        if (OsrsQuickTravelNetwork.interactSpawnHubSpiritTree(player, source)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
