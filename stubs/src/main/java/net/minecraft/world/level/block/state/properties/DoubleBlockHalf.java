// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: a block-state enum.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER("upper"), LOWER("lower");
    private final String name;
    DoubleBlockHalf(String name) { this.name = name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }
}
