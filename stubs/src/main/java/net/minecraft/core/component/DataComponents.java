// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what AnotherScape calls.
package net.minecraft.core.component;

public class DataComponents {
}
