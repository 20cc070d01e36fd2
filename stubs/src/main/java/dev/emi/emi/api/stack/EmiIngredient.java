// Stand-in for dev.emi.emi.api.stack's dev.emi.emi.api.stack.EmiIngredient: only what AnotherScape calls.
package dev.emi.emi.api.stack;

public class EmiIngredient {
}
