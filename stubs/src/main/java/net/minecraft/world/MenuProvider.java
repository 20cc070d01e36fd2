// Stand-in for Minecraft's net.minecraft.world.MenuProvider: names and creates a menu.
package net.minecraft.world;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    Component getDisplayName();
    @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
    default boolean shouldTriggerClientSideContainerClosingOnOpen() { return true; }
}
