// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: codec ops that can also see the registries.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookup;
    protected RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) { super(delegate); this.lookup = lookup; }
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) { return new RegistryOps<>(delegate, lookup); }
}
