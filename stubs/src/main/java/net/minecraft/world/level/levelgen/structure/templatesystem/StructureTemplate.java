// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only what AnotherScape calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
