// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potion: a named list of effects.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;
    public Potion(MobEffectInstance... effects) { this(null, effects); }
    public Potion(String name, MobEffectInstance... effects) { this.name = name; this.effects = List.of(effects); }
    public String name() { return name; }
    public List<MobEffectInstance> getEffects() { return effects; }
}
