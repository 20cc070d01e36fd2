/*
 * Builds a fixed list of coin-priced offers, checks it against the merchant's stocking rules and
 * opens it as a 9x6 chest menu whose slot index is the offer's list index. Each open rebuilds the
 * list, and the new menu fills its display slots with copies carrying description and price lore.
 * Left-clicking a filled display slot on the server runs buy, which first produces the item, then
 * charges the player's carried coins, then hands the item over; the other ways of taking items out
 * of the display are blocked.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.item.AccessoryEffects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class MarketMerchantTrading {
    public static final String MENU_TITLE = "Market Merchant Trades";

    private MarketMerchantTrading() {
    }

    /**
     * Offers are rebuilt on every call, so a missing registry item or a broken stocking rule
     * throws here, when the menu is opened.
     */
    public static void open(ServerPlayer player) {
        List<Offer> offers = buildOffers();
        player.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) ->
                MarketMerchantMenu.create(containerId, inventory, offers), Component.literal(MENU_TITLE)));
    }

    /**
     * Matches the 54 slots of a six-row chest menu; validateOffers refuses more offers than this.
     */
    private static final int SHOP_SLOTS = 54;
    private static final long SUPPLY_PRICE = 5_000L;
    private static final long GEM_PRICE = 50_000L;
    private static final long INGREDIENT_PRICE = 75_000L;
    private static final long RARE_INGREDIENT_PRICE = 100_000L;
    private static final long ESCAPE_CRYSTAL_PRICE = 100_000L;
    private static final long ENCHANTED_BOOK_PRICE = 200_000L;
    private static final long TOTEM_PRICE = 500_000L;
    private static final long JAR_PRICE = 2_500_000L;

    /**
     * Used twice by validateOffers: as the only accessories allowed and as the only allowed ids
     * ending in _gloves.
     */
    private static final Set<String> ALLOWED_GLOVES = Set.of(
            "bronze_gloves", "iron_gloves", "steel_gloves", "black_gloves", "mithril_gloves");

    /**
     * List order is slot order. The code adds 53 offers, leaving one of the 54 slots free.
     */
    private static List<Offer> buildOffers() {
        List<Offer> offers = new ArrayList<>();
        addModOffers(offers, "Gem", GEM_PRICE, List.of("sapphire", "emerald", "ruby", "diamond",
                "red_diamond", "dragonstone", "onyx", "zenyte"));
        addModOffer(offers, "armadylean_plate", "Armour ingredient", RARE_INGREDIENT_PRICE);
        addModOffer(offers, "bandosian_components", "Armour ingredient", RARE_INGREDIENT_PRICE);
        addModOffer(offers, "chromium_ingot", "Weapon ingredient", RARE_INGREDIENT_PRICE);
        addModOffer(offers, "vial_of_blood", "Blood ingredient", INGREDIENT_PRICE);
        addModOffer(offers, "escape_crystal", "Escape crystal", ESCAPE_CRYSTAL_PRICE);
        // This stack is only the preview; the purchased item comes from randomEnchantedBook, so
        // the custom name never appears on what the player receives.
        ItemStack randomBook = new ItemStack(Items.ENCHANTED_BOOK);
        randomBook.set(DataComponents.CUSTOM_NAME,
                Component.literal("Random Enchanted Book").withStyle(ChatFormatting.LIGHT_PURPLE));
        offers.add(new Offer(randomBook, "Random level 20-30 enchantments", ENCHANTED_BOOK_PRICE,
                MarketMerchantTrading::randomEnchantedBook));
        addModOffers(offers, "Boss jar", JAR_PRICE, List.of("jar_of_chemicals", "jar_of_decay",
                "jar_of_dirt", "jar_of_swamp", "jar_of_darkness", "jar_of_sand", "jar_of_souls",
                "jar_of_stone", "jar_of_smoke", "jar_of_dreams"));

        addOffer(offers, Items.IRON_PICKAXE, "Iron tool", 25_000L);
        addOffer(offers, Items.IRON_AXE, "Iron tool", 25_000L);
        addOffer(offers, Items.IRON_SHOVEL, "Iron tool", 20_000L);
        addOffer(offers, Items.IRON_HOE, "Iron tool", 20_000L);
        addModOffer(offers, "mithril_pickaxe", "Mithril tool", 50_000L);
        addModOffer(offers, "mithril_axe", "Mithril tool", 50_000L);
        addModOffer(offers, "adamant_pickaxe", "Adamant tool", 75_000L);

        addModOffer(offers, "bronze_gloves", "Low-tier gloves", 15_000L);
        addModOffer(offers, "iron_gloves", "Low-tier gloves", 25_000L);
        addModOffer(offers, "steel_gloves", "Low-tier gloves", 30_000L);
        addModOffer(offers, "black_gloves", "Low-tier gloves", 40_000L);
        addModOffer(offers, "mithril_gloves", "Highest available gloves", 50_000L);

        addOffer(offers, Items.WHEAT_SEEDS, "Seed", SUPPLY_PRICE);
        addOffer(offers, Items.PUMPKIN_SEEDS, "Seed", SUPPLY_PRICE);
        addOffer(offers, Items.MELON_SEEDS, "Seed", SUPPLY_PRICE);
        addOffer(offers, Items.BEETROOT_SEEDS, "Seed", SUPPLY_PRICE);
        addOffer(offers, Items.OAK_SAPLING, "Tree sapling", SUPPLY_PRICE);
        addOffer(offers, Items.SPRUCE_SAPLING, "Tree sapling", SUPPLY_PRICE);
        addOffer(offers, Items.BIRCH_SAPLING, "Tree sapling", SUPPLY_PRICE);
        addOffer(offers, Items.JUNGLE_SAPLING, "Tree sapling", SUPPLY_PRICE);
        addOffer(offers, Items.ACACIA_SAPLING, "Tree sapling", SUPPLY_PRICE);
        addOffer(offers, Items.DARK_OAK_SAPLING, "Tree sapling", SUPPLY_PRICE);
        addOffer(offers, Items.CHERRY_SAPLING, "Tree sapling", SUPPLY_PRICE);
        addOffer(offers, Items.MANGROVE_PROPAGULE, "Tree sapling", SUPPLY_PRICE);
        addOffer(offers, Items.IRON_HORSE_ARMOR, "Horse armor", 50_000L);
        addOffer(offers, Items.GOLDEN_HORSE_ARMOR, "Horse armor", 75_000L);
        addOffer(offers, Items.DIAMOND_HORSE_ARMOR, "Horse armor", 100_000L);
        addOffer(offers, Items.TOTEM_OF_UNDYING, "Totem", TOTEM_PRICE);
        addModOffer(offers, "totem_of_the_void", "Totem", TOTEM_PRICE);
        validateOffers(offers);
        // Immutable copy, captured by the menu provider and indexed by the clicked slot.
        return List.copyOf(offers);
    }

    private static void addModOffers(List<Offer> offers, String description, long price,
            List<String> itemIds) {
        for (String itemId : itemIds) {
            addModOffer(offers, itemId, description, price);
        }
    }

    private static void addModOffer(List<Offer> offers, String itemId,
            String description, long price) {
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("anotherscape", itemId);
        // An id absent from the registry throws rather than being skipped, so one missing item
        // stops the shop from opening.
        Item item = BuiltInRegistries.ITEM.getOptional(key)
                .orElseThrow(() -> new IllegalStateException("Missing Market Merchant item " + key));
        addOffer(offers, item, description, price);
    }

    private static void addOffer(List<Offer> offers, Item item, String description, long price) {
        ItemStack itemStack = new ItemStack(item);
        // The template stack is captured and copied on each purchase, so buyers never receive or
        // change the shared instance.
        offers.add(new Offer(itemStack, description, price, ignored -> itemStack.copy()));
    }

    private static ItemStack randomEnchantedBook(ServerPlayer player) {
        // nextInt(11) yields 0 to 10, so the power is 20 to 30 inclusive, matching the offer's
        // description.
        int enchantmentPower = 20 + player.getRandom().nextInt(11);
        return EnchantmentHelper.enchantItem(player.getRandom(), new ItemStack(Items.BOOK),
                enchantmentPower, player.level().registryAccess(), Optional.empty());
    }

    private static void validateOffers(List<Offer> offers) {
        if (offers.size() > SHOP_SLOTS) {
            throw new IllegalStateException("Market Merchant has " + offers.size()
                    + " offers but the trade screen only supports " + SHOP_SLOTS);
        }
        Set<ResourceLocation> seen = new HashSet<>();
        for (Offer offer : offers) {
            // For the book offer this key is the enchanted book item; offers are compared by
            // registry key, so two offers of the same item fail even with different names.
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(offer.item().getItem());
            String itemId = key.getPath();
            if (!seen.add(key)) {
                throw new IllegalStateException("Duplicate Market Merchant offer " + key);
            }
            // Path-based rules: any id containing "defender", any accessory outside
            // ALLOWED_GLOVES, and any "_gloves" id outside it all abort the build.
            if (itemId.contains("defender")) {
                throw new IllegalStateException("Defenders cannot be sold by the Market Merchant: " + key);
            }
            if (AccessoryEffects.isAccessory(offer.item()) && !ALLOWED_GLOVES.contains(itemId)) {
                throw new IllegalStateException("Trinkets and accessories cannot be sold by the Market Merchant: " + key);
            }
            if (itemId.endsWith("_gloves") && !ALLOWED_GLOVES.contains(itemId)) {
                throw new IllegalStateException("Gloves above Mithril cannot be sold by the Market Merchant: " + key);
            }
        }
    }
    /**
     * purchasedItem makes the stack actually given and takes the buyer so the random book can use
     * the player's random source and registries; item is only the displayed template.
     */
    private record Offer(ItemStack item, String description, long price,
            Function<ServerPlayer, ItemStack> purchasedItem) {
    }

    private static final class MarketMerchantMenu extends ChestMenu {
        private final SimpleContainer display;
        private final List<Offer> offers;

        private MarketMerchantMenu(int containerId, Inventory inventory,
                SimpleContainer display, List<Offer> offers) {
            // Six rows over the display container; in a chest menu the container's 54 slots come
            // first, followed by the player inventory slots.
            super(MenuType.GENERIC_9x6, containerId, inventory, display, 6);
            this.display = display;
            this.offers = offers;
        }

        private static MarketMerchantMenu create(int containerId, Inventory inventory,
                List<Offer> offers) {
            SimpleContainer display = new SimpleContainer(SHOP_SLOTS);
            // Slots past the last offer stay empty; each preview is a copy, so adding lore leaves
            // the offer's template stack untouched.
            for (int slot = 0; slot < offers.size(); slot++) {
                Offer offer = offers.get(slot);
                ItemStack preview = offer.item().copy();
                preview.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal(offer.description()).withStyle(ChatFormatting.AQUA),
                        Component.literal("Price: " + String.format("%,d", offer.price())
                                + " carried coins").withStyle(ChatFormatting.GOLD),
                        Component.literal("Left-click to trade").withStyle(ChatFormatting.GRAY))));
                display.setItem(slot, preview);
            }
            return new MarketMerchantMenu(containerId, inventory, display, offers);
        }

        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player player) {
            // Slot ids outside the display, including player inventory slots and the negative id
            // used for clicks outside the slots, keep normal chest behaviour.
            if (slotId < 0 || slotId >= SHOP_SLOTS) {
                super.clicked(slotId, button, clickType, player);
                return;
            }
            // Inside the display nothing is ever picked up: only a plain left-click on a filled
            // slot by a server-side player buys, and any other click, including on the client, is
            // ignored.
            if (button != 0 || clickType != ClickType.PICKUP
                    || slotId >= offers.size()
                    || !(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            buy(serverPlayer, offers.get(slotId));
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Shift-clicking moves nothing in either direction, so previews cannot be pulled out
            // and inventory items cannot be pushed in.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
            // Keeps double-click collecting from gathering preview stacks out of the display.
            return slot.container != display && super.canTakeItemForPickAll(stack, slot);
        }
        private static void buy(ServerPlayer player, Offer offer) {
            // The item is made before charging so an empty result refuses the trade without
            // spending coins.
            ItemStack purchased = offer.purchasedItem().apply(player);
            if (purchased.isEmpty()) {
                player.sendSystemMessage(Component.literal("That trade is temporarily unavailable.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            // Coins are taken only when spendCarried reports success, and the item is handed over
            // only after that.
            if (!CoinPouchData.spendCarried(player, offer.price())) {
                player.sendSystemMessage(Component.literal("You need "
                        + String.format("%,d", offer.price()) + " carried coins for that trade.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }

            // The name is read before adding because Inventory.add shrinks the stack by what it
            // stores, which can leave it empty.
            String itemName = purchased.getHoverName().getString();
            // Whatever did not fit is dropped at the player instead of being lost.
            if (!player.getInventory().add(purchased) && !purchased.isEmpty()) {
                player.drop(purchased, false);
            }
            // The true flag sends these messages to the action bar rather than chat.
            player.sendSystemMessage(Component.literal("Traded "
                    + String.format("%,d", offer.price()) + " coins for " + itemName + ".")
                    .withStyle(ChatFormatting.GREEN), true);
        }
    }
}
