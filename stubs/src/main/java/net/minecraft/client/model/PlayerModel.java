// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel: only what AnotherScape calls.
package net.minecraft.client.model;

public class PlayerModel<A> {
}
