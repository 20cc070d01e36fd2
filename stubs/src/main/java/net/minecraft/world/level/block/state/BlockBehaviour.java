// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: block settings and the overridable block hooks (neutral defaults; a full cube's shape, air's empty; drops from the block's loot table).
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance, friction, speedFactor, jumpFactor;
    protected BlockBehaviour(Properties p) { properties = p; hasCollision = p.hasCollision; explosionResistance = p.explosionResistance; friction = p.friction; speedFactor = p.speedFactor; jumpFactor = p.jumpFactor; }
    public Properties properties() { return properties; }
    protected abstract com.mojang.serialization.MapCodec<? extends Block> codec();
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return state.isAir() ? Shapes.empty() : Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return hasCollision ? state.getShape(level, pos, ctx) : Shapes.empty(); }
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) { return state.getShape(level, pos); }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) { return state.canBeReplaced(); }
    protected boolean canBeReplaced(BlockState state, Fluid fluid) { return state.canBeReplaced(); }
    /**
     * The path type is ignored here and the answer is just "not solid"; Minecraft's default checks
     * the collision shape for land and air paths and the fluid for water paths.
     */
    protected boolean isPathfindable(BlockState state, PathComputationType type) { return !state.isSolid(); }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    /**
     * Any state whose waterlogged property is true gives still water in this stub; Minecraft's
     * base method always gives the empty fluid, and waterloggable blocks override it.
     */
    protected FluidState getFluidState(BlockState state) { return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.getSource(false) : Fluids.EMPTY.defaultFluidState(); }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    /**
     * Random ticks fall through to the scheduled-tick hook in this stub; Minecraft's base random
     * tick does nothing unless a block overrides it.
     */
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {}
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {}
    protected boolean isRandomlyTicking(BlockState state) { return properties.isRandomlyTicking; }
    // The drops rolled from the block's loot table, blocks/<its id> (none with noLootTable).
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (properties.noLootTable) return List.of();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        ResourceKey<LootTable> table = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()));
        LootParams loot = params.withParameter(LootContextParams.BLOCK_STATE, state).create(LootContextParamSets.BLOCK);
        return params.getLevel().getServer().reloadableRegistries().getLootTable(table).getRandomItems(loot);
    }

    public static class Properties {
        public static final com.mojang.serialization.Codec<Properties> CODEC = com.mojang.serialization.Codec.unit(Properties::of);
        public boolean hasCollision = true, canOcclude = true, isAir, liquid, replaceable, requiresCorrectToolForDrops, isRandomlyTicking, spawnTerrainParticles = true, dynamicShape, noLootTable;
        public float destroyTime, explosionResistance, friction = 0.6F, speedFactor = 1.0F, jumpFactor = 1.0F;
        public SoundType soundType = SoundType.STONE;
        public MapColor mapColor = MapColor.NONE;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour b) { return copy(b.properties); }
        private static Properties copy(Properties o) {
            Properties p = new Properties();
            p.hasCollision = o.hasCollision; p.canOcclude = o.canOcclude; p.isAir = o.isAir; p.liquid = o.liquid; p.replaceable = o.replaceable;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops; p.isRandomlyTicking = o.isRandomlyTicking; p.spawnTerrainParticles = o.spawnTerrainParticles;
            p.dynamicShape = o.dynamicShape; p.noLootTable = o.noLootTable; p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance; p.friction = o.friction;
            p.speedFactor = o.speedFactor; p.jumpFactor = o.jumpFactor; p.soundType = o.soundType; p.mapColor = o.mapColor; p.pushReaction = o.pushReaction; p.lightEmission = o.lightEmission;
            return p;
        }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties friction(float f) { friction = f; return this; }
        public Properties speedFactor(float f) { speedFactor = f; return this; }
        public Properties jumpFactor(float f) { jumpFactor = f; return this; }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0, resist); return this; }
        public Properties strength(float f) { return strength(f, f); }
        public Properties instabreak() { return strength(0); }
        public Properties destroyTime(float f) { destroyTime = f; return this; }
        public Properties explosionResistance(float f) { explosionResistance = Math.max(0, f); return this; }
        public Properties randomTicks() { isRandomlyTicking = true; return this; }
        public Properties dynamicShape() { dynamicShape = true; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties noTerrainParticles() { spawnTerrainParticles = false; return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
        /**
         * The predicate is dropped here, and isSuffocating below drops its predicate too, so
         * BlockState's conductor and suffocation checks never see them; Minecraft stores both and
         * tests them for each state.
         */
        public Properties isRedstoneConductor(StatePredicate p) { return this; }
        public Properties isSuffocating(StatePredicate p) { return this; }
    }
    @FunctionalInterface
    public interface StatePredicate { boolean test(BlockState state, BlockGetter level, BlockPos pos); }
}
