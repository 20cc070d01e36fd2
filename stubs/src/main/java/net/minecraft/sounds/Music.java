// Stand-in for Minecraft's net.minecraft.sounds.Music: only what AnotherScape calls.
package net.minecraft.sounds;

public class Music {
}
