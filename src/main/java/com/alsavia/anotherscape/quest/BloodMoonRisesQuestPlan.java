/*
 * Holds the fixed plan for one quest: string IDs for nineteen objectives, an unmodifiable list
 * that puts them in quest order, and that list's size. A validated tile-position record and a
 * three-value enum pair each encounter round's preparation objective and fight objective with a
 * health range and two positions. Two static predicates decide, from the caller's quest flags and
 * current objective ID, whether the final encounter or an unlocked rooftop fight may start.
 * Everything is constant, so no state is shared and calls need no order.
 */
package com.alsavia.anotherscape.quest;

import java.util.List;

/**
 * Objective plan and Drakan encounter rounds for <i>The Blood Moon Rises</i>.
 */
public final class BloodMoonRisesQuestPlan {
    public static final String QUEST_ID = "the_blood_moon_rises";

    public static final String TALK_SARIUS_GUILE = "talk_sarius_guile";
    public static final String QUESTION_SLEPE_SISTERHOOD = "question_slepe_sisterhood";
    public static final String MEET_IVAN_STROM = "meet_ivan_strom";
    public static final String SCOUT_THEATRE_APPROACH = "scout_theatre_approach";
    public static final String RETURN_SARIUS_PLAN = "return_sarius_plan";
    public static final String ENTER_VAMPYRIUM = "enter_vampyrium";
    public static final String REACH_RUINED_VILLAGE = "reach_ruined_village";
    public static final String PREPARE_DRAKAN_ROUND_ONE = "prepare_drakan_round_one";
    public static final String FACE_DRAKAN_ROUND_ONE = "face_drakan_round_one";
    public static final String FOLLOW_SAFALAAN = "follow_safalaan";
    public static final String PREPARE_DRAKAN_ROUND_TWO = "prepare_drakan_round_two";
    public static final String FACE_DRAKAN_ROUND_TWO = "face_drakan_round_two";
    public static final String RETURN_VER_SINHAZA = "return_ver_sinhaza";
    public static final String RALLY_MYREQUE = "rally_myreque";
    public static final String REACH_CASTLE_DRAKAN = "reach_castle_drakan";
    public static final String PREPARE_DRAKAN_ROUND_THREE = "prepare_drakan_round_three";
    public static final String FACE_DRAKAN_ROUND_THREE = "face_drakan_round_three";
    public static final String ESCAPE_DRAKAN_ROOFTOP = "escape_drakan_rooftop";
    public static final String REPORT_BLOOD_MOON = "report_blood_moon";

    /**
     * List order is the quest order, and each PREPARE objective directly precedes its FACE
     * objective. List.of returns an unmodifiable list and rejects null entries, so no ID constant
     * may be null.
     */
    public static final List<String> OBJECTIVE_IDS = List.of(
        TALK_SARIUS_GUILE,
        QUESTION_SLEPE_SISTERHOOD,
        MEET_IVAN_STROM,
        SCOUT_THEATRE_APPROACH,
        RETURN_SARIUS_PLAN,
        ENTER_VAMPYRIUM,
        REACH_RUINED_VILLAGE,
        PREPARE_DRAKAN_ROUND_ONE,
        FACE_DRAKAN_ROUND_ONE,
        FOLLOW_SAFALAAN,
        PREPARE_DRAKAN_ROUND_TWO,
        FACE_DRAKAN_ROUND_TWO,
        RETURN_VER_SINHAZA,
        RALLY_MYREQUE,
        REACH_CASTLE_DRAKAN,
        PREPARE_DRAKAN_ROUND_THREE,
        FACE_DRAKAN_ROUND_THREE,
        ESCAPE_DRAKAN_ROOFTOP,
        REPORT_BLOOD_MOON
    );

    /**
     * Computed once when the class initialises, from the list above. With the nineteen IDs listed
     * it is 19, and it stays in step if the list changes.
     */
    public static final int OBJECTIVE_COUNT = OBJECTIVE_IDS.size();

    private BloodMoonRisesQuestPlan() {
    }

    /** Absolute OSRS tile coordinates with a plane between 0 and 3. */
    public record OsrsPosition(int x, int y, int plane) {
        /**
         * The compact constructor validates before the fields are assigned, so no OsrsPosition
         * with a negative coordinate or a plane outside 0 to 3 can exist. Only the lower bound is
         * checked on x and y.
         */
        public OsrsPosition {
            if (x < 0 || y < 0) {
                throw new IllegalArgumentException("OSRS coordinates must be non-negative");
            }
            if (plane < 0 || plane > 3) {
                throw new IllegalArgumentException("OSRS plane must be between 0 and 3");
            }
        }
    }

    /** The three Drakan encounter rounds of the quest. */
    public enum Encounter {
        /**
         * The health ranges chain with no gap: round one runs from 1.00 to 0.85, round two from
         * 0.85 to 0.58, and round three from 0.58 to 0.30. Each round's start equals the previous
         * round's end.
         */
        ROUND_ONE(1, PREPARE_DRAKAN_ROUND_ONE, FACE_DRAKAN_ROUND_ONE,
            1.00D, 0.85D,
            new OsrsPosition(2711, 7841, 0),
            new OsrsPosition(2711, 7847, 0)),
        ROUND_TWO(2, PREPARE_DRAKAN_ROUND_TWO, FACE_DRAKAN_ROUND_TWO,
            0.85D, 0.58D,
            new OsrsPosition(3168, 7962, 0),
            new OsrsPosition(3168, 7970, 0)),
        /**
         * Unlike the first two rounds, this round's boss position is on plane 1 while its
         * preparation position is on plane 0.
         */
        ROUND_THREE(3, PREPARE_DRAKAN_ROUND_THREE, FACE_DRAKAN_ROUND_THREE,
            0.58D, 0.30D,
            new OsrsPosition(3574, 3360, 0),
            new OsrsPosition(3168, 7851, 1));

        private final int roundNumber;
        private final String preparationObjectiveId;
        private final String objectiveId;
        private final double startHealthFraction;
        private final double endHealthFraction;
        private final OsrsPosition preparationPosition;
        private final OsrsPosition bossPosition;

        Encounter(
            int roundNumber,
            String preparationObjectiveId,
            String objectiveId,
            double startHealthFraction,
            double endHealthFraction,
            OsrsPosition preparationPosition,
            OsrsPosition bossPosition
        ) {
            this.roundNumber = roundNumber;
            this.preparationObjectiveId = preparationObjectiveId;
            this.objectiveId = objectiveId;
            this.startHealthFraction = startHealthFraction;
            this.endHealthFraction = endHealthFraction;
            this.preparationPosition = preparationPosition;
            this.bossPosition = bossPosition;
        }

        public int roundNumber() {
            return roundNumber;
        }

        public String preparationObjectiveId() {
            return preparationObjectiveId;
        }

        public String objectiveId() {
            return objectiveId;
        }

        public double startHealthFraction() {
            return startHealthFraction;
        }

        public double endHealthFraction() {
            return endHealthFraction;
        }

        public OsrsPosition preparationPosition() {
            return preparationPosition;
        }

        public OsrsPosition bossPosition() {
            return bossPosition;
        }
    }

    /**
     * Completion alone grants entry. Otherwise the quest must be active and its current objective
     * must be the round-three fight. Calling equals on the constant makes a null
     * currentObjectiveId return false instead of throwing. For example, with (false, true,
     * "face_drakan_round_two") the result is false.
     */
    public static boolean canEnterLordDrakan(boolean questCompleted, boolean questActive, String currentObjectiveId) {
        return questCompleted || (questActive && FACE_DRAKAN_ROUND_THREE.equals(currentObjectiveId));
    }

    /**
     * Both flags are required, so an active but unfinished quest never unlocks this fight.
     */
    public static boolean canFightUnlockedRooftop(boolean questCompleted, boolean drakanSelected) {
        return questCompleted && drakanSelected;
    }
}
