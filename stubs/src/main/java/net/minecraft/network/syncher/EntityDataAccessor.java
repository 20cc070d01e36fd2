// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: the typed id of one synched entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {}
