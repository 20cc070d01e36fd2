/*
 * Menu for choosing a quetzal flight. It keeps the network id of the entity it was opened from,
 * turns button ids into destinations, and stays open on the server only while that entity can
 * still be used. The client builds it from a buffer carrying that id; the server builds it from
 * the int directly.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.magic.TeleportBlockData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class QuetzalTransportMenu extends AbstractContainerMenu {
    private final int sourceEntityId;

    public QuetzalTransportMenu(int containerId, Inventory inventory,
                                RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readVarInt());
    }

    public QuetzalTransportMenu(int containerId, Inventory inventory, int sourceEntityId) {
        super(ModMenus.QUETZAL_TRANSPORT.get(), containerId);
        this.sourceEntityId = sourceEntityId;
    }

    /**
     * The button id is a destination index, and unknown ids return false. On the server, a click
     * succeeds only if teleporting is allowed and the flight works, and then the menu closes; on
     * the client it returns true without doing anything.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        var destination = QuetzalTransportNetwork.byMenuId(id).orElse(null);
        if (destination == null) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            if (!TeleportBlockData.allowTeleport(serverPlayer)
                    || !QuetzalTransportNetwork.travel(serverPlayer, sourceEntityId, destination)) {
                return false;
            }
            player.closeContainer();
            return true;
        }
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // Clients always treat the menu as valid; the server closes it once canUse fails, for
        // example when the player is more than 12 blocks from the quetzal.
        return !(player instanceof ServerPlayer serverPlayer)
            || QuetzalTransportNetwork.canUse(serverPlayer, sourceEntityId);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
