// Stand-in for Minecraft's net.minecraft.util.Unit: the single "no value" marker.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
