// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: only what AnotherScape calls.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
