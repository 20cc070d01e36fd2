// Stand-in for Minecraft's net.minecraft.core.HolderLookup: lists a registry's holders; Provider gives the lookups.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();
    Stream<HolderSet.Named<T>> listTags();
    default Stream<ResourceKey<T>> listElementIds() { return listElements().map(Holder.Reference::key); }
    default Stream<TagKey<T>> listTagIds() { return listTags().map(HolderSet.Named::key); }
    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }
    interface Provider {
        default <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            // Never gives an empty Optional, so lookupOrThrow never throws for an unknown
            // registry, unlike Minecraft.
            Registry<T> registry = BuiltInRegistries.getOrCreate(key);
            return Optional.of(registry.asLookup());
        }
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) { return this.<T>lookup(key).orElseThrow(); }
        default <V> RegistryOps<V> createSerializationContext(com.mojang.serialization.DynamicOps<V> ops) { return RegistryOps.create(ops, this); }
        default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return BuiltInRegistries.registryKeys(); }
    }
}
