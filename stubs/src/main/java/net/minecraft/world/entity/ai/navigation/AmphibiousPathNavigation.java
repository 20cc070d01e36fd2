// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class AmphibiousPathNavigation extends PathNavigation {
    /**
     * Adds nothing here; in Minecraft this class paths through both water and land.
     */
    public AmphibiousPathNavigation(PathfinderMob mob, Level level) { super(mob, level); }
}
