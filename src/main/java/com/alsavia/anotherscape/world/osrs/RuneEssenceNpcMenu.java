/*
 * Builds Aubury's one-row chest menu, whose slots hold display icons for travel, shop and
 * dialogue, and turns a left-click on an icon into that service. open() binds each menu to one
 * viewer and one NPC. stillValid then limits every later click to that viewer while alive and not
 * spectating, and a live, present, non-pet NPC in the same level within 8 blocks. clicked()
 * replaces vanilla slot handling entirely, so icons never move, and the other overrides refuse
 * shift-click, drag and double-click collection.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.OsrsShopTrading;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.quest.QuestDialogue;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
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

/**
 * The selectable Aubury service menu: a free teleport into the Rune Essence Mine
 * plus the Aubury rune shop and authored or ambient quest dialogue.
 */
public final class RuneEssenceNpcMenu extends ChestMenu {
    /**
     * These index the nine-slot icon container and are also the menu slot indices, because
     * ChestMenu puts the container slots before the player inventory.
     */
    static final int TELEPORT_SLOT = 2;
    static final int TRADE_SLOT = 4;
    static final int TALK_SLOT = 6;

    private final ServerPlayer viewer;
    private final OsrsNpcEntity npc;
    /**
     * Null when the NPC has no shop; then no trade icon is placed and a click on slot 4 matches no
     * branch and does nothing.
     */
    private final OsrsShopTrading.Shop shop;

    private RuneEssenceNpcMenu(int id, ServerPlayer viewer, OsrsNpcEntity npc, SimpleContainer icons) {
        // One row of the icon container followed by the viewer's inventory, 45 slots in all.
        super(MenuType.GENERIC_9x1, id, viewer.getInventory(), icons, 1);
        this.viewer = viewer;
        this.npc = npc;
        this.shop = OsrsShopTrading.shopFor(npc);

        icons.setItem(TELEPORT_SLOT, icon(ModItems.RUNE_ESSENCE.get(),
                "Teleport to Rune Essence Mine",
                "Free teleport - bring a pickaxe.",
                "Use a gold portal in the mine to return."));
        if (shop != null) {
            icons.setItem(TRADE_SLOT, icon(Items.EMERALD, "Trade", "Browse the rune shop."));
        }
        icons.setItem(TALK_SLOT, icon(Items.WRITABLE_BOOK, "Talk", "Discuss quests and rune essence."));
    }

    /** Opens this player's Aubury services menu for the given NPC. */
    public static void open(ServerPlayer player, OsrsNpcEntity gateNpc) {
        // The factory ignores the inventory and player it receives and uses the captured player,
        // so the menu is always bound to the player open() was called for; each opening gets a new
        // nine-slot container, titled with the NPC name.
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new RuneEssenceNpcMenu(
                        id, player, gateNpc, new SimpleContainer(9)),
                gateNpc.getName()));
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is 8 squared, so the range is 8 blocks inclusive: exactly 8.0 blocks gives 64 and
        // passes, while 8.1 gives 65.61 and fails.
        return player == viewer && player.isAlive() && !player.isSpectator()
                && npc.isAlive() && !npc.isRemoved() && !npc.isPlayerPet()
                && player.level() == npc.level() && player.distanceToSqr(npc) <= 64.0D;
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        // Every generic mutation path is blocked first: slots are display-only and the
        // player's hidden main inventory cannot be written by a carried stack.
        if (viewer.containerMenu != this || !stillValid(player)) return;
        // Only a button-0 PICKUP with nothing on the cursor reaches the services; every other
        // click ends here, and super is never called.
        if (type != ClickType.PICKUP || button != 0 || !getCarried().isEmpty()) return;
        if (slot == TELEPORT_SLOT) {
            // The travel entry performs its own checks and may refuse.
            if (RuneEssenceMineTravel.enterFromNpc(viewer, npc)) viewer.closeContainer();
            return;
        }
        if (slot == TRADE_SLOT && shop != null) {
            OsrsShopTrading.open(viewer, shop);
            return;
        }
        if (slot == TALK_SLOT) {
            // Explicitly selecting Talk may deliberately progress an authored quest;
            // opening the menu above never changes state.
            viewer.closeContainer();
            // The entity type id, the spawn hub role tag (an empty string when unset) and the
            // display name identify the NPC to the quest system; a false result means no quest
            // dialogue applied, so the generic teleport hint is sent instead.
            if (!QuestDialogue.interact(
                    viewer,
                    BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()),
                    npc.getPersistentData().getString(
                            "anotherscapeSpawnHubRole"),
                    npc.getName().getString())) {
                viewer.sendSystemMessage(Component.literal(npc.getName().getString()
                        + ": I can teleport you to the Rune Essence Mine. Bring a"
                        + " pickaxe, then use the gold portal to return when you"
                        + " have enough essence.").withStyle(ChatFormatting.AQUA));
            }
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Always empty, so a shift-click from any caller moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return false;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return false;
    }

    /**
     * Builds a display stack with a gold custom name and one grey lore line for each extra string,
     * in the order given.
     */
    private static ItemStack icon(Item item, String title, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(title).withStyle(ChatFormatting.GOLD));
        stack.set(DataComponents.LORE, new ItemLore(java.util.Arrays.stream(lore)
                .<Component>map(line -> Component.literal(line).withStyle(ChatFormatting.GRAY))
                .toList()));
        return stack;
    }
}
