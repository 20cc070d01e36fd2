/*
 * Registers server commands that send players into raid destinations, check the Chambers layout,
 * drive Colosseum runs, skip waves, rooms or whole stages, and reset encounters. register builds
 * two command trees on the Brigadier dispatcher, and each leaf calls a private handler. Each
 * handler first checks that the source is a player, or that it sits in a server level, and then
 * hands the work to RaidDimension, RaidDestination or one of the raid flow classes. Handlers
 * return 1 on success and 0 on failure, and Brigadier uses that value as the command result.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class RaidCommands {
    /**
     * Every member is static, so the private constructor only blocks instantiation.
     */
    private RaidCommands() {
    }

    /**
     * Runs when the command registration event fires. The "fightcaves" root has no permission
     * requirement, while the "anotherscape" tree sets permission checks on its individual
     * branches.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("fightcaves")
                .executes(context -> enterFightCaves(context.getSource())));

        // The root accepts every source, so "colosseum" and "skiproom" are open to anyone, while
        // "raid", "skipwave" and "skipto" each demand permission level 1. "raid reset" takes
        // either nothing, and works from the source's position, or a raid word plus three
        // integers. The modifier argument is bounded by the size of ColosseumMutation, so the
        // parser rejects any out-of-range index before chooseColosseum runs.
        dispatcher.register(Commands.literal("anotherscape")
                .requires(source -> true)
                .then(Commands.literal("raid")
                        .requires(source -> source.hasPermission(1))
                        .then(Commands.literal("audit")
                                .then(Commands.literal("cox")
                                        .executes(context -> auditCox(context.getSource()))))
                        .then(Commands.literal("reset")
                                .executes(context -> reset(context.getSource()))
                                .then(Commands.argument("raid", StringArgumentType.word())
                                        .then(Commands.argument("origin_x", IntegerArgumentType.integer())
                                                .then(Commands.argument("origin_y", IntegerArgumentType.integer())
                                                        .then(Commands.argument("origin_z", IntegerArgumentType.integer())
                                                                .executes(context -> reset(context.getSource(),
                                                                        StringArgumentType.getString(context, "raid"),
                                                                        IntegerArgumentType.getInteger(context, "origin_x"),
                                                                        IntegerArgumentType.getInteger(context, "origin_y"),
                                                                        IntegerArgumentType.getInteger(context, "origin_z")))))))))
                .then(Commands.literal("colosseum")
                        .then(Commands.literal("choose")
                                .then(Commands.argument("modifier", IntegerArgumentType.integer(0, ColosseumMutation.values().length - 1))
                                        .executes(context -> chooseColosseum(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "modifier")))))
                        .then(Commands.literal("continue")
                                .executes(context -> continueColosseum(context.getSource())))
                        .then(Commands.literal("claim")
                                .executes(context -> claimColosseum(context.getSource()))))
                .then(Commands.literal("skipwave")
                        .requires(source -> source.hasPermission(1))
                        .then(skipWaveBranch("colosseum"))
                        .then(skipWaveBranch("colo")))
                .then(Commands.literal("skiproom")
                        .executes(context -> skipRoom(context.getSource())))
                .then(Commands.literal("skipto")
                        .requires(source -> source.hasPermission(1))
                        .then(skipToBranch("damaged_wardens", SkipTarget.DAMAGED_WARDENS))
                        .then(skipToBranch("olm", SkipTarget.OLM))
                        .then(skipToBranch("verzik", SkipTarget.VERZIK))
                        .then(skipToBranch("zuk", SkipTarget.ZUK))
                        .then(skipToBranch("sol", SkipTarget.SOL))
                        .then(skipToBranch("jad", SkipTarget.JAD))));
    }

    /**
     * Console or command-block sources get a failure message. A player who is already assigned to
     * the Fight Caves is refused so that a second run cannot start. Otherwise the teleport's
     * boolean result becomes 1 or 0.
     */
    private static int enterFightCaves(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            if (RaidDimension.isAssignedTo(player, RaidDestination.THE_FIGHT_CAVES)) {
                source.sendFailure(Component.literal("You are already in the Fight Caves. Finish or leave your current run first."));
                return 0;
            }
            return RaidDestination.THE_FIGHT_CAVES.teleport(player) ? 1 : 0;
        } else {
            source.sendFailure(Component.literal("Only a player can enter the Fight Caves."));
            return 0;
        }
    }

    /**
     * getLevel returns null when the raid dimension is not loaded on this server. On failure, the
     * audit's messages are joined with "; " into a single failure line.
     */
    private static int auditCox(CommandSourceStack source) {
        ServerLevel level = source.getServer().getLevel(RaidDimension.RAID_LEVEL);
        if (level == null) {
            source.sendFailure(Component.literal("The Emerald OSRS dimension is unavailable."));
            return 0;
        }
        CoxRaidFlow.LayoutAudit audit = CoxRaidFlow.auditLayout(level);
        if (!audit.passed()) {
            source.sendFailure(Component.literal("CoX layout audit failed: " + String.join("; ", audit.failures())));
            return 0;
        }
        // Passing false keeps this feedback from being broadcast to other operators, so only the
        // caller sees the counts.
        source.sendSuccess(() -> Component.literal("CoX layout audit passed: " + audit.rooms()
                + " rooms, " + audit.passages() + " ordered passages, "
                + audit.triggerCells() + " live trigger cells, "
                + audit.npcSpawns() + " encounter spawns, "
                + audit.singlePlaneCloneChunks() + " isolated single-plane room anchors."), false);
        return 1;
    }

    /**
     * Only the result is translated here; ColosseumFlow decides whether a run can continue.
     */
    private static int continueColosseum(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            return ColosseumFlow.continueRun(player) ? 1 : 0;
        }
        source.sendFailure(Component.literal("Only a player can continue a Colosseum run."));
        return 0;
    }

    /**
     * The modifier index has already been range-checked by the argument type, so chooseMutation
     * only receives values from 0 up to the last mutation ordinal.
     */
    private static int chooseColosseum(CommandSourceStack source, int modifier) {
        if (source.getEntity() instanceof ServerPlayer player) {
            return ColosseumFlow.chooseMutation(player, modifier) ? 1 : 0;
        }
        source.sendFailure(Component.literal("Only a player can choose a Colosseum modifier."));
        return 0;
    }

    /**
     * Delegates to claimAndLeave, which both claims the rewards and exits the run, and reports its
     * boolean as 1 or 0.
     */
    private static int claimColosseum(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            return ColosseumFlow.claimAndLeave(player) ? 1 : 0;
        }
        source.sendFailure(Component.literal("Only a player can claim Colosseum rewards."));
        return 0;
    }

    /**
     * Builds the same subtree for the "colosseum" and "colo" aliases. A bare alias skips one wave,
     * and an explicit count must be between 1 and 68, so "skipwave colo 5" calls skipWaves with 5.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> skipWaveBranch(String literal) {
        return Commands.literal(literal)
                .executes(context -> skipWave(context.getSource(), 1))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 68))
                        .executes(context -> skipWave(context.getSource(),
                                IntegerArgumentType.getInteger(context, "count"))));
    }

    /**
     * Must be run by a player because skipWaves acts on that player's own run.
     */
    private static int skipWave(CommandSourceStack source, int count) {
        if (source.getEntity() instanceof ServerPlayer player) {
            return ColosseumFlow.skipWaves(player, count) ? 1 : 0;
        }
        source.sendFailure(Component.literal("This moderator command must be run by a player."));
        return 0;
    }

    /**
     * Has no permission gate, so creative mode is the only barrier.
     */
    private static int skipRoom(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("The room-skip command must be run by a player."));
            return 0;
        }
        if (!player.isCreative()) {
            source.sendFailure(Component.literal("Skipping raid rooms requires creative mode."));
            return 0;
        }
        RaidDestination destination = RaidDimension.assignedDestination(player).orElse(null);
        // The && short-circuits on null, which matters because switching on a null enum would
        // throw. Any destination other than the three raids, or no assignment at all, counts as
        // not skipped and leads to the failure message.
        boolean skipped = destination != null && switch (destination) {
            case CHAMBERS_OF_XERIC -> CoxRaidFlow.skipCurrentRoom(player);
            case TOMBS_OF_AMASCUT -> ToaRaidFlow.skipCurrentRoom(player);
            case THEATRE_OF_BLOOD -> TobRaidFlow.skipCurrentRoom(player);
            default -> false;
        };
        if (!skipped) {
            source.sendFailure(Component.literal("Enter an active Chambers, Tombs, or Theatre room before using /anotherscape skiproom."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Creative room skip applied."), false);
        return 1;
    }

    /**
     * Each skipto literal has no arguments and simply carries its fixed SkipTarget into skipTo.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> skipToBranch(String literal, SkipTarget target) {
        return Commands.literal(literal)
                .executes(context -> skipTo(context.getSource(), target));
    }

    /**
     * Zuk, Sol and Jad also need creative mode, while the other targets need only the permission
     * level from the command tree. The order matters: the level is prepared first, the selection
     * is assigned only if that worked, and then the player is teleported to the entry.
     */
    private static int skipTo(CommandSourceStack source, SkipTarget target) {
        if (!(source.getEntity() instanceof ServerPlayer moderator)) {
            source.sendFailure(Component.literal("This moderator command must be run by a player."));
            return 0;
        }
        if ((target == SkipTarget.ZUK || target == SkipTarget.SOL || target == SkipTarget.JAD) && !moderator.isCreative()) {
            source.sendFailure(Component.literal("Direct Zuk, Jad, and Sol wave shortcuts require creative mode."));
            return 0;
        }
        RaidDestination destination = target.destination();
        ServerLevel level = RaidDimension.prepareDestination(moderator, destination);
        // A null level returns 0 without sending any failure message from here, and the player
        // stays unassigned.
        if (level == null) return 0;
        RaidDimension.assignSelection(moderator, destination);
        RaidDimension.teleportToEntry(moderator, level, destination);
        if (target == SkipTarget.SOL) {
            // Start a Colosseum run and jump ahead through the earlier waves.
            ColosseumFlow.begin(moderator);
            // Skips 11 waves on the run that begin has just created; the returned boolean is not
            // checked.
            ColosseumFlow.skipWaves(moderator, 11);
        }
        source.sendSuccess(() -> Component.literal("Moved to the real OSRS cache room for "
                + destination.displayName().getString() + "; no arena schematic was generated."), false);
        return 1;
    }

    /**
     * Maps each skipto target to the destination whose entry the moderator is sent to.
     */
    private enum SkipTarget {
        DAMAGED_WARDENS(RaidDestination.TOMBS_OF_AMASCUT),
        OLM(RaidDestination.CHAMBERS_OF_XERIC),
        VERZIK(RaidDestination.THEATRE_OF_BLOOD),
        ZUK(RaidDestination.THE_INFERNO),
        SOL(RaidDestination.FORTIS_COLOSSEUM),
        JAD(RaidDestination.THE_FIGHT_CAVES);

        private final RaidDestination destination;

        SkipTarget(RaidDestination destination) {
            this.destination = destination;
        }

        RaidDestination destination() {
            return this.destination;
        }
    }

    /**
     * Works out which raid to reset from where the command is run. It returns 0 without a failure
     * message if the source is not in a server level, is outside the raid dimension, or is not
     * inside any district. The confirmation goes only to entity sources, since the console has no
     * entity.
     */
    private static int reset(CommandSourceStack source) {
        if (!(source.getLevel() instanceof ServerLevel level)) return 0;
        // containing rounds each coordinate down, so a source at (10.7, 64.0, -3.2) resolves to
        // block (10, 64, -4).
        BlockPos position = BlockPos.containing(source.getPosition());
        RaidDestination cacheDestination = cacheDestinationAt(level, position);
        if (cacheDestination != null) {
            RaidDimension.resetEncounter(level, cacheDestination);
        }
        boolean reset = cacheDestination != null;
        if (reset && source.getEntity() != null) {
            source.getEntity().sendSystemMessage(Component.literal("Raid reset. The encounter is ready again."));
        }
        return reset ? 1 : 0;
    }

    /**
     * Resolves the raid from its id through byRaidId instead of the source position, and resets it
     * in whatever level the source is in. An unknown id yields 0 with no message.
     */
    private static int reset(CommandSourceStack source, String raidId, int originX, int originY, int originZ) {
        if (!(source.getLevel() instanceof ServerLevel level)) return 0;
        RaidDestination cacheDestination = RaidDestination.byRaidId(raidId).orElse(null);
        if (cacheDestination != null) {
            RaidDimension.resetEncounter(level, cacheDestination);
        }
        boolean reset = cacheDestination != null;
        if (reset && source.getEntity() != null) {
            source.getEntity().sendSystemMessage(Component.literal("Raid reset. The encounter is ready again."));
        }
        return reset ? 1 : 0;
    }

    /**
     * Returns null for any level other than the raid dimension. Destinations are checked in
     * declaration order, so if districts ever overlapped, the first one that matches would win.
     */
    private static RaidDestination cacheDestinationAt(ServerLevel level, BlockPos position) {
        if (!RaidDimension.isRaidLevel(level.dimension())) return null;
        for (RaidDestination destination : RaidDestination.values()) {
            if (RaidDimension.isInsideRaidDistrict(position, destination)) return destination;
        }
        return null;
    }
}
