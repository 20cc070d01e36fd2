package com.alsavia.anotherscape.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

/**
 * An armour stand drawn with a player model, used for the spawn gear gallery and placed by the
 * player mannequin item. Poses and equipment are the armour stand's own.
 */
public final class PlayerMannequinEntity extends ArmorStand {
    public PlayerMannequinEntity(EntityType<PlayerMannequinEntity> type, Level level) {
        super(type, level);
    }
}
