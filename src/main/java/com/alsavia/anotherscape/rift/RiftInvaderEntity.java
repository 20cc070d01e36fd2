package com.alsavia.anotherscape.rift;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

/**
 * A zombie that comes through a public rift. It counts as a rift entity for PublicRiftEvents and
 * pays no flat coin reward; its type is fire immune, so daylight does not burn it.
 */
public final class RiftInvaderEntity extends Zombie {
    public RiftInvaderEntity(EntityType<RiftInvaderEntity> type, Level level) {
        super(type, level);
    }
}
