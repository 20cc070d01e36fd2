// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the item data component keys the mod uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.*;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private DataComponents() {}
    /**
     * In Minecraft every key listed here has a codec. In this stub all but max_stack_size,
     * enchantment_glint_override and damage get a null codec, so isTransient returns true for
     * them.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", null);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", null);
    public static final DataComponentType<ItemLore> LORE = register("lore", null);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", null);
    /**
     * Minecraft's codec for max stack size only accepts 1 to 99; Codec.INT here accepts any int.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", null);
    public static final DataComponentType<CustomData> ENTITY_DATA = register("entity_data", null);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", Codec.BOOL);
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable", null);
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", null);
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", null);
    public static final DataComponentType<FoodProperties> FOOD = register("food", null);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", null);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", null);
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", null);
    /**
     * Minecraft's damage codec rejects negative values; Codec.INT here accepts them.
     */
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color", null);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", null);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", null);
    public static final DataComponentType<Unit> INTANGIBLE_PROJECTILE = register("intangible_projectile", null);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", null);
    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, DataComponentType.<T>builder().named(name).persistent(codec).build());
    }
}
