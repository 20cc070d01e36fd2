// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: only what AnotherScape calls.
package net.minecraft.client.model;

public class HumanoidModel<A> {
}
