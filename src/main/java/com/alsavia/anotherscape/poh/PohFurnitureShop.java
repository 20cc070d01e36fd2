/*
 * Runs a server-side chest menu that sells construction furniture: the top five rows list the
 * entries of the selected catalog category, and the bottom row holds category tabs and a button to
 * a surplus-sell screen. Clicks on the menu's own slots never reach the vanilla handler, so the
 * shown stacks are only previews; clicked turns them into tab switches or purchases. A purchase
 * checks the Construction level, then inventory room, then carried coins, before it hands over the
 * item. refreshDisplay rebuilds every display slot after each tab change or purchase.
 */
package com.alsavia.anotherscape.poh;

import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.economy.SurplusSellMenu;
import com.alsavia.anotherscape.item.PohFurnitureItem;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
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

public final class PohFurnitureShop {
    private static final int COLUMNS = 9;
    private static final int ROWS = 6;
    /**
     * Five full rows of 45 slots hold catalog entries, so an entry past index 44 of a category is
     * never shown or sold.
     */
    private static final int DISPLAY_SLOTS = COLUMNS * 5;
    /**
     * Centres the tabs in the bottom row: with the five categories that categoryIcon's switch
     * covers, (9 - 5) / 2 = 2, so the tabs sit in slots 47 to 51 and slot 53 stays free for the
     * sell button.
     */
    private static final int CATEGORY_START = DISPLAY_SLOTS + (COLUMNS - PohFurnitureCatalog.Category.values().length) / 2;

    private PohFurnitureShop() {
    }

    /**
     * Each call builds a new Menu for this player, so the category starts at INDOOR again, also
     * when the sell screen's callback reopens the shop.
     */
    public static void open(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
                (windowId, inventory, ignored) -> new Menu(windowId, inventory, player),
                net.minecraft.network.chat.Component.literal("Demon Butler's Furniture Catalog")));
    }

    private static final class Menu extends ChestMenu {
        private final ServerPlayer customer;
        private final SimpleContainer display;
        /**
         * Category whose entries fill slots 0-44; only a tab click changes it.
         */
        private PohFurnitureCatalog.Category category = PohFurnitureCatalog.Category.INDOOR;

        /**
         * Creates the 54-slot container that both the chest view and the click logic index into.
         */
        private Menu(int windowId, Inventory inventory, ServerPlayer customer) {
            this(windowId, inventory, customer, new SimpleContainer(COLUMNS * ROWS));
        }

        private Menu(int windowId, Inventory inventory, ServerPlayer customer, SimpleContainer display) {
            super(MenuType.GENERIC_9x6, windowId, inventory, display, ROWS);
            this.customer = customer;
            this.display = display;
            refreshDisplay();
        }

        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player player) {
            // Ignores clicks from anyone but the customer, or while this is not their open menu,
            // so purchases are only charged to the player the menu was built for.
            if (player != customer || customer.containerMenu != this || !stillValid(player)) {
                return;
            }
            // Negative ids and player-inventory slots go to the vanilla handler; every display
            // slot returns before that call, so preview stacks can never be picked up.
            if (slotId < 0 || slotId >= display.getContainerSize()) {
                super.clicked(slotId, button, clickType, player);
                return;
            }
            // The last slot (53) reacts only to a plain left click with an empty cursor; the
            // callback passed to the sell screen reopens this shop.
            if (slotId == display.getContainerSize() - 1) {
                if (clickType == ClickType.PICKUP && button == 0 && getCarried().isEmpty()) {
                    SurplusSellMenu.openForShop(customer, "Demon Butler's Furniture Catalog", () -> open(customer));
                }
                return;
            }
            // Tab slots map to enum order, e.g. slot 49 gives index 2, the third category.
            int categoryIndex = slotId - CATEGORY_START;
            if (categoryIndex >= 0 && categoryIndex < PohFurnitureCatalog.Category.values().length) {
                category = PohFurnitureCatalog.Category.values()[categoryIndex];
                refreshDisplay();
                return;
            }

            // The click kind sets the order size; kinds that give 0 are rejected below, as are
            // bottom-row dividers and slots past the category's entry list.
            int quantity = requestedQuantity(button, clickType);
            List<PohFurnitureCatalog.Entry> entries = PohFurnitureCatalog.entries(category);
            if (quantity <= 0 || slotId >= DISPLAY_SLOTS || slotId >= entries.size()) {
                return;
            }
            buy(entries.get(slotId), quantity);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean canTakeItemForPickAll(ItemStack itemStack, Slot targetSlot) {
            return targetSlot.container != display && super.canTakeItemForPickAll(itemStack, targetSlot);
        }

        @Override
        public boolean canDragTo(Slot targetSlot) {
            return targetSlot.container != display && super.canDragTo(targetSlot);
        }

        /**
         * Left pickup buys 1, right pickup 5, and shift-click 10 with either button; e.g. a
         * middle-button pickup (button 2) gives 0.
         */
        private static int requestedQuantity(int button, ClickType clickType) {
            if (clickType == ClickType.PICKUP) {
                return button == 0 ? 1 : button == 1 ? 5 : 0;
            }
            return clickType == ClickType.QUICK_MOVE ? 10 : 0;
        }

        private void refreshDisplay() {
            // The level is read once per refresh; creative players see every entry as unlocked,
            // matching the bypass in buy.
            int constructionLevel = SkillProgress.level(customer, "construction");
            List<PohFurnitureCatalog.Entry> entries = PohFurnitureCatalog.entries(category);
            for (int slot = 0; slot < DISPLAY_SLOTS; slot++) {
                if (slot >= entries.size()) {
                    display.setItem(slot, ItemStack.EMPTY);
                    continue;
                }
                PohFurnitureCatalog.Entry entry = entries.get(slot);
                boolean available = customer.isCreative() || constructionLevel >= entry.constructionLevel();
                // Previews come from the same create call as a purchase, with count 1 and lore
                // added.
                ItemStack stack = PohFurnitureItem.create(entry, 1);
                List<Component> lore = new ArrayList<>();
                lore.add(Component.literal("Construction " + entry.constructionLevel()
                        + (available ? " - unlocked" : " - locked"))
                        .withStyle(available ? ChatFormatting.GREEN : ChatFormatting.RED));
                // "%,d" groups thousands, e.g. 12500 prints as 12,500 in an English locale.
                lore.add(Component.literal("Price: " + String.format("%,d", entry.price()) + " coins")
                        .withStyle(ChatFormatting.GOLD));
                lore.add(Component.literal("Left: 1  Right: 5  Shift: 10")
                        .withStyle(ChatFormatting.DARK_GRAY));
                stack.set(DataComponents.LORE, new ItemLore(lore));
                display.setItem(slot, stack);
            }

            // Every bottom-row slot first gets a blank-named pane; tabs and the sell button then
            // overwrite their slots, leaving panes in 45, 46 and 52.
            ItemStack divider = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
            divider.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            for (int slot = DISPLAY_SLOTS; slot < display.getContainerSize(); slot++) {
                display.setItem(slot, divider.copy());
            }

            PohFurnitureCatalog.Category[] categories = PohFurnitureCatalog.Category.values();
            for (int i = 0; i < categories.length; i++) {
                PohFurnitureCatalog.Category entryCategory = categories[i];
                boolean active = entryCategory == category;
                ItemStack tab = new ItemStack(categoryIcon(entryCategory));
                tab.set(DataComponents.CUSTOM_NAME, Component.literal((active ? "Selected: " : "Open: ")
                        + entryCategory.displayName())
                        .withStyle(active ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
                // Counts every entry of the category, including any past the 45 that can be shown.
                tab.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal(PohFurnitureCatalog.entries(entryCategory).size()
                                + " furnishings")
                                .withStyle(ChatFormatting.GRAY))));
                display.setItem(CATEGORY_START + i, tab);
            }

            display.setItem(display.getContainerSize() - 1, SurplusSellMenu.shopButton());
            // Sends the rewritten slots to the client.
            broadcastChanges();
        }

        /**
         * The switch has no default, so each new category value needs an icon here before the code
         * compiles.
         */
        private static Item categoryIcon(PohFurnitureCatalog.Category category) {
            return switch (category) {
                case INDOOR -> Items.CHEST;
                case GARDEN -> Items.OAK_SAPLING;
                case BANNERS_AND_STATUES -> Items.WHITE_BANNER;
                case MAGIC -> Items.ENDER_EYE;
                case LIGHTING -> Items.LANTERN;
            };
        }

        /**
         * Checks run before payment and coins are taken last, so a failed level or room check
         * costs nothing.
         */
        private void buy(PohFurnitureCatalog.Entry entry, int quantity) {
            int constructionLevel = SkillProgress.level(customer, "construction");
            if (!customer.isCreative() && constructionLevel < entry.constructionLevel()) {
                customer.displayClientMessage(Component.literal(entry.name() + " requires Construction level "
                        + entry.constructionLevel() + ". Your level is " + constructionLevel + ".")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            ItemStack purchased = PohFurnitureItem.create(entry, quantity);
            if (!hasRoom(purchased)) {
                customer.displayClientMessage(Component.literal("Make room in your inventory first.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            // multiplyExact throws ArithmeticException instead of wrapping when price times
            // quantity overflows, so the charge cannot wrap to a small or negative value.
            long price = Math.multiplyExact(entry.price(), quantity);
            // Creative players skip payment, but the confirmation still states the price.
            if (!customer.isCreative() && !CoinPouchData.spendCarried(customer, price)) {
                customer.displayClientMessage(Component.literal("You need " + String.format("%,d", price)
                        + " carried coins for that order.").withStyle(ChatFormatting.RED), true);
                return;
            }
            customer.getInventory().add(purchased);
            customer.getInventory().setChanged();
            customer.displayClientMessage(Component.literal("The demon butler sells you " + quantity + "x "
                    + entry.name() + " for " + String.format("%,d", price) + " coins.")
                    .withStyle(ChatFormatting.GREEN), true);
            refreshDisplay();
        }

        /**
         * Any empty slot is enough; otherwise one matching stack must fit the whole order, e.g. a
         * stack of 60 with a maximum of 64 accepts an order of 1 but not 5, since amounts are not
         * split across stacks.
         */
        private boolean hasRoom(ItemStack wanted) {
            Inventory inventory = customer.getInventory();
            if (inventory.getFreeSlot() >= 0) {
                return true;
            }
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack existing = inventory.getItem(slot);
                if (ItemStack.isSameItemSameComponents(existing, wanted)
                        && existing.getCount() + wanted.getCount() <= existing.getMaxStackSize()) {
                    return true;
                }
            }
            return false;
        }
    }
}
