// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only what AnotherScape calls.
package net.minecraft.sounds;

public class SoundEvents {
}
