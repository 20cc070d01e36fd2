/*
 * Runs the Perilous Moons quest: conversations with the quest NPCs, checks on each player tick,
 * and damage and death events all decide what to do from the current objective id that QuestData
 * holds. Most steps go through advance, which passes the objective to QuestData.recordCurrent and
 * then speaks the reply under a speaker picked from that id. Progress that QuestData does not keep
 * is stored as booleans in the player's persistent NBT under keys beginning with QUEST_TAG: camps
 * built, Moons defeated, witness reports and talisman stages. onAccepted clears these keys and
 * copyPersistentState carries them across a player clone. Story items are ordinary vanilla items
 * told apart only by their custom name, so every check, count and removal matches on the hover
 * name text.
 */
package com.alsavia.anotherscape.quest;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PerilousMoonsQuest {
    private static final QuestType QUEST = QuestType.PERILOUS_MOONS;
    /**
     * Every persistent key written here (gate time, camp, moon, report and talisman markers)
     * starts with this text, which is how copyPersistentState finds them with startsWith.
     */
    private static final String QUEST_TAG = "anotherscapePerilousMoons";
    /**
     * Holds the game time of the last gate message so that repeated teleports inside a short
     * window do not flood chat.
     */
    private static final String LAST_GATE_MESSAGE_TAG = "anotherscapePerilousMoonsGateMessageTime";
    private static final String CAMP_PREFIX = "anotherscapePerilousMoonsCamp_";
    private static final String MOON_PREFIX = "anotherscapePerilousMoonsMoon_";
    private static final String TALISMANS_GIVEN_TAG = "anotherscapePerilousMoonsTalismansGiven";
    private static final String TALISMANS_ENCHANTED_TAG = "anotherscapePerilousMoonsTalismansEnchanted";
    private static final String TALISMANS_INFUSED_TAG = "anotherscapePerilousMoonsTalismansInfused";
    private static final String CAMP_SUPPLIES_NAME = "Cavern building supplies";
    private static final String CAMP_HAMMER_NAME = "Cavern hammer";
    private static final String CAMP_SAW_NAME = "Cavern saw";
    private static final String EARTH_TALISMAN = "Earth talisman";
    private static final String WATER_TALISMAN = "Water talisman";
    private static final String ENCHANTED_EARTH_TALISMAN = "Enchanted earth talisman";
    private static final String ENCHANTED_WATER_TALISMAN = "Enchanted water talisman";
    private static final String INFUSED_EARTH_TALISMAN = "Infused earth talisman";
    private static final String INFUSED_WATER_TALISMAN = "Infused water talisman";
    /**
     * Minimum gap, in game ticks, between two gate messages from returnToCamTorum.
     */
    private static final long GATE_MESSAGE_INTERVAL = 40L;
    /**
     * Each id must equal the lowercased registry path of the Moon's entity type, because isMoon,
     * onLivingAttack and onNpcDeath match NPCs against these strings.
     */
    private static final List<Moon> MOONS = List.of(
            new Moon("blood_moon", "Blood Moon"),
            new Moon("blue_moon", "Blue Moon"),
            new Moon("eclipse_moon", "Eclipse Moon"));
    /**
     * Coordinates are map tiles, the same space that OsrsMapData.osrsX and osrsY return in
     * onPlayerTick; the id forms both the CAMP_PREFIX marker key and the campLabel lookup.
     */
    private static final List<CampSite> CAMP_SITES = List.of(
            new CampSite("earthbound", 1425, 9646),
            new CampSite("streambound", 1455, 9646),
            new CampSite("ancient_prison", 1425, 9618));

    private PerilousMoonsQuest() {
    }

    /**
     * Either the role or the visible name may match, and the case is ignored, so an NPC named
     * "attala" with a null role still counts.
     */
    public static boolean isQuestGiver(String role, String visibleName) {
        return is(role, visibleName, "Attala") || is(role, visibleName, "Zuma");
    }

    /**
     * Returns true whenever the NPC spoke, including the completed and under-levelled replies. It
     * returns false only for non-givers or when QuestData.canOffer refuses. Completion is checked
     * before the levels, so a finished player always gets the route message.
     */
    public static boolean offerIfAvailable(ServerPlayer player, String role, String visibleName) {
        if (!isQuestGiver(role, visibleName)) {
            return false;
        }
        // Any giver that is not Zuma must be Attala, because isQuestGiver has already passed.
        String speaker = is(role, visibleName, "Zuma") ? "Zuma" : "Attala";
        if (QuestData.isCompleted(player, QUEST)) {
            say(player, speaker, "The Neypotzli route is open to you. The Moon chambers will be waiting when you are ready.");
            return true;
        }
        if (!meetsRequirements(player)) {
            // The levels in this text must stay in step with the thresholds in meetsRequirements.
            say(player, speaker, "I need someone with Slayer 48, Hunter 20, and Fishing 20 before we risk opening the ruins. "
                    + "Your current levels are Slayer " + SkillProgress.level(player, "slayer")
                    + ", Hunter " + SkillProgress.level(player, "hunter")
                    + ", and Fishing " + SkillProgress.level(player, "fishing") + ".");
            return true;
        }
        if (QuestData.canOffer(player, QUEST)) {
            // The pitch is spoken only when no offer is pending yet, but offer is still called on
            // every visit, so talking again refreshes the offer without repeating the story.
            if (!QuestData.hasPendingOffer(player, QUEST)) {
                say(player, speaker, "An escaped Sulphur Nagua has reached the outflow spring. Help me deal with it, then we can investigate the newly uncovered ruins beneath Cam Torum. Will you help?");
            }
            QuestData.offer(player, QUEST, speaker, false);
            return true;
        }
        return false;
    }

    public static boolean meetsRequirements(ServerPlayer player) {
        return SkillProgress.level(player, "slayer") >= 48
                && SkillProgress.level(player, "hunter") >= 20
                && SkillProgress.level(player, "fishing") >= 20;
    }

    /**
     * Stale quest keys on the clone are removed before copying, so a key missing from the original
     * does not survive. The key set is copied into a list first, because removing entries from the
     * live key set while looping over it would throw ConcurrentModificationException.
     */
    public static void copyPersistentState(Player original, Player clone) {
        CompoundTag source = original.getPersistentData();
        CompoundTag target = clone.getPersistentData();
        for (String key : List.copyOf(target.getAllKeys())) {
            if (key.startsWith(QUEST_TAG)) {
                target.remove(key);
            }
        }
        for (String key : source.getAllKeys()) {
            if (key.startsWith(QUEST_TAG)) {
                // copy() gives the clone its own tag instance instead of sharing the original's.
                target.put(key, source.get(key).copy());
            }
        }
    }

    /**
     * Clears all markers so that a quest accepted again starts with no camps, Moons, reports or
     * talisman stages carried over.
     */
    public static void onAccepted(ServerPlayer player) {
        clearAttemptMarkers(player);
        QuestData.recordCurrent(player, QUEST, "kill_escaped_nagua");
        say(player, "Attala", "The Sulphur Nagua escaped through the mountain's outflow spring. Find it south-west of the city and return once the path is safe.");
    }

    /**
     * Non-quest NPCs return false. If another quest or none is active, the call falls back to the
     * offer logic. Eyatlalli is the final fall-through: isQuestCharacter has passed and every
     * other name was tested above.
     */
    public static boolean interact(ServerPlayer player, String role, String visibleName) {
        if (!isQuestCharacter(role, visibleName)) {
            return false;
        }
        if (QuestData.activeQuest(player) != QUEST) {
            return offerIfAvailable(player, role, visibleName);
        }
        String objective = QuestData.currentObjectiveId(player);
        if (is(role, visibleName, "Attala")) {
            return talkAttala(player, objective);
        }
        if (is(role, visibleName, "Zuma")) {
            return talkZuma(player, objective);
        }
        if (is(role, visibleName, "Jessamine")) {
            return talkJessamine(player, objective);
        }
        if (is(role, visibleName, "Nahta")) {
            return talkNahta(player, objective);
        }
        if (is(role, visibleName, "Blacksmith")) {
            return talkBlacksmith(player, objective);
        }
        return talkEyatlalli(player, objective);
    }

    /**
     * Always returns true; branches matching a step advance it, and the rest only give a hint.
     */
    private static boolean talkAttala(ServerPlayer player, String objective) {
        if ("report_to_attala".equals(objective)) {
            advance(player, objective, "The city is open to you now. Jessamine is excavating the old ruins at Cam Torum's northern end.");
        } else if ("meet_attala_antechamber".equals(objective)) {
            advance(player, objective, "These murals name the prison Neypotzli. Help Jessamine establish the three camps before we disturb the seals.");
        } else if ("build_camp_spots".equals(objective)) {
            say(player, "Attala", "The three cooking-stove alcoves are in the Earthbound Cavern, Streambound Cavern, and Ancient Prison. Build one camp in each, then ask me what the inscription says.");
        } else if ("give_talismans".equals(objective)) {
            // giveTalismans checks TALISMANS_GIVEN_TAG, so talking here again cannot hand out a
            // second pair.
            giveTalismans(player);
            advance(player, objective, "The inscription names earth and streams as the prison's seals. Take these talismans to Nahta at the Runic Emporium; she can make them respond to the old magic.");
        } else if ("return_to_attala".equals(objective)) {
            if (!hasStoryItem(player, INFUSED_EARTH_TALISMAN) || !hasStoryItem(player, INFUSED_WATER_TALISMAN)) {
                // Rebuilds the infused pair when either one is missing, so the player can follow
                // the compass step even after losing an item.
                ensureInfusedTalismans(player);
            }
            advance(player, objective, "Use both talismans as a compass through Neypotzli. They point to the old prisoner's shrine, where Eyatlalli is hidden.");
        } else if ("find_eyatlalli".equals(objective)) {
            say(player, "Attala", "The talismans pull toward the Ancient Shrine, east of the antechamber. Follow their direction through the old rooms.");
        } else if ("defeat_three_moons".equals(objective)) {
            say(player, "Attala", "Eyatlalli's ritual is holding. Defeat each Moon once; the three chambers branch out from the antechamber.");
        } else if ("report_moon_victories".equals(objective)) {
            recordReport(player, "attala", "Attala");
        } else {
            say(player, "Attala", "Keep following the route in your journal. The seals beneath Cam Torum cannot be rushed.");
        }
        return true;
    }

    private static boolean talkZuma(ServerPlayer player, String objective) {
        if ("meet_zuma_antechamber".equals(objective)) {
            advance(player, objective, "I came to study the ruins, not wake what sleeps in them. I'll help Jessamine mark the three camp sites.");
        } else if ("build_camp_spots".equals(objective)) {
            say(player, "Zuma", "The three branches lead to the camp alcoves. Set up one camp in each cavern, then return to the seal room.");
        } else if ("report_moon_victories".equals(objective)) {
            recordReport(player, "zuma", "Zuma");
        } else {
            say(player, "Zuma", "I'll keep my notes here. The next step is marked in your journal.");
        }
        return true;
    }

    private static boolean talkJessamine(ServerPlayer player, String objective) {
        if ("meet_jessamine".equals(objective)) {
            advance(player, objective, "The inscriptions are older than Cam Torum. Come below and speak with Attala, Zuma, and me in the antechamber.");
        } else if ("meet_jessamine_antechamber".equals(objective)) {
            advance(player, objective, "The murals describe three caverns bound to the prison's earth and water seals. Take a hammer, saw, and three building supplies from my crate, then build a camp at each cooking alcove.");
            // The items are handed out after the reply and again on each build_camp_spots visit;
            // ensureCampToolsAndSupplies gives only what is missing.
            ensureCampToolsAndSupplies(player);
        } else if ("build_camp_spots".equals(objective)) {
            ensureCampToolsAndSupplies(player);
            say(player, "Jessamine", "The crate is beside me. Bring the hammer, saw, and building supplies to each marked cooking alcove.");
        } else if ("report_moon_victories".equals(objective)) {
            recordReport(player, "jessamine", "Jessamine");
        } else {
            say(player, "Jessamine", "The inscriptions will make more sense after the next step in your journal.");
        }
        return true;
    }

    /**
     * Outside the visit_nahta step this returns false, so interact reports the conversation as
     * unhandled.
     */
    private static boolean talkNahta(ServerPlayer player, String objective) {
        if (!"visit_nahta".equals(objective)) {
            return false;
        }
        if (!player.getPersistentData().getBoolean(TALISMANS_GIVEN_TAG)) {
            // Covers a player who reached this step without the talismans being flagged as given.
            // replaceTalismans would also supply any missing base talisman.
            giveTalismans(player);
        }
        replaceTalismans(player, EARTH_TALISMAN, WATER_TALISMAN, ENCHANTED_EARTH_TALISMAN, ENCHANTED_WATER_TALISMAN);
        player.getPersistentData().putBoolean(TALISMANS_ENCHANTED_TAG, true);
        advance(player, objective, "The talismans now react to naguanil magic. Take them to the blacksmith at the forge north-east of the bank to be infused.");
        return true;
    }

    private static boolean talkBlacksmith(ServerPlayer player, String objective) {
        if (!"visit_blacksmith".equals(objective)) {
            return false;
        }
        if (!player.getPersistentData().getBoolean(TALISMANS_ENCHANTED_TAG)) {
            // If Nahta's enchanting step never set its flag, the plain talismans are turned into
            // enchanted ones first, so the infusion below starts from the right stage.
            replaceTalismans(player, EARTH_TALISMAN, WATER_TALISMAN, ENCHANTED_EARTH_TALISMAN, ENCHANTED_WATER_TALISMAN);
            player.getPersistentData().putBoolean(TALISMANS_ENCHANTED_TAG, true);
        }
        replaceTalismans(player, ENCHANTED_EARTH_TALISMAN, ENCHANTED_WATER_TALISMAN, INFUSED_EARTH_TALISMAN, INFUSED_WATER_TALISMAN);
        player.getPersistentData().putBoolean(TALISMANS_INFUSED_TAG, true);
        advance(player, objective, "The talismans are infused. Return to Attala in Neypotzli and follow their pull through the ruins.");
        return true;
    }

    private static boolean talkEyatlalli(ServerPlayer player, String objective) {
        if ("ask_eyatlalli".equals(objective)) {
            advance(player, objective, "I will hold the sigils steady. Defeat the three Moons, then return with Attala, Zuma, and Jessamine.");
        } else if ("report_moon_victories".equals(objective)) {
            say(player, "Eyatlalli", "The seal is almost whole. Let the three witnesses see what you have done, then return to me.");
        } else if ("finish_with_eyatlalli".equals(objective)) {
            advance(player, objective, "Neypotzli is sealed again. You may return to the three caverns and challenge the Moons whenever you choose.");
        } else {
            say(player, "Eyatlalli", "The seals are not ready. Follow the current objective in your journal.");
        }
        return true;
    }

    /**
     * Each witness counts once through its own marker. Only the first report from a given witness
     * calls recordCurrent; repeats just get a reminder.
     */
    private static void recordReport(ServerPlayer player, String witness, String speaker) {
        String marker = "anotherscapePerilousMoonsReported_" + witness;
        if (player.getPersistentData().getBoolean(marker)) {
            say(player, speaker, "You have already reported the victories to me. Speak with the other witnesses in the antechamber.");
            return;
        }
        player.getPersistentData().putBoolean(marker, true);
        QuestData.recordCurrent(player, QUEST, "report_moon_victories");
        say(player, speaker, "I have heard of your victory. Make sure the other two have heard as well.");
    }

    private static void advance(ServerPlayer player, String objective, String response) {
        QuestData.recordCurrent(player, QUEST, objective);
        say(player, speakerFor(objective), response);
    }

    /**
     * Any objective not listed, such as ask_eyatlalli or finish_with_eyatlalli, is spoken by
     * Eyatlalli.
     */
    private static String speakerFor(String objective) {
        return switch (objective) {
            case "report_to_attala", "meet_attala_antechamber" -> "Attala";
            case "meet_zuma_antechamber" -> "Zuma";
            case "meet_jessamine", "meet_jessamine_antechamber" -> "Jessamine";
            case "give_talismans", "return_to_attala", "find_eyatlalli" -> "Attala";
            case "visit_nahta" -> "Nahta";
            case "visit_blacksmith" -> "Blacksmith";
            case "enter_neypotzli" -> "Quest";
            default -> "Eyatlalli";
        };
    }

    /**
     * Sends one chat line with the speaker's name in gold followed by the text in white.
     */
    private static void say(ServerPlayer player, String speaker, String text) {
        player.sendSystemMessage(Component.literal(speaker + ": ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE)));
    }

    private static boolean isQuestCharacter(String role, String visibleName) {
        return is(role, visibleName, "Attala") || is(role, visibleName, "Zuma")
                || is(role, visibleName, "Jessamine") || is(role, visibleName, "Eyatlalli")
                || is(role, visibleName, "Nahta") || is(role, visibleName, "Blacksmith");
    }

    /**
     * A null role or name is compared as an empty string, so it never matches the non-empty names
     * passed as expected.
     */
    private static boolean is(String role, String visibleName, String expected) {
        return expected.equalsIgnoreCase(role == null ? "" : role)
                || expected.equalsIgnoreCase(visibleName == null ? "" : visibleName);
    }

    /**
     * Removes every camp, Moon, witness and talisman marker. The gate message time is left
     * untouched.
     */
    private static void clearAttemptMarkers(ServerPlayer player) {
        for (CampSite camp : CAMP_SITES) {
            player.getPersistentData().remove(CAMP_PREFIX + camp.id());
        }
        for (Moon moon : MOONS) {
            player.getPersistentData().remove(MOON_PREFIX + moon.id());
        }
        for (String witness : List.of("attala", "zuma", "jessamine")) {
            player.getPersistentData().remove("anotherscapePerilousMoonsReported_" + witness);
        }
        player.getPersistentData().remove(TALISMANS_GIVEN_TAG);
        player.getPersistentData().remove(TALISMANS_ENCHANTED_TAG);
        player.getPersistentData().remove(TALISMANS_INFUSED_TAG);
    }

    /**
     * Runs every tenth tick and only in the OSRS map dimension. Block coordinates are converted to
     * map tiles before the region tests. Outside Neypotzli, the only action is pushing ineligible
     * players out of Cam Torum. Inside Neypotzli, ineligible players are sent back and eligible
     * ones can advance tick-based objectives.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0
                || !OsrsMapDimension.OSRS_LEVEL.equals(player.level().dimension())) {
            return;
        }
        int x = OsrsMapData.osrsX(player.getBlockX());
        int y = OsrsMapData.osrsY(player.getBlockZ());
        if (!inNeypotzli(x, y)) {
            if (inCamTorum(x, y) && !canEnterCamTorum(player)) {
                // false picks the Cam Torum gate message instead of the Neypotzli one.
                returnToCamTorum(player, false);
            }
            return;
        }
        QuestType active = QuestData.activeQuest(player);
        if (!canEnterNeypotzli(player, active)) {
            returnToCamTorum(player);
            return;
        }
        // Players who completed the quest may walk through Neypotzli, but without an active quest
        // nothing here can advance.
        if (active != QUEST) {
            return;
        }
        String objective = QuestData.currentObjectiveId(player);
        if ("enter_neypotzli".equals(objective)) {
            advance(player, objective, "You reach the old prison beneath Cam Torum. Attala, Zuma, and Jessamine are waiting in the antechamber.");
        } else if ("build_camp_spots".equals(objective)) {
            // For each unbuilt camp within 5 tiles, the player needs the hammer, the saw and a
            // supply. Next the campfire must place. Only then is one supply used up and the camp
            // marked, so a failed placement costs nothing.
            for (CampSite camp : CAMP_SITES) {
                String marker = CAMP_PREFIX + camp.id();
                if (!player.getPersistentData().getBoolean(marker) && near(x, y, camp.x(), camp.y(), 5)) {
                    if (!hasStoryItem(player, CAMP_HAMMER_NAME) || !hasStoryItem(player, CAMP_SAW_NAME)
                            || !hasStoryItem(player, CAMP_SUPPLIES_NAME)) {
                        // The handler runs only on ticks divisible by 10, so this test passes on
                        // every fourth run and throttles the reminder.
                        if (player.tickCount % 40 == 0) {
                            say(player, "Jessamine", "Each campsite needs one building supply, the hammer, and the saw from my crate.");
                        }
                        continue;
                    }
                    if (!placeCampfire(player.serverLevel(), camp)) {
                        if (player.tickCount % 40 == 0) {
                            say(player, "Quest", "There is no clear ground for a campsite here. Move to the cooking alcove and try again.");
                        }
                        continue;
                    }
                    removeStoryItem(player, CAMP_SUPPLIES_NAME);
                    player.getPersistentData().putBoolean(marker, true);
                    // The success message is shown only when recordCurrent reports a change.
                    if (QuestData.recordCurrent(player, QUEST, objective)) {
                        player.sendSystemMessage(Component.literal("Campsite established. " + campLabel(camp.id()))
                                .withStyle(ChatFormatting.GREEN));
                    }
                }
            }
        } else if ("find_eyatlalli".equals(objective) && near(x, y, 1450, 9624, 6)
                && QuestData.recordCurrent(player, QUEST, objective)) {
            say(player, "Quest", "The talismans settle. You have found Eyatlalli in the Ancient Shrine.");
        }
    }

    /**
     * Turns a camp id into the name used in the success message; any id other than the first two
     * reads as Ancient Prison.
     */
    private static String campLabel(String id) {
        return switch (id) {
            case "earthbound" -> "Earthbound Cavern";
            case "streambound" -> "Streambound Cavern";
            default -> "Ancient Prison";
        };
    }

    /**
     * Finds the top of the rebuilt collision on plane 1 at the camp tile's centre block. A
     * non-finite height means there is no floor, and the method fails. A campfire is placed only
     * into air, using flag 3 (block update plus client sync). Success is judged by what occupies
     * the spot afterwards, so a campfire already there counts while any other block fails.
     */
    private static boolean placeCampfire(ServerLevel level, CampSite camp) {
        var data = com.alsavia.anotherscape.world.osrs.OsrsMapData.forServer(level.getServer());
        int blockX = com.alsavia.anotherscape.world.osrs.OsrsMapData.minecraftCenterX(camp.x());
        int blockZ = com.alsavia.anotherscape.world.osrs.OsrsMapData.minecraftCenterZ(camp.y());
        double floor = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(data, 1, blockX, blockZ);
        if (!Double.isFinite(floor)) {
            return false;
        }
        BlockPos position = BlockPos.containing(blockX, floor, blockZ);
        if (level.getBlockState(position).isAir()) {
            level.setBlock(position, Blocks.CAMPFIRE.defaultBlockState(), 3);
        }
        return level.getBlockState(position).is(Blocks.CAMPFIRE);
    }

    /**
     * Supplies are topped up to the number of camps still unbuilt. For example, 3 camps left with
     * 1 supply held gives 2 planks; holding 3 or more gives none.
     */
    private static void ensureCampToolsAndSupplies(ServerPlayer player) {
        if (!hasStoryItem(player, CAMP_HAMMER_NAME)) {
            giveNamedItem(player, BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "hammer")), CAMP_HAMMER_NAME, 1);
        }
        if (!hasStoryItem(player, CAMP_SAW_NAME)) {
            giveNamedItem(player, Items.SHEARS, CAMP_SAW_NAME, 1);
        }
        int campsRemaining = (int) CAMP_SITES.stream()
                .filter(camp -> !player.getPersistentData().getBoolean(CAMP_PREFIX + camp.id()))
                .count();
        int missingSupplies = campsRemaining - namedItemCount(player, CAMP_SUPPLIES_NAME);
        if (missingSupplies > 0) {
            giveNamedItem(player, Items.OAK_PLANKS, CAMP_SUPPLIES_NAME, missingSupplies);
        }
        // Pushes the changed inventory slots to the client straight away.
        player.containerMenu.broadcastChanges();
    }

    /**
     * The flag keeps the pair from being given twice, even after the player drops or uses them.
     */
    private static void giveTalismans(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(TALISMANS_GIVEN_TAG)) {
            giveNamedItem(player, Items.AMETHYST_SHARD, EARTH_TALISMAN, 1);
            giveNamedItem(player, Items.PRISMARINE_SHARD, WATER_TALISMAN, 1);
            player.getPersistentData().putBoolean(TALISMANS_GIVEN_TAG, true);
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Also sets TALISMANS_INFUSED_TAG, so this fallback leaves the same state as the blacksmith
     * step.
     */
    private static void ensureInfusedTalismans(ServerPlayer player) {
        if (!hasStoryItem(player, INFUSED_EARTH_TALISMAN)) {
            giveNamedItem(player, Items.AMETHYST_SHARD, INFUSED_EARTH_TALISMAN, 1);
        }
        if (!hasStoryItem(player, INFUSED_WATER_TALISMAN)) {
            giveNamedItem(player, Items.PRISMARINE_SHARD, INFUSED_WATER_TALISMAN, 1);
        }
        player.getPersistentData().putBoolean(TALISMANS_INFUSED_TAG, true);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Any old talisman the player lacks is first given, so the two removals always find a stack.
     * One of each old talisman is then removed and the new pair added. The earth base item is
     * picked from the name: names without "water" map to an amethyst shard.
     */
    private static void replaceTalismans(ServerPlayer player, String oldEarth, String oldWater, String newEarth,
                                         String newWater) {
        Item oldEarthItem = oldEarth.contains("water") ? Items.PRISMARINE_SHARD : Items.AMETHYST_SHARD;
        Item oldWaterItem = Items.PRISMARINE_SHARD;
        if (!hasStoryItem(player, oldEarth)) {
            giveNamedItem(player, oldEarthItem, oldEarth, 1);
        }
        if (!hasStoryItem(player, oldWater)) {
            giveNamedItem(player, oldWaterItem, oldWater, 1);
        }
        removeStoryItem(player, oldEarth);
        removeStoryItem(player, oldWater);
        giveNamedItem(player, Items.AMETHYST_SHARD, newEarth, 1);
        giveNamedItem(player, Items.PRISMARINE_SHARD, newWater, 1);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Inventory.add shrinks the stack by what it stores, so whatever is left after a full or
     * partial failure is dropped at the player's feet.
     */
    private static void giveNamedItem(ServerPlayer player, Item item, String name, int count) {
        ItemStack stack = new ItemStack(item, count);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name).withStyle(ChatFormatting.AQUA));
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    private static boolean hasStoryItem(ServerPlayer player, String name) {
        return namedItemCount(player, name) > 0;
    }

    /**
     * Counts every slot of the player inventory whose hover name exactly matches. Any item renamed
     * to the same text is included, whatever its type.
     */
    private static int namedItemCount(ServerPlayer player, String name) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && name.equals(stack.getHoverName().getString())) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Takes one item from the first matching slot only, empties the slot once the stack reaches
     * zero, and marks the inventory changed.
     */
    private static boolean removeStoryItem(ServerPlayer player, String name) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && name.equals(stack.getHoverName().getString())) {
                stack.shrink(1);
                if (stack.isEmpty()) {
                    player.getInventory().setItem(slot, ItemStack.EMPTY);
                }
                player.getInventory().setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels damage to Moon NPCs unless the attacker, or the owner of a projectile, is a player
     * allowed to fight them. Non-player sources are blocked silently; players not yet ready get an
     * action-bar message.
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity npc)) {
            return;
        }
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()).getPath().toLowerCase(Locale.ROOT);
        if (MOONS.stream().noneMatch(moon -> moon.id().equals(id))) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        if (attacker instanceof Projectile projectile) {
            attacker = projectile.getOwner();
        }
        if (!(attacker instanceof ServerPlayer player) || !canFightMoons(player)) {
            event.setCanceled(true);
            if (attacker instanceof ServerPlayer notReady) {
                notReady.displayClientMessage(Component.literal("The moon's seal will not yield. Complete Perilous Moons and follow Eyatlalli's ritual.").withStyle(ChatFormatting.RED), true);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // This covers the reverse direction: damage from a Moon, or from its projectile, to a
        // player who cannot fight Moons yet is set to zero.
        if (creditedPlayer(event.getSource().getEntity()) instanceof OsrsNpcEntity npc
                && event.getEntity() instanceof ServerPlayer player
                && isMoon(npc) && !canFightMoons(player)) {
            event.setNewDamage(0.0F);
        }
    }

    /**
     * Moons are open only once the quest is complete or while defeat_three_moons is the current
     * objective.
     */
    private static boolean canFightMoons(ServerPlayer player) {
        return QuestData.isCompleted(player, QUEST)
                || QuestData.isCurrentObjective(player, QUEST, "defeat_three_moons");
    }

    /**
     * Only kills credited to a player, directly or through a projectile, with this quest active
     * count. A Sulphur Nagua kill ends the first step, and each Moon counts once during the Moon
     * step.
     */
    @SubscribeEvent
    public static void onNpcDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity npc)
                || !(creditedPlayer(event.getSource().getEntity()) instanceof ServerPlayer player)
                || QuestData.activeQuest(player) != QUEST) {
            return;
        }
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()).getPath().toLowerCase(Locale.ROOT);
        if ("sulphur_nagua".equals(id) && QuestData.isCurrentObjective(player, QUEST, "kill_escaped_nagua")) {
            QuestData.recordCurrent(player, QUEST, "kill_escaped_nagua");
            say(player, "Quest", "The escaped Nagua is down. Return to Attala at the Cam Torum entrance.");
            return;
        }
        if (!QuestData.isCurrentObjective(player, QUEST, "defeat_three_moons")) {
            return;
        }
        MOONS.stream().filter(moon -> moon.id().equals(id)).findFirst().ifPresent(moon -> {
            String marker = MOON_PREFIX + moon.id();
            // Killing the same Moon again changes nothing, so three distinct Moons are needed for
            // three recordings.
            if (player.getPersistentData().getBoolean(marker)) {
                return;
            }
            player.getPersistentData().putBoolean(marker, true);
            QuestData.recordCurrent(player, QUEST, "defeat_three_moons");
            say(player, moon.name(), "The seal steadies. Return to the antechamber after defeating all three Moons.");
        });
    }

    private static boolean inNeypotzli(int x, int y) {
        // Bounds are inclusive map-tile ranges.
        return x >= 1380 && x <= 1510 && y >= 9480 && y <= 9800;
    }

    private static boolean isMoon(OsrsNpcEntity npc) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()).getPath().toLowerCase(Locale.ROOT);
        return MOONS.stream().anyMatch(moon -> moon.id().equals(id));
    }

    /**
     * Returns the projectile's owner when the source is a projectile, and otherwise the source
     * itself, which need not be a player.
     */
    private static Entity creditedPlayer(Entity source) {
        return source instanceof Projectile projectile ? projectile.getOwner() : source;
    }

    /**
     * Blocks players who have not started the quest and those still on its first two steps.
     */
    private static boolean canEnterCamTorum(ServerPlayer player) {
        if (QuestData.isCompleted(player, QUEST)) {
            return true;
        }
        if (QuestData.activeQuest(player) != QUEST) {
            return false;
        }
        String objective = QuestData.currentObjectiveId(player);
        return !"kill_escaped_nagua".equals(objective) && !"report_to_attala".equals(objective);
    }

    /**
     * Stricter than canEnterCamTorum: meet_jessamine is also refused, so Neypotzli opens only
     * after Jessamine has been met.
     */
    private static boolean canEnterNeypotzli(ServerPlayer player, QuestType active) {
        if (QuestData.isCompleted(player, QUEST)) {
            return true;
        }
        if (active != QUEST) {
            return false;
        }
        String objective = QuestData.currentObjectiveId(player);
        return !"kill_escaped_nagua".equals(objective)
                && !"report_to_attala".equals(objective)
                && !"meet_jessamine".equals(objective);
    }

    private static boolean inCamTorum(int x, int y) {
        return x >= 1408 && x <= 1471 && y >= 3136 && y <= 3199;
    }

    /**
     * Uses long arithmetic and compares squared distances; for example dx 3 and dy 4 give 25,
     * which is inside radius 5.
     */
    private static boolean near(int x, int y, int targetX, int targetY, int radius) {
        long dx = (long) x - targetX;
        long dy = (long) y - targetY;
        return dx * dx + dy * dy <= (long) radius * radius;
    }

    private static void returnToCamTorum(ServerPlayer player) {
        returnToCamTorum(player, true);
    }

    /**
     * Sends the player to map tile 1435, 3128 on plane 0. That tile lies just south of the
     * inCamTorum box, whose y starts at 3136, so the player lands outside the gated area. The
     * teleport is skipped when the surface height is outside the level's build range. A missing
     * time tag reads as 0, so the first message is always sent.
     */
    private static void returnToCamTorum(ServerPlayer player, boolean fromNeypotzli) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        var data = com.alsavia.anotherscape.world.osrs.OsrsMapData.forServer(player.getServer());
        int x = 1435;
        int y = 3128;
        int blockX = com.alsavia.anotherscape.world.osrs.OsrsMapData.minecraftCenterX(x);
        int blockZ = com.alsavia.anotherscape.world.osrs.OsrsMapData.minecraftCenterZ(y);
        int floor = data.surfaceY(0, x, y);
        if (floor >= level.getMinBuildHeight() && floor < level.getMaxBuildHeight()) {
            player.teleportTo(level, blockX + 0.5D, floor + 1.0D, blockZ + 0.5D, player.getYRot(), player.getXRot());
            long now = level.getGameTime();
            long previous = player.getPersistentData().getLong(LAST_GATE_MESSAGE_TAG);
            if (now - previous >= GATE_MESSAGE_INTERVAL) {
                player.getPersistentData().putLong(LAST_GATE_MESSAGE_TAG, now);
                say(player, "Attala", fromNeypotzli
                        ? "Neypotzli is sealed to outsiders. Speak with Attala or Zuma and begin Perilous Moons first."
                        : "Cam Torum's gates are closed to outsiders. Speak with Attala or Zuma at the southern entrance.");
            }
        }
    }

    /**
     * Pairs a Moon's entity id with the name shown as the speaker when its kill is counted.
     */
    private record Moon(String id, String name) {
    }

    /**
     * Pairs a camp id with its centre in map tiles.
     */
    private record CampSite(String id, int x, int y) {
    }
}
