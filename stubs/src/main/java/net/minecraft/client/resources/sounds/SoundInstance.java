// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: only what AnotherScape calls.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
}
