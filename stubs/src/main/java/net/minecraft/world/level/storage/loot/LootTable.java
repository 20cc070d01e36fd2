// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: a loot table read from its JSON file (pools, rolls, item and alternatives entries with weights, set_count, apply_bonus's binomial count, the block_state_property condition) that rolls real items.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<Pool> pools;
    private LootTable(List<Pool> pools) { this.pools = pools; }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) { return getRandomItems(params, RandomSource.create(seed)); }
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) { return getRandomItems(params, params.getLevel().getRandom()); }
    // Each pool whose conditions pass draws its rolls by weight from its entries whose conditions pass (an alternatives entry: its first child that passes);
    // stacks larger than an item's stack size are split, as the host does.
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        for (Pool pool : pools) {
            if (!passes(pool.conditions, params)) continue;
            List<Entry> open = new ArrayList<>();
            for (Entry entry : pool.entries) {
                Entry chosen = entry.choose(params);
                if (chosen != null) open.add(chosen);
            }
            int total = open.stream().mapToInt(Entry::weight).sum();
            for (int roll = pool.rolls.getInt(random); roll > 0 && total > 0; roll--) {
                int pick = random.nextInt(total);
                for (Entry entry : open) {
                    if ((pick -= entry.weight) >= 0) continue;
                    if (entry.item != null && !new ItemStack(entry.item).isEmpty()) {
                        for (int count = entry.count(params, random); count > 0; ) {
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
        // Each stack goes whole into one random empty slot, and extra stacks are silently dropped;
        // Minecraft also splits stacks over spare slots and warns on overflow.
        for (ItemStack stack : getRandomItems(params, random)) {
            if (empty.isEmpty()) break;
            container.setItem(empty.remove(random.nextInt(empty.size())), stack);
        }
    }

    /** Reads a loot table in the game's JSON format; entry types other than minecraft:item and minecraft:alternatives yield nothing, and conditions other than block_state_property pass. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement poolJson : json.getAsJsonArray("pools")) {
            JsonObject pool = poolJson.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            if (pool.has("entries")) for (JsonElement entryJson : pool.getAsJsonArray("entries")) entries.add(entry(entryJson.getAsJsonObject()));
            // bonus_rolls and entry quality are ignored, as is luck; Minecraft adds bonus_rolls
            // times luck to the rolls and quality times luck to each weight.
            pools.add(new Pool(pool.has("rolls") ? Count.of(pool.get("rolls")) : new Count(1, 1), entries, conditions(pool)));
        }
        return new LootTable(pools);
    }
    private static Entry entry(JsonObject entry) {
        String type = entry.has("type") ? entry.get("type").getAsString().replace("minecraft:", "") : "";
        Item item = type.equals("item") ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())) : null;
        List<Entry> children = null;
        if (type.equals("alternatives")) {
            children = new ArrayList<>();
            for (JsonElement child : entry.getAsJsonArray("children")) children.add(entry(child.getAsJsonObject()));
        }
        Count count = null;
        JsonObject bonus = null;
        // Other functions, function conditions, set_count's add flag and pool functions are
        // ignored, and apply_bonus follows set_count whatever their order, unlike Minecraft, which
        // applies each in turn.
        if (entry.has("functions")) for (JsonElement function : entry.getAsJsonArray("functions")) {
            JsonObject f = function.getAsJsonObject();
            String name = f.get("function").getAsString().replace("minecraft:", "");
            if (name.equals("set_count")) count = Count.of(f.get("count"));
            if (name.equals("apply_bonus") && f.get("formula").getAsString().replace("minecraft:", "").equals("binomial_with_bonus_count")) bonus = f;
        }
        return new Entry(item, entry.has("weight") ? entry.get("weight").getAsInt() : 1, count, bonus, conditions(entry), children);
    }
    private static List<JsonObject> conditions(JsonObject json) {
        List<JsonObject> conditions = new ArrayList<>();
        if (json.has("conditions")) for (JsonElement condition : json.getAsJsonArray("conditions")) conditions.add(condition.getAsJsonObject());
        return conditions;
    }
    // block_state_property: the rolled block is the one named and has each property's value given.
    private static boolean passes(List<JsonObject> conditions, LootParams params) {
        for (JsonObject condition : conditions) {
            if (!condition.get("condition").getAsString().replace("minecraft:", "").equals("block_state_property")) continue;
            BlockState state = params.getOptionalParameter(LootContextParams.BLOCK_STATE);
            if (state == null || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(ResourceLocation.parse(condition.get("block").getAsString()))) return false;
            if (condition.has("properties")) for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
                Property<?> property = state.getProperties().stream().filter(p -> p.getName().equals(wanted.getKey())).findFirst().orElse(null);
                // A property given as a {min, max} range throws here, since only exact string
                // values are read; Minecraft accepts ranges.
                if (property == null || !valueName(state, property).equals(wanted.getValue().getAsString())) return false;
            }
        }
        return true;
    }
    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) { return property.getName(state.getValue(property)); }
    private record Pool(Count rolls, List<Entry> entries, List<JsonObject> conditions) {}
    private record Entry(Item item, int weight, Count count, JsonObject bonus, List<JsonObject> conditions, List<Entry> children) {
        Entry choose(LootParams params) {
            if (!passes(conditions, params)) return null;
            if (children == null) return this;
            for (Entry child : children) {
                Entry chosen = child.choose(params);
                if (chosen != null) return chosen;
            }
            return null;
        }
        // set_count's count (else 1), then apply_bonus's binomial: one more for each of (extra + the tool's level of the enchantment) tries that
        // pass its probability.
        int count(LootParams params, RandomSource random) {
            int n = count == null ? 1 : count.getInt(random);
            if (bonus == null) return n;
            ItemStack tool = params.getOptionalParameter(LootContextParams.TOOL);
            // With no tool the extra tries still run here, whereas Minecraft skips apply_bonus
            // entirely when no tool is given.
            int tries = bonus.getAsJsonObject("parameters").get("extra").getAsInt() + (tool == null ? 0 : BuiltInRegistries.getOrCreate(Registries.ENCHANTMENT)
                    .getHolder(ResourceLocation.parse(bonus.get("enchantment").getAsString())).map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, tool)).orElse(0));
            for (int i = 0; i < tries; i++) if (random.nextFloat() < bonus.getAsJsonObject("parameters").get("probability").getAsFloat()) n++;
            return n;
        }
    }
    // A number provider: a constant, or a uniform {min, max}.
    private record Count(float min, float max) {
        static Count of(JsonElement json) {
            if (json.isJsonPrimitive()) return new Count(json.getAsFloat(), json.getAsFloat());
            JsonObject range = json.getAsJsonObject();
            // Other number providers, such as binomial, have no min and fail here.
            return new Count(range.get("min").getAsFloat(), range.get("max").getAsFloat());
        }
        int getInt(RandomSource random) { return Mth.nextInt(random, Math.round(min), Math.round(max)); }
    }
}
