// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: only what AnotherScape calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
