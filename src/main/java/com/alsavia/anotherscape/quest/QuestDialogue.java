/*
 * Turns a player's click on a quest NPC into dialogue, item exchanges and quest progress, chosen
 * by the player's active quest and current objective id. interact is the main entry: it tries the
 * Ardougne cat trade, then quest offers when no quest is active, then the per-quest talkFor
 * methods. Each talkFor method compares the NPC's role or name, and sometimes its registry path,
 * against fixed names, then matches the objective id string before speaking, giving items, taking
 * items or recording progress through QuestData. onQuestAccepted replays a quest giver's opening
 * lines right after acceptance. All dialogue goes to the player as chat lines through say and
 * conversation, and item changes are synced with broadcastChanges.
 */
package com.alsavia.anotherscape.quest;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.pet.GertrudesCatCompanion;
import com.alsavia.anotherscape.player.AccountModeCommands;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.EarlyOsrsQuestNpcs;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public final class QuestDialogue {
    /**
     * Order matters: tutorialTutor returns the first entry here that equals the role or the name,
     * and the switches in talkForTutorialIsland and talkForInactiveTutorialTutor are keyed on
     * these exact strings, so a renamed entry must be renamed in both switches.
     */
    private static final List<String> TUTORIAL_TUTORS = List.of("Tutorial Guide", "Survival Expert",
            "Master Chef", "Quest Guide", "Mining Instructor", "Combat Instructor", "Financial Advisor",
            "Brother Brace", "Magic Instructor");

    private QuestDialogue() {
    }

    /**
     * Returns true when some dialogue handled the click and false when nothing here recognised the
     * NPC for the player's state. The order of checks decides priority: cat trade, then quest
     * offers or idle tutor lines, then the active quest's handler.
     */
    public static boolean interact(ServerPlayer player, ResourceLocation npcId, String role, String name) {
        // Tried before any quest lookup, so a successful Ardougne trade takes the click whatever
        // quest is active.
        if (GertrudesCatCompanion.tryArdougneTrade(player, role, name)) {
            return true;
        }
        QuestType active = QuestData.activeQuest(player);
        // With no active quest, a matching quest giver's offer wins; only if no offer applies do
        // tutorial tutors give their idle line, and any other NPC falls through to false.
        if (active == null) {
            if (offerAvailableQuest(player, role, name)) {
                return true;
            }
            return talkForInactiveTutorialTutor(player, role, name);
        }
        // Once the player is past Tutorial Island, the nine tutors always answer with their idle
        // line here, so the active quest's handler never sees them.
        if (active != QuestType.TUTORIAL_ISLAND && tutorialTutor(role, name) != null) {
            return talkForInactiveTutorialTutor(player, role, name);
        }
        // A switch expression over the enum with no default must name every QuestType constant, so
        // adding a constant will not compile until it gets a case here.
        return switch (active) {
            case TUTORIAL_ISLAND -> talkForTutorialIsland(player, role, name);
            case COOKS_ASSISTANT -> talkForCooksAssistant(player, role, name);
            case SHEEP_SHEARER -> talkForSheepShearer(player, role, name);
            case IMP_CATCHER -> talkForImpCatcher(player, role, name);
            case DRUIDIC_RITUAL -> talkForDruidicRitual(player, role, name);
            case GERTRUDES_CAT -> talkForGertrudesCat(player, role, name);
            case A_RUFF_SITUATION -> talkForARuffSituation(player, role, name);
            case HEROES_WELCOME -> talkForHeroesWelcome(player, npcId, role, name);
            case TOOLS_OF_THE_TRADE -> talkForToolsOfTheTrade(player, npcId, role, name);
            case INTO_GIELINOR -> talkForIntoGielinor(player, npcId, role, name);
            case HOW_ARE_WE_HERE -> talkForHowAreWeHere(player, npcId, role, name);
            case THE_ENDER_PROBLEM -> talkForTheEnderProblem(player, npcId, role, name);
            // These two quests keep their dialogue in their own classes and get only role and
            // name, not the NPC id.
            case THE_BLOOD_MOON_RISES -> BloodMoonRisesQuest.interact(player, role, name);
            case PERILOUS_MOONS -> PerilousMoonsQuest.interact(player, role, name);
            // The six expansion quests share one handler that picks its text from the quest value;
            // only the Wise Old Man answers for them.
            case AN_ESTATE_BETWEEN_WORLDS, RIFT_OF_TIDES, ASHES_OF_THE_NORTH, MASTER_OF_THE_HUNT,
                    PATHS_OF_GRACE, THE_CONVERGENCE ->
                    talkForExpansion(player, active, npcId, role, name);
        };
    }

    /**
     * Replays the giver's first conversation immediately after acceptance by calling the same
     * talkFor method with the giver's name as both role and name. npcId is passed as null, so the
     * id-path check in matches is skipped and the name match alone selects the NPC. Because this
     * is a switch statement, a QuestType without a case here gets no acceptance dialogue and no
     * error.
     */
    public static void onQuestAccepted(ServerPlayer player, QuestType quest) {
        switch (quest) {
            // Speaks only when the current objective is talk_gielinor_guide; otherwise the tutor's
            // reminder line is sent instead.
            case TUTORIAL_ISLAND -> talkForTutorialIsland(player, "Tutorial Guide", "Tutorial Guide");
            case COOKS_ASSISTANT -> talkForCooksAssistant(player, "Cook", "Cook");
            case SHEEP_SHEARER -> talkForSheepShearer(player, "Fred the Farmer", "Fred the Farmer");
            case IMP_CATCHER -> talkForImpCatcher(player, "Wizard Mizgog", "Wizard Mizgog");
            case DRUIDIC_RITUAL -> talkForDruidicRitual(player, "Kaqemeex", "Kaqemeex");
            case GERTRUDES_CAT -> talkForGertrudesCat(player, "Gertrude", "Gertrude");
            case A_RUFF_SITUATION -> talkForARuffSituation(player, "Talia", "Talia");
            case HEROES_WELCOME -> talkForHeroesWelcome(player, null, "Lumbridge Guide", "Lumbridge Guide");
            case TOOLS_OF_THE_TRADE -> talkForToolsOfTheTrade(player, null, "Hub Farmer", "Hub Farmer");
            case INTO_GIELINOR -> talkForIntoGielinor(player, null, "Aubury", "Aubury");
            case HOW_ARE_WE_HERE -> talkForHowAreWeHere(player, null, "Wise Old Man", "Wise Old Man");
            // Both Wise Old Man quests use the same giver name, and talkForTheEnderProblem always
            // repeats its briefing for him, so acceptance shows that briefing.
            case THE_ENDER_PROBLEM -> talkForTheEnderProblem(player, null, "Wise Old Man", "Wise Old Man");
            case THE_BLOOD_MOON_RISES -> BloodMoonRisesQuest.onAccepted(player);
            case PERILOUS_MOONS -> PerilousMoonsQuest.onAccepted(player);
            case AN_ESTATE_BETWEEN_WORLDS, RIFT_OF_TIDES, ASHES_OF_THE_NORTH, MASTER_OF_THE_HUNT,
                    PATHS_OF_GRACE, THE_CONVERGENCE ->
                    talkForExpansion(player, quest, null, "Wise Old Man", "Wise Old Man");
        }
    }

    /**
     * Checks givers in a fixed order and returns at the first one that handles the click. Givers
     * that match but cannot offer fall through to the later checks, and the method returns false
     * when no branch handled the click.
     */
    private static boolean offerAvailableQuest(ServerPlayer player, String role, String name) {
        // Perilous Moons is tried first; if its giver matches but it makes no offer, the remaining
        // givers are still checked.
        if (PerilousMoonsQuest.isQuestGiver(role, name) && PerilousMoonsQuest.offerIfAvailable(player, role, name)) {
            return true;
        }
        // Wizard Mizgog always consumes the click: a thank-you once Imp Catcher is complete, the
        // offer while it can be made, and otherwise one fixed waiting line whatever the reason the
        // offer is unavailable.
        if (isNamedQuestGiver(role, name, "Wizard Mizgog")) {
            if (QuestData.isCompleted(player, QuestType.IMP_CATCHER)) {
                conversation(player, "Wizard Mizgog",
                        "My beads are safe at last. May that amulet steady your aim on your travels!");
                return true;
            }
            if (QuestData.canOffer(player, QuestType.IMP_CATCHER)) {
                return offer(player, QuestType.IMP_CATCHER, "Wizard Mizgog",
                        "Those mischievous imps have stolen my magic beads! Will you recover them for me?");
            }
            conversation(player, "Wizard Mizgog",
                    "Finish your lessons on Tutorial Island, then return. I have a little imp trouble you could help with.");
            return true;
        }
        // These givers handle the click only while QuestData.canOffer allows their quest;
        // otherwise control continues to the next giver and can end in a false result.
        if (isNamedQuestGiver(role, name, "Cook") && QuestData.canOffer(player, QuestType.COOKS_ASSISTANT)) {
            return offer(player, QuestType.COOKS_ASSISTANT, "Cook",
                    "The Duke's birthday feast is in trouble, and I need a capable assistant. Will you help me finish the cake?");
        }
        if (isNamedQuestGiver(role, name, "Fred the Farmer") && QuestData.canOffer(player, QuestType.SHEEP_SHEARER)) {
            return offer(player, QuestType.SHEEP_SHEARER, "Fred the Farmer",
                    "My sheep are getting mighty woolly. Will you shear them and bring me twenty bundles of white wool?");
        }
        if (isNamedQuestGiver(role, name, "Kaqemeex") && QuestData.canOffer(player, QuestType.DRUIDIC_RITUAL)) {
            return offer(player, QuestType.DRUIDIC_RITUAL, "Kaqemeex",
                    "The Varrock stone circle has fallen to dark wizards. Will you help us prepare a ritual to reclaim it?");
        }
        if (isNamedQuestGiver(role, name, "Gertrude") && QuestData.canOffer(player, QuestType.GERTRUDES_CAT)) {
            return offer(player, QuestType.GERTRUDES_CAT, "Gertrude",
                    "Oh dear, my cat Fluffs is missing! Will you help me find her?");
        }
        // Talia's gates run in order: completion message, then the Gertrude's Cat requirement,
        // then the Crafting level, then the offer. Each failed gate answers and returns true,
        // except a refused offer, which falls through.
        if (isNamedQuestGiver(role, name, "Talia")) {
            if (QuestData.isCompleted(player, QuestType.A_RUFF_SITUATION)) {
                say(player, "Talia", "The shelter is thriving. Use /dogs list and /dogs adopt whenever you are ready for another companion.");
                return true;
            }
            if (!QuestData.isCompleted(player, QuestType.GERTRUDES_CAT)) {
                say(player, "Talia", "Gertrude knows whether you can be trusted with an animal. Help her find Fluffs first.");
                return true;
            }
            // Example: at Crafting level 12 she says the shelter needs level 15 and that the
            // player is level 12, and returns without offering.
            int requiredCrafting = 15;
            int crafting = SkillProgress.level(player, "crafting");
            if (crafting < requiredCrafting) {
                say(player, "Talia", "The shelter needs somebody with level " + requiredCrafting + " Crafting. You are level " + crafting + " right now.");
                return true;
            }
            if (QuestData.canOffer(player, QuestType.A_RUFF_SITUATION)) {
                return offer(player, QuestType.A_RUFF_SITUATION, "Talia",
                        "Our new Dog Shelter is full of hopeful paws and unfinished work. Will you help Chase and me get it ready?");
            }
        }
        if (isNamedQuestGiver(role, name, "Lumbridge Guide") && QuestData.canOffer(player, QuestType.HEROES_WELCOME)) {
            return offer(player, QuestType.HEROES_WELCOME, "Lumbridge Guide",
                    "You look ready for your first mainland challenge. I can teach you the basics of survival.");
        }
        if (isNamedQuestGiver(role, name, "Hub Farmer") && QuestData.canOffer(player, QuestType.TOOLS_OF_THE_TRADE)) {
            return offer(player, QuestType.TOOLS_OF_THE_TRADE, "Hub Farmer",
                    "A useful adventurer needs stone, timber, and provisions. I have work that will teach you all three.");
        }
        if (isNamedQuestGiver(role, name, "Aubury") && QuestData.canOffer(player, QuestType.INTO_GIELINOR)) {
            return offer(player, QuestType.INTO_GIELINOR, "Aubury",
                    "You are ready to explore deeper Gielinor and face something truly dangerous.");
        }
        // Sarius Guile gives the completion line first, then the offer when allowed, and asks for
        // The Convergence only while it is incomplete. With The Convergence complete but no offer
        // allowed, nothing is said and the checks continue.
        if (isNamedQuestGiver(role, name, "Sarius Guile")) {
            if (QuestData.isCompleted(player, QuestType.THE_BLOOD_MOON_RISES)) {
                say(player, "Sarius Guile", "The blood moon is broken, but Drakan still waits on the rooftop whenever you choose to challenge him again.");
                return true;
            }
            if (QuestData.canOffer(player, QuestType.THE_BLOOD_MOON_RISES)) {
                return offer(player, QuestType.THE_BLOOD_MOON_RISES, "Sarius Guile",
                        "The blood moon has opened a road into Vampyrium. We need to test Drakan three times before he can overrun Slepe. Will you stand with us?");
            }
            if (!QuestData.isCompleted(player, QuestType.THE_CONVERGENCE)) {
                say(player, "Sarius Guile", "Drakan would tear an unprepared force apart. Resolve The Convergence, then return to me.");
                return true;
            }
        }
        if (isNamedQuestGiver(role, name, "Wise Old Man")) {
            // Filters this fixed list by canOffer and keeps its order, so the first entry that can
            // be offered comes first in the result.
            List<QuestType> available = List.of(QuestType.HOW_ARE_WE_HERE, QuestType.THE_ENDER_PROBLEM,
                            QuestType.AN_ESTATE_BETWEEN_WORLDS, QuestType.RIFT_OF_TIDES,
                            QuestType.ASHES_OF_THE_NORTH, QuestType.MASTER_OF_THE_HUNT,
                            QuestType.PATHS_OF_GRACE, QuestType.THE_CONVERGENCE)
                    .stream().filter(quest -> QuestData.canOffer(player, quest)).toList();
            // Exactly one available quest gets a direct offer with its own introduction, for
            // example RIFT_OF_TIDES alone is introduced with its water-fracture line.
            if (available.size() == 1) {
                QuestType quest = available.getFirst();
                return offer(player, quest, "Wise Old Man", questOfferIntroduction(quest));
            }
            if (!available.isEmpty()) {
                // With two or more available, the general line is spoken only when none of them
                // has a pending offer, so clicking again while a choice is open does not repeat
                // it. The whole list then goes to QuestData.offer, for example HOW_ARE_WE_HERE
                // plus RIFT_OF_TIDES as a two-element list.
                if (available.stream().noneMatch(quest -> QuestData.hasPendingOffer(player, quest))) {
                    say(player, "Wise Old Man", "Several matters need attention. Choose the quest you wish to pursue; the others will remain available.");
                }
                return QuestData.offer(player, available, "Wise Old Man", false);
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match against either field, so the NPC can be identified by its role
     * or by its display name.
     */
    private static boolean isNamedQuestGiver(String role, String name, String expected) {
        return expected.equals(role) || expected.equals(name);
    }

    /**
     * Speaks the introduction only while no offer for this quest is pending, so repeated clicks
     * re-present the offer without repeating the pitch. The return value is whatever
     * QuestData.offer returns, with the false flag passed through unchanged.
     */
    private static boolean offer(ServerPlayer player, QuestType quest, String speaker, String introduction) {
        if (!QuestData.hasPendingOffer(player, quest)) {
            say(player, speaker, introduction);
        }
        return QuestData.offer(player, quest, speaker, false);
    }

    /**
     * Only the two story quests have their own text here; every other quest uses
     * expansionIntroduction, whose own default covers anything outside the expansion set.
     */
    private static String questOfferIntroduction(QuestType quest) {
        return switch (quest) {
            case HOW_ARE_WE_HERE -> "Our two worlds did not collide by accident. Help me investigate how this happened.";
            case THE_ENDER_PROBLEM -> "The creature anchoring these worlds still lives. I need a proven adventurer to end the threat.";
            default -> expansionIntroduction(quest);
        };
    }

    /**
     * Each tutor acts only when the current objective is its own talk_ step; at any other
     * objective the tutor sends a reminder instead. On a match the tutor speaks, hands out any
     * lesson items, and records the objective with an amount of 1, so talking twice cannot skip
     * ahead. Returns false only for NPCs that are not tutors.
     */
    private static boolean talkForTutorialIsland(ServerPlayer player, String role, String name) {
        String tutor = tutorialTutor(role, name);
        if (tutor == null) {
            return false;
        }
        String objective = QuestData.currentObjectiveId(player);
        switch (tutor) {
            case "Tutorial Guide" -> {
                // The literal goes first in equals, so a null objective id is simply treated as
                // not matching.
                if (!"talk_gielinor_guide".equals(objective)) {
                    return tutorialReminder(player, tutor, objective);
                }
                conversation(player, tutor, "Good. Your training begins now.",
                        "Leave this room and follow the path south-east. The Survival Expert is waiting beside the pond.");
                QuestData.record(player, objective, 1);
            }
            case "Survival Expert" -> {
                if (!"talk_survival_expert".equals(objective)) {
                    return tutorialReminder(player, tutor, objective);
                }
                conversation(player, tutor,
                        "First, food. Hold this small fishing net and left-click a fishing spot at the pond to catch something you can cook.",
                        "After you have a fish, take it west to the Master Chef.");
                // Handed over through give, so a full inventory drops the net beside the player
                // instead of losing it.
                give(player, new ItemStack(OsrsGeneratedContent.SMALL_FISHING_NET.get()));
                QuestData.record(player, objective, 1);
            }
            case "Master Chef" -> {
                if (!"talk_master_chef".equals(objective)) {
                    return tutorialReminder(player, tutor, objective);
                }
                conversation(player, tutor,
                        "A raw catch is only half a meal. Cook one piece in my kitchen before moving on.",
                        "I have given you a spare catch, a furnace, and fuel so the lesson cannot strand you.");
                // The spare cod, furnace and four coal are given each time this step matches,
                // which lets the cooking objective be finished without a catch from the pond.
                give(player, new ItemStack(Items.COD));
                give(player, new ItemStack(Items.FURNACE));
                give(player, new ItemStack(Items.COAL, 4));
                QuestData.record(player, objective, 1);
            }
            case "Quest Guide" -> {
                if (!"talk_quest_guide".equals(objective)) {
                    return tutorialReminder(player, tutor, objective);
                }
                conversation(player, tutor,
                        "Your journal records more than chores. Quests tell Gielinor's stories and remember your choices.",
                        "Take the ladder into the mine. The Mining Instructor will teach your next lesson.");
                QuestData.record(player, objective, 1);
            }
            case "Mining Instructor" -> {
                if (!"talk_mining_instructor".equals(objective)) {
                    return tutorialReminder(player, tutor, objective);
                }
                conversation(player, tutor,
                        "Stone and ore become tools, armour, and wealth. Take this pickaxe and mine one suitable rock.",
                        "When you are done, continue east through the cavern to the Combat Instructor.");
                give(player, new ItemStack(Items.STONE_PICKAXE));
                QuestData.record(player, objective, 1);
            }
            case "Combat Instructor" -> {
                if (!"talk_combat_instructor".equals(objective)) {
                    return tutorialReminder(player, tutor, objective);
                }
                conversation(player, tutor,
                        "Combat rewards preparation. Equip this sword, enter the rat pen, and defeat one Tutorial Rat.",
                        "Climb back to the surface afterward and seek the Financial Advisor in the bank.");
                give(player, new ItemStack(Items.WOODEN_SWORD));
                give(player, new ItemStack(Items.SHIELD));
                QuestData.record(player, objective, 1);
            }
            case "Financial Advisor" -> {
                if (!"talk_financial_advisor".equals(objective)) {
                    return tutorialReminder(player, tutor, objective);
                }
                conversation(player, tutor,
                        "Welcome to the bank. Every bank booth, banker, and the /bank command opens your same private vault.",
                        "Shift-click items to move them quickly. Use Deposit and Withdraw for coins: banked coins and stored items are safe on death, while coins in your pouch travel with you and can be lost on death.",
                        "Every account starts with a 4-page private bank. Group Ironmen also share 5 starting pages through /gim storage, plus 1 free page for each member after the founder. Purchased shared pages cost twice as much as matching private-bank pages.",
                        "Brother Brace is waiting south in the chapel for your next lesson.");
                // This step gives no items; the bank text is instruction only and progress is
                // recorded as soon as it has been said.
                QuestData.record(player, objective, 1);
            }
            case "Brother Brace" -> {
                if (!"talk_brother_brace".equals(objective)) {
                    return tutorialReminder(player, tutor, objective);
                }
                conversation(player, tutor,
                        "Prayer grants combat bonuses while it is active. Open your Prayer Book with the Prayer key—R by default—and select an unlocked prayer.",
                        "Active prayers drain Prayer points. Your Prayer level sets your maximum points, and praying at an altar restores them.",
                        "Bury bones or scatter demonic ashes to earn Prayer XP and unlock stronger prayers. Higher levels unlock protection prayers against melee, missiles, and magic.",
                        "Only one prayer of each combat type can be active at once, so choose the prayers that match the danger you face.",
                        "Take these bones outside. Hold them in your main hand and right-click the air to bury one, then continue to the Magic Instructor.");
                // Two bones, so one can be buried for the bury_tutorial_bones objective and one is
                // left over.
                give(player, new ItemStack(Items.BONE, 2));
                QuestData.record(player, objective, 1);
            }
            case "Magic Instructor" -> {
                if (!"talk_magic_instructor".equals(objective)) {
                    return tutorialReminder(player, tutor, objective);
                }
                conversation(player, tutor,
                        "Magic is the final lesson: runes shape a spell, but knowledge aims it.",
                        "You have learned enough to begin. Step beyond the island and make your own story.");
                give(player, new ItemStack(ModItems.AIR_RUNE.get(), 10));
                give(player, new ItemStack(ModItems.MIND_RUNE.get(), 10));
                QuestData.record(player, objective, 1);
                // Called after the final record, so the account-mode choice comes only once the
                // last tutorial step has been logged.
                AccountModeCommands.offerChoices(player);
            }
            // Every name in TUTORIAL_TUTORS has a case above, so this branch runs only if the list
            // gains a name without a matching case.
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks hint text by the current objective, not by the tutor clicked, so any tutor repeats the
     * same task hint. Objectives not listed, such as a different tutor's talk_ step, get the
     * generic tracker line. Always returns true, so the click counts as handled.
     */
    private static boolean tutorialReminder(ServerPlayer player, String tutor, String objective) {
        String text = switch (objective) {
            case "catch_tutorial_fish" -> "Hold your small fishing net and left-click a fishing spot at the pond to catch a fish before continuing.";
            case "cook_tutorial_food" -> "Cook one piece of food in the chef's kitchen.";
            case "mine_tutorial_ore" -> "Mine one stone or ore block with your pickaxe.";
            case "kill_tutorial_rat" -> "Defeat the marked Tutorial Rat in the training cavern.";
            case "bury_tutorial_bones" -> "Hold the bones in your main hand and right-click the air to bury one. The Prayer key opens your Prayer Book, and altars restore drained Prayer points.";
            default -> "Follow the next instruction shown in your quest tracker.";
        };
        conversation(player, tutor, text);
        return true;
    }

    /**
     * Gives each tutor a fixed idle line when tutorial dialogue does not apply, that is with no
     * active quest or any quest other than Tutorial Island. Returns false for non-tutors so
     * interact reports the click as unhandled.
     */
    private static boolean talkForInactiveTutorialTutor(ServerPlayer player, String role, String name) {
        String tutor = tutorialTutor(role, name);
        if (tutor == null) {
            return false;
        }
        String text = switch (tutor) {
            case "Tutorial Guide" -> "Follow your quest journal. It will always point you toward the next step of your adventure.";
            case "Survival Expert" -> "The pond rewards patience. Keep your small fishing net close and watch the water.";
            case "Master Chef" -> "A prepared adventurer keeps food close and never trusts a meal left raw.";
            case "Quest Guide" -> "Your quest journal remembers the roads you have walked and the promises you still must keep.";
            case "Mining Instructor" -> "Bring the right pickaxe, watch the rock, and every vein will reveal its worth.";
            case "Combat Instructor" -> "Choose your weapon carefully and never enter a fight without food and an escape route.";
            case "Financial Advisor" -> "Your private bank starts with 4 pages. Group Ironmen share 5 starting storage pages, plus 1 free page for each member after the founder.";
            case "Brother Brace" -> "Treat the fallen with respect, and prayer will lend strength when courage alone is not enough.";
            case "Magic Instructor" -> "Runes hold possibility. Knowledge, patience, and a steady hand turn them into magic.";
            // Reached only if a TUTORIAL_TUTORS entry has no case in this switch.
            default -> throw new IllegalStateException("Unknown tutorial tutor: " + tutor);
        };
        conversation(player, tutor, text);
        // The Magic Instructor offers the account-mode choices again on every idle conversation,
        // giving a later way back to the choice the tutorial's final step offered.
        if ("Magic Instructor".equals(tutor)) {
            AccountModeCommands.offerChoices(player);
        }
        return true;
    }

    /**
     * Linear scan in list order that returns the canonical list string, not the caller's role or
     * name, so callers can switch on the exact tutor names. For each candidate, role and name are
     * both compared before the next candidate is tried.
     */
    private static String tutorialTutor(String role, String name) {
        for (String candidate : TUTORIAL_TUTORS) {
            if (candidate.equals(role) || candidate.equals(name)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * If addItem reports that the stack could not be placed, it is dropped at the player's
     * position instead, so quest items are not silently lost. broadcastChanges runs in both cases
     * to send the updated inventory to the client.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
        player.containerMenu.broadcastChanges();
    }

    /**
     * Handles two objectives. talk_cook gives the ingredient list and records it;
     * deliver_cook_ingredients trades the ingredients in. Any other objective leaves the Cook
     * silent but still consumes the click.
     */
    private static boolean talkForCooksAssistant(ServerPlayer player, String role, String name) {
        if (!isNamedQuestGiver(role, name, "Cook")) {
            return false;
        }
        String objective = QuestData.currentObjectiveId(player);
        if ("talk_cook".equals(objective)) {
            conversation(player, "Cook",
                    "Thank goodness! Bring me one egg, a bucket of milk, and three bundles of wheat for the flour.",
                    "The farms north of Lumbridge should have everything. Collect a freshly laid egg from an OSRS or Minecraft chicken; OSRS chickens lay one every twenty minutes.");
            // An empty bucket is given only if the player holds neither an empty nor a milk
            // bucket, so repeated talks do not stack buckets.
            if (!hasItem(player, Items.BUCKET, 1) && !hasItem(player, Items.MILK_BUCKET, 1)) {
                give(player, new ItemStack(Items.BUCKET));
            }
            QuestData.record(player, objective, 1);
        } else if ("deliver_cook_ingredients".equals(objective)) {
            // takeItems removes nothing unless all three requirements are present, so a partial
            // delivery leaves the inventory unchanged.
            if (!takeItems(player, new ItemRequirement(Items.EGG, 1), new ItemRequirement(Items.MILK_BUCKET, 1),
                    new ItemRequirement(Items.WHEAT, 3))) {
                conversation(player, "Cook", "The cake still needs one egg, one bucket of milk, and three wheat.",
                        "Please hurry; the Duke is already asking about dessert.");
                return true;
            }
            // The milk bucket taken above comes back as an empty bucket, as drinking milk would
            // leave one.
            give(player, new ItemStack(Items.BUCKET));
            conversation(player, "Cook", "Wonderful! The egg is fresh, the milk is cold, and this wheat will make fine flour.",
                    "You have saved the Duke's birthday feast!");
            QuestData.record(player, objective, 1);
        }
        return true;
    }

    private static boolean talkForSheepShearer(ServerPlayer player, String role, String name) {
        if (!isNamedQuestGiver(role, name, "Fred the Farmer")) {
            return false;
        }
        String objective = QuestData.currentObjectiveId(player);
        if ("talk_fred".equals(objective)) {
            conversation(player, "Fred the Farmer", "Good on you! Take these shears into the pen.",
                    "Twenty bundles of white wool should do the job.");
            // Shears are handed out only when none are carried, both here and on a failed delivery
            // below, so a player who lost them can still finish.
            if (!hasItem(player, Items.SHEARS, 1)) {
                give(player, new ItemStack(Items.SHEARS));
            }
            QuestData.record(player, objective, 1);
        } else if ("deliver_wool".equals(objective)) {
            if (!takeItems(player, new ItemRequirement(Items.WHITE_WOOL, 20))) {
                if (!hasItem(player, Items.SHEARS, 1)) {
                    give(player, new ItemStack(Items.SHEARS));
                }
                conversation(player, "Fred the Farmer", "I still need twenty bundles of white wool.",
                        "Mind the ram, and keep an eye out for anything pretending to be a sheep.");
                return true;
            }
            conversation(player, "Fred the Farmer", "That's the lot! Fine wool, too.",
                    "Here are your sixty coins, and you have earned some Crafting experience.");
            // Passes 20, the number of bundles delivered, where the talk step passes 1.
            QuestData.record(player, objective, 20);
        }
        return true;
    }

    private static boolean talkForImpCatcher(ServerPlayer player, String role, String name) {
        if (!isNamedQuestGiver(role, name, "Wizard Mizgog")) {
            return false;
        }
        String objective = QuestData.currentObjectiveId(player);
        // Imp Catcher records through recordCurrent with the quest type given explicitly, unlike
        // the other early quests, which call record.
        if ("talk_mizgog".equals(objective)) {
            conversation(player, "Wizard Mizgog",
                    "I need four beads: black, red, white, and yellow. Defeat imps and search their drops.",
                    "Try the roads around Lumbridge or south of Falador. Bring all four colours back together.");
            QuestData.recordCurrent(player, QuestType.IMP_CATCHER, objective);
        } else if ("deliver_imp_beads".equals(objective)) {
            // All four beads must be present before any is removed, so a player holding three
            // keeps all three.
            if (!takeItems(player, new ItemRequirement(ModItems.BLACK_BEAD.get(), 1),
                    new ItemRequirement(ModItems.RED_BEAD.get(), 1),
                    new ItemRequirement(ModItems.WHITE_BEAD.get(), 1),
                    new ItemRequirement(ModItems.YELLOW_BEAD.get(), 1))) {
                conversation(player, "Wizard Mizgog", "Not quite the full set. I need one black, one red, one white, and one yellow bead.",
                        "Keep hunting imps, and bring all four together. I will leave your beads with you until then.");
                return true;
            }
            conversation(player, "Wizard Mizgog", "All four beads! Splendid work. Take this Amulet of Accuracy and five hundred coins.",
                    "Let me also share a little magical knowledge. You have earned five thousand Magic experience!");
            QuestData.recordCurrent(player, QuestType.IMP_CATCHER, objective);
        }
        return true;
    }

    /**
     * Kaqemeex answers at every objective, with a pointer to Sanfew when neither of his steps is
     * current. Sanfew handles his two steps and otherwise points back to the stone circle. Anyone
     * else returns false.
     */
    private static boolean talkForDruidicRitual(ServerPlayer player, String role, String name) {
        String objective = QuestData.currentObjectiveId(player);
        if (isNamedQuestGiver(role, name, "Kaqemeex")) {
            if ("talk_kaqemeex".equals(objective)) {
                conversation(player, "Kaqemeex", "Travel south to Sanfew in Taverley.",
                        "He needs four different raw meats for the purification potion.");
                QuestData.record(player, objective, 1);
            } else if ("return_kaqemeex".equals(objective)) {
                conversation(player, "Kaqemeex", "Sanfew speaks highly of you. The ritual can proceed.",
                        "I will now teach you the ancient art of Herblore.");
                QuestData.record(player, objective, 1);
            } else {
                conversation(player, "Kaqemeex", "Sanfew is waiting in Taverley.",
                        "Help him prepare the potion, then return to me.");
            }
            return true;
        }
        if (!isNamedQuestGiver(role, name, "Sanfew")) {
            return false;
        }
        if ("talk_sanfew".equals(objective)) {
            conversation(player, "Sanfew", "I need raw meat from four different animals: beef, chicken, mutton, and rabbit.",
                    "Bring one of each and I will prepare them for the ritual.");
            QuestData.record(player, objective, 1);
        } else if ("deliver_ritual_meats".equals(objective)) {
            // One each of beef, chicken, mutton and rabbit must be present; takeItems checks all
            // four before removing any.
            if (!takeItems(player, new ItemRequirement(Items.BEEF, 1), new ItemRequirement(Items.CHICKEN, 1),
                    new ItemRequirement(Items.MUTTON, 1), new ItemRequirement(Items.RABBIT, 1))) {
                conversation(player, "Sanfew", "I still need one raw beef, chicken, mutton, and rabbit.", "Bring all four together.");
                return true;
            }
            conversation(player, "Sanfew", "Excellent! These meats will let us honour Guthix properly.",
                    "Return to Kaqemeex at the stone circle.");
            // Records 4, one per meat handed over.
            QuestData.record(player, objective, 4);
        } else {
            conversation(player, "Sanfew", "Kaqemeex is waiting for you at the stone circle.");
        }
        return true;
    }

    /**
     * Gertrude starts and ends the quest, and Shilop, after a payment, reveals where Fluffs is.
     * The feeding itself happens in interactWithFluffs, not here.
     */
    private static boolean talkForGertrudesCat(ServerPlayer player, String role, String name) {
        String objective = QuestData.currentObjectiveId(player);
        if (isNamedQuestGiver(role, name, "Gertrude")) {
            if ("talk_gertrude".equals(objective)) {
                conversation(player, "Gertrude", "Thank you. My son Shilop saw Fluffs last.",
                        "Find him in Varrock Square and ask where she went.");
                QuestData.record(player, objective, 1);
            } else if ("return_gertrude".equals(objective)) {
                conversation(player, "Gertrude", "Fluffs came home with her kittens! Thank you.",
                        "Please take this kitten and some food for your journey.");
                // Cake and rabbit stew go first, then the kitten is granted, and only then is the
                // final step recorded.
                give(player, new ItemStack(Items.CAKE));
                give(player, new ItemStack(Items.RABBIT_STEW));
                EarlyOsrsQuestNpcs.grantGertrudesKitten(player);
                QuestData.record(player, objective, 1);
            } else {
                conversation(player, "Gertrude", "Shilop should know where Fluffs went.",
                        "She loves milk and fish; please bring her home safely.");
            }
            return true;
        }
        if (!isNamedQuestGiver(role, name, "Shilop")) {
            return false;
        }
        if ("talk_shilop".equals(objective)) {
            // The hint costs 100 coins through CoinPouchData.spendCarried. A false result leaves
            // the objective unrecorded, so the player can pay and ask again.
            if (!CoinPouchData.spendCarried(player, 100L)) {
                conversation(player, "Shilop", "I know where Fluffs went, but our secret playground stays secret unless you pay one hundred carried coins.");
                return true;
            }
            conversation(player, "Shilop", "All right. Fluffs followed us to the Lumber Yard north-east of Varrock.",
                    "Climb the ladder in the north-east wooden shack to find her on the upper deck.",
                    "Right-click Fluffs with a milk bucket and a raw cod or salmon in your pack.");
            QuestData.record(player, objective, 1);
        } else if ("feed_fluffs".equals(objective)) {
            conversation(player, "Shilop", "Fluffs is on the upper deck of the north-east wooden shack in the Lumber Yard.",
                    "Climb its ladder, then right-click her with a milk bucket and a raw cod or salmon.");
        }
        return true;
    }

    /**
     * Three NPCs share this quest: Talia starts and ends it, Chase takes the supplies, and the
     * stray dog is fed. Whoever is clicked out of turn gives the ruffReminder line for the current
     * objective.
     */
    private static boolean talkForARuffSituation(ServerPlayer player, String role, String name) {
        String objective = QuestData.currentObjectiveId(player);
        if (isNamedQuestGiver(role, name, "Talia")) {
            if ("talk_talia".equals(objective)) {
                say(player, "Talia", "Gertrude said you handled the business with Fluffs kindly. That is exactly the sort of help we need.");
                say(player, "Talia", "Chase is preparing the kennels. Ask him what supplies are still missing.");
                QuestData.record(player, objective, 1);
            } else if ("return_talia".equals(objective)) {
                say(player, "Talia", "The beds are warm, the collars are repaired, and our nervous stray finally trusts people again.");
                say(player, "Talia", "You have earned permanent access to every breed and colourway cared for by the shelter.");
                QuestData.record(player, objective, 1);
                // The adoption hint comes after the record call, so it is sent even though the
                // quest step has already been logged.
                say(player, "Talia", "Use /dogs list, then /dogs adopt <breed> <colour 1-3>.");
            } else {
                say(player, "Talia", ruffReminder(objective));
            }
            return true;
        }
        if (isNamedQuestGiver(role, name, "Chase")) {
            if ("talk_chase".equals(objective)) {
                say(player, "Chase", "We need eight pieces of white wool for bedding, four leather for collars, and four bones for treats.");
                say(player, "Chase", "Bring all of it together and I can finish the shelter fittings.");
                QuestData.record(player, objective, 1);
            } else if ("deliver_shelter_supplies".equals(objective)) {
                // Eight white wool, four leather and four bones must all be present before any is
                // removed.
                if (!takeItems(player, new ItemRequirement(Items.WHITE_WOOL, 8), new ItemRequirement(Items.LEATHER, 4), new ItemRequirement(Items.BONE, 4))) {
                    say(player, "Chase", "I still need eight white wool, four leather, and four bones. Bring the complete bundle.");
                    return true;
                }
                say(player, "Chase", "Perfect. The kennels are ready, but that stray outside is still too frightened to come in.");
                say(player, "Chase", "Offer it a piece of meat and let it approach at its own pace.");
                QuestData.record(player, objective, 1);
            } else {
                say(player, "Chase", ruffReminder(objective));
            }
            return true;
        }
        if (!isNamedQuestGiver(role, name, "Stray dog")) {
            return false;
        }
        // Until the befriend step is current, the stray only gets a narrator reminder and nothing
        // is taken from the player.
        if (!"befriend_shelter_stray".equals(objective)) {
            say(player, "Quest narrator", ruffReminder(objective));
            return true;
        }
        ItemStack food = player.getMainHandItem();
        // Any item in the wolf food tag counts as the offered meat; only the main hand is checked.
        if (!food.is(ItemTags.WOLF_FOOD)) {
            say(player, "Quest narrator", "The stray keeps its distance. Chase suggested offering it a piece of meat.");
            return true;
        }
        // Creative players with instabuild keep the food; others lose one item from the stack.
        if (!player.getAbilities().instabuild) {
            food.shrink(1);
        }
        player.containerMenu.broadcastChanges();
        // Sends eight heart particles about one block above the player's feet, spread about half a
        // block on each axis.
        player.serverLevel().sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                player.getX(), player.getY() + 1.0, player.getZ(), 8, 0.55, 0.45, 0.55, 0.02);
        say(player, "Quest narrator", "The stray takes the food, gives your hand a cautious sniff, and trots into the shelter.");
        QuestData.record(player, objective, 1);
        return true;
    }

    /**
     * Maps the current objective to a location hint; talk_talia and any other unlisted objective
     * fall to the default pointing at Talia.
     */
    private static String ruffReminder(String objective) {
        return switch (objective) {
            case "talk_chase" -> "Chase is waiting beside the shelter kennels.";
            case "deliver_shelter_supplies" -> "Chase needs eight white wool, four leather, and four bones.";
            case "befriend_shelter_stray" -> "The nervous stray beside the shelter may approach if you offer it meat.";
            case "return_talia" -> "Talia is waiting to hear that the shelter is ready.";
            default -> "Speak with Talia south of the Asgarnia Monastery.";
        };
    }

    /**
     * Returns false unless Gertrude's Cat is active and the objective is feed_fluffs, so the click
     * is reported as unhandled. Once those hold it always returns true, whether or not the food
     * was present.
     */
    public static boolean interactWithFluffs(ServerPlayer player) {
        if (QuestData.activeQuest(player) != QuestType.GERTRUDES_CAT) {
            return false;
        }
        String objective = QuestData.currentObjectiveId(player);
        if (!"feed_fluffs".equals(objective)) {
            return false;
        }
        // Nothing is removed unless both the milk and a fish are present, so a refused attempt
        // leaves the inventory unchanged.
        if (!takeGertrudesFood(player)) {
            conversation(player, "Quest narrator", "Fluffs sniffs your pack, then turns away.",
                    "She seems to want a bucket of milk and one raw cod or salmon.");
            return true;
        }
        // The empty bucket from the milk is returned before the step is recorded.
        give(player, new ItemStack(Items.BUCKET));
        conversation(player, "Quest narrator", "Fluffs drinks the milk and devours the fish.",
                "After a distant mew, she bounds home to Gertrude.");
        QuestData.record(player, objective, 1);
        return true;
    }

    /**
     * Returns false on every path, so interact yields false for this quest even after the guide
     * has spoken and recorded talk_guide.
     */
    private static boolean talkForHeroesWelcome(ServerPlayer player, ResourceLocation id, String role, String name) {
        if (!isLumbridgeGuide(id, role, name)) {
            return false;
        }
        if ("talk_guide".equals(QuestData.currentObjectiveId(player))) {
            conversation(player, "Lumbridge Guide",
                    "Welcome to AnotherScape. Start small: bury a set of bones and defeat one hostile creature.",
                    "Manage both without respawning in my cottage and I will call that a successful first day.");
            QuestData.record(player, "talk_guide", 1);
        }
        return false;
    }

    /**
     * The first talk records the talk step; after that the farmer only repeats encouragement, and
     * progress has to come from the mining, chopping and cooking objectives.
     */
    private static boolean talkForToolsOfTheTrade(ServerPlayer player, ResourceLocation id, String role, String name) {
        if (!isHubFarmer(id, role, name)) {
            return false;
        }
        String objective = QuestData.currentObjectiveId(player);
        if ("talk_hub_farmer".equals(objective)) {
            conversation(player, "Hub Farmer",
                    "This stitched-up world will not feed itself. Stone, timber, and a hot meal are where every good camp begins.",
                    "Mine sixteen blocks, chop eight logs, and cook five pieces of food. Then you will have earned your tools.");
            QuestData.record(player, objective, 1);
        } else {
            say(player, "Hub Farmer", "Keep at the stone, logs, and cooking. A camp is built one useful chore at a time.");
        }
        return true;
    }

    /**
     * Handles only the ask_aubury_about_gielinor step; at any other objective Aubury returns false
     * and says nothing.
     */
    private static boolean talkForIntoGielinor(ServerPlayer player, ResourceLocation id, String role, String name) {
        if (!isAubury(id, role, name)) {
            return false;
        }
        String objective = QuestData.currentObjectiveId(player);
        if (!"ask_aubury_about_gielinor".equals(objective)) {
            return false;
        }
        conversation(player, "Aubury",
                "You have learned the surface tricks. Now use a rune altar, cross into the deeper Gielinor map, and face a true boss.",
                "Return alive and I may even let you complain about my portal fees.");
        QuestData.record(player, objective, 1);
        return true;
    }

    /**
     * Routes by NPC: the Wise Old Man, Lumbridge Guide and Aubury each have a helper that reacts
     * to the shared objective id. Other NPCs return false.
     */
    private static boolean talkForHowAreWeHere(ServerPlayer player, ResourceLocation id, String role, String name) {
        String objective = QuestData.currentObjectiveId(player);
        if (isWiseOldMan(id, role, name)) {
            return talkToWiseOldMan(player, objective);
        }
        if (isLumbridgeGuide(id, role, name)) {
            return talkToLumbridgeGuide(player, objective);
        }
        if (isAubury(id, role, name)) {
            return talkToAubury(player, objective);
        }
        return false;
    }

    private static boolean talkForTheEnderProblem(ServerPlayer player, ResourceLocation id, String role, String name) {
        String objective = QuestData.currentObjectiveId(player);
        // The Wise Old Man repeats the briefing at every objective and records nothing; progress
        // is recorded only when Oziach receives the head.
        if (isWiseOldMan(id, role, name)) {
            conversation(player, "Wise Old Man",
                    "The dragonstone's owner is anchoring our worlds from the End. Slay the Ender Dragon and claim its head.",
                    "Take the head to Oziach in north-west Edgeville. He is insufferable, but he knows dragons.");
            return true;
        }
        if (!isOziach(id, role, name)) {
            return false;
        }
        if ("kill_ender_dragon".equals(objective)) {
            conversation(player, "Oziach",
                    "The Wise Old Man sent word. If an Ender Dragon is holding two worlds together, kill it before the knot tightens.",
                    "Bring me its head. I do not certify dragon slayers on hearsay.");
            return true;
        }
        if ("deliver_dragon_head".equals(objective)) {
            // takeDragonHead removes at most one head; without one, Oziach refuses and no progress
            // is recorded.
            if (!takeDragonHead(player)) {
                say(player, "Oziach", "No dragon head, no proof. Check your inventory and come back when you have it.");
                return true;
            }
            conversation(player, "Oziach",
                    "An Ender Dragon's head. Ugly brute, but unmistakable.",
                    "The pull between the worlds is fading. You cleaned up the old man's mess and earned the name dragon slayer.");
            QuestData.record(player, objective, 1);
            return true;
        }
        // Any other objective still counts Oziach's click as handled, with no message.
        return true;
    }

    /**
     * Works for every expansion quest by objective prefix rather than exact id: a
     * talk_wise_old_man_ step gets the quest's introduction and instructions, a return_ step gets
     * its conclusion, and both record 1. Any other step gets a generic pointer to the journal.
     */
    private static boolean talkForExpansion(ServerPlayer player, QuestType quest, ResourceLocation id, String role, String name) {
        if (!isWiseOldMan(id, role, name)) {
            return false;
        }
        String objective = QuestData.currentObjectiveId(player);
        if (objective.startsWith("talk_wise_old_man_")) {
            say(player, "Wise Old Man", expansionIntroduction(quest));
            say(player, "Wise Old Man", expansionInstructions(quest));
            QuestData.record(player, objective, 1);
            return true;
        }
        if (objective.startsWith("return_")) {
            say(player, "Wise Old Man", expansionConclusion(quest));
            QuestData.record(player, objective, 1);
            return true;
        }
        say(player, "Wise Old Man", "Your journal has the next step. The dimensional seam will respond only when the work is genuine.");
        return true;
    }

    /**
     * Opening lines for each expansion quest; they are also used by questOfferIntroduction when
     * the Wise Old Man offers a single quest.
     */
    private static String expansionIntroduction(QuestType quest) {
        return switch (quest) {
            case AN_ESTATE_BETWEEN_WORLDS -> "One quiet fold between our worlds has become remarkably stable. It could hold an estate.";
            case RIFT_OF_TIDES -> "A water-fed fracture is widening. Something vast is turning the sea itself against the seam.";
            case ASHES_OF_THE_NORTH -> "A frozen fire is gnawing at the northern edge of Gielinor and weakening the seam between worlds.";
            case MASTER_OF_THE_HUNT -> "A fracture has begun strengthening ordinary Slayer creatures. The masters will know how to draw it out.";
            case PATHS_OF_GRACE -> "The worlds need safe routes between their anchors. Trace the courses and shortcuts where the two realities overlap.";
            case THE_CONVERGENCE -> "Every stabilized shard points to one final creature. The Riftbound Colossus is trying to tie the worlds into a knot again.";
            default -> "Another seam between the worlds requires your attention.";
        };
    }

    /**
     * Spoken right after the introduction on the first talk, so each line names the concrete tasks
     * and commands for that quest.
     */
    private static String expansionInstructions(QuestType quest) {
        return switch (quest) {
            case AN_ESTATE_BETWEEN_WORLDS -> "Complete a Construction project and recover eight relics while excavating. I will turn the resulting plans into a permanent deed.";
            case RIFT_OF_TIDES -> "Travel by water, then use /tempoross to join the storm. Bring me the calm-water shard after Tempoross is subdued.";
            case ASHES_OF_THE_NORTH -> "Use /wintertodt, feed bruma roots to the braziers, and contain the cold long enough to claim its ember.";
            case MASTER_OF_THE_HUNT -> "Complete three assignments, purchase a Slayer unlock, and defeat one superior creature.";
            case PATHS_OF_GRACE -> "Run three full checkpoint laps, use a Gielinor shortcut, and spend marks of grace on a recolour.";
            case THE_CONVERGENCE -> "Calibrate your estate nexus, recharge both skilling-boss shards, then use /riftboss to face the Colossus.";
            default -> "Follow the objectives in your quest journal.";
        };
    }

    /**
     * Spoken on the return_ step just before progress is recorded.
     */
    private static String expansionConclusion(QuestType quest) {
        return switch (quest) {
            case AN_ESTATE_BETWEEN_WORLDS -> "Excellent masonry, properly ancient relics, and only a modest chance of spatial collapse. This House Deed is yours permanently.";
            case RIFT_OF_TIDES -> "The water shard is calm. Tempoross will return, but the sea route through the fracture is now stable.";
            case ASHES_OF_THE_NORTH -> "The ember burns without consuming its container. The northern seam is anchored.";
            case MASTER_OF_THE_HUNT -> "The superior creature carried exactly the resonance we needed. The Slayer Masters chose well.";
            case PATHS_OF_GRACE -> "Every route holds. The worlds can now flex without tearing apart beneath a traveller's feet.";
            case THE_CONVERGENCE -> "The pull is gone. AnotherScape is no longer an accident being held together; it is a world in its own right.";
            default -> "The work is complete.";
        };
    }

    /**
     * Steps through the investigation: the ask step starts it, the return step ends it, and any
     * other objective points to the Lumbridge Guide or to Aubury.
     */
    private static boolean talkToWiseOldMan(ServerPlayer player, String objective) {
        if ("ask_wise_old_man".equals(objective)) {
            conversation(player, "Wise Old Man",
                    "Ah, there you are. Reality has been misfiled.",
                    "Gielinor is tangled with a world of blocks, and I am conducting a completely impartial investigation.",
                    "Ask the Lumbridge Guide what happened, then check Aubury's portal calculations.");
            QuestData.record(player, objective, 1);
        } else if ("return_to_wise_old_man".equals(objective)) {
            conversation(player, "Wise Old Man",
                    "Yes, well... I may have polished that dragonstone with a teleport tablet.",
                    "The spells knotted the worlds together. Untangling them would erase both, so here we are: AnotherScape.",
                    "Unfortunately, the stone's owner is still pulling from the End. Slay its dragon and take the head to Oziach in Edgeville.");
            QuestData.record(player, objective, 1);
            // The offer is made in the same click as the record, so the follow-up quest is
            // proposed without another conversation; whether it is actually offered is decided by
            // QuestData.offer.
            offer(player, QuestType.THE_ENDER_PROBLEM, "Wise Old Man",
                    "One final task remains: sever the creature anchoring both worlds.");
        } else if ("ask_lumbridge_guide".equals(objective)) {
            say(player, "Wise Old Man", "The Lumbridge Guide has the next piece of our unfortunate puzzle.");
        } else {
            say(player, "Wise Old Man", "Aubury's rune-essence portal is the next place to investigate.");
        }
        return true;
    }

    /**
     * Only the ask_lumbridge_guide step records progress; earlier steps send the player to the
     * Wise Old Man and later ones get a fixed closing line.
     */
    private static boolean talkToLumbridgeGuide(ServerPlayer player, String objective) {
        if ("ask_lumbridge_guide".equals(objective)) {
            conversation(player, "Lumbridge Guide",
                    "I was demonstrating the Home Teleport when Aubury shouted that his portal was drawing from the wrong side.",
                    "Then a purple doorway appeared, a Creeper hissed at me, and Lumbridge landed in a world made of cubes.",
                    "Aubury knows what the portal pulled through. Ask him in the rune dungeon.");
            QuestData.record(player, objective, 1);
        } else if ("ask_wise_old_man".equals(objective)) {
            say(player, "Lumbridge Guide", "The Wise Old Man asked to see you before I give my statement.");
        } else {
            say(player, "Lumbridge Guide", "I have told you everything. Especially the part where this was not my fault.");
        }
        return true;
    }

    /**
     * Only ask_aubury records progress; for the two earlier steps Aubury names who to see first,
     * and anything later gets the closing remark.
     */
    private static boolean talkToAubury(ServerPlayer player, String objective) {
        if ("ask_aubury".equals(objective)) {
            conversation(player, "Aubury",
                    "My portal was perfectly stable until the Wise Old Man reinforced it with a stolen dragonstone.",
                    "The stone belonged to this world's End. His teleport spell and my portal tied both realities into one knot.",
                    "Take that little detail back to our completely impartial investigator.");
            QuestData.record(player, objective, 1);
        } else if ("ask_wise_old_man".equals(objective)) {
            say(player, "Aubury", "Speak with the Wise Old Man. I want him on record before he changes the story.");
        } else if ("ask_lumbridge_guide".equals(objective)) {
            say(player, "Aubury", "The Lumbridge Guide saw the first breach. Get his account before mine.");
        } else {
            say(player, "Aubury", "You have the truth. Now see whether the Wise Old Man admits it.");
        }
        return true;
    }

    /**
     * Removes one dragon head from the first inventory slot holding one and syncs the change;
     * returns false without any change when no slot holds a head.
     */
    private static boolean takeDragonHead(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Items.DRAGON_HEAD)) {
                stack.shrink(1);
                player.containerMenu.broadcastChanges();
                return true;
            }
        }
        return false;
    }

    /**
     * Cod is chosen over salmon when both are carried. Milk and the chosen fish are then taken
     * together, so neither is removed unless both are there.
     */
    private static boolean takeGertrudesFood(ServerPlayer player) {
        Item fish = hasItem(player, Items.COD, 1) ? Items.COD
                : hasItem(player, Items.SALMON, 1) ? Items.SALMON : null;
        return fish != null && takeItems(player, new ItemRequirement(Items.MILK_BUCKET, 1), new ItemRequirement(fish, 1));
    }

    /**
     * All-or-nothing: the first loop checks every requirement before the second loop removes
     * anything, so a failed check leaves the inventory untouched. Removal walks the slots in
     * order, taking what each matching stack can give. Example: twenty wool from stacks of 16 and
     * 8 empties the first stack, takes 4 from the second, and leaves 4.
     */
    private static boolean takeItems(ServerPlayer player, ItemRequirement... requirements) {
        for (ItemRequirement requirement : requirements) {
            if (!hasItem(player, requirement.item(), requirement.count())) {
                return false;
            }
        }
        for (ItemRequirement requirement : requirements) {
            int needed = requirement.count();
            // The slot loop stops as soon as needed reaches zero, so later stacks of the same item
            // are not touched.
            for (int i = 0; i < player.getInventory().getContainerSize() && needed > 0; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.is(requirement.item())) {
                    int removed = Math.min(needed, stack.getCount());
                    stack.shrink(removed);
                    needed -= removed;
                }
            }
        }
        player.containerMenu.broadcastChanges();
        return true;
    }

    /**
     * Adds up matching stack counts across all slots and returns as soon as the total reaches
     * count, so a requirement can be met by several partial stacks.
     */
    private static boolean hasItem(ServerPlayer player, Item item, int count) {
        int found = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                found += stack.getCount();
                if (found >= count) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each line becomes its own chat message with the speaker prefix, sent in the order given.
     */
    private static void conversation(ServerPlayer player, String speaker, String... lines) {
        for (String line : lines) {
            say(player, speaker, line);
        }
    }

    /**
     * The speaker name and colon are gold and the spoken line is white, combined into one system
     * message.
     */
    private static void say(ServerPlayer player, String speaker, String line) {
        player.sendSystemMessage(Component.literal(speaker + ": ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(line).withStyle(ChatFormatting.WHITE)));
    }

    private static boolean isWiseOldMan(ResourceLocation id, String role, String name) {
        return matches(id, role, name, "wise_old_man", "Wise Old Man");
    }

    private static boolean isLumbridgeGuide(ResourceLocation id, String role, String name) {
        return matches(id, role, name, "lumbridge_guide", "Lumbridge Guide");
    }

    private static boolean isHubFarmer(ResourceLocation id, String role, String name) {
        return matches(id, role, name, "farmer", "Hub Farmer");
    }

    private static boolean isAubury(ResourceLocation id, String role, String name) {
        return matches(id, role, name, "mage_shopkeeper", "Aubury");
    }

    private static boolean isOziach(ResourceLocation id, String role, String name) {
        return matches(id, role, name, "oziach", "Oziach");
    }

    /**
     * Compares only the path of the id, not its namespace, and only when the id is not null;
     * otherwise an exact match of role or name to the display name decides. Example: a null id
     * with role Hub Farmer matches, and so does any id whose path is farmer.
     */
    private static boolean matches(ResourceLocation id, String role, String name, String idPath, String displayName) {
        return (id != null && idPath.equals(id.getPath())) || displayName.equals(role) || displayName.equals(name);
    }

    /**
     * A required item with its quantity, read by takeItems and takeGertrudesFood.
     */
    private record ItemRequirement(net.minecraft.world.item.Item item, int count) {
    }
}
