// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: an entity's attribute instances, made from its supplier or on first use.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new HashMap<>();
    private final AttributeSupplier supplier;
    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.computeIfAbsent(attribute, a -> supplier.createInstance(a));
    }
    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute) || supplier.hasAttribute(attribute); }
    /**
     * Reading creates and keeps an instance here; the game reads the supplier without adding one.
     */
    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }
    public Collection<AttributeInstance> getAttributes() { return instances.values(); }
}
