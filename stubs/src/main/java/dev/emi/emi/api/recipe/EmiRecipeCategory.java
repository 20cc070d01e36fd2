// Stand-in for EMI's dev.emi.emi.api.recipe.EmiRecipeCategory: an id and an icon.
package dev.emi.emi.api.recipe;
import dev.emi.emi.api.stack.EmiStack;
import net.minecraft.resources.ResourceLocation;
public class EmiRecipeCategory {
    private final ResourceLocation id;
    private final EmiStack icon;
    public EmiRecipeCategory(ResourceLocation id, EmiStack icon) {
        this.id = id;
        this.icon = icon;
    }
}
