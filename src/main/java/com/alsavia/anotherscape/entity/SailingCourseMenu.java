/*
 * Shows one server player a 6-row chest screen of display-only icons for starting sailing courses,
 * buying kegs with coins or marks, cancelling a run and closing. refresh() rebuilds every icon
 * from SailingCourseCatalog, SailingKegCatalog and the player's SailingCourses data. It runs at
 * construction, after each handled click, and from broadcastChanges once 20 or more game ticks
 * have passed since the last rebuild. clicked never calls the superclass; it turns slot numbers
 * into actions, and the quick-move, drag and pick-all overrides keep icons from being taken.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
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

public final class SailingCourseMenu extends ChestMenu {
    private final ServerPlayer viewer;
    private final SimpleContainer display;
    /**
     * Game time of the last rebuild; broadcastChanges compares against it to throttle refreshes.
     */
    private long refreshed;

    private SailingCourseMenu(int id, ServerPlayer player) {
        // 9 × 6 = 54 slots, matching the GENERIC_9x6 screen with 6 rows.
        this(id, player, new SimpleContainer(9 * 6));
    }

    private SailingCourseMenu(int id, ServerPlayer player, SimpleContainer display) {
        super(MenuType.GENERIC_9x6, id, player.getInventory(), display, 6);
        this.viewer = player;
        this.display = display;
        // Fills the icons before the first sync to the client.
        refresh();
    }

    public static void open(ServerPlayer player) {
        // The menu is tied to the player passed here, not to the inventory the provider receives.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, ignored) -> new SailingCourseMenu(id, player),
                Component.literal("Sailing courses & kegs")));
    }

    @Override public boolean stillValid(Player player) {
        return player == viewer && player.isAlive();
    }

    @Override public void clicked(int slot, int button, ClickType clickType, Player player) {
        // Ignores clicks from anyone but the viewer, on a menu no longer open, of any type other
        // than PICKUP, while a stack is carried, or with a button other than left (0) or right
        // (1).
        if (player != viewer || viewer.containerMenu != this || !stillValid(player)
                || clickType != ClickType.PICKUP || !getCarried().isEmpty()
                || (button != 0 && button != 1)) return;
        // Courses sit on odd slots starting at 11, so slot 13 maps to (13 − 11) / 2 = course 1;
        // only a left-click starts a course.
        if (button == 0 && slot >= 11 && slot <= 15 && (slot - 11) % 2 == 0) {
            SailingCourses.start(viewer, SailingCourseCatalog.all().get((slot - 11) / 2));
        }
        // Keg offers fill slots from 28 onward in catalog order; the last argument is true for a
        // right-click, which the lore lists as paying in marks.
        if (slot >= 28 && slot < 28 + SailingKegCatalog.offers().size()) {
            SailingCourses.buy(viewer, SailingKegCatalog.offers().get(slot - 28), button == 1);
        }
        if (slot == 48 && button == 0) SailingCourses.cancel(viewer,
                "Course cancelled. Your records and marks are saved.");
        if (slot == 49 && button == 0) viewer.closeContainer();
        // Rebuilds and syncs only if this menu is still the open one, since an action such as
        // closing can leave it.
        if (viewer.containerMenu == this) { refresh(); broadcastChanges(); }
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean canDragTo(Slot slot) { return false; }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return false;
    }

    @Override public void broadcastChanges() {
        // Rebuilds at most once per 20 ticks here, so times and marks stay current without redoing
        // work on every sync.
        if (viewer.level().getGameTime() - refreshed >= 20L) refresh();
        super.broadcastChanges();
    }

    private void refresh() {
        refreshed = viewer.level().getGameTime();
        // Clears all slots first, so entries that no longer apply do not linger.
        display.clearContent();
        int courseSlot = 0;
        for (var course : SailingCourseCatalog.all()) {
            // Laps and BestTicks read as 0 when the record lacks them, and the personal best shows
            // "none" in that case.
            var record = SailingCourses.record(viewer, course.id());
            List<String> lore = new ArrayList<>(List.of(
                    "Base Sailing " + course.level() + " | Skiff, helm and sails",
                    "Start: " + SailingCourses.coordinates(course.start()) + " in the OSRS world",
                    "Follow " + (course.points().size() - 1) + " rings, then return to the start",
                    course.xp() + " Sailing XP + " + course.marks() + " marks per lap",
                    "+1 mark for finishing within " + SailingCourses.time(course.targetSeconds() * 20L),
                    "First lap: " + SailingPart.byId(course.firstReward()).name(),
                    "Completed laps: " + record.getInt("Laps"),
                    record.getLong("BestTicks") > 0L
                            ? "Personal best: " + SailingCourses.time(record.getLong("BestTicks"))
                            : "Personal best: none",
                    "Left-click at the start to begin",
                    "15-minute limit; dismounting or teleporting ends the run"));
            // Places course icons on slots 11, 13, 15 and so on, the same layout the click handler
            // decodes.
            display.setItem(11 + courseSlot++ * 2,
                    icon(Items.OAK_BOAT, course.name(), lore));
        }
        // Starts at slot 28 to match the purchase mapping in clicked.
        int trading = 28;
        for (var offer : SailingKegCatalog.offers()) {
            var part = SailingPart.byId(offer.id());
            display.setItem(trading++, icon(ModItems.sailingPart(part), part.name(), List.of(
                    "Port trading: base Sailing " + offer.level(),
                    "Left-click: " + offer.coins() + " carried coins",
                    "Right-click: " + offer.marks() + " sailing marks",
                    SailingCourses.atPort(viewer) ? "Available at this port"
                            : "Visit any OSRS port to purchase",
                    "Craft anywhere: " + offer.recipe(),
                    SailingKegCatalog.benefits(part.tier()),
                    "Uses 1 cargo wheat per drink. Cooldown: 30 seconds.",
                    "Install: Sailing " + part.sailing() + ", Construction " + part.construction())));
        }
        // Slot 4 shows the player's current mark total.
        display.setItem(4, icon(Items.COMPASS, "Sailing marks: " + SailingCourses.marks(viewer),
                List.of("Checkpoint courses through Gielinor's trial waters",
                        "Complete laps to earn XP, marks and first-lap kegs",
                        "Records and marks survive logout and death",
                        "Active runs end when you leave your boat")));
        display.setItem(48, icon(Items.REDSTONE, "Cancel active course", List.of(
                "Keep your existing records and marks")));
        display.setItem(49, icon(Items.BARRIER, "Close", List.of("Reopen with /sailing")));
    }

    /**
     * Uses the item as a display icon only, with a gold title and grey lore lines.
     */
    private static ItemStack icon(Item item, String title, List<String> lines) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(title).withStyle(ChatFormatting.GOLD));
        stack.set(DataComponents.LORE, new ItemLore(lines.stream()
                .<Component>map(line -> Component.literal(line).withStyle(ChatFormatting.GRAY)).toList()));
        return stack;
    }
}
