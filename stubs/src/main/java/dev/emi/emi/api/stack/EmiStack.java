// Stand-in for EMI's dev.emi.emi.api.stack.EmiStack: one item stack.
package dev.emi.emi.api.stack;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
public class EmiStack implements EmiIngredient {
    private final ItemStack stack;
    private EmiStack(ItemStack stack) {
        this.stack = stack;
    }
    /**
     * Wraps even an empty ItemStack, unlike EMI, which returns EmiStack.EMPTY for it.
     */
    public static EmiStack of(ItemStack stack) {
        return new EmiStack(stack);
    }
    public static EmiStack of(ItemLike item) {
        return new EmiStack(new ItemStack(item));
    }
    @Override
    public boolean isEmpty() {
        return stack.isEmpty();
    }
}
