/*
 * Entity class that builds a skiff-kind SailingBoatEntity for whatever entity type it is
 * registered under; marked deprecated.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

@Deprecated
public final class LargeMetalBoatEntity extends SailingBoatEntity {
    public LargeMetalBoatEntity(final EntityType<? extends LargeMetalBoatEntity> type, final Level level) {
        super(type, level, SailingBoatKind.SKIFF);
    }
}
