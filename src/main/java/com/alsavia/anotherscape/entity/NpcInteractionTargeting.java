package com.alsavia.anotherscape.entity;

final class NpcInteractionTargeting {
    /** Minimum pick radius used for an expanded combat target. */
    static final float PESTILENT_BLOAT_COMBAT_PICK_RADIUS = 3.75f;

    /** Minimum pick radius used for accessible interactive NPCs. */
    static final float INTERACTIVE_NPC_PICK_RADIUS = 0.4f;

    private NpcInteractionTargeting() {
    }

    /**
     * The radius only grows, never shrinks. The expanded combat flag wins over the interaction
     * flag, and a default already above the minimum is kept. A default of 0.3 with both flags
     * gives 3.75.
     */
    static float resolvePickRadius(final float defaultRadius,
                                   final boolean expandedCombatTarget,
                                   final boolean accessibleInteractionTarget) {
        if (expandedCombatTarget) {
            return Math.max(defaultRadius, PESTILENT_BLOAT_COMBAT_PICK_RADIUS);
        }
        return accessibleInteractionTarget
                ? Math.max(defaultRadius, INTERACTIVE_NPC_PICK_RADIUS)
                : defaultRadius;
    }
}
