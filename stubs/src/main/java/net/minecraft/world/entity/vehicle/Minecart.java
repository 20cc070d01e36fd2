// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.Minecart: only what AnotherScape calls.
package net.minecraft.world.entity.vehicle;

public class Minecart {
}
