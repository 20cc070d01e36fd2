// Stand-in for Minecraft's net.minecraft.advancements.AdvancementHolder: only what AnotherScape calls.
package net.minecraft.advancements;

public class AdvancementHolder {
}
