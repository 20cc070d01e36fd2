// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: a block entity kind with its factory and valid blocks; the vanilla kinds the mod names are registered by id.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", new BlockEntityType<>(ChestBlockEntity::new, Set.of(Blocks.CHEST), null));
    /**
     * The factory always builds an entity of type CHEST here, so getBlockEntity with TRAPPED_CHEST
     * gives null for it; the game uses a separate trapped-chest entity.
     */
    public static final BlockEntityType<ChestBlockEntity> TRAPPED_CHEST = register("trapped_chest", new BlockEntityType<>(ChestBlockEntity::new, Set.of(Blocks.TRAPPED_CHEST), null));
    public static final BlockEntityType<CampfireBlockEntity> CAMPFIRE = register("campfire", new BlockEntityType<>(CampfireBlockEntity::new, Set.of(Blocks.CAMPFIRE, Blocks.SOUL_CAMPFIRE), null));
    /**
     * Only four sign blocks are valid here, while the game lists the signs of every wood.
     */
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign", new BlockEntityType<>(SignBlockEntity::new, Set.of(Blocks.OAK_SIGN, Blocks.SPRUCE_SIGN, Blocks.BIRCH_SIGN, Blocks.OAK_WALL_SIGN), null));
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = register("mob_spawner", new BlockEntityType<>(SpawnerBlockEntity::new, Set.of(Blocks.SPAWNER), null));
    /**
     * The chain command block is missing here, unlike the game.
     */
    public static final BlockEntityType<CommandBlockEntity> COMMAND_BLOCK = register("command_block", new BlockEntityType<>(CommandBlockEntity::new, Set.of(Blocks.COMMAND_BLOCK, Blocks.REPEATING_COMMAND_BLOCK), null));
    public static final BlockEntityType<CrafterBlockEntity> CRAFTER = register("crafter", new BlockEntityType<>(CrafterBlockEntity::new, Set.of(Blocks.CRAFTER), null));
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE = register("furnace", new BlockEntityType<>(FurnaceBlockEntity::new, Set.of(Blocks.FURNACE), null));
    public static final BlockEntityType<BlastFurnaceBlockEntity> BLAST_FURNACE = register("blast_furnace", new BlockEntityType<>(BlastFurnaceBlockEntity::new, Set.of(Blocks.BLAST_FURNACE), null));
    public static final BlockEntityType<SmokerBlockEntity> SMOKER = register("smoker", new BlockEntityType<>(SmokerBlockEntity::new, Set.of(Blocks.SMOKER), null));
    public static final BlockEntityType<BrewingStandBlockEntity> BREWING_STAND = register("brewing_stand", new BlockEntityType<>(BrewingStandBlockEntity::new, Set.of(Blocks.BREWING_STAND), null));
    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntityType<T> type) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), type);
    }
    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;
    /**
     * The data type is dropped here, unlike the game, which keeps it.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Object dataType) { this.factory = factory; this.validBlocks = validBlocks; }
    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }
    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }
    @SuppressWarnings("unchecked")
    public T getBlockEntity(net.minecraft.world.level.BlockGetter level, BlockPos pos) { BlockEntity be = level.getBlockEntity(pos); return be != null && be.getType() == this ? (T) be : null; }
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> { T create(BlockPos pos, BlockState state); }
    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;
        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) { this.factory = factory; this.validBlocks = validBlocks; }
        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) { return new Builder<>(factory, Set.of(blocks)); }
        public BlockEntityType<T> build(Object dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); }
    }
}
