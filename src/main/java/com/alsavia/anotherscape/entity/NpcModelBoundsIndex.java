/*
 * Keeps a grid of 32-block cells for each level, listing the NPCs whose bounding box reaches well
 * beyond their position, so query can find them near an area without scanning every entity. added
 * registers an NPC and update re-buckets it from its current box; removed and the level unload
 * handler drop entries. Every method is synchronized on the class, so LEVELS is only touched under
 * that lock.
 */
package com.alsavia.anotherscape.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Per-level spatial index of NPCs whose bounds reach beyond their usual footprint. */
@EventBusSubscriber(modid = "anotherscape")
public final class NpcModelBoundsIndex {
  /**
   * memberships lists every registered NPC with its cell keys, cells is the reverse map, and huge
   * holds NPCs whose box spans too many cells to bucket; remove keeps all three consistent and
   * drops cells that become empty.
   */
  private static final class Index {
    final Map<OsrsNpcEntity, Set<Long>> memberships = new HashMap<>();
    final Map<Long, Set<OsrsNpcEntity>> cells = new HashMap<>();
    final Set<OsrsNpcEntity> huge = new HashSet<>();

    void remove(OsrsNpcEntity npc) {
      Set<Long> keys = memberships.remove(npc);
      if (keys != null) {
        for (long key : keys) {
          Set<OsrsNpcEntity> values = cells.get(key);
          values.remove(npc);
          if (values.isEmpty()) cells.remove(key);
        }
      }
      huge.remove(npc);
    }
  }

  private static final Map<Level, Index> LEVELS = new HashMap<>();
  private static final int CELL_SIZE = 32;
  private static final int MAX_CELLS = 256;

  private NpcModelBoundsIndex() {}

  public static synchronized void added(OsrsNpcEntity npc) {
    // The empty key set lets update's membership check pass; update ignores NPCs that were never
    // added.
    LEVELS.computeIfAbsent(npc.level(), ignored -> new Index()).memberships.put(npc, Set.of());
    update(npc);
  }

  public static synchronized void removed(OsrsNpcEntity npc) {
    Index index = LEVELS.get(npc.level());
    if (index != null) index.remove(npc);
  }

  @SubscribeEvent
  public static synchronized void unloaded(LevelEvent.Unload event) {
    LEVELS.remove(event.getLevel());
  }

  public static synchronized void update(OsrsNpcEntity npc) {
    Index index = LEVELS.get(npc.level());
    if (index == null || !index.memberships.containsKey(npc)) return;
    AABB bounds = npc.getBoundingBox();
    // Boxes within 2 blocks horizontally, at most 4 above and not below the position get no cells,
    // so only a query too large to bucket returns them.
    boolean dynamic =
        bounds.minX < npc.getX() - 2D
            || bounds.maxX > npc.getX() + 2D
            || bounds.minZ < npc.getZ() - 2D
            || bounds.maxZ > npc.getZ() + 2D
            || bounds.maxY > npc.getY() + 4D
            || bounds.minY < npc.getY();
    Set<Long> keys = dynamic ? cells(bounds) : Set.of();
    // Unchanged keys skip the rebuild; the huge check still moves an NPC that was too large and
    // now needs no cells out of huge, since both cases store an empty key set.
    if (keys != null
        && keys.equals(index.memberships.get(npc))
        && !index.huge.contains(npc)) {
      return;
    }
    index.remove(npc);
    index.memberships.put(npc, keys == null ? Set.of() : keys);
    if (keys == null) index.huge.add(npc);
    else
      for (long key : keys)
        index.cells.computeIfAbsent(key, ignored -> new HashSet<>()).add(npc);
  }

  public static synchronized void query(
      Level level, AABB bounds, Consumer<OsrsNpcEntity> consumer) {
    Index index = LEVELS.get(level);
    if (index == null) return;
    Set<Long> keys = cells(bounds);
    // Huge NPCs are candidates for every query, and a query too large to bucket takes all members;
    // each candidate must still be live and intersect bounds before the consumer sees it.
    Set<OsrsNpcEntity> result = new HashSet<>(index.huge);
    if (keys == null) result.addAll(index.memberships.keySet());
    else
      for (long key : keys) result.addAll(index.cells.getOrDefault(key, Set.of()));
    for (OsrsNpcEntity npc : List.copyOf(result))
      if (npc.isAddedToLevel() && !npc.isRemoved() && npc.getBoundingBox().intersects(bounds)) {
        consumer.accept(npc);
      }
  }

  static Set<Long> cells(AABB bounds) {
    int minX = (int) Math.floor(bounds.minX / CELL_SIZE),
        maxX = (int) Math.floor(bounds.maxX / CELL_SIZE);
    int minZ = (int) Math.floor(bounds.minZ / CELL_SIZE),
        maxZ = (int) Math.floor(bounds.maxZ / CELL_SIZE);
    // The product is computed in long so a vast box cannot overflow; over MAX_CELLS returns null,
    // e.g. 0 to 600 in X and 0 to 500 in Z covers 19 by 16 = 304 cells.
    if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > MAX_CELLS) return null;
    Set<Long> result = new HashSet<>();
    for (int x = minX; x <= maxX; x++) {
      for (int z = minZ; z <= maxZ; z++) {
        // Packs cell X into the high 32 bits and Z into the low 32; masking Z keeps a negative
        // value from sign-extending over X.
        result.add(((long) x << 32) | ((long) z & 0xffff_ffffL));
      }
    }
    return result;
  }
}
