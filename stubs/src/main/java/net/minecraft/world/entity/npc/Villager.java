// Stand-in for Minecraft's net.minecraft.world.entity.npc.Villager: only what AnotherScape calls.
package net.minecraft.world.entity.npc;

public class Villager {
}
