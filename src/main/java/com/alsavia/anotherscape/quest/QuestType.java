/*
 * Holds the fixed catalogue of quests as enum constants. Each constant carries a lowercase id,
 * display text, an ordered list of objectives with per-objective targets, a coin reward,
 * experience per skill, a members flag and the ids of the quests it depends on. The constructors
 * copy the objective list and reward map into unmodifiable collections, so the catalogue cannot
 * change after the class loads. Lookup goes through byId, which lowercases the query and scans
 * every constant. prerequisites() reuses that lookup to turn the stored id strings into constants
 * when it is called.
 */
package com.alsavia.anotherscape.quest;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Every stored id is lowercase with underscores, and byId depends on that. It lowercases the query
 * but compares it with the stored id unchanged, so a constant given an id containing an uppercase
 * letter could never be found.
 */
public enum QuestType {
    /**
     * The only constant with no trailing strings, so its prerequisite list is empty. Every other
     * quest reaches tutorial_island either directly or through a chain, for example
     * the_ender_problem, then how_are_we_here, then tutorial_island. Its six skills each get 35
     * experience.
     */
    TUTORIAL_ISLAND(
            "tutorial_island",
            "Tutorial Island",
            "Learn the essentials from Tutorial Island's tutors before beginning your adventure.",
            List.of(
                    new Objective("talk_gielinor_guide", "Speak with the Tutorial Guide", 1),
                    new Objective("talk_survival_expert", "Find the Survival Expert", 1),
                    new Objective("catch_tutorial_fish", "Catch a fish from the island pond", 1),
                    new Objective("talk_master_chef", "Take your catch to the Master Chef", 1),
                    new Objective("cook_tutorial_food", "Cook a piece of food", 1),
                    new Objective("talk_quest_guide", "Speak with the Quest Guide", 1),
                    new Objective("talk_mining_instructor", "Find the Mining Instructor below", 1),
                    new Objective("mine_tutorial_ore", "Mine stone or ore", 1),
                    new Objective("talk_combat_instructor", "Speak with the Combat Instructor", 1),
                    new Objective("kill_tutorial_rat", "Defeat a Tutorial Rat", 1),
                    new Objective("talk_financial_advisor", "Learn about banking from the Financial Advisor", 1),
                    new Objective("talk_brother_brace", "Learn about Prayer from Brother Brace", 1),
                    new Objective("bury_tutorial_bones", "Bury a set of bones", 1),
                    new Objective("talk_magic_instructor", "Finish with the Magic Instructor", 1)
            ),
            250,
            Map.of(
                    "fishing", 35L,
                    "cooking", 35L,
                    "mining", 35L,
                    "attack", 35L,
                    "prayer", 35L,
                    "magic", 35L
            )
    ),
    /**
     * A target counts how many times an objective must be completed, not how many items its text
     * mentions. This delivery of an egg, milk and three wheat is one step with target 1, while
     * SHEEP_SHEARER's wool delivery below uses target 20. A coin reward of 0 is accepted as is;
     * nothing checks it.
     */
    COOKS_ASSISTANT(
            "cooks_assistant",
            "Cook's Assistant",
            "Help the Lumbridge Castle Cook prepare Duke Horacio's birthday cake.",
            List.of(
                    new Objective("talk_cook", "Speak with the Cook in Lumbridge Castle", 1),
                    new Objective("deliver_cook_ingredients", "Bring the Cook an egg, a milk bucket, and 3 wheat", 1)
            ),
            0,
            Map.of("cooking", 300L),
            "tutorial_island"
    ),
    /**
     * deliver_wool needs 20 completions before it is met, against the usual target of 1. The quest
     * pays 60 coins.
     */
    SHEEP_SHEARER(
            "sheep_shearer",
            "Sheep Shearer",
            "Help Fred the Farmer deal with his flock's very woolly problem.",
            List.of(
                    new Objective("talk_fred", "Speak with Fred at the farm north of Lumbridge", 1),
                    new Objective("deliver_wool", "Bring Fred 20 blocks of white wool", 20)
            ),
            60,
            Map.of("crafting", 150L),
            "tutorial_island"
    ),
    IMP_CATCHER(
            "imp_catcher",
            "Imp Catcher",
            "Recover Wizard Mizgog's four stolen beads from the imps roaming Gielinor.",
            List.of(
                    new Objective("talk_mizgog", "Speak with Wizard Mizgog upstairs in the Wizards' Tower", 1),
                    new Objective("deliver_imp_beads", "Bring Mizgog one black, red, white, and yellow bead", 1)
            ),
            500,
            Map.of("magic", 5_000L),
            "tutorial_island"
    ),
    /**
     * First constant with an explicit boolean after the experience map. The boolean sits before
     * the varargs strings, so this selects the second constructor with membersQuest true.
     * Constants that omit it go through the first constructor and become non-members quests.
     * deliver_ritual_meats has target 4, one for each meat.
     */
    DRUIDIC_RITUAL(
            "druidic_ritual",
            "Druidic Ritual",
            "Help the druids prepare a purification ritual and learn the art of Herblore.",
            List.of(
                    new Objective("talk_kaqemeex", "Speak with Kaqemeex at Taverley's stone circle", 1),
                    new Objective("talk_sanfew", "Speak with Sanfew in Taverley", 1),
                    new Objective("deliver_ritual_meats", "Bring Sanfew raw beef, chicken, mutton, and rabbit", 4),
                    new Objective("return_kaqemeex", "Return to Kaqemeex", 1)
            ),
            0,
            Map.of("herblore", 250L),
            true,
            "tutorial_island"
    ),
    /**
     * A members quest with no coin reward. Its id gertrudes_cat is the prerequisite of
     * A_RUFF_SITUATION, not tutorial_island.
     */
    GERTRUDES_CAT(
            "gertrudes_cat",
            "Gertrude's Cat",
            "Find Gertrude's missing cat Fluffs and help her return home safely.",
            List.of(
                    new Objective("talk_gertrude", "Speak with Gertrude west of Varrock", 1),
                    new Objective("talk_shilop", "Ask Shilop in Varrock Square about Fluffs", 1),
                    new Objective("feed_fluffs", "Feed Fluffs on the Lumber Yard's north-east upper deck", 1),
                    new Objective("return_gertrude", "Return to Gertrude", 1)
            ),
            0,
            Map.of("cooking", 1_525L),
            true,
            "tutorial_island"
    ),
    /**
     * Depends on gertrudes_cat, so resolving its prerequisites gives GERTRUDES_CAT, whose own list
     * then gives TUTORIAL_ISLAND.
     */
    A_RUFF_SITUATION(
            "a_ruff_situation",
            "A Ruff Situation",
            "Help Talia and Chase get the Dog Shelter near Ice Mountain back on its paws.",
            List.of(
                    new Objective("talk_talia", "Speak with Talia south of the Asgarnia Monastery", 1),
                    new Objective("talk_chase", "Ask Chase what the Dog Shelter needs", 1),
                    new Objective("deliver_shelter_supplies", "Bring Chase 8 white wool, 4 leather, and 4 bones", 1),
                    new Objective("befriend_shelter_stray", "Feed the nervous stray dog beside the shelter", 1),
                    new Objective("return_talia", "Tell Talia the shelter is ready", 1)
            ),
            0,
            Map.of("crafting", 1_000L),
            true,
            "gertrudes_cat"
    ),
    /**
     * Two skills share the 100 total experience equally: attack 50 and prayer 50.
     */
    HEROES_WELCOME(
            "heroes_welcome",
            "A Hero's Welcome",
            "Learn the basics from Lumbridge's guides and prove you can survive.",
            List.of(
                    new Objective("talk_guide", "Speak with the Lumbridge Guide", 1),
                    new Objective("bury_bones", "Bury a set of bones", 1),
                    new Objective("kill_monster", "Defeat a hostile monster", 1)
            ),
            500,
            Map.of("attack", 50L, "prayer", 50L),
            "tutorial_island"
    ),
    /**
     * Three objectives need several completions each: 16 mined, 8 logs and 5 cooked. The matching
     * experience goes to mining, woodcutting and cooking.
     */
    TOOLS_OF_THE_TRADE(
            "tools_of_the_trade",
            "Tools of the Trade",
            "Gather raw materials and prepare supplies for the road ahead.",
            List.of(
                    new Objective("talk_hub_farmer", "Ask the Hub Farmer about gathering", 1),
                    new Objective("mine_blocks", "Mine stone or ore", 16),
                    new Objective("chop_logs", "Chop logs with an axe", 8),
                    new Objective("cook_food", "Cook food", 5)
            ),
            1_250,
            Map.of("mining", 125L, "woodcutting", 100L, "cooking", 100L),
            "tutorial_island"
    ),
    /**
     * craft_runes has target 10. The rewards go to runecrafting and slayer, with 300 each.
     */
    INTO_GIELINOR(
            "into_gielinor",
            "Into Gielinor",
            "Use the world's deeper systems and defeat a true AnotherScape boss.",
            List.of(
                    new Objective("ask_aubury_about_gielinor", "Ask Aubury about the deeper world", 1),
                    new Objective("craft_runes", "Craft runes at a Rune Altar", 10),
                    new Objective("enter_osrs_world", "Enter the explorable OSRS world", 1),
                    new Objective("defeat_boss", "Defeat an AnotherScape boss", 1)
            ),
            5_000,
            Map.of("runecrafting", 300L, "slayer", 300L),
            "tutorial_island"
    ),
    /**
     * Its id how_are_we_here is the prerequisite of THE_ENDER_PROBLEM below.
     */
    HOW_ARE_WE_HERE(
            "how_are_we_here",
            "How are we here?",
            "Ask around the spawn hub and uncover the entirely avoidable accident that created AnotherScape.",
            List.of(
                    new Objective("ask_wise_old_man", "Ask the Wise Old Man what happened", 1),
                    new Objective("ask_lumbridge_guide", "Hear the Lumbridge Guide's story", 1),
                    new Objective("ask_aubury", "Check Aubury's portal calculations", 1),
                    new Objective("return_to_wise_old_man", "Return to the Wise Old Man", 1)
            ),
            1_500,
            Map.of("magic", 200L, "runecrafting", 200L),
            "tutorial_island"
    ),
    /**
     * The one quest whose prerequisite is how_are_we_here. THE_CONVERGENCE in turn lists this
     * quest's id.
     */
    THE_ENDER_PROBLEM(
            "the_ender_problem",
            "The Ender Problem",
            "The sequel to How are we here?: slay the creature anchoring both worlds, then take proof to Oziach.",
            List.of(
                    new Objective("kill_ender_dragon", "Slay the Ender Dragon and claim its head", 1),
                    new Objective("deliver_dragon_head", "Bring the dragon head to Oziach in Edgeville", 1)
            ),
            10_000,
            Map.of("slayer", 1_000L, "prayer", 500L),
            "how_are_we_here"
    ),
    /**
     * recover_relics has target 8. The experience map keys construction and archaeology.
     */
    AN_ESTATE_BETWEEN_WORLDS(
            "an_estate_between_worlds",
            "An Estate Between Worlds",
            "Turn a stable shard of the joined worlds into a private estate of your own.",
            List.of(
                    new Objective("talk_wise_old_man_estate", "Ask the Wise Old Man about a stable estate", 1),
                    new Objective("complete_construction_project", "Complete a Construction project", 1),
                    new Objective("recover_relics", "Recover archaeological relics for the foundation", 8),
                    new Objective("return_estate_plans", "Return the finished estate plans to the Wise Old Man", 1)
            ),
            25_000,
            Map.of("construction", 2_500L, "archaeology", 1_500L),
            "tutorial_island"
    ),
    /**
     * The objective id tempoross_complete is repeated in THE_CONVERGENCE, so objective ids are
     * only distinct within one quest. sail_distance has target 12.
     */
    RIFT_OF_TIDES(
            "rift_of_tides",
            "Rift of Tides",
            "Follow a water-fed dimensional fracture and subdue the storm spirit Tempoross.",
            List.of(
                    new Objective("talk_wise_old_man_tides", "Report the ocean rift to the Wise Old Man", 1),
                    new Objective("sail_distance", "Travel the open water by boat or swimming", 12),
                    new Objective("tempoross_complete", "Subdue Tempoross", 1),
                    new Objective("return_tides", "Bring the calm-water shard to the Wise Old Man", 1)
            ),
            35_000,
            Map.of("sailing", 3_000L, "fishing", 2_000L),
            "tutorial_island"
    ),
    /**
     * wintertodt_complete is also reused by THE_CONVERGENCE. burn_bruma_roots has target 20.
     */
    ASHES_OF_THE_NORTH(
            "ashes_of_the_north",
            "Ashes of the North",
            "Trace a frozen fracture to the north and contain the Wintertodt.",
            List.of(
                    new Objective("talk_wise_old_man_ashes", "Ask about the spreading northern cold", 1),
                    new Objective("burn_bruma_roots", "Feed bruma roots to the Wintertodt braziers", 20),
                    new Objective("wintertodt_complete", "Subdue the Wintertodt", 1),
                    new Objective("return_ashes", "Return with the warm rift ember", 1)
            ),
            35_000,
            Map.of("firemaking", 3_500L, "woodcutting", 1_500L),
            "tutorial_island"
    ),
    /**
     * complete_slayer_tasks has target 3. The other four objectives each need one completion.
     */
    MASTER_OF_THE_HUNT(
            "master_of_the_hunt",
            "Master of the Hunt",
            "Earn the Slayer Masters' trust and confront a superior creature.",
            List.of(
                    new Objective("talk_wise_old_man_slayer", "Discuss the rift-touched creatures", 1),
                    new Objective("complete_slayer_tasks", "Complete Slayer assignments", 3),
                    new Objective("unlock_slayer_upgrade", "Purchase a Slayer reward unlock", 1),
                    new Objective("defeat_superior", "Defeat a superior Slayer creature", 1),
                    new Objective("return_slayer", "Return with proof from the Slayer Masters", 1)
            ),
            50_000,
            Map.of("slayer", 5_000L, "attack", 1_000L),
            "tutorial_island"
    ),
    /**
     * agility_laps needs 3 completions. The rewards are 6,000 agility and 1,000 construction
     * experience.
     */
    PATHS_OF_GRACE(
            "paths_of_grace",
            "Paths of Grace",
            "Master the routes that now stitch distant pieces of both worlds together.",
            List.of(
                    new Objective("talk_wise_old_man_grace", "Ask how to stabilize the overland seams", 1),
                    new Objective("agility_laps", "Complete checkpoint Agility course laps", 3),
                    new Objective("use_agility_shortcut", "Use a permanent Gielinor Agility shortcut", 1),
                    new Objective("recolor_graceful", "Recolour a graceful outfit piece with marks of grace", 1),
                    new Objective("return_grace", "Return after mapping the stable paths", 1)
            ),
            50_000,
            Map.of("agility", 6_000L, "construction", 1_000L),
            "tutorial_island"
    ),
    /**
     * Lists six prerequisite ids, each the id of a constant declared earlier. The varargs collect
     * them in written order, and prerequisites() returns them in that order.
     */
    THE_CONVERGENCE(
            "the_convergence",
            "The Convergence",
            "Use every stabilized seam to defeat the riftbound creature pulling the worlds together again.",
            List.of(
                    new Objective("talk_wise_old_man_convergence", "Begin the final convergence plan", 1),
                    new Objective("enter_poh", "Enter your Player-Owned House", 1),
                    new Objective("use_portal_nexus", "Calibrate the estate Portal Nexus", 1),
                    new Objective("tempoross_complete", "Recover a fresh calm-water charge", 1),
                    new Objective("wintertodt_complete", "Recover a fresh warm-rift charge", 1),
                    new Objective("defeat_riftbound_colossus", "Defeat the Riftbound Colossus", 1),
                    new Objective("return_convergence", "Tell the Wise Old Man the worlds are stable", 1)
            ),
            100_000,
            Map.of("magic", 7_500L, "runecrafting", 5_000L, "slayer", 5_000L),
            "the_ender_problem", "an_estate_between_worlds", "rift_of_tides",
            "ashes_of_the_north", "master_of_the_hunt", "paths_of_grace"
    ),
    /**
     * Requires the_convergence, which gives the longest chain in the table: this quest, then
     * the_convergence, then the_ender_problem, then how_are_we_here, then tutorial_island. All 19
     * objectives have target 1, and the coin reward of 250,000 is the largest.
     */
    THE_BLOOD_MOON_RISES(
            "the_blood_moon_rises",
            "The Blood Moon Rises",
            "Unite the Myreque across Slepe, Ver Sinhaza, and Vampyrium, then survive Lord Drakan's three encounters.",
            List.of(
                    new Objective("talk_sarius_guile", "Answer Sarius Guile's warning in Slepe", 1),
                    new Objective("question_slepe_sisterhood", "Question the Sisterhood in Slepe", 1),
                    new Objective("meet_ivan_strom", "Meet Ivan Strom at Ver Sinhaza", 1),
                    new Objective("scout_theatre_approach", "Scout the Theatre of Blood approach", 1),
                    new Objective("return_sarius_plan", "Return to Sarius with the Myreque's plan", 1),
                    new Objective("enter_vampyrium", "Cross the Icyene Graveyard portal into Vampyrium", 1),
                    new Objective("reach_ruined_village", "Reach the Ruined Village preparation camp", 1),
                    new Objective("prepare_drakan_round_one", "Take supplies for Drakan's first encounter", 1),
                    new Objective("face_drakan_round_one", "Force Drakan to retreat at 85% health", 1),
                    new Objective("follow_safalaan", "Follow Safalaan deeper into Vampyrium", 1),
                    new Objective("prepare_drakan_round_two", "Prepare inside the sealed blood hall", 1),
                    new Objective("face_drakan_round_two", "Drive Drakan back to 58% health", 1),
                    new Objective("return_ver_sinhaza", "Return to the Myreque at Ver Sinhaza", 1),
                    new Objective("rally_myreque", "Rally Ivan and the Myreque for the last assault", 1),
                    new Objective("reach_castle_drakan", "Reach Castle Drakan's courtyard preparation area", 1),
                    new Objective("prepare_drakan_round_three", "Take the final rooftop supplies from Veliaf", 1),
                    new Objective("face_drakan_round_three", "Survive the rooftop encounter until Drakan reaches 30%", 1),
                    new Objective("escape_drakan_rooftop", "Withdraw safely from Castle Drakan's rooftop", 1),
                    new Objective("report_blood_moon", "Report the blood moon's defeat to Sarius", 1)
            ),
            250_000,
            Map.of("attack", 25_000L, "strength", 25_000L, "prayer", 20_000L, "slayer", 30_000L),
            true,
            "the_convergence"
    ),
    /**
     * A members quest with no coins. build_camp_spots, defeat_three_moons and
     * report_moon_victories each have target 3, one for each cavern, moon or listener named in the
     * text.
     */
    PERILOUS_MOONS(
            "perilous_moons",
            "Perilous Moons",
            "Investigate the newly uncovered ruins beneath Cam Torum, prepare Neypotzli's three caverns, and help Eyatlalli contain the Moons of Peril.",
            List.of(
                    new Objective("kill_escaped_nagua", "Defeat the Sulphur Nagua at the outflow spring", 1),
                    new Objective("report_to_attala", "Return to Attala at Cam Torum's entrance", 1),
                    new Objective("meet_jessamine", "Speak with Jessamine at the northern ruins", 1),
                    new Objective("enter_neypotzli", "Enter the ruins beneath Cam Torum", 1),
                    new Objective("meet_attala_antechamber", "Hear Attala's account in the antechamber", 1),
                    new Objective("meet_zuma_antechamber", "Speak with Zuma in the antechamber", 1),
                    new Objective("meet_jessamine_antechamber", "Help Jessamine study the murals", 1),
                    new Objective("build_camp_spots", "Find and establish the three cavern campsites", 3),
                    new Objective("give_talismans", "Ask Attala what the inscriptions mean", 1),
                    new Objective("visit_nahta", "Take the talismans to Nahta", 1),
                    new Objective("visit_blacksmith", "Have the blacksmith infuse the talismans", 1),
                    new Objective("return_to_attala", "Bring the infused talismans back to Attala", 1),
                    new Objective("find_eyatlalli", "Follow the talisman clues to Eyatlalli", 1),
                    new Objective("ask_eyatlalli", "Ask Eyatlalli to begin the sealing ritual", 1),
                    new Objective("defeat_three_moons", "Defeat Blood Moon, Blue Moon, and Eclipse Moon", 3),
                    new Objective("report_moon_victories", "Report the victories to Attala, Zuma, and Jessamine", 3),
                    new Objective("finish_with_eyatlalli", "Speak with Eyatlalli to complete the ritual", 1)
            ),
            0,
            Map.of("slayer", 40_000L, "runecrafting", 5_000L,
                    "hunter", 5_000L, "fishing", 5_000L),
            true,
            "tutorial_island"
    );

    /**
     * Lowercase key matched by byId. It is unique across all constants, so byId finds at most one
     * quest.
     */
    private final String id;
    private final String displayName;
    private final String description;
    /**
     * The order follows the constant's written list, which is the sequence the quest's steps are
     * described in.
     */
    private final List<Objective> objectives;
    /**
     * Declared long while the constants pass int literals, which widen. For example, 250_000 is
     * stored as 250000L.
     */
    private final long coinReward;
    /**
     * Skill name mapped to the experience amount. Built from Map.of, which throws on a duplicate
     * key. A repeated skill in one constant would therefore fail while the enum loads.
     */
    private final Map<String, Long> experienceRewards;
    private final boolean membersQuest;
    /**
     * Kept as strings rather than constants and resolved only in prerequisites(). A misspelled id
     * therefore goes unnoticed until that method runs.
     */
    private final List<String> prerequisiteIds;

    /**
     * Shorter form for non-members quests. It forwards everything to the full constructor with
     * membersQuest set to false.
     */
    QuestType(String id, String displayName, String description,
              List<Objective> objectives, long coinReward, Map<String, Long> experienceRewards,
              String... prerequisiteIds) {
        this(id, displayName, description, objectives, coinReward, experienceRewards, false, prerequisiteIds);
    }

    /**
     * The full constructor, reached directly by the members-quest constants and through delegation
     * by all the others.
     */
    QuestType(String id, String displayName, String description,
              List<Objective> objectives, long coinReward, Map<String, Long> experienceRewards,
              boolean membersQuest, String... prerequisiteIds) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        // List.copyOf gives an unmodifiable list and throws on a null element. Callers of
        // objectives() therefore cannot add or remove steps.
        this.objectives = List.copyOf(objectives);
        this.coinReward = coinReward;
        // Map.copyOf is unmodifiable and does not promise any iteration order. Code that shows
        // rewards should not rely on the order the keys were written in.
        this.experienceRewards = Map.copyOf(experienceRewards);
        this.membersQuest = membersQuest;
        // Wraps the varargs array in an unmodifiable list. No trailing strings gives an empty
        // array and so an empty list, as for TUTORIAL_ISLAND.
        this.prerequisiteIds = List.of(prerequisiteIds);
    }

    /**
     * The accessors hand out the stored collections directly. This is safe to share because the
     * constructor made them unmodifiable.
     */
    public String id() { return id; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public List<Objective> objectives() { return objectives; }
    public long coinReward() { return coinReward; }
    public Map<String, Long> experienceRewards() { return experienceRewards; }
    public boolean membersQuest() { return membersQuest; }

    /**
     * Builds a new list on every call by looking up each stored id. For THE_CONVERGENCE it returns
     * six constants in declaration order. Any id with no matching constant stops the call with
     * IllegalStateException naming that id.
     */
    public List<QuestType> prerequisites() {
        // Resolution happens here rather than in the constructor. While the constants are still
        // being built, values() is not yet available, so looking them up during construction would
        // fail during class initialization.
        return prerequisiteIds.stream()
                .map(id -> byId(id).orElseThrow(() -> new IllegalStateException("Unknown quest prerequisite: " + id)))
                .toList();
    }

    /**
     * Case-insensitive lookup by quest id that returns an Optional instead of throwing. For
     * example, "Cooks_Assistant" becomes "cooks_assistant" and finds COOKS_ASSISTANT.
     */
    public static Optional<QuestType> byId(String id) {
        // Null, empty or whitespace-only input gives an empty result, so callers never see a
        // NullPointerException here. Surrounding spaces are not trimmed, so " cooks_assistant"
        // finds nothing.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        String normalized = id.toLowerCase(Locale.ROOT);
        // Scans every constant on each call, comparing with equals. Because the ids are distinct,
        // findFirst can only pick the single matching constant, if there is one.
        return Arrays.stream(values())
                .filter(quest -> quest.id.equals(normalized))
                .findFirst();
    }

    /**
     * One step of a quest: a key, the text shown to the player, and the number of completions
     * needed.
     */
    public record Objective(String id, String description, int target) {
        public Objective {
            // A zero or negative target is raised to 1, so a step always needs at least one
            // completion. For example, a target of 0 or -5 is stored as 1, while 20 stays 20.
            target = Math.max(1, target);
        }
    }
}
