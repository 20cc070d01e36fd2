// Stand-in for Minecraft's net.minecraft.world.entity.monster.warden.Warden: only what AnotherScape calls.
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
