/*
 * Fixes the reward room layout in game tile coordinates: eight player chests in two columns plus a
 * sarcophagus, each paired with a physical chest placement made of block offsets and a facing.
 * Lookups resolve a slot, an object id or a nearby tile to a target, with targetAt choosing the
 * closest one inside a two-tile box, and the lid functions give a time-based openness curve for
 * chest animation. All state is constant and shared through immutable lists.
 */
package com.alsavia.anotherscape.arena;

import java.util.List;

public final class ToaRewardRoom {
    public static final int PLANE = 0;

    public static final int ENTRY_X = 3679;
    public static final int ENTRY_Y = 5150;
    public static final float ENTRY_YAW = 0.0f;
    public static final int EXIT_GHOST_X = 3679;
    public static final int EXIT_GHOST_Y = 5146;
    public static final float EXIT_GHOST_YAW = 180.0f;
    /**
     * Matches the eight player chest slots.
     */
    public static final int MAX_PLAYERS = 8;
    /**
     * Applied separately per axis in targetAt, so a target counts as near inside a 5 by 5 tile
     * box.
     */
    public static final int INTERACTION_RADIUS = 2;

    public static final int PRIMARY_CHEST_X = 3673;
    public static final int PRIMARY_CHEST_Y = 5145;
    public static final int SARCOPHAGUS_X = 3679;
    public static final int SARCOPHAGUS_Y = 5140;
    public static final int SARCOPHAGUS_OBJECT_ID = 46220;
    public static final int SARCOPHAGUS_OUTLINE_OBJECT_ID = 46221;
    public static final double SARCOPHAGUS_OFFSET_X_TILES = 1.0D;
    public static final double SARCOPHAGUS_OFFSET_Y_TILES = 0.5D;

    /**
     * Colours are 0xRRGGBB with the top byte left at zero.
     */
    public static final int COMMON_LIGHT_RGB = 0x00ffffff;
    public static final int UNIQUE_LIGHT_RGB = 0x00b13cff;
    /**
     * One row of nine slots, with the reward placed in slot 4, the middle one.
     */
    public static final int RARE_CHEST_ROWS = 1;
    public static final int RARE_CHEST_SLOTS = 9;
    public static final int RARE_REWARD_SLOT = 4;

    public enum Facing { NORTH, EAST, SOUTH, WEST }

    /**
     * slot is the index into the player chest list, or -1 for the sarcophagus.
     */
    public record RewardTarget(int slot, int osrsX, int osrsY,
                               int objectId, boolean sarcophagus) {}
    public record PhysicalChest(RewardTarget target, int offsetX,
                                int offsetZ, Facing facing) {}

    /**
     * Each entry's slot equals its list index, which playerChest relies on; slots 0–3 sit at x
     * 3673 and 4–7 at x 3686, at y 5139, 5142, 5145 and 5148.
     */
    private static final List<RewardTarget> PLAYER_CHESTS = List.of(
            new RewardTarget(0, 3673, 5139, 46219, false),
            new RewardTarget(1, 3673, 5142, 46215, false),
            new RewardTarget(2, 3673, 5145, 44545, false),
            new RewardTarget(3, 3673, 5148, 46217, false),
            new RewardTarget(4, 3686, 5139, 46218, false),
            new RewardTarget(5, 3686, 5142, 44547, false),
            new RewardTarget(6, 3686, 5145, 29994, false),
            new RewardTarget(7, 3686, 5148, 46216, false));
    private static final RewardTarget SARCOPHAGUS = new RewardTarget(
            -1, SARCOPHAGUS_X, SARCOPHAGUS_Y,
            SARCOPHAGUS_OBJECT_ID, true);
    /**
     * Order matters for targetAt: when two distances are equal, the earlier entry is kept.
     */
    private static final List<RewardTarget> ALL_TARGETS = List.of(
            PLAYER_CHESTS.get(0), PLAYER_CHESTS.get(1),
            PLAYER_CHESTS.get(2), PLAYER_CHESTS.get(3),
            PLAYER_CHESTS.get(4), PLAYER_CHESTS.get(5),
            PLAYER_CHESTS.get(6), PLAYER_CHESTS.get(7),
            SARCOPHAGUS);

    // Chests in the x 3673 column face east; chests in the x 3686 column face west.
    private static final List<PhysicalChest> PHYSICAL_CHESTS = List.of(
            new PhysicalChest(PLAYER_CHESTS.get(0), 1, -1, Facing.EAST),
            new PhysicalChest(PLAYER_CHESTS.get(1), 1, -1, Facing.EAST),
            new PhysicalChest(PLAYER_CHESTS.get(2), 1, -1, Facing.EAST),
            new PhysicalChest(PLAYER_CHESTS.get(3), 1, -1, Facing.EAST),
            new PhysicalChest(PLAYER_CHESTS.get(4), -2, 0, Facing.WEST),
            new PhysicalChest(PLAYER_CHESTS.get(5), -2, 0, Facing.WEST),
            new PhysicalChest(PLAYER_CHESTS.get(6), -2, 0, Facing.WEST),
            new PhysicalChest(PLAYER_CHESTS.get(7), -2, 0, Facing.WEST));
    /**
     * The sarcophagus is not in PHYSICAL_CHESTS, so physicalChest rejects it; rewardMarkerAnchor
     * returns this placement for it instead.
     */
    private static final PhysicalChest REMOVED_SARCOPHAGUS_CHEST =
            new PhysicalChest(SARCOPHAGUS, -1, -3, Facing.NORTH);

    /**
     * Lid timeline: opens over 8 ticks, stays open for 30 and closes over 10, so it is shut again
     * from tick 48.
     */
    private static final float OPEN_TICKS = 8.0f;
    private static final float HOLD_TICKS = 30.0f;
    private static final float CLOSE_TICKS = 10.0f;

    private ToaRewardRoom() {}

    public static List<RewardTarget> playerChests() {
        return PLAYER_CHESTS;
    }

    /**
     * Rejects slots outside 0–7 with IllegalArgumentException.
     */
    public static RewardTarget playerChest(int slot) {
        if (slot < 0 || slot >= PLAYER_CHESTS.size()) {
            throw new IllegalArgumentException(
                    "Invalid ToA reward chest slot " + slot);
        }
        return PLAYER_CHESTS.get(slot);
    }

    public static RewardTarget sarcophagus() {
        return SARCOPHAGUS;
    }

    public static List<PhysicalChest> physicalChests() {
        return PHYSICAL_CHESTS;
    }

    /**
     * Matching uses record equality, so any target with the same components is found; anything
     * without a physical chest, including the sarcophagus, throws.
     */
    public static PhysicalChest physicalChest(RewardTarget target) {
        return PHYSICAL_CHESTS.stream()
                .filter(chest -> chest.target().equals(target))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "No physical ToA chest for reward target " + target));
    }

    public static PhysicalChest rewardMarkerAnchor(RewardTarget target) {
        return target.sarcophagus()
                ? REMOVED_SARCOPHAGUS_CHEST
                : physicalChest(target);
    }

    static PhysicalChest removedSarcophagusChest() {
        return REMOVED_SARCOPHAGUS_CHEST;
    }

    public static boolean isRareRewardSlot(int slot) {
        return slot == RARE_REWARD_SLOT;
    }

    public static boolean isPlayerChestObject(int objectId) {
        return PLAYER_CHESTS.stream()
                .anyMatch(target -> target.objectId() == objectId);
    }

    public static boolean isSarcophagusObject(int objectId) {
        return objectId == SARCOPHAGUS_OBJECT_ID;
    }

    /**
     * The outline id also counts as passable here, though isSarcophagusObject and
     * isRewardChestObject accept only the main id.
     */
    public static boolean isPassableSarcophagusSceneryObject(int objectId) {
        return isSarcophagusObject(objectId)
                || objectId == SARCOPHAGUS_OUTLINE_OBJECT_ID;
    }

    public static boolean isRewardChestObject(int objectId) {
        return isPlayerChestObject(objectId) || isSarcophagusObject(objectId);
    }

    public static boolean isNearRewardTarget(int osrsX, int osrsY) {
        return targetAt(osrsX, osrsY) != null;
    }

    /**
     * Example: at (3674, 5144), chest 2 at (3673, 5145) has squared distance 2 and beats chest 1
     * at distance 5; at (3679, 5142) only the sarcophagus is in range; far from every target the
     * result is null.
     */
    public static RewardTarget targetAt(int osrsX, int osrsY) {
        RewardTarget nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (RewardTarget target : ALL_TARGETS) {
            int deltaX = Math.abs(osrsX - target.osrsX());
            int deltaY = Math.abs(osrsY - target.osrsY());
            if (deltaX > INTERACTION_RADIUS
                    || deltaY > INTERACTION_RADIUS) continue;
            int distance = deltaX * deltaX + deltaY * deltaY;
            if (distance < nearestDistance) {
                nearest = target;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Negative time counts as closed; tick 4 gives 0.5 while opening, ticks 8 to 38 give 1, tick
     * 43 gives 0.5 while closing and tick 48 onward gives 0.
     */
    public static float lidOpenness(float elapsedTicks) {
        if (elapsedTicks < 0.0f) return 0.0f;
        if (elapsedTicks < OPEN_TICKS) return lidOpeningOpenness(elapsedTicks);
        float closeStart = OPEN_TICKS + HOLD_TICKS;
        if (elapsedTicks < closeStart) return 1.0f;
        return lidClosingOpenness(elapsedTicks - closeStart);
    }

    public static float lidOpeningOpenness(float elapsedTicks) {
        if (elapsedTicks <= 0.0f) return 0.0f;
        if (elapsedTicks >= OPEN_TICKS) return 1.0f;
        return smooth(elapsedTicks / OPEN_TICKS);
    }

    /**
     * Runs the opening curve in reverse, from 1 down to 0 over the close phase.
     */
    public static float lidClosingOpenness(float elapsedTicks) {
        if (elapsedTicks <= 0.0f) return 1.0f;
        if (elapsedTicks >= CLOSE_TICKS) return 0.0f;
        return smooth(1.0f - elapsedTicks / CLOSE_TICKS);
    }

    /**
     * Smoothstep 3t² − 2t³ on a clamped t, easing both ends; t = 0.25 gives 0.15625.
     */
    private static float smooth(float value) {
        float clamped = Math.max(0.0f, Math.min(1.0f, value));
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }
}
