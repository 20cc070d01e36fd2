/*
 * Gives players in the OSRS map dimension two stair aids: a raised step height while they stand on
 * or near cache stairs or agility ropes, and a right-click teleport that carries them up or down a
 * stair to a clear landing. Both go through stairAt, which searches stair boxes that regionStairs
 * builds lazily from map object placements and their voxel geometry. Those boxes are cached per
 * map data instance and region in a weak map. The step bonus is rechecked every fifth player tick,
 * and the teleport is limited by a game-time cooldown kept in the player's persistent data.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class OsrsBuildingTraversal {
    /**
     * One fixed modifier id, so tick replaces or removes the same step-height modifier instead of
     * stacking new ones.
     */
    private static final ResourceLocation STEP =
            ResourceLocation.fromNamespaceAndPath("anotherscape", "cache_stair_step");
    /**
     * Persistent-data key holding the earliest game time at which the player may take another
     * stair teleport.
     */
    private static final String COOLDOWN = "anotherscapeBuildingTravelTick";
    /**
     * Stair boxes keyed first by map data, then by packed region key; weak keys let an
     * unreferenced map data instance drop its whole cache.
     */
    private static final Map<com.alsavia.anotherscape.world.osrs.OsrsMapData, Map<Long, List<Stair>>> STAIRS =
            new WeakHashMap<>();

    private OsrsBuildingTraversal() {
    }

    /**
     * A block-aligned box in Minecraft coordinates enclosing every voxel of one stair object, plus
     * the object id that picks its step bonus.
     */
    private record Stair(AABB bounds, int objectId) {
    }

    private static List<Stair> regionStairs(com.alsavia.anotherscape.world.osrs.OsrsMapData data, int rx, int ry) {
        // Packs rx into the upper 32 bits and ry into the lower 32; the mask keeps a negative ry
        // from sign-extending over rx, e.g. rx 50, ry -1 gives (50 << 32) ^ 0xFFFFFFFF.
        long key = ((long) rx << 32) ^ (ry & 0xFFFF_FFFFL);
        return STAIRS.computeIfAbsent(data, ignored -> new HashMap<>()).computeIfAbsent(key, ignored -> {
            List<Stair> stairs = new ArrayList<>();
            // A missing region caches an empty list, so later lookups for it do not rebuild.
            OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
            if (region == null) {
                return List.of();
            }
            for (OsrsMapData.MapLocation location : region.locations()) {
                OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                // Keeps objects named as stairs by the agility rules, plus three id-based stair
                // groups; everything else is skipped.
                if (!AgilityTraversalRules.isStair(profile.name())
                        && !com.alsavia.anotherscape.world.osrs.OsrsMapData.isToaNexusStairObject(location.objectId())
                        && !MaritimeStructureClassifier.isTemporossPierStair(location.objectId())
                        && !com.alsavia.anotherscape.world.osrs.OsrsMapData.isLumbridgeFrontStairObject(location.objectId())) {
                    continue;
                }
                OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                if (geometry == null || geometry.voxels().length == 0) {
                    continue;
                }
                // The low two bits count quarter turns, and odd turns swap the footprint axes:
                // sizeX 2, sizeY 3 at rotation 1 gives width 3, depth 2.
                int rotation = location.orientation() & 3;
                int width = (rotation & 1) == 0 ? profile.sizeX() : profile.sizeY();
                int depth = (rotation & 1) == 0 ? profile.sizeY() : profile.sizeX();
                // Regions are 64 tiles square, so region 50 with local x 10 is map tile 3210.
                int x = rx * 64 + location.localX();
                int y = ry * 64 + location.localY();
                // A tile spans three blocks, so these offsets put the origin at the footprint's
                // centre; z runs opposite to map y, e.g. depth 3 gives minecraftZ(y) - 1.5.
                double ox = com.alsavia.anotherscape.world.osrs.OsrsMapData.minecraftX(x) + width * 1.5D;
                double oz = com.alsavia.anotherscape.world.osrs.OsrsMapData.minecraftZ(y) + 1.5D - (depth - 1) * 1.5D;
                int base = OsrsMapChunkMaterializer.objectBaseY(data, location.plane(), x, y, width, depth);
                AABB bounds = null;
                for (long voxel : geometry.voxels()) {
                    // Packed voxel: x and z in 12 bits each (biased by 2048), y in 10 bits (biased by 512).
                    double vx = ((int) (voxel & 0xFFF) - 2048) + 0.5D - 1.5D;
                    double vz = ((int) ((voxel >>> 12) & 0xFFF) - 2048) + 0.5D - 1.5D;
                    int vy = ((int) ((voxel >>> 24) & 0x3FF)) - 512;
                    // Quarter-turn rotation in the x/z plane: at rotation 1, (vx, vz) = (1, 0)
                    // becomes (0, 1).
                    double tx = switch (rotation) {
                        case 1 -> -vz;
                        case 2 -> -vx;
                        case 3 -> vz;
                        default -> vx;
                    };
                    double tz = switch (rotation) {
                        case 1 -> vx;
                        case 2 -> -vz;
                        case 3 -> -vx;
                        default -> vz;
                    };
                    // Each voxel is floored to one block, and the loop grows the box with minmax
                    // until it covers them all.
                    BlockPos cell = BlockPos.containing(ox + tx, base + vy, oz + tz);
                    AABB box = new AABB(cell);
                    bounds = bounds == null ? box : bounds.minmax(box);
                }
                if (bounds != null) {
                    stairs.add(new Stair(bounds, location.objectId()));
                }
            }
            // The cached list is an immutable copy.
            return List.copyOf(stairs);
        });
    }

    /**
     * Converts the point to a map tile, scans every region holding a tile within 6 of it, and
     * returns the first stair whose padded box contains the point, or null. Scanning neighbouring
     * regions catches stairs placed across a region edge; x = 130 scans regions 1 and 2.
     */
    private static Stair stairAt(ServerPlayer player, Vec3 point) {
        com.alsavia.anotherscape.world.osrs.OsrsMapData data = com.alsavia.anotherscape.world.osrs.OsrsMapData.forServer(player.server);
        int x = com.alsavia.anotherscape.world.osrs.OsrsMapData.osrsX((int) Math.floor(point.x));
        int y = com.alsavia.anotherscape.world.osrs.OsrsMapData.osrsY((int) Math.floor(point.z));
        for (int rx = Math.floorDiv(x - 6, 64); rx <= Math.floorDiv(x + 6, 64); rx++) {
            for (int ry = Math.floorDiv(y - 6, 64); ry <= Math.floorDiv(y + 6, 64); ry++) {
                for (Stair stair : regionStairs(data, rx, ry)) {
                    // Padding of one block sideways and 1.5 vertically counts a player standing
                    // just beside or above the stair.
                    if (stair.bounds().inflate(1.0D, 1.5D, 1.0D).contains(point)) {
                        return stair;
                    }
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs on the server side only, on every fifth tick of each player.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 5 != 0) {
            return;
        }
        AttributeInstance attribute = player.getAttribute(Attributes.STEP_HEIGHT);
        if (attribute == null) {
            return;
        }
        boolean osrsWorld = player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL);
        Stair stair = osrsWorld ? stairAt(player, player.position()) : null;
        // The bonus applies only in the OSRS dimension, and only near a rope or stair; elsewhere
        // the modifier is removed.
        boolean active = osrsWorld && (nearRope(player) || stair != null);
        if (!active) {
            attribute.removeModifier(STEP);
            return;
        }
        // A matched stair decides the bonus even when a rope is also near; a rope alone gets 0.65.
        double bonus = stair == null ? 0.65D : stairStepBonus(stair.objectId());
        AttributeModifier current = attribute.getModifier(STEP);
        // The modifier is rewritten only when missing or when its amount differs.
        if (current == null || current.amount() != bonus) {
            attribute.addOrUpdateTransientModifier(
                    new AttributeModifier(STEP, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Tempoross pier stairs get 1.15 extra step height; all other stairs get 0.65.
     */
    static double stairStepBonus(int objectId) {
        return com.alsavia.anotherscape.world.osrs.OsrsMapData.isTemporossPierStairObject(objectId) ? 1.15D : 0.65D;
    }

    /**
     * Checks the block under the player, then the 3x3x3 cube centred on that block, for an agility
     * rope.
     */
    private static boolean nearRope(ServerPlayer player) {
        BlockPos floor = player.blockPosition().below();
        if (player.level().getBlockState(floor).is(ModBlocks.AGILITY_ROPE.get())) {
            return true;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (player.level().getBlockState(floor.offset(dx, dy, dz))
                            .is(ModBlocks.AGILITY_ROPE.get())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Handles only uncancelled main-hand clicks by server players in the OSRS dimension, so
        // each click is processed once.
        if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockState clicked = level.getBlockState(event.getPos());
        // Only clicks on map collision or traversal blocks can start a stair teleport.
        if (!clicked.is(ModBlocks.OSRS_MAP_COLLISION.get())
                && !clicked.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())) {
            return;
        }
        Stair matched = stairAt(player, Vec3.atCenterOf(event.getPos()));
        if (matched == null) {
            return;
        }
        AABB stair = matched.bounds();
        // The player must be within three blocks of the stair box.
        if (!stair.inflate(3.0D).contains(player.position())) {
            return;
        }
        long now = level.getGameTime();
        // The click is consumed before the cooldown check, so clicks during the cooldown still do
        // nothing else.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (now < player.getPersistentData().getLong(COOLDOWN)) {
            return;
        }
        // Sneaking or standing above the box's mid-height means descending: minY 10, maxY 16 has
        // midpoint 13, so Y 14 goes down with target 11, while going up targets 16.
        boolean down = player.isShiftKeyDown() || player.getY() > (double) (stair.minY + stair.maxY) / 2.0D;
        double targetY = down ? stair.minY + 1.0D : stair.maxY;
        Vec3 arrival = null;
        double best = Double.POSITIVE_INFINITY;
        HashSet<ChunkPos> prepared = new HashSet<>();
        // Searches columns two blocks beyond the box; the prepared set materialises each chunk
        // once before its blocks are read.
        for (int x = (int) Math.floor(stair.minX) - 2; x <= Math.ceil(stair.maxX) + 2.0D; x++) {
            for (int z = (int) Math.floor(stair.minZ) - 2; z <= Math.ceil(stair.maxZ) + 2.0D; z++) {
                ChunkPos owner = new ChunkPos(new BlockPos(x, 0, z));
                if (prepared.add(owner)) {
                    OsrsMapChunkMaterializer.ensureMaterializedChunk(level, owner);
                }
                // Tries landing heights from two below to one above the target; the floor is the
                // block under each height.
                for (int y = (int) Math.floor(targetY) - 2; y <= Math.ceil(targetY) + 1.0D; y++) {
                    BlockPos floor = new BlockPos(x, y - 1, z);
                    VoxelShape shape = level.getBlockState(floor).getCollisionShape(level, floor);
                    // Landing needs a floor with a collision shape and no fluid where the feet
                    // would be.
                    if (shape.isEmpty() || !level.getFluidState(floor.above()).isEmpty()) {
                        continue;
                    }
                    double feet = floor.getY() + shape.max(Direction.Axis.Y);
                    // The landing must move at least one block in the chosen direction, which
                    // rules out the player's current level.
                    if (down ? feet >= player.getY() - 1.0D : feet <= player.getY() + 1.0D) {
                        continue;
                    }
                    Vec3 candidate = new Vec3(x + 0.5D, feet, z + 0.5D);
                    AABB body = player.getBoundingBox().move(candidate.subtract(player.position()));
                    // Vertical miss from the target weighs 16 per block, so being one block off
                    // costs as much as four blocks of horizontal distance.
                    double distance = candidate.distanceToSqr(player.position())
                            + Math.abs(feet - targetY) * 16.0D;
                    // Only the nearest-scoring spot where the moved bounding box collides with
                    // nothing wins.
                    if (distance < best && level.noCollision(player, body)) {
                        best = distance;
                        arrival = candidate;
                    }
                }
            }
        }
        // The cooldown is set only on success, so the player can retry at once after clearing the
        // landing.
        if (arrival == null) {
            player.displayClientMessage(
                    Component.literal("No clear stair landing. Clear the landing and try again.")
                            .withStyle(ChatFormatting.YELLOW),
                    true);
            return;
        }
        // A one-second (20-tick) cooldown between teleports.
        player.getPersistentData().putLong(COOLDOWN, now + 20L);
        // The player is dismounted before the teleport. Rotation is kept, and velocity and fall
        // distance are cleared so the move builds up no fall damage.
        player.stopRiding();
        player.teleportTo(level, arrival.x, arrival.y, arrival.z, player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
    }
}
