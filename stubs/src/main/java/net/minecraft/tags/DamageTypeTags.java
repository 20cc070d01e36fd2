// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: the DamageType tags the mod names.
package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypeTags {
    private DamageTypeTags() {}
    public static final TagKey<DamageType> IS_FIRE = create("is_fire");
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile");
    private static TagKey<DamageType> create(String name) { return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)); }
}
