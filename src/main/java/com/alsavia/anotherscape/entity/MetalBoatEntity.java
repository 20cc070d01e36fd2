/*
 * Entity class whose constructor builds a skiff-kind SailingBoatEntity for its registered type;
 * marked deprecated.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

@Deprecated
public final class MetalBoatEntity extends SailingBoatEntity {
    public MetalBoatEntity(final EntityType<? extends MetalBoatEntity> type, final Level level) {
        super(type, level, SailingBoatKind.SKIFF);
    }
}
