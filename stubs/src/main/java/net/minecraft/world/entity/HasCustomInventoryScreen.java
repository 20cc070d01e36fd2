// Stand-in for Minecraft's net.minecraft.world.entity.HasCustomInventoryScreen: an entity that opens its own inventory.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public interface HasCustomInventoryScreen {
    void openCustomInventoryScreen(Player player);
}
