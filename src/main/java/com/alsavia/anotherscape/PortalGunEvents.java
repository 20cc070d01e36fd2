/*
 * Turns portal gun clicks into orange portal placement and moves players through linked portals.
 * Air clicks on the client are sent to the server as PlaceOrangePortalPayload; block clicks and
 * server-side air clicks call the held gun directly. On each server player tick, nearby active
 * linked portals are scanned; for the first one the player stands inside that passes ownership,
 * protected-area, OSRS and teleport-block checks, the partner portal and a free exit cell beside
 * it are found and the player is moved there. A static map of per-player deadlines, shared by all
 * players, spaces teleports at least 20 ticks apart.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.entity.PortalEntity;
import com.alsavia.anotherscape.item.PortalGunDimensionPolicy;
import com.alsavia.anotherscape.item.PortalGunEndpointData;
import com.alsavia.anotherscape.item.PortalGunItem;
import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PortalGunEvents {
    /**
     * Player UUID to the game tick before which onPlayerTick skips all portal checks; a missing
     * entry defaults to 0, so a player with no entry is never held back.
     */
    private static final Map<UUID, Long> TELEPORT_COOLDOWN = new HashMap<>();
    private static final int COOLDOWN_TICKS = 20;
    private static final double PORTAL_SEARCH_RADIUS = 4.0D;
    /**
     * Half-extents of the trigger zone: depth is measured across the portal plane from the portal
     * entity's position, width along the plane from the centre of its bottom block.
     */
    private static final double PORTAL_TRIGGER_DEPTH = 1.4D;
    private static final double PORTAL_TRIGGER_WIDTH = 1.15D;

    private PortalGunEvents() {
    }

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        Player player = event.getEntity();
        if (!(player.getItemInHand(event.getHand()).getItem() instanceof PortalGunItem)) {
            return;
        }

        // On the client the hand is sent as a boolean, true only for the off hand, and placement
        // happens in the payload handler on the server.
        if (player.level().isClientSide()) {
            PacketDistributor.sendToServer(new PlaceOrangePortalPayload(event.getHand() == InteractionHand.OFF_HAND));
            return;
        }

        placeOrange(player, event.getHand(), null, null);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // The click is cancelled only when placement reports success, so a failed placement leaves
        // the normal left-click behaviour alone.
        if (placeOrange(event.getEntity(), event.getHand(), event.getPos(), event.getFace())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Riding or ridden players and players with a raid or boss assignment are never teleported
        // by portals.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isPassenger() || player.isVehicle()) {
            return;
        }
        if (RaidDimension.hasRaidAssignment(player) || EmeraldBossDistrict.hasBossAssignment(player)) {
            return;
        }

        long now = player.level().getGameTime();
        if (now < TELEPORT_COOLDOWN.getOrDefault(player.getUUID(), 0L)) {
            return;
        }
        // The search box is the player's box grown by 4 blocks each way; only active, linked,
        // non-obsolete portals are considered.
        List<PortalEntity> portals = player.level().getEntitiesOfClass(
                PortalEntity.class,
                player.getBoundingBox().inflate(PORTAL_SEARCH_RADIUS),
                portal -> portal.isActive()
                        && portal.getLinkedPortalPos() != null
                        && !portal.isObsoleteRedDiamondGateway()
        );

        for (PortalEntity portal : portals) {
            if (!isInsidePortal(player, portal)) {
                continue;
            }

            UUID owner = portal.getOwnerId();
            if (owner == null) {
                continue;
            }

            // When the owner's index records a portal of this colour, only that exact portal may
            // send players; a stray portal with another UUID is skipped, and a null index lets any
            // match through.
            PortalGunEndpointData.Endpoint sourceIndex =
                    PortalGunEndpointData.endpoint(player.getServer(), owner, portal.isBluePortal());
            if (sourceIndex != null && !sourceIndex.portalId().equals(portal.getUUID())) {
                continue;
            }

            if (PortalGunDimensionPolicy.isProtectedArea(player.serverLevel(), player.blockPosition())
                    || PortalGunDimensionPolicy.isProtectedArea(player.serverLevel(), portal.getBottomPos())
                    || PortalGunDimensionPolicy.isProtectedArea(player.serverLevel(), portal.getTopPos())) {
                continue;
            }

            // A null linked dimension means the partner is in the player's own level; an unknown
            // dimension key yields null and the portal is skipped.
            ServerLevel exitLevel = portal.getLinkedPortalDimension() == null
                    ? (ServerLevel) player.level()
                    : player.getServer().getLevel(portal.getLinkedPortalDimension());
            if (exitLevel == null) {
                continue;
            }

            BlockPos linkedPortalPos = portal.getLinkedPortalPos();
            // Refusals here end the whole scan and set the cooldown, so a player standing in the
            // portal gets at most one refusal per 20 ticks instead of one per tick.
            if (!allowsOsrsArrival(player, exitLevel, linkedPortalPos)) {
                TELEPORT_COOLDOWN.put(player.getUUID(), now + COOLDOWN_TICKS);
                return;
            }
            if (PortalGunDimensionPolicy.isProtectedArea(exitLevel, linkedPortalPos)
                    || PortalGunDimensionPolicy.isProtectedArea(exitLevel, linkedPortalPos.above())) {
                continue;
            }
            if (!TeleportBlockData.allowTeleport(player)) {
                TELEPORT_COOLDOWN.put(player.getUUID(), now + COOLDOWN_TICKS);
                return;
            }

            // Load the target chunk so the linked portal entity can be found there.
            exitLevel.getChunkAt(linkedPortalPos);
            // The chunk may be loaded while its entities are not yet; such portals are skipped and
            // retried on a later tick.
            if (!exitLevel.areEntitiesLoaded(ChunkPos.asLong(linkedPortalPos))) {
                continue;
            }

            PortalGunEndpointData.Endpoint indexed =
                    PortalGunEndpointData.endpoint(player.getServer(), owner, !portal.isBluePortal());
            PortalEntity linkedPortal = findPortalAt(exitLevel, linkedPortalPos, owner, !portal.isBluePortal(), indexed);
            if (linkedPortal == null) {
                // With no partner found, the partner's index entry is dropped only if it points at
                // exactly this dimension and position and has not changed meanwhile; the sending
                // portal's own link is then reconciled.
                if (indexed != null
                        && indexed.dimension().equals(exitLevel.dimension())
                        && indexed.position().equals(linkedPortalPos)) {
                    PortalGunEndpointData.forgetIfUnchanged(
                            player.getServer(), owner, !portal.isBluePortal(), indexed
                    );
                }
                PortalGunEndpointData.reconcile(portal);
                continue;
            }
            // A partner that is an obsolete gateway is removed from the index and the world, and
            // this portal's link is cleared.
            if (linkedPortal.isObsoleteRedDiamondGateway()) {
                PortalGunEndpointData.forgetIfMatches(linkedPortal);
                linkedPortal.discard();
                portal.clearLink();
                continue;
            }

            BlockPos exit = linkedPortal == null ? null : findExit(linkedPortal, player);
            if (exit == null) {
                continue;
            }
            if (PortalGunDimensionPolicy.isProtectedArea(exitLevel, linkedPortal.getBottomPos())
                    || PortalGunDimensionPolicy.isProtectedArea(exitLevel, linkedPortal.getTopPos())
                    || PortalGunDimensionPolicy.isProtectedArea(exitLevel, exit)
                    || PortalGunDimensionPolicy.isProtectedArea(exitLevel, exit.above())) {
                continue;
            }

            // Within one level only position changes and rotation is kept; across levels yaw and
            // pitch are passed so the view is the same after the jump. The +0.5 centres the player
            // on the exit block.
            if (exitLevel == player.level()) {
                player.teleportTo(exit.getX() + 0.5D, exit.getY(), exit.getZ() + 0.5D);
            } else {
                player.teleportTo(exitLevel, exit.getX() + 0.5D, exit.getY(),
                        exit.getZ() + 0.5D, player.getYRot(), player.getXRot());
            }
            // Velocity and fall distance are reset so momentum and accumulated fall do not carry
            // through the portal.
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;
            exitLevel.playSound(null, exit, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.25F, 1.0F);
            TELEPORT_COOLDOWN.put(player.getUUID(), now + COOLDOWN_TICKS);
            // Returning after the first teleport means at most one portal is used per tick, even
            // if several overlap the player.
            return;
        }
    }

    private static boolean placeOrange(
            Player player,
            InteractionHand hand,
            BlockPos pos,
            Direction face
    ) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof PortalGunItem portalGunItem)) {
            return false;
        }
        // A null position selects the placement that works from the player's aim; otherwise the
        // clicked block and face are targeted. Returns false when the hand holds no portal gun.
        return pos == null
                ? portalGunItem.placeOrangePortal(player.level(), player, hand)
                : portalGunItem.placeOrangePortal(player.level(), player, hand, pos, face);
    }

    private static boolean isInsidePortal(ServerPlayer player, PortalEntity portal) {
        BlockPos bottom = portal.getBottomPos();
        Direction facing = portal.getFacingDirection();
        double y = player.getY();
        // The vertical band runs from half a block below to 2.5 above the bottom block: for a
        // bottom at y 64, y 63.6 passes and y 66.6 fails.
        if (y < bottom.getY() - 0.5D || y > bottom.getY() + 2.5D) {
            return false;
        }

        // A facing on the X axis puts the portal plane across X, so depth is the X distance and
        // width the Z distance from the bottom block's centre; otherwise the roles swap.
        if (facing.getAxis() == Direction.Axis.X) {
            return Math.abs(player.getX() - portal.getX()) <= PORTAL_TRIGGER_DEPTH
                    && Math.abs(player.getZ() - (bottom.getZ() + 0.5D)) <= PORTAL_TRIGGER_WIDTH;
        }
        return Math.abs(player.getZ() - portal.getZ()) <= PORTAL_TRIGGER_DEPTH
                && Math.abs(player.getX() - (bottom.getX() + 0.5D)) <= PORTAL_TRIGGER_WIDTH;
    }

    private static PortalEntity findPortalAt(
            ServerLevel level,
            BlockPos linkedPortalPos,
            UUID owner,
            boolean wantedBluePortal,
            PortalGunEndpointData.Endpoint indexed
    ) {
        // Candidates must match owner, colour and exact bottom position inside the target block
        // grown by 2, plus the indexed UUID when an index exists; with several matches the first
        // returned is used.
        return level.getEntitiesOfClass(
                PortalEntity.class,
                new AABB(linkedPortalPos).inflate(2.0D),
                candidate -> candidate.belongsTo(owner)
                        && candidate.isBluePortal() == wantedBluePortal
                        && candidate.getBottomPos().equals(linkedPortalPos)
                        && (indexed == null || candidate.getUUID().equals(indexed.portalId()))
        ).stream().findFirst().orElse(null);
    }

    private static BlockPos findExit(PortalEntity linkedPortal, ServerPlayer player) {
        // Exits start one block out along the partner's facing and are tried sideways from -1 to 1
        // along its clockwise direction, bottom before top: for a north-facing partner, clockwise
        // is east, so the west column is tried first and the centre column is not preferred.
        BlockPos base = linkedPortal.getBottomPos().relative(linkedPortal.getFacingDirection());
        Level level = linkedPortal.level();
        for (int widthOffset = -1; widthOffset <= 1; widthOffset++) {
            for (int yOffset = 0; yOffset <= 1; yOffset++) {
                BlockPos candidate = base.above(yOffset).offset(
                        linkedPortal.getFacingDirection().getClockWise().getStepX() * widthOffset,
                        0,
                        linkedPortal.getFacingDirection().getClockWise().getStepZ() * widthOffset
                );
                AABB destination = player.getDimensions(Pose.STANDING)
                        .makeBoundingBox(candidate.getX() + 0.5D, candidate.getY(), candidate.getZ() + 0.5D)
                        .deflate(0.0000001D);
                // Both the candidate and the cell above must be air, and the standing box must be
                // inside the world border and collide with nothing; with no such cell the result
                // is null and the portal is skipped.
                if (level.isEmptyBlock(candidate)
                        && level.isEmptyBlock(candidate.above())
                        && level.getWorldBorder().isWithinBounds(destination)
                        && level.noCollision(player, destination)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static boolean allowsOsrsArrival(
            ServerPlayer player,
            ServerLevel exitLevel,
            BlockPos exit
    ) {
        // Only arrivals in the OSRS dimension are checked; the block X and Z are converted to map
        // coordinates first.
        if (!exitLevel.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return true;
        }

        int osrsX = OsrsMapData.osrsX(exit.getX());
        int osrsY = OsrsMapData.osrsY(exit.getZ());
        // A tutorial island destination is allowed only after the player has departed and the
        // return is not rejected; elsewhere in that dimension departure alone is enough, and a
        // player who has not departed gets the tutorial-required message.
        if (TutorialIslandQuest.isTutorialIslandCoordinate(osrsX, osrsY)) {
            if (TutorialIslandQuest.hasDeparted(player)) {
                return !TutorialIslandQuest.rejectReturn(player, osrsX, osrsY);
            }
            player.sendSystemMessage(Component.translatable("message.anotherscape.portal_gun_tutorial_required"));
            return false;
        }

        if (TutorialIslandQuest.hasDeparted(player)) {
            return true;
        }

        player.sendSystemMessage(Component.translatable("message.anotherscape.portal_gun_tutorial_required"));
        return false;
    }
}
