// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: templates by id, kept in a map (nothing is read from disk).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> structures = new HashMap<>();
    public StructureTemplate getOrCreate(ResourceLocation id) { return structures.computeIfAbsent(id, k -> new StructureTemplate()); }
    public Optional<StructureTemplate> get(ResourceLocation id) { return Optional.ofNullable(structures.get(id)); }
    public void remove(ResourceLocation id) { structures.remove(id); }
}
