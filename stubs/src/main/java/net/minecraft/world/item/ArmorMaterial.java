// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterial: the numbers of an armour material.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
        Supplier<Ingredient> repairIngredient, List<Layer> layers, float toughness, float knockbackResistance) {
    /**
     * Holds only the asset name, unlike Minecraft's Layer, which also has a suffix and a dyeable
     * flag.
     */
    public static final class Layer {
        private final ResourceLocation assetName;
        public Layer(ResourceLocation assetName) { this.assetName = assetName; }
        public ResourceLocation assetName() { return assetName; }
    }
}
