// Stand-in for Minecraft's net.minecraft.world.phys.shapes.EntityCollisionContext: only what AnotherScape calls.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext {
}
