// Stand-in for dev.emi.emi.api.recipe's dev.emi.emi.api.recipe.EmiRecipeCategory: only what AnotherScape calls.
package dev.emi.emi.api.recipe;

public class EmiRecipeCategory {
}
