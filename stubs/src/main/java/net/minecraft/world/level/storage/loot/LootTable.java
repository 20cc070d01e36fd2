// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: a loot table read from its JSON file (pools, rolls, item entries with weights, set_count) that rolls real items.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<Pool> pools;
    private LootTable(List<Pool> pools) { this.pools = pools; }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) { return getRandomItems(params, RandomSource.create(seed)); }
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) { return getRandomItems(params, params.getLevel().getRandom()); }
    // Each pool draws its rolls from its entries by weight; stacks larger than an item's stack size are split, as the host does.
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries.stream().mapToInt(Entry::weight).sum();
            for (int roll = pool.rolls.getInt(random); roll > 0 && total > 0; roll--) {
                int pick = random.nextInt(total);
                for (Entry entry : pool.entries) {
                    if ((pick -= entry.weight) >= 0) continue;
                    if (entry.item != null && !new ItemStack(entry.item).isEmpty()) {
                        for (int count = entry.count == null ? 1 : entry.count.getInt(random); count > 0; ) {
                            int part = Math.min(count, new ItemStack(entry.item).getMaxStackSize());
                            items.add(new ItemStack(entry.item, part));
                            count -= part;
                        }
                    }
                    break;
                }
            }
        }
        return items;
    }
    // The rolled stacks go into random empty slots of the container.
    public void fill(Container container, LootParams params, long seed) {
        RandomSource random = RandomSource.create(seed);
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) if (container.getItem(slot).isEmpty()) empty.add(slot);
        for (ItemStack stack : getRandomItems(params, random)) {
            if (empty.isEmpty()) break;
            container.setItem(empty.remove(random.nextInt(empty.size())), stack);
        }
    }

    /** Reads a loot table in the game's JSON format; entry types other than minecraft:item yield nothing. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement poolJson : json.getAsJsonArray("pools")) {
            JsonObject pool = poolJson.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            if (pool.has("entries")) for (JsonElement entryJson : pool.getAsJsonArray("entries")) {
                JsonObject entry = entryJson.getAsJsonObject();
                Item item = null;
                if (entry.has("type") && entry.get("type").getAsString().replace("minecraft:", "").equals("item")) {
                    item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()));
                }
                Count count = null;
                if (entry.has("functions")) for (JsonElement function : entry.getAsJsonArray("functions")) {
                    JsonObject f = function.getAsJsonObject();
                    if (f.get("function").getAsString().replace("minecraft:", "").equals("set_count")) count = Count.of(f.get("count"));
                }
                entries.add(new Entry(item, entry.has("weight") ? entry.get("weight").getAsInt() : 1, count));
            }
            pools.add(new Pool(pool.has("rolls") ? Count.of(pool.get("rolls")) : new Count(1, 1), entries));
        }
        return new LootTable(pools);
    }
    private record Pool(Count rolls, List<Entry> entries) {}
    private record Entry(Item item, int weight, Count count) {}
    // A number provider: a constant, or a uniform {min, max}.
    private record Count(float min, float max) {
        static Count of(JsonElement json) {
            if (json.isJsonPrimitive()) return new Count(json.getAsFloat(), json.getAsFloat());
            JsonObject range = json.getAsJsonObject();
            return new Count(range.get("min").getAsFloat(), range.get("max").getAsFloat());
        }
        int getInt(RandomSource random) { return Mth.nextInt(random, Math.round(min), Math.round(max)); }
    }
}
