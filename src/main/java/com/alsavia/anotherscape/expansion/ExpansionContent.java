/*
 * Registers the expansion's items in the anotherscape namespace through one deferred register and
 * records each one in ALL by id. The static block performs all registrations when the class
 * initializes. It uses small helpers that pick the item class and properties by kind: swords,
 * storage containers, stackable utility items, display rewards, dyed leather armor and void armor.
 * register attaches the deferred entries to the given bus. It also adds a listener that puts every
 * item from ALL into the Tools and Utilities creative tab, in registration order.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.item.PortableStorageItem;
import com.alsavia.anotherscape.item.PortableStorageType;
import com.alsavia.anotherscape.item.WeaponRarityTier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ExpansionContent {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("anotherscape");
    /**
     * LinkedHashMap keeps insertion order, and this is the order in which the items appear in the
     * creative tab.
     */
    public static final Map<String, DeferredItem<? extends Item>> ALL = new LinkedHashMap<>();

    static {
        // sword subtracts 3 from the damage figure before passing it to createAttributes. The
        // speed is a modifier on the base attack speed of 4; for example, -2.4 gives 1.6 attacks
        // per second.
        sword("colossal_blade", 11, -3.3F);
        sword("brine_sabre", 6, -2.4F);
        sword("leaf_bladed_sword", 7, -2.4F);
        sword("leaf_bladed_spear", 6, -2.7F);
        sword("leaf_bladed_battleaxe", 10, -3.1F);
        sword("gilded_scimitar", 6, -2.4F);
        sword("3rd_age_longsword", 9, -2.6F);
        add("3rd_age_bow", () -> new BowItem(new Item.Properties().durability(1500).rarity(Rarity.EPIC)));
        // Each skill gets a <skill>_tome, for example mining_tome, built with a false flag.
        // bonus_xp_star uses "selected" with a true flag.
        for (String skill : new String[]{"smithing", "mining", "construction", "agility", "combat"}) {
            add(skill + "_tome", () -> new TrainingRewardItem(skill, false));
        }
        add("bonus_xp_star", () -> new TrainingRewardItem("selected", true));
        add("gem_bag", () -> new PortableStorageItem(PortableStorageType.GEM_BAG, new Item.Properties().stacksTo(1)));
        add("log_basket",
                () -> new PortableStorageItem(PortableStorageType.LOG_BASKET, new Item.Properties().stacksTo(1)));
        add("plank_sack",
                () -> new PortableStorageItem(PortableStorageType.PLANK_SACK, new Item.Properties().stacksTo(1)));
        // The crystal pickaxe and axe are real tool classes, while crystal_harpoon in the next
        // loop is a plain utility item with a stack size of 1.
        add("crystal_pickaxe", () -> new CrystalToolItem.Pick());
        add("crystal_axe", () -> new CrystalToolItem.Axe());
        for (String id : new String[]{"crystal_harpoon", "wieldable_hammer", "archaeologists_brush", "salvage_magnet",
                "celestial_ring", "hallowed_lantern", "hallowed_grapple", "ring_of_endurance", "shoulder_parrot"}) {
            utility(id, 1);
        }
        // These stack to 64. Of them, only crystal_tool_seed takes its base properties from
        // WeaponRarityTier inside utility.
        for (String id : new String[]{"crystal_tool_seed", "uncleaned_relic", "gem_pack", "pest_supply_pack",
                "starlight_pickaxe_kit", "dragon_sword_ornament_kit", "rune_scimitar_ornament_kit", "mimic_casket"}) {
            utility(id, 64);
        }
        for (String id : ExpansionRules.RELICS) {
            utility(id, 64);
        }
        for (String id : new String[]{"mahogany_trophy", "treasure_display", "miniature_castle", "ornamental_globe"}) {
            add(id, () -> new DisplayRewardItem());
        }
        outfit("smiths_cap", "smiths_tunic", "smiths_trousers", "smiths_boots");
        outfit("carpenters_helmet", "carpenters_shirt", "carpenters_trousers", "carpenters_boots");
        // Ids starting with void_ are routed to VoidArmorItem by armor, so they get no dye colour.
        armor("void_melee_helm", ArmorItem.Type.HELMET);
        armor("void_knight_top", ArmorItem.Type.CHESTPLATE);
        armor("void_knight_robe", ArmorItem.Type.LEGGINGS);
        armor("void_ranger_helm", ArmorItem.Type.HELMET);
        armor("void_mage_helm", ArmorItem.Type.HELMET);
        // The gloves are registered as a utility item, not as armor.
        utility("void_knight_gloves", 1);
        for (String id : new String[]{"mole_slippers", "wizard_boots", "holy_sandals"}) {
            armor(id, ArmorItem.Type.BOOTS);
        }
        for (String id : new String[]{"jester_hat", "explorers_hat"}) {
            armor(id, ArmorItem.Type.HELMET);
        }
        for (String god : new String[]{"saradomin", "guthix", "zamorak"}) {
            armor(god + "_vestment_top", ArmorItem.Type.CHESTPLATE);
            armor(god + "_vestment_legs", ArmorItem.Type.LEGGINGS);
        }
    }

    private ExpansionContent() {}

    private static void add(String id, Supplier<? extends Item> item) {
        ALL.put(id, ITEMS.register(id, item));
    }

    private static void utility(String id, int size) {
        // The supplier runs later, at registry time. Only crystal_tool_seed starts from
        // WeaponRarityTier properties, and the stack size is applied after either branch.
        add(id, () -> new ExpansionUtilityItem((id.equals("crystal_tool_seed")
                ? WeaponRarityTier.properties(id) : new Item.Properties()).stacksTo(size)));
    }

    private static void sword(String id, int damage, float speed) {
        // Every sword uses the diamond tier with a fixed durability of 900, whatever its damage.
        add(id, () -> new SwordItem(Tiers.DIAMOND, new Item.Properties().durability(900)
                .attributes(SwordItem.createAttributes(Tiers.DIAMOND, damage - 3, speed))));
    }

    private static void armor(String id, ArmorItem.Type type) {
        if (id.startsWith("void_")) {
            add(id, () -> new VoidArmorItem(id, type));
            return;
        }
        // The first prefix or exact id that matches picks the colour. Ids that match nothing, such
        // as jester_hat and explorers_hat, get 0x9577A5.
        int color = id.startsWith("smiths_") ? 0x7B5941
                : id.startsWith("carpenters_") ? 0xB99A68
                : id.startsWith("void_") ? 0x303038
                : id.startsWith("saradomin_") ? 0xF1ECDF
                : id.startsWith("guthix_") ? 0x5B8653
                : id.startsWith("zamorak_") ? 0xA73735
                : id.equals("wizard_boots") ? 0x456CBC
                : id.equals("holy_sandals") ? 0xD2B589
                : id.equals("mole_slippers") ? 0x9B8175 : 0x9577A5;
        // Every dyed piece uses the leather material. getDurability(18) scales the slot's base
        // durability; a helmet, for example, gets 11 × 18 = 198. The false flag hides the colour
        // line in the tooltip.
        add(id, () -> new ArmorItem(ArmorMaterials.LEATHER, type, new Item.Properties()
                .durability(type.getDurability(18))
                .component(DataComponents.DYED_COLOR,
                        new DyedItemColor(color, false))));
    }

    /**
     * The four ids map in order to helmet, chestplate, leggings and boots.
     */
    private static void outfit(String head, String top, String legs, String boots) {
        armor(head, ArmorItem.Type.HELMET);
        armor(top, ArmorItem.Type.CHESTPLATE);
        armor(legs, ArmorItem.Type.LEGGINGS);
        armor(boots, ArmorItem.Type.BOOTS);
    }

    /**
     * ALL is already filled at this point, because the static block runs when the class is first
     * used. The bus must be the one DeferredRegister listens on for registry events.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        bus.addListener(ExpansionContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Other tabs are left unchanged.
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            ALL.values().forEach(event::accept);
        }
    }
}
