// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: only what AnotherScape calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<A> {
}
