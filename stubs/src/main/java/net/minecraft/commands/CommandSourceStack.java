// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only what AnotherScape calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
