// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent: experience a dying entity drops.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingExperienceDropEvent extends LivingEvent implements ICancellableEvent {
    private int droppedExperience;
    /**
     * The attacking player is ignored; NeoForge keeps it for getAttackingPlayer and also keeps the
     * original amount.
     */
    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int droppedExperience) { super(entity); this.droppedExperience = droppedExperience; }
    public int getDroppedExperience() { return droppedExperience; }
    public void setDroppedExperience(int droppedExperience) { this.droppedExperience = droppedExperience; }
}
