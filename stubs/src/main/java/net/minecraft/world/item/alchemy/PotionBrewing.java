// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionBrewing: the mixes a brewing stand knows, as registered through its Builder.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Unlike Minecraft, only potion-to-potion mixes exist: there are no container mixes such as
 * gunpowder making a splash potion, and the input is not checked to be a potion container.
 */
public class PotionBrewing {
    public static final PotionBrewing EMPTY = new PotionBrewing(List.of());
    private final List<Mix> potionMixes;
    PotionBrewing(List<Mix> potionMixes) { this.potionMixes = potionMixes; }
    public boolean isIngredient(ItemStack stack) { for (Mix m : potionMixes) if (m.ingredient.test(stack)) return true; return false; }
    public boolean hasMix(ItemStack input, ItemStack ingredient) {
        PotionContents contents = input.get(DataComponents.POTION_CONTENTS);
        if (contents == null || contents.potion().isEmpty()) return false;
        for (Mix m : potionMixes) if (contents.potion().get().equals(m.from) && m.ingredient.test(ingredient)) return true;
        return false;
    }
    public ItemStack mix(ItemStack ingredient, ItemStack input) {
        PotionContents contents = input.get(DataComponents.POTION_CONTENTS);
        if (input.isEmpty() || contents == null || contents.potion().isEmpty()) return input;
        for (Mix m : potionMixes) {
            if (contents.potion().get().equals(m.from) && m.ingredient.test(ingredient)) {
                ItemStack out = input.copy();
                out.set(DataComponents.POTION_CONTENTS, contents.withPotion(m.to));
                return out;
            }
        }
        return input;
    }
    record Mix(Holder<Potion> from, Ingredient ingredient, Holder<Potion> to) {}

    public static class Builder {
        private final List<Mix> potionMixes = new ArrayList<>();
        public void addMix(Holder<Potion> from, Item ingredient, Holder<Potion> to) { potionMixes.add(new Mix(from, Ingredient.of(ingredient), to)); }
        public PotionBrewing build() { return new PotionBrewing(List.copyOf(potionMixes)); }
    }
}
