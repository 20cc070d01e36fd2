/*
 * Runs NPC shops as chest menus: an NPC is mapped to a Shop, the Shop to an ordered list of
 * offers, and each offer to one display slot whose index is also its index into the live stock
 * arrays. Offers come from RuneShopCatalog when it knows the shop and from the hard-coded switch
 * otherwise, and they are rebuilt in the same order on every lookup. Live counts are kept per
 * server in a shared map guarded by the class lock, and elapsed game time tops them up whenever
 * they are read. A purchase first reserves and prices units, then charges carried coins, hands the
 * units back if payment fails, and finally gives the items.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.world.osrs.TeleportTabletDestination;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.ItemLore;

/**
 * Chest-backed shop services for OSRS trader roles, including Aubury's live rune stock.
 */
public final class OsrsShopTrading {
    /**
     * Exact OSRS role names used by runtime trader matching.
     */
    public static final String VARROCK_GENERAL_STORE_ROLE = "Shop keeper";

    public static final String AUBURY_ROLE = "Aubury";
    public static final String GERRANT_ROLE = "Gerrant";
    public static final String ALECK_ROLE = "Aleck";
    public static final String GEM_TRADER_ROLE = "Gem trader";

    /**
     * Matched against the hub role or the visible name in shopFor; the entity path checked
     * alongside it there is treehouse_shopkeeper.
     */
    public static final String TREEHOUSE_SHOPKEEPER_ROLE = "Treehouse Shopkeeper";

    /**
     * Besides this role and the teleport_shopkeeper entity path, the
     * anotherscape.teleport_shopkeeper entity tag, checked first in shopFor(OsrsNpcEntity), also
     * selects the Teleport Shop.
     */
    public static final String TELEPORT_SHOPKEEPER_ROLE = "Teleport Shopkeeper";

    /**
     * Each title is the menu caption passed to open and a member of SHOP_TITLES; the Cam Torum
     * general store title is also the role string its NPC is matched by.
     */
    public static final String VARROCK_GENERAL_STORE_TITLE = "Varrock General Store";
    public static final String AUBURYS_RUNE_SHOP_TITLE = "Aubury's Rune Shop";
    public static final String GERRANTS_FISHY_BUSINESS_TITLE = "Gerrant's Fishy Business";
    public static final String ALECKS_HUNTER_EMPORIUM_TITLE = "Aleck's Hunter Emporium";
    public static final String GEM_TRADER_TITLE = "Gem Trader";
    public static final String TREEHOUSE_BARGAINS_TITLE = "Treehouse Bargains";
    public static final String TELEPORT_SHOP_TITLE = "Teleport Shop";
    public static final String CAM_TORUM_GENERAL_STORE_TITLE = "Cam Torum General Store";
    public static final String CAM_TORUM_BLACKSMITH_TITLE = "Cam Torum Blacksmith";
    public static final String CONARAS_JEWELS_TITLE = "Conara's Jewels";
    public static final String HUITOS_HERBAL_SUPPLIES_TITLE = "Huito's Herbal Supplies";
    public static final String LOST_PICKAXE_TITLE = "The Lost Pickaxe";
    public static final String TIZOROS_PICKAXES_TITLE = "Tizoro's Pickaxes";
    public static final String YARNIOS_BAKED_GOODS_TITLE = "Yarnio's Baked Goods";

    /**
     * Bounds on chest height that match the GENERIC_9x3 to GENERIC_9x6 types menuType can return;
     * any row count outside 3..6 would throw there.
     */
    private static final int MIN_SHOP_ROWS = 3;
    private static final int MAX_SHOP_ROWS = 6;
    private static final int SLOTS_PER_ROW = 9;
    /**
     * Game ticks per second, used to turn seconds and minutes into restock ticks and to turn ticks
     * back into seconds in restockLabel.
     */
    private static final int TICKS_PER_SECOND = 20;
    /**
     * Live stock per running server, created on first access; weak keys let an entry go once its
     * server object is unreferenced, so a new server instance starts with full stock. The map is
     * touched only in stock(), which holds the class lock.
     */
    private static final Map<MinecraftServer, EnumMap<Shop, ShopStock>> SERVER_STOCK =
            new WeakHashMap<>();
    /**
     * Fixed titles recognised by isShopTitle; rune catalogue titles are checked separately there.
     */
    private static final Set<String> SHOP_TITLES = Set.of(VARROCK_GENERAL_STORE_TITLE,
            AUBURYS_RUNE_SHOP_TITLE, GERRANTS_FISHY_BUSINESS_TITLE, ALECKS_HUNTER_EMPORIUM_TITLE,
            GEM_TRADER_TITLE, TREEHOUSE_BARGAINS_TITLE, TELEPORT_SHOP_TITLE,
            CAM_TORUM_GENERAL_STORE_TITLE, CAM_TORUM_BLACKSMITH_TITLE, CONARAS_JEWELS_TITLE,
            HUITOS_HERBAL_SUPPLIES_TITLE, LOST_PICKAXE_TITLE, TIZOROS_PICKAXES_TITLE,
            YARNIOS_BAKED_GOODS_TITLE);

    private OsrsShopTrading() {}

    /** Identifies a concrete OSRS-style merchant catalogue. */
    public enum Shop {
        /**
         * Declaration order sets the order in which BasePrices and validateStock visit shops, and
         * these constants key each server's EnumMap of stock.
         */
        VARROCK_GENERAL_STORE,
        AUBURYS_RUNE_SHOP,
        GERRANTS_FISHY_BUSINESS,
        ALECKS_HUNTER_EMPORIUM,
        GEM_TRADER,
        TREEHOUSE_BARGAINS,
        TELEPORT_SHOP,
        CAM_TORUM_GENERAL_STORE,
        CAM_TORUM_BLACKSMITH,
        CONARAS_JEWELS,
        HUITOS_HERBAL_SUPPLIES,
        LOST_PICKAXE,
        TIZOROS_PICKAXES,
        YARNIOS_BAKED_GOODS,
        /**
         * Constants from here down have no case in the switch in definition, so RuneShopCatalog
         * must return a definition for their name or definition throws.
         */
        BETTYS_MAGIC_EMPORIUM,
        ALIS_DISCOUNT_RUNES,
        AMLODDS_MAGICAL_SUPPLIES,
        BABA_YAGAS_MAGIC_SHOP,
        BATTLE_RUNES,
        LUNDAILS_RUNE_SHOP,
        MAGIC_GUILD_RUNES,
        REGATHS_WARES,
        THYRIAS_WARES,
        TZHAAR_MEJ_ROHS_RUNES,
        TUTABS_MAGICAL_MARKET,
        VOID_KNIGHT_MAGIC_STORE,
        RUNIC_EMPORIUM,
        TAL_TEKLAN_RUNE_SHOP
    }

    /** Resolves a trader by its teleport shopkeeper tag, entity id, hub role or visible name. */
    public static Shop shopFor(OsrsNpcEntity npc) {
        // The tag is checked before any id or name, so a tagged NPC opens the Teleport Shop
        // whatever its type or name.
        if (npc.getTags().contains("anotherscape.teleport_shopkeeper")) {
            return Shop.TELEPORT_SHOP;
        }
        // Passes the registry key of the entity type, the hub role saved in persistent data and
        // the displayed name to the string-based overload.
        return shopFor(BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()),
                npc.getPersistentData().getString("anotherscapeSpawnHubRole"), npc.getName().getString());
    }

    /** Resolves by entity id, hub role or exact OSRS name. */
    public static Shop shopFor(ResourceLocation npcId, String hubRole, String visibleName) {
        // A null id becomes an empty path, which equals none of the entity paths below, leaving
        // only role and name matching.
        String path = npcId == null ? "" : npcId.getPath();
        // Checks run top to bottom and the first match wins. Example: an NPC whose visible name is
        // Aubury but whose hub role is Gerrant resolves to Aubury's Rune Shop, because that check
        // comes first.
        if (matches(path, hubRole, visibleName, "teleport_shopkeeper", TELEPORT_SHOPKEEPER_ROLE)) {
            return Shop.TELEPORT_SHOP;
        }
        // The rune catalogue is consulted only for ids in the anotherscape namespace, and only by
        // entity path, never by role or name.
        RuneShopCatalog.Definition runeShop = npcId != null
                && "anotherscape".equals(npcId.getNamespace())
                ? RuneShopCatalog.forEntity(path) : null;
        if (runeShop != null) {
            // The catalogue names its shop by enum constant name; valueOf throws
            // IllegalArgumentException if that name is not a Shop constant.
            return Shop.valueOf(runeShop.shop());
        }
        if (matches(path, hubRole, visibleName, "treehouse_shopkeeper",
                TREEHOUSE_SHOPKEEPER_ROLE)) return Shop.TREEHOUSE_BARGAINS;
        if (matches(path, hubRole, visibleName, "varrock_general_store_shopkeeper",
                VARROCK_GENERAL_STORE_ROLE)) return Shop.VARROCK_GENERAL_STORE;
        // Here the store title string, not a separate role constant, is what the hub role or
        // visible name must equal.
        if (matches(path, hubRole, visibleName, "cam_torum_shopkeeper", CAM_TORUM_GENERAL_STORE_TITLE)) return Shop.CAM_TORUM_GENERAL_STORE;
        if (matches(path, hubRole, visibleName, "nahta", "Nahta")) return Shop.RUNIC_EMPORIUM;
        if (matches(path, hubRole, visibleName, "cam_torum_blacksmith", CAM_TORUM_BLACKSMITH_TITLE)) return Shop.CAM_TORUM_BLACKSMITH;
        if (matches(path, hubRole, visibleName, "conara", "Conara")) return Shop.CONARAS_JEWELS;
        if (matches(path, hubRole, visibleName, "huito", "Huito")) return Shop.HUITOS_HERBAL_SUPPLIES;
        if (matches(path, hubRole, visibleName, "funbo", "Funbo")) return Shop.LOST_PICKAXE;
        if (matches(path, hubRole, visibleName, "tizoro", "Tizoro")) return Shop.TIZOROS_PICKAXES;
        if (matches(path, hubRole, visibleName, "yarnio", "Yarnio")) return Shop.YARNIOS_BAKED_GOODS;
        // Both the entity path mage_shopkeeper and the role Aubury lead to Aubury's shop.
        if (matches(path, hubRole, visibleName, "mage_shopkeeper", AUBURY_ROLE)) return Shop.AUBURYS_RUNE_SHOP;
        if (matches(path, hubRole, visibleName, "gerrant", GERRANT_ROLE)) return Shop.GERRANTS_FISHY_BUSINESS;
        if (matches(path, hubRole, visibleName, "aleck", ALECK_ROLE)) return Shop.ALECKS_HUNTER_EMPORIUM;
        if (matches(path, hubRole, visibleName, "gem_trader", GEM_TRADER_ROLE)) return Shop.GEM_TRADER;
        // No match means the NPC is not a trader handled by this class.
        return null;
    }

    /**
     * Accepts the fixed titles, any title RuneShopCatalog recognises, and two literal titles that
     * no Shop in this class produces.
     */
    public static boolean isShopTitle(String title) {
        return SHOP_TITLES.contains(title) || RuneShopCatalog.isShopTitle(title)
                || "Grace's Graceful Clothing".equals(title)
                || "Skillcape Shop".equals(title);
    }

    /** Opens the OSRS buy interface for the given shop. */
    public static void open(ServerPlayer player, Shop shop) {
        // The definition is rebuilt on each open; because the result is the same each time, its
        // offer indices line up with stock arrays created on an earlier open.
        ShopDefinition definition = definition(shop);
        // The factory's player argument is ignored: the menu is bound to this player, and clicked
        // later refuses anyone else.
        player.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) ->
                new OsrsShopMenu(containerId, inventory, player, definition),
                Component.literal(definition.title())));
    }

    /** Finds the cheapest per-item base price of the stack across all shop offers. */
    public static long baseBuyPrice(ItemStack stack) {
        // Empty stacks and items that no offer sells both yield 0.
        if (stack.isEmpty()) {
            return 0L;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        long best = Long.MAX_VALUE;
        // Every shop's offers for the item are compared at base price, ignoring stock markup and
        // daily deals. Example: a bucket is 2 at Varrock and Cam Torum, and 650 / 100 = 6 in the
        // bucket packs, so 2 is returned.
        for (Offer offer : BasePrices.BY_ITEM.getOrDefault(id, List.of())) {
            // Potion offers count only when the stack's potion contents hold the offer's potion;
            // offers without a potion match any stack of the item.
            if (offer.potion() == null || stack.getOrDefault(DataComponents.POTION_CONTENTS,
                    PotionContents.EMPTY).potion().filter(offer.potion()::equals).isPresent()) {
                // Integer division per item rounds down, so a 430-coin pack of 100 runes counts as
                // 4 each.
                best = Math.min(best, offer.basePrice() / offer.itemQuantity());
            }
        }
        return best == Long.MAX_VALUE ? 0L : best;
    }

    /**
     * Holder class: BY_ITEM is built on the first baseBuyPrice call rather than when
     * OsrsShopTrading loads, and is then reused.
     */
    private static final class BasePrices {
        private static final Map<ResourceLocation, List<Offer>> BY_ITEM = index();

        /**
         * Builds every shop's definition, so a Shop constant with neither a catalogue entry nor a
         * switch case makes this throw and the holder's initialization fail.
         */
        private static Map<ResourceLocation, List<Offer>> index() {
            Map<ResourceLocation, List<Offer>> byItem = new HashMap<>();
            for (Shop shop : Shop.values()) {
                for (Offer offer : definition(shop).offers()) {
                    byItem.computeIfAbsent(offer.itemId(), ignored -> new ArrayList<>()).add(offer);
                }
            }
            // Lists and map are made unmodifiable before being published, since every caller
            // shares the index.
            byItem.replaceAll((id, offers) -> List.copyOf(offers));
            return Map.copyOf(byItem);
        }
    }

    /**
     * Holder computing the Treehouse row ids once, in offer order, which is also their display
     * slot order.
     */
    private static final class TreehouseOffers {
        private static final List<String> ROW_IDS = definition(Shop.TREEHOUSE_BARGAINS)
                .offers().stream().map(Offer::rowId).toList();
    }

    /** Row ids of the Treehouse Bargains offers, for {@link TreehouseDailyDeals}. */
    static List<String> treehouseOfferIds() {
        return TreehouseOffers.ROW_IDS;
    }

    /** Validates every shop definition and returns the total number of offers. */
    public static int validateStock() {
        // Each definition is checked as runtime uses it, and every failure names the shop title
        // and, where it applies, the offending row.
        int offerCount = 0;
        for (Shop shop : Shop.values()) {
            ShopDefinition definition = definition(shop);
            // A shop needs at least one and at most 53 offers, so that the offers plus the sell
            // button fit the six-row maximum of 54 slots.
            if (definition.offers().isEmpty() || definition.offers().size() >= SLOTS_PER_ROW * 6) {
                throw new IllegalStateException(definition.title()
                        + " has an invalid stock size: " + definition.offers().size());
            }
            Set<String> rowIds = new HashSet<>();
            for (Offer offer : definition.offers()) {
                // Resolving throws for any item id missing from the registry, including
                // minecraft:potion for potion rows.
                resolve(offer.itemId());
                // Row ids must be unique within a shop; Treehouse daily deals look offers up by
                // row id.
                if (!rowIds.add(offer.rowId())) {
                    throw new IllegalStateException(definition.title()
                            + " has duplicate stock row " + offer.rowId());
                }
                // Price and pack size must be positive; starting stock and restock interval may be
                // zero but not negative.
                if (offer.basePrice() <= 0L || offer.initialStock() < 0
                        || offer.restockTicks() < 0L || offer.itemQuantity() <= 0) {
                    throw new IllegalStateException(definition.title()
                            + " has malformed stock row " + offer.rowId());
                }
                // A row that starts stocked must have an interval to refill on; a row with zero
                // starting stock may have any interval, because restock skips it.
                if (offer.initialStock() > 0 && offer.restockTicks() == 0L) {
                    throw new IllegalStateException(definition.title()
                            + " has stocked item without a restock time: " + offer.rowId());
                }
            }
            offerCount += definition.offers().size();
        }
        return offerCount;
    }

    private static boolean matches(String path, String hubRole, String visibleName,
                                   String entityPath, String role) {
        // True when any one input matches: the entity path against entityPath, or the hub role or
        // visible name against role. A null hub role or name simply fails its comparison.
        return entityPath.equals(path) || role.equals(hubRole) || role.equals(visibleName);
    }

    /**
     * Builds a fresh list on each call. Offer order decides both slot position and the index into
     * ShopStock arrays, so reordering or inserting offers shifts which count belongs to which row
     * for stock already created in a running server.
     */
    private static ShopDefinition definition(Shop shop) {
        List<Offer> offers = new ArrayList<>();
        // A catalogue entry takes priority over any switch case for the same constant.
        RuneShopCatalog.Definition runeShop = RuneShopCatalog.forShop(shop.name());
        if (runeShop != null) {
            for (RuneShopCatalog.Stock stock : runeShop.offers()) {
                // Catalogue rows of exactly 100 units get the catalogue's pack label; any other
                // quantity is shown under the item's own name.
                if (stock.quantity() == 100) {
                    addPack(
                            offers, stock.rowId(), stock.packLabel(), mod(stock.itemId()),
                            stock.quantity(), stock.stock(), ticks(stock.restockOsrsTicks()),
                            stock.price(), stock.deltaPermille());
                } else {
                    add(
                            offers, stock.rowId(), mod(stock.itemId()), stock.quantity(),
                            stock.stock(), ticks(stock.restockOsrsTicks()), stock.price(),
                            stock.deltaPermille());
                }
            }
            return new ShopDefinition(shop, runeShop.title(), List.copyOf(offers));
        }
        // Only reached for shops the catalogue does not define.
        return switch (shop) {
            // Arguments to add are row id, item, units granted per purchase, starting stock,
            // restock interval in game ticks, base price and price step per thousand.
            case VARROCK_GENERAL_STORE -> {
                // A delta of 0 keeps the price flat however far stock falls.
                add(offers, "trout", mod("trout"), 1, 64, seconds(5), 25L, 0);
                add(offers, "salmon", mod("salmon"), 1, 64, seconds(5), 40L, 0);
                add(offers, "lobster", mod("lobster"), 1, 48, seconds(8), 80L, 0);
                add(offers, "lit_torch", mod("lit_torch"), 1, 32, seconds(10), 500L, 0);
                add(offers, "varrock_teleport_tablet", mod("varrock_teleport_tablet"), 1,
                        16, seconds(20), 350L, 0);
                add(offers, "lumbridge_teleport_tablet", mod("lumbridge_teleport_tablet"), 1,
                        16, seconds(20), 350L, 0);
                add(offers, "teleport_to_house_tablet", mod("teleport_to_house_tablet"), 1,
                        16, seconds(20), 650L, 0);
                // addPotion sells one minecraft:potion carrying the given potion at a flat price.
                addPotion(offers, "energy_potion", HerbloreContent.ENERGY_POTION, 8,
                        seconds(30), 2000L);
                addPotion(offers, "antipoison", HerbloreContent.ANTIPOISON, 8,
                        seconds(30), 1000L);
                add(offers, "bronze_axe", mod("bronze_axe"), 1, 10, seconds(30), 25L, 0);
                add(offers, "bronze_pickaxe", mod("bronze_pickaxe"), 1, 10,
                        seconds(30), 40L, 0);
                add(offers, "stone_shovel", mc("stone_shovel"), 1, 10, seconds(30),
                        20L, 0);
                add(offers, "stone_hoe", mc("stone_hoe"), 1, 10, seconds(30), 30L, 0);
                add(offers, "small_fishing_net", mod("small_fishing_net"), 1, 10,
                        seconds(30), 10L, 0);
                addPack(
                        offers, "bait_pack", "Bait pack (100)", mod("fishing_bait"), 100,
                        20, seconds(15), 350L, 0);
                addPack(
                        offers, "feather_pack", "Feather pack (100)", mc("feather"),
                        100, 20, seconds(15), 250L, 0);
                add(offers, "glass_bottle", mc("glass_bottle"), 1, 100,
                        seconds(2), 5L, 0);
                addPotion(offers, "water_bottle", Potions.WATER, 64,
                        seconds(2), 10L);
                add(offers, "wheat_seeds", mc("wheat_seeds"), 1, 256,
                        seconds(1), 3L, 0);
                add(offers, "carrot", mc("carrot"), 1, 128, seconds(2), 8L, 0);
                add(offers, "bone_meal", mc("bone_meal"), 1, 128, seconds(2),
                        12L, 0);
                addPack(
                        offers, "oak_log_bundle", "Oak logs (16)", mc("oak_log"), 16,
                        32, seconds(10), 160L, 0);
                addPack(
                        offers, "coal_bundle", "Coal (16)", mc("coal"), 16, 32,
                        seconds(10), 800L, 0);
                addPack(
                        offers, "string_bundle", "String (16)", mc("string"), 16, 32,
                        seconds(10), 80L, 0);
                // A delta of 30 adds 3% of the base price for each unit below starting stock; with
                // a base of 1, the upward rounding in currentUnitPrice makes the second pot cost 2
                // (1 × 1030 rounded up).
                add(offers, "pot", mod("pot"), 1, 5, seconds(6), 1L, 30);
                add(offers, "jug", mod("jug"), 1, 2, minutes(1), 1L, 30);
                addPack(
                        offers, "empty_jug_pack", "Empty jug pack (100)", mod("jug"),
                        100, 5, seconds(12), 182L, 30);
                add(offers, "shears", mc("shears"), 1, 2, minutes(1), 1L, 30);
                add(offers, "bucket", mc("bucket"), 1, 3, seconds(6), 2L, 30);
                addPack(
                        offers, "empty_bucket_pack", "Empty bucket pack (100)",
                        mc("bucket"), 100, 15, seconds(6), 650L, 30);
                add(offers, "bowl", mc("bowl"), 1, 2, seconds(30), 5L, 30);
                add(offers, "cake_tin", mod("cake_tin"), 1, 2, seconds(30), 13L, 30);
                add(offers, "tinderbox", mod("tinderbox"), 1, 2, minutes(1), 1L, 30);
                add(offers, "hammer", mod("hammer"), 1, 5, minutes(1), 1L, 30);
                yield new ShopDefinition(shop, VARROCK_GENERAL_STORE_TITLE,
                        List.copyOf(offers));
            }
            // Rune prices rise by one thousandth of base per missing unit. Example: a chaos rune
            // at 240 of 250 gives 90 × 1010 = 90,900, rounded up to 91 coins.
            case AUBURYS_RUNE_SHOP -> {
                add(offers, "air_rune", mod("air_rune"), 1, 5000, seconds(6), 4L, 1);
                add(offers, "fire_rune", mod("fire_rune"), 1, 5000, seconds(6), 4L,
                        1);
                add(offers, "water_rune", mod("water_rune"), 1, 5000, seconds(6),
                        4L, 1);
                add(offers, "earth_rune", mod("earth_rune"), 1, 5000, seconds(6),
                        4L, 1);
                add(offers, "mind_rune", mod("mind_rune"), 1, 5000, seconds(6), 3L,
                        1);
                add(offers, "body_rune", mod("body_rune"), 1, 5000, seconds(6), 3L,
                        1);
                add(offers, "chaos_rune", mod("chaos_rune"), 1, 250, seconds(6),
                        90L, 1);
                add(offers, "death_rune", mod("death_rune"), 1, 250, seconds(9),
                        180L, 1);
                // Each pack purchase takes one unit of the pack's own stock and grants 100 runes;
                // pack stock is counted apart from the single-rune rows.
                addPack(
                        offers, "fire_rune_pack", "Fire rune pack (100)",
                        mod("fire_rune"), 100, 80, seconds(6), 430L, 1);
                addPack(
                        offers, "water_rune_pack", "Water rune pack (100)",
                        mod("water_rune"), 100, 80, seconds(6), 430L, 1);
                addPack(
                        offers, "air_rune_pack", "Air rune pack (100)",
                        mod("air_rune"), 100, 80, seconds(6), 430L, 1);
                addPack(
                        offers, "earth_rune_pack", "Earth rune pack (100)",
                        mod("earth_rune"), 100, 80, seconds(6), 430L, 1);
                addPack(
                        offers, "mind_rune_pack", "Mind rune pack (100)",
                        mod("mind_rune"), 100, 40, seconds(6), 330L, 1);
                addPack(
                        offers, "chaos_rune_pack", "Chaos rune pack (100)",
                        mod("chaos_rune"), 100, 35, seconds(6), 9950L, 1);
                // Adds sixteen one-unit altar rows at a million coins each, each refilling one per
                // half hour.
                addCompactAltars(offers);
                // Staff rows use the same string for row id and item path.
                for (String element : List.of("air", "water", "earth", "fire")) {
                    String staff = "staff_of_" + element;
                    add(offers, staff, mod(staff), 1, 5, minutes(5), 1500L, 10);
                }
                yield new ShopDefinition(shop, AUBURYS_RUNE_SHOP_TITLE, List.copyOf(offers));
            }
            case GERRANTS_FISHY_BUSINESS -> {
                add(offers, "small_fishing_net", mod("small_fishing_net"), 1, 5,
                        seconds(60), 5L, 10);
                add(offers, "fishing_rod", mc("fishing_rod"), 1, 5, seconds(60),
                        5L, 10);
                add(offers, "fly_fishing_rod", mod("fly_fishing_rod"), 1, 5,
                        seconds(60), 5L, 10);
                add(offers, "harpoon", mod("harpoon"), 1, 2, seconds(240), 5L, 10);
                add(offers, "lobster_pot", mod("lobster_pot"), 1, 2, seconds(240),
                        20L, 10);
                add(offers, "fishing_bait", mod("fishing_bait"), 1, 1500,
                        seconds(1), 3L, 10);
                addPack(
                        offers, "bait_pack", "Bait pack (100)", mod("fishing_bait"),
                        100, 80, seconds(6), 300L, 10);
                add(offers, "feather", mc("feather"), 1, 1000, seconds(1), 2L, 10);
                addPack(
                        offers, "feather_pack", "Feather pack (100)", mc("feather"),
                        100, 100, seconds(6), 200L, 10);
                // Zero starting stock: restock skips these rows and release caps them at zero, so
                // they stay at 0 and are labelled as not naturally stocking.
                add(offers, "raw_shrimps", mod("raw_shrimps"), 1, 0, minutes(5),
                        5L, 10);
                add(offers, "raw_sardine", mod("raw_sardine"), 1, 200, seconds(1),
                        10L, 10);
                add(offers, "raw_herring", mod("raw_herring"), 1, 0, minutes(9),
                        15L, 10);
                add(offers, "raw_anchovies", mod("raw_anchovies"), 1, 0, minutes(12),
                        10L, 10);
                add(offers, "raw_trout", mod("raw_trout"), 1, 0, minutes(15),
                        10L, 10);
                add(offers, "raw_pike", mod("raw_pike"), 1, 0, minutes(18), 20L,
                        10);
                add(offers, "raw_salmon", mod("raw_salmon"), 1, 0, minutes(21),
                        30L, 10);
                add(offers, "raw_tuna", mod("raw_tuna"), 1, 0, minutes(23), 40L,
                        10);
                add(offers, "raw_lobster", mod("raw_lobster"), 1, 0, minutes(26),
                        70L, 10);
                add(offers, "raw_swordfish", mod("raw_swordfish"), 1, 0,
                        minutes(29), 80L, 10);
                yield new ShopDefinition(shop, GERRANTS_FISHY_BUSINESS_TITLE, List.copyOf(offers));
            }
            case ALECKS_HUNTER_EMPORIUM -> {
                add(offers, "butterfly_net", mod("butterfly_net"), 1, 5, seconds(6),
                        24L, 20);
                add(offers, "butterfly_jar", mod("butterfly_jar"), 1, 100,
                        seconds(6), 1L, 20);
                add(offers, "impling_jar", mod("impling_jar"), 1, 100, seconds(6),
                        1L, 20);
                add(offers, "magic_box", mod("magic_box"), 1, 30, seconds(6), 720L,
                        20);
                add(offers, "noose_wand", mod("noose_wand"), 1, 50, seconds(6), 4L,
                        20);
                add(offers, "bird_snare", mod("bird_snare"), 1, 50, seconds(6), 6L,
                        20);
                add(offers, "lizard_net", mod("lizard_net"), 1, 25, seconds(6), 24L,
                        20);
                add(offers, "box_trap", mod("box_trap"), 1, 25, seconds(6), 38L, 20);
                add(offers, "teasing_stick", mod("teasing_stick"), 1, 5, seconds(6),
                        60L, 20);
                add(offers, "rabbit_snare", mod("rabbit_snare"), 1, 10, seconds(6),
                        18L, 20);
                // The three 100-packs start with only 3 each, and each refills one every 6
                // seconds.
                addPack(
                        offers, "bird_snare_pack", "Bird snare pack (100)",
                        mod("bird_snare"), 100, 3, seconds(6), 606L, 20);
                addPack(
                        offers, "box_trap_pack", "Box trap pack (100)", mod("box_trap"),
                        100, 3, seconds(6), 3840L, 20);
                addPack(
                        offers, "magic_imp_box_pack", "Magic imp box pack (100)",
                        mod("magic_box"), 100, 3, seconds(6), 72000L, 20);
                yield new ShopDefinition(shop, ALECKS_HUNTER_EMPORIUM_TITLE,
                        List.copyOf(offers));
            }
            case GEM_TRADER -> {
                // ticks() converts OSRS ticks: 25,000 × 12 = 300,000 game ticks, or 15,000 s,
                // which restockLabel shows as 250m because it is whole minutes but not whole
                // hours.
                add(offers, "uncut_sapphire", mod("uncut_sapphire"), 1, 1,
                        ticks(25_000), 25L, 30);
                add(offers, "uncut_emerald", mod("uncut_emerald"), 1, 1,
                        ticks(40_000), 50L, 30);
                add(offers, "uncut_ruby", mod("uncut_ruby"), 1, 0, ticks(2_000),
                        100L, 30);
                add(offers, "uncut_diamond", mod("uncut_diamond"), 1, 0,
                        ticks(4_000), 200L, 30);
                add(offers, "sapphire", mod("sapphire"), 1, 1, ticks(15_000),
                        250L, 30);
                add(offers, "emerald", mod("emerald"), 1, 1, ticks(35_000), 500L,
                        30);
                add(offers, "ruby", mod("ruby"), 1, 0, ticks(2_000), 1000L, 30);
                add(offers, "diamond", mod("diamond"), 1, 0, ticks(4_000), 2000L,
                        30);
                yield new ShopDefinition(shop, GEM_TRADER_TITLE, List.copyOf(offers));
            }
            // Row ids here are the ones treehouseOfferIds exposes, and TreehouseDailyDeals may
            // reprice rows both on display and at purchase.
            case TREEHOUSE_BARGAINS -> {
                add(offers, "cooked_karambwan", mod("cooked_karambwan"), 1, 48,
                        seconds(5), 175L, 0);
                add(offers, "shark", mod("shark"), 1, 48, seconds(5), 125L, 0);
                add(offers, "manta_ray", mod("manta_ray"), 1, 48, seconds(5), 150L, 0);
                add(offers, "anglerfish", mod("anglerfish"), 1, 32, seconds(8), 300L, 0);
                addPotion(offers, "energy_potion", HerbloreContent.ENERGY_POTION, 12,
                        seconds(30), 1500L);
                addPotion(offers, "prayer_potion", HerbloreContent.PRAYER_POTION, 12,
                        seconds(30), 5000L);
                addPotion(offers, "super_restore", HerbloreContent.SUPER_RESTORE, 8,
                        seconds(45), 8000L);
                addPotion(offers, "antifire_potion", HerbloreContent.ANTIFIRE_POTION, 8,
                        seconds(45), 6000L);
                addPotion(offers, "ranging_potion", HerbloreContent.RANGING_POTION, 8,
                        seconds(45), 6000L);
                addPotion(offers, "super_combat_potion", HerbloreContent.SUPER_COMBAT_POTION, 6,
                        seconds(60), 10000L);
                add(offers, "chaos_rune", mod("chaos_rune"), 1, 1000, seconds(3), 72L, 0);
                add(offers, "astral_rune", mod("astral_rune"), 1, 500, seconds(3), 40L, 0);
                add(offers, "death_rune", mod("death_rune"), 1, 500, seconds(3), 144L, 0);
                add(offers, "nature_rune", mod("nature_rune"), 1, 500, seconds(3), 144L, 0);
                add(offers, "law_rune", mod("law_rune"), 1, 500, seconds(3), 192L, 0);
                add(offers, "blood_rune", mod("blood_rune"), 1, 300, seconds(3), 320L, 0);
                add(offers, "soul_rune", mod("soul_rune"), 1, 300, seconds(3), 240L, 0);
                add(offers, "wrath_rune", mod("wrath_rune"), 1, 150, seconds(3), 400L, 0);
                add(offers, "aether_rune", mod("aether_rune"), 1, 150, seconds(3), 240L, 0);
                add(offers, "varrock_teleport_tablet", mod("varrock_teleport_tablet"), 1, 32, seconds(10), 250L, 0);
                add(offers, "lumbridge_teleport_tablet", mod("lumbridge_teleport_tablet"), 1, 32, seconds(10), 250L, 0);
                add(offers, "falador_teleport_tablet", mod("falador_teleport_tablet"), 1, 32, seconds(10), 300L, 0);
                add(offers, "camelot_teleport_tablet", mod("camelot_teleport_tablet"), 1, 32, seconds(10), 350L, 0);
                add(offers, "teleport_to_house_tablet", mod("teleport_to_house_tablet"), 1, 32, seconds(10), 500L, 0);
                add(offers, "ring_of_shadows", mod("ring_of_shadows"), 1, 5, minutes(1), 50000L, 0);
                add(offers, "rune_axe", mod("rune_axe"), 1, 3, minutes(5), 10000L, 0);
                add(offers, "rune_pickaxe", mod("rune_pickaxe"), 1, 3, minutes(5), 25000L, 0);
                add(offers, "rune_scimitar", mod("rune_scimitar"), 1, 3, minutes(5), 20000L, 0);
                add(offers, "dwarf_multicannon", mod("dwarf_multicannon"), 1, 3, minutes(5), 750_000L, 0);
                // Cannonballs are sold 30 per purchase for 1,500, which baseBuyPrice counts as 50
                // each.
                addPack(offers, "steel_cannonball_pack", "Steel cannonballs (30)", mod("steel_cannonball"), 30, 100, seconds(5), 1500L, 0);
                // Fourteen seed rows, each with <herb>_seed as both row id and item path.
                for (String herbSeed : List.of("guam", "marrentill", "tarromin", "harralander",
                        "ranarr", "toadflax", "irit", "avantoe", "kwuarm", "snapdragon",
                        "cadantine", "lantadyme", "dwarf_weed", "torstol")) {
                    add(offers, herbSeed + "_seed", mod(herbSeed + "_seed"), 1, 50, seconds(30), 5000L, 0);
                }
                yield new ShopDefinition(shop, TREEHOUSE_BARGAINS_TITLE, List.copyOf(offers));
            }
            case TELEPORT_SHOP -> {
                add(offers, "awakeners_orb", mod("awakeners_orb"), 1, 10,
                        minutes(1), 100_000L, 0);
                // One row per destination in enum order, with the destination's item id as the row
                // id, which validateStock requires to be unique.
                for (TeleportTabletDestination destination : TeleportTabletDestination.values()) {
                    // The house teleport costs 650, STANDARD destinations 350, and every other
                    // category 1,000.
                    long price = destination == TeleportTabletDestination.TELEPORT_TO_HOUSE ? 650L
                            : destination.category() == TeleportTabletDestination.Category.STANDARD
                            ? 350L : 1_000L;
                    add(offers, destination.itemId(), mod(destination.itemId()), 1, 16,
                            seconds(20), price, 0);
                }
                yield new ShopDefinition(shop, TELEPORT_SHOP_TITLE, List.copyOf(offers));
            }
            case CAM_TORUM_GENERAL_STORE -> {
                // addPack with a quantity of 1 gives a single item a custom label; here the iron
                // shovel is shown and announced as Spade.
                addPack(offers, "spade", "Spade", mc("iron_shovel"), 1, 5, seconds(12), 3L, 0);
                addPack(offers, "hammer", "Hammer", mod("hammer"), 1, 5, seconds(12), 1L, 0);
                addPack(offers, "knife", "Knife", mc("iron_sword"), 1, 5, seconds(12), 7L, 0);
                add(offers, "bronze_pickaxe", mod("bronze_pickaxe"), 1, 5, seconds(12), 1L, 0);
                add(offers, "tinderbox", mod("tinderbox"), 1, 5, seconds(12), 1L, 0);
                add(offers, "shears", mc("shears"), 1, 5, seconds(12), 1L, 0);
                // Row id and item id can differ: this row sells string.
                add(offers, "thread", mc("string"), 1, 30, seconds(12), 1L, 0);
                add(offers, "torch", mod("lit_torch"), 1, 5, seconds(12), 5L, 0);
                add(offers, "rope", mc("lead"), 1, 10, seconds(12), 23L, 0);
                add(offers, "charcoal", mc("charcoal"), 1, 10, seconds(12), 58L, 0);
                add(offers, "jug", mod("jug"), 1, 15, seconds(12), 1L, 0);
                add(offers, "bucket", mc("bucket"), 1, 15, seconds(12), 2L, 0);
                add(offers, "bowl", mc("bowl"), 1, 15, seconds(12), 5L, 0);
                add(offers, "cake_tin", mod("cake_tin"), 1, 15, seconds(12), 3L, 0);
                addPack(offers, "empty_jug_pack", "Empty jug pack (100)", mod("jug"), 100, 5, seconds(18), 182L, 0);
                addPack(offers, "empty_bucket_pack", "Empty bucket pack (100)", mc("bucket"), 100, 5, seconds(18), 650L, 0);
                yield new ShopDefinition(shop, CAM_TORUM_GENERAL_STORE_TITLE, List.copyOf(offers));
            }
            case CAM_TORUM_BLACKSMITH -> {
                add(offers, "bronze_sword", mod("bronze_sword"), 1, 5, minutes(1), 26L, 20);
                add(offers, "iron_sword", mod("iron_sword"), 1, 4, minutes(1), 91L, 20);
                add(offers, "steel_sword", mod("steel_sword"), 1, 4, minutes(1), 325L, 20);
                add(offers, "mithril_scimitar", mod("mithril_scimitar"), 1, 3, minutes(1), 845L, 20);
                add(offers, "adamant_scimitar", mod("adamant_scimitar"), 1, 2, minutes(1), 2_080L, 20);
                // Several labelled rows share one item id, so baseBuyPrice for that item returns
                // the cheapest of them; the shield rows give 48.
                addPack(offers, "steel_warhammer", "Steel warhammer", mc("iron_axe"), 1, 4, minutes(4), 640L, 20);
                addPack(offers, "mithril_warhammer", "Mithril warhammer", mc("iron_axe"), 1, 3, minutes(4), 1_660L, 20);
                // minutes(120) is 144,000 ticks, which restockLabel shows as 2h.
                addPack(offers, "adamant_warhammer", "Adamant warhammer", mc("iron_axe"), 1, 2, minutes(120), 4_120L, 20);
                addPack(offers, "bronze_square_shield", "Bronze sq shield", mc("shield"), 1, 5, minutes(1), 48L, 20);
                addPack(offers, "iron_square_shield", "Iron sq shield", mc("shield"), 1, 4, minutes(1), 168L, 20);
                addPack(offers, "steel_square_shield", "Steel sq shield", mc("shield"), 1, 4, minutes(1), 600L, 20);
                addPack(offers, "mithril_square_shield", "Mithril sq shield", mc("shield"), 1, 3, minutes(1), 1_560L, 20);
                addPack(offers, "adamant_square_shield", "Adamant sq shield", mc("shield"), 1, 2, minutes(1), 3_840L, 20);
                yield new ShopDefinition(shop, CAM_TORUM_BLACKSMITH_TITLE, List.copyOf(offers));
            }
            case CONARAS_JEWELS -> {
                add(offers, "uncut_sapphire", mod("uncut_sapphire"), 1, 10, seconds(30), 50L, 20);
                add(offers, "uncut_emerald", mod("uncut_emerald"), 1, 10, seconds(30), 100L, 20);
                add(offers, "uncut_ruby", mod("uncut_ruby"), 1, 10, seconds(30), 500L, 20);
                add(offers, "uncut_diamond", mod("uncut_diamond"), 1, 10, seconds(30), 2_500L, 20);
                yield new ShopDefinition(shop, CONARAS_JEWELS_TITLE, List.copyOf(offers));
            }
            case HUITOS_HERBAL_SUPPLIES -> {
                addPack(offers, "vial", "Vial", mc("glass_bottle"), 1, 100, minutes(1), 2L, 0);
                // Built directly because it needs both a label and a potion, and neither helper
                // takes both.
                offers.add(new Offer("vial_of_water", "Vial of water", mc("potion"),
                        Potions.WATER, 1, 100, minutes(1), 2L, 0));
                yield new ShopDefinition(shop, HUITOS_HERBAL_SUPPLIES_TITLE, List.copyOf(offers));
            }
            case LOST_PICKAXE -> {
                add(offers, "cooked_bream", mod("cooked_bream"), 1, 20, seconds(30), 30L, 0);
                add(offers, "cooked_moss_lizard", mod("cooked_moss_lizard"), 1, 10, seconds(30), 45L, 0);
                add(offers, "bread", mc("bread"), 1, 15, seconds(30), 12L, 0);
                yield new ShopDefinition(shop, LOST_PICKAXE_TITLE, List.copyOf(offers));
            }
            case TIZOROS_PICKAXES -> {
                // ticks(22) = 264 game ticks; restockLabel floors 13.2 s to 13s.
                add(offers, "iron_pickaxe", mod("iron_pickaxe"), 1, 5, ticks(22), 140L, 20);
                yield new ShopDefinition(shop, TIZOROS_PICKAXES_TITLE, List.copyOf(offers));
            }
            case YARNIOS_BAKED_GOODS -> {
                add(offers, "meat_pie", mod("meat_pie"), 1, 5, seconds(90), 15L, 10);
                add(offers, "pumpkin_pie", mc("pumpkin_pie"), 1, 5, seconds(90), 30L, 10);
                add(offers, "bread", mc("bread"), 1, 15, seconds(90), 12L, 10);
                yield new ShopDefinition(shop, YARNIOS_BAKED_GOODS_TITLE, List.copyOf(offers));
            }
            // Reached for a catalogue-only constant when the catalogue has no entry for it.
            default -> throw new IllegalStateException("Missing rune shop definition for " + shop);
        };
    }

    /**
     * Plain row with no label, so the item's own name is shown and used in purchase messages.
     */
    private static void add(List<Offer> offers, String rowId, ResourceLocation itemId,
                            int quantity, int stock, long restockTicks, long price, int deltaPermille) {
        offers.add(new Offer(rowId, null, itemId, null, quantity, stock, restockTicks, price, deltaPermille));
    }

    /**
     * Labelled row; the label becomes the display name and the item name in the purchase message.
     */
    private static void addPack(List<Offer> offers, String rowId, String label, ResourceLocation itemId,
                                int quantity, int stock, long restockTicks, long price, int deltaPermille) {
        offers.add(new Offer(rowId, label, itemId, null, quantity, stock, restockTicks, price, deltaPermille));
    }

    /**
     * Potion rows always use quantity 1 and delta 0, so their price never moves with stock.
     */
    private static void addPotion(List<Offer> offers, String rowId, Holder<Potion> potion, int stock,
                                  long restockTicks, long price) {
        offers.add(new Offer(rowId, null, mc("potion"), potion, 1, stock, restockTicks, price, 0));
    }

    /**
     * Row ids are <family>_altar and items are mysterious_ruins_<family>, plus a separate prayer
     * altar row, 16 rows in all.
     */
    private static void addCompactAltars(List<Offer> offers) {
        for (String elementalFamily : List.of("air", "astral", "water", "earth", "fire", "mind",
                "body", "cosmic", "chaos", "nature", "law", "death", "blood", "soul", "wrath")) {
            add(offers, elementalFamily + "_altar", mod("mysterious_ruins_" + elementalFamily),
                    1, 1, minutes(30), 1_000_000L, 0);
        }
        add(offers, "prayer_altar", mod("prayer_altar"), 1, 1, minutes(30), 1_000_000L, 0);
    }

    private static ResourceLocation mod(String path) {
        return ResourceLocation.fromNamespaceAndPath("anotherscape", path);
    }

    private static ResourceLocation mc(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }

    /**
     * The cast makes the multiplication long; seconds(6) = 120 ticks.
     */
    private static long seconds(int amount) {
        return amount * (long) TICKS_PER_SECOND;
    }

    /**
     * minutes(30) = seconds(1800) = 36,000 ticks.
     */
    private static long minutes(int amount) {
        return seconds(amount * 60);
    }

    /**
     * ticks(2_000) = 24,000 game ticks, which restockLabel shows as 20m.
     */
    private static long ticks(int osrsTicks) {
        // One OSRS tick (0.6 s) is 12 game ticks.
        return osrsTicks * (long) 12;
    }

    /**
     * Unknown ids raise IllegalStateException naming the id, which is how validateStock reports a
     * bad item.
     */
    private static Item resolve(ResourceLocation itemId) {
        return BuiltInRegistries.ITEM.getOptional(itemId).orElseThrow(() ->
                new IllegalStateException("Missing OSRS shop item " + itemId));
    }

    /**
     * Potion rows ignore itemId and build a vanilla potion carrying the offer's potion; the count
     * is set afterwards for both kinds.
     */
    private static ItemStack stack(Offer offer, int count) {
        ItemStack stack = offer.potion() == null
                ? new ItemStack(resolve(offer.itemId()))
                : PotionContents.createItemStack(Items.POTION, offer.potion());
        stack.setCount(count);
        return stack;
    }

    /**
     * Creates the server's map and the shop's counts on first use, starting full, then applies any
     * restock due by gameTime, so every caller sees current counts. Synchronized on the class
     * together with reserve and release.
     */
    private static synchronized ShopStock stock(MinecraftServer server, ShopDefinition definition, long gameTime) {
        EnumMap<Shop, ShopStock> shops = SERVER_STOCK.computeIfAbsent(server,
                ignored -> new EnumMap<>(Shop.class));
        ShopStock stock = shops.computeIfAbsent(definition.shop(), ignored -> new ShopStock(definition, gameTime));
        stock.restock(definition, gameTime);
        return stock;
    }

    /**
     * Takes units out of stock and prices them under one lock, so two buyers cannot both claim the
     * last unit.
     */
    private static synchronized Reservation reserve(MinecraftServer server, ShopDefinition definition,
                                                    int offerIndex, int requestedUnits, long gameTime) {
        ShopStock stock = stock(server, definition, gameTime);
        Offer offer = definition.offers().get(offerIndex);
        int available = stock.counts[offerIndex];
        // At least one unit is requested and at most what is left; with nothing left, units is 0
        // and nothing is reserved.
        int units = Math.min(Math.max(1, requestedUnits), available);
        if (units <= 0) {
            return Reservation.EMPTY;
        }

        long price = 0L;
        TreehouseDailyDeals deals = dailyDeals(server, definition);
        // Each unit is priced at the stock level it is taken from, so later units in a batch can
        // cost more. Example: asking for 5 with 3 left prices units at stock 3, 2 and 1. addExact
        // throws rather than wrapping on overflow.
        for (int unit = 0; unit < units; unit++) {
            price = Math.addExact(price, purchasePrice(offer, available - unit, deals));
        }
        // Stock is taken before payment; buy returns it through release if the charge fails.
        stock.counts[offerIndex] -= units;
        return new Reservation(units, price);
    }

    private static synchronized void release(MinecraftServer server, ShopDefinition definition,
                                             int offerIndex, int units, long gameTime) {
        ShopStock stock = stock(server, definition, gameTime);
        Offer offer = definition.offers().get(offerIndex);
        // Capped at starting stock, so a restock that happened between reserve and release cannot
        // push the count past the maximum.
        stock.counts[offerIndex] = Math.min(offer.initialStock(), stock.counts[offerIndex] + units);
    }

    /**
     * Price = ceil(base × (1000 + depleted × delta) / 1000), never below 1, where depleted counts
     * units below starting stock and is never negative. Example: base 4, delta 1, stock 4,999 of
     * 5,000 gives 4 × 1001 = 4,004, rounded up to 5. Overflow in the multiply or add throws.
     */
    private static long currentUnitPrice(Offer offer, int currentStock) {
        int depleted = Math.max(0, offer.initialStock() - currentStock);
        long adjustedPermille = 1_000L + depleted * (long) offer.deltaPermille();
        return Math.max(1L, Math.floorDiv(Math.addExact(Math.multiplyExact(offer.basePrice(),
                adjustedPermille), 999L), 1_000L));
    }

    /**
     * Only Treehouse Bargains has daily deals; null elsewhere skips the deal lookup.
     */
    private static TreehouseDailyDeals dailyDeals(MinecraftServer server, ShopDefinition definition) {
        return definition.shop() == Shop.TREEHOUSE_BARGAINS ? TreehouseDailyDeals.get(server) : null;
    }

    /**
     * The deal object receives the row id and the undiscounted price and returns what is charged.
     */
    private static long purchasePrice(Offer offer, int currentStock, TreehouseDailyDeals deals) {
        long normalPrice = currentUnitPrice(offer, currentStock);
        return deals == null ? normalPrice : deals.price(offer.rowId(), normalPrice);
    }

    /**
     * Turns the interval into whole seconds, at least 1, and names it in the largest unit that
     * divides it exactly: 7,200 s gives 2h, 120 s gives 2m, 90 s gives 90s.
     */
    private static String restockLabel(Offer offer) {
        if (offer.initialStock() == 0) {
            return "Does not naturally stock";
        }
        long seconds = Math.max(1L, offer.restockTicks() / TICKS_PER_SECOND);
        if (seconds >= 3_600L && seconds % 3_600L == 0L) {
            return "Restocks 1 every " + (seconds / 3_600L) + "h";
        }
        if (seconds >= 60L && seconds % 60L == 0L) {
            return "Restocks 1 every " + (seconds / 60L) + "m";
        }
        return "Restocks 1 every " + seconds + "s";
    }

    /**
     * Abbreviates only exact multiples: 1,000,000 becomes 1M and 750,000 becomes 750K, while 1,500
     * stays 1,500 with grouping separators.
     */
    private static String compactPrice(long value) {
        if (value >= 1_000_000L && value % 1_000_000L == 0L) {
            return (value / 1_000_000L) + "M";
        }
        if (value >= 1_000L && value % 1_000L == 0L) {
            return (value / 1_000L) + "K";
        }
        return String.format("%,d", value);
    }

    /**
     * Built by definition; shop keys the stock map and title captions the menu.
     */
    private record ShopDefinition(Shop shop, String title, List<Offer> offers) {}

    /**
     * itemQuantity is items granted per purchased unit; initialStock is both starting and maximum
     * count; restockTicks is game ticks per unit restored; basePrice is the unit price at full
     * stock; deltaPermille is the markup per missing unit in thousandths of basePrice; label, when
     * set, replaces the item name; potion, when set, makes the row a potion.
     */
    private record Offer(String rowId, String label, ResourceLocation itemId,
                         Holder<Potion> potion, int itemQuantity,
                         int initialStock, long restockTicks, long basePrice,
                         int deltaPermille) {}

    /**
     * Units taken from stock and their total price; EMPTY stands for nothing reserved.
     */
    private record Reservation(int units, long price) {
        private static final Reservation EMPTY = new Reservation(0, 0L);
    }

    /**
     * Mutable per-shop counts indexed like the definition's offers; lastRestock holds the game
     * time from which each row's next refill is measured.
     */
    private static final class ShopStock {
        private final int[] counts;
        private final long[] lastRestock;

        /**
         * Every row starts at its starting stock, with its clock at creation time.
         */
        private ShopStock(ShopDefinition definition, long gameTime) {
            this.counts = new int[definition.offers().size()];
            this.lastRestock = new long[definition.offers().size()];
            for (int i = 0; i < counts.length; i++) {
                counts[i] = definition.offers().get(i).initialStock();
                lastRestock[i] = gameTime;
            }
        }

        /**
         * Rows that cannot or need not refill have their clock moved to now, so time spent full
         * does not count toward later refills; a purchase therefore starts the interval at the
         * moment stock first drops.
         */
        private void restock(ShopDefinition definition, long gameTime) {
            for (int i = 0; i < counts.length; i++) {
                Offer offer = definition.offers().get(i);
                if (offer.initialStock() <= 0 || counts[i] >= offer.initialStock()
                        || offer.restockTicks() <= 0L) {
                    lastRestock[i] = gameTime;
                    continue;
                }
                // Clamped at 0 in case game time is below the recorded time.
                long elapsed = Math.max(0L, gameTime - lastRestock[i]);
                // Only whole intervals count, and the clock advances by exactly those intervals so
                // the remainder carries over. Example: interval 120, 300 ticks elapsed: 2 units
                // restored, clock moves 240, 60 ticks carried.
                long restored = elapsed / offer.restockTicks();
                if (restored > 0L) {
                    // Capped at starting stock; once full, the next call resets the clock.
                    counts[i] = (int) Math.min(offer.initialStock(), counts[i] + restored);
                    lastRestock[i] += restored * offer.restockTicks();
                }
            }
        }
    }

    /**
     * Chest menu whose top area shows offers, with the sell button in its last slot; clicks there
     * become purchases instead of item moves, while the player inventory below behaves normally.
     */
    private static final class OsrsShopMenu extends ChestMenu {
        private final ServerPlayer customer;
        private final ShopDefinition definition;
        private final SimpleContainer display;
        /**
         * Top-area slot count, rows × 9; the sell button sits at shopSlots − 1.
         */
        private final int shopSlots;
        /**
         * Game time of the last redraw, used by broadcastChanges to redraw Treehouse once a
         * second.
         */
        private long lastDisplayTime;
        /**
         * Deal rows drawn at the last redraw, compared on each broadcast to catch a change in the
         * deals.
         */
        private List<String> displayedDeals = List.of();

        private OsrsShopMenu(int containerId, Inventory inventory, ServerPlayer customer,
                             ShopDefinition definition) {
            // Rows and container are computed as arguments because the super call, which must come
            // first, needs both.
            this(containerId, inventory, customer, definition,
                    shopRows(definition), new SimpleContainer(shopRows(definition) * SLOTS_PER_ROW));
        }

        private OsrsShopMenu(int containerId, Inventory inventory, ServerPlayer customer,
                             ShopDefinition definition, int rows, SimpleContainer display) {
            super(menuType(rows), containerId, inventory, display, rows);
            this.customer = customer;
            this.definition = definition;
            this.display = display;
            this.shopSlots = rows * SLOTS_PER_ROW;
            // Fills the display before the menu is first sent.
            refreshDisplay();
        }

        /**
         * Rows hold every offer plus the sell slot, clamped to 3..6. Example: 34 offers give (34 +
         * 1 + 8) / 9 = 4 rows, 36 slots, with the sell button in slot 35.
         */
        private static int shopRows(ShopDefinition definition) {
            int reservedSellSlot = 1;
            int requiredRows = (definition.offers().size() + reservedSellSlot + SLOTS_PER_ROW - 1)
                    / SLOTS_PER_ROW;
            return Math.max(MIN_SHOP_ROWS, Math.min(MAX_SHOP_ROWS, requiredRows));
        }

        /**
         * Only 3 to 6 rows have a vanilla chest menu type; shopRows keeps the count within that
         * range.
         */
        private static MenuType<?> menuType(int rows) {
            return switch (rows) {
                case 3 -> MenuType.GENERIC_9x3;
                case 4 -> MenuType.GENERIC_9x4;
                case 5 -> MenuType.GENERIC_9x5;
                case 6 -> MenuType.GENERIC_9x6;
                default -> throw new IllegalArgumentException("Unsupported shop row count: " + rows);
            };
        }

        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player player) {
            // Ignores clicks from anyone but the customer, or once this menu is no longer open or
            // valid for them.
            if (player != customer || customer.containerMenu != this || !stillValid(player)) {
                return;
            }
            // Negative ids, such as clicks outside the window, and player-inventory slots go to
            // vanilla handling.
            if (slotId < 0 || slotId >= shopSlots) {
                super.clicked(slotId, button, clickType, player);
                return;
            }
            if (slotId == shopSlots - 1) {
                // Only a plain left click with an empty cursor opens the sell menu; its callback
                // reopens this shop.
                if (clickType == ClickType.PICKUP && button == 0 && getCarried().isEmpty()) {
                    SurplusSellMenu.openForShop(customer, definition.title(),
                            () -> OsrsShopTrading.open(customer, definition.shop()));
                }
                return;
            }

            // Left click asks for 1, right for 5, shift-click for 10; other click types ask for 0
            // and are dropped, as are clicks on empty filler slots. Displayed items are never
            // picked up.
            int requestedUnits = requestedQuantity(button, clickType);
            if (requestedUnits <= 0 || slotId >= definition.offers().size()) {
                return;
            }
            buy(slotId, requestedUnits);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Shift-clicks from the player inventory move nothing into the shop.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
            // Double-click collecting cannot pull displayed shop items.
            return slot.container != display && super.canTakeItemForPickAll(stack, slot);
        }

        @Override
        public boolean canDragTo(Slot slot) {
            // Drag-splitting cannot place items into display slots.
            return slot.container != display && super.canDragTo(slot);
        }

        private static int requestedQuantity(int button, ClickType clickType) {
            if (clickType == ClickType.PICKUP) {
                return button == 0 ? 1 : button == 1 ? 5 : 0;
            }
            return clickType == ClickType.QUICK_MOVE ? 10 : 0;
        }

        /**
         * Reads counts through stock(), which applies pending restock first, then redraws every
         * top slot: offers at their index, empty stacks in filler slots, and the sell button last.
         */
        private void refreshDisplay() {
            long gameTime = customer.level().getGameTime();
            lastDisplayTime = gameTime;
            ShopStock current = stock(customer.getServer(), definition, gameTime);
            TreehouseDailyDeals deals = dailyDeals(customer.getServer(), definition);
            // Remembers the deal rows drawn, so broadcastChanges can spot a change.
            displayedDeals = deals == null ? List.of() : deals.discountedRows();
            for (int slot = 0; slot < shopSlots; slot++) {
                if (slot >= definition.offers().size()) {
                    display.setItem(slot, ItemStack.EMPTY);
                    continue;
                }
                Offer offer = definition.offers().get(slot);
                ItemStack stack = OsrsShopTrading.stack(offer, 1);
                int available = current.counts[slot];
                // With zero or one left the stack still shows a single item; the true count is in
                // the lore.
                if (available > 1) {
                    // Show the available stock as the stack size, capped at one full stack.
                    stack.setCount(Math.min(available, stack.getMaxStackSize()));
                }
                // Labelled rows show the label instead of the item name.
                if (offer.label() != null) {
                    stack.set(DataComponents.CUSTOM_NAME,
                            Component.literal(offer.label()).withStyle(ChatFormatting.WHITE));
                }
                // The price shown is what the next single unit would cost at the current count,
                // with any deal applied.
                long price = purchasePrice(offer, available, deals);
                List<Component> lore = new ArrayList<>(List.of(
                        Component.literal("OSRS stock: " + String.format("%,d", available)
                                        + " / " + String.format("%,d", offer.initialStock()))
                                .withStyle(available == 0 ? ChatFormatting.RED : ChatFormatting.AQUA),
                        Component.literal(restockLabel(offer)).withStyle(ChatFormatting.GRAY),
                        Component.literal("Current price: " + compactPrice(price) + " coins")
                                .withStyle(ChatFormatting.GOLD),
                        Component.literal("Left: 1  Right: 5  Shift: 10").withStyle(ChatFormatting.DARK_GRAY)));
                // Deal lines go to the top of the lore, followed by the undiscounted price for
                // comparison, and the item gets a glint.
                if (deals != null && deals.isDiscounted(offer.rowId())) {
                    lore.add(0, Component.literal("Daily deal: 50% off until morning!")
                            .withStyle(ChatFormatting.GREEN));
                    lore.add(1, Component.literal("Normally "
                                    + compactPrice(currentUnitPrice(offer, available)) + " coins")
                            .withStyle(ChatFormatting.GRAY));
                    stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
                }
                stack.set(DataComponents.LORE, new ItemLore(lore));
                display.setItem(slot, stack);
            }
            // Written last, so this slot holds the sell button after every redraw; offers stay
            // below it because validateStock caps them at 53 and shopRows reserves a slot for the
            // button.
            display.setItem(shopSlots - 1, SurplusSellMenu.shopButton());
        }

        /**
         * Other shops redraw only when opened and after each purchase attempt, so restock they
         * gain while open appears on the next click.
         */
        @Override
        public void broadcastChanges() {
            // Treehouse stock and daily deals change over time; refresh once a second or when the deals change.
            if (definition.shop() == Shop.TREEHOUSE_BARGAINS && (customer.level().getGameTime() - lastDisplayTime >= TICKS_PER_SECOND
                    || !TreehouseDailyDeals.get(customer.getServer()).discountedRows().equals(displayedDeals))) {
                refreshDisplay();
            }
            super.broadcastChanges();
        }

        private void buy(int offerIndex, int requestedUnits) {
            Offer offer = definition.offers().get(offerIndex);
            long gameTime = customer.level().getGameTime();
            // Stock is reserved first and coins charged second; every branch ends with a redraw.
            Reservation reservation = OsrsShopTrading.reserve(customer.getServer(), definition,
                    offerIndex, requestedUnits, gameTime);
            if (reservation.units() == 0) {
                customer.sendSystemMessage(Component.literal("That item is out of stock.")
                        .withStyle(ChatFormatting.RED), true);
                refreshDisplay();
                return;
            }
            // A failed charge releases exactly the reserved units, which release caps at starting
            // stock.
            if (!CoinPouchData.spendCarried(customer, reservation.price())) {
                OsrsShopTrading.release(customer.getServer(), definition, offerIndex,
                        reservation.units(), gameTime);
                customer.sendSystemMessage(Component.literal("You need "
                        + String.format("%,d", reservation.price()) + " carried coins for that trade.")
                        .withStyle(ChatFormatting.RED), true);
                refreshDisplay();
                return;
            }
            // Units times pack size: 5 bait packs of 100 grant 500 bait. multiplyExact throws
            // rather than wrapping.
            int grantedCount = Math.multiplyExact(reservation.units(), offer.itemQuantity());
            grant(offer, grantedCount);
            // The message uses the label if set, otherwise the display name of one generated item.
            String itemName = offer.label() == null
                    ? OsrsShopTrading.stack(offer, 1).getHoverName().getString() : offer.label();
            customer.sendSystemMessage(Component.literal("Bought " + String.format("%,d", grantedCount)
                            + "x " + itemName + " for " + String.format("%,d", reservation.price())
                            + " coins.")
                            .withStyle(ChatFormatting.GREEN), true);
            refreshDisplay();
        }

        /**
         * Splits the grant into stacks no larger than the item's limit and adds each to the
         * inventory, dropping what does not fit at the player. Example with a limit of 64: 500
         * items go as seven stacks of 64 and one of 52.
         */
        private void grant(Offer offer, int count) {
            ItemStack template = OsrsShopTrading.stack(offer, 1);
            int maximumStack = Math.max(1, template.getMaxStackSize());
            for (int remaining = count; remaining > 0; ) {
                int size = Math.min(remaining, maximumStack);
                ItemStack purchased = template.copyWithCount(size);
                // Inventory.add shrinks the stack by what it stored, so a non-empty stack after a
                // failed add is the overflow to drop.
                if (!customer.getInventory().add(purchased) && !purchased.isEmpty()) {
                    customer.drop(purchased, false);
                }
                remaining -= size;
            }
        }
    }
}
