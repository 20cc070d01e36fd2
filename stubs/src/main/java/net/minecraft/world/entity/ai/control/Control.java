// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.Control: marks a mob's controls.
package net.minecraft.world.entity.ai.control;

public interface Control {}
