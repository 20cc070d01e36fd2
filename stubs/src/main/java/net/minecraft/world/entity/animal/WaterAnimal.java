// Stand-in for Minecraft's net.minecraft.world.entity.animal.WaterAnimal: a mob that lives in water.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class WaterAnimal extends PathfinderMob {
    protected WaterAnimal(EntityType<? extends WaterAnimal> type, Level level) { super(type, level); }
    @Override public boolean canBreatheUnderwater() { return true; }
}
