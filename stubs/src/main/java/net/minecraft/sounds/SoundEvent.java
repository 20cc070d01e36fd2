// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only what AnotherScape calls.
package net.minecraft.sounds;

public class SoundEvent {
}
