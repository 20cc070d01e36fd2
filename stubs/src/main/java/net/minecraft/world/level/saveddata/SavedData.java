// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: only what AnotherScape calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
