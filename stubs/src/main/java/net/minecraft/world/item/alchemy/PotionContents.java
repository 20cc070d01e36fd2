// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: a potion stack's potion, colour and extra effects.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());
    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), Optional.empty(), List.of()); }
    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }
    public boolean is(Holder<Potion> potion) { return this.potion.isPresent() && this.potion.get().equals(potion); }
    public PotionContents withPotion(Holder<Potion> potion) { return new PotionContents(Optional.of(potion), customColor, customEffects); }
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }
    /**
     * Unlike Minecraft, a potion's effects never tint it: without a custom colour, the fixed base
     * colour is returned.
     */
    public int getColor() { return customColor.orElse(-13083194); }
    public boolean hasEffects() { return getAllEffects().iterator().hasNext(); }
}
