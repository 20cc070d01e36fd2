// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: a block's sound set (volume and pitch only; no sound is played).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType EMPTY = new SoundType(1, 1), WOOD = new SoundType(1, 1), GRAVEL = new SoundType(1, 1), GRASS = new SoundType(1, 1), STONE = new SoundType(1, 1),
            METAL = new SoundType(1, 1.5F), GLASS = new SoundType(1, 1), WOOL = new SoundType(1, 1), SAND = new SoundType(1, 1), CROP = new SoundType(1, 1),
            AMETHYST = new SoundType(1, 1), POWDER_SNOW = new SoundType(1, 1), NETHER_WOOD = new SoundType(1, 1), LANTERN = new SoundType(1, 1), CHAIN = new SoundType(1, 1);
    public final float volume, pitch;
    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
}
