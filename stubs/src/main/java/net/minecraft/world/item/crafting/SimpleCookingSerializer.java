// Stand-in for Minecraft's net.minecraft.world.item.crafting.SimpleCookingSerializer: reads a cooking recipe's ingredient, result, experience and cooking time.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.item.ItemStack;

public class SimpleCookingSerializer<T extends AbstractCookingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    public SimpleCookingSerializer(AbstractCookingRecipe.Factory<T> factory, int defaultCookingTime) {
        // Reads no group or cooking book category, both of which Minecraft's codec takes.
        this.codec = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Ingredient.CODEC.fieldOf("ingredient").forGetter((T recipe) -> recipe.ingredient),
                ItemStack.CODEC.fieldOf("result").forGetter((T recipe) -> recipe.result),
                Codec.FLOAT.optionalFieldOf("experience", 0.0F).forGetter((T recipe) -> recipe.experience),
                Codec.INT.optionalFieldOf("cookingtime", defaultCookingTime).forGetter((T recipe) -> recipe.cookingTime))
                .apply(instance, factory::create));
    }
    @Override public MapCodec<T> codec() { return codec; }
}
