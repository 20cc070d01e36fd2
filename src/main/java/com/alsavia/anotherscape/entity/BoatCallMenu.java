/*
 * Chest-style 9×6 menu listing the viewer's boats from the call index, 45 per page in slots 0–44,
 * with controls on the bottom row: 45 previous, 48 page info, 49 close, 53 next. Clicks count only
 * as a plain left pickup with an empty cursor. A boat slot calls BoatCall.request and closes the
 * menu when the request is accepted. Every item is a display icon in a private container rebuilt
 * by refresh, and quick-move, drag and pick-all all refuse, so icons cannot be taken out.
 */
package com.alsavia.anotherscape.entity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class BoatCallMenu extends ChestMenu {
    static final int PAGE_SIZE = 45;
    private final ServerPlayer viewer;
    private final SimpleContainer display;
    /**
     * Fetched once in the constructor; paging only re-renders this list and does not query the
     * index again.
     */
    private final List<BoatCallSavedData.Entry> boats;
    /**
     * Zero-based. Boat at list index page × 45 + slot.
     */
    private int page;

    BoatCallMenu(int id, ServerPlayer player) { this(id, player, new SimpleContainer(54)); }
    private BoatCallMenu(int id, ServerPlayer player, SimpleContainer display) {
        super(MenuType.GENERIC_9x6, id, player.getInventory(), display, 6);
        this.viewer = player; this.display = display; this.boats = BoatCallSavedData.get(player.server).owned(player.getUUID()); refresh();
    }
    public static void open(ServerPlayer player) { player.openMenu(new SimpleMenuProvider((id, inv, ignored) -> new BoatCallMenu(id, player), Component.literal("Boat Call"))); }
    /**
     * Only the player the menu was built for can use it, and only while alive and not a spectator.
     */
    @Override public boolean stillValid(Player player) { return player == viewer && player.isAlive() && !player.isSpectator(); }
    @Override public void clicked(int slot, int button, ClickType type, Player player) {
        // Ignores other players, stale menus, shift-clicks, right-clicks and clicks with something
        // on the cursor. Because a shift-click never reaches any handler, nothing can be pulled
        // out.
        if (player != viewer || viewer.containerMenu != this || !stillValid(player) || type != ClickType.PICKUP || button != 0 || !getCarried().isEmpty()) return;
        // For example, slot 2 on page 1 selects list index 47, the 48th boat. The menu closes only
        // if the request is accepted.
        if (slot >= 0 && slot < PAGE_SIZE && page * PAGE_SIZE + slot < boats.size()) { BoatCallSavedData.Entry selected = boats.get(page * PAGE_SIZE + slot); if (BoatCall.request(viewer, selected.boat())) viewer.closeContainer(); }
        else if (slot == 45 && page > 0) { page--; refresh(); }
        else if (slot == 53 && (page + 1) * PAGE_SIZE < boats.size()) { page++; refresh(); }
        else if (slot == 49) viewer.closeContainer();
        // Runs after every click, including rejected ones, so the client display is resynced with
        // the server.
        broadcastChanges();
    }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean canDragTo(Slot slot) { return false; }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }

    private void refresh() {
        display.clearContent();
        for (int slot = 0; slot < PAGE_SIZE && page * PAGE_SIZE + slot < boats.size(); slot++) {
            BoatCallSavedData.Entry boat = boats.get(page * PAGE_SIZE + slot);
            // The lore shows the kind id and the first 8 characters of the UUID (its first
            // hyphen-free group), plus the dimension and the block position.
            display.setItem(slot, icon(Items.OAK_CHEST_BOAT, boat.name(), boat.kind().id + " | " + boat.boat().toString().substring(0, 8), boat.dimension() + " | " + coordinates(boat), "Click to summon to nearby open water", "Installed teleport focus powers the call"));
        }
        // Shown in the middle of the grid only when the viewer owns no eligible boats.
        if (boats.isEmpty()) display.setItem(22, icon(Items.GLASS_BOTTLE, "No boats with a teleport focus", "Craft a teleport focus using a bottled storm", "Install it on a boat you own"));
        if (page > 0) display.setItem(45, icon(Items.ARROW, "Previous page"));
        // Ceiling division for the page count: 48 boats give (48 + 44) / 45 = 2 pages, and 0 boats
        // still show "1 / 1" through max.
        display.setItem(48, icon(Items.COMPASS, "Page " + (page + 1) + " / " + Math.max(1, (boats.size() + PAGE_SIZE - 1) / PAGE_SIZE), boats.size() + " equipped boats"));
        display.setItem(49, icon(Items.BARRIER, "Close"));
        // A next arrow appears only if entries remain past this page; 45 boats exactly give no
        // second page.
        if ((page + 1) * PAGE_SIZE < boats.size()) display.setItem(53, icon(Items.ARROW, "Next page"));
    }
    private static String coordinates(BoatCallSavedData.Entry boat) { return BlockPos.containing(boat.position()).toShortString(); }
    private static ItemStack icon(Item item, String title, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(title).withStyle(ChatFormatting.GOLD));
        stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(lore).<Component>map(line -> Component.literal(line).withStyle(ChatFormatting.GRAY)).toList()));
        return stack;
    }
}
