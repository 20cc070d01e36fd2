// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ItemCapability: a named capability an item stack can provide.
package net.neoforged.neoforge.capabilities;

public final class ItemCapability<T, C> {
    private final String name;
    private final Class<T> typeClass;
    private ItemCapability(String name, Class<T> typeClass) { this.name = name; this.typeClass = typeClass; }
    public static <T> ItemCapability<T, Void> createVoid(String name, Class<T> typeClass) { return new ItemCapability<>(name, typeClass); }
    public String name() { return name; }
    public Class<T> typeClass() { return typeClass; }
}
