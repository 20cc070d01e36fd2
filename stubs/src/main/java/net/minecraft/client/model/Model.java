// Stand-in for Minecraft's net.minecraft.client.model.Model: only what AnotherScape calls.
package net.minecraft.client.model;

public class Model {
}
