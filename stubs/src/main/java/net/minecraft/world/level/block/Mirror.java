// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: reflections used by structure placement.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/**
 * Minecraft's Mirror also mirrors integer rotations; this stub mirrors only directions.
 */
public enum Mirror implements StringRepresentable {
    NONE("none"), LEFT_RIGHT("left_right"), FRONT_BACK("front_back");
    private final String id;
    Mirror(String id) { this.id = id; }
    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X || this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        return d;
    }
    public Rotation getRotation(Direction d) { return this != NONE && mirror(d) != d ? Rotation.CLOCKWISE_180 : Rotation.NONE; }
    @Override public String getSerializedName() { return id; }
}
