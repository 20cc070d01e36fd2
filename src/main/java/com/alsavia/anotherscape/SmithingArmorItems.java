/*
 * Registers a tier ladder of plate armor materials and their helmet, chestplate and leggings items
 * in the anotherscape namespace, then lists those items in creative tabs. Static fields build
 * everything in declaration order: each material call queues an ArmorMaterial on MATERIALS, and
 * each armor call queues an ArmorItem on ITEMS and appends it to ARMOR. register must run on the
 * mod event bus so both queued registers are attached, and addCreativeEntries later reads ARMOR to
 * fill the tabs. No boots are made, and every material gives boots zero defense.
 */
package com.alsavia.anotherscape;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SmithingArmorItems {
    /**
     * Static initializers run top to bottom, so MATERIALS, ITEMS and ARMOR must stay above the
     * material and armor fields that use them; moved lower, they would still be null when those
     * helpers run.
     */
    private static final DeferredRegister<ArmorMaterial> MATERIALS = DeferredRegister.create(
            BuiltInRegistries.ARMOR_MATERIAL,
            "anotherscape"
    );
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("anotherscape");
    /**
     * Holds every item created through armor, in declaration order, which is the order the
     * creative tabs show them; it is filled during class initialization and only read afterwards.
     */
    private static final List<DeferredItem<ArmorItem>> ARMOR = new ArrayList<>();

    /**
     * After the id come helmet, chestplate, leggings and body defense, then enchantability; the
     * repair supplier defers the ModItems lookup until the ingredient is first needed, so the bar
     * need not exist when this class loads.
     */
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> BRONZE = material(
            "bronze", 1, 4, 3, 7, 9, SoundEvents.ARMOR_EQUIP_GOLD,
            () -> Ingredient.of(ModItems.BRONZE_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> IRON = material(
            "iron_osrs", 2, 5, 4, 9, 15, SoundEvents.ARMOR_EQUIP_IRON,
            () -> Ingredient.of(ModItems.IRON_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> STEEL = material(
            "steel", 2, 6, 5, 10, 12, SoundEvents.ARMOR_EQUIP_CHAIN,
            () -> Ingredient.of(ModItems.STEEL_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> MITHRIL = material(
            "mithril", 3, 7, 6, 13, 18, SoundEvents.ARMOR_EQUIP_DIAMOND,
            () -> Ingredient.of(ModItems.MITHRIL_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> ADAMANT = material(
            "adamant", 3, 8, 6, 15, 12, SoundEvents.ARMOR_EQUIP_DIAMOND,
            () -> Ingredient.of(ModItems.ADAMANTITE_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> RUNE = material(
            "rune", 4, 9, 7, 17, 15, SoundEvents.ARMOR_EQUIP_NETHERITE,
            () -> Ingredient.of(ModItems.RUNITE_BAR.get())
    );
    /**
     * Each _g material copies the defense, enchantability, sound and repair bar of its plain tier
     * but has its own id and so its own texture layer; black_g takes steel's numbers with the iron
     * sound and iron bar.
     */
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> BRONZE_G = material(
            "bronze_g", 1, 4, 3, 7, 9, SoundEvents.ARMOR_EQUIP_GOLD,
            () -> Ingredient.of(ModItems.BRONZE_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> IRON_G = material(
            "iron_osrs_g", 2, 5, 4, 9, 15, SoundEvents.ARMOR_EQUIP_IRON,
            () -> Ingredient.of(ModItems.IRON_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> STEEL_G = material(
            "steel_g", 2, 6, 5, 10, 12, SoundEvents.ARMOR_EQUIP_CHAIN,
            () -> Ingredient.of(ModItems.STEEL_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> BLACK_G = material(
            "black_g", 2, 6, 5, 10, 12, SoundEvents.ARMOR_EQUIP_IRON,
            () -> Ingredient.of(ModItems.IRON_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> MITHRIL_G = material(
            "mithril_g", 3, 7, 6, 13, 18, SoundEvents.ARMOR_EQUIP_DIAMOND,
            () -> Ingredient.of(ModItems.MITHRIL_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> ADAMANT_G = material(
            "adamant_g", 3, 8, 6, 15, 12, SoundEvents.ARMOR_EQUIP_DIAMOND,
            () -> Ingredient.of(ModItems.ADAMANTITE_BAR.get())
    );
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> RUNE_G = material(
            "rune_g", 4, 9, 7, 17, 15, SoundEvents.ARMOR_EQUIP_NETHERITE,
            () -> Ingredient.of(ModItems.RUNITE_BAR.get())
    );

    /**
     * The last argument is the durability multiplier; every piece of a tier shares it, the _g
     * pieces reuse their plain tier's value, and black matches steel at 18.
     */
    public static final DeferredItem<ArmorItem> BRONZE_FULL_HELM = armor("bronze_full_helm", BRONZE, ArmorItem.Type.HELMET, 7);
    public static final DeferredItem<ArmorItem> BRONZE_PLATEBODY = armor("bronze_platebody", BRONZE, ArmorItem.Type.CHESTPLATE, 7);
    public static final DeferredItem<ArmorItem> BRONZE_PLATELEGS = armor("bronze_platelegs", BRONZE, ArmorItem.Type.LEGGINGS, 7);

    public static final DeferredItem<ArmorItem> IRON_FULL_HELM = armor("iron_full_helm", IRON, ArmorItem.Type.HELMET, 15);
    public static final DeferredItem<ArmorItem> IRON_PLATEBODY = armor("iron_platebody", IRON, ArmorItem.Type.CHESTPLATE, 15);
    public static final DeferredItem<ArmorItem> IRON_PLATELEGS = armor("iron_platelegs", IRON, ArmorItem.Type.LEGGINGS, 15);

    public static final DeferredItem<ArmorItem> STEEL_FULL_HELM = armor("steel_full_helm", STEEL, ArmorItem.Type.HELMET, 18);
    public static final DeferredItem<ArmorItem> STEEL_PLATEBODY = armor("steel_platebody", STEEL, ArmorItem.Type.CHESTPLATE, 18);
    public static final DeferredItem<ArmorItem> STEEL_PLATELEGS = armor("steel_platelegs", STEEL, ArmorItem.Type.LEGGINGS, 18);

    public static final DeferredItem<ArmorItem> MITHRIL_FULL_HELM = armor("mithril_full_helm", MITHRIL, ArmorItem.Type.HELMET, 22);
    public static final DeferredItem<ArmorItem> MITHRIL_PLATEBODY = armor("mithril_platebody", MITHRIL, ArmorItem.Type.CHESTPLATE, 22);
    public static final DeferredItem<ArmorItem> MITHRIL_PLATELEGS = armor("mithril_platelegs", MITHRIL, ArmorItem.Type.LEGGINGS, 22);

    public static final DeferredItem<ArmorItem> ADAMANT_FULL_HELM = armor("adamant_full_helm", ADAMANT, ArmorItem.Type.HELMET, 27);
    public static final DeferredItem<ArmorItem> ADAMANT_PLATEBODY = armor("adamant_platebody", ADAMANT, ArmorItem.Type.CHESTPLATE, 27);
    public static final DeferredItem<ArmorItem> ADAMANT_PLATELEGS = armor("adamant_platelegs", ADAMANT, ArmorItem.Type.LEGGINGS, 27);

    public static final DeferredItem<ArmorItem> RUNE_FULL_HELM = armor("rune_full_helm", RUNE, ArmorItem.Type.HELMET, 32);
    public static final DeferredItem<ArmorItem> RUNE_PLATEBODY = armor("rune_platebody", RUNE, ArmorItem.Type.CHESTPLATE, 32);
    public static final DeferredItem<ArmorItem> RUNE_PLATELEGS = armor("rune_platelegs", RUNE, ArmorItem.Type.LEGGINGS, 32);

    public static final DeferredItem<ArmorItem> BRONZE_FULL_HELM_G = armor("bronze_full_helm_g", BRONZE_G, ArmorItem.Type.HELMET, 7);
    public static final DeferredItem<ArmorItem> BRONZE_PLATEBODY_G = armor("bronze_platebody_g", BRONZE_G, ArmorItem.Type.CHESTPLATE, 7);
    public static final DeferredItem<ArmorItem> BRONZE_PLATELEGS_G = armor("bronze_platelegs_g", BRONZE_G, ArmorItem.Type.LEGGINGS, 7);

    public static final DeferredItem<ArmorItem> IRON_FULL_HELM_G = armor("iron_full_helm_g", IRON_G, ArmorItem.Type.HELMET, 15);
    public static final DeferredItem<ArmorItem> IRON_PLATEBODY_G = armor("iron_platebody_g", IRON_G, ArmorItem.Type.CHESTPLATE, 15);
    public static final DeferredItem<ArmorItem> IRON_PLATELEGS_G = armor("iron_platelegs_g", IRON_G, ArmorItem.Type.LEGGINGS, 15);

    public static final DeferredItem<ArmorItem> STEEL_FULL_HELM_G = armor("steel_full_helm_g", STEEL_G, ArmorItem.Type.HELMET, 18);
    public static final DeferredItem<ArmorItem> STEEL_PLATEBODY_G = armor("steel_platebody_g", STEEL_G, ArmorItem.Type.CHESTPLATE, 18);
    public static final DeferredItem<ArmorItem> STEEL_PLATELEGS_G = armor("steel_platelegs_g", STEEL_G, ArmorItem.Type.LEGGINGS, 18);

    public static final DeferredItem<ArmorItem> BLACK_FULL_HELM_G = armor("black_full_helm_g", BLACK_G, ArmorItem.Type.HELMET, 18);
    public static final DeferredItem<ArmorItem> BLACK_PLATEBODY_G = armor("black_platebody_g", BLACK_G, ArmorItem.Type.CHESTPLATE, 18);
    public static final DeferredItem<ArmorItem> BLACK_PLATELEGS_G = armor("black_platelegs_g", BLACK_G, ArmorItem.Type.LEGGINGS, 18);

    public static final DeferredItem<ArmorItem> MITHRIL_FULL_HELM_G = armor("mithril_full_helm_g", MITHRIL_G, ArmorItem.Type.HELMET, 22);
    public static final DeferredItem<ArmorItem> MITHRIL_PLATEBODY_G = armor("mithril_platebody_g", MITHRIL_G, ArmorItem.Type.CHESTPLATE, 22);
    public static final DeferredItem<ArmorItem> MITHRIL_PLATELEGS_G = armor("mithril_platelegs_g", MITHRIL_G, ArmorItem.Type.LEGGINGS, 22);

    public static final DeferredItem<ArmorItem> ADAMANT_FULL_HELM_G = armor("adamant_full_helm_g", ADAMANT_G, ArmorItem.Type.HELMET, 27);
    public static final DeferredItem<ArmorItem> ADAMANT_PLATEBODY_G = armor("adamant_platebody_g", ADAMANT_G, ArmorItem.Type.CHESTPLATE, 27);
    public static final DeferredItem<ArmorItem> ADAMANT_PLATELEGS_G = armor("adamant_platelegs_g", ADAMANT_G, ArmorItem.Type.LEGGINGS, 27);

    public static final DeferredItem<ArmorItem> RUNE_FULL_HELM_G = armor("rune_full_helm_g", RUNE_G, ArmorItem.Type.HELMET, 32);
    public static final DeferredItem<ArmorItem> RUNE_PLATEBODY_G = armor("rune_platebody_g", RUNE_G, ArmorItem.Type.CHESTPLATE, 32);
    public static final DeferredItem<ArmorItem> RUNE_PLATELEGS_G = armor("rune_platelegs_g", RUNE_G, ArmorItem.Type.LEGGINGS, 32);

    /**
     * Only static members exist, so no instances are made.
     */
    private SmithingArmorItems() {
    }

    /**
     * Attaching both registers is what makes the queued suppliers run during registry events;
     * without this call the static holders exist but stay unbound.
     */
    public static void register(IEventBus modBus) {
        MATERIALS.register(modBus);
        ITEMS.register(modBus);
    }

    public static void addCreativeEntries(BuildCreativeModeTabContentsEvent event) {
        // Only the vanilla combat tab and the mod's test armor tab receive entries; events for any
        // other tab pass through untouched.
        if (event.getTabKey() == CreativeModeTabs.COMBAT || event.getTabKey() == ModCreativeTabs.OSRS_TEST_ARMOR.getKey()) {
            // The event is used as the tab output it implements, and each DeferredItem is passed
            // as the item to add, so all plain and _g pieces appear in ARMOR's order.
            ARMOR.forEach(((CreativeModeTab.Output) event)::accept);
        }
    }

    /**
     * Queues a lazily built ArmorMaterial under the given id and returns its holder at once; the
     * material itself is constructed only when the registry event runs the supplier.
     */
    private static DeferredHolder<ArmorMaterial, ArmorMaterial> material(
            String id,
            int helmetDefense,
            int chestplateDefense,
            int leggingsDefense,
            int bodyDefense,
            int enchantability,
            Holder<SoundEvent> equipSound,
            Supplier<Ingredient> repairIngredient
    ) {
        // Toughness and knockback resistance come from the id prefix: ids starting with rune,
        // including rune_g, get 2.0 toughness and 0.08 knockback resistance, adamant and adamant_g
        // get 1.0 toughness and none, and every other tier gets zero of both. The single texture
        // layer points at anotherscape:<id>, so renaming an id also moves the texture the material
        // expects.
        return MATERIALS.register(id, () -> new ArmorMaterial(
                defense(helmetDefense, chestplateDefense, leggingsDefense, bodyDefense),
                enchantability,
                equipSound,
                repairIngredient,
                List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("anotherscape", id))),
                id.startsWith("rune") ? 2.0F : id.startsWith("adamant") ? 1.0F : 0.0F,
                id.startsWith("rune") ? 0.08F : 0.0F
        ));
    }

    /**
     * Queues an ArmorItem bound to the given material holder and records the returned item in
     * ARMOR so the creative tab code can list it.
     */
    private static DeferredItem<ArmorItem> armor(
            String id,
            DeferredHolder<ArmorMaterial, ArmorMaterial> material,
            ArmorItem.Type type,
            int durabilityMultiplier
    ) {
        // Durability is the vanilla per-slot base scaled by the multiplier; for example a helmet
        // base of 11 times bronze's 7 gives 77 uses, and an iron chestplate is 16 times 15, giving
        // 240.
        DeferredItem<ArmorItem> item = ITEMS.register(id, () -> new ArmorItem(
                material,
                type,
                new Item.Properties().durability(type.getDurability(durabilityMultiplier))
        ));
        // Adding here rather than inside the supplier means the list is complete as soon as the
        // class is initialized, before any registry event has run.
        ARMOR.add(item);
        return item;
    }

    /**
     * Builds the per-slot defense map an ArmorMaterial needs, filling all five slots: boots are
     * always 0 because no boots exist, and the body slot takes the fourth value, so rune gives
     * helmet 4, chestplate 9, leggings 7, boots 0, body 17.
     */
    private static EnumMap<ArmorItem.Type, Integer> defense(int helmet, int chestplate, int leggings, int body) {
        EnumMap<ArmorItem.Type, Integer> values = new EnumMap<>(ArmorItem.Type.class);
        values.put(ArmorItem.Type.HELMET, helmet);
        values.put(ArmorItem.Type.CHESTPLATE, chestplate);
        values.put(ArmorItem.Type.LEGGINGS, leggings);
        values.put(ArmorItem.Type.BOOTS, 0);
        values.put(ArmorItem.Type.BODY, body);
        return values;
    }
}
