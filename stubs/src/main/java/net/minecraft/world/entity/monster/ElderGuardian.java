// Stand-in for Minecraft's net.minecraft.world.entity.monster.ElderGuardian: only what AnotherScape calls.
package net.minecraft.world.entity.monster;

public class ElderGuardian {
}
