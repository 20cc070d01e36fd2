/*
 * Holds the fixed list of quetzal flight destinations and the server logic for using them.
 * interact opens QuetzalTransportMenu when a player uses a quetzal NPC. canUse decides both
 * whether the menu stays open and whether a flight is allowed. travel plays departure effects,
 * teleports through OsrsMapTraversal, and plays arrival effects only if the player actually moved.
 * Destination records can also send a player from a portal through
 * OsrsWorldDestination.teleportWithReturn.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class QuetzalTransportNetwork {
    /**
     * Compared against distanceToSqr to avoid a square root; 144 means the player must be within
     * 12 blocks.
     */
    private static final double USE_DISTANCE_SQUARED = 12.0 * 12.0;
    private static final String QUETZAL_ENTITY_ID = "quetzin";

    /**
     * Menu button ids are indices into this list, so the order here decides which button goes
     * where.
     */
    public static final List<Destination> DESTINATIONS = List.of(
        destination("Aldarin", 1389, 2901),
        destination("Auburnvale", 1411, 3361),
        destination("Civitas illa Fortis", 1697, 3140),
        destination("Hunter Guild", 1585, 3053),
        destination("Quetzacalli Gorge", 1510, 3222),
        destination("Sunset Coast", 1548, 2995),
        destination("Tal Teklan", 1226, 3091),
        destination("The Teomat", 1437, 3171),
        destination("Cam Torum entrance", 1446, 3108),
        destination("Colossal Wyrm Remains", 1670, 2933),
        destination("Fortis Colosseum", 1779, 3111),
        destination("Kastori", 1344, 3022),
        destination("Outer Fortis", 1700, 3037),
        destination("Salvager Overlook", 1613, 3300));

    private QuetzalTransportNetwork() { }

    /**
     * A bounds-checked index: 0 gives Aldarin, 13 gives the last entry, and negative values or
     * values of 14 and above give an empty result.
     */
    public static Optional<Destination> byMenuId(int menuId) {
        return menuId >= 0 && menuId < DESTINATIONS.size()
            ? Optional.of(DESTINATIONS.get(menuId)) : Optional.empty();
    }

    /**
     * The entity must be an OsrsNpcEntity and also be registered as anotherscape:quetzin; either
     * check alone is not enough.
     */
    public static boolean isQuetzal(Entity entity) {
        if (!(entity instanceof OsrsNpcEntity)) return false;
        var key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return key != null && "anotherscape".equals(key.getNamespace())
            && QUETZAL_ENTITY_ID.equals(key.getPath());
    }

    public static InteractionResult interact(OsrsNpcEntity quetzal, Player player) {
        if (!isQuetzal(quetzal)) return InteractionResult.PASS;
        // The client reports success without acting; the menu is opened on the server side only.
        if (quetzal.level().isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        // The network id is captured once and also written to the buffer, so the client-side menu
        // and the server-side menu refer to the same source entity.
        int entityId = quetzal.getId();
        serverPlayer.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) ->
                new QuetzalTransportMenu(containerId, inventory, entityId),
            Component.translatable("menu.anotherscape.quetzal_transport")),
            buffer -> buffer.writeVarInt(entityId));
        return InteractionResult.CONSUME;
    }

    public static boolean canUse(ServerPlayer player, int sourceEntityId) {
        // getEntity looks the id up in the player's current level, so a removed quetzal, or one in
        // another level, gives null and the check fails.
        if (!player.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return false;
        var source = player.serverLevel().getEntity(sourceEntityId);
        return source != null && source.isAlive() && isQuetzal(source)
            && player.distanceToSqr(source) <= USE_DISTANCE_SQUARED;
    }

    public static boolean travel(ServerPlayer player, int sourceEntityId,
                                 Destination destination) {
        // Checked again at flight time, because the player may have moved away after the menu
        // opened.
        if (!canUse(player, sourceEntityId)) {
            player.displayClientMessage(Component.literal("Move closer to the quetzal before travelling."), true);
            return false;
        }
        var sourceLevel = player.serverLevel();
        // Departure effects play at the player's position before the teleport.
        sourceLevel.playSound(null, player.blockPosition(), SoundEvents.PHANTOM_FLAP,
            SoundSource.PLAYERS, 1.2F, 0.85F);
        sourceLevel.sendParticles(ParticleTypes.CLOUD,
            player.getX(), player.getY() + 1.0, player.getZ(), 24, 1.2, 1.5, 1.2, 0.05);
        boolean moved = OsrsMapTraversal.teleportToCoordinate(player,
            destination.osrsX(), destination.osrsY(), destination.plane(),
            destination.name(), "Quetzal flight");
        // After the move, player.serverLevel() is read again instead of reusing sourceLevel, so
        // the arrival effects go to the level the player is now in.
        if (moved) {
            player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 1.0F, 1.1F);
            player.serverLevel().sendParticles(ParticleTypes.CLOUD,
                player.getX(), player.getY() + 1.0, player.getZ(), 24, 1.2, 1.5, 1.2, 0.04);
        }
        return moved;
    }

    private static Destination destination(String name, int osrsX, int osrsY) {
        // Every listed destination is on plane 0.
        return new Destination(name, osrsX, osrsY, 0);
    }

    public record Destination(String name, int osrsX, int osrsY, int plane) {
        /**
         * Unlike travel, this path checks neither the quetzal nor the distance; it plays departure
         * effects and returns whatever the teleport call reports.
         */
        public boolean teleportFromPortal(ServerPlayer player) {
            var source = player.serverLevel();
            source.playSound(null, player.blockPosition(), SoundEvents.PHANTOM_FLAP,
                SoundSource.PLAYERS, 1.0F, 0.9F);
            source.sendParticles(ParticleTypes.CLOUD,
                player.getX(), player.getY() + 1.0, player.getZ(), 24, 1.2, 1.5, 1.2, 0.05);
            return OsrsWorldDestination.teleportWithReturn(player, osrsX, osrsY, plane,
                name, "Estate Portal - Quetzal Network");
        }
    }
}
