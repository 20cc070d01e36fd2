// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: only what AnotherScape calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
