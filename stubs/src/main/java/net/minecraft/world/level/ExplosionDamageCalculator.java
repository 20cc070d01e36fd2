// Stand-in for Minecraft's net.minecraft.world.level.ExplosionDamageCalculator: decides what an explosion may affect.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class ExplosionDamageCalculator {
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }
    public float getKnockbackMultiplier(Entity entity) { return 1.0F; }
}
