// Stand-in for Minecraft's net.minecraft.world.RandomizableContainer: a container that fills from a loot table once.
package net.minecraft.world;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.storage.loot.LootTable;

public interface RandomizableContainer extends Container {
    @Nullable ResourceKey<LootTable> getLootTable();
    void setLootTable(@Nullable ResourceKey<LootTable> lootTable);
    default void setLootTable(ResourceKey<LootTable> lootTable, long seed) { setLootTable(lootTable); setLootTableSeed(seed); }
    long getLootTableSeed();
    void setLootTableSeed(long seed);
    /**
     * Only clears the table here; Minecraft also fills the slots from it.
     */
    default void unpackLootTable(@Nullable Player player) { if (getLootTable() != null) setLootTable(null); }
    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> lootTable) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainer container) container.setLootTable(lootTable, random.nextLong());
    }
}
