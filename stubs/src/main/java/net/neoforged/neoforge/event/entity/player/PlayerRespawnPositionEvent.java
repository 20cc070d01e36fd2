// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent: where a respawning player goes.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.DimensionTransition;

public class PlayerRespawnPositionEvent extends PlayerEvent {
    private final DimensionTransition original;
    private DimensionTransition transition;
    private final boolean fromEndFight;
    private boolean copyOriginalSpawnPosition = true;
    public PlayerRespawnPositionEvent(Player player, DimensionTransition original, boolean fromEndFight) {
        super(player);
        this.original = original;
        this.transition = original;
        this.fromEndFight = fromEndFight;
    }
    public DimensionTransition getOriginalDimensionTransition() { return original; }
    public DimensionTransition getDimensionTransition() { return transition; }
    public void setDimensionTransition(DimensionTransition transition) { this.transition = transition; }
    public boolean isFromEndFight() { return fromEndFight; }
    public boolean copyOriginalSpawnPosition() { return copyOriginalSpawnPosition; }
    public void setCopyOriginalSpawnPosition(boolean copy) { this.copyOriginalSpawnPosition = copy; }
}
