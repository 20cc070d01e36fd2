// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BoundingBox: only what AnotherScape calls.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}
