// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiType: a kind of point of interest.
package net.minecraft.world.entity.ai.village.poi;

public record PoiType(int maxTickets, int validRange) {}
