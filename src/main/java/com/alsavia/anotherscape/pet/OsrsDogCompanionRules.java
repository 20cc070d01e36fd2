/*
 * Holds the pure growth and naming rules for dog companions, with no game state. Growth values are
 * advanced one tick at a time and extended by meals, and the string helpers parse registry paths
 * of the form <breed>_<puppy|dog>_<1-3>. At 1200 ticks a minute, ADULT_TICKS is 3 hours of fed
 * growth and MEAL_TICKS is 30 minutes.
 */
package com.alsavia.anotherscape.pet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OsrsDogCompanionRules {
    public static final long ADULT_TICKS = 216_000L;
    public static final long MEAL_TICKS = 36_000L;

    /**
     * The greedy breed group allows underscores: bernese_mountain_dog_dog_1 splits into
     * bernese_mountain_dog, dog, 1.
     */
    private static final Pattern FORM_PATTERN =
            Pattern.compile("(.+)_(puppy|dog)_([123])");

    private OsrsDogCompanionRules() {}

    /**
     * Adults have their food cleared and unfed puppies stay paused. Otherwise age rises by one and
     * food drops by one, and food is zeroed on the tick adulthood is reached.
     */
    public static Growth tick(Growth growth) {
        long age = clampAge(growth.age());
        long fed = Math.max(0L, growth.fedTicks());
        if (age >= ADULT_TICKS) {
            return new Growth(age, 0L);
        }
        if (fed == 0L) {
            return new Growth(age, fed);
        }
        long nextAge = Math.min(ADULT_TICKS, age + 1L);
        return new Growth(nextAge, nextAge >= ADULT_TICKS ? 0L : fed - 1L);
    }

    /**
     * The meal is capped by the growth still left: age 200_000 with fed 0 gives min(16_000,
     * 36_000) = 16_000.
     */
    public static Growth feed(Growth growth) {
        long age = clampAge(growth.age());
        long remainingGrowth = ADULT_TICKS - age;
        long fed = Math.min(remainingGrowth, Math.max(0L, growth.fedTicks()) + MEAL_TICKS);
        return new Growth(age, fed);
    }

    public static boolean canAdopt(boolean ruffSituationCompleted, int craftingLevel) {
        return ruffSituationCompleted && craftingLevel >= 15;
    }

    public static boolean isPuppy(String path) {
        // A null path is matched as "", which never matches.
        Matcher matcher = FORM_PATTERN.matcher(path == null ? "" : path);
        return matcher.matches() && "puppy".equals(matcher.group(2));
    }

    public static boolean isAdult(String path) {
        Matcher matcher = FORM_PATTERN.matcher(path == null ? "" : path);
        return matcher.matches() && "dog".equals(matcher.group(2));
    }

    /**
     * Both forms map to the puppy path, the shared key used to pair entities with items.
     */
    public static String companionItemPath(String formPath) {
        Matcher matcher = FORM_PATTERN.matcher(formPath == null ? "" : formPath);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1) + "_puppy_" + matcher.group(3);
    }

    /**
     * Returns null for adult paths, so only puppy paths can be converted.
     */
    public static String adultPath(String companionItemPath) {
        Matcher matcher = FORM_PATTERN.matcher(companionItemPath == null ? "" : companionItemPath);
        if (!matcher.matches() || !"puppy".equals(matcher.group(2))) {
            return null;
        }
        return matcher.group(1) + "_dog_" + matcher.group(3);
    }

    public static String breedId(String formPath) {
        Matcher matcher = FORM_PATTERN.matcher(formPath == null ? "" : formPath);
        return matcher.matches() ? matcher.group(1) : null;
    }

    public static int colour(String formPath) {
        Matcher matcher = FORM_PATTERN.matcher(formPath == null ? "" : formPath);
        // Group 3 is a single digit from 1 to 3, so parseInt cannot fail; 0 signals a non-matching
        // path.
        return matcher.matches() ? Integer.parseInt(matcher.group(3)) : 0;
    }

    public static boolean isHumanoidVampyre(String path) {
        return "vampyre_juvenile".equals(path)
                || "feral_vampyre_gwd".equals(path)
                || "vyrewatch".equals(path)
                || "vyrewatch_sentinel".equals(path);
    }

    private static long clampAge(long age) {
        return Math.max(0L, Math.min(ADULT_TICKS, age));
    }

    public record Growth(long age, long fedTicks) {}
}
