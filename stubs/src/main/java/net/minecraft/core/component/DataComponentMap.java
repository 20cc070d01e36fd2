// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: a read-only view of data components by type.
package net.minecraft.core.component;

import java.util.Map;

public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> components;
    public DataComponentMap(Map<DataComponentType<?>, Object> components) { this.components = components; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
}
