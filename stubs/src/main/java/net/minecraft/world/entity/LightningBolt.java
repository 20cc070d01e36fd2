// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: only what AnotherScape calls.
package net.minecraft.world.entity;

public class LightningBolt {
}
