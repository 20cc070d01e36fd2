/*
 * Implements a thin portal block that moves players into the OSRS dimension and later back to
 * where they entered. An entity standing in the block is marked as inside the portal, and after
 * the delay from getPortalTransitionTime, getPortalDestination builds the move through
 * createOsrsTransition. On entry that method saves a return point under a tag in the player's
 * "PlayerPersisted" compound. On exit it reads, validates and uses that point, or falls back, and
 * deletes it only once the move has happened. Copies stored at the root of the persistent data are
 * moved into "PlayerPersisted" when read, on login and on clone.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapPreparation;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Vector3f;

public final class OsrsPortalBlock extends Block implements Portal {
    /**
     * Rebuilds the block from its properties alone; the orientation is carried by block state, not
     * by the codec.
     */
    public static final MapCodec<OsrsPortalBlock> CODEC = simpleCodec(OsrsPortalBlock::new);
    /**
     * Only X or Z: it picks the thin shape and the side along which rememberReturn offsets the
     * return point.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /**
     * Return slot used by this block's own getPortalDestination.
     */
    private static final String RETURN_TAG = "anotherscapeOsrsPortalReturn";
    /**
     * A second, package-visible return slot; it is kept separate from RETURN_TAG but migrated
     * alongside it.
     */
    static final String RED_DIAMOND_RETURN_TAG = "anotherscapeRedDiamondOsrsPortalReturn";
    /**
     * The slots that migrateReturnTags carries across login and clone.
     */
    private static final List<String> PERSISTENT_RETURN_TAGS = List.of(RETURN_TAG, RED_DIAMOND_RETURN_TAG);
    /**
     * Box units are sixteenths of a block: an X-axis portal spans the full block in x and is 4
     * pixels thick in z, centred.
     */
    private static final VoxelShape X_AXIS_AABB = Block.box(0, 0, 6, 16, 16, 10);
    private static final VoxelShape Z_AXIS_AABB = Block.box(6, 0, 0, 10, 16, 16);
    /**
     * Green dust colour given as RGB fractions, particle scale 1.
     */
    private static final DustParticleOptions EMERALD_DUST = new DustParticleOptions(new Vector3f(0.05F, 1.0F, 0.25F), 1.0F);

    public OsrsPortalBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(AXIS) == Direction.Axis.X ? X_AXIS_AABB : Z_AXIS_AABB;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Defers to Block, which keeps the state, so the portal does not need a frame and survives
        // neighbour changes.
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected boolean canBeReplaced(BlockState state, Fluid fluid) {
        // Fluids cannot wash the portal away.
        return false;
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Placing a block into the portal's space does not replace it.
        return false;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Marking the entity lets the vanilla portal processor count ticks up to
        // getPortalTransitionTime and then call getPortalDestination.
        if (entity.canUsePortal(false)) {
            entity.setAsInsidePortal(this, pos);
        }
    }

    @Override
    public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        if (entity instanceof Player player) {
            // Invulnerable players use the creative delay rule, everyone else the default
            // nether-portal delay rule.
            GameRules.Key<GameRules.IntegerValue> delay = player.getAbilities().invulnerable
                    ? GameRules.RULE_PLAYERS_NETHER_PORTAL_CREATIVE_DELAY
                    : GameRules.RULE_PLAYERS_NETHER_PORTAL_DEFAULT_DELAY;
            // Clamped to at least one tick, so a rule set to 0 still gives a delay of 1.
            return Math.max(1, level.getGameRules().getInt(delay));
        }
        // Non-players get no delay, but createOsrsTransition returns null for them anyway.
        return 0;
    }

    @Override
    public DimensionTransition getPortalDestination(ServerLevel currentLevel, Entity entity, BlockPos portalPos) {
        // Falls back to the spawn hub at its adjusted shared spawn, and accepts every saved return
        // point unchecked.
        return createOsrsTransition(
                currentLevel,
                entity,
                portalPos,
                currentLevel.getBlockState(portalPos).getValue(AXIS),
                RETURN_TAG,
                SpawnHubDimension.SPAWN_LEVEL,
                (level, player) -> player.adjustSpawnLocation(level, level.getSharedSpawnPos()),
                (level, player, saved) -> true
        );
    }

    /**
     * Creates a transition for an OSRS portal.
     *
     * <p>Entering the OSRS dimension lands the player next to the map endpoint, or in
     * Lumbridge once Tutorial Island is done, and remembers where they came from.
     * Leaving it uses that saved return point, or the fallback dimension and position
     * when it is missing or rejected.</p>
     */
    static DimensionTransition createOsrsTransition(
            ServerLevel currentLevel,
            Entity entity,
            BlockPos portalPos,
            Direction.Axis axis,
            String returnTag,
            ResourceKey<Level> fallbackDimension,
            BiFunction<ServerLevel, ServerPlayer, BlockPos> fallbackPositionResolver,
            SavedReturnValidator savedReturnValidator
    ) {
        // Null cancels the transition, so only server players are ever moved.
        if (!(entity instanceof ServerPlayer player)) {
            return null;
        }

        // Inside the OSRS dimension, a finished tutorial sends the player to Lumbridge in the same
        // level instead of back home; no return point is read or cleared here.
        if (currentLevel.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && TutorialIslandQuest.shouldPortalArriveInLumbridge(player, false)) {
            BlockPos target = TutorialIslandQuest.prepareMainlandArrival(currentLevel);
            return new DimensionTransition(
                    currentLevel,
                    Vec3.atBottomCenterOf(target),
                    Vec3.ZERO,
                    OsrsMapDimension.PORTAL_FACING.toYRot(),
                    0,
                    mainlandArrivalPost()
            );
        }

        // Entry branch: the player is coming from any other dimension.
        if (!currentLevel.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            ServerLevel osrsLevel = currentLevel.getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
            // If the OSRS level is not loaded the player is told and stays put.
            if (osrsLevel == null) {
                player.sendSystemMessage(Component.literal("The OSRS world dimension is not available."));
                return null;
            }

            // Same quest check as above, but with the flag set to true on entry.
            boolean tutorialClosed = TutorialIslandQuest.shouldPortalArriveInLumbridge(player, true);
            BlockPos target;
            if (tutorialClosed) {
                target = TutorialIslandQuest.prepareMainlandArrival(osrsLevel);
            } else {
                BlockPos endpoint = OsrsMapDimension.ensureEndpoint(osrsLevel);
                // A refused entry request cancels the move before rememberReturn runs, so any
                // earlier saved return point stays intact.
                if (!OsrsMapPreparation.requestEntry(player, osrsLevel, osrsLevel.getChunkAt(endpoint).getPos())) {
                    return null;
                }
                // Arrival is two blocks from the endpoint in the portal facing direction.
                target = endpoint.relative(OsrsMapDimension.PORTAL_FACING, 2);
            }

            // Saved only once the destination is settled.
            rememberReturn(player, currentLevel, portalPos, axis, returnTag);
            DimensionTransition.PostDimensionTransition post = tutorialClosed
                    ? mainlandArrivalPost()
                    : DimensionTransition.PLAY_PORTAL_SOUND;
            return new DimensionTransition(
                    osrsLevel,
                    Vec3.atBottomCenterOf(target),
                    Vec3.ZERO,
                    OsrsMapDimension.PORTAL_FACING.toYRot(),
                    0,
                    post
            );
        }

        // Exit branch: prefer the saved dimension, else the fallback dimension.
        ReturnPoint saved = readReturn(player, returnTag);
        ServerLevel targetLevel = saved == null
                ? currentLevel.getServer().getLevel(fallbackDimension)
                : currentLevel.getServer().getLevel(saved.dimension());
        // A rejected saved point is discarded and the fallback dimension and resolver take over.
        if (saved != null && targetLevel != null && !savedReturnValidator.test(targetLevel, player, saved)) {
            saved = null;
            targetLevel = currentLevel.getServer().getLevel(fallbackDimension);
        }
        // If the chosen dimension is not loaded, the overworld is used and any saved point is
        // dropped, since its coordinates belong to another level.
        if (targetLevel == null) {
            targetLevel = currentLevel.getServer().overworld();
            saved = null;
        }

        // The resolver runs only without a saved point; a null result means no place to land, so
        // the player gets a message and stays.
        BlockPos fallbackPosition = saved == null ? fallbackPositionResolver.apply(targetLevel, player) : null;
        if (saved == null && fallbackPosition == null) {
            player.sendSystemMessage(Component.translatable("message.anotherscape.osrs_portal_no_safe_return"));
            return null;
        }

        Vec3 target = saved == null
                ? Vec3.atBottomCenterOf(fallbackPosition)
                : new Vec3(saved.x(), saved.y(), saved.z());
        // Saved yaw when returning to the saved point, otherwise the level's spawn angle; pitch is
        // kept from the entity.
        float yaw = saved == null ? targetLevel.getSharedSpawnAngle() : saved.yaw();
        // The return point is cleared only after the move completes, so a cancelled transition
        // keeps it; both the persisted and the root copy are removed.
        DimensionTransition.PostDimensionTransition post = DimensionTransition.PLAY_PORTAL_SOUND.then(moved -> {
            if (moved instanceof ServerPlayer movedPlayer) {
                persistedPlayerData(movedPlayer).remove(returnTag);
                movedPlayer.getPersistentData().remove(returnTag);
            }
        });
        return new DimensionTransition(
                targetLevel,
                target,
                Vec3.ZERO,
                yaw,
                entity.getXRot(),
                post
        );
    }

    /**
     * Shared by both Lumbridge arrivals: plays the portal sound, records the departure, and zeroes
     * velocity and fall distance so the player lands without momentum or fall damage.
     */
    private static DimensionTransition.PostDimensionTransition mainlandArrivalPost() {
        return DimensionTransition.PLAY_PORTAL_SOUND.then(moved -> {
            if (moved instanceof ServerPlayer movedPlayer) {
                TutorialIslandQuest.markDeparted(movedPlayer);
                movedPlayer.setDeltaMovement(Vec3.ZERO);
                movedPlayer.fallDistance = 0.0F;
                movedPlayer.sendSystemMessage(Component.literal("Tutorial Island complete. You arrive in Lumbridge."));
            }
        });
    }

    /**
     * Saves the entry point 2.5 blocks out from the portal's centre line on the side the player
     * stood, keeping y and the coordinate along the portal, so the return does not land inside the
     * portal.
     */
    private static void rememberReturn(ServerPlayer player, ServerLevel level, BlockPos portalPos, Direction.Axis axis, String returnTag) {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", level.dimension().location().toString());
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        if (axis == Direction.Axis.X) {
            // Example: X-axis portal at z=10, player at z=10.3; centre 10.5, player is below it,
            // sign -1, saved z = 8.0.
            double sign = player.getZ() < portalPos.getZ() + 0.5D ? -1.0D : 1.0D;
            z = portalPos.getZ() + 0.5D + sign * 2.5D;
        } else {
            // Same rule across a Z-axis portal, applied to x.
            double sign = player.getX() < portalPos.getX() + 0.5D ? -1.0D : 1.0D;
            x = portalPos.getX() + 0.5D + sign * 2.5D;
        }
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putFloat("yaw", player.getYRot());
        tag.putInt("portal_x", portalPos.getX());
        tag.putInt("portal_y", portalPos.getY());
        tag.putInt("portal_z", portalPos.getZ());
        // Stored as "x" or "z", which readReturn maps back to an axis.
        tag.putString("portal_axis", axis == Direction.Axis.X ? "x" : "z");
        persistedPlayerData(player).put(returnTag, tag);
        // Removes any older root copy so readReturn cannot later pick a stale one.
        player.getPersistentData().remove(returnTag);
    }

    /**
     * Prefers the persisted copy; a root-only copy is moved into the persisted compound on read.
     * Returns null when neither exists or the dimension id does not parse.
     */
    private static ReturnPoint readReturn(ServerPlayer player, String returnTag) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = persistedPlayerData(player);
        CompoundTag tag;
        if (persisted.contains(returnTag, Tag.TAG_COMPOUND)) {
            tag = persisted.getCompound(returnTag);
        } else if (root.contains(returnTag, Tag.TAG_COMPOUND)) {
            tag = root.getCompound(returnTag);
            persisted.put(returnTag, tag.copy());
            root.remove(returnTag);
        } else {
            return null;
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("dimension"));
        if (id == null) {
            return null;
        }
        // Portal position is set only when all three coordinates are present; unrecognised axis
        // text yields a null axis, and missing x, y, z or yaw read as 0.
        BlockPos portalPosition = tag.contains("portal_x") && tag.contains("portal_y") && tag.contains("portal_z")
                ? new BlockPos(tag.getInt("portal_x"), tag.getInt("portal_y"), tag.getInt("portal_z"))
                : null;
        Direction.Axis portalAxis = switch (tag.getString("portal_axis")) {
            case "x" -> Direction.Axis.X;
            case "z" -> Direction.Axis.Z;
            default -> null;
        };
        return new ReturnPoint(
                ResourceKey.create(Registries.DIMENSION, id),
                tag.getDouble("x"),
                tag.getDouble("y"),
                tag.getDouble("z"),
                tag.getFloat("yaw"),
                portalPosition,
                portalAxis
        );
    }

    /**
     * Creates the compound if absent, so callers always write into one stored in the player's
     * data.
     */
    private static CompoundTag persistedPlayerData(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        return root.getCompound("PlayerPersisted");
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Passing the same player moves old root copies into the persisted compound.
            migrateReturnTags(player, player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer replacement) {
            // Copies return points from the old player entity to its replacement.
            migrateReturnTags(original, replacement);
        }
    }

    /**
     * For each slot, an existing target copy wins, then the source's persisted copy, then its root
     * copy; the target's root copy is always removed afterwards.
     */
    private static void migrateReturnTags(ServerPlayer source, ServerPlayer target) {
        CompoundTag sourceRoot = source.getPersistentData();
        CompoundTag sourcePersisted = sourceRoot.contains("PlayerPersisted", Tag.TAG_COMPOUND)
                ? sourceRoot.getCompound("PlayerPersisted")
                : null;
        CompoundTag targetRoot = target.getPersistentData();
        CompoundTag targetPersisted = persistedPlayerData(target);
        for (String returnTag : PERSISTENT_RETURN_TAGS) {
            if (!targetPersisted.contains(returnTag, Tag.TAG_COMPOUND)) {
                if (sourcePersisted != null && sourcePersisted.contains(returnTag, Tag.TAG_COMPOUND)) {
                    targetPersisted.put(returnTag, sourcePersisted.getCompound(returnTag).copy());
                } else if (sourceRoot.contains(returnTag, Tag.TAG_COMPOUND)) {
                    targetPersisted.put(returnTag, sourceRoot.getCompound(returnTag).copy());
                }
            }
            targetRoot.remove(returnTag);
        }
    }

    @Override
    public Portal.Transition getLocalTransition() {
        // The nether portal's screen wobble while standing in the portal.
        return Portal.Transition.CONFUSION;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Roughly one call in 100 plays the ambient hum, pitch between 0.8 and 1.2.
        if (random.nextInt(100) == 0) {
            level.playLocalSound(
                    pos.getX() + 0.5D,
                    pos.getY() + 0.5D,
                    pos.getZ() + 0.5D,
                    SoundEvents.PORTAL_AMBIENT,
                    SoundSource.BLOCKS,
                    0.45F,
                    random.nextFloat() * 0.4F + 0.8F,
                    false
            );
        }

        // Four particles per call at random points in the block, each velocity component in
        // [-0.25, 0.25).
        for (int i = 0; i < 4; i++) {
            level.addParticle(
                    EMERALD_DUST,
                    pos.getX() + random.nextDouble(),
                    pos.getY() + random.nextDouble(),
                    pos.getZ() + random.nextDouble(),
                    (random.nextDouble() - 0.5) * 0.5,
                    (random.nextDouble() - 0.5) * 0.5,
                    (random.nextDouble() - 0.5) * 0.5
            );
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block yields nothing.
        return ItemStack.EMPTY;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Quarter turns swap X and Z; half turns and no rotation keep the axis.
        return switch (rotation) {
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 ->
                    state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            default -> state;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    /**
     * Returning false rejects a saved point and sends the player to the fallback.
     */
    @FunctionalInterface
    interface SavedReturnValidator {
        boolean test(ServerLevel level, ServerPlayer player, ReturnPoint saved);
    }

    /**
     * Parsed form of the tag written by rememberReturn; portalPosition and portalAxis may be null
     * for tags without them.
     */
    record ReturnPoint(
            ResourceKey<Level> dimension,
            double x,
            double y,
            double z,
            float yaw,
            BlockPos portalPosition,
            Direction.Axis portalAxis
    ) {
    }
}
