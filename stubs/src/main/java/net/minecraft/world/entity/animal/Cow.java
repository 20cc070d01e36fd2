// Stand-in for Minecraft's net.minecraft.world.entity.animal.Cow: only what AnotherScape calls.
package net.minecraft.world.entity.animal;

public class Cow {
}
