// Stand-in for Waystones' net.blay09.mods.waystones.api.MutableWaystone: only what AnotherScape calls.
package net.blay09.mods.waystones.api;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
public interface MutableWaystone extends Waystone {
    void setName(Component name);
    void setPos(BlockPos pos);
    void setOwnerUid(UUID ownerUid);
    void setOwnerUsername(String ownerUsername);
    void setVisibility(WaystoneVisibility visibility);
    void setTransient(boolean isTransient);
}
