// Stand-in for Minecraft's net.minecraft.world.level.EmptyBlockGetter: a block getter holding only air.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter { INSTANCE }
