// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: the stacks one recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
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
