// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with its property values (interned per block).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = Collections.unmodifiableMap(values); }
    public Block getBlock() { return owner; }
    public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(owner); }
    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }
    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> p) { return hasProperty(p) ? Optional.of(getValue(p)) : Optional.empty(); }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (!p.getPossibleValues().contains(v)) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + owner);
        Map<Property<?>, Comparable<?>> n = new LinkedHashMap<>(values);
        n.put(p, v);
        return owner.getStateDefinition().state(n);
    }
    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> p, V v) { return hasProperty(p) ? setValue(p, v) : this; }
    public <T extends Comparable<T>> BlockState cycle(Property<T> p) {
        List<T> all = p.getPossibleValues();
        return setValue(p, all.get((all.indexOf(getValue(p)) + 1) % all.size()));
    }
    public boolean is(Block b) { return owner == b; }
    public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }
    public boolean is(Holder<Block> h) { return h.value() == owner; }
    public boolean is(ResourceKey<Block> key) { return getBlockHolder().is(key); }
    public java.util.stream.Stream<TagKey<Block>> getTags() { return BuiltInRegistries.BLOCK.getTagNames().filter(this::is); }
    public boolean isAir() { return owner.properties().isAir; }
    public boolean liquid() { return owner.properties().liquid; }
    /**
     * Solid here means the collision flag is on and the block is not air; Minecraft works this out
     * for each state from its collision shape.
     */
    public boolean isSolid() { return owner.properties().hasCollision && !isAir(); }
    public boolean blocksMotion() { return isSolid(); }
    public boolean canOcclude() { return owner.properties().canOcclude; }
    public boolean canBeReplaced() { return owner.properties().replaceable; }
    public boolean canBeReplaced(BlockPlaceContext ctx) { return owner.canBeReplaced(this, ctx); }
    public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }
    public boolean isRandomlyTicking() { return owner.properties().isRandomlyTicking; }
    public boolean shouldSpawnTerrainParticles() { return owner.properties().spawnTerrainParticles; }
    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
    public PushReaction getPistonPushReaction() { return owner.properties().pushReaction; }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor; }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public BlockState rotate(Rotation r) { return owner.rotate(this, r); }
    public BlockState mirror(Mirror m) { return owner.mirror(this, m); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getCollisionShape(this, level, pos, ctx); }
    public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return owner.getOcclusionShape(this, level, pos); }
    /**
     * Only the occlusion flag and air count in this stub; Minecraft also requires a full occlusion
     * shape.
     */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && !isAir(); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos).toAabbs().equals(Shapes.block().toAabbs()); }
    /**
     * The direction is ignored: any face counts as sturdy when the collision shape is a full cube,
     * whereas Minecraft checks the support shape of the given face.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction dir) { return isCollisionShapeFullBlock(level, pos); }
    /**
     * This and isSuffocating below both follow isSolidRender and ignore any predicate from
     * Properties, unlike Minecraft, which tests the predicate.
     */
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return isSolidRender(level, pos); }
    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return isSolidRender(level, pos); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public BlockState updateShape(Direction d, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return owner.updateShape(this, d, neighbor, level, pos, neighborPos); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }
    public void entityInside(Level level, BlockPos pos, Entity e) { owner.entityInside(this, level, pos, e); }
    public void attack(Level level, BlockPos pos, Player player) { owner.attack(this, level, pos, player); }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public net.minecraft.world.ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) { return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit); }
    public net.minecraft.world.InteractionResult useWithoutItem(Level level, Player player, net.minecraft.world.phys.BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }
    // A tick's dig progress: the player's dig speed over the block's hardness, over 30 with a tool right for its drops and 100 without.
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { float hardness = getDestroySpeed(level, pos); return hardness < 0 ? 0.0F : player.getDigSpeed(this, pos) / hardness / (player.hasCorrectToolForDrops(this) ? 30 : 100); }
    public boolean entityCanStandOnFace(BlockGetter level, BlockPos pos, Entity e, Direction dir) { return isFaceSturdy(level, pos, dir); }
    public List<ItemStack> getDrops(net.minecraft.world.level.storage.loot.LootParams.Builder params) { return owner.getDrops(this, params); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder(owner.toString());
        if (!values.isEmpty()) { b.append('['); boolean first = true; for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) { if (!first) b.append(','); first = false; b.append(e.getKey().getName()).append('=').append(name(e.getKey(), e.getValue())); } b.append(']'); }
        return b.toString();
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
}
