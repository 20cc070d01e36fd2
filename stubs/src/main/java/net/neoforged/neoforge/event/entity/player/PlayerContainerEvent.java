// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerContainerEvent: a player opening or closing a menu.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class PlayerContainerEvent extends PlayerEvent {
    private final AbstractContainerMenu container;
    protected PlayerContainerEvent(Player player, AbstractContainerMenu container) { super(player); this.container = container; }
    public AbstractContainerMenu getContainer() { return container; }
    public static class Open extends PlayerContainerEvent {
        public Open(Player player, AbstractContainerMenu container) { super(player, container); }
    }
    public static class Close extends PlayerContainerEvent {
        public Close(Player player, AbstractContainerMenu container) { super(player, container); }
    }
}
