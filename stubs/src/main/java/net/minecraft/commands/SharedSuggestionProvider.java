// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: only what AnotherScape calls.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
