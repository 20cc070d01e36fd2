// Stand-in for Minecraft's net.minecraft.tags.StructureTags: the Structure tags the mod names.
package net.minecraft.tags;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class StructureTags {
    private StructureTags() {}
    public static final TagKey<Structure> VILLAGE = create("village");
    private static TagKey<Structure> create(String name) { return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name)); }
}
