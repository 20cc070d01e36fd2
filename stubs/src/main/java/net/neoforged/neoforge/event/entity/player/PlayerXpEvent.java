// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerXpEvent: changes to a player's experience.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerXpEvent extends PlayerEvent {
    protected PlayerXpEvent(Player player) { super(player); }
    public static class XpChange extends PlayerXpEvent implements ICancellableEvent {
        private int amount;
        public XpChange(Player player, int amount) { super(player); this.amount = amount; }
        public int getAmount() { return amount; }
        public void setAmount(int amount) { this.amount = amount; }
    }
}
