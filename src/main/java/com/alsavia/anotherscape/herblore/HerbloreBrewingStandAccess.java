/*
 * Per-stand state kept on the brewing stand entity: the player recorded for attribution, the
 * session brewer and pinned level, the last warned potion id, flags for bottle slots 0 to 2, and
 * the current brew time.
 */
package com.alsavia.anotherscape.herblore;

import java.util.UUID;

import javax.annotation.Nullable;

public interface HerbloreBrewingStandAccess {
    @Nullable
    UUID anotherscape$getBrewer();

    void anotherscape$setBrewer(@Nullable UUID brewer);

    @Nullable
    UUID anotherscape$getActiveBrewer();

    void anotherscape$setActiveBrewer(@Nullable UUID activeBrewer);

    int anotherscape$getActiveHerbloreLevel();

    void anotherscape$setActiveHerbloreLevel(int herbloreLevel);

    @Nullable
    String anotherscape$getBlockedPotionWarning();

    void anotherscape$setBlockedPotionWarning(@Nullable String warning);

    boolean[] anotherscape$getBrewedSlots();

    void anotherscape$setBrewedSlots(boolean[] brewedSlots);

    int anotherscape$getBrewTime();
}
