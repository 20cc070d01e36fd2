/*
 * Server-side chest screen that lists a player's destroyed boats from BoatRecoverySavedData and
 * lets them pay to recover one. The constructor takes the viewer's wrecks once and calls refresh,
 * which fills the 54-slot display. Slots 0–44 hold one wreck each for the current page, and the
 * bottom row holds controls: 45 previous, 48 page info and prices, 49 close, 53 next. clicked
 * replaces normal item handling, so icons stay where they are. It maps the slot to a wreck or a
 * control, then either changes page and redraws, or passes the wreck to BoatRecovery.recover and
 * closes on success.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModItems;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Extends ChestMenu for its 9x6 layout; the item-moving paths below are overridden so the display
 * stacks stay in place.
 */
public final class BoatRecoveryMenu extends ChestMenu {
    /**
     * Wrecks per page: the top five rows of nine; the sixth row is kept for controls.
     */
    private static final int PAGE_SIZE = 45;
    private final ServerPlayer viewer;
    private final Entity shipwright;
    private final SimpleContainer display;
    /**
     * A list built once at construction and sorted by name then UUID; wrecks captured or recovered
     * while the menu is open don't appear until it is reopened.
     */
    private final List<BoatRecoverySavedData.Wreck> wrecks;
    /**
     * Zero-based page index; refresh and clicked both find the wreck index as page * 45 + slot.
     */
    private int page;

    BoatRecoveryMenu(int id, ServerPlayer player, Entity shipwright) {
        this(id, player, shipwright, new SimpleContainer(54));
    }

    private BoatRecoveryMenu(int id, ServerPlayer player, Entity shipwright, SimpleContainer display) {
        super(MenuType.GENERIC_9x6, id, player.getInventory(), display, 6);
        this.viewer = player;
        this.shipwright = shipwright;
        this.display = display;
        this.wrecks = BoatRecoverySavedData.get(player.server).owned(player.getUUID());
        refresh();
    }

    static void open(ServerPlayer player, Entity shipwright) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, ignored) -> new BoatRecoveryMenu(id, player, shipwright),
                Component.literal("Shipwright - Boat Recovery")));
    }

    @Override
    public boolean stillValid(Player player) {
        // Rejects any player other than the one the menu was built for, and otherwise defers to
        // BoatRecovery.canUse with the shipwright.
        return player == viewer && BoatRecovery.canUse(viewer, this.shipwright);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click returns nothing, so neither icons nor the player's own items move.
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slot, int button, net.minecraft.world.inventory.ClickType type, Player player) {
        // Only a plain left-click pickup with an empty cursor, by the owning viewer while this
        // menu is still open, does anything; other clicks return without calling the superclass,
        // so no stack moves.
        if (player != viewer || viewer.containerMenu != this || !stillValid(player)
                || type != net.minecraft.world.inventory.ClickType.PICKUP
                || button != 0
                || !getCarried().isEmpty()) {
            return;
        }
        // Example: on page 1, slot 3 selects wreck 48, and the click is ignored when only 48
        // wrecks exist.
        if (slot >= 0 && slot < PAGE_SIZE && page * PAGE_SIZE + slot < wrecks.size()) {
            BoatRecoverySavedData.Wreck wreck = wrecks.get(page * PAGE_SIZE + slot);
            // The menu closes only when recovery succeeds; on failure it stays open on the same
            // page.
            if (BoatRecovery.recover(viewer, shipwright, wreck.boat())) {
                viewer.closeContainer();
            }
        } else if (slot == 45 && page > 0) {
            page--;
            refresh();
        } else if (slot == 53 && (page + 1) * PAGE_SIZE < wrecks.size()) {
            page++;
            refresh();
        } else if (slot == 49) {
            viewer.closeContainer();
        }
        // Sends the slot contents to the client so it matches the server after a page change or an
        // ignored click.
        broadcastChanges();
    }

    /**
     * Blocks drag-splitting and double-click collection from touching the display icons.
     */
    @Override public boolean canDragTo(Slot slot) { return false; }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }

    private void refresh() {
        display.clearContent();
        // The loop stops at the end of the list, so the last page may be partly filled; for
        // example, 46 wrecks give page 1 a single icon in slot 0.
        for (int slot = 0; slot < PAGE_SIZE && page * PAGE_SIZE + slot < wrecks.size(); slot++) {
            BoatRecoverySavedData.Wreck wreck = wrecks.get(page * PAGE_SIZE + slot);
            // A switch expression over the kind enum with no default, so a new kind won't compile
            // until it gets an item here.
            Item item = switch (wreck.kind()) {
                case RAFT -> ModItems.RAFT.get();
                case SKIFF -> ModItems.SKIFF.get();
                case SLOOP -> ModItems.SLOOP.get();
            };
            display.setItem(slot, icon(item,
                    wreck.name(),
                    wreck.kind().id + " | " + wreck.boat().toString().substring(0, 8),
                    "Recovery: " + BoatRecovery.gp(BoatRecovery.price(wreck.kind())),
                    "Click to pay carried GP and launch nearby",
                    "Full hull health; all attachments retained",
                    "Cargo dropped where the boat was destroyed"));
        }
        // Slot 22 is the centre of the five-row wreck area.
        if (wrecks.isEmpty()) {
            display.setItem(22, icon(Items.OAK_BOAT,
                    "No destroyed boats to recover",
                    "Your owned boats become recoverable when destroyed"));
        }
        if (page > 0) display.setItem(45, icon(Items.ARROW, "Previous page"));
        // Page count is the ceiling of wrecks / 45, at least 1: 46 wrecks give (46 + 44) / 45 = 2,
        // and an empty list still reads Page 1 / 1.
        display.setItem(48, icon(Items.COMPASS, "Page " + (page + 1) + " / " + Math.max(1, (wrecks.size() + PAGE_SIZE - 1) / PAGE_SIZE),
                "Raft: " + BoatRecovery.gp(BoatRecovery.price(SailingBoatKind.RAFT)),
                "Skiff: " + BoatRecovery.gp(BoatRecovery.price(SailingBoatKind.SKIFF)),
                "Sloop: " + BoatRecovery.gp(BoatRecovery.price(SailingBoatKind.SLOOP))));
        display.setItem(49, icon(Items.BARRIER, "Close"));
        // The next arrow appears only while a later page has wrecks, the same test clicked uses
        // for slot 53.
        if ((page + 1) * PAGE_SIZE < wrecks.size()) {
            display.setItem(53, icon(Items.ARROW, "Next page"));
        }
    }

    /**
     * Builds a display-only stack with a gold custom name and each lore string as a grey line.
     */
    private static ItemStack icon(Item item, String title, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(title).withStyle(ChatFormatting.GOLD));
        stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(lore)
                .<Component>map(line -> Component.literal(line).withStyle(ChatFormatting.GRAY))
                .toList()));
        return stack;
    }

}
