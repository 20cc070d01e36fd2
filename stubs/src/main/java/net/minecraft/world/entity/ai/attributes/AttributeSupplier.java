// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: the base values an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;
    AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) { this.baseValues = Map.copyOf(baseValues); }
    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = new AttributeInstance(attribute);
        Double base = baseValues.get(attribute);
        if (base != null) instance.setBaseValue(base);
        return instance;
    }
    public boolean hasAttribute(Holder<Attribute> attribute) { return baseValues.containsKey(attribute); }
    /**
     * An attribute the supplier lacks gives its default value in this stub, unlike Minecraft,
     * which throws IllegalArgumentException for an attribute it can't find.
     */
    public double getBaseValue(Holder<Attribute> attribute) { Double v = baseValues.get(attribute); return v != null ? v : attribute.value().getDefaultValue(); }
    public static Builder builder() { return new Builder(); }
    public static class Builder {
        private final Map<Holder<Attribute>, Double> baseValues = new HashMap<>();
        public Builder() {}
        public Builder(AttributeSupplier supplier) { baseValues.putAll(supplier.baseValues); }
        public Builder add(Holder<Attribute> attribute) { baseValues.put(attribute, attribute.value().getDefaultValue()); return this; }
        public Builder add(Holder<Attribute> attribute, double value) { baseValues.put(attribute, value); return this; }
        public boolean hasAttribute(Holder<Attribute> attribute) { return baseValues.containsKey(attribute); }
        public AttributeSupplier build() { return new AttributeSupplier(baseValues); }
    }
}
