/*
 * Holds a fixed list of four jewelled crabs, each pairing a colour with a spawn tile and the tile
 * of its crystal; every lookup reads this one list.
 */
package com.alsavia.anotherscape.arena;

import java.util.List;

final class CoxJewelledCrabPlan {
  private static final List<Crab> CRABS = List.of(
      new Crab(Color.RED, 3337, 5353, 3340, 5367),
      new Crab(Color.GREEN, 3340, 5354, 3340, 5363),
      new Crab(Color.BLUE, 3338, 5351, 3337, 5354),
      new Crab(Color.WHITE, 3341, 5351, 3341, 5355));

  private CoxJewelledCrabPlan() {}

  static List<Crab> crabs() {
    return CRABS;
  }

  static List<Color> colors() {
    return CRABS.stream().map(Crab::color).toList();
  }

  /**
   * Returns true only when a single entry has both this colour and exactly this crystal tile, so a
   * colour at another crab's crystal gives false.
   */
  static boolean isPairing(Color color, int crystalX, int crystalY) {
    return CRABS.stream().anyMatch(crab ->
        crab.color() == color && crab.crystalX() == crystalX && crab.crystalY() == crystalY);
  }

  enum Color { RED, GREEN, BLUE, WHITE }

  record Crab(Color color, int spawnX, int spawnY, int crystalX, int crystalY) {}
}
