// Stand-in for Minecraft's net.minecraft.commands.Commands: only what AnotherScape calls.
package net.minecraft.commands;

public class Commands {
}
