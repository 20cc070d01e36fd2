// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: the stacks one recipe slot accepts.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    // As a recipe file writes it: {"item": id}, or a list of those, any of which fits.
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(Ingredient input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createList(Arrays.stream(input.items).map(stack -> ops.createMap(Map.of(ops.createString("item"),
                    ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))))));
        }
        @Override public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            List<ItemStack> stacks = new ArrayList<>();
            for (T choice : ops.getStream(input).result().map(Stream::toList).orElse(List.of(input))) {
                DataResult<ResourceLocation> id = ops.getMap(choice).flatMap(map -> ResourceLocation.CODEC.fieldOf("item").decode(ops, map));
                // An entry with a "tag" key instead of "item" fails here as an unknown ingredient,
                // whereas Minecraft's ingredients also accept item tags.
                if (id.isError() || !BuiltInRegistries.ITEM.containsKey(id.getOrThrow())) return DataResult.error(() -> "Unknown ingredient: " + choice);
                stacks.add(new ItemStack(BuiltInRegistries.ITEM.get(id.getOrThrow())));
            }
            return DataResult.success(Pair.of(new Ingredient(stacks.toArray(ItemStack[]::new)), input));
        }
    };
    private final ItemStack[] items;
    private Ingredient(ItemStack[] items) { this.items = items; }
    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemStack::new).filter(s -> !s.isEmpty()).toArray(ItemStack[]::new)); }
    public static Ingredient of(ItemStack... stacks) { return new Ingredient(Arrays.stream(stacks).filter(s -> !s.isEmpty()).map(ItemStack::copy).toArray(ItemStack[]::new)); }
    public ItemStack[] getItems() { return items; }
    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack s : items) if (s.is(stack.getItem())) return true;
        return false;
    }
    public boolean isEmpty() { return items.length == 0; }
}
