// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: only what AnotherScape calls.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
