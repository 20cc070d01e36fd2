// Stand-in for Minecraft's net.minecraft.server.level.TicketType: only what AnotherScape calls.
package net.minecraft.server.level;

public class TicketType<A> {
}
