// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a playing sound, named by id.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();
}
