// Stand-in for Minecraft's net.minecraft.core.NonNullList: a list that holds no nulls, fixed-size when made with a default.
package net.minecraft.core;

import java.util.*;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;
    protected NonNullList(List<E> list, E defaultValue) { this.list = list; this.defaultValue = defaultValue; }
    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        @SuppressWarnings("unchecked") E[] items = (E[]) new Object[size];
        Arrays.fill(items, defaultValue);
        return new NonNullList<>(Arrays.asList(items), defaultValue);
    }
    @SafeVarargs public static <E> NonNullList<E> of(E defaultValue, E... values) { return new NonNullList<>(Arrays.asList(values), defaultValue); }
    @Override public E get(int i) { return list.get(i); }
    @Override public E set(int i, E value) { return list.set(i, Objects.requireNonNull(value)); }
    @Override public void add(int i, E value) { list.add(i, Objects.requireNonNull(value)); }
    @Override public E remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }
    @Override public void clear() { if (defaultValue == null) list.clear(); else for (int i = 0; i < size(); i++) set(i, defaultValue); }
}
