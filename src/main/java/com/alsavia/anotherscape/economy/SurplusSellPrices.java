/*
 * Prices items for the sell tray and decides which stacks need a separate confirmation. unitPrice
 * handles fixed cases first: task items are worth nothing, coins their face value, and listed
 * ancient artefacts fixed sums with no alchemy cap. Other items sell for 5% of their shop price,
 * with a floor of 1, or else for a fallback estimate from price. The result is then capped one
 * coin below any known high-alchemy value. Fallback estimates and alchemy values are memoised per
 * Item in static maps, so stack-specific data never changes them after the first lookup.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.item.CoinItem;
import com.alsavia.anotherscape.item.PohFurnitureItem;
import com.alsavia.anotherscape.item.PortTaskItem;
import com.alsavia.anotherscape.item.WeaponRarityTier;
import com.alsavia.anotherscape.magic.HighAlchemyValues;
import com.alsavia.anotherscape.poh.PohFurnitureCatalog;
import com.alsavia.anotherscape.skill.SkillCapeCatalog;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/** Coin values offered for items deposited in the sell tray. */
public final class SurplusSellPrices {
    /**
     * Filled lazily through computeIfAbsent and keyed by Item, not by stack.
     */
    private static final Map<Item, Long> PRICES = new HashMap<>();
    private static final Map<Item, Long> ALCHEMY_VALUES = new HashMap<>();
    private static final Map<String, Long> VANILLA_MATERIALS = Map.of(
            "copper", 1L, "iron", 2L, "gold", 5L, "diamond", 60L, "emerald", 25L,
            "netherite", 300L, "lapis", 1L, "redstone", 1L);
    private static final Map<String, Long> ANCIENT_ARTEFACT_PRICES = Map.of(
            "ancient_emblem", 500_000L, "ancient_totem", 1_000_000L,
            "ancient_statuette", 2_000_000L, "ancient_crystal", 250_000L,
            "ancient_medallion", 4_000_000L, "ancient_effigy", 8_000_000L,
            "ancient_relic", 16_000_000L);

    private SurplusSellPrices() {}

    public static long unitPrice(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        if (stack.getItem() instanceof PortTaskItem) return 0;
        if (stack.getItem() instanceof CoinItem coin) return coin.value();
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if ("anotherscape".equals(itemId.getNamespace())) {
            Long artefactPrice = ANCIENT_ARTEFACT_PRICES.get(itemId.getPath());
            if (artefactPrice != null) return artefactPrice;
        }
        // Items with a shop price sell for 5% of it; others use a cached fallback estimate.
        // A known high-alchemy value caps the price one coin below it.
        long shopPrice = shopPrice(stack);
        // A shop price of 300 gives 15; a shop price of 10 gives 0, raised to the floor of 1.
        long price = shopPrice > 0 ? Math.max(1L, shopPrice / 20L) : PRICES.computeIfAbsent(stack.getItem(), SurplusSellPrices::price);
        long alchemy = alchemyValue(stack.getItem());
        // A price of 15 with alchemy value 12 becomes 11; an alchemy value of 1 yields 0, which
        // the tray treats as unsellable.
        return alchemy > 0 ? Math.min(price, alchemy - 1L) : price;
    }

    /**
     * Furniture uses its catalogue price, skill capes and the max cape a fixed 99,000, and
     * anything else the regular shop buy price.
     */
    public static long shopPrice(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        PohFurnitureCatalog.Entry furnishing = PohFurnitureItem.entry(stack);
        if (furnishing != null) return furnishing.price();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if ("anotherscape".equals(id.getNamespace())) {
            if (SkillCapeCatalog.isSkillCapeItem(id.getPath())) return 99_000L;
            if (id.getPath().equals("max_cape")) return 99_000L;
        }
        // Everything else uses the regular shop buy price.
        return OsrsShopTrading.baseBuyPrice(stack);
    }

    /** @return true for unstackable, damageable, enchanted, renamed, rare, weapon/armour or high-value stacks. */
    public static boolean needsConfirmation(ItemStack stack) {
        if (stack.isEmpty()) return false;
        WeaponRarityTier tier = WeaponRarityTier.forStack(stack);
        long price = unitPrice(stack);
        // Any one condition is enough. The price tests catch a unit price of 100 or more, or a
        // stack worth 1,000 or more, such as 64 items at 16 coins (1,024).
        return stack.getMaxStackSize() == 1
                || stack.isDamageableItem()
                || stack.isEnchanted()
                || stack.has(DataComponents.CUSTOM_NAME)
                || stack.getRarity() != Rarity.COMMON
                || (tier != null && tier != WeaponRarityTier.COMMON)
                || WeaponRarityTier.isWeaponOrArmorItem(stack)
                || price >= 100L
                || price * stack.getCount() >= 1_000L;
    }

    /**
     * Only reached when the item has no shop price. A known alchemy value gives a twentieth of it,
     * so 300 becomes 15; otherwise the larger of a material price and a rarity price is used.
     */
    private static long price(Item item) {
        ItemStack template = new ItemStack(item);
        long alchemy = alchemyValue(item);
        if (alchemy > 0) return Math.max(1L, alchemy / 20L);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // Items outside the minecraft namespace start from a material price of 1.
        long materialPrice = id.getNamespace().equals("minecraft") ? vanillaPrice(id.getPath()) : 1L;

        WeaponRarityTier tier = WeaponRarityTier.forStack(template);
        // The item's own rarity tier wins; without one, the vanilla rarity is mapped onto the same
        // tiers.
        long rarityPrice = switch (tier != null ? tier : fromVanilla(template.getRarity())) {
            case COMMON -> 1L;
            case UNCOMMON -> 5L;
            case RARE -> 25L;
            case EPIC -> 100L;
            case LEGENDARY -> 250L;
            case EXOTIC -> 500L;
        };
        return Math.max(materialPrice, rarityPrice);
    }

    private static long alchemyValue(Item item) {
        return ALCHEMY_VALUES.computeIfAbsent(item, key -> HighAlchemyValues.value(new ItemStack(key)));
    }

    private static WeaponRarityTier fromVanilla(Rarity rarity) {
        return switch (rarity) { case COMMON -> WeaponRarityTier.COMMON; case UNCOMMON -> WeaponRarityTier.UNCOMMON; case RARE -> WeaponRarityTier.RARE; case EPIC -> WeaponRarityTier.EPIC; };
    }

    /**
     * Splits a path into material and shape: "golden_sword" is renamed "gold_sword" and gives 5 ×
     * 2 = 10, "iron_block" gives 18, and "diamond_chestplate" gives 480.
     */
    private static long vanillaPrice(String path) {
        if (path.equals("ancient_debris")) return 75L;
        if (path.equals("netherite_scrap")) return 75L;
        if (path.startsWith("golden_")) path = "gold_" + path.substring("golden_".length());
        for (Map.Entry<String, Long> material : VANILLA_MATERIALS.entrySet()) {
            String prefix = material.getKey() + "_";
            // A bare material name such as "emerald" returns its base value.
            if (path.equals(material.getKey())) return material.getValue();
            if (!path.startsWith(prefix)) continue;
            String shape = path.substring(prefix.length());
            if (shape.equals("block")) return material.getValue() * 9L;
            if (shape.equals("ingot")) return material.getValue();
            // Netherite gear is a flat 400 and other netherite shapes are 1, while netherite
            // blocks and ingots are handled above.
            if (material.getKey().equals("netherite")) return switch (shape) {
                case "sword", "axe", "pickaxe", "shovel", "hoe", "helmet", "chestplate", "leggings", "boots" -> 400L;
                default -> 1L;
            };
            int materials = switch (shape) {
                case "sword", "hoe" -> 2;
                case "axe", "pickaxe" -> 3;
                case "shovel" -> 1; case "helmet" -> 5; case "chestplate" -> 8;
                case "leggings" -> 7; case "boots" -> 4; default -> 0;
            };
            if (materials > 0) return material.getValue() * materials;
        }
        // Paths with no known material or shape are worth 1.
        return 1L;
    }
}
