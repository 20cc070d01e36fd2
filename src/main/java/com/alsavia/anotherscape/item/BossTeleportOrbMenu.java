/*
 * Slotless menu whose buttons choose a boss destination by index into EmeraldBossDistrict.ids(). A
 * click checks that an orb is still held, that teleporting is allowed and that any chosen
 * companion still resolves. It then either defers to a league route prompt or travels, and only
 * after travel succeeds does it use up one orb outside creative mode and close the menu. The menu
 * stays valid only while either hand holds an orb.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.LeagueEchoBossAccess;
import com.alsavia.anotherscape.magic.TeleportBlockData;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class BossTeleportOrbMenu extends AbstractContainerMenu {
    /**
     * Null for solo travel; otherwise the UUID of the player picked by shift-using the orb.
     */
    private final UUID companionId;

    /**
     * Network constructor: nothing is read from the buffer, so a menu built this way never has a
     * companion.
     */
    public BossTeleportOrbMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf ignored) {
        this(containerId, inventory);
    }

    public BossTeleportOrbMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, (UUID) null);
    }

    BossTeleportOrbMenu(int containerId, Inventory inventory, UUID companionId) {
        super(ModMenus.AWAKENERS_ORB.get(), containerId);
        this.companionId = companionId;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The button id is a list index. For example, with three boss ids, 0 to 2 are accepted and
        // 3 is rejected.
        if (id < 0 || id >= EmeraldBossDistrict.ids().size()) {
            return false;
        }
        ItemStack orb = findHeldOrb(player);
        if (orb.isEmpty()) {
            return false;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            if (!TeleportBlockData.allowTeleport(serverPlayer)) {
                return false;
            }
            ServerPlayer companion = companionId == null ? null : OrbCompanionTravel.resolve(serverPlayer, companionId);
            // A companion was picked but can no longer be resolved, so the click does nothing
            // rather than sending the player alone.
            if (companionId != null && companion == null) {
                return false;
            }
            String bossId = EmeraldBossDistrict.ids().get(id);
            // Solo travel only: when the route prompt takes over, the click returns true without
            // using the orb or closing the menu.
            if (companion == null && LeagueEchoBossAccess.promptForBossRoute(serverPlayer, bossId, true, false)) {
                return true;
            }
            // If travel fails, the orb is kept and the menu stays open.
            if (!OrbCompanionTravel.travel(serverPlayer, companion, traveler -> EmeraldBossDistrict.travelWithOrb(traveler, bossId))) {
                return false;
            }
            player.awardStat(Stats.ITEM_USED.get(ModItems.AWAKENERS_ORB.get()));
            if (!player.isCreative()) {
                orb.consume(1, player);
            }
            player.closeContainer();
            return true;
        }
        // Non-server players just get true; the server-side branch above does the work.
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return !findHeldOrb(player).isEmpty();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    /**
     * Checks the main hand before the off hand and returns the live held stack, so consume acts on
     * the player's actual item.
     */
    private static ItemStack findHeldOrb(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.is(ModItems.AWAKENERS_ORB.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }
}
