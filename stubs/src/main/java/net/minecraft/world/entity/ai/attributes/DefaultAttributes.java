// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: the attribute supplier of each living entity type, filled at startup.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static final AttributeSupplier FALLBACK = AttributeSupplier.builder().build();
    static {
        health(EntityType.COW, 10); health(EntityType.PIG, 10); health(EntityType.SHEEP, 8); health(EntityType.CHICKEN, 4);
        health(EntityType.CAT, 10); health(EntityType.WOLF, 8); health(EntityType.ZOMBIE, 20); health(EntityType.HUSK, 20);
        health(EntityType.DROWNED, 20); health(EntityType.SKELETON, 20); health(EntityType.ELDER_GUARDIAN, 80);
        health(EntityType.WARDEN, 500); health(EntityType.VILLAGER, 20); health(EntityType.ARMOR_STAND, 20);
    }
    /**
     * Each supplier built here holds only max health, unlike Minecraft, where a type's supplier
     * also holds movement speed, follow range and other attributes.
     */
    private static void health(EntityType<? extends LivingEntity> type, double maxHealth) { SUPPLIERS.put(type, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, maxHealth).build()); }
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.getOrDefault(type, FALLBACK); }
}
