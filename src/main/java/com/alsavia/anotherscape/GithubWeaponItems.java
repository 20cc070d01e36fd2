/*
 * Registers the mod's combat items in one deferred item register and lists every one of them on
 * the vanilla Combat creative tab. The static block calls register(id, factory) once per item.
 * That helper wraps each factory so that, while NeoForge runs it, REGISTERING_ID holds the item
 * id. The sword, axe, pickaxe, magic and shield helpers read that id and pass it to
 * WeaponRarityTier for per-id damage, speed and durability balancing. Each holder is also appended
 * to COMBAT_ITEMS, which addCreativeEntries reads when the Combat tab is built.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.item.AcbSpecCrossbowItem;
import com.alsavia.anotherscape.item.BlowpipeItem;
import com.alsavia.anotherscape.item.ChargedMagicWeaponItem;
import com.alsavia.anotherscape.item.DefenderItem;
import com.alsavia.anotherscape.item.DurabilityTier;
import com.alsavia.anotherscape.item.KingsBarrageCrossbowItem;
import com.alsavia.anotherscape.item.MagicSpell;
import com.alsavia.anotherscape.item.MagicWeaponItem;
import com.alsavia.anotherscape.item.OffhandShieldItem;
import com.alsavia.anotherscape.item.ShadowMagicWeaponItem;
import com.alsavia.anotherscape.item.WeaponRarityTier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Combat items (melee weapons, tools, shields, defenders, bows, crossbows, blowpipes and magic weapons),
 * all listed on the vanilla Combat creative tab.
 */
public final class GithubWeaponItems {

    /**
     * Single register under the "anotherscape" namespace. The static block only queues factories
     * here; the items are created once the register is attached to the mod event bus.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("anotherscape");

    /** Items shown on the vanilla Combat creative tab. */
    private static final List<DeferredItem<? extends Item>> COMBAT_ITEMS = new ArrayList<>();
    /** Id of the item whose factory is currently running, so helpers can apply per-id balancing. */
    private static final ThreadLocal<String> REGISTERING_ID = new ThreadLocal<>();

    private GithubWeaponItems() {
    }

    /**
     * Calling this static method first runs the class's static initializer, so every register call
     * in the static block has queued its entry before ITEMS is attached to the bus.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }

    public static void addCreativeEntries(BuildCreativeModeTabContentsEvent event) {
        // Other tabs are ignored. Items appear in the order of the register calls in the static
        // block, because COMBAT_ITEMS is filled in that order.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            for (DeferredItem<? extends Item> item : COMBAT_ITEMS) {
                // item.get() resolves the deferred holder to the registered instance.
                event.accept(item.get());
            }
        }
    }

    /**
     * The helper methods below take no id parameter, so this wrapper hands the id to them through
     * REGISTERING_ID. It does so only for the duration of factory.get(). The holder is added to
     * COMBAT_ITEMS at declaration time, not when the item is built, so every id registered through
     * here ends up on the Combat tab.
     */
    private static <T extends Item> DeferredItem<T> register(String id, Supplier<T> factory) {
        DeferredItem<T> item = ITEMS.register(
                id,
                () -> {
                    // Set before the factory runs so that nested calls to durabilityTier,
                    // durableProperties and the WeaponRarityTier balancers all see the same id.
                    REGISTERING_ID.set(id);
                    try {
                        return factory.get();
                    } finally {
                        // Removed in finally, even if construction throws. A later factory or any
                        // call outside registration then sees null instead of a stale id, and null
                        // takes the unbalanced fallback in the helpers below.
                        REGISTERING_ID.remove();
                    }
                });
        COMBAT_ITEMS.add(item);
        return item;
    }

    // --------------------------------------------------------------------------------------------
    // Item factories
    // --------------------------------------------------------------------------------------------

    private static SwordItem sword(int damageBonus, float attackSpeed, int durability) {
        // Swords balance damage and speed with the "sword" category before building attributes.
        // For example, abyssal_whip calls sword(10, -2.4f, 550), so WeaponRarityTier receives
        // ("abyssal_whip", "sword", 10) and ("abyssal_whip", "sword", -2.4f).
        String id = REGISTERING_ID.get();
        // Swords always start from Tiers.WOOD regardless of id. Only the use count passed to
        // DurabilityTier.withUses comes from the per-id balanced durability.
        Tier tier = durabilityTier(Tiers.WOOD, durability);
        int balancedDamage = WeaponRarityTier.balancedDamageBonus(id, "sword", damageBonus);
        float balancedSpeed = WeaponRarityTier.balancedAttackSpeed(id, "sword", attackSpeed);
        // The same raw durability feeds both the tier and durableProperties, and each balances it
        // separately by id.
        return new SwordItem(tier, durableProperties(durability).attributes(SwordItem.createAttributes(tier, balancedDamage, balancedSpeed)));
    }

    /**
     * Magic weapons pass damageBonus and attackSpeed to the item unchanged. Only durability goes
     * through per-id balancing, via durabilityTier and durableProperties. The same holds for
     * chargedMagic and shadowMagic below.
     */
    private static MagicWeaponItem magic(MagicSpell spell, int damageBonus, float attackSpeed, int durability) {
        return new MagicWeaponItem(spell, durabilityTier(Tiers.WOOD, durability), damageBonus, attackSpeed, durableProperties(durability));
    }

    private static ChargedMagicWeaponItem chargedMagic(MagicSpell spell, int damageBonus, float attackSpeed, int durability) {
        return new ChargedMagicWeaponItem(spell, durabilityTier(Tiers.WOOD, durability), damageBonus, attackSpeed, durableProperties(durability));
    }

    private static ShadowMagicWeaponItem shadowMagic(MagicSpell spell, int damageBonus, float attackSpeed, int durability) {
        return new ShadowMagicWeaponItem(spell, durabilityTier(Tiers.WOOD, durability), damageBonus, attackSpeed, durableProperties(durability));
    }

    private static AxeItem axe(float damageBonus, float attackSpeed, int durability) {
        // Axes differ from swords in two ways: the base tier comes from the id prefix via
        // toolTierFor, and damage and speed are balanced under the "axe" category. For example,
        // bronze_axe starts from Tiers.STONE, while dragon_axe starts from Tiers.NETHERITE.
        String id = REGISTERING_ID.get();
        Tier tier = durabilityTier(toolTierFor(id), durability);
        float balancedDamage = WeaponRarityTier.balancedDamageBonus(id, "axe", damageBonus);
        float balancedSpeed = WeaponRarityTier.balancedAttackSpeed(id, "axe", attackSpeed);
        return new AxeItem(tier, durableProperties(durability).attributes(DiggerItem.createAttributes(tier, balancedDamage, balancedSpeed)));
    }

    private static PickaxeItem pickaxe(float damageBonus, float attackSpeed, int durability) {
        // Same flow as axe, with the "pickaxe" category and DiggerItem attributes.
        String id = REGISTERING_ID.get();
        Tier tier = durabilityTier(toolTierFor(id), durability);
        float balancedDamage = WeaponRarityTier.balancedDamageBonus(id, "pickaxe", damageBonus);
        float balancedSpeed = WeaponRarityTier.balancedAttackSpeed(id, "pickaxe", attackSpeed);
        Item.Properties properties = durableProperties(durability)
                .attributes(DiggerItem.createAttributes(tier, balancedDamage, balancedSpeed));
        // Only this exact id gets the enchantment glint forced on, through the
        // ENCHANTMENT_GLINT_OVERRIDE component.
        if ("3rd_age_pickaxe".equals(id)) {
            properties.component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        return new PickaxeItem(tier, properties);
    }

    /**
     * Prefixes are tested top to bottom and the first match wins. A null id, which happens when
     * this is called outside a register factory, becomes "" and falls through to the DIAMOND
     * default. Some traces: "rune_axe" returns NETHERITE, "zombie_axe" returns IRON, and
     * "emberlight" matches its own prefix without an underscore, giving DIAMOND. Any unmatched
     * prefix also gets DIAMOND.
     */
    private static Tier toolTierFor(String rawId) {
        String id = rawId == null ? "" : rawId;
        if (id.startsWith("bronze_")) {
            return Tiers.STONE;
        }
        if (id.startsWith("red_diamond_") || id.startsWith("3rd_age_") || id.startsWith("dragon_")
                || id.startsWith("rune_") || id.startsWith("soulreaper_")) {
            return Tiers.NETHERITE;
        }
        if (id.startsWith("adamant_") || id.startsWith("emberlight")) {
            return Tiers.DIAMOND;
        }
        if (id.startsWith("mithril_") || id.startsWith("iron_") || id.startsWith("steel_")
                || id.startsWith("barronite_") || id.startsWith("zombie_")) {
            return Tiers.IRON;
        }
        return Tiers.DIAMOND;
    }

    /**
     * Shields, defenders, bows, crossbows and blowpipes take no tier or attribute values. Their
     * only per-id balancing is the durability applied in durableProperties.
     */
    private static ShieldItem shield(int durability) {
        return new OffhandShieldItem(durableProperties(durability));
    }

    private static DefenderItem defender(String descriptionKey, int durability) {
        // The description key is passed through to DefenderItem. Each defender in the static block
        // uses an item.anotherscape.<id>.description key.
        return new DefenderItem(descriptionKey, durableProperties(durability));
    }

    private static BowItem bow(int durability) {
        return new BowItem(durableProperties(durability));
    }

    private static CrossbowItem crossbow(int durability) {
        return new CrossbowItem(durableProperties(durability));
    }

    private static CrossbowItem kingsBarrageCrossbow(int durability) {
        return new KingsBarrageCrossbowItem(durableProperties(durability));
    }

    private static CrossbowItem acbSpecCrossbow(int durability) {
        return new AcbSpecCrossbowItem(durableProperties(durability));
    }

    private static BlowpipeItem blowpipe(int durability, int rangeBlocks) {
        // The range in blocks is passed to BlowpipeItem unchanged. For example, blazing_blowpipe
        // uses 6 and drygore_blowpipe uses 8.
        return new BlowpipeItem(rangeBlocks, durableProperties(durability));
    }

    @SuppressWarnings("unused")
    private static Item basic(int durability) {
        return new Item(durableProperties(durability));
    }

    // --------------------------------------------------------------------------------------------
    // Item registry
    // --------------------------------------------------------------------------------------------

    static {
        // Each call only queues a lambda; it runs later, inside register's wrapper, when NeoForge
        // fires registration. The argument order is damage bonus, attack speed, then durability
        // for melee and tools, and spell first for magic. The ids here also drive toolTierFor, so
        // renaming an axe or pickaxe can change its base tier.
        register("3rd_age_axe", () -> axe(11f, -2.95f, 2500));
        register("3rd_age_pickaxe", () -> pickaxe(5f, -2.8f, 2500));
        register("abyssal_bludgeon", () -> sword(12, -3.05f, 550));
        register("abyssal_dagger", () -> sword(10, -2.4f, 500));
        register("abyssal_dagger_normal", () -> sword(10, -2.4f, 500));
        register("abyssal_tentacle", () -> sword(11, -2.4f, 700));
        register("abyssal_whip", () -> sword(10, -2.4f, 550));
        register("adamant_2h_sword", () -> sword(11, -3.05f, 340));
        register("adamant_battleaxe", () -> axe(10f, -3.05f, 340));
        register("adamant_kiteshield", () -> shield(280));
        register("adamant_kiteshield_g", () -> shield(280));
        register("adamant_mace", () -> sword(8, -2.85f, 340));
        register("adamant_pickaxe", () -> pickaxe(4.5f, -2.8f, 340));
        register("adamant_scimitar", () -> sword(8, -2.4f, 340));
        register("adamant_sq_shield", () -> shield(280));
        register("ancient_godsword", () -> sword(15, -3.15f, 650));
        register("ancient_wyvern_shield", () -> shield(380));
        register("arcane_spirit_shield", () -> shield(300));
        // Built as an AcbSpecCrossbowItem, so it behaves as a crossbow even though the id says
        // bow. The same applies to zaryte_bow.
        register("armadyl_bow", () -> acbSpecCrossbow(550));
        register("avernic_defender", () -> defender("item.anotherscape.avernic_defender.description", 250));
        register("barronite_mace", () -> sword(11, -3.0f, 450));
        register("blazing_blowpipe", () -> blowpipe(300, 6));
        register("blessed_spirit_shield", () -> shield(280));
        register("black_kiteshield_g", () -> shield(260));
        register("black_scimitar", () -> sword(6, -2.4f, 350));
        register("bronze_axe", () -> axe(3f, -3.0f, 180));
        register("bronze_kiteshield_g", () -> shield(180));
        register("bronze_pickaxe", () -> pickaxe(1f, -2.8f, 180));
        register("bronze_scimitar", () -> sword(3, -2.4f, 180));
        register("bronze_sword", () -> sword(3, -2.4f, 180));
        register("bowfa", () -> bow(550));
        register("corrupted_shadow", () -> shadowMagic(MagicSpell.CORRUPTED_SHADOW, 15, -2.8f, 750));
        register("corrupted_tbow", () -> bow(650));
        register("devils_element", () -> shield(600));
        register("dinhs_blazing_bulwark", () -> shield(720));
        register("dinhs_bulwark", () -> shield(680));
        register("dragon_axe", () -> axe(10f, -3.0f, 2500));
        register("dragon_dagger", () -> sword(7, -2.4f, 400));
        register("dragon_dagger_normal", () -> sword(7, -2.4f, 400));
        register("dragon_defender", () -> defender("item.anotherscape.dragon_defender.description", 250));
        // Registered as a plain vanilla CrossbowItem.
        register("dragon_hunter_bow", () -> crossbow(500));
        register("dragon_hunter_lance", () -> sword(9, -3.0f, 500));
        register("dragon_hunter_wand", () -> magic(MagicSpell.DRAGON_HUNTER_WAND, 6, -2.4f, 500));
        register("dragon_kiteshield_g", () -> shield(400));
        register("dragon_mace", () -> sword(10, -2.9f, 430));
        register("dragon_pickaxe", () -> pickaxe(5f, -2.8f, 2500));
        register("dragon_scimitar", () -> sword(10, -2.4f, 460));
        register("dragon_sword", () -> sword(10, -2.5f, 480));
        register("dragon_warhammer", () -> sword(12, -3.15f, 450));
        register("drygore_blowpipe", () -> blowpipe(450, 8));
        register("elidinis_ward", () -> shield(350));
        register("elidinis_ward_f", () -> shield(320));
        register("elly_shield", () -> shield(300));
        register("elder_maul", () -> sword(16, -3.25f, 650));
        // Resolves to Tiers.DIAMOND through the "emberlight" prefix check in toolTierFor.
        register("emberlight", () -> axe(13f, -2.4f, 650));
        register("eye_of_ayak", () -> chargedMagic(MagicSpell.EYE_OF_AYAK, 8, -2.8f, 550));
        register("fang_of_the_hound", () -> sword(11, -1.8f, 650));
        register("guthix_kiteshield", () -> shield(360));
        register("holy_sanguinesti_staff", () -> magic(MagicSpell.HOLY_SANGUINESTI_STAFF, 7, -2.8f, 550));
        register("holy_scythe", () -> sword(14, -3.0f, 500));
        register("inquisitors_mace", () -> sword(13, -3.05f, 500));
        register("infernal_tecpatl", () -> sword(14, -2.9f, 700));
        register("iron_2h_sword", () -> sword(8, -3.05f, 220));
        register("iron_axe", () -> axe(4f, -3.0f, 250));
        register("iron_battleaxe", () -> axe(7f, -3.05f, 220));
        register("iron_kiteshield_g", () -> shield(220));
        register("iron_mace", () -> sword(5, -2.85f, 220));
        register("iron_pickaxe", () -> pickaxe(2f, -2.8f, 250));
        register("iron_scimitar", () -> sword(4, -2.4f, 250));
        register("iron_sq_shield", () -> shield(220));
        register("iron_sword", () -> sword(4, -2.4f, 250));
        // Uses the dedicated KingsBarrageCrossbowItem rather than a plain crossbow.
        register("kings_barrage", () -> kingsBarrageCrossbow(700));
        register("lithic_sceptre", () -> magic(MagicSpell.LITHIC_SCEPTRE, 9, -2.8f, 650));
        register("magic_shortbow", () -> bow(384));
        register("mithril_2h_sword", () -> sword(10, -3.05f, 300));
        register("mithril_axe", () -> axe(6f, -3.0f, 300));
        register("mithril_battleaxe", () -> axe(9f, -3.05f, 300));
        register("mithril_kiteshield_g", () -> shield(300));
        register("mithril_mace", () -> sword(7, -2.85f, 300));
        register("mithril_pickaxe", () -> pickaxe(4f, -2.8f, 300));
        register("mithril_scimitar", () -> sword(7, -2.4f, 300));
        register("mithril_sq_shield", () -> shield(300));
        register("natures_recurve", () -> bow(650));
        register("noxious_halberd", () -> sword(13, -3.05f, 600));
        register("osmumten_fang", () -> sword(12, -2.6f, 500));
        register("purging_staff", () -> magic(MagicSpell.PURGING_STAFF, 6, -2.8f, 420));
        register("red_diamond_axe", () -> axe(9f, -3.0f, 2500));
        register("red_diamond_pickaxe", () -> pickaxe(5f, -2.8f, 2500));
        register("red_diamond_sword", () -> sword(7, -2.4f, 2500));
        register("rune_2h_sword", () -> sword(12, -3.05f, 360));
        register("rune_axe", () -> axe(8f, -3.0f, 360));
        register("rune_defender", () -> defender("item.anotherscape.rune_defender.description", 250));
        register("rune_kiteshield", () -> shield(330));
        register("rune_kiteshield_g", () -> shield(350));
        register("rune_mace", () -> sword(9, -2.85f, 320));
        register("rune_pickaxe", () -> pickaxe(5f, -2.8f, 360));
        register("rune_scimitar", () -> sword(9, -2.4f, 340));
        register("rune_scimitar_guthix", () -> sword(9, -2.4f, 350));
        register("rune_scimitar_saradomin", () -> sword(9, -2.4f, 350));
        register("rune_scimitar_zamorak", () -> sword(9, -2.4f, 350));
        register("sanguinesti_staff", () -> magic(MagicSpell.SANGUINESTI_STAFF, 6, -2.8f, 500));
        register("saradomin_kiteshield", () -> shield(360));
        register("scorching_bow", () -> bow(500));
        register("scythe_of_vitur", () -> sword(11, -3.0f, 500));
        register("scythe_sanguine", () -> sword(15, -3.0f, 450));
        register("shadow", () -> shadowMagic(MagicSpell.SHADOW, 14, -2.8f, 700));
        register("shadowflame_quadrant", () -> magic(MagicSpell.SHADOWFLAME_QUADRANT, 10, -2.8f, 700));
        register("soulreaper_axe", () -> axe(11f, -3.0f, 500));
        register("spectral_spirit_shield", () -> shield(300));
        register("steel_axe", () -> axe(5f, -3.0f, 320));
        register("steel_kiteshield_g", () -> shield(250));
        register("steel_pickaxe", () -> pickaxe(3f, -2.8f, 320));
        register("steel_scimitar", () -> sword(5, -2.4f, 320));
        register("steel_sword", () -> sword(5, -2.4f, 320));
        register("spirit_shield", () -> shield(260));
        register("sunlight_shield", () -> shield(420));
        register("sunlight_spear", () -> sword(10, -2.7f, 460));
        register("the_dogsword", () -> sword(14, -2.9f, 650));
        register("thousand_dragon_ward", () -> shield(390));
        register("thunder_khopesh", () -> sword(12, -2.65f, 520));
        register("trident_of_the_seas", () -> magic(MagicSpell.TRIDENT_OF_THE_SEAS, 6, -2.75f, 420));
        register("trident_of_the_swamp", () -> magic(MagicSpell.TRIDENT_OF_THE_SWAMP, 7, -2.8f, 440));
        register("twinflame_staff", () -> magic(MagicSpell.TWINFLAME_STAFF, 7, -2.8f, 550));
        register("twisted_bow", () -> bow(500));
        register("venator_bow", () -> bow(650));
        register("voidwaker", () -> sword(14, -2.4f, 650));
        register("warped_sceptre", () -> magic(MagicSpell.WARPED_SCEPTRE, 7, -2.8f, 550));
        register("white_scimitar", () -> sword(6, -2.4f, 350));
        register("zamorak_kiteshield", () -> shield(430));
        register("zaryte_bow", () -> acbSpecCrossbow(550));
        register("zombie_axe", () -> axe(7f, -3.0f, 400));
    }

    /**
     * With an id, construction is delegated to WeaponRarityTier.durableProperties. Without one,
     * plain properties are built with durability clamped to at least 1. For example, durability 0
     * becomes 1, since vanilla item durability must be positive.
     */
    private static Item.Properties durableProperties(int durability) {
        String id = REGISTERING_ID.get();
        return id == null
                ? new Item.Properties().durability(Math.max(1, durability))
                : WeaponRarityTier.durableProperties(id, durability);
    }

    /**
     * Uses the same id/null split as durableProperties. The balanced or clamped use count is
     * combined with the given base tier through DurabilityTier.withUses, so a call with no id and
     * durability -5 yields a tier with 1 use.
     */
    private static Tier durabilityTier(Tier baseTier, int durability) {
        String id = REGISTERING_ID.get();
        int balanced = id == null ? Math.max(1, durability) : WeaponRarityTier.balancedCombatDurability(id, durability);
        return DurabilityTier.withUses(baseTier, balanced);
    }
}
