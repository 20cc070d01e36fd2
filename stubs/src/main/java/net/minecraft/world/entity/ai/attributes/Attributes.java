// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: the attributes the project reads and sets.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ARMOR = of("armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = of("armor_toughness", 0.0, 0.0, 20.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = of("attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = of("attack_knockback", 0.0, 0.0, 5.0);
    public static final Holder<Attribute> ATTACK_SPEED = of("attack_speed", 4.0, 0.0, 1024.0);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = of("block_break_speed", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = of("block_interaction_range", 4.5, 0.0, 64.0);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = of("entity_interaction_range", 3.0, 0.0, 64.0);
    public static final Holder<Attribute> FLYING_SPEED = of("flying_speed", 0.4, 0.0, 1024.0);
    public static final Holder<Attribute> FOLLOW_RANGE = of("follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> GRAVITY = of("gravity", 0.08, -1.0, 1.0);
    public static final Holder<Attribute> JUMP_STRENGTH = of("jump_strength", 0.42, 0.0, 32.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of("knockback_resistance", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> LUCK = of("luck", 0.0, -1024.0, 1024.0);
    public static final Holder<Attribute> MAX_ABSORPTION = of("max_absorption", 0.0, 0.0, 2048.0);
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> SCALE = of("scale", 1.0, 0.0625, 16.0);
    public static final Holder<Attribute> STEP_HEIGHT = of("step_height", 0.6, 0.0, 10.0);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = of("safe_fall_distance", 3.0, -1024.0, 1024.0);
    public static final Holder<Attribute> OXYGEN_BONUS = of("oxygen_bonus", 0.0, 0.0, 1024.0);
    private static java.util.Map<String, Holder<Attribute>> byName;
    private static Holder<Attribute> of(String name, double defaultValue, double min, double max) {
        // Each attribute here is a direct holder kept only in this class's map, unlike Minecraft,
        // which registers every attribute in the attribute registry and hands out reference
        // holders.
        Holder<Attribute> holder = Holder.direct(new RangedAttribute("attribute.name.generic." + name, defaultValue, min, max));
        if (byName == null) byName = new java.util.HashMap<>();
        byName.put(name, holder);
        return holder;
    }
    public static String name(Holder<Attribute> attribute) { return attribute.value().getDescriptionId().replace("attribute.name.generic.", ""); }
    @javax.annotation.Nullable public static Holder<Attribute> byName(String name) { return byName.get(name); }
}
