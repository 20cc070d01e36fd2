// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.ChestBoat: only what AnotherScape calls.
package net.minecraft.world.entity.vehicle;

public class ChestBoat {
}
