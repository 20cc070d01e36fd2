/*
 * Runs a multi-step quest through NPC conversations, location checks on player ticks, and three
 * staged fights against Lord Drakan in which the boss is never killed but pushed down to a health
 * threshold. State is shared through persistent NBT: each bound boss stores an encounter flag,
 * owner UUID, session UUID and round number, while the owning player stores the boss UUID as their
 * active encounter plus any pending retry-supply round. Interactions and ticks report objectives
 * to QuestData; a "face" objective spawns and binds a boss, the damage handlers clamp hits at the
 * round's threshold and start a short victory countdown, and the boss tick handler counts it down
 * and completes the round. Death clears the player's active pointer, discards their bosses and
 * returns them to the round's preparation camp with retry supplies pending.
 */
package com.alsavia.anotherscape.quest;

import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.entity.LowernielDrakanEncounter;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Static-only: the private constructor blocks instances, and the event handlers are static so the
 * class can be registered directly rather than through an instance.
 */
public final class BloodMoonRisesQuest {
    /**
     * Boss-side flag marking a Drakan as bound to one player's round; a Drakan without it is an
     * unbound rooftop boss governed by replay eligibility instead of ownership.
     */
    public static final String ENCOUNTER_TAG = "anotherscapeBloodMoonDrakan";
    /**
     * Boss-side UUID of the player the round belongs to; owner() looks this player up among online
     * players.
     */
    public static final String OWNER_TAG = "anotherscapeBloodMoonDrakanOwner";
    /**
     * Boss-side round number, turned back into an Encounter by encounter().
     */
    public static final String ROUND_TAG = "anotherscapeBloodMoonDrakanRound";
    /**
     * Boss-side countdown of the victory transition; any value above zero means the round is
     * ending and the boss ignores damage.
     */
    public static final String VICTORY_TICKS_TAG = "anotherscapeBloodMoonVictoryTicks";
    /**
     * Boss-side session id, set to the boss's own UUID; a player only participates while their
     * ACTIVE_ENCOUNTER_TAG equals it.
     */
    public static final String SESSION_TAG = "anotherscapeBloodMoonDrakanSession";

    /**
     * Player-side UUID of the boss currently bound to them; removed on death, by clearActive, and
     * lazily by hasActiveEncounter when the boss is gone.
     */
    private static final String ACTIVE_ENCOUNTER_TAG = "anotherscapeBloodMoonActiveEncounter";
    /**
     * Player-side round number whose top-up supplies are owed after a death; consumed once when
     * that round is entered again.
     */
    private static final String RETRY_SUPPLIES_ROUND_TAG = "anotherscapeBloodMoonRetrySuppliesRound";
    private static final QuestType QUEST = QuestType.THE_BLOOD_MOON_RISES;
    /**
     * Length of the victory countdown in ticks; the boss tick handler emits particles on every
     * fourth value and completes the round when it reaches 1.
     */
    private static final int VICTORY_TRANSITION_TICKS = 28;
    /**
     * Half-extents in blocks of the box around the boss anchor's block centre; leaving it ends
     * rounds one and two, here 52 blocks across X and 40 across Z.
     */
    private static final double MANUAL_ARENA_HALF_X = 26.0;
    private static final double MANUAL_ARENA_HALF_Z = 20.0;
    /**
     * Allowed vertical gap between owner and boss, measured against the boss's current Y rather
     * than the anchor.
     */
    private static final double MANUAL_ARENA_VERTICAL_LIMIT = 12.0;
    /**
     * Slack on the health-fraction test so float rounding of a clamped health value still counts
     * as reaching the threshold.
     */
    private static final double THRESHOLD_EPSILON = 0.0001;
    /**
     * Max health forced on spawned manual bosses; start health is this times the round's start
     * fraction, so a fraction of 1.0 gives 900.
     */
    private static final double MANUAL_MAX_HEALTH = 900.0;

    private BloodMoonRisesQuest() {
    }

    /**
     * Sends the opening lines, then reports the talk_sarius_guile objective so QuestData can move
     * the quest past it.
     */
    public static void onAccepted(ServerPlayer player) {
        dialogue(player, "Sarius Guile", "sarius_start",
                "This will be a shorter strike than Drakan expects, but no hunt we have attempted before was this dangerous.",
                "Question Sister Cvetko, meet Ivan outside the Theatre, and learn where the blood moon has opened its road.");
        QuestData.recordCurrent(player, QUEST, "talk_sarius_guile");
    }

    /**
     * Returns true when one of the six quest NPCs handled the click, false so the caller can treat
     * others normally; a null or blank visible name falls back to the role, and matching either
     * field is enough.
     */
    public static boolean interact(ServerPlayer player, String role, String visibleName) {
        String name = visibleName == null || visibleName.isBlank() ? role : visibleName;
        if (matches(name, role, "Sarius Guile")) {
            return interactSarius(player);
        }
        if (matches(name, role, "Sister Cvetko")) {
            return interactSister(player);
        }
        if (matches(name, role, "Ivan Strom")) {
            return interactIvan(player);
        }
        if (matches(name, role, "Safalaan")) {
            return interactSafalaan(player);
        }
        if (matches(name, role, "Efaritay")) {
            return interactEfaritay(player);
        }
        if (matches(name, role, "Veliaf Hurtz")) {
            return interactVeliaf(player);
        }
        return false;
    }

    /**
     * Delegates the decision to the plan class using three facts: quest completed, quest active,
     * and the current objective id.
     */
    public static boolean canAccessLordDrakan(ServerPlayer player) {
        return player != null && BloodMoonRisesQuestPlan.canEnterLordDrakan(
                QuestData.isCompleted(player, QUEST),
                QuestData.activeQuest(player) == QUEST,
                QuestData.currentObjectiveId(player));
    }

    /**
     * On refusal, tells the player what to do next, choosing between the in-progress and
     * not-started wording by whether this quest is active, and plays a closing-door sound.
     */
    public static boolean checkLordDrakanAccess(ServerPlayer player) {
        if (canAccessLordDrakan(player)) {
            return true;
        }
        String instruction = QuestData.activeQuest(player) == QUEST
                ? "Continue The Blood Moon Rises until Veliaf opens the rooftop assault."
                : "Complete The Convergence, then speak with Sarius Guile in Slepe.";
        player.sendSystemMessage(Component.literal("Lord Drakan is quest-locked. " + instruction)
                .withStyle(ChatFormatting.RED));
        player.playNotifySound(SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 0.8F, 0.7F);
        return false;
    }

    /**
     * Rooftop replays require the quest state accepted by the plan and a selected raid destination
     * that is Lowerniel Drakan.
     */
    public static boolean canParticipateInRooftopReplay(ServerPlayer player) {
        return player != null && BloodMoonRisesQuestPlan.canFightUnlockedRooftop(
                QuestData.isCompleted(player, QUEST),
                RaidDimension.selectedDestination(player)
                        .filter(destination -> destination == RaidDestination.LOWERNIEL_DRAKAN)
                        .isPresent());
    }

    /**
     * Binds the live rooftop Drakan in this level to the player as round three; it only acts
     * during the quest, since a completed quest leaves rooftop bosses unbound for replays.
     */
    public static void markRooftopRound(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null
                || !canAccessLordDrakan(player)
                || QuestData.isCompleted(player, QUEST)) {
            return;
        }
        // Only the first live Drakan whose raid id matches is considered; every branch below
        // returns after it.
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof OsrsNpcEntity boss)
                    || !boss.isAlive()
                    || boss.getType() != OsrsGeneratedContent.LOWERNIEL_DRAKAN.get()
                    || !RaidDestination.LOWERNIEL_DRAKAN.raidId()
                    .equals(boss.getPersistentData().getString("anotherscapeRaidId"))) {
                continue;
            }
            CompoundTag data = boss.getPersistentData();
            // An already bound boss is never rebound; if this player owns it, the session and the
            // player's active pointer are rewritten so a cleared pointer is restored.
            if (data.getBoolean(ENCOUNTER_TAG)) {
                if (data.hasUUID(OWNER_TAG)
                        && data.getUUID(OWNER_TAG).equals(player.getUUID())) {
                    data.putUUID(SESSION_TAG, boss.getUUID());
                    player.getPersistentData().putUUID(ACTIVE_ENCOUNTER_TAG, boss.getUUID());
                }
                return;
            }
            // Passes manual=false so configureEncounter sets the start health itself, because this
            // boss was spawned elsewhere with its own max health.
            configureEncounter(player, boss, BloodMoonRisesQuestPlan.Encounter.ROUND_THREE, false);
            dialogue(player, "Lord Drakan", introCue(BloodMoonRisesQuestPlan.Encounter.ROUND_THREE),
                    introLine(BloodMoonRisesQuestPlan.Encounter.ROUND_THREE));
            return;
        }
    }

    /**
     * Any non-Drakan boss affects everyone; only Drakan is gated by ownership or replay
     * eligibility.
     */
    public static boolean canAffectPlayer(OsrsNpcEntity boss, ServerPlayer player) {
        if (boss == null || player == null) {
            return false;
        }
        if (!isLordDrakan(boss)) {
            return true;
        }
        return canParticipate(boss.getPersistentData(), player);
    }

    /**
     * An unbound boss accepts any replay-eligible player; a bound one accepts only its owner, and
     * only while the owner's active pointer matches the session, so a player whose pointer was
     * cleared by death cannot touch their old boss.
     */
    public static boolean canParticipate(CompoundTag data, ServerPlayer player) {
        if (data == null || player == null) {
            return false;
        }
        if (!data.getBoolean(ENCOUNTER_TAG)) {
            return canParticipateInRooftopReplay(player);
        }
        CompoundTag playerData = player.getPersistentData();
        return data.hasUUID(OWNER_TAG)
                && data.getUUID(OWNER_TAG).equals(player.getUUID())
                && data.hasUUID(SESSION_TAG)
                && playerData.hasUUID(ACTIVE_ENCOUNTER_TAG)
                && playerData.getUUID(ACTIVE_ENCOUNTER_TAG).equals(data.getUUID(SESSION_TAG));
    }

    /**
     * A missing tag reads as 0, so bosses never put into transition report false.
     */
    public static boolean isTransitioning(OsrsNpcEntity boss) {
        return boss != null && boss.getPersistentData().getInt(VICTORY_TICKS_TAG) > 0;
    }

    /**
     * Runs every tenth tick for players on this quest; the coordinates and radii are in OSRS tiles
     * and are checked by nearOsrs only inside the OSRS dimension.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 10 != 0
                || QuestData.activeQuest(player) != QUEST) {
            return;
        }
        String objective = QuestData.currentObjectiveId(player);
        // Each arrival branch reports the objective and shows its message; advanceAtLocation only
        // speaks when the report succeeds.
        if ("scout_theatre_approach".equals(objective) && nearOsrs(player, 3670, 3219, 7)) {
            advanceAtLocation(player, objective,
                    "The Theatre's blood trail points back to Sarius in Slepe.");
        } else if ("enter_vampyrium".equals(objective) && nearOsrs(player, 2529, 7838, 10)) {
            advanceAtLocation(player, objective,
                    "The portal closes behind you. Safalaan's camp lies east in the Ruined Village.");
        } else if ("reach_ruined_village".equals(objective) && nearOsrs(player, 2711, 7841, 10)) {
            advanceAtLocation(player, objective,
                    "You reach the Ruined Village. Safalaan has prepared the first arena.");
        } else if ("reach_castle_drakan".equals(objective) && nearOsrs(player, 3574, 3360, 12)) {
            advanceAtLocation(player, objective,
                    "Veliaf's preparation camp is hidden inside Castle Drakan's courtyard.");
        } else if ("escape_drakan_rooftop".equals(objective)
                && RaidDimension.selectedDestination(player)
                .filter(destination -> destination == RaidDestination.LOWERNIEL_DRAKAN)
                .isEmpty()
                && nearOsrs(player, 3574, 3360, 20)) {
            advanceAtLocation(player, objective,
                    "The rooftop seals. Return to Sarius in Slepe with news of Drakan's retreat.");
        } else if ("face_drakan_round_three".equals(objective)
                && RaidDimension.selectedDestination(player)
                .filter(destination -> destination == RaidDestination.LOWERNIEL_DRAKAN)
                .isPresent()) {
            markRooftopRound(player, player.serverLevel());
        }
    }

    /**
     * Runs at highest priority so ownership is decided before other listeners see the hit, in both
     * directions: damage to Drakan and damage from Drakan.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof OsrsNpcEntity boss && isLordDrakan(boss)) {
            Entity attacker = event.getSource().getEntity();
            // Unbound boss: attacker-less damage passes only while the rooftop replay is
            // completing; every other hit is cancelled unless it comes from a replay-eligible
            // player, and a refused player is told why.
            if (!boss.getPersistentData().getBoolean(ENCOUNTER_TAG)) {
                if (attacker == null
                        && LowernielDrakanEncounter.isCompletingRooftopReplay(boss)) {
                    return;
                }
                if (!(attacker instanceof ServerPlayer player)
                        || !canParticipateInRooftopReplay(player)) {
                    event.setCanceled(true);
                    if (attacker instanceof ServerPlayer attackerPlayer) {
                        denyUnboundRooftopAttack(attackerPlayer);
                    }
                }
                return;
            }
            // Bound boss: hits are cancelled during the victory countdown, from non-player
            // sources, and from players other than the session owner, and only those non-owners
            // get the warning.
            if (isTransitioning(boss)
                    || !(attacker instanceof ServerPlayer player)
                    || !canAffectPlayer(boss, player)) {
                event.setCanceled(true);
                if (attacker instanceof ServerPlayer other && !canAffectPlayer(boss, other)) {
                    other.displayClientMessage(Component.literal(
                            "This Drakan encounter belongs to another player.")
                            .withStyle(ChatFormatting.RED), true);
                }
            }
            return;
        }
        // Drakan's own attacks do nothing to players outside its encounter.
        if (event.getEntity() instanceof ServerPlayer victim
                && event.getSource().getEntity() instanceof OsrsNpcEntity attackingBoss
                && isLordDrakan(attackingBoss) && !canAffectPlayer(attackingBoss, victim)) {
            event.setCanceled(true);
        }
    }

    /**
     * Lowest priority lets this see the final damage after other listeners have adjusted it; only
     * bound bosses are affected.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrakanDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity boss)
                || !boss.getPersistentData().getBoolean(ENCOUNTER_TAG)) {
            return;
        }
        if (isTransitioning(boss)) {
            event.setNewDamage(0.0F);
            return;
        }
        // A round tag that maps to no encounter makes the boss take no damage at all.
        BloodMoonRisesQuestPlan.Encounter encounter = encounter(boss);
        if (encounter == null) {
            event.setNewDamage(0.0F);
            return;
        }
        // Example: max 900 and end fraction 0.85 give a threshold of 765; at 780 health a 40 hit
        // would leave 740, so it is cut to 15, leaving exactly 765, and the victory countdown
        // starts.
        float threshold = (float) (boss.getMaxHealth() * encounter.endHealthFraction());
        float damage = Math.max(0.0F, event.getNewDamage());
        // The 0.001 slack makes a hit landing exactly on the threshold also start the transition.
        if (boss.getHealth() - damage <= threshold + 0.001F) {
            float safeDamage = Math.max(0.0F, boss.getHealth() - threshold);
            event.setNewDamage(safeDamage);
            beginVictoryTransition(boss, encounter);
        }
    }

    /**
     * Runs each tick for bound bosses only, enforcing the session, driving the victory countdown
     * and keeping the boss on its owner.
     */
    @SubscribeEvent
    public static void onDrakanTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity boss)
                || !(boss.level() instanceof ServerLevel level)
                || !boss.getPersistentData().getBoolean(ENCOUNTER_TAG)) {
            return;
        }
        BloodMoonRisesQuestPlan.Encounter encounter = encounter(boss);
        ServerPlayer owner = owner(level, boss);
        // A missing round, an offline owner, or a broken session discards the boss; clearActive
        // ignores a null owner.
        if (encounter == null || owner == null || !validSession(owner, boss, encounter)) {
            clearActive(owner, boss);
            boss.discard();
            return;
        }

        int transition = boss.getPersistentData().getInt(VICTORY_TICKS_TAG);
        // During the countdown AI, targeting and vulnerability are forced off every tick; starting
        // from 28, the value reaches 1 after 27 decrements and completes the round on that tick.
        if (transition > 0) {
            boss.setTarget(null);
            boss.setNoAi(true);
            boss.setInvulnerable(true);
            if (transition % 4 == 0) {
                level.sendParticles(ParticleTypes.PORTAL, boss.getX(), boss.getEyeY(), boss.getZ(),
                        24, 0.8, 1.2, 0.8, 0.08);
            }
            if (transition == 1) {
                completeEncounter(owner, boss, encounter);
            } else {
                boss.getPersistentData().putInt(VICTORY_TICKS_TAG, transition - 1);
            }
            return;
        }

        // Catches health that reached the threshold without passing through the damage clamp,
        // using THRESHOLD_EPSILON for float slack.
        if (healthFraction(boss) <= encounter.endHealthFraction() + THRESHOLD_EPSILON) {
            beginVictoryTransition(boss, encounter);
            return;
        }

        boss.setTarget(owner);
        // Round three is skipped because the rooftop boss was not spawned at a manual anchor; the
        // other rounds end when the owner leaves the box, leaving the objective unchanged for a
        // retry.
        if (encounter != BloodMoonRisesQuestPlan.Encounter.ROUND_THREE
                && outsideManualArena(owner, boss, encounter)) {
            owner.sendSystemMessage(Component.literal(
                    "Drakan withdraws because you left the encounter area. Speak with your ally to retry.")
                    .withStyle(ChatFormatting.RED));
            clearActive(owner, boss);
            boss.discard();
        }
    }

    /**
     * Only deaths during a fight objective matter; the objective itself is untouched, which is how
     * progress survives.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()
                || !(event.getEntity() instanceof ServerPlayer player)
                || QuestData.activeQuest(player) != QUEST) {
            return;
        }
        BloodMoonRisesQuestPlan.Encounter encounter = encounterForObjective(
                QuestData.currentObjectiveId(player));
        if (encounter == null) {
            return;
        }
        // Clearing the pointer immediately stops the boss from treating this player as its
        // participant; the owed retry round is recorded for the next entry.
        player.getPersistentData().remove(ACTIVE_ENCOUNTER_TAG);
        player.getPersistentData().putInt(RETRY_SUPPLIES_ROUND_TAG, encounter.roundNumber());
        // Discarding and teleporting are queued on the server executor so they run after the clone
        // event has returned.
        player.server.execute(() -> {
            discardOwnedEncounters(player);
            teleport(player, encounter.preparationPosition(), "Blood Moon preparation camp");
            player.sendSystemMessage(Component.literal(
                    "The Myreque recover you at the preparation camp. Your encounter progress was preserved.")
                    .withStyle(ChatFormatting.GOLD));
        });
    }

    /**
     * Always returns true; during any fight or later-preparation objective Sarius sends the player
     * back to that round's camp, unless an encounter is still active.
     */
    private static boolean interactSarius(ServerPlayer player) {
        String objective = QuestData.currentObjectiveId(player);
        if ("return_sarius_plan".equals(objective)) {
            dialogue(player, "Sarius Guile", "sarius_plan",
                    "Good. The graveyard portal south-east of Ver Sinhaza is open. Cross it, then find Safalaan in the Ruined Village.");
            QuestData.recordCurrent(player, QUEST, objective);
        } else if ("report_blood_moon".equals(objective)) {
            dialogue(player, "Sarius Guile", "sarius_complete",
                    "Three retreats in one night. Drakan is not destroyed, but Vampyrium no longer answers his advance.");
            QuestData.recordCurrent(player, QUEST, objective);
        } else if ("face_drakan_round_one".equals(objective)) {
            recoverTo(player, BloodMoonRisesQuestPlan.Encounter.ROUND_ONE);
        } else if ("prepare_drakan_round_two".equals(objective)
                || "face_drakan_round_two".equals(objective)) {
            recoverTo(player, BloodMoonRisesQuestPlan.Encounter.ROUND_TWO);
        } else if ("prepare_drakan_round_three".equals(objective)
                || "face_drakan_round_three".equals(objective)) {
            recoverTo(player, BloodMoonRisesQuestPlan.Encounter.ROUND_THREE);
        } else {
            say(player, "Sarius Guile", nextStep(objective));
        }
        return true;
    }

    /**
     * Advances only on the questioning objective; otherwise points the player elsewhere.
     */
    private static boolean interactSister(ServerPlayer player) {
        String objective = QuestData.currentObjectiveId(player);
        if ("question_slepe_sisterhood".equals(objective)) {
            dialogue(player, "Sister Cvetko", "cvetko_report",
                    "We saw the same crimson path above Ver Sinhaza. Ivan Strom is watching the Theatre approach.");
            QuestData.recordCurrent(player, QUEST, objective);
        } else {
            say(player, "Sister Cvetko",
                    "Sarius is directing the defence. Follow the next step in your journal.");
        }
        return true;
    }

    /**
     * Handles both the Theatre meeting and the later rally objective; other objectives get the
     * generic next-step hint.
     */
    private static boolean interactIvan(ServerPlayer player) {
        String objective = QuestData.currentObjectiveId(player);
        if ("meet_ivan_strom".equals(objective)) {
            dialogue(player, "Ivan Strom", "ivan_theatre",
                    "The Theatre's eastern approach is bleeding light. Scout the doors, but do not enter the raid.");
            QuestData.recordCurrent(player, QUEST, objective);
        } else if ("rally_myreque".equals(objective)) {
            dialogue(player, "Ivan Strom", "ivan_rally",
                    "Safalaan and Efaritay held. Veliaf is waiting in Castle Drakan's courtyard with the rooftop supplies.");
            QuestData.recordCurrent(player, QUEST, objective);
        } else {
            say(player, "Ivan Strom", nextStep(objective));
        }
        return true;
    }

    /**
     * Preparation gives the round-one pack and advances; the face objective spawns the fight;
     * following Safalaan advances only if the teleport succeeds.
     */
    private static boolean interactSafalaan(ServerPlayer player) {
        String objective = QuestData.currentObjectiveId(player);
        if ("prepare_drakan_round_one".equals(objective)) {
            givePreparationPack(player, BloodMoonRisesQuestPlan.Encounter.ROUND_ONE, false);
            dialogue(player, "Safalaan", "safalaan_prepare_one",
                    "Eat, restore your strength, and speak with me again when you are ready. Drakan retreats at eighty-five percent.");
            QuestData.recordCurrent(player, QUEST, objective);
        } else if ("face_drakan_round_one".equals(objective)) {
            startManualEncounter(player, BloodMoonRisesQuestPlan.Encounter.ROUND_ONE);
        } else if ("follow_safalaan".equals(objective)) {
            if (teleport(player, BloodMoonRisesQuestPlan.Encounter.ROUND_TWO.preparationPosition(),
                    "Vampyrium blood hall")) {
                QuestData.recordCurrent(player, QUEST, objective);
                dialogue(player, "Safalaan", "safalaan_follow",
                        "Efaritay has sealed this chamber. Her cache will prepare you for round two.");
            }
        } else {
            say(player, "Safalaan", nextStep(objective));
        }
        return true;
    }

    /**
     * Mirrors Safalaan for round two; the return to Ver Sinhaza uses a fixed position and advances
     * only on a successful teleport.
     */
    private static boolean interactEfaritay(ServerPlayer player) {
        String objective = QuestData.currentObjectiveId(player);
        if ("prepare_drakan_round_two".equals(objective)) {
            givePreparationPack(player, BloodMoonRisesQuestPlan.Encounter.ROUND_TWO, false);
            dialogue(player, "Efaritay", "efaritay_prepare_two",
                    "This hall will contain the blood magic. Speak again when ready; force Drakan to fifty-eight percent.");
            QuestData.recordCurrent(player, QUEST, objective);
        } else if ("face_drakan_round_two".equals(objective)) {
            startManualEncounter(player, BloodMoonRisesQuestPlan.Encounter.ROUND_TWO);
        } else if ("return_ver_sinhaza".equals(objective)) {
            if (teleport(player, new BloodMoonRisesQuestPlan.OsrsPosition(3653, 3219, 0),
                    "Ver Sinhaza")) {
                QuestData.recordCurrent(player, QUEST, objective);
                dialogue(player, "Efaritay", "efaritay_return",
                        "Tell Ivan the second retreat is won. The Myreque must open the rooftop together.");
            }
        } else {
            say(player, "Efaritay", nextStep(objective));
        }
        return true;
    }

    /**
     * Round three is not spawned here: the player is sent to the Lowerniel raid destination and
     * the boss there is bound by the player tick handler; retry supplies follow only a successful
     * teleport.
     */
    private static boolean interactVeliaf(ServerPlayer player) {
        String objective = QuestData.currentObjectiveId(player);
        if ("prepare_drakan_round_three".equals(objective)) {
            givePreparationPack(player, BloodMoonRisesQuestPlan.Encounter.ROUND_THREE, false);
            dialogue(player, "Veliaf Hurtz", "veliaf_prepare_three",
                    "The rooftop is a safe-death encounter, but Drakan's final dance is not forgiving. Speak again when ready.");
            QuestData.recordCurrent(player, QUEST, objective);
        } else if ("face_drakan_round_three".equals(objective)) {
            if (hasActiveEncounter(player)) {
                say(player, "Veliaf Hurtz", "Your rooftop encounter is already active.");
                return true;
            }
            if (RaidDestination.LOWERNIEL_DRAKAN.teleport(player)) {
                giveRetrySuppliesIfPending(player,
                        BloodMoonRisesQuestPlan.Encounter.ROUND_THREE);
            }
        } else {
            say(player, "Veliaf Hurtz", nextStep(objective));
        }
        return true;
    }

    /**
     * Spawns and binds a manual round boss; nothing happens unless this round's objective is
     * current and no encounter is live.
     */
    private static void startManualEncounter(ServerPlayer player,
            BloodMoonRisesQuestPlan.Encounter encounter) {
        if (!QuestData.isCurrentObjective(player, QUEST, encounter.objectiveId())) {
            return;
        }
        if (hasActiveEncounter(player)) {
            player.sendSystemMessage(Component.literal("Your Drakan encounter is already active.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        BloodMoonRisesQuestPlan.OsrsPosition anchor = encounter.bossPosition();
        // The player is placed three tiles off the boss anchor along the OSRS y axis, on the same
        // plane, so they do not spawn on the boss.
        BloodMoonRisesQuestPlan.OsrsPosition entry =
                new BloodMoonRisesQuestPlan.OsrsPosition(anchor.x(), anchor.y() - 3, anchor.plane());
        // A failed teleport stops here, before any boss exists.
        if (!teleport(player, entry, "Lord Drakan round " + encounter.roundNumber())) {
            return;
        }

        ServerLevel level = player.serverLevel();
        BlockPos position = OsrsMapTraversal.prepareNpcSpawn(level, anchor.x(), anchor.y(),
                anchor.plane());
        OsrsNpcEntity boss = OsrsGeneratedContent.LOWERNIEL_DRAKAN.get().create(level);
        if (boss == null) {
            player.sendSystemMessage(Component.literal("Drakan cannot enter this arena right now.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        boss.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, 180.0F, 0.0F);
        // Spawn finalisation runs before the attribute overrides so its setup cannot undo them.
        boss.finalizeSpawn(level, level.getCurrentDifficultyAt(position), MobSpawnType.EVENT, null);
        AttributeInstance maximum = boss.getAttribute(Attributes.MAX_HEALTH);
        if (maximum != null) {
            maximum.setBaseValue(MANUAL_MAX_HEALTH);
        }
        AttributeInstance attack = boss.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // Attack rises by 2 per round: 14, 16 and 18 for rounds one to three.
            attack.setBaseValue(12.0D + encounter.roundNumber() * 2.0D);
        }
        // Health is set after max health is raised, so the fraction applies to 900 rather than the
        // entity's default.
        boss.setHealth((float) (boss.getMaxHealth() * encounter.startHealthFraction()));
        boss.setPersistenceRequired();
        boss.setCanPickUpLoot(false);
        boss.restrictTo(position, 36);
        // Binding happens before the entity is added, so the tags are already present on its first
        // tick; manual=true keeps the health just set.
        configureEncounter(player, boss, encounter, true);
        if (!level.addFreshEntity(boss)) {
            boss.discard();
            player.sendSystemMessage(Component.literal("The blood portal fails to stabilize. Try again.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Owed retry supplies are handed out only once the boss is actually in the world.
        giveRetrySuppliesIfPending(player, encounter);
        level.playSound(null, position, SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 0.45F, 0.65F);
        player.sendSystemMessage(Component.literal("Lord Drakan enters round "
                        + encounter.roundNumber() + " at "
                        + percent(encounter.startHealthFraction()) + " health. Force him to "
                        + percent(encounter.endHealthFraction()) + ".")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        dialogue(player, "Lord Drakan", introCue(encounter), introLine(encounter));
    }

    /**
     * Writes the boss-side tags and the player's active pointer, with the boss's own UUID as the
     * session id that canParticipate checks.
     */
    private static void configureEncounter(ServerPlayer player, OsrsNpcEntity boss,
            BloodMoonRisesQuestPlan.Encounter encounter, boolean manual) {
        CompoundTag data = boss.getPersistentData();
        data.putBoolean(ENCOUNTER_TAG, true);
        data.putUUID(OWNER_TAG, player.getUUID());
        data.putUUID(SESSION_TAG, boss.getUUID());
        data.putInt(ROUND_TAG, encounter.roundNumber());
        // Removing the countdown and respawn data, and re-enabling AI and damage below, undoes
        // anything a previous transition or spawner left on this entity.
        data.remove(VICTORY_TICKS_TAG);
        clearRespawn(data);
        player.getPersistentData().putUUID(ACTIVE_ENCOUNTER_TAG, boss.getUUID());
        boss.setCustomName(Component.literal("Lord Drakan - Round " + encounter.roundNumber()));
        boss.setCustomNameVisible(true);
        boss.setInvulnerable(false);
        boss.setNoAi(false);
        boss.setTarget(player);
        if (!manual) {
            boss.setHealth((float) (boss.getMaxHealth() * encounter.startHealthFraction()));
        }
    }

    /**
     * Idempotent: both the damage clamp and the tick check call it, and only the first call starts
     * the countdown.
     */
    private static void beginVictoryTransition(OsrsNpcEntity boss,
            BloodMoonRisesQuestPlan.Encounter encounter) {
        CompoundTag data = boss.getPersistentData();
        if (data.getInt(VICTORY_TICKS_TAG) > 0) {
            return;
        }
        data.putInt(VICTORY_TICKS_TAG, VICTORY_TRANSITION_TICKS);
        clearRespawn(data);
        boss.setTarget(null);
        boss.getNavigation().stop();
        boss.setDeltaMovement(0.0D, 0.0D, 0.0D);
        boss.setNoAi(true);
        boss.setInvulnerable(true);
        boss.triggerBossAnimation("phase_out", VICTORY_TRANSITION_TICKS);
        if (boss.level() instanceof ServerLevel level) {
            // Pitch rises with the round: 0.73, 0.81 and 0.89.
            level.playSound(null, boss.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.HOSTILE, 1.0F, 0.65F + encounter.roundNumber() * 0.08F);
        }
    }

    /**
     * Progress is recorded only if the round's objective is still current, so a rooftop replay
     * after completion advances nothing.
     */
    private static void completeEncounter(ServerPlayer owner, OsrsNpcEntity boss,
            BloodMoonRisesQuestPlan.Encounter encounter) {
        boolean questRound = QuestData.isCurrentObjective(owner, QUEST, encounter.objectiveId());
        if (questRound) {
            QuestData.recordCurrent(owner, QUEST, encounter.objectiveId());
        }
        // Heals 20% of max health with a floor of 2, e.g. 4 for a 20-health player.
        owner.heal(Math.max(2.0F, owner.getMaxHealth() * 0.20F));
        clearActive(owner, boss);
        boss.discard();
        dialogue(owner, "Lord Drakan", retreatCue(encounter), retreatLine(encounter));
        // Round three's wording depends on whether this was the quest round or a replay.
        String next = switch (encounter) {
            case ROUND_ONE -> "Round one complete. Speak with Safalaan to follow Drakan deeper into Vampyrium.";
            case ROUND_TWO -> "Round two complete. Speak with Efaritay to return to Ver Sinhaza.";
            case ROUND_THREE -> questRound
                    ? "Round three complete. Sneak-use the Worldweaver's Orb to withdraw to Veliaf's courtyard camp."
                    : "Rooftop round complete. Sneak-use the Worldweaver's Orb when you are ready to leave.";
        };
        owner.sendSystemMessage(Component.literal(next)
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        owner.serverLevel().sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                owner.getX(), owner.getY() + 1.0, owner.getZ(), 36, 0.8, 0.8, 0.8, 0.05);
    }

    /**
     * The owner must be alive, in the boss's level, and still pointing at this boss.
     */
    private static boolean validSession(ServerPlayer owner, OsrsNpcEntity boss,
            BloodMoonRisesQuestPlan.Encounter encounter) {
        if (!owner.isAlive() || owner.serverLevel() != boss.level()) {
            return false;
        }
        CompoundTag ownerData = owner.getPersistentData();
        if (!ownerData.hasUUID(ACTIVE_ENCOUNTER_TAG)
                || !ownerData.getUUID(ACTIVE_ENCOUNTER_TAG).equals(boss.getUUID())) {
            return false;
        }
        // Round three also stays valid after the quest is completed, but only while the owner's
        // selected raid destination is Lowerniel Drakan; other rounds need their objective to be
        // current.
        if (encounter == BloodMoonRisesQuestPlan.Encounter.ROUND_THREE) {
            return (QuestData.isCurrentObjective(owner, QUEST, encounter.objectiveId())
                    || QuestData.isCompleted(owner, QUEST))
                    && RaidDimension.selectedDestination(owner)
                    .filter(destination -> destination == RaidDestination.LOWERNIEL_DRAKAN)
                    .isPresent();
        }
        return QuestData.isCurrentObjective(owner, QUEST, encounter.objectiveId());
    }

    /**
     * A missing round tag reads as 0; the result is null when no encounter has the stored number.
     */
    private static BloodMoonRisesQuestPlan.Encounter encounter(OsrsNpcEntity boss) {
        int round = boss.getPersistentData().getInt(ROUND_TAG);
        for (BloodMoonRisesQuestPlan.Encounter encounter :
                BloodMoonRisesQuestPlan.Encounter.values()) {
            if (encounter.roundNumber() == round) {
                return encounter;
            }
        }
        return null;
    }

    /**
     * Null when the objective is not a fight objective, which makes the death handler ignore the
     * death.
     */
    private static BloodMoonRisesQuestPlan.Encounter encounterForObjective(String objective) {
        for (BloodMoonRisesQuestPlan.Encounter encounter :
                BloodMoonRisesQuestPlan.Encounter.values()) {
            if (encounter.objectiveId().equals(objective)) {
                return encounter;
            }
        }
        return null;
    }

    /**
     * Returns null both for an unbound boss and for an owner who is not online.
     */
    private static ServerPlayer owner(ServerLevel level, OsrsNpcEntity boss) {
        CompoundTag data = boss.getPersistentData();
        if (!data.hasUUID(OWNER_TAG)) {
            return null;
        }
        return level.getServer().getPlayerList().getPlayer(data.getUUID(OWNER_TAG));
    }

    /**
     * Looks for the pointed-to boss in every level; a pointer to a dead, unbound or foreign boss
     * is removed as a side effect before returning false.
     */
    private static boolean hasActiveEncounter(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.hasUUID(ACTIVE_ENCOUNTER_TAG)) {
            return false;
        }
        UUID id = data.getUUID(ACTIVE_ENCOUNTER_TAG);
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof OsrsNpcEntity boss
                    && boss.isAlive() && boss.getPersistentData().getBoolean(ENCOUNTER_TAG)
                    && canAffectPlayer(boss, player)) {
                return true;
            }
        }
        data.remove(ACTIVE_ENCOUNTER_TAG);
        return false;
    }

    /**
     * Collects matches per level first and discards afterwards, so the level's entity collection
     * is not changed while it is being iterated.
     */
    private static void discardOwnedEncounters(ServerPlayer player) {
        for (ServerLevel level : player.getServer().getAllLevels()) {
            List<Entity> owned = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof OsrsNpcEntity boss
                        && boss.getPersistentData().getBoolean(ENCOUNTER_TAG)
                        && boss.getPersistentData().hasUUID(OWNER_TAG)
                        && boss.getPersistentData().getUUID(OWNER_TAG).equals(player.getUUID())) {
                    owned.add(boss);
                }
            }
            owned.forEach(Entity::discard);
        }
    }

    /**
     * Removes the pointer only when it names this boss, so a newer encounter's pointer is left in
     * place.
     */
    private static void clearActive(ServerPlayer owner, OsrsNpcEntity boss) {
        if (owner == null) {
            return;
        }
        CompoundTag data = owner.getPersistentData();
        if (data.hasUUID(ACTIVE_ENCOUNTER_TAG)
                && data.getUUID(ACTIVE_ENCOUNTER_TAG).equals(boss.getUUID())) {
            data.remove(ACTIVE_ENCOUNTER_TAG);
        }
    }

    /**
     * Called when binding and when the countdown starts, so a bound boss carries the slayer
     * respawn flag as false and none of its related keys.
     */
    private static void clearRespawn(CompoundTag data) {
        data.putBoolean("anotherscapeSlayerRespawn", false);
        data.remove("anotherscapeSlayerRespawnType");
        data.remove("anotherscapeSlayerRespawnX");
        data.remove("anotherscapeSlayerRespawnY");
        data.remove("anotherscapeSlayerRespawnZ");
        data.remove("anotherscapeSlayerRespawnYaw");
        data.remove("anotherscapeRespawnDelayTicks");
        data.remove("anotherscapeRespawnGroup");
        data.remove("anotherscapeRespawnGroupSize");
    }

    /**
     * A first visit gives 5 + 2 per round food (7, 9, 11) plus healing potions, three for round
     * three and two otherwise, and a strength potion from round two on.
     */
    private static void givePreparationPack(ServerPlayer player,
            BloodMoonRisesQuestPlan.Encounter encounter, boolean retry) {
        Item foodItem = switch (encounter) {
            case ROUND_ONE -> OsrsGeneratedContent.SHARK.get();
            case ROUND_TWO -> OsrsGeneratedContent.MANTA_RAY.get();
            case ROUND_THREE -> OsrsGeneratedContent.ANGLERFISH.get();
        };
        // A retry only tops food up to three: carrying one gives two, carrying three or more gives
        // none, and no potions are added.
        int food = retry
                ? Math.max(0, 3 - player.getInventory().countItem(foodItem))
                : 5 + encounter.roundNumber() * 2;
        if (food > 0) {
            giveOrDrop(player, new ItemStack(foodItem, food));
        }
        if (!retry) {
            giveOrDrop(player, potion(Potions.STRONG_HEALING,
                    encounter == BloodMoonRisesQuestPlan.Encounter.ROUND_THREE ? 3 : 2));
            if (encounter != BloodMoonRisesQuestPlan.Encounter.ROUND_ONE) {
                giveOrDrop(player, potion(Potions.STRONG_STRENGTH, 1));
            }
        }
        // Nested ternary: retry with food, retry without food, then the first-visit summary.
        player.sendSystemMessage(Component.literal(retry
                ? food > 0
                ? "The preparation cache supplies " + food + " emergency food."
                : "You already carry enough emergency food for this retry."
                : "Preparation cache: " + food + " food and combat potions added to your inventory.")
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Acts only when the owed round matches this one, and removes the tag before giving so the
     * pack is handed out once.
     */
    private static void giveRetrySuppliesIfPending(ServerPlayer player,
            BloodMoonRisesQuestPlan.Encounter encounter) {
        CompoundTag data = player.getPersistentData();
        if (data.getInt(RETRY_SUPPLIES_ROUND_TAG) != encounter.roundNumber()) {
            return;
        }
        data.remove(RETRY_SUPPLIES_ROUND_TAG);
        givePreparationPack(player, encounter, true);
    }

    /**
     * Builds a plain potion stack carrying the given potion through the potion-contents component.
     */
    private static ItemStack potion(Holder<Potion> potion, int count) {
        ItemStack stack = new ItemStack(Items.POTION, count);
        stack.set(DataComponents.POTION_CONTENTS, PotionContents.EMPTY.withPotion(potion));
        return stack;
    }

    /**
     * Falls back to dropping the stack at the player when the inventory add reports failure.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Sends the player to the round's preparation camp unless an encounter is still live.
     */
    private static void recoverTo(ServerPlayer player,
            BloodMoonRisesQuestPlan.Encounter encounter) {
        if (hasActiveEncounter(player)) {
            player.sendSystemMessage(Component.literal("Your existing encounter is still active.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        teleport(player, encounter.preparationPosition(), "Blood Moon preparation camp");
    }

    /**
     * All quest teleports go through the OSRS coordinate traversal with the same route label.
     */
    private static boolean teleport(ServerPlayer player,
            BloodMoonRisesQuestPlan.OsrsPosition position, String label) {
        return OsrsMapTraversal.teleportToCoordinate(player, position.x(), position.y(),
                position.plane(), label, "Myreque blood portal");
    }

    /**
     * The message is sent only when recordCurrent returns true.
     */
    private static void advanceAtLocation(ServerPlayer player, String objective, String message) {
        if (QuestData.recordCurrent(player, QUEST, objective)) {
            player.sendSystemMessage(Component.literal(message)
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    /**
     * Converts the player's block position to OSRS tiles and tests squared distance; longs keep
     * the squares from overflowing. Example: radius 7 with offsets 4 and 5 gives 41, within 49.
     */
    private static boolean nearOsrs(ServerPlayer player, int osrsX, int osrsY, int radiusTiles) {
        if (!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }
        int playerX = OsrsMapData.osrsX(player.blockPosition().getX());
        int playerY = OsrsMapData.osrsY(player.blockPosition().getZ());
        long dx = (long) playerX - osrsX;
        long dy = (long) playerY - osrsY;
        return dx * dx + dy * dy <= (long) radiusTiles * radiusTiles;
    }

    /**
     * A non-positive max health reads as full health, so such a boss never reaches a threshold.
     */
    private static double healthFraction(OsrsNpcEntity boss) {
        return boss.getMaxHealth() <= 0.0F ? 1.0D : boss.getHealth() / boss.getMaxHealth();
    }

    /**
     * The box is centred on the anchor tile's Minecraft block centre, not on the boss's current
     * position.
     */
    private static boolean outsideManualArena(ServerPlayer owner, OsrsNpcEntity boss,
            BloodMoonRisesQuestPlan.Encounter encounter) {
        BloodMoonRisesQuestPlan.OsrsPosition centre = encounter.bossPosition();
        double centreX = OsrsMapData.minecraftCenterX(centre.x());
        double centreZ = OsrsMapData.minecraftCenterZ(centre.y());
        return Math.abs(owner.getX() - centreX) > MANUAL_ARENA_HALF_X
                || Math.abs(owner.getZ() - centreZ) > MANUAL_ARENA_HALF_Z
                || Math.abs(owner.getY() - boss.getY()) > MANUAL_ARENA_VERTICAL_LIMIT;
    }

    /**
     * Lord Drakan is recognised by entity type alone, whether bound or not.
     */
    private static boolean isLordDrakan(OsrsNpcEntity boss) {
        return boss.getType() == OsrsGeneratedContent.LOWERNIEL_DRAKAN.get();
    }

    /**
     * Completed players are pointed to the solo entrance; others are told the boss is still
     * locked.
     */
    private static void denyUnboundRooftopAttack(ServerPlayer player) {
        String message = QuestData.isCompleted(player, QUEST)
                ? "Enter Lord Drakan's solo encounter through the Worldweaver's Orb."
                : "Lord Drakan is protected until The Blood Moon Rises unlocks this encounter.";
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
    }

    /**
     * Rounds to whole percent with a fixed locale, e.g. 0.85 becomes "85%".
     */
    private static String percent(double fraction) {
        return String.format(Locale.ROOT, "%.0f%%", fraction * 100.0D);
    }

    /**
     * Each round has fixed cue ids and lines for its intro and retreat.
     */
    private static String introCue(BloodMoonRisesQuestPlan.Encounter encounter) {
        return switch (encounter) {
            case ROUND_ONE -> "drakan_round_one_intro";
            case ROUND_TWO -> "drakan_round_two_intro";
            case ROUND_THREE -> "drakan_round_three_intro";
        };
    }

    private static String retreatCue(BloodMoonRisesQuestPlan.Encounter encounter) {
        return switch (encounter) {
            case ROUND_ONE -> "drakan_round_one_retreat";
            case ROUND_TWO -> "drakan_round_two_retreat";
            case ROUND_THREE -> "drakan_round_three_retreat";
        };
    }

    private static String introLine(BloodMoonRisesQuestPlan.Encounter encounter) {
        return switch (encounter) {
            case ROUND_ONE -> "So the Myreque send one mortal through the blood moon. Come, then. Show me why Slepe still resists.";
            case ROUND_TWO -> "You followed me into my own halls. This time, the blood itself will answer.";
            case ROUND_THREE -> "All your little rebels gathered beneath my sky. I will end their hope with you.";
        };
    }

    private static String retreatLine(BloodMoonRisesQuestPlan.Encounter encounter) {
        return switch (encounter) {
            case ROUND_ONE -> "You have drawn the first drop. Enjoy it. Vampyrium has deeper halls.";
            case ROUND_TWO -> "Twice you have inconvenienced me. Climb to the rooftop, and learn what mercy costs.";
            case ROUND_THREE -> "The blood moon closes, but my reign does not. I will remember your name.";
        };
    }

    /**
     * Fallback hint for objectives without a specific dialogue branch; unknown objectives get the
     * generic default.
     */
    private static String nextStep(String objective) {
        return switch (objective) {
            case "question_slepe_sisterhood" -> "Sister Cvetko has the Sisterhood's report.";
            case "meet_ivan_strom", "scout_theatre_approach" ->
                    "Ivan is waiting at Ver Sinhaza, beside the Theatre approach.";
            case "enter_vampyrium" -> "Use the portal at OSRS 3703,3185, south-east of Ver Sinhaza.";
            case "reach_ruined_village" -> "Cross Vampyrium to Safalaan's Ruined Village camp at OSRS 2711,7841.";
            case "reach_castle_drakan" ->
                    "Use the Worldweaver's Orb for Castle Drakan and find Veliaf in the courtyard.";
            default -> "Your journal marks the next part of the assault.";
        };
    }

    /**
     * Either the visible name or the role matching the expected name is enough.
     */
    private static boolean matches(String name, String role, String expected) {
        return expected.equals(name) || expected.equals(role);
    }

    /**
     * Speaker in gold, line in white, as one system message.
     */
    private static void say(ServerPlayer player, String speaker, String line) {
        player.sendSystemMessage(Component.literal(speaker + ": ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(line).withStyle(ChatFormatting.WHITE)));
    }

    /**
     * Sends each line as a separate message through say.
     */
    private static void dialogue(ServerPlayer player, String speaker, String dialogueId,
            String... lines) {
        for (String line : lines) {
            say(player, speaker, line);
        }
    }
}
