// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: a block's colour on maps.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), GRASS = new MapColor(1, 0x7FB238), SAND = new MapColor(2, 0xF7E9A3), WOOL = new MapColor(3, 0xC7C7C7),
            FIRE = new MapColor(4, 0xFF0000), ICE = new MapColor(5, 0xA0A0FF), METAL = new MapColor(6, 0xA7A7A7), PLANT = new MapColor(7, 0x007C00),
            SNOW = new MapColor(8, 0xFFFFFF), DIRT = new MapColor(10, 0x976D4D), STONE = new MapColor(11, 0x707070), WATER = new MapColor(12, 0x4040FF),
            WOOD = new MapColor(13, 0x8F7748), COLOR_RED = new MapColor(28, 0x993333), GOLD = new MapColor(30, 0xFAEE4D), DIAMOND = new MapColor(31, 0x5CDBD5),
            EMERALD = new MapColor(33, 0x00D93A), NETHER = new MapColor(35, 0x700200), COLOR_BLACK = new MapColor(29, 0x191919), COLOR_PURPLE = new MapColor(24, 0x7F3FB2);
    public final int id, col;
    public MapColor(int id, int col) { this.id = id; this.col = col; }
}
