// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments: keys of the vanilla enchantments AnotherScape names, and those enchantments as vanilla's built-in data pack registers them, with the in_enchanting_table and curse tags.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;

/**
 * Builds each enchantment in code with its weight, maximum level, cost lines and item predicates,
 * registers it in a built-in registry as the class loads, and fills the in_enchanting_table and
 * curse tags. Minecraft differs: these enchantments are data-driven, come from each world's
 * registries and are reached through the keys alone.
 */
public class Enchantments {
    private static final Predicate<ItemStack> ARMOR = stack -> stack.getItem() instanceof ArmorItem;
    private static final Predicate<ItemStack> HEAD_ARMOR = armor(ArmorItem.Type.HELMET), CHEST_ARMOR = armor(ArmorItem.Type.CHESTPLATE), FOOT_ARMOR = armor(ArmorItem.Type.BOOTS);
    private static final Predicate<ItemStack> SWORD = stack -> stack.getItem() instanceof SwordItem;
    private static final Predicate<ItemStack> SHARP_WEAPON = SWORD.or(stack -> stack.getItem() instanceof AxeItem);
    private static final Predicate<ItemStack> WEAPON = SHARP_WEAPON.or(stack -> stack.getItem() instanceof MaceItem);
    private static final Predicate<ItemStack> FIRE_ASPECT_WEAPON = SWORD.or(stack -> stack.getItem() instanceof MaceItem);
    private static final Predicate<ItemStack> MINING = stack -> stack.getItem() instanceof DiggerItem;
    private static final Predicate<ItemStack> BOW = stack -> stack.getItem() instanceof BowItem;
    private static final Predicate<ItemStack> DURABILITY = ItemStack::isDamageableItem;
    private static final List<Enchantment> IN_TABLE = new ArrayList<>(), CURSES = new ArrayList<>();

    public static final ResourceKey<Enchantment> PROTECTION = register("protection", 10, 4, 1, 11, 12, 11, ARMOR, ARMOR, "armor", true);
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = register("fire_protection", 5, 4, 10, 8, 18, 8, ARMOR, ARMOR, "armor", true);
    public static final ResourceKey<Enchantment> FEATHER_FALLING = register("feather_falling", 5, 4, 5, 6, 11, 6, FOOT_ARMOR, FOOT_ARMOR, null, true);
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = register("blast_protection", 2, 4, 5, 8, 13, 8, ARMOR, ARMOR, "armor", true);
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = register("projectile_protection", 5, 4, 3, 6, 9, 6, ARMOR, ARMOR, "armor", true);
    public static final ResourceKey<Enchantment> RESPIRATION = register("respiration", 2, 3, 10, 10, 40, 10, HEAD_ARMOR, HEAD_ARMOR, null, true);
    public static final ResourceKey<Enchantment> AQUA_AFFINITY = register("aqua_affinity", 2, 1, 1, 0, 41, 0, HEAD_ARMOR, HEAD_ARMOR, null, true);
    public static final ResourceKey<Enchantment> THORNS = register("thorns", 1, 3, 10, 20, 60, 20, ARMOR, CHEST_ARMOR, null, true);
    public static final ResourceKey<Enchantment> DEPTH_STRIDER = register("depth_strider", 2, 3, 10, 10, 25, 10, FOOT_ARMOR, FOOT_ARMOR, null, true);
    public static final ResourceKey<Enchantment> BINDING_CURSE = register("binding_curse", 1, 1, 25, 0, 50, 0, ARMOR, ARMOR, null, false);
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", 10, 5, 1, 11, 21, 11, SHARP_WEAPON, SWORD, "damage", true);
    public static final ResourceKey<Enchantment> SMITE = register("smite", 5, 5, 5, 8, 25, 8, WEAPON, SWORD, "damage", true);
    public static final ResourceKey<Enchantment> FIRE_ASPECT = register("fire_aspect", 2, 2, 10, 20, 60, 20, FIRE_ASPECT_WEAPON, FIRE_ASPECT_WEAPON, null, true);
    public static final ResourceKey<Enchantment> LOOTING = register("looting", 2, 3, 15, 9, 65, 9, SWORD, SWORD, null, true);
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 10, 5, 1, 10, 51, 10, MINING, MINING, null, true);
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch", 1, 1, 15, 0, 65, 0, MINING, MINING, "mining", true);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 5, 3, 5, 8, 55, 8, DURABILITY, DURABILITY, null, true);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 2, 3, 15, 9, 65, 9, MINING, MINING, "mining", true);
    public static final ResourceKey<Enchantment> POWER = register("power", 10, 5, 1, 10, 16, 10, BOW, BOW, null, true);
    public static final ResourceKey<Enchantment> PUNCH = register("punch", 2, 2, 12, 20, 37, 20, BOW, BOW, null, true);
    public static final ResourceKey<Enchantment> FLAME = register("flame", 2, 1, 20, 0, 40, 0, BOW, BOW, null, true);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 2, 1, 0, 25, 50, 25, DURABILITY, DURABILITY, null, false);

    static {
        Registry<Enchantment> registry = BuiltInRegistries.getOrCreate(Registries.ENCHANTMENT);
        registry.bindTag(EnchantmentTags.IN_ENCHANTING_TABLE, IN_TABLE);
        registry.bindTag(EnchantmentTags.CURSE, CURSES);
    }

    private static Predicate<ItemStack> armor(ArmorItem.Type type) { return stack -> stack.getItem() instanceof ArmorItem armor && armor.getType() == type; }
    /**
     * Items are matched by instanceof predicates, and exclusivity by a shared group name.
     * Minecraft uses item tags and exclusive-set enchantment tags instead.
     */
    private static ResourceKey<Enchantment> register(String id, int weight, int maxLevel, int minBase, int minPerLevel, int maxBase, int maxPerLevel,
            Predicate<ItemStack> supported, Predicate<ItemStack> primary, String exclusiveGroup, boolean inTable) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(id));
        Enchantment enchantment = new Enchantment(Component.translatable("enchantment.minecraft." + id), maxLevel, weight,
                new Enchantment.Cost(minBase, minPerLevel), new Enchantment.Cost(maxBase, maxPerLevel), supported, primary, exclusiveGroup);
        Registry.register(BuiltInRegistries.getOrCreate(Registries.ENCHANTMENT), key, enchantment);
        if (inTable) IN_TABLE.add(enchantment);
        else if (id.endsWith("_curse")) CURSES.add(enchantment);
        return key;
    }
}
