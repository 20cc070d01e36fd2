/*
 * Game tests for the skillcape shop: opening it from a merchant NPC, per-cape level and coin
 * checks, live refresh of an open menu, resistance to non-purchase clicks, and rejection of stale
 * or foreign menus. Each test builds a TestPlayer, which records the opened menu's title and
 * installs the created menu directly as its container. Skill progress is written straight into the
 * player's persistent data as experience per skill. A purchase is simulated as a plain left-click
 * on a shop slot. allLevels must run before level(), which the TestPlayer constructor ensures.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.skill.SkillCapeCatalog;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as written, so every test here runs in the shared "pvm_empty" structure.
 */
@GameTestHolder("anotherscape_skillcape_shop")
@PrefixGameTestTemplate(false)
public final class SkillCapeShopGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void persistentHubMerchantOpensShopWithoutSkillsBook(GameTestHelper h) {
        // Try-with-resources closes the menu and discards the fake player even when an assertion
        // throws midway.
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            // create can return null, so the assertion runs before the merchant is used.
            OsrsNpcEntity merchant = OsrsGeneratedContent.WEALTHY_CITIZEN.get().create(h.getLevel());
            h.assertTrue(merchant != null, "Friendly merchant is registered");
            try {
                // A custom name alone must already qualify the NPC, because the message ties this
                // to the synced name the client can see.
                merchant.setCustomName(Component.literal("Skillcape Shopkeeper"));
                h.assertTrue(
                    SkillCapeShop.isMerchant(merchant),
                    "Synced merchant name exposes shop interaction on the client");
                // The role is stored before the rename below, so the following assertion shows the
                // persistent role, not the name, keeps store access.
                merchant.getPersistentData()
                    .putString("anotherscapeSpawnHubRole", "Skillcape Shopkeeper");
                merchant.setCustomName(Component.literal("Renamed Skillcape Merchant"));
                h.assertTrue(
                    SkillCapeShop.isMerchant(merchant) && merchant.hasStore(),
                    "Persistent hub role retains store access after a rename");
                // The handler is called directly with a hand-built event, and cancellation is how
                // it signals the interaction was consumed.
                var event = new PlayerInteractEvent.EntityInteract(
                    player,
                    InteractionHand.MAIN_HAND,
                    merchant);
                CoinEconomyEvents.onNpcInteract(event);
                h.assertTrue(event.isCanceled(), "Right-click is handled without a Skills Book");
                // title is captured by TestPlayer.openMenu when the handler opens the shop.
                h.assertValueEqual(player.title, "Skillcape Shop", "The skillcape store opens");
                // A 9x4 menu has 36 slots, so every skill cape, the max cape and the balance slot
                // must fit within them.
                h.assertTrue(
                    player.containerMenu.getType() == MenuType.GENERIC_9x4,
                    "All capes fit into one four-row shop");
                h.assertTrue(
                    OsrsShopTrading.isShopTitle(player.title),
                    "Standard shop click controls recognize the title");
                // Ownership is set last because it must override both the name and the persistent
                // role checked above.
                merchant.setPetOwner(player);
                h.assertFalse(
                    SkillCapeShop.isMerchant(merchant),
                    "Pets never become skillcape merchants");
            } finally {
                merchant.discard();
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void everyCapeChecksItsOwnLevelAndChargesExactly99000CarriedGp(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            SkillCapeShop.validateStock();
            // Depositing moves this 99,000 into the bank and leaves carried at zero, which is why
            // the bank later reads exactly 99,000.
            CoinPouchData.addCarried(player, 99_000L);
            CoinPouchData.depositAll(player);
            SkillCapeShop.open(player);

            // Shop slot index equals catalog index, and each iteration resets the state it depends
            // on.
            for (int slot = 0; slot < SkillCapeCatalog.CAPES.size(); slot++) {
                SkillCapeCatalog.SkillCape cape = SkillCapeCatalog.CAPES.get(slot);
                Item expected = capeItem(cape);

                player.getInventory().clearContent();
                // Resetting every skill to 98 undoes the 99 set for the previous cape's skill, so
                // only this cape's skill is raised below.
                allLevels(player, 98);
                // Carried is zero at this point on every iteration, after the deposit or the
                // previous purchase, so this sets exactly the price.
                CoinPouchData.addCarried(player, 99_000L);
                h.assertTrue(
                    player.containerMenu.getSlot(slot).getItem().is(expected),
                    "Shop advertises " + cape.itemId());
                buy(player, slot);
                h.assertValueEqual(
                    player.getInventory().countItem(expected),
                    0,
                    "Level 98 cannot buy " + cape.itemId());
                h.assertValueEqual(
                    CoinPouchData.carried(player),
                    99_000L,
                    "Level failure takes no payment");

                level(player, cape.skillId(), 99);
                // Trace: 99,000 minus 1 leaves 98,999, one short of the price, while the bank
                // still holds 99,000 that must not be used.
                CoinPouchData.spendCarried(player, 1L);
                buy(player, slot);
                h.assertValueEqual(
                    CoinPouchData.carried(player),
                    98_999L,
                    "Insufficient carried coins are preserved despite a funded bank");
                h.assertValueEqual(
                    player.getInventory().countItem(expected),
                    0,
                    "Insufficient carried coins cannot buy " + cape.itemId());

                // Restoring the single coin brings carried back to exactly 99,000, and the
                // purchase must take it down to 0.
                CoinPouchData.addCarried(player, 1L);
                buy(player, slot);
                h.assertValueEqual(CoinPouchData.carried(player), 0L, "Each cape costs exactly 99,000 carried GP");
                h.assertValueEqual(CoinPouchData.banked(player), 99_000L, "Banked coins remain untouched");
                assertPristineCape(h, player, expected);

                // Carried is now 0, so this click must be refused and the count must stay at one.
                buy(player, slot);
                h.assertValueEqual(
                    player.getInventory().countItem(expected),
                    1,
                    "An unfunded repeated click cannot duplicate a paid cape");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void openMenuRefreshesLevelsAndBalanceAndRechecksPurchase(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            // The constructor set every skill to 98, which is the level the first lore check
            // expects.
            SkillCapeShop.open(player);
            AbstractContainerMenu menu = player.containerMenu;

            h.assertTrue(
                lore(menu.getSlot(0).getItem()).contains("Your level: 98"),
                "Initial earned level is visible");
            level(player, SkillCapeCatalog.CAPES.getFirst().skillId(), 99);
            CoinPouchData.addCarried(player, 100_000L);
            // broadcastChanges is the refresh point for the open menu, after which the displayed
            // level and balance must change.
            menu.broadcastChanges();
            h.assertTrue(
                lore(menu.getSlot(0).getItem()).contains("Your level: 99"),
                "Open shop refreshes the skill level");
            h.assertTrue(
                lore(menu.getSlot(31).getItem()).contains("100,000 GP"),
                "Open shop refreshes carried coins");

            // The level drops without a broadcast, so the purchase has to read current experience
            // rather than the stale lore.
            level(player, SkillCapeCatalog.CAPES.getFirst().skillId(), 98);
            buy(player, 0);
            h.assertValueEqual(
                CoinPouchData.carried(player),
                100_000L,
                "Purchase checks current XP even before the display refreshes");
            h.assertTrue(
                lore(menu.getSlot(0).getItem()).contains("Your level: 98"),
                "Rejected purchase refreshes its level");

            level(player, SkillCapeCatalog.CAPES.getFirst().skillId(), 99);
            buy(player, 0);
            // Trace: 100,000 carried minus the 99,000 price leaves 1,000, which is below the
            // price, so the cape lore switches to the shortage message.
            h.assertValueEqual(CoinPouchData.carried(player), 1_000L, "Purchase uses the current level and price");
            h.assertTrue(lore(menu.getSlot(31).getItem()).contains("1,000 GP"), "Payment updates the visible balance");
            h.assertTrue(
                lore(menu.getSlot(0).getItem()).contains("Not enough carried GP"),
                "Affordability updates after purchase");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void maxCapeRequiresEverySkillAndUsesTheExistingPrice(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            SkillCapeShop.open(player);
            // The max cape sits in the slot right after the last skill cape.
            int slot = SkillCapeCatalog.CAPES.size();
            Item maxCape = OsrsGeneratedContent.MAX_CAPE.get();
            h.assertTrue(player.containerMenu.getSlot(slot).getItem().is(maxCape), "Max cape is available beside skill capes");

            CoinPouchData.addCarried(player, 99_000L);
            buy(player, slot);
            h.assertValueEqual(CoinPouchData.carried(player), 99_000L, "Unmaxed players keep their coins");
            h.assertValueEqual(player.getInventory().countItem(maxCape), 0, "Unmaxed players receive no Max cape");

            allLevels(player, 99);
            buy(player, slot);
            // Trace: 99,000 carried minus the same 99,000 price gives 0.
            h.assertValueEqual(CoinPouchData.carried(player), 0L, "Max cape charges the established price");
            assertPristineCape(h, player, maxCape);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void previewClicksCannotExtractStockOrSpendCoins(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(h.getLevel())) {
            allLevels(player, 99);
            CoinPouchData.addCarried(player, 99_000L);
            SkillCapeShop.open(player);
            AbstractContainerMenu menu = player.containerMenu;
            Item expected = capeItem(SkillCapeCatalog.CAPES.getFirst());
            // A copy is kept so the slot can later be compared with what it showed before any
            // clicks.
            ItemStack preview = menu.getSlot(0).getItem().copy();
            // A diamond in hotbar slot 0 gives SWAP with button 0 something to exchange, which the
            // later check shows did not happen.
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND));

            // Every click type other than a left PICKUP is tried on the first shop slot and must
            // leave stock, coins and cursor unchanged.
            for (ClickType click : new ClickType[] {
                ClickType.SWAP, ClickType.THROW, ClickType.CLONE, ClickType.QUICK_MOVE, ClickType.PICKUP_ALL
            }) {
                menu.clicked(0, 0, click, player);
            }
            // Button 1 is a right-click, which must not count as a purchase.
            menu.clicked(0, 1, ClickType.PICKUP, player);
            h.assertTrue(menu.quickMoveStack(player, 0).isEmpty(), "Shift-click cannot extract stock");
            h.assertFalse(menu.canTakeItemForPickAll(preview, menu.getSlot(0)), "Double-click collection excludes shop slots");
            h.assertFalse(menu.canDragTo(menu.getSlot(0)), "Dragging excludes shop slots");

            h.assertTrue(menu.getCarried().isEmpty(), "Preview clicks never put stock on the cursor");
            h.assertTrue(player.getInventory().getItem(0).is(Items.DIAMOND), "Hotbar swapping cannot replace shop stock");
            h.assertTrue(ItemStack.matches(preview, menu.getSlot(0).getItem()), "Unsupported clicks preserve stock");
            // With a diamond on the cursor, these three clicks run a full drag: start, add slot 0,
            // end, and none may place it into the shop.
            menu.setCarried(new ItemStack(Items.DIAMOND));
            menu.clicked(-999, 0, ClickType.QUICK_CRAFT, player);
            menu.clicked(0, 1, ClickType.QUICK_CRAFT, player);
            menu.clicked(-999, 2, ClickType.QUICK_CRAFT, player);
            // A left-click with an occupied cursor must neither buy nor disturb the held diamond.
            buy(player, 0);
            h.assertTrue(
                menu.getCarried().is(Items.DIAMOND) && menu.getCarried().getCount() == 1,
                "Dragging and occupied-cursor purchases preserve the cursor");
            h.assertValueEqual(CoinPouchData.carried(player), 99_000L, "Unsupported clicks cannot charge coins");
            h.assertValueEqual(player.getInventory().countItem(expected), 0, "Unsupported clicks grant no cape");

            // Only once the cursor is empty does the same left-click count as one paid purchase.
            menu.setCarried(ItemStack.EMPTY);
            buy(player, 0);
            h.assertValueEqual(CoinPouchData.carried(player), 0L, "Empty-cursor left-click makes one paid purchase");
            assertPristineCape(h, player, expected);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void replacedClosedAndOtherPlayersMenusCannotPurchase(GameTestHelper h) {
        // A second fake player is needed to click a menu it does not own.
        try (TestPlayer player = new TestPlayer(h.getLevel());
             TestPlayer other = new TestPlayer(h.getLevel())) {
            allLevels(player, 99);
            CoinPouchData.addCarried(player, 99_000L);
            SkillCapeShop.open(player);
            AbstractContainerMenu stale = player.containerMenu;

            // The other player clicks the first player's menu, which must not charge either of
            // them.
            stale.clicked(0, 0, ClickType.PICKUP, other);
            // Reopening replaces the menu, because TestPlayer.openMenu closes the old one first,
            // so the earlier instance is now stale.
            SkillCapeShop.open(player);
            stale.clicked(0, 0, ClickType.PICKUP, player);
            stale = player.containerMenu;
            // Closing leaves the current menu instance orphaned, and a click on it must still do
            // nothing.
            player.closeContainer();
            stale.clicked(0, 0, ClickType.PICKUP, player);

            h.assertValueEqual(
                CoinPouchData.carried(player),
                99_000L,
                "Invalid menu owners or sessions cannot charge coins");
            h.assertValueEqual(
                player.getInventory().countItem(capeItem(SkillCapeCatalog.CAPES.getFirst())),
                0,
                "Invalid menu owners or sessions cannot grant capes");
        }
        h.succeed();
    }

    /**
     * The item registry falls back to air for an unknown id, which assertPristineCape rejects.
     */
    private static Item capeItem(SkillCapeCatalog.SkillCape cape) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", cape.itemId()));
    }

    /**
     * Lore lines are joined with newlines after a leading empty string, which is harmless because
     * callers only use contains.
     */
    private static String lore(ItemStack stack) {
        return stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().stream()
            .map(Component::getString)
            .reduce("", (left, right) -> left + "\n" + right);
    }

    /**
     * Button 0 with PICKUP is a plain left-click, the only gesture the tests treat as a purchase.
     */
    private static void buy(TestPlayer player, int slot) {
        player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
    }

    /**
     * A new progress tree replaces any earlier one, with every skill set to the experience for the
     * given level and marked initialized.
     */
    private static void allLevels(TestPlayer player, int level) {
        CompoundTag xp = new CompoundTag();
        for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
            xp.putLong(skill.id(), SkillsBookData.experienceForLevel(level));
        }
        CompoundTag root = new CompoundTag();
        root.put("Experience", xp);
        root.putBoolean("Initialized", true);
        player.getPersistentData().put("AnotherscapeSkillProgress", root);
    }

    /**
     * This edits the existing tree in place; without a prior allLevels, getCompound returns a
     * detached empty tag and the write is lost.
     */
    private static void level(TestPlayer player, String skill, int level) {
        player.getPersistentData()
            .getCompound("AnotherscapeSkillProgress")
            .getCompound("Experience")
            .putLong(skill, SkillsBookData.experienceForLevel(level));
    }

    private static void assertPristineCape(GameTestHelper h, TestPlayer player, Item expected) {
        h.assertTrue(expected != Items.AIR, "Cape item is registered");
        h.assertValueEqual(player.getInventory().countItem(expected), 1, "Purchase delivers exactly one cape");
        boolean found = false;
        // Slots 0 to 35 cover the hotbar and main inventory but not armor or offhand.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(expected)) {
                found = true;
                // Comparing with a fresh default stack fails if any preview lore or other
                // component from the shop display carried over.
                h.assertTrue(
                    ItemStack.isSameItemSameComponents(stack, new ItemStack(expected)),
                    "Delivered cape has no preview lore or display modifications");
            }
        }
        h.assertTrue(found, "Cape arrives in the player's main inventory");
    }

    /**
     * A fake player that installs menus itself, so tests can read the title and hold references to
     * replaced or closed menus.
     */
    private static final class TestPlayer extends FakePlayer implements AutoCloseable {
        private String title;

        TestPlayer(ServerLevel level) {
            // A random UUID keeps two simultaneous test players distinct.
            super(level, new GameProfile(UUID.randomUUID(), "SkillcapeShopTest"));
            setGameMode(GameType.SURVIVAL);
            // Every test starts from level 98 in all skills, one below cape level.
            allLevels(this, 98);
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider) {
            // Closing first makes a reopened shop replace the previous menu, which the stale-menu
            // test relies on.
            closeContainer();
            title = provider.getDisplayName().getString();
            // A fixed container id of 1 is enough because only one menu is open per player at a
            // time.
            containerMenu = provider.createMenu(1, getInventory(), this);
            return OptionalInt.of(1);
        }

        @Override
        public void close() {
            closeContainer();
            discard();
        }
    }
}
