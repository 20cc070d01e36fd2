/*
 * Game tests that check the rune shops on the exported map and their trading. The first test reads
 * the bundled NPC placement JSON and picks out the rune-shop keepers. It asserts that each one
 * stands on ground tiles and on a plane the map can build, and that exactly 14 were checked. The
 * second test spawns each shop's NPC and sends a right-click through the coin economy handler. It
 * then buys one item and checks coins, inventory and displayed stock, and uses a second player to
 * confirm that earlier shops kept their own stock. The helper methods read stock and price from
 * the lore lines of the showcase item, and TestPlayer records each opened menu's title.
 */
package com.alsavia.anotherscape.economy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.RuneEssenceNpcMenu;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder groups these tests under one namespace, and switching off the template prefix lets
 * "pvm_empty" be looked up by that exact name.
 */
@GameTestHolder("anotherscape_rune_shops")
@PrefixGameTestTemplate(false)
public final class RuneShopGameTests {

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void shopAnchorsHaveMaterializedFloors(GameTestHelper helper) throws Exception {
        // Map data built for this server, used to look up each placement's tile.
        OsrsMapData data = OsrsMapData.forServer(helper.getLevel().getServer());
        try (InputStream stream = RuneShopGameTests.class.getResourceAsStream(
                "/data/anotherscape/osrs_map/npcs.json")) {
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            int checked = 0;
            for (JsonElement element : root.getAsJsonArray("placements")) {
                JsonObject placement = element.getAsJsonObject();
                String entityId = placement.get("entityId").getAsString();
                // mage_shopkeeper is kept even though it has no catalog entry, because the second
                // test maps Aubury's shop, which has no definition, to that entity.
                if (!entityId.equals("mage_shopkeeper")
                        && RuneShopCatalog.forEntity(entityId) == null) {
                    continue;
                }
                int x = placement.get("x").getAsInt();
                int y = placement.get("y").getAsInt();
                int plane = placement.get("plane").getAsInt();
                // orElseThrow makes a placement outside the exported tiles fail the test with an
                // exception.
                OsrsMapData.Tile tile = data.tileAt(plane, x, y).orElseThrow();
                helper.assertTrue(data.hasGround(tile),
                        entityId + " has cache-authored floor beneath its anchor");
                // Ground-floor anchors always pass; an anchor on an upper plane must be one the
                // map materializes.
                helper.assertTrue(plane == 0
                                || data.shouldMaterializeUpperPlane(plane, x, y),
                        entityId + " has a supported upper-floor anchor");
                checked++;
            }
            // The fixed count of 14 fails the test if rune-shop placements are added to or dropped
            // from the JSON without updating this test.
            helper.assertValueEqual(checked, 14, "Every exported rune-shop anchor is checked");
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void mapOwnersTradeAndKeepSeparateStock(GameTestHelper helper) {
        // The player makes every purchase, while the observer only opens shops to read their
        // stock, so reading stock never changes it.
        TestPlayer player = new TestPlayer(helper.getLevel());
        TestPlayer observer = new TestPlayer(helper.getLevel());
        // Records the stock each shop should show after its one purchase; it is filled only after
        // a shop's own checks are done.
        EnumMap<OsrsShopTrading.Shop, Integer> expectedStock =
                new EnumMap<>(OsrsShopTrading.Shop.class);
        // One million coins so that every shop's single purchase can be paid.
        CoinPouchData.addCarried(player, 1_000_000L);

        for (OsrsShopTrading.Shop shop : OsrsShopTrading.Shop.values()) {
            RuneShopCatalog.Definition definition = RuneShopCatalog.forShop(shop.name());
            // Shops without a catalog definition are skipped, except Aubury's, which falls back to
            // mage_shopkeeper, a 5,000 capacity and its own title.
            if (definition == null && shop != OsrsShopTrading.Shop.AUBURYS_RUNE_SHOP) {
                continue;
            }
            String entityId = definition == null ? "mage_shopkeeper" : definition.entityId();
            ResourceLocation entityType = ResourceLocation.fromNamespaceAndPath(
                    "anotherscape", entityId);
            OsrsNpcEntity entity = (OsrsNpcEntity) ((EntityType<?>) BuiltInRegistries.ENTITY_TYPE
                    .get(entityType)).create(helper.getLevel());
            // The registry lookup and create may yield no entity, so registration is asserted
            // before the entity is used.
            helper.assertTrue(entity != null, entityId + " is registered");
            entity.setOsrsMapPlacement(true);
            entity.setPos(player.position());

            PlayerInteractEvent.EntityInteract interaction =
                    new PlayerInteractEvent.EntityInteract(
                            player, InteractionHand.MAIN_HAND, entity);
            // The handler is called directly, with no event bus, and must cancel the event to show
            // that it took the click.
            CoinEconomyEvents.onNpcInteract(interaction);
            helper.assertTrue(interaction.isCanceled(),
                    entityId + " handles right-click");

            // Aubury first opens a choice menu; clicking its slot 4 must lead on to the shop, as
            // the title check below requires.
            if (shop == OsrsShopTrading.Shop.AUBURYS_RUNE_SHOP) {
                helper.assertTrue(player.containerMenu instanceof RuneEssenceNpcMenu,
                        "Aubury exposes travel, trade and talk before opening his shop");
                player.containerMenu.clicked(4, 0, ClickType.PICKUP, player);
            }

            helper.assertValueEqual(player.title,
                    definition == null ? "Aubury's Rune Shop" : definition.title(),
                    entityId + " opens the local shop");
            // Slot 0 shows the first catalog offer, which is why the capacity below comes from
            // offers().getFirst().
            ItemStack showcase = player.containerMenu.getSlot(0).getItem();
            int inventoryBefore = player.getInventory().countItem(showcase.getItem());
            long coinsBefore = CoinPouchData.carried(player);
            int catalogStock = definition == null ? 5_000
                    : definition.offers().getFirst().stock();
            int stockBefore = displayedStock(showcase);
            helper.assertTrue(stockBefore > 0 && stockBefore <= catalogStock,
                    entityId + " has nonzero stock within its catalog capacity");
            // For example, a capacity of 5000 formats as " / 5,000" with grouping separators,
            // matching the shop's lore text.
            helper.assertTrue(stockLine(showcase).endsWith(
                            String.format(" / %,d", catalogStock)),
                    entityId + " displays its own catalog capacity");
            long price = displayedPrice(showcase);
            helper.assertTrue(price > 0L, entityId + " displays a positive purchase price");
            // A left click on the showcase slot buys one unit; the next three assertions check the
            // coin change, the inventory change and the stock change.
            player.containerMenu.clicked(0, 0, ClickType.PICKUP, player);

            helper.assertValueEqual(CoinPouchData.carried(player), coinsBefore - price,
                    entityId + " charges its displayed price");
            helper.assertValueEqual(player.getInventory().countItem(showcase.getItem()),
                    inventoryBefore + 1, entityId + " delivers the rune");
            helper.assertValueEqual(
                    displayedStock(player.containerMenu.getSlot(0).getItem()), stockBefore - 1,
                    entityId + " consumes exactly one unit of its current stock");

            // Each shop bought from earlier must still show the stock it had after its own sale,
            // so a purchase here must not change another shop's stock.
            for (Map.Entry<OsrsShopTrading.Shop, Integer> expected
                    : expectedStock.entrySet()) {
                OsrsShopTrading.open(observer, expected.getKey());
                helper.assertValueEqual(
                        displayedStock(observer.containerMenu.getSlot(0).getItem()),
                        expected.getValue(),
                        entityId + " preserves " + expected.getKey() + " stock");
            }
            // Recorded after the loop above so the current shop is checked only from the next
            // iteration onward.
            expectedStock.put(shop, stockBefore - 1);
        }

        player.closeContainer();
        observer.closeContainer();
        helper.succeed();
    }

    /**
     * Returns the first lore line that starts with "OSRS stock: ", and throws if the showcase has
     * no such line.
     */
    private static String stockLine(ItemStack showcase) {
        return showcase.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().stream()
                .map(component -> component.getString())
                .filter(line -> line.startsWith("OSRS stock: "))
                .findFirst()
                .orElseThrow();
    }

    /**
     * For example, "OSRS stock: 4,999 / 5,000" becomes "4,999", then 4999 once the commas are
     * removed.
     */
    private static int displayedStock(ItemStack showcase) {
        String raw = stockLine(showcase).substring("OSRS stock: ".length())
                .split(" / ")[0]
                .replace(",", "");
        return Integer.parseInt(raw);
    }

    /**
     * Reads the "Current price: ... coins" lore line, removes commas and expands a K or M suffix;
     * for example "12K" gives 12 × 1,000 = 12,000, and "1,200" gives 1200.
     */
    private static long displayedPrice(ItemStack showcase) {
        String prefix = "Current price: ";
        String suffix = " coins";
        String line = showcase.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().stream()
                .map(component -> component.getString())
                .filter(text -> text.startsWith(prefix) && text.endsWith(suffix))
                .findFirst()
                .orElseThrow();
        String raw = line.substring(prefix.length(), line.length() - suffix.length())
                .replace(",", "");
        long scale = raw.endsWith("M") ? 1_000_000L : raw.endsWith("K") ? 1_000L : 1L;
        String digits = scale == 1L ? raw : raw.substring(0, raw.length() - 1);
        // Only whole numbers before the suffix parse, and multiplyExact throws rather than
        // wrapping if the scaled price overflows a long.
        return Math.multiplyExact(Long.parseLong(digits), scale);
    }

    /**
     * Fake player that builds menus in place, so the tests can click them directly and compare
     * their titles.
     */
    private static final class TestPlayer extends FakePlayer {
        private String title;

        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "RuneShopTest"));
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider) {
            // Closes any current menu first, so the choice menu opened by Aubury is replaced when
            // his shop opens.
            closeContainer();
            title = provider.getDisplayName().getString();
            // Container id 1 is fixed because only one menu is open at a time.
            containerMenu = provider.createMenu(1, getInventory(), this);
            return OptionalInt.of(1);
        }
    }
}
