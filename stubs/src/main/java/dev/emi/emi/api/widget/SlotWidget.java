// Stand-in for EMI's dev.emi.emi.api.widget.SlotWidget: a slot with its settings and tooltip lines.
package dev.emi.emi.api.widget;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
/**
 * This stub only stores its settings, whereas EMI's slot widget draws the stack and shows these
 * tooltip lines.
 */
public class SlotWidget {
    private final EmiIngredient stack;
    private final int x;
    private final int y;
    private final List<Component> tooltip = new ArrayList<>();
    private boolean catalyst;
    private boolean large;
    private EmiRecipe recipe;
    public SlotWidget(EmiIngredient stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }
    public SlotWidget catalyst(boolean catalyst) {
        this.catalyst = catalyst;
        return this;
    }
    public SlotWidget large(boolean large) {
        this.large = large;
        return this;
    }
    public SlotWidget recipeContext(EmiRecipe recipe) {
        this.recipe = recipe;
        return this;
    }
    public SlotWidget appendTooltip(Component line) {
        tooltip.add(line);
        return this;
    }
}
