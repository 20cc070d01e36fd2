// Stand-in for Minecraft's net.minecraft.world.entity.animal.Cod.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The game's Cod extends AbstractSchoolingFish; this stub extends WaterAnimal directly.
 */
public class Cod extends WaterAnimal {
    public Cod(EntityType<? extends Cod> type, Level level) { super(type, level); }
}
