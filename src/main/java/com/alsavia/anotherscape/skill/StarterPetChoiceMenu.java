/*
 * A slotless menu that offers two starter pet buttons, with ids 0 and 1. On the server a valid
 * button press is passed to SkillProgress.chooseStarterPet. The menu stays valid only while
 * SkillProgress.needsStarterPetChoice holds for the player.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class StarterPetChoiceMenu extends AbstractContainerMenu {
    public static final int BARON_CHOICE = 0;
    public static final int GREATISH_GUARDIAN_CHOICE = 1;

    /**
     * Constructor used when the menu is opened over the network; the buffer carries nothing this
     * menu reads.
     */
    public StarterPetChoiceMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf ignored) {
        this(containerId, inventory);
    }

    public StarterPetChoiceMenu(int containerId, Inventory inventory) {
        super(ModMenus.STARTER_PET_CHOICE.get(), containerId);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Any button id other than the two choices is rejected without side effects.
        if (id != BARON_CHOICE && id != GREATISH_GUARDIAN_CHOICE) {
            return false;
        }
        // On the client side, where the player is not a ServerPlayer, this returns true without
        // changing anything; on the server the result comes from chooseStarterPet.
        return !(player instanceof ServerPlayer serverPlayer) || SkillProgress.chooseStarterPet(serverPlayer, id);
    }

    @Override
    public boolean stillValid(Player player) {
        return SkillProgress.needsStarterPetChoice(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }
}
