// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: quarter turns around the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Rotation implements StringRepresentable {
    NONE("none"), CLOCKWISE_90("clockwise_90"), CLOCKWISE_180("180"), COUNTERCLOCKWISE_90("counterclockwise_90");
    private final String id;
    Rotation(String id) { this.id = id; }
    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        for (int i = 0; i < ordinal(); i++) d = d.getClockWise();
        return d;
    }
    /**
     * NONE gives rotation % total here; Minecraft returns rotation as is, so they differ outside 0
     * to total-1.
     */
    public int rotate(int rotation, int total) { return (rotation + total * ordinal() / 4) % total; }
    public static Rotation getRandom(RandomSource r) { return values()[r.nextInt(4)]; }
    @Override public String getSerializedName() { return id; }
}
