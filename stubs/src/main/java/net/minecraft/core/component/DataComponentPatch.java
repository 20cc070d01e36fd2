// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: data components set or removed relative to defaults.
package net.minecraft.core.component;

import java.util.*;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private final Map<DataComponentType<?>, Optional<?>> changes;
    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) { this.changes = changes; }
    public static Builder builder() { return new Builder(); }
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) changes.get(type); }
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return changes.entrySet(); }
    public int size() { return changes.size(); }
    public boolean isEmpty() { return changes.isEmpty(); }
    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
        /**
         * Minecraft's builder uses Optional.of, so a null value throws; this stub stores it as an
         * empty Optional, the same entry remove writes.
         */
        public <T> Builder set(DataComponentType<T> type, T value) { changes.put(type, Optional.ofNullable(value)); return this; }
        public <T> Builder remove(DataComponentType<T> type) { changes.put(type, Optional.empty()); return this; }
        public DataComponentPatch build() { return changes.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(changes)); }
    }
}
