// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: gives every registry by its key (all held in BuiltInRegistries).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen STAND_IN = new Frozen() {};
    /**
     * Always present here, while Minecraft gives empty for a registry it lacks.
     */
    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<E> r = BuiltInRegistries.getOrCreate(key);
        return Optional.of(r);
    }
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return this.<E>registry(key).orElseThrow(); }
    default Frozen freeze() { return STAND_IN; }
    interface Frozen extends RegistryAccess {}
}
