// Stand-in for Minecraft's net.minecraft.advancements.CriteriaTriggers: only what AnotherScape calls.
package net.minecraft.advancements;

public class CriteriaTriggers {
}
