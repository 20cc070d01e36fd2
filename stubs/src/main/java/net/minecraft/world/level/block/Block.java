// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block kind with its state definition and default state, and what happens as a player breaks it (its loot-table drops).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8, UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32,
            UPDATE_MOVE_BY_PISTON = 64, UPDATE_NONE = 4, UPDATE_ALL = 3, UPDATE_ALL_IMMEDIATE = 11;
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;
    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        BlockState def = stateDefinition.any();
        // Classes in net.minecraft packages, the vanilla blocks here, get every boolean property
        // false in their default state; Minecraft sets each block's defaults in its own
        // constructor, where some booleans, such as a campfire's lit, start true.
        if (getClass().getName().startsWith("net.minecraft.")) for (net.minecraft.world.level.block.state.properties.Property<?> p : def.getProperties()) if (p instanceof net.minecraft.world.level.block.state.properties.BooleanProperty b) def = def.setValue(b, false);
        registerDefaultState(def);
    }
    @Override protected MapCodec<? extends Block> codec() { return CODEC; }
    protected static <B extends Block> com.mojang.serialization.codecs.RecordCodecBuilder<B, BlockBehaviour.Properties> propertiesCodec() { return BlockBehaviour.Properties.CODEC.fieldOf("properties").forGetter(BlockBehaviour::properties); }
    public static <B extends Block> MapCodec<B> simpleCodec(java.util.function.Function<BlockBehaviour.Properties, B> factory) { return com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(Block.<B>propertiesCodec()).apply(i, factory)); }
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public float getFriction() { return friction; }
    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }
    // Turns the facing, axis and 16-step rotation of a vanilla block's state; vanilla block classes here use it for rotate and mirror.
    @SuppressWarnings("unchecked")
    static BlockState turn(BlockState s, Rotation r, Mirror m) {
        for (net.minecraft.world.level.block.state.properties.Property<?> p : s.getProperties()) {
            Object v = s.getValue((net.minecraft.world.level.block.state.properties.Property) p);
            if (v instanceof Direction d) { Direction n = r.rotate(m.mirror(d)); if (p.getPossibleValues().contains(n)) s = s.setValue((net.minecraft.world.level.block.state.properties.Property) p, n); }
            else if (v instanceof Direction.Axis a && a != Direction.Axis.Y && (r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90)) { Direction.Axis n = a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X; if (p.getPossibleValues().contains(n)) s = s.setValue((net.minecraft.world.level.block.state.properties.Property) p, n); }
            else if (p == net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16) s = s.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16, r.rotate((Integer) v, 16));
        }
        return s;
    }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16); }
    /**
     * Ignores dir: true only when the whole shape equals a full cube, where Minecraft tests the
     * shape's face on that one side.
     */
    public static boolean isFaceFull(VoxelShape shape, Direction dir) { return shape.toAabbs().equals(Shapes.block().toAabbs()); }
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be) { return getDrops(state, level, pos, be, null, ItemStack.EMPTY); }
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be, Entity e, ItemStack tool) {
        return state.getDrops(new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos)).withParameter(LootContextParams.TOOL, tool)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, e).withOptionalParameter(LootContextParams.BLOCK_ENTITY, be));
    }
    // The block's drops as item entities at its centre, through NeoForge's BlockDropsEvent: unless it is cancelled, they are spawned with the event's experience as an orb.
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : getDrops(state, server, pos, be, breaker, tool)) {
            ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            drop.setDefaultPickUpDelay();
            drops.add(drop);
        }
        BlockDropsEvent event = NeoForge.EVENT_BUS.post(new BlockDropsEvent(server, pos, state, be, drops, breaker, tool));
        if (event.isCanceled()) return;
        event.getDrops().forEach(level::addFreshEntity);
        if (event.getDroppedExperience() > 0) level.addFreshEntity(new ExperienceOrb(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, event.getDroppedExperience()));
    }
    public static Block byItem(Item item) { return item instanceof net.minecraft.world.item.BlockItem b ? b.getBlock() : Blocks.AIR; }
    @Override public Item asItem() {
        // Searches the whole item registry for a BlockItem of this block on the first call and
        // caches the hit; Minecraft looks it up in a block-to-item map, and here a miss gives AIR
        // and is searched again next time.
        if (item == null) for (Item i : BuiltInRegistries.ITEM.stream().toList()) if (i instanceof BlockItem b && b.getBlock() == this) { item = i; break; }
        return item != null ? item : Items.AIR;
    }
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {}
    // A player breaking the block: before it goes, its removal (NeoForge's onDestroyedByPlayer, leaving the fluid it held), after it is gone, and its drops for a player with the right tool.
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
    /**
     * Does not call playerWillDestroy and always uses flags 3; NeoForge's default calls
     * playerWillDestroy first and uses 11 on the client side.
     */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) { return level.setBlock(pos, fluid.createLegacyBlock(), 3); }
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {}
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity be, ItemStack tool) { dropResources(state, level, pos, be, player, tool); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    public float getExplosionResistance() { return explosionResistance; }
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }
    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) { return false; }
    public net.neoforged.neoforge.common.util.TriState canSustainPlant(BlockState state, BlockGetter level, BlockPos soilPosition, Direction facing, BlockState plant) { return net.neoforged.neoforge.common.util.TriState.DEFAULT; }
    public String getDescriptionId() { ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this); return "block." + id.getNamespace() + "." + id.getPath(); }
    public MutableComponent getName() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
