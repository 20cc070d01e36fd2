// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForgeMod: the attribute, damage type and fluid type NeoForge adds.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.fluids.FluidType;

public class NeoForgeMod {
    /**
     * These are direct holders, not registry entries as in NeoForge, so they carry no registry
     * key.
     */
    public static final Holder<Attribute> SWIM_SPEED = Holder.direct(new RangedAttribute("neoforge.swim_speed", 1.0, 0.0, 1024.0));
    public static final ResourceKey<DamageType> POISON_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("neoforge", "poison"));
    public static final Holder<FluidType> WATER_TYPE = Holder.direct(new FluidType("water"));
}
