// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent: a hit before any reduction; cancelling stops it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    private final DamageContainer container;
    public LivingIncomingDamageEvent(LivingEntity entity, DamageContainer container) { super(entity); this.container = container; }
    public DamageContainer getContainer() { return container; }
    public DamageSource getSource() { return container.getSource(); }
    public float getAmount() { return container.getNewDamage(); }
    public float getOriginalAmount() { return container.getOriginalDamage(); }
    public void setAmount(float amount) { container.setNewDamage(amount); }
}
