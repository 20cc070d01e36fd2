// Stand-in for Minecraft's net.minecraft.world.level.SpawnData: what a spawner spawns, as entity NBT.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public record SpawnData(CompoundTag entityToSpawn) {
    public static final Codec<SpawnData> CODEC = Codec.unit(() -> new SpawnData(new CompoundTag()));
    public SpawnData() { this(new CompoundTag()); }
}
