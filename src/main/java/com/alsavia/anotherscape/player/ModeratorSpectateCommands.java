/*
 * Registers the /mod spectate command tree and keeps each moderator's session as a compound in the
 * player's persistent data under SESSION_TAG. start records the position, facing and game mode
 * once, switches to spectator and locks the camera on a target. free drops the lock but keeps the
 * session. stop and the event handlers call restore, which deletes the session only after both the
 * teleport back and the game mode change succeed. Each tick the session is checked against
 * permission, spectator mode and the target, and clone copies it onto the new player entity.
 */
package com.alsavia.anotherscape.player;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/// Lets moderators watch a player in spectator mode and later return to their saved location and game mode.
public final class ModeratorSpectateCommands {
    private static final String SESSION_TAG = "AnotherscapeModeratorSpectate";

    private ModeratorSpectateCommands() {
    }

    /**
     * Requires permission level 1; bare /mod spectate only prints usage and returns 1.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("mod")
                        .requires(source -> source.hasPermission(1))
                        .then(Commands.literal("spectate")
                                .executes(context -> {
                                    context.getSource().sendSuccess(() -> Component.literal(
                                            "Use /mod spectate <player> to watch, /mod spectate free to fly through blocks, or /mod spectate stop to return."
                                    ), false);
                                    return 1;
                                })
                                .then(Commands.literal("stop")
                                        .executes(context -> stop(context.getSource())))
                                .then(Commands.literal("free")
                                        .executes(context -> free(context.getSource())))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(context -> start(
                                                context.getSource(),
                                                EntityArgument.getPlayer(context, "player")
                                        ))))
        );
    }

    /**
     * The return point is saved only when no session exists, so switching targets mid-session
     * keeps the original location and mode instead of recording spectator.
     */
    static int start(CommandSourceStack source, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (player == target) {
            source.sendFailure(Component.literal("You cannot spectate yourself."));
            return 0;
        }
        if (!player.isAlive() || player.isSleeping() || !target.isAlive() || target.isRemoved() || target.isSpectator()) {
            source.sendFailure(Component.literal("You must be alive and awake, and the target must be alive and outside spectator mode."));
            return 0;
        }

        boolean newSession = !hasSession(player);
        if (newSession) {
            CompoundTag session = new CompoundTag();
            session.putString("Dimension", player.level().dimension().location().toString());
            session.putDouble("X", player.getX());
            session.putDouble("Y", player.getY());
            session.putDouble("Z", player.getZ());
            session.putFloat("Yaw", player.getYRot());
            session.putFloat("Pitch", player.getXRot());
            session.putInt("GameMode", player.gameMode.getGameModeForPlayer().getId());
            player.getPersistentData().put(SESSION_TAG, session);
        }

        if (!player.isSpectator()) {
            player.setGameMode(GameType.SPECTATOR);
        }
        // setGameMode can be refused, so the mode is checked again; a session created by this call
        // is discarded, while an older one is kept so stop can still return the player.
        if (!player.isSpectator()) {
            if (newSession) {
                player.getPersistentData().remove(SESSION_TAG);
            }
            source.sendFailure(Component.literal("Spectator mode was blocked by the server."));
            return 0;
        }
        // Lets the player pass through blocks; restore later resets it from the restored mode.
        player.noPhysics = true;
        // Target tells the tick handler whom to follow, and its absence means free flight.
        player.getPersistentData().getCompound(SESSION_TAG).putUUID("Target", target.getUUID());
        player.closeContainer();
        // If the cross-dimension teleport fails, the whole session is undone.
        if (!attachCamera(player, target)) {
            restore(player);
            source.sendFailure(Component.literal("The server blocked travel to that player."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
                "Spectating " + target.getGameProfile().getName()
                        + ". You are invisible to regular players. Press Shift to fly freely through blocks; /mod spectate stop returns you."
        ), false);
        return 1;
    }

    /**
     * Only works in spectator with a session, and keeps the saved return point so stop still
     * works.
     */
    private static int free(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!isSpectating(player)) {
            source.sendFailure(Component.literal("Start with /mod spectate <player> first."));
            return 0;
        }
        detachCamera(player);
        return 1;
    }

    private static void detachCamera(ServerPlayer player) {
        // Removing Target stops the tick handler from following anyone while the session stays.
        player.getPersistentData().getCompound(SESSION_TAG).remove("Target");
        player.setCamera(player);
        player.sendSystemMessage(Component.literal(
                "Free flight enabled. You are invisible to regular players and can fly through blocks. "
                        + "Use /mod spectate stop to return."
        ));
    }

    private static int stop(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!hasSession(player)) {
            source.sendFailure(Component.literal("You are not using moderator spectate."));
            return 0;
        }
        // A failure keeps the session so the command can be retried.
        if (!restore(player)) {
            source.sendFailure(Component.literal("The server blocked your return. Try /mod spectate stop again."));
            return 0;
        }
        return 1;
    }

    private static boolean hasSession(ServerPlayer player) {
        return player.getPersistentData().contains(SESSION_TAG, Tag.TAG_COMPOUND);
    }

    public static boolean isSpectating(ServerPlayer player) {
        return player.isSpectator() && hasSession(player);
    }

    /**
     * Teleports only when the levels differ and reports failure if the player still is not in the
     * target's level; within one level it only moves the camera.
     */
    private static boolean attachCamera(ServerPlayer player, ServerPlayer target) {
        if (player.level() != target.level()) {
            player.teleportTo(
                    target.serverLevel(),
                    target.getX(),
                    target.getY(),
                    target.getZ(),
                    target.getYRot(),
                    target.getXRot()
            );
        }
        if (player.level() != target.level()) {
            return false;
        }
        player.setCamera(target);
        return true;
    }

    /**
     * Returns false and leaves the session intact when there is none, when the teleport lands
     * elsewhere, or when the game mode cannot be set back, so a later call can retry. A dimension
     * that does not parse or is not loaded falls back to the overworld shared spawn, centred with
     * +0.5 on X and Z.
     */
    private static boolean restore(ServerPlayer player) {
        if (!hasSession(player)) {
            return false;
        }
        CompoundTag session = player.getPersistentData().getCompound(SESSION_TAG);
        ResourceLocation dimension = ResourceLocation.tryParse(session.getString("Dimension"));
        ServerLevel level = dimension == null
                ? null
                : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        // The camera returns to the player first, even if the rest of the return then fails.
        player.setCamera(player);
        if (level == null) {
            level = player.getServer().overworld();
            BlockPos spawn = level.getSharedSpawnPos();
            player.teleportTo(
                    level,
                    spawn.getX() + 0.5,
                    spawn.getY(),
                    spawn.getZ() + 0.5,
                    level.getSharedSpawnAngle(),
                    0.0F
            );
        } else {
            player.teleportTo(
                    level,
                    session.getDouble("X"),
                    session.getDouble("Y"),
                    session.getDouble("Z"),
                    session.getFloat("Yaw"),
                    session.getFloat("Pitch")
            );
        }
        if (player.level() != level) {
            return false;
        }
        // Clears momentum and fall distance built up while spectating before the mode changes
        // back.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;

        GameType previousMode = GameType.byId(session.getInt("GameMode"));
        if (player.gameMode.getGameModeForPlayer() != previousMode) {
            player.setGameMode(previousMode);
        }
        // Re-checked because setGameMode can be refused; the session stays for a retry.
        if (player.gameMode.getGameModeForPlayer() != previousMode) {
            return false;
        }
        // Keeps noPhysics only when the restored mode is itself spectator.
        player.noPhysics = player.isSpectator();
        player.getPersistentData().remove(SESSION_TAG);
        player.sendSystemMessage(Component.literal("Spectating ended. Returned to your previous location and game mode."));
        return true;
    }

    /**
     * Losing permission level 1 or leaving spectator ends the session, and since a failed restore
     * keeps it, the next tick retries. Free flight needs no tracking. A missing, dead or
     * spectating target ends the session, a target in another level is followed by teleport, and a
     * camera moved off the target switches to free flight.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !hasSession(player)) {
            return;
        }
        if (!player.hasPermissions(1) || !player.isSpectator()) {
            restore(player);
            return;
        }
        CompoundTag session = player.getPersistentData().getCompound(SESSION_TAG);
        if (!session.hasUUID("Target")) {
            return;
        }
        ServerPlayer target = player.getServer().getPlayerList().getPlayer(session.getUUID("Target"));
        if (target == null || !target.isAlive() || target.isRemoved() || target.isSpectator()) {
            restore(player);
        } else if (player.level() != target.level()) {
            if (!attachCamera(player, target)) {
                restore(player);
            }
        } else if (player.getCamera() != target) {
            detachCamera(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Closes any session left from an earlier login; restore does nothing without one.
        if (event.getEntity() instanceof ServerPlayer player) {
            restore(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Copies the session onto the new player entity so handlers that see the new entity still
        // find the return point.
        if (event.getOriginal() instanceof ServerPlayer original && hasSession(original)) {
            event.getEntity().getPersistentData().put(SESSION_TAG, original.getPersistentData().getCompound(SESSION_TAG).copy());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawning ends any session and returns the player to the saved place and mode.
        if (event.getEntity() instanceof ServerPlayer player) {
            restore(player);
        }
    }
}
