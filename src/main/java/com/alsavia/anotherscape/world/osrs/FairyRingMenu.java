/*
 * Container menu for a fairy ring with no item slots: the ring's block position comes from the
 * opening buffer on the client or is passed in directly, and button ids select network
 * destinations.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class FairyRingMenu extends AbstractContainerMenu {
    private final BlockPos source;

    public FairyRingMenu(int containerId, Inventory ignored, RegistryFriendlyByteBuf buffer) {
        this(containerId, ignored, buffer.readBlockPos());
    }

    public FairyRingMenu(int containerId, Inventory ignored, BlockPos source) {
        super(ModMenus.FAIRY_RING.get(), containerId);
        this.source = source.immutable();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Unknown ids are rejected. On the server, a failed travel returns false and leaves the
        // menu open, while a successful one closes it; the client side just returns true.
        FairyRingNetwork.Destination destination = FairyRingNetwork.byMenuId(id).orElse(null);
        if (destination == null) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (!FairyRingNetwork.travel(serverPlayer, source, destination)) {
                return false;
            }
            player.closeContainer();
        }
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the server checks whether the ring can still be used; a client-side copy always
        // stays valid.
        return !(player instanceof ServerPlayer serverPlayer) || FairyRingNetwork.canUse(serverPlayer, source);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
