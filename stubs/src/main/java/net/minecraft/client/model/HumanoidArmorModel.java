// Stand-in for Minecraft's net.minecraft.client.model.HumanoidArmorModel: only what AnotherScape calls.
package net.minecraft.client.model;

public class HumanoidArmorModel<A> {
}
