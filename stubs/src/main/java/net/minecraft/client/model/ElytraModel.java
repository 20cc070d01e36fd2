// Stand-in for Minecraft's net.minecraft.client.model.ElytraModel: only what AnotherScape calls.
package net.minecraft.client.model;

public class ElytraModel<A> {
}
