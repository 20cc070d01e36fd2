// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: only what AnotherScape calls.
package net.minecraft.sounds;

public class SoundSource {
}
