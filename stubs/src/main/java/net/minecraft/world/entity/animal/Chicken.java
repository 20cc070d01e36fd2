// Stand-in for Minecraft's net.minecraft.world.entity.animal.Chicken: counts down to its next egg.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    public int eggTime;
    public Chicken(EntityType<? extends Chicken> type, Level level) { super(type, level); eggTime = random.nextInt(6000) + 6000; }
    /**
     * Unlike Minecraft, chicken jockeys lay eggs here too, and laying makes no sound.
     */
    @Override public void aiStep() { super.aiStep(); if (!level().isClientSide && isAlive() && !isBaby() && --eggTime <= 0) { spawnAtLocation(net.minecraft.world.item.Items.EGG); eggTime = random.nextInt(6000) + 6000; } }
}
