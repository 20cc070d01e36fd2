/*
 * A game test that places a teleport merchant with its spawn egg, opens its shop through the NPC
 * interaction handler, and checks the catalog and how purchases are charged. A FakePlayer subclass
 * records the menu title and builds the container menu directly on the server, so the test can
 * click shop slots without a client. Coins are added to the player's pouch before each purchase,
 * and the carried balance and orb count are checked after it, so each check depends on the balance
 * the step before left behind. The finally block closes the menu and discards both entities even
 * when an assertion throws.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.world.osrs.TeleportTabletDestination;

import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_teleport_shop")
@PrefixGameTestTemplate(false)
public final class TeleportShopGameTests {
    /**
     * Every step runs in the same tick, so the 200-tick timeout is only reached if the test never
     * calls succeed.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void placedMerchantSellsTabletsAndFixedPriceOrbs(GameTestHelper h) {
        TestPlayer player = new TestPlayer(h.getLevel());
        // Converts the test-relative position into world coordinates inside the placed template.
        BlockPos floor = h.absolutePos(new BlockPos(3, 1, 3));
        // A solid floor gives the spawn egg a block face to be used on.
        h.getLevel().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        player.setPos(Vec3.atBottomCenterOf(floor.above()));
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack((ItemLike) ModItems.TELEPORT_SHOPKEEPER_SPAWN_EGG.get()));
        // The centre of the block plus 0.5 lies on its top surface, which matches the UP face of
        // the hit.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(floor).add(0.0, 0.5, 0.0), Direction.UP, floor, false);
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));

        // Only NPCs whose shop resolves to the teleport shop are counted, inside a box grown by 2
        // around the spawn point.
        List<OsrsNpcEntity> merchants = h.getLevel().getEntitiesOfClass(
                OsrsNpcEntity.class, new AABB(floor.above()).inflate(2.0),
                npc -> OsrsShopTrading.shopFor(npc) == OsrsShopTrading.Shop.TELEPORT_SHOP);
        h.assertValueEqual(merchants.size(), 1, "Spawn egg places one working teleport merchant");
        OsrsNpcEntity merchant = merchants.getFirst();
        try {
            h.assertTrue(merchant.isNoAi() && merchant.isPersistenceRequired(),
                    "Placed merchant stays stationary and persists");
            // Renaming happens before the interaction, so the shop lookup that follows shows the
            // store is not tied to the default name.
            merchant.setCustomName(Component.literal("Travel Supplies"));
            h.assertTrue(merchant.hasStore(), "Renaming preserves the merchant identity");

            PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(
                    player, InteractionHand.MAIN_HAND, merchant);
            // The handler is called directly rather than through the event bus, and a cancelled
            // event signals that it handled the click.
            CoinEconomyEvents.onNpcInteract(event);
            h.assertTrue(event.isCanceled(), "Right-click opens the merchant");
            // The title is the one captured by TestPlayer.openMenu.
            h.assertValueEqual(player.title, "Teleport Shop", "Correct shop opens");
            h.assertTrue(OsrsShopTrading.isShopTitle(player.title),
                    "Shop supports the standard shop controls");

            AbstractContainerMenu menu = player.containerMenu;
            HashSet<String> tablets = new HashSet<>();
            // Slots before the 36 player inventory slots are shop rows;
            // the last of them is the standard seller tray.
            int shopSlots = menu.slots.size() - 36;
            // Stops one slot short so the seller tray is not collected as a tablet, and compares
            // registry paths against each destination's itemId.
            for (int slot = 0; slot < shopSlots - 1; slot++) {
                ItemStack stack = menu.getSlot(slot).getItem();
                if (!stack.isEmpty())
                    tablets.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
            }
            for (TeleportTabletDestination destination : TeleportTabletDestination.values())
                h.assertTrue(tablets.contains(destination.itemId()),
                        "Tablet is accessible: " + destination.itemId());
            h.assertTrue(!menu.getSlot(shopSlots - 1).getItem().isEmpty(),
                    "Sell tray remains accessible");

            final int orbSlot = 0;
            h.assertTrue(menu.getSlot(orbSlot).getItem().is((Item) ModItems.AWAKENERS_ORB.get()),
                    "Orb leads the catalog");
            h.assertValueEqual(OsrsShopTrading
                    .baseBuyPrice(new ItemStack((ItemLike) ModItems.AWAKENERS_ORB.get())), 100_000L,
                    "Base economy price is 100k");
            // 99,999 is one coin below the 100,000 price.
            CoinPouchData.addCarried(player, 99_999L);
            menu.clicked(orbSlot, 0, ClickType.PICKUP, player);
            h.assertValueEqual(CoinPouchData.carried(player), 99_999L,
                    "Insufficient funds are not charged");
            h.assertValueEqual(player.getInventory().countItem((Item) ModItems.AWAKENERS_ORB.get()), 0,
                    "Insufficient funds grant no orb");

            // One more coin brings the balance to exactly 100,000.
            CoinPouchData.addCarried(player, 1L);
            menu.clicked(orbSlot, 0, ClickType.PICKUP, player);
            h.assertValueEqual(CoinPouchData.carried(player), 0L,
                    "Exact 100k payment succeeds");
            h.assertValueEqual(player.getInventory().countItem((Item) ModItems.AWAKENERS_ORB.get()), 1,
                    "Paid purchase delivers one orb");

            // 600,000 pays for one orb with button 0 and five with button 1 at 100,000 each, so a
            // zero balance shows there was no price rise, and 1 + 1 + 5 gives 7 orbs.
            CoinPouchData.addCarried(player, 600_000L);
            menu.clicked(orbSlot, 0, ClickType.PICKUP, player);          // x1
            menu.clicked(orbSlot, 1, ClickType.PICKUP, player);          // x5
            h.assertValueEqual(CoinPouchData.carried(player), 0L,
                    "Repeat and bulk prices remain exactly 100k each");
            h.assertValueEqual(player.getInventory().countItem((Item) ModItems.AWAKENERS_ORB.get()), 7,
                    "Repeat and bulk purchases deliver the correct quantity");
            // Lore is read after the orb purchases to check that the shown price did not change
            // with stock.
            h.assertTrue(((ItemLore) menu.getSlot(orbSlot).getItem().get(DataComponents.LORE))
                    .lines().stream().anyMatch(line -> line.getString()
                            .equals("Current price: 100K coins")),
                    "Displayed price remains fixed after stock depletion");

            // Slot 1 is taken to hold a standard tablet, right after the orb in slot 0.
            CoinPouchData.addCarried(player, 350L);
            Item tablet = menu.getSlot(1).getItem().getItem();
            menu.clicked(1, 0, ClickType.PICKUP, player);
            h.assertValueEqual(CoinPouchData.carried(player), 0L,
                    "Standard tablet costs 350 coins");
            h.assertValueEqual(player.getInventory().countItem(tablet), 1,
                    "Tablet purchase delivers the item");
        } finally {
            // The menu is closed before the player is discarded.
            player.closeContainer();
            player.discard();
            merchant.discard();
        }
        h.succeed();
    }

    /**
     * Overrides openMenu to keep the shop's display title and to create the menu in place, with
     * container id 1, instead of sending it to a client.
     */
    private static final class TestPlayer extends FakePlayer {
        private String title;

        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "TeleportShopTest"));
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider) {
            // Closes any menu already open, so each open starts fresh.
            closeContainer();
            title = provider.getDisplayName().getString();
            containerMenu = provider.createMenu(1, getInventory(), this);
            return OptionalInt.of(1);
        }
    }
}
