/*
 * Holds fixed guide text for quests, quest objectives and help topics, and works out which quests
 * to suggest next from a player's progress. The static tables are built once, when the class is
 * initialised, through the private helpers quest, objective, topic and help. These wrap raw
 * strings in records whose constructors reject null or blank text, so a bad entry makes class
 * initialisation fail with an ExceptionInInitializerError instead of failing at lookup time.
 * Callers read the tables through quest(QuestType), objective(String), helpTopics() and
 * recommendedOrder(). recommendations combines progress passed in by the caller with
 * RECOMMENDED_ORDER and each quest's prerequisites. No state changes after initialisation, so
 * calls need no particular order.
 */
package com.alsavia.anotherscape.quest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Final, with a private constructor and only static members: callers use the class as a namespace
 * and never hold an instance.
 */
public final class QuestGuideCatalog {
   /**
    * Guide text per quest: chapter heading, one-line pitch, start location and directions to reach
    * the start. Map.ofEntries returns an unmodifiable map and throws IllegalArgumentException if a
    * QuestType key appears twice, so a duplicated entry breaks class loading. Its iteration order
    * is unspecified, so the order written here has no effect; the suggested sequence lives in
    * RECOMMENDED_ORDER. Chapter is plain text and not a key, so entries share a chapter only when
    * the strings match exactly; five entries use "Lumbridge Stories" and five use "Midgame
    * Branches".
    */
   private static final Map<QuestType, QuestGuideCatalog.QuestGuide> QUESTS = Map.ofEntries(
         quest(
            QuestType.TUTORIAL_ISLAND,
            "First Steps",
            "Introduces the guided opening route and core survival skills.",
            "Tutorial Island - starting area",
            "After three minutes of total play, right-click the Tutorial Guide near the arrival point, then follow the journal through every island lesson."
         ),
         quest(
            QuestType.COOKS_ASSISTANT,
            "Lumbridge Stories",
            "A short introduction to gathering ingredients and Cooking.",
            "Lumbridge Castle kitchen",
            "Use the Worldweaver's Orb for Lumbridge Castle, then find the Cook inside the castle."
         ),
         quest(
            QuestType.SHEEP_SHEARER,
            "Lumbridge Stories",
            "Practises gathering and Crafting with an easy local delivery.",
            "Fred's farm north of Lumbridge",
            "Travel to Lumbridge and follow the road north toward Varrock until you reach Fred's farm."
         ),
         quest(
            QuestType.IMP_CATCHER,
            "Lumbridge Stories",
            "Hunt imps for four beads to earn an Amulet of Accuracy, 5,000 Magic XP, and 500 coins.",
            "Wizards' Tower, top floor, south of Draynor Village",
            "Travel to Draynor Village, cross the bridge south to the Wizards' Tower, and climb two floors to Wizard Mizgog."
         ),
         quest(
            QuestType.DRUIDIC_RITUAL,
            "Lumbridge Stories",
            "Introduces Herblore and rewards early Herblore experience.",
            "Taverley stone circle",
            "Choose Taverley in the Worldweaver's Orb, then look for Kaqemeex at the stone circle."
         ),
         quest(
            QuestType.GERTRUDES_CAT,
            "Lumbridge Stories",
            "Begins the companion-pet path and unlocks Gertrude's kitten.",
            "Gertrude's house west of Varrock",
            "Choose Varrock Square in the Worldweaver's Orb and travel west to Gertrude's house."
         ),
         quest(
            QuestType.A_RUFF_SITUATION,
            "Companions",
            "Unlocks the Dog Shelter and all adoptable dog breeds after Gertrude's Cat.",
            "Dog Shelter south of the Asgarnia Monastery",
            "Travel to Falador, head north toward Ice Mountain, and find Talia at the shelter south of the monastery."
         ),
         quest(
            QuestType.HEROES_WELCOME,
            "Core Foundations",
            "A practical introduction to combat, Prayer, and the Spawn Hub.",
            "Lumbridge Guide's cottage in the Spawn Hub",
            "Use /spawn, then find the Lumbridge Guide in one of the furnished cottages."
         ),
         quest(
            QuestType.TOOLS_OF_THE_TRADE,
            "Core Foundations",
            "Builds a useful stock of food, stone, and timber while teaching three skills.",
            "Hub Farmer in the Spawn Hub",
            "Use /spawn and find the Hub Farmer beside the hub's fields."
         ),
         quest(
            QuestType.INTO_GIELINOR,
            "World Exploration",
            "Introduces Runecrafting, the OSRS world, and AnotherScape bosses.",
            "Aubury's central dais in the Spawn Hub",
            "Use /spawn and choose Talk with Aubury beside the Runecrafting stairs or in the altar hall."
         ),
         quest(
            QuestType.HOW_ARE_WE_HERE,
            "World Exploration",
            "Explains AnotherScape's story and opens the route toward the Ender Dragon.",
            "Wise Old Man's cottage in the Spawn Hub",
            "Use /spawn and find the Wise Old Man in the cottage beside the Lumbridge Guide."
         ),
         quest(
            QuestType.THE_ENDER_PROBLEM,
            "World Exploration",
            "Turns vanilla End progression into the bridge toward the midgame finale.",
            "The End, followed by Edgeville",
            "Prepare for the Ender Dragon normally. After the kill, use the Worldweaver's Orb for Edgeville and find Oziach."
         ),
         quest(
            QuestType.AN_ESTATE_BETWEEN_WORLDS,
            "Midgame Branches",
            "Unlocks a private Player-Owned House and teaches Construction and Archaeology.",
            "Wise Old Man's cottage in the Spawn Hub",
            "Use /spawn and ask the Wise Old Man about a stable estate."
         ),
         quest(
            QuestType.RIFT_OF_TIDES,
            "Midgame Branches",
            "Introduces Sailing and the safe Tempoross skilling encounter.",
            "Wise Old Man's cottage in the Spawn Hub",
            "Use /spawn and ask the Wise Old Man about the ocean rift."
         ),
         quest(
            QuestType.ASHES_OF_THE_NORTH,
            "Midgame Branches",
            "Introduces the safe Wintertodt skilling encounter and its preparation loop.",
            "Wise Old Man's cottage in the Spawn Hub",
            "Use /spawn and ask the Wise Old Man about the spreading northern cold."
         ),
         quest(
            QuestType.MASTER_OF_THE_HUNT,
            "Midgame Branches",
            "Explains Slayer assignments, points, unlocks, and superior creatures.",
            "Wise Old Man's cottage in the Spawn Hub",
            "Use /spawn and ask the Wise Old Man about rift-touched creatures."
         ),
         quest(
            QuestType.PATHS_OF_GRACE,
            "Midgame Branches",
            "Teaches the Agility course, shortcuts, marks of grace, and recolours.",
            "Wise Old Man's cottage in the Spawn Hub",
            "Use /spawn and ask the Wise Old Man how to stabilize the overland seams."
         ),
         quest(
            QuestType.THE_CONVERGENCE,
            "Midgame Finale",
            "Combines every stabilized system in the Riftbound Colossus finale.",
            "Wise Old Man's cottage in the Spawn Hub",
            "Complete every listed prerequisite, then use /spawn and speak with the Wise Old Man."
         ),
         quest(
            QuestType.THE_BLOOD_MOON_RISES,
            "Vampyrium Finale",
            "A long, combat-led journey with three escalating Lord Drakan encounters and permanent rooftop access.",
            "Sarius Guile in Slepe",
            "Complete The Convergence, choose Slepe in the Worldweaver's Orb, and speak with Sarius Guile."
         ),
         quest(
            QuestType.PERILOUS_MOONS,
            "Varlamore",
            "Introduces Cam Torum and Neypotzli, prepares three camps, and unlocks repeatable Moons of Peril fights.",
            "Attala or Zuma at Cam Torum's southern entrance",
            "Reach Slayer 48, Hunter 20, and Fishing 20. Travel to the Cam Torum entrance at OSRS 1435, 3128, speak with Attala or Zuma, defeat the escaped Sulphur Nagua near OSRS 1350, 9558, then follow your journal through the city and Neypotzli."
         )
   );
   /**
    * Suggested play sequence, as an immutable list of 20 quests. These are the same quests that
    * have entries in QUESTS, but in a different order: PERILOUS_MOONS follows THE_ENDER_PROBLEM
    * here, and HEROES_WELCOME and TOOLS_OF_THE_TRADE come before DRUIDIC_RITUAL. recommendations
    * only draws from this list, apart from the active quest, so a quest left out here is never
    * suggested unless it is already active.
    */
   private static final List<QuestType> RECOMMENDED_ORDER = List.of(
         QuestType.TUTORIAL_ISLAND,
         QuestType.COOKS_ASSISTANT,
         QuestType.SHEEP_SHEARER,
         QuestType.IMP_CATCHER,
         QuestType.HEROES_WELCOME,
         QuestType.TOOLS_OF_THE_TRADE,
         QuestType.DRUIDIC_RITUAL,
         QuestType.GERTRUDES_CAT,
         QuestType.A_RUFF_SITUATION,
         QuestType.INTO_GIELINOR,
         QuestType.HOW_ARE_WE_HERE,
         QuestType.THE_ENDER_PROBLEM,
         QuestType.PERILOUS_MOONS,
         QuestType.AN_ESTATE_BETWEEN_WORLDS,
         QuestType.RIFT_OF_TIDES,
         QuestType.ASHES_OF_THE_NORTH,
         QuestType.MASTER_OF_THE_HUNT,
         QuestType.PATHS_OF_GRACE,
         QuestType.THE_CONVERGENCE,
         QuestType.THE_BLOOD_MOON_RISES
   );
   /**
    * Per-step guidance keyed by objective id: a destination label and directions for that single
    * step. Lookup is by exact, case-sensitive String equality, so an id spelled differently by a
    * caller makes objective return empty instead of failing. As with QUESTS, a repeated id throws
    * IllegalArgumentException while the class initialises, and the order written here is not kept.
    */
   private static final Map<String, QuestGuideCatalog.ObjectiveGuide> OBJECTIVES = Map.ofEntries(
         objective("talk_mizgog", "Wizards' Tower, top floor", "Head south from Draynor Village, cross the bridge, and climb two floors. Right-click Wizard Mizgog to accept Imp Catcher."),
         objective("deliver_imp_beads", "Imps near Lumbridge or south of Falador; then Wizards' Tower", "Defeat imps and pick up their black, red, white, and yellow beads. Bring one of each colour together to Mizgog; duplicates do not replace missing colours."),
         objective("talk_gielinor_guide", "Tutorial Island - starting area", "Wait for the automatic three-minute unlock, then right-click the Tutorial Guide."),
         objective("talk_survival_expert", "Pond south-east of the Tutorial Guide", "Follow the path south-east and right-click the Survival Expert beside the fishing pond."),
         objective("catch_tutorial_fish", "Tutorial Island fishing pond", "Hold the small fishing net supplied by the Survival Expert and left-click a fishing spot at the nearby pond."),
         objective("talk_master_chef", "Kitchen west of the fishing pond", "Follow the path west from the pond and right-click the Master Chef inside the kitchen."),
         objective("cook_tutorial_food", "Master Chef's kitchen", "Cook a piece of food using the kitchen furnace; the Chef supplies a spare fish, furnace, and fuel."),
         objective("talk_quest_guide", "Quest Guide's building north of the kitchen", "Continue north through the island grounds and right-click the Quest Guide."),
         objective("talk_mining_instructor", "Tutorial Island mine", "Use the ladder near the Quest Guide, then right-click the Mining Instructor below ground."),
         objective("mine_tutorial_ore", "Tutorial Island mine", "Use the supplied pickaxe to mine one stone or ore block near the Mining Instructor."),
         objective("talk_combat_instructor", "Eastern Tutorial Island cavern", "Continue east through the mine and right-click the Combat Instructor beside the rat pen."),
         objective("kill_tutorial_rat", "Tutorial Island rat pen", "Equip the supplied sword and defeat the marked Tutorial Rat in the training cavern."),
         objective("talk_financial_advisor", "Tutorial Island bank", "Climb back to the surface, follow the route north-east, and right-click the Financial Advisor."),
         objective("talk_brother_brace", "Tutorial Island chapel", "Travel south from the bank and right-click Brother Brace in the chapel."),
         objective("bury_tutorial_bones", "Outside the Tutorial Island chapel", "Hold the supplied bones in your main hand and right-click the air to bury one."),
         objective("talk_magic_instructor", "Final building east of the chapel", "Follow the eastern path and right-click the Magic Instructor to finish Tutorial Island."),
         objective("talk_cook", "Lumbridge Castle kitchen", "Use the Worldweaver's Orb for Lumbridge Castle and right-click the Cook inside."),
         objective(
            "deliver_cook_ingredients",
            "Lumbridge Castle kitchen",
            "At the farms north of Lumbridge, collect an egg laid by an OSRS or Minecraft chicken. Living adult OSRS chickens lay one every 20 minutes, and Ironmen can collect it. Return with one egg, one milk bucket, and three wheat, then right-click the Cook."
         ),
         objective("talk_fred", "Farm north of Lumbridge", "Travel north from Lumbridge along the Varrock road and right-click Fred the Farmer."),
         objective("deliver_wool", "Fred's farm north of Lumbridge", "Bring 20 white wool blocks to Fred. Sheep and shears are available around the nearby farms."),
         objective("talk_kaqemeex", "Taverley stone circle", "Choose Taverley in the Worldweaver's Orb and right-click Kaqemeex at the stone circle."),
         objective("talk_sanfew", "Taverley", "Find Sanfew in Taverley after speaking with Kaqemeex and right-click him."),
         objective("deliver_ritual_meats", "Sanfew in Taverley", "Bring raw beef, chicken, mutton, and rabbit to Sanfew; the four distinct meats complete the ritual set."),
         objective("return_kaqemeex", "Taverley stone circle", "Return to Kaqemeex after Sanfew accepts the ritual meats."),
         objective("talk_gertrude", "Gertrude's house west of Varrock", "Choose Varrock Square in the Worldweaver's Orb, travel west, and right-click Gertrude."),
         objective("talk_shilop", "Varrock Square", "Return to Varrock Square and ask Shilop what he knows about Fluffs."),
         objective("feed_fluffs", "Lumber Yard north-east shack, upper deck", "Travel north-east of Varrock to the Lumber Yard. Climb the ladder in its north-east wooden shack, then right-click Fluffs with a milk bucket and one raw cod or salmon in your inventory."),
         objective("return_gertrude", "Gertrude's house west of Varrock", "Return to Gertrude after rescuing Fluffs to receive your kitten."),
         objective("talk_talia", "Dog Shelter south of the Asgarnia Monastery", "Travel north from Falador toward Ice Mountain and right-click Talia at the shelter."),
         objective("talk_chase", "Dog Shelter south of the Asgarnia Monastery", "Chase works beside Talia at the shelter. Right-click him to learn which supplies are missing."),
         objective("deliver_shelter_supplies", "Chase at the Dog Shelter", "Bring Chase eight white wool, four leather, and four bones in one delivery."),
         objective("befriend_shelter_stray", "Beside the Dog Shelter", "Hold wolf-compatible meat and right-click the nervous stray beside the shelter."),
         objective("return_talia", "Dog Shelter south of the Asgarnia Monastery", "Tell Talia the repairs and rescue are complete to unlock dog adoption."),
         objective("talk_guide", "Lumbridge Guide's cottage in the Spawn Hub", "Use /spawn, enter the guide's furnished cottage, and right-click the Lumbridge Guide."),
         objective("bury_bones", "Any safe adventuring area", "Defeat a skeleton or another creature that drops bones, then use the bones from your inventory."),
         objective("kill_monster", "Any combat area", "Defeat one hostile monster. Basic Overworld enemies count, so choose a fight you can safely finish."),
         objective("talk_hub_farmer", "Fields in the Spawn Hub", "Use /spawn and right-click the Hub Farmer beside the fields."),
         objective("mine_blocks", "Any mine or stone deposit", "Use a pickaxe to mine stone or ore blocks. The objective counts successfully mined blocks."),
         objective("chop_logs", "Any forest or tree farm", "Use an axe to chop logs. Leaves and placed wood are not a substitute for harvested logs."),
         objective("cook_food", "Any lit furnace, smoker, or cooking station", "Cook edible ingredients and take the finished food from the output slot."),
         objective("ask_aubury_about_gielinor", "Central dais in the Spawn Hub", "Use /spawn, right-click Aubury beside the Runecrafting stairs or in the altar hall, and choose Talk."),
         objective("craft_runes", "Any Rune Altar", "Use rune essence, pure essence, or dark essence fragments directly on a Rune Altar."),
         objective("enter_osrs_world", "World portal on the Spawn Hub's central dais", "Walk through Aubury's portal or use a Worldweaver destination to enter the explorable OSRS world."),
         objective("defeat_boss", "An AnotherScape boss arena", "Use a boss teleport item or another authored entrance and defeat a boss whose kill appears in the Collection Log."),
         objective("ask_wise_old_man", "Wise Old Man's cottage in the Spawn Hub", "Use /spawn and right-click the Wise Old Man."),
         objective("ask_lumbridge_guide", "Lumbridge Guide's cottage in the Spawn Hub", "The Lumbridge Guide lives in the neighboring furnished cottage. Right-click him for his account."),
         objective("ask_aubury", "Central dais in the Spawn Hub", "Right-click Aubury beside the Runecrafting stairs or in the altar hall and choose Talk to check his calculations."),
         objective("return_to_wise_old_man", "Wise Old Man's cottage in the Spawn Hub", "Return to the Wise Old Man after hearing both accounts."),
         objective("kill_ender_dragon", "The End", "Reach the End through normal Minecraft progression, defeat the Ender Dragon, and collect its dragon head."),
         objective("deliver_dragon_head", "Oziach in Edgeville", "Choose Edgeville in the Worldweaver's Orb, keep the dragon head in your inventory, and right-click Oziach."),
         objective("talk_wise_old_man_estate", "Wise Old Man's cottage in the Spawn Hub", "Use /spawn and ask the Wise Old Man about a stable estate."),
         objective("complete_construction_project", "Project Planner in the Adventurer's Library", "Open the Project Planner, review the active build, then place the requested building blocks until it completes."),
         objective("recover_relics", "Dirt, sand, gravel, clay, or ancient-looking blocks", "Excavate shovel-compatible ground. Archaeology finds are chance-based, and eight successful relic finds are required."),
         objective("return_estate_plans", "Wise Old Man's cottage in the Spawn Hub", "Return after the Construction project and all eight relic finds are complete."),
         objective("talk_wise_old_man_tides", "Wise Old Man's cottage in the Spawn Hub", "Use /spawn and ask the Wise Old Man about the ocean rift."),
         objective("sail_distance", "Any open water", "Travel through water by boat or swimming. Continued movement advances Sailing distance."),
         objective("tempoross_complete", "Tempoross Cove", "Use /tempoross join, then fish, cook, and load harpoonfish until the shared encounter completes."),
         objective("return_tides", "Wise Old Man's cottage in the Spawn Hub", "Use /spawn after completing Tempoross and bring the calm-water shard back to the Wise Old Man."),
         objective("talk_wise_old_man_ashes", "Wise Old Man's cottage in the Spawn Hub", "Use /spawn and ask the Wise Old Man about the spreading northern cold."),
         objective("burn_bruma_roots", "Wintertodt Camp", "Use /wintertodt join, cut bruma roots, and use them on lit sacred braziers."),
         objective("wintertodt_complete", "Wintertodt Camp", "Continue feeding lit braziers and supporting the round until the shared encounter completes."),
         objective("return_ashes", "Wise Old Man's cottage in the Spawn Hub", "Use /spawn after completing Wintertodt and return the warm rift ember."),
         objective("talk_wise_old_man_slayer", "Wise Old Man's cottage in the Spawn Hub", "Use /spawn and ask the Wise Old Man about rift-touched creatures."),
         objective("complete_slayer_tasks", "Slayer assignments throughout the world", "Use /slayer to check the assigned family, then defeat matching enemies until three assignments are complete."),
         objective("unlock_slayer_upgrade", "Slayer reward shop", "Use /slayer rewards to compare prices, then buy an unlock with /slayer unlock bosses, /slayer unlock extended_bosses, or /slayer unlock superiors."),
         objective("defeat_superior", "Near eligible assigned Slayer kills", "Buy the superiors unlock, continue an eligible assignment, and defeat the superior creature when it appears."),
         objective("return_slayer", "Wise Old Man's cottage in the Spawn Hub", "Return after completing the assignments, buying an unlock, and defeating a superior."),
         objective("talk_wise_old_man_grace", "Wise Old Man's cottage in the Spawn Hub", "Use /spawn and ask the Wise Old Man about the overland seams."),
         objective("agility_laps", "Checkpoint course in the Spawn Hub", "Right-click the stone-brick start wall, then touch every coloured checkpoint in order for three full laps."),
         objective("use_agility_shortcut", "An unlocked OSRS-world shortcut", "Use /agility shortcuts to list routes and levels, then sneak-right-click near either end of an eligible shortcut."),
         objective("recolor_graceful", "Anywhere outside a protected interface", "Buy a graceful piece from Grace beside the Spawn Hub parkour gate or in Burthorpe's Rogues' Den. Hold five marks of grace in your main hand and the piece in your off hand, then use the marks."),
         objective("return_grace", "Wise Old Man's cottage in the Spawn Hub", "Return after completing three laps, using a shortcut, and recolouring one graceful piece."),
         objective("talk_wise_old_man_convergence", "Wise Old Man's cottage in the Spawn Hub", "After every prerequisite is complete, right-click the Wise Old Man to begin the final plan."),
         objective("enter_poh", "Your Player-Owned House", "Use /poh or a House Deed to enter your private estate."),
         objective("use_portal_nexus", "Portal Chamber in your Player-Owned House", "Find and use the estate Portal Nexus. Use /poh info if the fixture still needs repair."),
         objective("defeat_riftbound_colossus", "Riftbound Colossus encounter", "After charging the nexus with fresh Tempoross and Wintertodt completions, use /riftboss and defeat both forms."),
         objective("return_convergence", "Wise Old Man's cottage in the Spawn Hub", "Use /spawn and tell the Wise Old Man that both worlds are stable."),
         objective("talk_sarius_guile", "Slepe", "Complete The Convergence, choose Slepe in the Worldweaver's Orb, and right-click Sarius Guile."),
         objective("question_slepe_sisterhood", "Slepe", "Speak with Sister Cvetko near Sarius and ask what the Sisterhood saw beneath the blood moon."),
         objective("meet_ivan_strom", "Ver Sinhaza", "Choose Ver Sinhaza in the Worldweaver's Orb and speak with Ivan Strom outside the Theatre of Blood."),
         objective("scout_theatre_approach", "Theatre of Blood approach", "Walk east from Ivan to the Theatre approach and inspect the blood-red route at its entrance."),
         objective("return_sarius_plan", "Slepe", "Return to Sarius Guile in Slepe after scouting Ver Sinhaza."),
         objective("enter_vampyrium", "Icyene Graveyard portal", "Travel south-east of Ver Sinhaza to OSRS 3703,3185 and enter the cache-authored portal into Vampyrium."),
         objective("reach_ruined_village", "Ruined Village, Vampyrium", "From the Icyene Graveyard arrival, cross Vampyrium to Safalaan's camp at OSRS 2711,7841."),
         objective("prepare_drakan_round_one", "Safalaan's Ruined Village camp", "Right-click Safalaan for a preparation cache. Speak again only when ready to begin round one."),
         objective("face_drakan_round_one", "Ruined Village arena", "Speak with Safalaan to call Drakan, then force him from full health to 85%. Failed attempts can be restarted at the camp."),
         objective("follow_safalaan", "Ruined Village camp", "After Drakan retreats, speak with Safalaan to follow the blood trail to the sealed hall."),
         objective("prepare_drakan_round_two", "Vampyrium blood hall", "Take Efaritay's supplies inside the hall. Speak again when ready for round two."),
         objective("face_drakan_round_two", "Vampyrium blood hall", "Call Drakan through Efaritay and push him from 85% to 58% health."),
         objective("return_ver_sinhaza", "Efaritay in the blood hall", "Speak with Efaritay after round two; she will return you to Ver Sinhaza."),
         objective("rally_myreque", "Ivan Strom at Ver Sinhaza", "Tell Ivan what happened and rally the Myreque for the rooftop assault."),
         objective("reach_castle_drakan", "Castle Drakan courtyard", "Choose Castle Drakan in the Worldweaver's Orb and enter the courtyard preparation area."),
         objective("prepare_drakan_round_three", "Veliaf's Castle Drakan camp", "Take the final supplies from Veliaf Hurtz, then speak with him again when ready."),
         objective("face_drakan_round_three", "Castle Drakan rooftop", "Enter through Veliaf, survive Drakan's third encounter, and force him from 58% to 30% health."),
         objective("escape_drakan_rooftop", "Castle Drakan courtyard", "Sneak-use the Worldweaver's Orb after Drakan phases out to withdraw to the courtyard."),
         objective("report_blood_moon", "Sarius Guile in Slepe", "Return to Slepe and tell Sarius that Drakan's advance has been broken."),
         objective("kill_escaped_nagua", "Outflow spring south-west of Cam Torum", "After accepting Perilous Moons, travel to the Sulphur Nagua placements around OSRS 1350, 9558 and defeat one."),
         objective("report_to_attala", "Attala at OSRS 1435, 3128", "Return to the entrance bridge and speak with Attala. She will authorize you to enter Cam Torum."),
         objective("meet_jessamine", "Northern ruins in Cam Torum", "Travel north through the city to the dig site and speak with Jessamine."),
         objective("enter_neypotzli", "Dungeon entrance in northern Cam Torum", "Follow the passage down from the northern ruins. The antechamber is reached near OSRS 1439, 9509."),
         objective("meet_attala_antechamber", "Neypotzli antechamber", "Speak with Attala below the city, then speak with Zuma and Jessamine in that order."),
         objective("meet_zuma_antechamber", "Neypotzli antechamber", "After Attala, speak with Zuma beside the central seal."),
         objective("meet_jessamine_antechamber", "Neypotzli antechamber", "Speak with Jessamine after Attala and Zuma to learn where the camps belong."),
         objective("build_camp_spots", "Earthbound, Streambound, and Ancient Prison branches", "Take the hammer, saw, and three supplies Jessamine gives you. Build a campsite at each cavern's marked cooking alcove."),
         objective("give_talismans", "Attala in the Neypotzli antechamber", "After the three camps are ready, ask Attala what the ancient inscription means."),
         objective("visit_nahta", "The Runic Emporium in Cam Torum", "Take the earth and water talismans to Nahta in the city's magic shop."),
         objective("visit_blacksmith", "Cam Torum forge, north-east of the bank", "Ask the blacksmith to infuse both enchanted talismans."),
         objective("return_to_attala", "Attala in the Neypotzli antechamber", "Bring both infused talismans back to Attala beneath Cam Torum."),
         objective("find_eyatlalli", "Ancient Shrine at OSRS 1450, 9624", "Follow the two talisman clues into the shrine, then approach Eyatlalli."),
         objective("ask_eyatlalli", "Eyatlalli in the Ancient Shrine", "After establishing all three camps, speak with Eyatlalli to begin the ritual."),
         objective("defeat_three_moons", "Blood Moon, Blue Moon, and Eclipse Moon chambers", "Defeat each boss once in any order. Their rooms branch around Neypotzli's central antechamber."),
         objective("report_moon_victories", "Attala, Zuma, and Jessamine in the antechamber", "Return after the three victories and speak to all three witnesses in any order."),
         objective("finish_with_eyatlalli", "Eyatlalli in the Ancient Shrine", "Return to Eyatlalli after reporting to Attala, Zuma, and Jessamine to complete Perilous Moons."));
   /**
    * Help pages shown in declaration order; unlike the maps above, List.of keeps this order and
    * helpTopics returns it unchanged. There are twelve topics. Each pairs an id and title with a
    * summary and entries whose labels are either chat commands or named features. Ids are not
    * checked for uniqueness.
    */
   private static final List<QuestGuideCatalog.HelpTopic> HELP_TOPICS = List.of(
         topic(
            "getting_started",
            "Getting Started",
            "The journal recommends a route, but quests remain non-linear whenever their prerequisites are complete.",
            help("/guide", "Open this Path view from chat."),
            help("/guide quests", "Open the complete quest list and inspect any quest."),
            help("/guide help", "Open these command and system explanations."),
            help(
               "/deiron",
               "Permanently become a Main Account at any time. Review the details, then use /deiron confirm. All Ironman modes are supported. GIM players leave their team and lose shared-storage access; skills, quests, inventory, and private bank are kept."
            ),
            help("Adventurer's Library", "The handbook and physical guide books all open the same progression screens.")
         ),
         topic(
            "interface_tools",
            "HUD & Training Goals",
            "Arrange your interface and keep useful activities close at hand.",
            help("/hud", "Drag and scale quest, prayer, special attack, pinned loot and training panels. Compact quest mode shows only the current objective."),
            help("Skills Book search", "Search activities and filter by required skill levels. Tools and quest requirements still apply."),
            help("Pin goal", "Open a skill activity and pin it to the HUD. Verified resource and stall examples also appear on Xaero's map."),
            help("Bank controls", "Search all unlocked pages, label a page or deposit your inventory. In your private bank, Shift-click Save to record a preset and Load to restore it."),
            help("/toa invocations", "Inspect or configure supported ToA modifiers in the Nexus before a path starts.")
         ),
         topic(
            "rifts",
            "Public Rift Events",
            "Join other adventurers to defend towns, gather rift energy, or defeat an invasion boss. Complete Tutorial Island first.",
            help("/rift", "Show the current event, its location, objective, and time remaining."),
            help("/rift join", "Travel to the event and join it. Combat events use normal death rules; travel is blocked during combat and duels."),
            help("Rift crystals", "Right-click crystals to gather up to five energy, then right-click the central core to deposit it."),
            help("/rift rewards", "Check earned rift marks, unclaimed coins, and pending loot."),
            help("/rift claim", "Collect earned coins and loot, including rewards earned while you were offline.")
         ),
         topic(
            "travel",
            "Travel & Destinations",
            "The Spawn Hub connects Minecraft survival, the explorable OSRS world, and repeatable activities.",
            help("/spawn", "Return to the Spawn Hub when you are not in combat or an active duel."),
            help("Worldweaver's Orb", "Choose a named OSRS town or hotspot. Sneak-use the orb to return to the saved departure point."),
            help("Teleport jewellery", "Use charged jewellery to choose one of its canonical destinations."),
            help("/poh leave", "Leave your Player-Owned House and return to its saved entry point.")
         ),
         topic(
            "quests",
            "Quests & Tracker",
            "Only one quest is active at a time. Green steps are complete; the arrow marks the first unfinished step.",
            help("/quests hide", "Hide the upper-left objective tracker without changing quest progress."),
            help("/quests show", "Restore the objective tracker."),
            help("Path tab", "Shows the active priority and a recommended order among currently available quests."),
            help("Quests tab", "Shows prerequisites, every objective, rewards, and directions for the next step.")
         ),
         topic(
            "skills",
            "Skills & Slayer",
            "Skills gain XP from Minecraft actions and AnotherScape activities; the Skills Book explains each training method.",
            help("/task", "Show both Slayer and Hunter assignments."),
            help("/slayer", "Show the current Slayer target, remaining kills, streak, and points."),
            help("/slayer rewards", "List reward prices before spending Slayer points."),
            help("/agility", "Show Spawn Hub course laps and your personal best.")
         ),
         topic(
            "storage",
            "Bank, GP & Trading",
            "Private storage and carried coins are separate from ordinary inventory slots.",
            help("/bank", "Open your private bank from anywhere."),
            help("/ge", "Open the Grand Exchange; only Main Accounts can use it."),
            help("Player trading", "Inside World Spawn, shift-right-click another player to trade. Main Accounts can trade with other mains; Group Ironmen can trade only with their own teammates."),
            help("/sell", "Use /sell or the Sell items button at any shop, then deposit items and review prices. Shop buyback starts at 5% of normal prices and stays below known high-alchemy values. Items with a 1-coin alch value have no coin offer. Valuable items require a separate confirmation. Changing deposits resets confirmation; closing returns unsold items. Empty containers first."),
            help("Carried GP", "Quest and activity rewards can enter the persistent coin pouch instead of taking inventory space."),
            help("Collection Log", "Browse important drops, boss kills, and personal bests from the Library."),
            help("/leaderboardbook", "Get a free Leaderboard Book for server skill XP, boss kills, and raid clears. Also available from the Library.")
         ),
         topic(
            "magic",
            "Magic & Spellbooks",
            "Your equipped combat spellbook controls which combat spells the Skills Book can select.",
            help("/sb", "Show the currently equipped combat spellbook."),
            help("/sb normal", "Equip the normal combat spellbook; ancient, arceuus, and lunar work the same way."),
            help("Rune tomes", "An offhand elemental tome replaces only the matching elemental rune cost."),
            help("Rune Altars", "Use essence directly on an altar; pure and dark essence create more runes per use.")
         ),
         topic(
            "house",
            "Player-Owned House",
            "Your estate is private, persistent, and upgraded by repairing useful fixtures.",
            help("/poh", "Enter your own house from anywhere the command is allowed."),
            help("/poh info", "List damaged fixtures, Construction requirements, and missing materials."),
            help("/poh invite <player>", "Give an online player a temporary invitation to visit."),
            help("/poh accept", "Accept the latest house invitation; guests have read-only access.")
         ),
         topic(
            "minigames",
            "Minigames",
            "Tempoross, Wintertodt, and Guardians of the Rift are shared encounters with saved return locations.",
            help("/tempoross join", "Enter Tempoross; fish, cook, and load harpoonfish to contribute."),
            help("/wintertodt join", "Enter Wintertodt; cut roots, light braziers, and stay near warmth."),
            help("/gotr howto", "Show the Guardians of the Rift gameplay guide."),
            help("/riftboss", "Enter the quest-only Riftbound Colossus finale when it is unlocked.")
         ),
         topic(
            "pets",
            "Pets & Accounts",
            "Pet items remember companion state, while account commands manage optional player identity and OSRS imports.",
            help("/cats", "List kitten colours and show cat guidance."),
            help("/dogs", "List adoptable breeds and Dog Shelter guidance."),
            help("/osrs", "Explain optional OSRS Hiscores linking before any account is changed."),
            help("/nickname", "Show, claim, or clear the nickname displayed in AnotherScape.")
         ),
         topic(
            "multiplayer",
            "Multiplayer",
            "Duels are safe fights; Group Ironman creates a persistent restricted team.",
            help("/duel <player>", "Send a one-minute safe duel request. Defeat does not lose items, XP, or coins."),
            help("/duel forfeit", "Leave an active duel safely."),
            help("/gim", "Show Group Ironman status and available setup commands."),
            help("/gim node", "Travel one-way to Group Ironman setup before finalizing a team.")
         )
   );

   /**
    * Blocks instantiation; every table and method here is static.
    */
   private QuestGuideCatalog() {
   }

   /**
    * Looks up the guide for a quest and fails loudly instead of returning null, so callers can use
    * the result directly. For example, a QuestType constant that has no QUESTS entry throws
    * IllegalArgumentException with the message "Missing quest guide for <constant>". Objective
    * lookup, by contrast, reports a missing entry through Optional.
    */
   public static QuestGuideCatalog.QuestGuide quest(QuestType quest) {
      QuestGuideCatalog.QuestGuide guide = QUESTS.get(quest);
      // A null from get means the quest has no entry, because Map.ofEntries never stores null
      // values.
      if (guide == null) {
         throw new IllegalArgumentException("Missing quest guide for " + quest);
      }
      return guide;
   }

   /**
    * Returns Optional.empty() for an id with no entry, so an unknown objective never throws;
    * callers decide whether to show fallback text.
    */
   public static Optional<QuestGuideCatalog.ObjectiveGuide> objective(String objectiveId) {
      return Optional.ofNullable(OBJECTIVES.get(objectiveId));
   }

   /**
    * Returns the shared list itself. It is immutable, so a caller that tries to add or remove a
    * topic gets UnsupportedOperationException, and the table stays the same for every other
    * caller.
    */
   public static List<QuestGuideCatalog.HelpTopic> helpTopics() {
      return HELP_TOPICS;
   }

   /**
    * Builds up to limit suggestions in this order: the active quest first, then unfinished quests
    * whose prerequisites are all complete, in RECOMMENDED_ORDER, then the remaining unfinished
    * quests, also in that order. Example: completed = {TUTORIAL_ISLAND}, active = COOKS_ASSISTANT,
    * limit = 3, and suppose only SHEEP_SHEARER and DRUIDIC_RITUAL have every prerequisite done.
    * The result is [COOKS_ASSISTANT, SHEEP_SHEARER, DRUIDIC_RITUAL]. With limit 5, IMP_CATCHER and
    * HEROES_WELCOME follow, as the first blocked quests in list order.
    */
   public static List<QuestType> recommendations(Set<QuestType> completed, QuestType active, int limit) {
      // A null progress set counts as nothing completed. Set.copyOf takes a snapshot, so later
      // changes to the caller's set do not affect this call; it throws NullPointerException if the
      // set contains a null element.
      Set<QuestType> done = completed == null ? Set.of() : Set.copyOf(completed);
      // Negative limits become 0, so the method returns an empty list instead of failing in
      // Stream.limit, which rejects negative sizes.
      int maximum = Math.max(0, limit);
      // LinkedHashSet keeps insertion order, which sets the output priority, and silently drops
      // repeats. Because of that, the passes below can re-add quests already present without
      // creating duplicates.
      LinkedHashSet<QuestType> result = new LinkedHashSet<>();
      // The active quest goes first even when its prerequisites are unmet or it is missing from
      // RECOMMENDED_ORDER. A quest already marked completed is not put forward, even if it is
      // still passed as active.
      if (active != null && !done.contains(active)) {
         result.add(active);
      }
      // First pass over the whole list: it keeps quests that are neither done nor active and whose
      // prerequisites are all in done. It does not stop at the limit; trimming happens at the end.
      RECOMMENDED_ORDER.stream()
         .filter(quest -> !done.contains(quest) && quest != active)
         .filter(quest -> done.containsAll(quest.prerequisites()))
         .forEach(result::add);
      // Fill any remaining slots with quests whose prerequisites are still outstanding.
      if (result.size() < maximum) {
         // Re-walks the list without the prerequisite filter. Quests the first pass already added
         // are ignored by the set, so only blocked quests are appended, after every ready one.
         // This pass is skipped when the ready quests already fill the limit, and always when
         // maximum is 0.
         RECOMMENDED_ORDER.stream().filter(quest -> !done.contains(quest) && quest != active).forEach(result::add);
      }
      // Truncates to maximum while keeping the set's order. Stream.toList returns an unmodifiable
      // list, so callers cannot edit the suggestions in place.
      return new ArrayList<>(result).stream().limit(maximum).toList();
   }

   /**
    * Returns the full immutable sequence, whatever the player's progress; filtering by completion
    * happens only in recommendations.
    */
   public static List<QuestType> recommendedOrder() {
      return RECOMMENDED_ORDER;
   }

   /**
    * Private overload used only to build QUESTS. It differs from the public quest(QuestType) by
    * arity alone. Building the QuestGuide here runs its blank checks at class initialisation, and
    * Map.entry rejects a null key with NullPointerException.
    */
   private static Map.Entry<QuestType, QuestGuideCatalog.QuestGuide> quest(
      QuestType quest, String chapter, String recommendation, String startLocation, String startDirections
   ) {
      return Map.entry(quest, new QuestGuideCatalog.QuestGuide(chapter, recommendation, startLocation, startDirections));
   }

   /**
    * Private overload used only to build OBJECTIVES. It differs from the public one-argument
    * objective lookup by arity. ObjectiveGuide validates both strings as each entry is created.
    */
   private static Map.Entry<String, QuestGuideCatalog.ObjectiveGuide> objective(String id, String destination, String directions) {
      return Map.entry(id, new QuestGuideCatalog.ObjectiveGuide(destination, directions));
   }

   /**
    * Varargs let each topic list its entries inline. List.of(entries) turns the array into an
    * immutable list: an empty call gives an empty list, and a null element throws
    * NullPointerException.
    */
   private static QuestGuideCatalog.HelpTopic topic(
      String id, String title, String summary, QuestGuideCatalog.HelpEntry... entries
   ) {
      return new QuestGuideCatalog.HelpTopic(id, title, summary, List.of(entries));
   }

   /**
    * Short factory that keeps the HELP_TOPICS declarations compact; the HelpEntry constructor does
    * the validation.
    */
   private static QuestGuideCatalog.HelpEntry help(String label, String explanation) {
      return new QuestGuideCatalog.HelpEntry(label, explanation);
   }

   /**
    * Shared guard for every record field. It returns the value unchanged, without trimming, when
    * it has at least one non-whitespace character, and otherwise throws IllegalArgumentException
    * naming the field. Example: " /spawn " passes as-is, while null, "" or "   " for label fails
    * with "label must not be blank".
    */
   private static String requireText(String value, String field) {
      if (value != null && !value.isBlank()) {
         return value;
      }
      throw new IllegalArgumentException(field + " must not be blank");
   }

   /**
    * One line on a help page: the command or feature name and what it does. Both parts are
    * required to be non-blank.
    */
   public record HelpEntry(String label, String explanation) {
      /**
       * Compact constructor: assigning to the parameters replaces the values before the record
       * fields are set, so a record can never hold a blank label or explanation.
       */
      public HelpEntry {
         label = QuestGuideCatalog.requireText(label, "label");
         explanation = QuestGuideCatalog.requireText(explanation, "explanation");
      }
   }

   /**
    * A help page: a stable id, a display title, a short summary and its entries in display order.
    */
   public record HelpTopic(String id, String title, String summary, List<QuestGuideCatalog.HelpEntry> entries) {
      /**
       * Validates the three text fields and normalises entries before the record is built, so
       * every HelpTopic has non-blank text and a non-null entry list.
       */
      public HelpTopic {
         id = QuestGuideCatalog.requireText(id, "id");
         title = QuestGuideCatalog.requireText(title, "title");
         summary = QuestGuideCatalog.requireText(summary, "summary");
         // A null entry list becomes empty instead of failing. List.copyOf gives an immutable list
         // that later changes to the caller's list cannot alter, and it throws
         // NullPointerException if any element is null.
         entries = List.copyOf(entries == null ? List.of() : entries);
      }
   }

   /**
    * Guidance for a single quest step, returned by objective: where to go and what to do there.
    */
   public record ObjectiveGuide(String destination, String directions) {
      /**
       * Rejects blank text when OBJECTIVES is built, so a lookup never yields an empty destination
       * or empty directions.
       */
      public ObjectiveGuide {
         destination = QuestGuideCatalog.requireText(destination, "destination");
         directions = QuestGuideCatalog.requireText(directions, "directions");
      }
   }

   /**
    * Per-quest summary returned by quest(QuestType): chapter heading, one-line pitch, and where
    * and how to start.
    */
   public record QuestGuide(String chapter, String recommendation, String startLocation, String startDirections) {
      /**
       * All four strings must be non-blank. A missing field in any QUESTS entry therefore stops
       * the class from initialising, instead of showing an empty line in the guide.
       */
      public QuestGuide {
         chapter = QuestGuideCatalog.requireText(chapter, "chapter");
         recommendation = QuestGuideCatalog.requireText(recommendation, "recommendation");
         startLocation = QuestGuideCatalog.requireText(startLocation, "startLocation");
         startDirections = QuestGuideCatalog.requireText(startDirections, "startDirections");
      }
   }
}
