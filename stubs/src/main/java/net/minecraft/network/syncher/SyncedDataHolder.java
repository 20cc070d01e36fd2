// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder: told when one of its synched values changes.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
}
