// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoorHingeSide: a block-state enum.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoorHingeSide implements StringRepresentable {
    LEFT("left"), RIGHT("right");
    private final String name;
    DoorHingeSide(String name) { this.name = name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }
}
