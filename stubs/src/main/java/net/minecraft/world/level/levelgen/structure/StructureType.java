// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureType: a structure kind with its codec.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
