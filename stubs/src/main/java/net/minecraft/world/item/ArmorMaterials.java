// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials: the vanilla armour materials.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = material("leather", 1, 3, 2, 1, 15, 0.0F);
    public static final Holder<ArmorMaterial> CHAIN = material("chainmail", 1, 5, 4, 1, 12, 0.0F);
    public static final Holder<ArmorMaterial> IRON = material("iron", 2, 6, 5, 2, 9, 0.0F);
    public static final Holder<ArmorMaterial> GOLD = material("gold", 2, 5, 3, 1, 25, 0.0F);
    public static final Holder<ArmorMaterial> DIAMOND = material("diamond", 3, 8, 6, 3, 10, 2.0F);
    public static final Holder<ArmorMaterial> NETHERITE = material("netherite", 3, 8, 6, 3, 15, 3.0F);
    private static Holder<ArmorMaterial> material(String id, int helmet, int chest, int legs, int boots, int enchantment, float toughness) {
        EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.HELMET, helmet); defense.put(ArmorItem.Type.CHESTPLATE, chest);
        defense.put(ArmorItem.Type.LEGGINGS, legs); defense.put(ArmorItem.Type.BOOTS, boots); defense.put(ArmorItem.Type.BODY, chest);
        // Every material gets no equip sound, an empty repair ingredient and no knockback
        // resistance, unlike Minecraft, where each has its sounds and repair items and netherite
        // resists knockback.
        return Holder.direct(new ArmorMaterial(defense, enchantment, null, () -> Ingredient.EMPTY,
                List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(id))), toughness, 0.0F));
    }
}
