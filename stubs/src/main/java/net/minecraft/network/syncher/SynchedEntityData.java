// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's synched values, kept per accessor.
package net.minecraft.network.syncher;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Object holder;
    private final Map<Integer, DataItem<?>> items;
    private boolean dirty;
    private SynchedEntityData(Object holder, Map<Integer, DataItem<?>> items) { this.holder = holder; this.items = items; }
    /**
     * One counter serves every owner class, so ids keep rising across classes; Minecraft's numbers
     * each class after its superclass's ids and rejects ids above 254.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) { return serializer.createAccessor(NEXT_ID.getAndIncrement()); }
    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<T> item = (DataItem<T>) items.get(accessor.id());
        if (item == null) throw new IllegalArgumentException("Data value id not defined: " + accessor.id());
        return item;
    }
    public boolean hasItem(EntityDataAccessor<?> accessor) { return items.containsKey(accessor.id()); }
    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }
    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }
    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
        }
    }
    public boolean isDirty() { return dirty; }
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) if (item.dirty) { item.dirty = false; out.add(item.pack()); }
        dirty = false;
        return out;
    }
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : items.values()) if (!Objects.equals(item.value, item.initial)) { if (out == null) out = new ArrayList<>(); out.add(item.pack()); }
        return out;
    }
    @SuppressWarnings("unchecked")
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem<Object> item = (DataItem<Object>) items.get(v.id());
            if (item != null) { item.value = v.value(); if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(item.accessor); }
        }
        if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(values);
    }
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}
    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initial = value; this.value = value; }
        DataValue<T> pack() { return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value)); }
    }
    public static class Builder {
        private final Object holder;
        private final Map<Integer, DataItem<?>> items = new LinkedHashMap<>();
        public Builder(Object holder) { this.holder = holder; }
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }
        /**
         * Gaps in the ids go unchecked, unlike Minecraft's builder, which throws when an id below
         * the highest is not defined.
         */
        public SynchedEntityData build() { return new SynchedEntityData(holder, items); }
    }
}
