// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: only what AnotherScape calls.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
