// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: an ageable mob that can be in love.
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }
    public boolean isInLove() { return inLove > 0; }
    public boolean canMate(Animal other) { return other != this && other.getClass() == getClass() && isInLove() && other.isInLove(); }
    /**
     * Minecraft leaves offspring to each kind of animal; this stub breeds the parent's own type.
     */
    @Nullable @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        @SuppressWarnings("unchecked") EntityType<? extends AgeableMob> type = (EntityType<? extends AgeableMob>) getType();
        return type.create(level);
    }
}
