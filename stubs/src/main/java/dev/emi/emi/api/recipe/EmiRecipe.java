// Stand-in for dev.emi.emi.api.recipe's dev.emi.emi.api.recipe.EmiRecipe: only what AnotherScape calls.
package dev.emi.emi.api.recipe;

public interface EmiRecipe {
}
