// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: a registry entry by key, whose value is looked up once RegisterEvent filled the registry.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }
    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }
    @SuppressWarnings("unchecked")
    private Registry<R> registry() { return BuiltInRegistries.getOrCreate((ResourceKey<? extends Registry<R>>) (ResourceKey<?>) ResourceKey.createRegistryKey(key.registry())); }
    @SuppressWarnings("unchecked")
    @Override public T value() {
        // Reads the registry anew on every call, whereas NeoForge's DeferredHolder binds once to
        // the registry's holder and keeps it.
        R value = registry().getOptional(key).orElseThrow(() -> new NullPointerException("Trying to access unbound value: " + key));
        return (T) value;
    }
    @Override public T get() { return value(); }
    public ResourceLocation getId() { return key.location(); }
    public ResourceKey<R> getKey() { return key; }
    @Override public boolean isBound() { return registry().getOptional(key).isPresent(); }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    @Override public boolean equals(Object o) { return this == o || o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
