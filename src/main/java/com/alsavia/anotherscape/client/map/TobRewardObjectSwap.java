/*
 * Replaces one map object id with another and moves its instances to the chest positions listed by
 * TobRewardRoom. relocatedInstances has three outcomes: null means the instance is not handled
 * here, an empty list means no instances result, and otherwise it returns one rebuilt instance per
 * chest. Instance offsets are in half-block units relative to the block entity's position.
 */
package com.alsavia.anotherscape.client.map;

import com.alsavia.anotherscape.arena.TobRewardRoom;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity.Instance;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.List;

final class TobRewardObjectSwap {
  private static final int MONUMENTAL_CHEST_ID = 33016;
  private static final int IMPORTED_CHEST_ID = 32990;

  private TobRewardObjectSwap() {
  }

  /**
   * Returns -1 for every id except the one swapped id.
   */
  static int replacementAssetId(int objectId) {
    return objectId == MONUMENTAL_CHEST_ID ? IMPORTED_CHEST_ID : -1;
  }

  static List<Instance> relocatedInstances(OsrsMapAssetBlockEntity blockEntity, Instance instance) {
    if (instance.objectId() != MONUMENTAL_CHEST_ID) {
      return null;
    }

    // x2 and z2 are half-block offsets from the block position; for example, block X 100 and x2 5
    // give floor(102.5) = 102.
    int minecraftX = (int) Math.floor(blockEntity.getBlockPos().getX() + instance.x2() / 2.0);
    int minecraftZ = (int) Math.floor(blockEntity.getBlockPos().getZ() + instance.z2() / 2.0);
    int osrsX = OsrsMapData.osrsX(minecraftX);
    int osrsY = OsrsMapData.osrsY(minecraftZ);
    // An instance already sitting at a chest source gives an empty list rather than null.
    if (TobRewardRoom.isMonumentalChestSource(instance.objectId(), osrsX, osrsY)) {
      return List.of();
    }

    if (!TobRewardRoom.isLegacySource(instance.objectId(), osrsX, osrsY)) {
      return null;
    }

    // The same source instance is rebuilt once for each chest in TobRewardRoom.chests().
    return TobRewardRoom.chests().stream().map(chest -> relocated(blockEntity, instance, chest)).toList();
  }

  private static Instance relocated(
      OsrsMapAssetBlockEntity blockEntity,
      Instance source,
      TobRewardRoom.ChestPosition chest
  ) {
    // The chest block is doubled into half-block units and shifted by 3, then made relative below;
    // for example, chest block 102 and block entity X 100 give 207 - 200 = 7.
    int originX2 = OsrsMapData.minecraftX(chest.osrsX()) * 2 + 3;
    int originZ2 = OsrsMapData.minecraftZ(chest.osrsY()) * 2 + 3;
    return new Instance(
        IMPORTED_CHEST_ID,
        source.type(),
        chest.orientation(),
        originX2 - blockEntity.getBlockPos().getX() * 2,
        source.y2(),
        originZ2 - blockEntity.getBlockPos().getZ() * 2,
        false,
        0,
        0,
        0,
        source.doubleSided(),
        -1,
        0,
        0);
  }
}
