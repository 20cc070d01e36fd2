/*
 * Runs a chest-style shop where players buy skill capes and a max cape with coins from their
 * carried pouch. open builds a per-player Menu whose display container holds one preview per
 * catalog cape, the max cape right after them, and a help item, with glass filler everywhere else.
 * Clicks on those slots call SkillProgress purchase methods instead of moving items. The menu
 * redraws its display only when the customer's carried coins, cape-skill base levels or max-cape
 * eligibility change, checked on every broadcastChanges. validateStock checks that the stock fits
 * the layout and that every cape item is registered.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.skill.SkillCapeCatalog;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class SkillCapeShop {
    /**
     * Four rows of nine to match GENERIC_9x4; slot ids from this value upward belong to the
     * player's inventory.
     */
    private static final int SHOP_SLOTS = 36;
    /**
     * The max cape sits in the first slot after the per-skill capes, so with N catalog capes it is
     * at index N.
     */
    private static final int MAX_CAPE_SLOT = SkillCapeCatalog.CAPES.size();
    private static final int HELP_SLOT = 31;

    public static final String ROLE = "Skillcape Shopkeeper";
    public static final String TITLE = "Skillcape Shop";

    private SkillCapeShop() {
    }

    public static boolean isMerchant(OsrsNpcEntity npc) {
        // A non-pet NPC qualifies either through the spawn-hub role stored in its persistent data
        // or, failing that, by having the role as its display name.
        return !npc.isPlayerPet() && (ROLE.equals(npc.getPersistentData().getString("anotherscapeSpawnHubRole"))
                || ROLE.equals(npc.getName().getString()));
    }

    public static void open(ServerPlayer player) {
        // The menu keeps this player as its customer; the player argument passed to the factory is
        // ignored.
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new Menu(id, inventory, player),
                Component.literal(TITLE)
        ));
    }

    public static void validateStock() {
        // Keeps the max-cape slot inside the first three rows (indexes 0 to 26), clear of the help
        // item at 31 in the fourth row.
        if (MAX_CAPE_SLOT >= 27) {
            throw new IllegalStateException("Skillcape stock needs a larger shop menu");
        }
        // Building each stack throws if a cape item is not registered, so a bad catalog fails here
        // rather than when a menu is drawn.
        for (SkillCapeCatalog.SkillCape cape : SkillCapeCatalog.CAPES) {
            capeStack(cape);
        }
    }

    private static ItemStack capeStack(SkillCapeCatalog.SkillCape cape) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", cape.itemId());
        return new ItemStack(BuiltInRegistries.ITEM.getOptional(id)
                .orElseThrow(() -> new IllegalStateException("Missing skillcape shop item " + id)));
    }

    private static String gp(long amount) {
        // Locale.ROOT keeps the grouping stable across client settings, e.g. 99000 becomes "99,000
        // GP".
        return String.format(Locale.ROOT, "%,d GP", amount);
    }

    private static String skillName(String id) {
        // Falls back to the raw id when no skill entry matches, so the lore still names something.
        return SkillsBookData.SKILLS.stream()
                .filter(skill -> skill.id().equals(id))
                .map(SkillsBookData.SkillEntry::title)
                .findFirst()
                .orElse(id);
    }

    private static final class Menu extends ChestMenu {
        private final ServerPlayer customer;
        private final SimpleContainer display;
        /**
         * Starting at Long.MIN_VALUE with a null level array makes the first refreshDisplay always
         * rebuild, because a fresh array never equals null.
         */
        private long displayedCoins = Long.MIN_VALUE;
        private int[] displayedLevels;
        private boolean displayedMaxEligible;

        Menu(int id, Inventory inventory, ServerPlayer customer) {
            // Each menu gets its own display container, so previews reflect only this customer's
            // progress.
            this(id, inventory, customer, new SimpleContainer(SHOP_SLOTS));
        }

        private Menu(int id, Inventory inventory, ServerPlayer customer, SimpleContainer display) {
            super(MenuType.GENERIC_9x4, id, inventory, display, 4);
            this.customer = customer;
            this.display = display;
            // Fills the display at once so the first slot sync already shows the priced previews.
            refreshDisplay();
        }

        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player player) {
            // Ignores clicks from anyone but the customer, and any click once this menu is no
            // longer the customer's open one.
            if (player != this.customer || this.customer.containerMenu != this || !stillValid(player)) {
                return;
            }
            // Negative ids such as outside clicks, and player-inventory slots, keep normal chest
            // behaviour so the player can still move their own items.
            if (slotId < 0 || slotId >= SHOP_SLOTS) {
                super.clicked(slotId, button, clickType, player);
                return;
            }
            // Only a plain left-click with an empty cursor buys; shift-clicks, swaps, drags and
            // right-clicks do nothing, which also keeps display items from ever being picked up.
            if (clickType != ClickType.PICKUP || button != 0 || !this.getCarried().isEmpty()) {
                return;
            }
            // Slot index maps straight to catalog order; filler slots and the help slot match
            // neither branch and are ignored.
            if (slotId < SkillCapeCatalog.CAPES.size()) {
                SkillProgress.purchaseSkillCape(this.customer,
                        SkillCapeCatalog.CAPES.get(slotId).skillId());
            } else if (slotId == MAX_CAPE_SLOT) {
                SkillProgress.purchaseMaxCape(this.customer);
            }
            // Runs the refresh right away so any coin or eligibility change from the purchase
            // shows without waiting for the next tick.
            this.broadcastChanges();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Shift-click transfer does nothing in either direction.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
            // Double-click collecting may gather from the inventory but never pulls preview items
            // out of the display.
            return slot.container != this.display && super.canTakeItemForPickAll(stack, slot);
        }

        @Override
        public boolean canDragTo(Slot slot) {
            return slot.container != this.display && super.canDragTo(slot);
        }

        @Override
        public void broadcastChanges() {
            // May be called before the display field is assigned during construction.
            if (this.display != null) {
                // Rebuilds previews if tracked values changed before the parent sends slot changes
                // to the client.
                this.refreshDisplay();
            }
            super.broadcastChanges();
        }

        private void refreshDisplay() {
            long coins = CoinPouchData.carried(this.customer);
            // Levels are gathered in catalog order so index i lines up with display slot i.
            int[] levels = SkillCapeCatalog.CAPES.stream()
                    .mapToInt(cape -> SkillProgress.baseLevel(this.customer, cape.skillId()))
                    .toArray();
            // Creative players are always shown the max cape as eligible.
            boolean maxEligible = this.customer.isCreative()
                    || SkillProgress.hasMaxedSkills(this.customer);
            // Skips the rebuild when nothing the labels depend on has changed; keeping the new
            // array is fine because it is freshly built on each call.
            if (coins == this.displayedCoins
                    && Arrays.equals(levels, this.displayedLevels)
                    && maxEligible == this.displayedMaxEligible) {
                return;
            }
            this.displayedCoins = coins;
            this.displayedLevels = levels;
            this.displayedMaxEligible = maxEligible;

            // Blank-named panes cover all 36 slots first, then the capes and help item overwrite
            // their own slots.
            ItemStack filler = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
            filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            for (int slot = 0; slot < SHOP_SLOTS; slot++) {
                // Each slot gets its own copy so no two slots share one stack instance.
                this.display.setItem(slot, filler.copy());
            }

            for (int slot = 0; slot < SkillCapeCatalog.CAPES.size(); slot++) {
                SkillCapeCatalog.SkillCape cape = SkillCapeCatalog.CAPES.get(slot);
                ItemStack preview = capeStack(cape);
                // Lore lists the fixed 99,000 GP price, the required skill, the player's base
                // level (green at 99 or above, red below) and the buy status.
                preview.set(DataComponents.LORE, new ItemLore(List.of(
                        priceLabel(99000L),
                        Component.literal("Requires level 99 " + skillName(cape.skillId()))
                                .withStyle(ChatFormatting.GRAY),
                        Component.literal("Your level: " + levels[slot]).withStyle(
                                levels[slot] >= 99
                                        ? ChatFormatting.GREEN : ChatFormatting.RED),
                        purchaseLabel(levels[slot] >= 99, coins,
                                99000L)
                )));
                this.display.setItem(slot, preview);
            }

            ItemStack maxCape = new ItemStack(OsrsGeneratedContent.MAX_CAPE.get());
            // Max-cape eligibility comes from the maxed-skills check or creative mode rather than
            // any single level.
            maxCape.set(DataComponents.LORE, new ItemLore(List.of(
                    priceLabel(99000L),
                    Component.literal("Requires level 99 in every skill")
                            .withStyle(ChatFormatting.GRAY),
                    purchaseLabel(maxEligible, coins, 99000L)
            )));
            this.display.setItem(MAX_CAPE_SLOT, maxCape);

            ItemStack help = new ItemStack(Items.GOLD_NUGGET);
            help.set(DataComponents.CUSTOM_NAME,
                    Component.literal(TITLE).withStyle(ChatFormatting.GOLD));
            help.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("Carried coin pouch: " + gp(coins))
                            .withStyle(ChatFormatting.GOLD),
                    Component.literal("Pay with carried GP from your coin pouch.")
                            .withStyle(ChatFormatting.GRAY),
                    Component.literal("Left-click a cape to buy one.")
                            .withStyle(ChatFormatting.YELLOW),
                    Component.literal("Earn level 99 in its matching skill to unlock it.")
                            .withStyle(ChatFormatting.GRAY)
            )));
            // Help text repeats the live coin total, so it too changes only when refreshDisplay
            // rebuilds.
            this.display.setItem(HELP_SLOT, help);
        }

        private static Component priceLabel(long price) {
            return Component.literal("Price: " + gp(price)).withStyle(ChatFormatting.GOLD);
        }

        private static Component purchaseLabel(boolean unlocked, long coins, long price) {
            // The level check comes before the coin check, so a player lacking both sees only the
            // level message.
            if (!unlocked) {
                return Component.literal("Level requirement not met").withStyle(ChatFormatting.RED);
            }
            // Exactly the price in carried coins counts as enough.
            if (coins < price) {
                return Component.literal("Not enough carried GP").withStyle(ChatFormatting.RED);
            }
            return Component.literal("Left-click to buy one cape")
                    .withStyle(ChatFormatting.GREEN);
        }
    }
}
