// Stand-in for EMI's dev.emi.emi.api.stack.EmiIngredient: only what AnotherScape calls.
package dev.emi.emi.api.stack;
public interface EmiIngredient {
    boolean isEmpty();
}
