// Stand-in for Minecraft's net.minecraft.server.commands.TimeCommand: only what AnotherScape calls.
package net.minecraft.server.commands;

public class TimeCommand {
}
