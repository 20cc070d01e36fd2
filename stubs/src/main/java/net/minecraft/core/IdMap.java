// Stand-in for Minecraft's net.minecraft.core.IdMap: values numbered by id.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int getId(T value);
    T byId(int id);
    int size();
    default T byIdOrThrow(int id) { T v = byId(id); if (v == null) throw new IllegalArgumentException("No value with id " + id); return v; }
}
