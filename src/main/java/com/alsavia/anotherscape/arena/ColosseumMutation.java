/*
 * Lists the Colosseum mutations a player can choose, each with a numeric id, a display name, a
 * highest tier, a chat colour and a description. byId looks a mutation up by that id, for example
 * from a stored value. buttonLabel and trackerLine format the name with a tier in Roman numerals.
 * appliesToWave uses the same range for every constant.
 */
package com.alsavia.anotherscape.arena;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Player-selected Colosseum pressure choices. */
public enum ColosseumMutation {
    /**
     * Ids run 0 to 6 in declaration order; byId matches on this field, not on ordinal(), so
     * reordering constants keeps lookups working only if the ids stay the same.
     */
    REINFORCEMENTS(
            0,
            "Reinforcements",
            3,
            ChatFormatting.RED,
            "Each tier adds two extra Colosseum enemies to every remaining wave, including Sol."
    ),
    CRUMBLING_COVER(
            1,
            "Crumbling Cover",
            3,
            ChatFormatting.GOLD,
            "Each tier makes another pair of cover points unsafe, including during Sol."
    ),
    FRAILTY(
            2,
            "Frailty",
            3,
            ChatFormatting.DARK_RED,
            "Each tier lowers your maximum health by 15% during every remaining wave."
    ),
    EXHAUSTION(
            3,
            "Exhaustion",
            3,
            ChatFormatting.GRAY,
            "Each tier drains sprint energy faster and slows movement during active waves."
    ),
    PUNISHING_LIGHT(
            4,
            "Punishing Light",
            3,
            ChatFormatting.YELLOW,
            "Slow light orbs circle the arena. More tiers add more damaging orbs."
    ),
    MOLTEN_JAVELINS(
            5,
            "Molten Javelins",
            3,
            ChatFormatting.DARK_RED,
            "Javelin Colossi and Sol create 1, 2, or 3 molten spots at a time."
    ),
    /**
     * The only single-tier mutation; its display name differs from the constant name, so
     * displayName(), not name(), is what players see.
     */
    PERMANENT_MOLTEN(
            6,
            "Relentless Heat",
            1,
            ChatFormatting.DARK_PURPLE,
            "Molten pools no longer clear between waves and remain active against Sol Heredit."
    );

    private final int id;
    private final String displayName;
    private final int maxTier;
    private final ChatFormatting color;
    private final String description;

    ColosseumMutation(
            int id,
            String displayName,
            int maxTier,
            ChatFormatting color,
            String description
    ) {
        this.id = id;
        this.displayName = displayName;
        this.maxTier = maxTier;
        this.color = color;
        this.description = description;
    }

    public int id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int maxTier() {
        return maxTier;
    }

    public ChatFormatting color() {
        return color;
    }

    public String description() {
        return description;
    }

    /**
     * Same format as trackerLine but takes the tier the button would pick, for example "Frailty
     * II" when tier 1 is active.
     */
    public Component buttonLabel(int nextTier) {
        return Component.literal(displayName + " " + roman(nextTier)).withStyle(color);
    }

    public Component trackerLine(int tier) {
        return Component.literal(displayName + " " + roman(tier)).withStyle(color);
    }

    /**
     * The result does not depend on the constant: waves 1 to 12 give true, so wave 0 or 13 gives
     * false.
     */
    public boolean appliesToWave(int wave) {
        return wave >= 1 && wave <= 12;
    }

    /**
     * Linear search over values(); id 6 gives PERMANENT_MOLTEN and 7 gives an empty Optional.
     */
    public static Optional<ColosseumMutation> byId(int id) {
        for (ColosseumMutation mutation : values()) {
            if (mutation.id == id) {
                return Optional.of(mutation);
            }
        }
        return Optional.empty();
    }

    /**
     * Only tiers 1 to 3 become numerals; any other value prints as its decimal digits, so 4 shows
     * as "4".
     */
    private static String roman(int tier) {
        return switch (tier) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            default -> Integer.toString(tier);
        };
    }
}
