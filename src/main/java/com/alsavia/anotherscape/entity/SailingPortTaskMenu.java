/*
 * A server-side 54-slot chest screen works as a read-only panel for sailing port tasks. A board
 * lists offers to accept, a ledger loads cargo or claims finished tasks, and the journal shows
 * active tasks from anywhere. open checks the port before building the menu. Each click is mapped
 * by slot index to a SailingPortTasks action, after which refresh rebuilds every icon and the
 * slot-to-task lists. Between clicks, broadcastChanges also rebuilds the contents at most once
 * every 20 game ticks.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.world.osrs.OsrsSailingActivities;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SailingPortTaskMenu extends ChestMenu {
    /**
     * The service picks the title, which clicks take effect and which validity rule stillValid
     * applies.
     */
    public enum Service { BOARD, LEDGER, JOURNAL }

    private final ServerPlayer viewer;
    private final SailingPortTaskCatalog.Port port;
    private final BlockPos anchor;
    private final Service service;
    private final SimpleContainer display;
    /**
     * An offer's position in this list equals its display slot; an active task at position i sits
     * in slot 27 + i.
     */
    private final List<Integer> offerIds = new ArrayList<>();
    private final List<Integer> activeIds = new ArrayList<>();
    /**
     * Game time of the last rebuild, used to throttle broadcastChanges.
     */
    private long refreshed;

    public SailingPortTaskMenu(int id, ServerPlayer player, SailingPortTaskCatalog.Port port, BlockPos anchor, Service service) {
        this(id, player, port, anchor, service, new SimpleContainer(54));
    }

    private SailingPortTaskMenu(int id, ServerPlayer player, SailingPortTaskCatalog.Port port, BlockPos anchor, Service service, SimpleContainer display) {
        super(MenuType.GENERIC_9x6, id, player.getInventory(), display, 6);
        // A null anchor only keeps the menu valid for JOURNAL, because stillValid requires an
        // anchor for the other services.
        viewer=player; this.port=port; this.anchor=anchor==null?null:anchor.immutable(); this.service=service; this.display=display;
        // The contents are built here so the first sync already shows them.
        refresh();
    }

    public static void open(ServerPlayer player, SailingPortTaskCatalog.Port port, BlockPos anchor, Service service) {
        // BOARD and LEDGER silently do nothing away from the port, while JOURNAL opens anywhere.
        if (service != Service.JOURNAL && !SailingPortTasks.atPort(player, port)) return;
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored)->new SailingPortTaskMenu(id, player, port, anchor, service),
                Component.literal(service==Service.JOURNAL ? "Your port tasks" : port.name() + (service==Service.BOARD ? " tasks" : " ledger"))));
    }

    /**
     * Outside JOURNAL the player must be within 8 blocks of the anchor (squared 64; 9 blocks gives
     * 81, so it closes). The anchor must be a utility block of the matching kind. If it is not,
     * LEDGER alone falls back to a living NPC named "Port master" (any case) within 3 blocks of
     * the anchor.
     */
    @Override public boolean stillValid(Player player) { return player==viewer && player.isAlive() && (service==Service.JOURNAL || OsrsSailingActivities.enabled(player.level()) && SailingPortTasks.atPort(viewer, port) && anchor!=null && !(player.distanceToSqr(anchor.getCenter())>64) && (player.level().getBlockState(anchor).is(ModBlocks.OSRS_UTILITY.get()) ? player.level().getBlockState(anchor).getValue(OsrsUtilityBlock.KIND)==(service==Service.BOARD?OsrsUtilityKind.PORT_NOTICE_BOARD:OsrsUtilityKind.PORT_LEDGER) : service==Service.LEDGER && !player.level().getEntitiesOfClass(OsrsNpcEntity.class, new AABB(anchor).inflate(3), n->n.isAlive() && n.getName().getString().equalsIgnoreCase("Port master")).isEmpty())); }
    /**
     * Dragging, pick-all and shift-click are all disabled, so no display icon can leave the menu.
     */
    @Override public boolean canDragTo(Slot slot) { return false; }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override public void clicked(int slot, int button, ClickType type, Player player) {
        // Only plain pickups with an empty cursor by the viewer on this open menu count, and
        // super.clicked is never called.
        if (player!=viewer || viewer.containerMenu!=this || !stillValid(player) || type!=ClickType.PICKUP || !getCarried().isEmpty()) return;
        // Slot 3 accepts offerIds[3], and only on BOARD with a left-click.
        if (slot>=0 && slot<offerIds.size() && service==Service.BOARD && button==0) SailingPortTasks.accept(viewer, port, offerIds.get(slot));
        // Active assignments occupy the slots starting at 27
        if (slot>=27 && slot<27+activeIds.size()) {
            // Slot 29 maps to activeIds[2].
            int id=activeIds.get(slot-27);
            // Right-click cancels the task from any service, the journal included.
            if (button==1) SailingPortTasks.cancel(viewer, id);
            else if (button==0 && service==Service.LEDGER) {
                SailingPortTaskCatalog.Task task=SailingPortTaskCatalog.task(id); CompoundTag entry=SailingPortTasks.assignment(viewer, id);
                // A courier task without a boat UUID has not been loaded yet, so the first
                // left-click loads the cargo and a later one claims the delivery. Bounty tasks go
                // straight to claim.
                if (task.courier() && !entry.hasUUID("Boat")) SailingPortTasks.loadCargo(viewer, port, id); else SailingPortTasks.claim(viewer, port, id);
            }
            else if (button==0) SailingPortTasks.status(viewer);
        }
        // This returns before refresh because the course menu takes over the player's open
        // container.
        if (slot==46 && button==0) { SailingCourseMenu.open(viewer); return; }
        if (slot==49 && button==0) viewer.closeContainer();
        // The menu rebuilds and syncs at once, so the result of the click shows without waiting
        // for the 20-tick timer.
        refresh(); broadcastChanges();
    }
    /**
     * At the normal 20 ticks per second this refreshes about once a second, so progress lines stay
     * current.
     */
    @Override public void broadcastChanges() { if (viewer.level().getGameTime()-refreshed>=20) refresh(); super.broadcastChanges(); }

    private void refresh() {
        // Clearing the items and both id lists together keeps slot positions aligned with task
        // ids.
        refreshed=viewer.level().getGameTime(); display.clearContent(); offerIds.clear(); activeIds.clear();
        if (service == Service.BOARD) for (SailingPortTaskCatalog.Task task : SailingPortTasks.offers(viewer, port)) {
            int slot=offerIds.size(); offerIds.add(task.id());
            // Status order: a task already done this rotation reports that first, then a level
            // that is too low, else the accept hint.
            List<String> lore=details(task); lore.add(SailingPortTasks.used(viewer, task.id()) ? "Completed on this rotation" : SailingPortTasks.level(viewer)<task.level() ? "Sailing level too low" : "Left-click to accept");
            display.setItem(slot, icon(task.courier()?Items.CHEST:Items.IRON_SWORD, task.title(), lore));
        }
        // Slot 18 shows the current task count against the capacity for the player's Sailing
        // level.
        display.setItem(18, icon(Items.WRITABLE_BOOK, "Active tasks: " + SailingPortTasks.active(viewer).size() + "/" + SailingPortTaskCatalog.capacity(SailingPortTasks.level(viewer)),
                List.of("More slots at Sailing 7, 28, 56 and 84", "Right-click an active task to cancel", "Boards refresh daily (UTC) or after 8 completions")));
        for (Tag raw : SailingPortTasks.active(viewer)) {
            // Entries with an unknown id get no slot, and at most five active tasks are shown, in
            // slots 27–31.
            CompoundTag entry=(CompoundTag)raw; SailingPortTaskCatalog.Task task=SailingPortTaskCatalog.task(entry.getInt("Id")); if (task==null || activeIds.size()>=5) continue;
            // Voyage progress is 100 × distance ÷ required, capped at 100; a distance of 150
            // against 300 shows 50%.
            List<String> lore=details(task); if (task.courier()) { lore.add(entry.hasUUID("Boat") ? "Loaded in assigned boat" : "Collect at origin ledger"); if (entry.hasUUID("Boat")) lore.add("Voyage: " + Math.min(100,(int)(100*entry.getDouble("Distance")/SailingPortTasks.requiredDistance(task))) + "%"); } else lore.add("Trophies nearby: "+SailingPortTasks.bountyCount(viewer, entry)+"/"+task.quantity());
            lore.add(service == Service.LEDGER ? "Left-click: load cargo / deliver / claim" : "Use a ledger table to load, deliver or claim"); lore.add("Right-click: cancel this assignment");
            // The id is appended after setItem, so the slot is 27 plus the count before this task.
            display.setItem(27+activeIds.size(), icon(task.courier()?Items.BARREL:Items.PRISMARINE_SHARD, task.title(), lore)); activeIds.add(task.id());
        }
        // The fixed slots 45, 46 and 49 match the slot checks in clicked.
        display.setItem(45, icon(Items.COMPASS, "How port tasks work", List.of("Choose jobs at a notice board", "Pilot your boat near the origin ledger", "Load crates, sail, then use destination ledger", "Kill bounty targets while aboard in the OSRS world", "Turn in trophies at any port ledger or master")));
        display.setItem(49, icon(Items.BARRIER, "Close", List.of("Use /porttasks to check progress anywhere")));
        display.setItem(46, icon(Items.BARREL, "Sailing courses & kegs", List.of("Browse courses, rewards and personal bests", "Buy better kegs with coins or sailing marks at a port")));
    }

    private List<String> details(SailingPortTaskCatalog.Task task) {
        // The lore list is mutable so callers can append status lines.
        List<String> lore=new ArrayList<>(List.of("Sailing "+task.level()+" | "+task.xp()+" Sailing XP", task.quantity()+" x "+task.item()));
        if (task.courier()) { lore.add(location("Collect", SailingPortTaskCatalog.port(task.origin()))); lore.add(location("Deliver", SailingPortTaskCatalog.port(task.destination()))); }
        else { lore.add("Target: "+task.monster()+" | drop chance 1/"+task.denominator()); SailingPortTaskCatalog.spawns().stream().filter(s->s.entity().equals(task.entity())).min(Comparator.comparingDouble(s->OsrsSailingActivities.world(s.x(),s.y(),viewer.getY()).distanceToSqr(viewer.position()))).ifPresent(s->{ Vec3 at=OsrsSailingActivities.world(s.x(),s.y(),51); lore.add("Nearest habitat: X "+(int)at.x+", Z "+(int)at.z); }); }
        // coinRange returns the minimum and maximum reward as elements 0 and 1.
        int[] coins=SailingPortTasks.coinRange(task); lore.add("Reward: "+coins[0]+"–"+coins[1]+" coins"); lore.add("Task #"+task.id()); return lore;
    }
    /**
     * The port's ledger coordinates are converted to world X and Z for display.
     */
    private static String location(String prefix, SailingPortTaskCatalog.Port port) { Vec3 at=OsrsSailingActivities.world(port.ledger()[0],port.ledger()[1],51); return prefix+": "+port.name()+" (X "+(int)at.x+", Z "+(int)at.z+")"; }
    /**
     * Each icon gets a gold custom name and one gray lore line per string.
     */
    private static ItemStack icon(Item item, String title, List<String> lines) { ItemStack stack=new ItemStack(item); stack.set(DataComponents.CUSTOM_NAME, Component.literal(title).withStyle(ChatFormatting.GOLD)); stack.set(DataComponents.LORE, new ItemLore(lines.stream().<Component>map(line->Component.literal(line).withStyle(ChatFormatting.GRAY)).toList())); return stack; }
}
