// Stand-in for Minecraft's net.minecraft.world.entity.animal.Salmon.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The game's Salmon extends AbstractSchoolingFish; this stub extends WaterAnimal directly.
 */
public class Salmon extends WaterAnimal {
    public Salmon(EntityType<? extends Salmon> type, Level level) { super(type, level); }
}
