// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: a typed entity filter.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B b) { return cls.isInstance(b) ? cls.cast(b) : null; }
            @Override public Class<? extends B> getBaseClass() { return cls; }
        };
    }
    static <B, T extends B> EntityTypeTest<B, T> forExactClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            // A null argument gives null here; Minecraft's version calls getClass on it and
            // throws.
            @Override public T tryCast(B b) { return b != null && b.getClass() == cls ? cls.cast(b) : null; }
            @Override public Class<? extends B> getBaseClass() { return cls; }
        };
    }
    T tryCast(B b);
    Class<? extends B> getBaseClass();
}
