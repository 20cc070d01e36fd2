// Stand-in for Waystones' net.blay09.mods.waystones.api.Waystone: only what AnotherScape calls.
package net.blay09.mods.waystones.api;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
public interface Waystone {
    UUID getWaystoneUid();
    ResourceLocation getWaystoneType();
    ResourceKey<Level> getDimension();
    BlockPos getPos();
    Component getName();
    UUID getOwnerUid();
    boolean isValid();
    boolean isValidInLevel(ServerLevel level);
}
