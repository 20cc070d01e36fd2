// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: a loot table (rolls nothing; no loot data is loaded).
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) { return new ObjectArrayList<>(); }
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) { return new ObjectArrayList<>(); }
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) { return new ObjectArrayList<>(); }
    public void fill(Container container, LootParams params, long seed) {}
}
