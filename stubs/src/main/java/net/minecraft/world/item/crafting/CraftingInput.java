// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: the stacks of a crafting grid's smallest box around them, with its size.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());
    private final int width;
    private final int height;
    private final List<ItemStack> items;
    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int left = width, right = -1, top = height, bottom = -1;
        for (int i = 0; i < width * height; i++) {
            if (items.get(i).isEmpty()) continue;
            left = Math.min(left, i % width); right = Math.max(right, i % width);
            top = Math.min(top, i / width); bottom = Math.max(bottom, i / width);
        }
        if (right < 0) return EMPTY;
        List<ItemStack> box = new ArrayList<>();
        for (int y = top; y <= bottom; y++) for (int x = left; x <= right; x++) box.add(items.get(x + y * width));
        return new CraftingInput(right - left + 1, bottom - top + 1, List.copyOf(box));
    }
    @Override public ItemStack getItem(int index) { return items.get(index); }
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
    @Override public int size() { return items.size(); }
    public int width() { return width; }
    public int height() { return height; }
    public List<ItemStack> items() { return items; }
    public int ingredientCount() { return (int) items.stream().filter(stack -> !stack.isEmpty()).count(); }
}
