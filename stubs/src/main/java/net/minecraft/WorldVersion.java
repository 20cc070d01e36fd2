// Stand-in for Minecraft's net.minecraft.WorldVersion: the running game version and its data version.
package net.minecraft;

public record WorldVersion(String getName, DataVersion getDataVersion) {
    WorldVersion(String name, int dataVersion) { this(name, new DataVersion(dataVersion)); }
    public record DataVersion(int getVersion) {}
}
