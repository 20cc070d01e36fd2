// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: reads enchantment levels from stacks, adds a weapon's enchantment damage (sharpness, smite against the undead) and lists the enchantments a power allows; no random enchanting is rolled.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }
    // The damage of a hit with the weapon: sharpness adds 0.5 per level plus 0.5, smite 2.5 per level against the undead.
    public static float modifyDamage(net.minecraft.server.level.ServerLevel level, ItemStack weapon, net.minecraft.world.entity.Entity target,
            net.minecraft.world.damagesource.DamageSource source, float damage) {
        for (java.util.Map.Entry<Holder<Enchantment>, Integer> entry : weapon.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
            if (entry.getKey().is(Enchantments.SHARPNESS)) damage += 0.5F * entry.getValue() + 0.5F;
            else if (entry.getKey().is(Enchantments.SMITE) && target.getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD)) damage += 2.5F * entry.getValue();
        }
        return damage;
    }
    public static boolean hasAnyEnchantments(ItemStack stack) {
        return !stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty()
                || !stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }
    public static boolean isEnchantmentCompatible(Collection<Holder<Enchantment>> current, Holder<Enchantment> candidate) {
        for (Holder<Enchantment> other : current) if (!Enchantment.areCompatible(other, candidate)) return false;
        return true;
    }
    // Each enchantment that fits the item as a primary item (any on a book), at the highest level whose cost range holds the power.
    public static List<EnchantmentInstance> getAvailableEnchantmentResults(int power, ItemStack stack, Stream<Holder<Enchantment>> possible) {
        List<EnchantmentInstance> results = new ArrayList<>();
        boolean book = stack.is(Items.BOOK);
        possible.filter(holder -> book || holder.value().isPrimaryItem(stack)).forEach(holder -> {
            Enchantment enchantment = holder.value();
            for (int level = enchantment.getMaxLevel(); level >= enchantment.getMinLevel(); level--) {
                if (power >= enchantment.getMinCost(level) && power <= enchantment.getMaxCost(level)) {
                    results.add(new EnchantmentInstance(holder, level));
                    break;
                }
            }
        });
        return results;
    }
    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int power, RegistryAccess registries, Optional<? extends HolderSet<Enchantment>> options) { return stack; }
}
