// Stand-in for Minecraft's net.minecraft.tags.EntityTypeTags: the EntityType<?> tags the mod names.
package net.minecraft.tags;

import net.minecraft.world.entity.EntityType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class EntityTypeTags {
    private EntityTypeTags() {}
    public static final TagKey<EntityType<?>> UNDEAD = create("undead");
    private static TagKey<EntityType<?>> create(String name) { return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name)); }
}
