package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.NpcCombatTargeting;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Server-side Warden encounter. In the opening room Elidinis' Warden occupies (3794, 5154) and
 * Tumeken's Warden occupies (3822, 5154).
 */
public final class ToaWardenEncounter {

    /**
     * Keys into the boss NPC's persistent data, which holds the encounter's counters, timers and
     * flags and is saved with the entity. Timers stored here drop by one per tick call, and a
     * missing int key reads as 0, so removing a key disarms its timer.
     */
    private static final String ENCOUNTER_PHASE = "anotherscape.warden_phase";
    private static final String RED_CHARGE = "anotherscape.warden_red_charge";
    private static final String YELLOW_CHARGE = "anotherscape.warden_yellow_charge";
    private static final String RED_TOTAL_CHARGE = "anotherscape.warden_red_total_charge";
    private static final String YELLOW_TOTAL_CHARGE = "anotherscape.warden_yellow_total_charge";
    private static final String ENERGY_TICK = "anotherscape.warden_energy_tick";
    private static final String ENERGY_GRACE_TICKS = "anotherscape.warden_energy_grace_ticks";
    private static final String AWAITING_START_HIT = "anotherscape.warden_awaiting_start_hit";
    private static final String RED_ATTACK_INDEX = "anotherscape.warden_red_attack";
    private static final String YELLOW_ATTACK_INDEX = "anotherscape.warden_yellow_attack";
    private static final String RED_PYRAMID_TICKS = "anotherscape.warden_red_pyramid_ticks";
    private static final String YELLOW_PYRAMID_TICKS = "anotherscape.warden_yellow_pyramid_ticks";
    private static final String RED_SHOT_TICKS = "anotherscape.warden_red_shot_ticks";
    private static final String YELLOW_SHOT_TICKS = "anotherscape.warden_yellow_shot_ticks";
    private static final String RED_PYRAMID_VARIANT = "anotherscape.warden_red_pyramid_variant";
    private static final String YELLOW_PYRAMID_VARIANT = "anotherscape.warden_yellow_pyramid_variant";
    private static final String RED_UFO_TARGETS = "anotherscape.warden_red_ufo_targets";
    private static final String YELLOW_UFO_TARGETS = "anotherscape.warden_yellow_ufo_targets";
    private static final String ACTIVE_ATTACK_TICK = "anotherscape.warden_active_attack_tick";
    private static final String ACTIVE_ATTACK_INDEX = "anotherscape.warden_active_attack_index";
    private static final String ACTIVE_WALK_TICKS = "anotherscape.warden_active_walk_ticks";
    private static final String ACTIVE_READY = "anotherscape.warden_active_ready";
    private static final String OBELISK_ATTACK_TICK = "anotherscape.warden_obelisk_attack_tick";
    private static final String OBELISK_WARNING_TICKS = "anotherscape.warden_obelisk_warning_ticks";
    private static final String OBELISK_ATTACK_TYPE = "anotherscape.warden_obelisk_attack_type";
    private static final String OBELISK_TARGET_X = "anotherscape.warden_obelisk_target_x";
    private static final String OBELISK_TARGET_Y = "anotherscape.warden_obelisk_target_y";
    private static final String CORE_EXPOSED = "anotherscape.warden_core_exposed";
    private static final String CORE_ENTITY = "anotherscape.warden_core_entity";
    private static final String CORE_MAX_HEALTH = "anotherscape.warden_core_max_health";
    private static final String CORE_REMAINING_HEALTH = "anotherscape.warden_core_remaining_health";
    private static final String CORE_EXPOSURE_TICKS = "anotherscape.warden_core_exposure_ticks";
    private static final String CORE_EJECTION_TICKS = "anotherscape.warden_core_ejection_ticks";
    private static final String CORE_DOWNS = "anotherscape.warden_core_downs";
    private static final String CORE_OWNER = "anotherscape.warden_core_owner";
    private static final String CORE_DESTROYED = "anotherscape.warden_core_destroyed";
    private static final String SLAM_TICK = "anotherscape.warden_slam_tick";
    private static final String SLAM_WARNING_TICKS = "anotherscape.warden_slam_warning_ticks";
    private static final String SLAM_TYPE = "anotherscape.warden_slam_type";
    private static final String SIPHON_BATCH = "anotherscape.warden_siphon_batch";
    private static final String SIPHON_TICKS = "anotherscape.warden_siphon_ticks";
    private static final String SIPHON_SPAWNED = "anotherscape.warden_siphon_spawned";
    private static final String SIPHON_OWNER = "anotherscape.warden_siphon_owner";
    private static final String PHANTOM_OWNER = "anotherscape.warden_phantom_owner";
    private static final String PHANTOM_KIND = "anotherscape.warden_phantom_kind";
    private static final String PHANTOM_SLOT = "anotherscape.warden_phantom_slot";
    private static final String PHANTOM_X = "anotherscape.warden_phantom_x";
    private static final String PHANTOM_Y = "anotherscape.warden_phantom_y";
    private static final String PHANTOM_ATTACK_TICK = "anotherscape.warden_phantom_attack_tick";
    private static final String PHANTOM_ATTACK_INDEX = "anotherscape.warden_phantom_attack_index";
    private static final String PHANTOM_WARNING_TICKS = "anotherscape.warden_phantom_warning_ticks";
    private static final String PHANTOM_TARGET_X = "anotherscape.warden_phantom_target_x";
    private static final String PHANTOM_TARGET_Y = "anotherscape.warden_phantom_target_y";
    private static final String ENRAGED = "anotherscape.warden_enraged";
    private static final String ENRAGE_INTRO_TICKS = "anotherscape.warden_enrage_intro_ticks";
    private static final String LIGHTNING_TICK = "anotherscape.warden_lightning_tick";
    private static final String LIGHTNING_WARNINGS = "anotherscape.warden_lightning_warnings";
    private static final String FLOOR_TICK = "anotherscape.warden_floor_tick";
    private static final String FLOOR_WARNING_TICKS = "anotherscape.warden_floor_warning_ticks";
    private static final String FLOOR_WARNING_X = "anotherscape.warden_floor_warning_x";
    private static final String FLOOR_WARNING_Y = "anotherscape.warden_floor_warning_y";
    private static final String REMOVED_TILES = "anotherscape.warden_removed_tiles";
    private static final String REMOVED_BLOCKS = "anotherscape.warden_removed_blocks";
    /**
     * Public; spawnFlyingTile sets it as the hidden custom name of each flying-tile display, while
     * this class itself finds those displays by FLYING_TILE_TAG.
     */
    public static final String FLYING_TILE_RENDER_MARKER = "anotherscape:warden_flying_tile";
    /**
     * These keys live on the flying-tile display entities, not on the boss; the age counts up to
     * FLYING_TILE_DURATION in tickFlyingTiles.
     */
    private static final String FLYING_TILE_TAG = "anotherscapeWardenFlyingTile";
    private static final String FLYING_TILE_AGE = "anotherscapeWardenFlyingTileAge";
    /**
     * A value, not a key: it is stored under anotherscapeToaFlowBoss to mark the two Wardens
     * standing on the opening platforms, which manages accepts and configure keeps invulnerable
     * and anchored.
     */
    private static final String OPENING_ACTOR_KIND = "opening_warden_actor";
    private static final String OPENING_ACTOR_SIDE = "anotherscape.warden_opening_actor_side";
    /**
     * Keys on the pyramid UFO block displays. The side and tile stored here let renderUfoTargets
     * lower each display over its own target and let discardUfoDisplays clear one side without
     * touching the other.
     */
    private static final String UFO_DISPLAY_TAG = "anotherscapeWardenPyramidUfo";
    private static final String UFO_DISPLAY_SIDE = "anotherscapeWardenPyramidUfoSide";
    private static final String UFO_DISPLAY_X = "anotherscapeWardenPyramidUfoX";
    private static final String UFO_DISPLAY_Y = "anotherscapeWardenPyramidUfoY";

    /**
     * Final arena columns, inclusive: 3926..3946 gives 21 tiles with centre column 3936, the
     * column the slams are built around.
     */
    public static final int FINAL_MIN_X = 3926;
    public static final int FINAL_MAX_X = 3946;

    /**
     * Values of ENCOUNTER_PHASE. A missing key reads as 0, so an opening Warden with no phase
     * stored counts as phase one.
     */
    private static final int PHASE_ONE = 0;
    private static final int PHASE_TWO = 1;

    static final int PHASE_TWO_DOWN_LIMIT = 1;
    /**
     * Damage floor for the opening Warden in phase two; with a threshold of zero,
     * capDamageAtThreshold lets hits take it all the way down.
     */
    static final float PHASE_TWO_DEATH_THRESHOLD = 0.0F;

    /**
     * Durations are server ticks, 20 per second. The 300-tick grace is the 15-second countdown
     * announced on the starting hit. A side with no blocker gains 20 energy every 20 ticks, so it
     * reaches FULL_CHARGE after five pulses, or 100 ticks.
     */
    private static final int ENERGY_GRACE_DURATION = 300;
    private static final int ENERGY_PULSE_TICKS = 20;
    private static final int ENERGY_PER_PULSE = 20;
    private static final int FULL_CHARGE = 100;
    /**
     * Height in blocks above the floor at which energy skulls fly; energySkullPoint uses it for
     * both ends of each flight.
     */
    private static final double ENERGY_SKULL_HEIGHT = 1.0;
    private static final int PYRAMID_WARNING_TICKS = 36;
    private static final int CHARGED_SHOT_WARNING_TICKS = 30;
    private static final int ACTIVE_ATTACK_COOLDOWN = 48;
    /**
     * 80 ticks, the four-second walk in tickActiveWalkIn.
     */
    static final int ACTIVE_WALK_DURATION = 80;
    private static final int OBELISK_ATTACK_COOLDOWN = 145;
    private static final int OBELISK_WARNING_DURATION = 32;
    private static final int SLAM_COOLDOWN = 76;
    private static final int SLAM_WARNING_DURATION = 28;
    private static final int SLAM_ANIMATION_DURATION = 40;
    private static final int SIPHON_DURATION = 120;
    private static final int PHANTOM_ATTACK_COOLDOWN = 80;
    private static final int PHANTOM_WARNING_DURATION = 28;
    private static final int ENRAGE_INTRO_DURATION = 40;
    private static final int LIGHTNING_SET_COOLDOWN = 24;
    private static final int LIGHTNING_WARNING_DURATION = 24;
    private static final int FLOOR_WARNING_DURATION = 30;
    private static final int FLOOR_ROW_COOLDOWN = 50;
    private static final int FLYING_TILE_DURATION = 20;

    /**
     * Health fractions at which the final Warden releases siphon batches, with SIPHON_BATCH
     * indexing the next one. After all four are used, capTransitionDamage caps at 5% of maximum
     * health and tickFinal enrages there.
     */
    private static final float[] SIPHON_THRESHOLDS = {0.80F, 0.60F, 0.40F, 0.20F};
    /**
     * Tile offsets {dx, dy} from the final arena centre (3936, 5152) where siphons land. A solo
     * player gets the first five and larger parties get all seven; the first entry puts a siphon
     * on tile (3930, 5145).
     */
    private static final int[][] SIPHON_OFFSETS = {
            {-6, -7}, {0, -7}, {6, -7}, {-3, -3}, {3, -3}, {-7, 1}, {7, 1}
    };

    /**
     * Opening arena bounds in tile coordinates. Most checks treat them as exclusive, so only x
     * 3795..3821 and y 5140..5168 count as floor for beams and UFO targets.
     */
    private static final int OPEN_MIN_X = 3794;
    private static final int OPEN_MAX_X = 3822;
    private static final int OPEN_MIN_Y = 5139;
    private static final int OPEN_MAX_Y = 5169;
    /**
     * Tile coordinates of the obelisk and the two Warden platforms. The active fighting spots lie
     * nine tiles in from the centre, at x 3799 and 3817.
     */
    static final int OPEN_CENTER_X = 3808;
    static final int OPEN_CENTER_Y = 5154;
    static final int RED_WARDEN_X = 3794;
    static final int YELLOW_WARDEN_X = 3822;
    static final int OPEN_WARDEN_Y = OPEN_CENTER_Y;
    static final int ACTIVE_RED_WARDEN_X = OPEN_CENTER_X - 9;
    static final int ACTIVE_YELLOW_WARDEN_X = OPEN_CENTER_X + 9;
    static final int ACTIVE_WARDEN_Y = OPEN_CENTER_Y;
    /**
     * Derived final-arena rows: centre y 5152, Warden row 5154, player side 5155 to 5161. Row 5161
     * is kept by isPreservedFloorRow and is the fallback spot when no safe cell is left.
     */
    public static final int FINAL_MIN_Y = 5143;
    public static final int FINAL_MAX_Y = 5161;
    public static final int FINAL_PRESERVED_ROW_Y = FINAL_MAX_Y;
    static final int FINAL_CENTER_X = (FINAL_MIN_X + FINAL_MAX_X) / 2;
    static final int FINAL_CENTER_Y = (FINAL_MIN_Y + FINAL_MAX_Y) / 2;
    static final int FINAL_WARDEN_Y = FINAL_CENTER_Y + 2;
    static final int FINAL_PLAYER_EDGE_Y = FINAL_WARDEN_Y + 1;
    static final int FINAL_MELEE_ROW_Y = FINAL_PLAYER_EDGE_Y - 1;
    /**
     * Manhattan radius in tiles that finalWardenAnchor searches for a floor when the Warden's own
     * tile has none.
     */
    private static final int FINAL_GROUND_SAMPLE_RADIUS = 2;
    /**
     * Yaw 180 faces negative z. Because osrsBounds maps higher tile y to lower z, the final Warden
     * faces its player side.
     */
    static final float FINAL_WARDEN_YAW = 180.0F;

    /**
     * Dust colours as RGB in 0..1 plus a particle size; each Side carries one of the first two.
     */
    private static final DustParticleOptions RED_LIGHT = new DustParticleOptions(new Vector3f(0.95F, 0.05F, 0.03F), 1.45F);
    private static final DustParticleOptions YELLOW_LIGHT = new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.05F), 1.45F);
    private static final DustParticleOptions LIGHTNING_LIGHT = new DustParticleOptions(new Vector3f(1.0F, 0.88F, 0.12F), 1.65F);
    private static final DustParticleOptions WINDMILL_LIGHT = new DustParticleOptions(new Vector3f(1.0F, 0.28F, 0.02F), 1.65F);
    private static final DustParticleOptions CONVERGING_LIGHT = new DustParticleOptions(new Vector3f(0.95F, 0.02F, 0.08F), 1.65F);
    private static final DustParticleOptions SHADOW = new DustParticleOptions(new Vector3f(0.22F, 0.01F, 0.01F), 1.35F);

    private ToaWardenEncounter() {
    }

    /**
     * Claims an NPC only when its raid id is tombs_of_amascut and either its flow-boss kind is one
     * of the three handled kinds or it carries a phantom owner UUID. spawnPhantom writes the raid
     * id too, so phantoms pass the first check.
     */
    public static boolean manages(final OsrsNpcEntity boss) {
        final CompoundTag state = boss.getPersistentData();
        if (!"tombs_of_amascut".equals(state.getString("anotherscapeRaidId"))) return false;
        final String kind = state.getString("anotherscapeToaFlowBoss");
        return "opening_warden".equals(kind)
                || "final_warden".equals(kind)
                || OPENING_ACTOR_KIND.equals(kind)
                || isPhantom(boss);
    }

    /**
     * Brings an NPC's state and position into line with its role; tick calls it every tick, so
     * each branch must be safe to repeat. Phantoms and opening actors are made invulnerable and
     * anchored. The opening Warden is armed when first seen, held as the crystal until the start
     * hit, and given a ready flag in phase two. Any other handled kind is treated as the final
     * Warden, whose timers are seeded once.
     */
    static void configure(final OsrsNpcEntity boss) {
        if (!manages(boss)) return;
        boss.setNoAi(true);
        boss.setPersistenceRequired();
        final CompoundTag state = boss.getPersistentData();
        if (isPhantom(boss)) {
            boss.setInvulnerable(true);
            anchorPhantom(boss);
            return;
        }
        if (OPENING_ACTOR_KIND.equals(state.getString("anotherscapeToaFlowBoss"))) {
            boss.setInvulnerable(true);
            anchorOpeningActor(boss);
            return;
        }
        if ("opening_warden".equals(state.getString("anotherscapeToaFlowBoss"))) {
            // Neither key means the crystal was never armed or started. Once started, ENERGY_TICK
            // stays present, so a reload does not rearm a running fight.
            if (!state.contains(AWAITING_START_HIT) && !state.contains(ENERGY_TICK)) {
                armStartCrystal(boss);
            }
            // While it waits for the start hit, the crystal stays in phase one at the centre and
            // no mechanics are seeded.
            if (!openingMechanicsCanRunFromState(state)) {
                state.putInt(ENCOUNTER_PHASE, PHASE_ONE);
                anchorOpeningObelisk(boss);
                return;
            }
            // Seeds the opening timers when the start flag is gone but the energy timer is
            // missing.
            if (!state.contains(ENERGY_TICK)) startOpeningMechanics(state);
            if (state.getInt(ENCOUNTER_PHASE) == PHASE_ONE) {
                anchorOpeningObelisk(boss);
            } else if (!state.contains(ACTIVE_READY)) {
                final boolean fightStarted = state.getBoolean(CORE_EXPOSED)
                        || state.getInt(CORE_DOWNS) > 0
                        || state.getBoolean(CORE_DESTROYED);
                state.putBoolean(ACTIVE_READY, fightStarted);
                if (!fightStarted) {
                    state.putInt(ACTIVE_WALK_TICKS, 0);
                    boss.setInvulnerable(true);
                }
            }
        } else {
            // A missing SLAM_TICK marks a fresh final Warden: first slam in 30 ticks, first
            // lightning set in 24, first floor row in 65. The lightning and floor timers only run
            // once the Warden is enraged, and enterEnrage resets them.
            if (!state.contains(SLAM_TICK)) {
                state.putInt(SLAM_TICK, 30);
                state.putInt(LIGHTNING_TICK, LIGHTNING_SET_COOLDOWN);
                state.putInt(FLOOR_TICK, FLOOR_ROW_COOLDOWN + 15);
            }
            anchorFinalWarden(boss);
        }
    }

    /**
     * Server-only entry point called each tick. configure runs first so every handler below sees
     * normalised state and an anchored entity; control then splits by role.
     */
    public static void tick(final OsrsNpcEntity boss) {
        if (!manages(boss) || boss.level().isClientSide() || boss.isDeadOrDying()) return;
        configure(boss);
        if (isPhantom(boss)) { tickPhantom(boss); return; }
        final String kind = boss.getPersistentData().getString("anotherscapeToaFlowBoss");
        if (OPENING_ACTOR_KIND.equals(kind)) {
            anchorOpeningActor(boss);
        } else if ("opening_warden".equals(kind)) {
            tickOpening(boss);
        } else {
            tickFinal(boss);
        }
    }

    /**
     * Returns the amount unchanged; capPostRollDamage enforces the phase boundaries after rolls.
     */
    public static float capPhaseDamage(final OsrsNpcEntity boss, final float amount) {
        return amount;
    }

    /** Reclamp after roll modifiers so a single accepted hit can reach exactly one phase boundary. */
    public static float capPostRollDamage(final OsrsNpcEntity boss, final float amount) {
        return capTransitionDamage(boss, amount);
    }

    /**
     * Picks the health floor a hit may not cross. For the phase-one crystal it is 1, so
     * tickOpening sees health at or below 1.01 and moves to phase two instead of the crystal
     * dying. In opening phase two it is 0. The final Warden stops at the next siphon threshold, or
     * 5% once batches run out; it takes nothing while siphons are out or during the enrage intro,
     * and is uncapped afterwards. Example: maximum 1000, batch 0, health 850 and a hit of 100 give
     * threshold 800, so 50 lands.
     */
    private static float capTransitionDamage(final OsrsNpcEntity boss, final float amount) {
        if (!manages(boss)) return amount;
        final CompoundTag state = boss.getPersistentData();
        final float threshold;
        if ("opening_warden".equals(state.getString("anotherscapeToaFlowBoss"))
                && state.getInt(ENCOUNTER_PHASE) == PHASE_ONE) {
            threshold = 1.0F;
        } else if ("opening_warden".equals(state.getString("anotherscapeToaFlowBoss"))
                && state.getInt(ENCOUNTER_PHASE) == PHASE_TWO) {
            threshold = PHASE_TWO_DEATH_THRESHOLD;
        } else if ("final_warden".equals(state.getString("anotherscapeToaFlowBoss"))) {
            if (state.getBoolean(ENRAGED)) {
                return state.getInt(ENRAGE_INTRO_TICKS) > 0 ? 0.0F : amount;
            }
            if (state.contains(SIPHON_TICKS)) return 0.0F;
            final int batch = state.getInt(SIPHON_BATCH);
            threshold = batch >= 0 && batch < SIPHON_THRESHOLDS.length
                    ? boss.getMaxHealth() * SIPHON_THRESHOLDS[batch]
                    : boss.getMaxHealth() * 0.05F;
        } else {
            return amount;
        }
        return capDamageAtThreshold(boss.getHealth(), threshold, amount);
    }

    /**
     * Allows at most health minus threshold, and nothing once health is within 0.01 of the floor,
     * so a capped hit leaves the target exactly on the threshold. Example: health 500, threshold
     * 400, amount 150 returns 100, and a second hit at health 400 returns 0. Zero or negative
     * amounts return 0.
     */
    static float capDamageAtThreshold(final float health, final float threshold, final float amount) {
        if (amount <= 0.0F || health <= threshold + 0.01F) return 0.0F;
        return Math.min(amount, health - threshold);
    }

    /**
     * Decides whether a hit may damage a Warden encounter NPC. Warden cores never take damage and
     * Energy Siphons only take melee hits from players.
     */
    public static boolean canReceiveCoreDamage(final OsrsNpcEntity npc, final DamageSource source) {
        // The start check runs first. While the crystal waits, only an assigned raid player's hit
        // counts: it seeds the timers and makes the crystal vulnerable, then falls through so that
        // same hit returns true and lands. Any other source is refused.
        final CompoundTag state = npc.getPersistentData();
        if ("opening_warden".equals(state.getString("anotherscapeToaFlowBoss"))
                && !openingMechanicsCanRunFromState(state)) {
            // The first hit from an assigned raid player starts the opening mechanics.
            if (!(source.getEntity() instanceof ServerPlayer player)
                    || !RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)) {
                return false;
            }
            startOpeningMechanics(state);
            npc.setInvulnerable(false);
            final ServerLevel level = player.serverLevel();
            announce(level, "The crystal awakens. The 15-second Warden countdown begins!",
                    ChatFormatting.DARK_PURPLE);
            level.playSound(null, npc.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.0F, 1.15F);
        }
        // In phase two the attacker must be an assigned player whose attack RunicEnchantingLogic
        // maps to a combat style, unless the player is in creative. A refused player gets an
        // action-bar message.
        if ("opening_warden".equals(state.getString("anotherscapeToaFlowBoss"))
                && state.getInt(ENCOUNTER_PHASE) == PHASE_TWO) {
            final boolean tumeken = npc.getType() == OsrsGeneratedContent.TUMEKENS_WARDEN.get();
            final RunicEnchantingLogic.CombatStyle required = phaseTwoRequiredStyle(tumeken, 0);
            final RunicEnchantingLogic.CombatStyle actual = RunicEnchantingLogic.combatStyle(
                    source, damageWeapon(source));
            if (!(source.getEntity() instanceof ServerPlayer player)
                    || !RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)
                    || !phaseTwoStyleAccepted(player.isCreative(), actual, required)) {
                if (source.getEntity() instanceof ServerPlayer sender) {
                    sender.displayClientMessage(Component.literal(
                            "Join the active Warden encounter before attacking.")
                            .withStyle(ChatFormatting.RED), true);
                }
                return false;
            }
        }
        // Cores are refused outright, ordinary NPCs accept any hit, and siphons accept only melee.
        final boolean core = npc.getType() == ModEntities.WARDEN_CORE.get();
        final boolean siphon = isEnergySiphon(npc);
        if (core) return false;
        if (!siphon) return true;
        // A hit counts as melee when a player dealt it directly. For arrows and magic projectiles
        // the direct entity is the projectile, so those hits are refused and the player is told
        // why.
        final boolean melee = source.getEntity() instanceof Player && source.getDirectEntity() == source.getEntity();
        if (!melee && source.getEntity() instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("Energy Siphons can only be disabled with melee.")
                    .withStyle(ChatFormatting.RED), true);
        }
        return melee;
    }

    /** Any attack with a recognised combat style is accepted in phase 2; creative players always are. */
    static boolean phaseTwoStyleAccepted(final boolean creative,
            final RunicEnchantingLogic.CombatStyle actual,
            final RunicEnchantingLogic.CombatStyle required) {
        return creative || actual != null;
    }

    /**
     * Tumeken's Warden is paired with ranged and the other with magic; the result depends only on
     * which Warden it is.
     */
    static RunicEnchantingLogic.CombatStyle phaseTwoRequiredStyle(final boolean tumeken,
            final int completedDowns) {
        if (tumeken) {
            return RunicEnchantingLogic.CombatStyle.RANGED;
        }
        return RunicEnchantingLogic.CombatStyle.MAGIC;
    }

    /** The phase-2 Warden uses no protection prayer. */
    static String phaseTwoProtectionPrayer(final boolean tumeken, final int completedDowns) {
        return "";
    }

    /**
     * Clamped to at least 1 so a zero or negative maximum never sets health to a lethal 0.
     */
    static float phaseTwoRechargeHealth(final float maximumHealth) {
        return Math.max(1.0F, maximumHealth);
    }

    /**
     * Refills the Warden to its maximum and clears its protection prayer. transitionToActiveWarden
     * calls it after setting the new maximum, so the refill uses the phase-two value.
     */
    private static void applyPhaseTwoStance(final OsrsNpcEntity boss) {
        final boolean tumeken = boss.getType() == OsrsGeneratedContent.TUMEKENS_WARDEN.get();
        boss.setHealth(phaseTwoRechargeHealth(boss.getMaxHealth()));
        boss.setActiveProtectionPrayer(phaseTwoProtectionPrayer(tumeken, 0));
    }

    /**
     * True when yellow gathered more total energy; a tie falls to the supplied flag, which
     * transitionToActiveWarden draws at random. Example: red 200, yellow 180 gives false, and 200
     * each depends on the flag.
     */
    static boolean yellowWardenPowersUp(final int redCharge, final int yellowCharge,
            final boolean yellowWinsTie) {
        return yellowCharge == redCharge ? yellowWinsTie : yellowCharge > redCharge;
    }

    /**
     * Magic maps to the red texture; ranged, melee and a null style all get orange.
     */
    static String phaseTwoProjectileTexture(final RunicEnchantingLogic.CombatStyle style) {
        return style == RunicEnchantingLogic.CombatStyle.MAGIC
                ? "magic_projectile_red"
                : "magic_projectile_orange";
    }

    /**
     * Finds the item behind a hit: the source's weapon, then an arrow's weapon, then the
     * attacker's main hand. It returns ItemStack.EMPTY rather than null, so combatStyle always
     * gets a stack.
     */
    private static ItemStack damageWeapon(final DamageSource source) {
        ItemStack weapon = source.getWeaponItem();
        if ((weapon == null || weapon.isEmpty()) && source.getDirectEntity() instanceof AbstractArrow arrow) {
            weapon = arrow.getWeaponItem();
        }
        if ((weapon == null || weapon.isEmpty()) && source.getEntity() instanceof LivingEntity attacker) {
            weapon = attacker.getMainHandItem();
        }
        return weapon == null ? ItemStack.EMPTY : weapon;
    }

    /**
     * Resets an opening Warden to the waiting crystal. It marks it as waiting, drops every
     * opening-mechanic key, refills health and clears both sides' UFO displays, so no earlier
     * attack carries into the next start.
     */
    private static void armStartCrystal(final OsrsNpcEntity crystal) {
        if (crystal == null) return;
        final CompoundTag state = crystal.getPersistentData();
        if (!"opening_warden".equals(state.getString("anotherscapeToaFlowBoss"))) return;
        state.putBoolean(AWAITING_START_HIT, true);
        state.putInt(ENCOUNTER_PHASE, PHASE_ONE);
        clearOpeningMechanics(state);
        crystal.setNoAi(true);
        crystal.setInvulnerable(false);
        crystal.setHealth(crystal.getMaxHealth());
        anchorOpeningObelisk(crystal);
        if (crystal.level() instanceof ServerLevel level) discardAllUfoDisplays(level);
    }

    /**
     * ToaWardenStartGate decides from the waiting flag; a missing flag reads as false.
     */
    private static boolean openingMechanicsCanRunFromState(final CompoundTag state) {
        return ToaWardenStartGate.mechanicsCanRun(state.getBoolean(AWAITING_START_HIT));
    }

    /**
     * Starting timers: energy pulse 20, grace 300, first Warden attack 48, first obelisk attack
     * 145. Removing the waiting key is what lets openingMechanicsCanRunFromState report true
     * afterwards.
     */
    private static void startOpeningMechanics(final CompoundTag state) {
        state.remove(AWAITING_START_HIT);
        state.putInt(ENCOUNTER_PHASE, PHASE_ONE);
        state.putInt(ENERGY_TICK, ENERGY_PULSE_TICKS);
        state.putInt(ENERGY_GRACE_TICKS, ENERGY_GRACE_DURATION);
        state.putInt(ACTIVE_ATTACK_TICK, ACTIVE_ATTACK_COOLDOWN);
        state.putInt(OBELISK_ATTACK_TICK, OBELISK_ATTACK_COOLDOWN);
    }

    /**
     * Drops the charge totals, attack indexes, countdowns, UFO targets and obelisk attack state;
     * the phase and the waiting flag are left to the caller.
     */
    private static void clearOpeningMechanics(final CompoundTag state) {
        state.remove(ENERGY_TICK);
        state.remove(ENERGY_GRACE_TICKS);
        state.remove(RED_CHARGE);
        state.remove(YELLOW_CHARGE);
        state.remove(RED_TOTAL_CHARGE);
        state.remove(YELLOW_TOTAL_CHARGE);
        state.remove(RED_ATTACK_INDEX);
        state.remove(YELLOW_ATTACK_INDEX);
        state.remove(RED_PYRAMID_TICKS);
        state.remove(YELLOW_PYRAMID_TICKS);
        state.remove(RED_SHOT_TICKS);
        state.remove(YELLOW_SHOT_TICKS);
        state.remove(RED_UFO_TARGETS);
        state.remove(YELLOW_UFO_TARGETS);
        state.remove(ACTIVE_ATTACK_TICK);
        state.remove(OBELISK_ATTACK_TICK);
        state.remove(OBELISK_WARNING_TICKS);
        state.remove(OBELISK_ATTACK_TYPE);
        state.remove(OBELISK_TARGET_X);
        state.remove(OBELISK_TARGET_Y);
    }

    /**
     * Helpers spawned around the Wardens (cores, siphons and phantoms), told apart by owner UUIDs
     * in their persistent data.
     */
    static boolean isAuxiliaryActor(final OsrsNpcEntity npc) {
        return isWardenCore(npc) || isEnergySiphon(npc) || isPhantom(npc);
    }

    /**
     * A core needs both the core entity type and an owner UUID, while siphons and phantoms are
     * recognised by their owner UUID alone.
     */
    private static boolean isWardenCore(final OsrsNpcEntity npc) {
        return npc.getType() == ModEntities.WARDEN_CORE.get()
                && npc.getPersistentData().hasUUID(CORE_OWNER);
    }

    private static boolean isEnergySiphon(final OsrsNpcEntity npc) {
        return npc.getPersistentData().hasUUID(SIPHON_OWNER);
    }

    private static boolean isPhantom(final OsrsNpcEntity npc) {
        return npc.getPersistentData().hasUUID(PHANTOM_OWNER);
    }

    /**
     * Pins the crystal to the centre tile whenever it drifts more than 0.1 blocks (0.01 squared),
     * and zeroes its motion and facing. The hidden name reads Warden Crystal while waiting and
     * Obelisk once started.
     */
    private static void anchorOpeningObelisk(final OsrsNpcEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) return;
        final Vec3 centre = tileCenter(level, 1, OPEN_CENTER_X, OPEN_CENTER_Y);
        if (boss.position().distanceToSqr(centre) > 0.01D) boss.moveTo(centre.x, centre.y, centre.z, 0.0F, 0.0F);
        boss.setDeltaMovement(Vec3.ZERO);
        boss.setYRot(0.0F);
        boss.setYBodyRot(0.0F);
        boss.setYHeadRot(0.0F);
        boss.setInvisible(false);
        boss.setCustomName(Component.literal(openingMechanicsCanRunFromState(boss.getPersistentData())
                ? "Obelisk"
                : "Warden Crystal"));
        boss.setCustomNameVisible(false);
    }

    /**
     * Anything not tagged RED is treated as yellow. Red stands at x 3794 with yaw -90, facing
     * positive x toward the centre; yellow stands at 3822 with yaw 90, facing back the other way.
     */
    private static void anchorOpeningActor(final OsrsNpcEntity actor) {
        if (!(actor.level() instanceof ServerLevel level)) return;
        final Side side = Side.RED.name().equals(actor.getPersistentData().getString(OPENING_ACTOR_SIDE))
                ? Side.RED : Side.YELLOW;
        final int x = side == Side.RED ? RED_WARDEN_X : YELLOW_WARDEN_X;
        final float yaw = side == Side.RED ? -90.0F : 90.0F;
        final Vec3 anchor = groundedTileCenter(level, 1, x, OPEN_WARDEN_Y);
        if (actor.position().distanceToSqr(anchor) > 0.01D) actor.moveTo(anchor.x, anchor.y, anchor.z, yaw, 0.0F);
        actor.setDeltaMovement(Vec3.ZERO);
        actor.setYRot(yaw);
        actor.setYBodyRot(yaw);
        actor.setYHeadRot(yaw);
        actor.setInvisible(false);
        actor.setInvulnerable(true);
        actor.setCustomNameVisible(false);
    }

    /**
     * Called every phase-one tick, so an actor that goes missing is respawned.
     */
    private static void ensureOpeningActors(final ServerLevel level) {
        ensureOpeningActor(level, OsrsGeneratedContent.ELIDINIS_WARDEN.get(), Side.RED);
        ensureOpeningActor(level, OsrsGeneratedContent.TUMEKENS_WARDEN.get(), Side.YELLOW);
    }

    /**
     * Reuses a living actor of this side inside the opening bounds plus two tiles, or else creates
     * one. A new actor is tagged and configured before addFreshEntity, so it enters the world
     * already anchored and invulnerable.
     */
    private static void ensureOpeningActor(final ServerLevel level,
            final EntityType<OsrsNpcEntity> type,
            final Side side) {
        final AABB search = osrsBounds(OPEN_MIN_X - 2, OPEN_MIN_Y - 2, OPEN_MAX_X + 2, OPEN_MAX_Y + 2);
        final OsrsNpcEntity existing = level.getEntitiesOfClass(OsrsNpcEntity.class, search, npc ->
                npc.isAlive()
                        && OPENING_ACTOR_KIND.equals(npc.getPersistentData().getString("anotherscapeToaFlowBoss"))
                        && side.name().equals(npc.getPersistentData().getString(OPENING_ACTOR_SIDE)))
                .stream().findFirst().orElse(null);
        if (existing != null) {
            configure(existing);
            return;
        }

        final OsrsNpcEntity actor = type.create(level);
        if (actor == null) return;
        final int x = side == Side.RED ? RED_WARDEN_X : YELLOW_WARDEN_X;
        final BlockPos location = encounterPosition(level, x, OPEN_WARDEN_Y, 1);
        actor.moveTo(location.getX() + 0.5D, location.getY(), location.getZ() + 0.5D, 0.0F, 0.0F);
        actor.finalizeSpawn(level, level.getCurrentDifficultyAt(location), MobSpawnType.STRUCTURE, null);
        final CompoundTag actorData = actor.getPersistentData();
        actorData.putBoolean("anotherscapeCacheNativeEncounter", true);
        actorData.putString("anotherscapeRaidId", "tombs_of_amascut");
        actorData.putString("anotherscapeToaFlowBoss", OPENING_ACTOR_KIND);
        actorData.putInt("anotherscapeToaFlowPath", -1);
        actorData.putString(OPENING_ACTOR_SIDE, side.name());
        configure(actor);
        level.addFreshEntity(actor);
    }

    /**
     * Removes every opening actor in the box, alive or not. This runs when the fight moves to
     * phase two and from restoreAnyFloor.
     */
    private static void discardOpeningActors(final ServerLevel level) {
        final AABB search = osrsBounds(OPEN_MIN_X - 2, OPEN_MIN_Y - 2, OPEN_MAX_X + 2, OPEN_MAX_Y + 2);
        level.getEntitiesOfClass(OsrsNpcEntity.class, search, npc ->
                OPENING_ACTOR_KIND.equals(npc.getPersistentData().getString("anotherscapeToaFlowBoss")))
                .forEach(Entity::discard);
    }

    /**
     * In phase one the crystal and actors are held in place and nothing else runs until the start
     * hit; then the energy pulses and both sides' pending attacks run. capTransitionDamage holds
     * the crystal at 1 health, so the 1.01 check is what triggers the move to phase two. In phase
     * two the Warden walks in first, and only then do its attacks and the obelisk beams run.
     */
    private static void tickOpening(final OsrsNpcEntity boss) {
        final CompoundTag state = boss.getPersistentData();
        if (state.getInt(ENCOUNTER_PHASE) == PHASE_ONE) {
            anchorOpeningObelisk(boss);
            ensureOpeningActors((ServerLevel) boss.level());
            if (!openingMechanicsCanRunFromState(state)) return;
            if (boss.getHealth() <= 1.01F) {
                transitionToActiveWarden(boss);
                return;
            }
            tickEnergyTroughs(boss);
            tickPyramid(boss, Side.RED);
            tickPyramid(boss, Side.YELLOW);
            tickChargedShot(boss, Side.RED);
            tickChargedShot(boss, Side.YELLOW);
            return;
        }

        if (!state.getBoolean(ACTIVE_READY)) {
            tickActiveWalkIn(boss);
            return;
        }
        anchorActiveWarden(boss);
        clearLegacyPhaseTwoCore(boss);
        tickActiveWarden(boss);
        tickObeliskAttack(boss);
    }

    /**
     * Pins the active Warden to its fighting tile, x 3799 for Elidinis' Warden or 3817 for
     * Tumeken's, facing yaw 0.
     */
    private static void anchorActiveWarden(final OsrsNpcEntity boss) {
        final ServerLevel level = (ServerLevel) boss.level();
        final int x = boss.getType() == OsrsGeneratedContent.TUMEKENS_WARDEN.get()
                ? ACTIVE_YELLOW_WARDEN_X : ACTIVE_RED_WARDEN_X;
        final Vec3 anchor = groundedTileCenter(level, 1, x, ACTIVE_WARDEN_Y);
        if (boss.position().distanceToSqr(anchor) > 0.01D) boss.moveTo(anchor.x, anchor.y, anchor.z, 0.0F, 0.0F);
        boss.setDeltaMovement(Vec3.ZERO);
        boss.setYRot(0.0F);
        boss.setYBodyRot(0.0F);
        boss.setYHeadRot(0.0F);
    }

    /** Walks the Warden from its platform to its fighting position over four seconds. */
    private static void tickActiveWalkIn(final OsrsNpcEntity boss) {
        final ServerLevel level = (ServerLevel) boss.level();
        final CompoundTag state = boss.getPersistentData();
        final int startX = boss.getType() == OsrsGeneratedContent.TUMEKENS_WARDEN.get()
                ? YELLOW_WARDEN_X : RED_WARDEN_X;
        final int destinationX = boss.getType() == OsrsGeneratedContent.TUMEKENS_WARDEN.get()
                ? ACTIVE_YELLOW_WARDEN_X : ACTIVE_RED_WARDEN_X;
        // Progress is stored each tick so a reload resumes the walk. The clamp guards against
        // out-of-range stored values, and the walk animation starts only on the first tick.
        final int elapsed = Mth.clamp(state.getInt(ACTIVE_WALK_TICKS), 0, ACTIVE_WALK_DURATION);
        if (elapsed == 0) boss.triggerBossAnimation("walk", ACTIVE_WALK_DURATION);
        final Vec3 start = groundedTileCenter(level, 1, startX, ACTIVE_WARDEN_Y);
        final Vec3 destination = groundedTileCenter(level, 1, destinationX, ACTIVE_WARDEN_Y);
        // The position uses next rather than elapsed, so the last tick lands exactly on progress
        // 1. Example: next 20 gives progress 0.25 and eased 0.156, while next 40 gives 0.5 either
        // way.
        final int next = Math.min(ACTIVE_WALK_DURATION, elapsed + 1);
        final double progress = (double) next / ACTIVE_WALK_DURATION;
        // Smoothstep easing so the walk starts and stops gently.
        final double eased = progress * progress * (3.0D - 2.0D * progress);
        final Vec3 step = groundedPointAlong(level, 1, start, destination, eased);
        final double dx = destination.x - boss.getX();
        final double dz = destination.z - boss.getZ();
        // Faces the way still to travel: atan2 gives the angle from positive x, and subtracting 90
        // turns it into Minecraft yaw, so moving toward positive x gives -90. Once on the
        // destination it faces 0.
        final float yaw = dx * dx + dz * dz <= 1.0e-6D
                ? 0.0F : (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        // AI, targeting and navigation are stopped so only this code moves the Warden, and it
        // stays invulnerable until it arrives.
        boss.setNoAi(true);
        boss.setInvulnerable(true);
        boss.setTarget(null);
        boss.getNavigation().stop();
        boss.moveTo(step.x, step.y, step.z, yaw, 0.0F);
        boss.setYBodyRot(yaw);
        boss.setYHeadRot(yaw);
        boss.setDeltaMovement(Vec3.ZERO);
        state.putInt(ACTIVE_WALK_TICKS, next);
        if (next < ACTIVE_WALK_DURATION) return;

        // On arrival it snaps exactly to the destination, drops invulnerability and sets
        // ACTIVE_READY, so tickOpening switches to the attack loop from the next tick.
        boss.moveTo(destination.x, destination.y, destination.z, 0.0F, 0.0F);
        boss.setYBodyRot(0.0F);
        boss.setYHeadRot(0.0F);
        boss.setInvulnerable(false);
        state.putBoolean(ACTIVE_READY, true);
        state.remove(ACTIVE_WALK_TICKS);
        announce(level, boss.getName().getString()
                + " steps off its platform and attacks! All combat styles are effective.", ChatFormatting.RED);
        level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    /**
     * Runs the energy cycle. During grace it counts down and puffs particles every 20 ticks; on
     * the last grace tick it sets ENERGY_TICK to 1 so the first pulse fires on the very next tick.
     * After that a pulse comes every 20 ticks.
     */
    private static void tickEnergyTroughs(final OsrsNpcEntity boss) {
        final ServerLevel level = (ServerLevel) boss.level();
        final CompoundTag state = boss.getPersistentData();
        final int grace = state.getInt(ENERGY_GRACE_TICKS);
        if (grace > 0) {
            state.putInt(ENERGY_GRACE_TICKS, grace - 1);
            if (grace % ENERGY_PULSE_TICKS == 0) {
                final Vec3 centre = tileCenter(level, 1, OPEN_CENTER_X, OPEN_CENTER_Y).add(0.0D, 2.2D, 0.0D);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, centre.x, centre.y, centre.z,
                        8, 0.45D, 1.0D, 0.45D, 0.02D);
            }
            if (grace == 1) {
                state.putInt(ENERGY_TICK, 1);
                announce(level, "The obelisk awakens - energy begins flowing!", ChatFormatting.DARK_PURPLE);
                level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.0F, 0.72F);
            }
            return;
        }

        if (level.getGameTime() % 5L == 0L) {
            renderEnergyTrough(level, Side.RED);
            renderEnergyTrough(level, Side.YELLOW);
        }
        final int remaining = state.getInt(ENERGY_TICK) - 1;
        if (remaining > 0) {
            state.putInt(ENERGY_TICK, remaining);
            return;
        }
        state.putInt(ENERGY_TICK, ENERGY_PULSE_TICKS);
        // Absorption runs first because its blocked flags decide where the skulls fly and whether
        // each side gains charge; the skulls themselves deal no damage.
        final List<ServerPlayer> party = players(level, true);
        final boolean redBlocked = absorbTrough(level, boss, party, Side.RED);
        final boolean yellowBlocked = absorbTrough(level, boss, party, Side.YELLOW);
        launchEnergySkulls(level, boss, party, Side.RED, redBlocked);
        launchEnergySkulls(level, boss, party, Side.YELLOW, yellowBlocked);
        chargeSide(level, boss, Side.RED, redBlocked);
        chargeSide(level, boss, Side.YELLOW, yellowBlocked);
    }

    /**
     * Fires three visual skulls per side, on lanes 5151, 5154 and 5157. When the side is blocked,
     * each skull flies to the trough player nearest its lane; otherwise it flies to the Warden's
     * platform on that lane.
     */
    private static void launchEnergySkulls(final ServerLevel level,
            final OsrsNpcEntity boss,
            final List<ServerPlayer> party,
            final Side side,
            final boolean blocked) {
        final Vec3 origin = energySkullPoint(level, OPEN_CENTER_X, OPEN_CENTER_Y);
        for (int lane = -3; lane <= 3; lane += 3) {
            final Vec3 target;
            if (blocked) {
                final int laneY = OPEN_CENTER_Y + lane;
                final ServerPlayer blocker = party.stream()
                        .filter(player -> inTrough(player, side))
                        .min(Comparator.comparingInt(player ->
                                Math.abs(OsrsMapData.osrsY(player.blockPosition().getZ()) - laneY)))
                        .orElse(null);
                if (blocker == null) continue;
                final int blockerX = OsrsMapData.osrsX(blocker.blockPosition().getX());
                final int blockerY = OsrsMapData.osrsY(blocker.blockPosition().getZ());
                final Vec3 flightHeight = energySkullPoint(level, blockerX, blockerY);
                target = new Vec3(blocker.getX(), flightHeight.y, blocker.getZ());
            } else {
                target = energySkullPoint(level, side == Side.RED ? RED_WARDEN_X : YELLOW_WARDEN_X, OPEN_CENTER_Y + lane);
            }
            launchVisualSkull(level, boss, origin, target, "warden_energy_skull", 1.15F);
        }
    }

    private static Vec3 energySkullPoint(final ServerLevel level, final int osrsX, final int osrsY) {
        return tileCenter(level, 1, osrsX, osrsY).add(0.0D, ENERGY_SKULL_HEIGHT, 0.0D);
    }

    /**
     * Each player standing in the side's trough takes 3 magic damage per pulse, and one player is
     * enough to block the whole side.
     */
    private static boolean absorbTrough(final ServerLevel level,
            final OsrsNpcEntity boss,
            final List<ServerPlayer> party,
            final Side side) {
        boolean blocked = false;
        for (final ServerPlayer player : party) {
            if (!inTrough(player, side)) continue;
            blocked = true;
            player.hurt(level.damageSources().magic(), 3.0F);
            level.sendParticles(side.particle, player.getX(), player.getY() + 1.0D, player.getZ(),
                    14, 0.55D, 0.8D, 0.55D, 0.02D);
        }
        return blocked;
    }

    /**
     * Trough tiles are y 5150..5158, with x 3795..3804 for red or 3812..3821 for yellow.
     */
    private static boolean inTrough(final ServerPlayer player, final Side side) {
        final int x = OsrsMapData.osrsX(player.blockPosition().getX());
        final int y = OsrsMapData.osrsY(player.blockPosition().getZ());
        return y >= OPEN_CENTER_Y - 4 && y <= OPEN_CENTER_Y + 4
                && (side == Side.RED ? x >= 3795 && x <= 3804 : x <= 3821 && x >= 3812);
    }

    /**
     * Adds 20 to the side's running total, which later picks the phase-two Warden, and to its
     * charge. At 100 the charge wraps by subtracting 100 and an attack starts, alternating by
     * attack index: even for a pyramid, odd for a charged shot. Example: five clear pulses take
     * the charge through 20, 40, 60 and 80 back to 0 and start attack 0, a pyramid.
     */
    private static void chargeSide(final ServerLevel level,
            final OsrsNpcEntity boss,
            final Side side,
            final boolean blocked) {
        if (blocked) return;
        final CompoundTag state = boss.getPersistentData();
        state.putInt(side.totalChargeTag, state.getInt(side.totalChargeTag) + ENERGY_PER_PULSE);
        final int charge = state.getInt(side.chargeTag) + ENERGY_PER_PULSE;
        if (charge < FULL_CHARGE) {
            state.putInt(side.chargeTag, charge);
            return;
        }

        state.putInt(side.chargeTag, charge - FULL_CHARGE);
        final int attack = state.getInt(side.attackIndexTag);
        state.putInt(side.attackIndexTag, attack + 1);
        if ((attack & 1) == 0) {
            state.putInt(side.pyramidTicksTag, PYRAMID_WARNING_TICKS);
            state.putInt(side.variantTag, state.getInt(side.variantTag) + 1);
            selectUfoTargets(level, state, side);
            warn(level, side.label + " pyramid UFOs form overhead - move away!", side.format);
        } else {
            state.putInt(side.shotTicksTag, CHARGED_SHOT_WARNING_TICKS);
            warn(level, side == Side.RED
                    ? "Elidinis gathers small charged shots - spread out!"
                    : "Tumeken gathers a large charged shot - stand together!", side.format);
        }
        level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE,
                0.9F, side == Side.RED ? 1.25F : 0.80F);
    }

    /**
     * Counts a pyramid down from 36, drawing warnings on even ticks and on the last five. At zero,
     * each player within 3 blocks horizontally of any target tile centre takes 12 magic damage
     * once, however many tiles cover them; the targets and displays are then cleared.
     */
    private static void tickPyramid(final OsrsNpcEntity boss, final Side side) {
        final CompoundTag state = boss.getPersistentData();
        int remaining = state.getInt(side.pyramidTicksTag);
        if (remaining <= 0) return;
        final ServerLevel level = (ServerLevel) boss.level();
        if (remaining % 2 == 0 || remaining <= 5) renderUfoTargets(level, state, side, remaining);
        remaining--;
        state.putInt(side.pyramidTicksTag, remaining);
        if (remaining > 0) return;

        final ListTag targets = state.getList(side.ufoTargetsTag, 10);
        for (final ServerPlayer player : players(level, true)) {
            boolean underneath = false;
            for (int index = 0; index < targets.size(); index++) {
                final CompoundTag target = targets.getCompound(index);
                final Vec3 centre = tileCenter(level, 1, target.getInt("x"), target.getInt("y"));
                final double dx = player.getX() - centre.x;
                final double dz = player.getZ() - centre.z;
                if (dx * dx + dz * dz <= 9.0D) {
                    underneath = true;
                    break;
                }
            }
            if (underneath) player.hurt(level.damageSources().magic(), 12.0F);
        }
        state.remove(side.ufoTargetsTag);
        discardUfoDisplays(level, side);
        level.playSound(null, boss.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE,
                0.85F, side == Side.RED ? 1.30F : 0.75F);
    }

    /** Two UFO tiles per player: one on the player and one randomly offset nearby. */
    private static void selectUfoTargets(final ServerLevel level, final CompoundTag state, final Side side) {
        // Tiles are clamped one tile inside the arena bounds. The second tile is offset by -2..2
        // on each axis, and a zero offset becomes -2 on x for red or +2 for yellow.
        final ListTag targets = new ListTag();
        for (final ServerPlayer player : players(level, true)) {
            final int x = Mth.clamp(OsrsMapData.osrsX(player.blockPosition().getX()), OPEN_MIN_X + 1, OPEN_MAX_X - 1);
            final int y = Mth.clamp(OsrsMapData.osrsY(player.blockPosition().getZ()), OPEN_MIN_Y + 1, OPEN_MAX_Y - 1);
            addUfoTarget(targets, x, y);

            int offsetX = level.getRandom().nextInt(5) - 2;
            int offsetY = level.getRandom().nextInt(5) - 2;
            if (offsetX == 0 && offsetY == 0) offsetX = side == Side.RED ? -2 : 2;
            addUfoTarget(targets,
                    Mth.clamp(x + offsetX, OPEN_MIN_X + 1, OPEN_MAX_X - 1),
                    Mth.clamp(y + offsetY, OPEN_MIN_Y + 1, OPEN_MAX_Y - 1));
        }
        state.put(side.ufoTargetsTag, targets);
        spawnUfoDisplays(level, side, targets);
    }

    private static void addUfoTarget(final ListTag targets, final int x, final int y) {
        final CompoundTag target = new CompoundTag();
        target.putInt("x", x);
        target.putInt("y", y);
        targets.add(target);
    }

    /**
     * Draws a ring at every target and lowers each display. Its height above the floor is 1.95 +
     * remaining/36 × 5.2: 7.15 at remaining 36, which matches the spawn height, and about 2.1 at
     * remaining 1. Each call also turns the displays by 5 degrees.
     */
    private static void renderUfoTargets(final ServerLevel level,
            final CompoundTag state,
            final Side side,
            final int remaining) {
        final ListTag targets = state.getList(side.ufoTargetsTag, 10);
        final double descent = 1.15D + ((double) remaining / PYRAMID_WARNING_TICKS) * 5.2D;
        for (int index = 0; index < targets.size(); index++) {
            final CompoundTag target = targets.getCompound(index);
            final Vec3 floor = tileCenter(level, 1, target.getInt("x"), target.getInt("y"));
            renderUfoWarning(level, side.particle, floor);
        }
        for (final Display.BlockDisplay display : ufoDisplays(level, side)) {
            final CompoundTag data = display.getPersistentData();
            final Vec3 floor = tileCenter(level, 1,
                    data.getInt(UFO_DISPLAY_X), data.getInt(UFO_DISPLAY_Y));
            display.setPos(floor.x, floor.y + descent + 0.80D, floor.z);
            display.setYRot(display.getYRot() + 5.0F);
        }
    }

    /**
     * Sixteen dust points on a 2.65-block ring around the tile centre, plus a spread of smoke
     * across the middle.
     */
    private static void renderUfoWarning(final ServerLevel level,
            final DustParticleOptions particle,
            final Vec3 floor) {
        for (int index = 0; index < 16; index++) {
            final double angle = Math.PI * 2.0D * index / 16.0D;
            level.sendParticles(particle,
                    floor.x + Math.cos(angle) * 2.65D, floor.y + 0.12D, floor.z + Math.sin(angle) * 2.65D,
                    1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
        level.sendParticles(ParticleTypes.SMOKE, floor.x, floor.y + 0.10D, floor.z,
                3, 1.5D, 0.04D, 1.5D, 0.0D);
    }

    /**
     * Replaces this side's displays with one per target. The block, transformation and view
     * settings are written into the display's own NBT and loaded back. Translation -0.5 centres
     * the block on the entity's position, and the scale is 1.9. Each display is tagged with its
     * side and tile.
     */
    private static void spawnUfoDisplays(final ServerLevel level, final Side side, final ListTag targets) {
        discardUfoDisplays(level, side);
        for (int index = 0; index < targets.size(); index++) {
            final CompoundTag target = targets.getCompound(index);
            final Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level);
            if (display == null) continue;
            final CompoundTag entityData = display.saveWithoutId(new CompoundTag());
            entityData.put("block_state", NbtUtils.writeBlockState(Blocks.POLISHED_BLACKSTONE.defaultBlockState()));
            final CompoundTag transformation = new CompoundTag();
            transformation.put("translation", floats(-0.5F, -0.5F, -0.5F));
            transformation.put("left_rotation", floats(0.3535534F, -0.1464466F, 0.3535534F, 0.8535534F));
            transformation.put("scale", floats(1.9F, 1.9F, 1.9F));
            transformation.put("right_rotation", floats(0.0F, 0.0F, 0.0F, 1.0F));
            entityData.put("transformation", transformation);
            entityData.putInt("teleport_duration", 2);
            entityData.putFloat("view_range", 2.0F);
            entityData.putFloat("shadow_radius", 0.0F);
            entityData.putFloat("shadow_strength", 0.0F);
            entityData.putFloat("width", 4.0F);
            entityData.putFloat("height", 4.0F);
            display.load(entityData);
            final Vec3 floor = tileCenter(level, 1, target.getInt("x"), target.getInt("y"));
            display.setPos(floor.x, floor.y + 7.15D, floor.z);
            display.setNoGravity(true);
            display.setInvulnerable(true);
            final CompoundTag marker = display.getPersistentData();
            marker.putBoolean(UFO_DISPLAY_TAG, true);
            marker.putString(UFO_DISPLAY_SIDE, side.name());
            marker.putInt(UFO_DISPLAY_X, target.getInt("x"));
            marker.putInt(UFO_DISPLAY_Y, target.getInt("y"));
            level.addFreshEntity(display);
        }
    }

    /**
     * Searches the opening arena plus three tiles for displays tagged with this side.
     */
    private static List<Display.BlockDisplay> ufoDisplays(final ServerLevel level, final Side side) {
        final AABB search = osrsBounds(OPEN_MIN_X - 3, OPEN_MIN_Y - 3, OPEN_MAX_X + 3, OPEN_MAX_Y + 3);
        return level.getEntitiesOfClass(Display.BlockDisplay.class, search,
                display -> display.getPersistentData().getBoolean(UFO_DISPLAY_TAG)
                        && side.name().equals(display.getPersistentData().getString(UFO_DISPLAY_SIDE)));
    }

    private static void discardUfoDisplays(final ServerLevel level, final Side side) {
        ufoDisplays(level, side).forEach(Entity::discard);
    }

    private static void discardAllUfoDisplays(final ServerLevel level) {
        discardUfoDisplays(level, Side.RED);
        discardUfoDisplays(level, Side.YELLOW);
    }

    /**
     * Every 5 ticks, draws lines from five blocks above the side's platform to each player, and
     * resolves after 30 ticks. Each player's stack count includes the player itself and counts
     * players within 4.5 blocks. Red grows with stacking: 8 alone, 16 for two, capped at 24.
     * Yellow is split: 18 alone, 9 for two, 6 for three, never under 5.
     */
    private static void tickChargedShot(final OsrsNpcEntity boss, final Side side) {
        final CompoundTag state = boss.getPersistentData();
        final int remaining = state.getInt(side.shotTicksTag);
        if (remaining <= 0) return;
        final ServerLevel level = (ServerLevel) boss.level();
        if (remaining % 5 == 0) {
            final Vec3 origin = tileCenter(level, 1,
                    side == Side.RED ? RED_WARDEN_X : YELLOW_WARDEN_X, OPEN_CENTER_Y).add(0.0D, 5.0D, 0.0D);
            for (final ServerPlayer player : players(level, true)) {
                particleLine(level, side.particle, origin, player.getBoundingBox().getCenter(), 10);
            }
        }
        final int next = remaining - 1;
        state.putInt(side.shotTicksTag, next);
        if (next > 0) return;

        final List<ServerPlayer> party = players(level, true);
        for (final ServerPlayer player : party) {
            final long stacked = party.stream()
                    .filter(other -> other.distanceToSqr(player) <= 4.5D * 4.5D).count();
            final float damage = side == Side.RED
                    ? Math.min(24.0F, 8.0F * stacked)
                    : Math.max(5.0F, 18.0F / Math.max(1L, stacked));
            player.hurt(level.damageSources().magic(), damage);
        }
        level.playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 0.75F, side == Side.RED ? 1.25F : 0.75F);
    }

    /**
     * Chooses the Warden by total energy gathered. If the crystal's entity type differs, a new
     * entity is created with a copy of its state, and the old one is discarded only after the new
     * one is added. If creating or adding fails nothing changes, and the crystal, still at 1
     * health, tries again next tick.
     */
    private static void transitionToActiveWarden(final OsrsNpcEntity previous) {
        final ServerLevel level = (ServerLevel) previous.level();
        final CompoundTag oldState = previous.getPersistentData();
        final int yellowCharge = oldState.getInt(YELLOW_TOTAL_CHARGE);
        final int redCharge = oldState.getInt(RED_TOTAL_CHARGE);
        final boolean yellow = yellowWardenPowersUp(redCharge, yellowCharge,
                level.getRandom().nextBoolean());
        final EntityType<OsrsNpcEntity> desired = yellow
                ? OsrsGeneratedContent.TUMEKENS_WARDEN.get()
                : OsrsGeneratedContent.ELIDINIS_WARDEN.get();

        OsrsNpcEntity active = previous;
        if (previous.getType() != desired) {
            active = desired.create(level);
            if (active == null) return;
            final BlockPos location = encounterPosition(level, yellow ? YELLOW_WARDEN_X : RED_WARDEN_X, OPEN_WARDEN_Y, 1);
            active.moveTo(location.getX() + 0.5D, location.getY(), location.getZ() + 0.5D, 0.0F, 0.0F);
            active.finalizeSpawn(level, level.getCurrentDifficultyAt(location), MobSpawnType.STRUCTURE, null);
            active.getPersistentData().merge(oldState.copy());
            active.setPersistenceRequired();
            active.setNoAi(true);
            if (!level.addFreshEntity(active)) return;
            previous.discard();
        } else {
            final BlockPos location = encounterPosition(level, yellow ? YELLOW_WARDEN_X : RED_WARDEN_X, OPEN_WARDEN_Y, 1);
            active.moveTo(location.getX() + 0.5D, location.getY(), location.getZ() + 0.5D, 0.0F, 0.0F);
        }

        // Phase two starts with the walk pending; the first Warden attack comes 35 ticks and the
        // first beam 75 ticks after the walk ends. Any pending pyramids and shots are dropped.
        final CompoundTag state = active.getPersistentData();
        state.putInt(ENCOUNTER_PHASE, PHASE_TWO);
        state.putInt(ACTIVE_WALK_TICKS, 0);
        state.putBoolean(ACTIVE_READY, false);
        state.putInt(ACTIVE_ATTACK_TICK, ACTIVE_ATTACK_COOLDOWN - 13);
        state.putInt(OBELISK_ATTACK_TICK, 75);
        state.remove(RED_PYRAMID_TICKS);
        state.remove(YELLOW_PYRAMID_TICKS);
        state.remove(RED_UFO_TARGETS);
        state.remove(YELLOW_UFO_TARGETS);
        state.remove(RED_SHOT_TICKS);
        state.remove(YELLOW_SHOT_TICKS);
        ToaRaidFlow.clearRaidHealthScaling(active);
        clearLegacyPhaseTwoCore(active);
        active.setInvisible(false);
        active.setInvulnerable(true);
        active.setCustomName(null);
        active.setYRot(0.0F);
        active.setYBodyRot(0.0F);
        active.setYHeadRot(0.0F);

        // Phase-two health is 180 plus 35 for each extra player in the opening arena, e.g. 285 for
        // four. The base maximum is set before applyPhaseTwoStance so the refill reaches the new
        // maximum.
        final int partySize = Math.max(1, players(level, true).size());
        final float phaseTwoHealth = 180.0F + (partySize - 1) * 35.0F;
        final AttributeInstance health = active.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(phaseTwoHealth);
        applyPhaseTwoStance(active);
        discardOpeningActors(level);
        discardAllUfoDisplays(level);
        announce(level, (yellow ? "Tumeken's east" : "Elidinis' west")
                + " Warden received more energy and walks down to fight.",
                yellow ? ChatFormatting.YELLOW : ChatFormatting.RED);
        level.playSound(null, active.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE,
                1.1F, yellow ? 0.85F : 1.10F);
    }

    /**
     * Returns the linked core only when the stored UUID resolves to a loaded entity of the core
     * type; otherwise null.
     */
    private static OsrsNpcEntity linkedCore(final ServerLevel level, final CompoundTag state) {
        if (!state.hasUUID(CORE_ENTITY)) return null;
        final Entity entity = level.getEntity(state.getUUID(CORE_ENTITY));
        return entity instanceof OsrsNpcEntity npc && npc.getType() == ModEntities.WARDEN_CORE.get() ? npc : null;
    }

    /** Removes leftover phase-2 core state and its linked core entity, if any. */
    private static void clearLegacyPhaseTwoCore(final OsrsNpcEntity boss) {
        // Returns at once when none of the core keys exist, since this runs every phase-two tick.
        final CompoundTag state = boss.getPersistentData();
        if (!state.contains(CORE_EXPOSED)
                && !state.contains(CORE_ENTITY)
                && !state.contains(CORE_DOWNS)
                && !state.contains(CORE_MAX_HEALTH)
                && !state.contains(CORE_REMAINING_HEALTH)) return;

        // The linked core is discarded before its UUID key is removed, because that UUID is the
        // only way to find it.
        if (boss.level() instanceof ServerLevel level) {
            final OsrsNpcEntity core = linkedCore(level, state);
            if (core != null) core.discard();
        }
        state.remove(CORE_EXPOSED);
        state.remove(CORE_ENTITY);
        state.remove(CORE_MAX_HEALTH);
        state.remove(CORE_REMAINING_HEALTH);
        state.remove(CORE_EXPOSURE_TICKS);
        state.remove(CORE_EJECTION_TICKS);
        state.remove(CORE_DOWNS);
        state.remove(CORE_DESTROYED);
        boss.setInvulnerable(false);
    }

    /**
     * Attacks the nearest opening player every 48 ticks. Every sixth attack (indexes 5, 11, 17 and
     * so on) is a special: a divine projectile while health is above 55%, otherwise a slowing
     * magic shot at the target's current spot. Other attacks alternate ranged on even indexes and
     * magic on odd ones, homing in for 9 damage.
     */
    private static void tickActiveWarden(final OsrsNpcEntity boss) {
        final ServerLevel level = (ServerLevel) boss.level();
        final CompoundTag state = boss.getPersistentData();
        final int remaining = state.getInt(ACTIVE_ATTACK_TICK) - 1;
        if (remaining > 0) {
            state.putInt(ACTIVE_ATTACK_TICK, remaining);
            return;
        }

        // The cooldown resets before the target check, so an empty arena still waits a full cycle.
        state.putInt(ACTIVE_ATTACK_TICK, ACTIVE_ATTACK_COOLDOWN);
        final ServerPlayer target = nearestPlayer(boss, players(level, true));
        if (target == null) return;
        final int attack = state.getInt(ACTIVE_ATTACK_INDEX);
        state.putInt(ACTIVE_ATTACK_INDEX, attack + 1);

        if (attack % 6 == 5) {
            if (boss.getHealth() > boss.getMaxHealth() * 0.55F) {
                launchDivineProjectile(boss, attack / 6);
            } else {
                target.displayClientMessage(Component.literal("Imprisonment targets your last position - move!")
                        .withStyle(ChatFormatting.DARK_PURPLE), true);
                launchProjectile(level, boss, target.getBoundingBox().getCenter(),
                        "magic_projectile_red", 10.0F, RunicEnchantingLogic.CombatStyle.MAGIC,
                        "slowness", 70);
            }
            boss.triggerBossAttackAnimation();
            return;
        }

        final RunicEnchantingLogic.CombatStyle style = (attack & 1) == 0
                ? RunicEnchantingLogic.CombatStyle.RANGED : RunicEnchantingLogic.CombatStyle.MAGIC;
        final String texture = phaseTwoProjectileTexture(style);
        final MagicProjectile projectile = launchProjectile(level, boss, target.getBoundingBox().getCenter(),
                texture, 9.0F, style, "", 0);
        if (projectile != null) projectile.configureHoming(target, 1.0D, 0.14D);
        boss.triggerBossAttackAnimation();
    }

    /** Picks one combat style, clears every player's prayers, warns them and fires a homing projectile at each. */
    private static void launchDivineProjectile(final OsrsNpcEntity boss, final int specialIndex) {
        final ServerLevel level = (ServerLevel) boss.level();
        // The style cycles with the special count: 0 ranged, 1 magic, 2 melee, then repeats;
        // floorMod keeps a negative count in range.
        final RunicEnchantingLogic.CombatStyle chosenStyle = switch (java.lang.Math.floorMod(specialIndex, 3)) {
            case 0 -> RunicEnchantingLogic.CombatStyle.RANGED;
            case 1 -> RunicEnchantingLogic.CombatStyle.MAGIC;
            default -> RunicEnchantingLogic.CombatStyle.MELEE;
        };
        final String label = switch (chosenStyle) {
            case MELEE -> "melee";
            case RANGED -> "ranged";
            case MAGIC -> "magic";
        };
        final String texture = phaseTwoProjectileTexture(chosenStyle);

        for (ServerPlayer player : players(level, true)) {
            // Prayers are switched off before the warning, so players have to turn the named
            // protection back on before the 18-damage projectile lands.
            PrayerData.deactivateAll(player);
            player.displayClientMessage(Component.literal("Divine Projectile: protect from " + label + "!")
                    .withStyle(ChatFormatting.GOLD), true);
            final MagicProjectile projectile = launchProjectile(level, boss,
                    player.getBoundingBox().getCenter(), texture, 18.0F,
                    chosenStyle, "", 0);
            if (projectile != null) {
                projectile.configureHoming(player, 0.82D, 0.11D);
            }
        }
    }

    /**
     * The attack cooldown pauses while a beam warning runs. When the cooldown expires, the attack
     * index is stored already incremented, so renderObeliskWarning and resolveObeliskAttack
     * subtract one to recover the type. Both beam kinds aim at the arena centre.
     */
    private static void tickObeliskAttack(final OsrsNpcEntity boss) {
        final CompoundTag state = boss.getPersistentData();
        final int warning = state.getInt(OBELISK_WARNING_TICKS);
        if (warning > 0) {
            renderObeliskWarning((ServerLevel) boss.level(), state, warning);
            final int next = warning - 1;
            state.putInt(OBELISK_WARNING_TICKS, next);
            if (next == 0) resolveObeliskAttack(boss, state);
            return;
        }

        final int remaining = state.getInt(OBELISK_ATTACK_TICK) - 1;
        if (remaining > 0) {
            state.putInt(OBELISK_ATTACK_TICK, remaining);
            return;
        }

        final ServerLevel level = (ServerLevel) boss.level();
        final int attackIndex = state.getInt(OBELISK_ATTACK_TYPE);
        final int type = phaseTwoObeliskAttackType(attackIndex);
        state.putInt(OBELISK_ATTACK_TYPE, attackIndex + 1);
        final int targetX = OPEN_CENTER_X;
        final int targetY = OPEN_CENTER_Y;
        state.putInt(OBELISK_TARGET_X, targetX);
        state.putInt(OBELISK_TARGET_Y, targetY);
        state.putInt(OBELISK_WARNING_TICKS, OBELISK_WARNING_DURATION);
        state.putInt(OBELISK_ATTACK_TICK, OBELISK_ATTACK_COOLDOWN);
        warn(level, switch (type) {
            case 1 -> "The obelisk begins a windmill beam!";
            default -> "The obelisk's beams converge!";
        }, ChatFormatting.DARK_PURPLE);
    }

    /** Alternates between the windmill (1) and converging (2) beam attacks. */
    static int phaseTwoObeliskAttackType(final int attackIndex) {
        // Example: indexes 0, 1 and 2 give 1, 2 and 1, and floorMod maps -1 to 2.
        return 1 + java.lang.Math.floorMod(attackIndex, 2);
    }

    private static void renderObeliskWarning(final ServerLevel level,
            final CompoundTag state,
            final int remaining) {
        final int type = phaseTwoObeliskAttackType(state.getInt(OBELISK_ATTACK_TYPE) - 1);
        final int targetX = state.getInt(OBELISK_TARGET_X);
        final int targetY = state.getInt(OBELISK_TARGET_Y);
        switch (type) {
            case 1 -> renderWindmillWarning(level, remaining);
            default -> renderConvergingWarning(level, targetX, targetY, remaining);
        }
    }

    /** Four arms sweep a quarter turn around the obelisk over the warning. */
    private static void renderWindmillWarning(final ServerLevel level, final int remaining) {
        // Progress runs from 0 at remaining 32 to 1 at remaining 1, so the arms end at -90
        // degrees, lying along the axes exactly over the cross that obeliskDangerous hits.
        final double progress = (double) (OBELISK_WARNING_DURATION - remaining) / (OBELISK_WARNING_DURATION - 1);
        final double angle = -progress * Math.PI * 0.5D;
        final Vec3 centre = tileCenter(level, 1, OPEN_CENTER_X, OPEN_CENTER_Y);
        level.sendParticles(WINDMILL_LIGHT, centre.x, centre.y + 1.0D, centre.z,
                12, 1.0D, 1.25D, 1.0D, 0.0D);
        for (int arm = 0; arm < 4; arm++) {
            final double armAngle = angle + arm * Math.PI * 0.5D;
            for (int radius = 2; radius <= 14; radius++) {
                final int x = OPEN_CENTER_X + (int) Math.round(Math.cos(armAngle) * radius);
                final int y = OPEN_CENTER_Y + (int) Math.round(Math.sin(armAngle) * radius);
                // Tiles on or outside the arena border are skipped, the same rule obeliskDangerous
                // uses.
                if (x <= OPEN_MIN_X || x >= OPEN_MAX_X || y <= OPEN_MIN_Y || y >= OPEN_MAX_Y) continue;
                final Vec3 floor = tileCenter(level, 1, x, y);
                level.sendParticles(WINDMILL_LIGHT, floor.x, floor.y + 0.16D, floor.z,
                        3, 0.65D, 0.04D, 0.65D, 0.0D);
                if (radius % 3 == 0) {
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, floor.x, floor.y + 0.32D, floor.z,
                            2, 0.50D, 0.08D, 0.50D, 0.02D);
                }
            }
        }
    }

    private static void renderConvergingWarning(final ServerLevel level,
            final int targetX,
            final int targetY,
            final int remaining) {
        // Redraws on even ticks and on each of the last four, sampling every second tile of the
        // cross.
        if (remaining % 2 != 0 && remaining > 4) return;
        for (int x = OPEN_MIN_X + 1; x < OPEN_MAX_X; x += 2) {
            for (int y = OPEN_MIN_Y + 1; y < OPEN_MAX_Y; y += 2) {
                if (!obeliskDangerous(2, x, y, targetX, targetY)) continue;
                final Vec3 floor = tileCenter(level, 1, x, y);
                level.sendParticles(CONVERGING_LIGHT, floor.x, floor.y + 0.14D, floor.z,
                        2, 0.55D, 0.04D, 0.55D, 0.0D);
            }
        }
    }

    /**
     * Deals 14 magic damage to each opening player on a dangerous tile, judged by the block they
     * stand in, then lights every dangerous interior tile.
     */
    private static void resolveObeliskAttack(final OsrsNpcEntity boss, final CompoundTag state) {
        final ServerLevel level = (ServerLevel) boss.level();
        final int type = phaseTwoObeliskAttackType(state.getInt(OBELISK_ATTACK_TYPE) - 1);
        final int targetX = state.getInt(OBELISK_TARGET_X);
        final int targetY = state.getInt(OBELISK_TARGET_Y);
        for (final ServerPlayer player : players(level, true)) {
            final int x = OsrsMapData.osrsX(player.blockPosition().getX());
            final int y = OsrsMapData.osrsY(player.blockPosition().getZ());
            if (obeliskDangerous(type, x, y, targetX, targetY)) player.hurt(level.damageSources().magic(), 14.0F);
        }
        final Vec3 centre = tileCenter(level, 1, OPEN_CENTER_X, OPEN_CENTER_Y);
        final DustParticleOptions impactParticle = switch (type) {
            case 1 -> WINDMILL_LIGHT;
            default -> CONVERGING_LIGHT;
        };
        for (int x = OPEN_MIN_X + 1; x < OPEN_MAX_X; x++) {
            for (int y = OPEN_MIN_Y + 1; y < OPEN_MAX_Y; y++) {
                if (!obeliskDangerous(type, x, y, targetX, targetY)) continue;
                final Vec3 floor = tileCenter(level, 1, x, y);
                level.sendParticles(impactParticle, floor.x, floor.y + 0.30D, floor.z,
                        5, 0.72D, 0.15D, 0.72D, 0.015D);
            }
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, centre.x, centre.y + 0.5D, centre.z,
                52, 4.0D, 0.8D, 4.0D, 0.055D);
        level.playSound(null, BlockPos.containing(centre), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.HOSTILE, 0.9F, 1.0F);
    }

    /**
     * Both beam types hit a cross three tiles wide: type 1 around the stored target, which
     * tickObeliskAttack sets to the centre, and type 2 around the centre itself. Example: (3808,
     * 5160) is hit because it is in the centre column, while (3812, 5160) is safe. Border tiles
     * and unknown types are never dangerous.
     */
    static boolean obeliskDangerous(final int type,
            final int x,
            final int y,
            final int targetX,
            final int targetY) {
        if (x <= OPEN_MIN_X || x >= OPEN_MAX_X || y <= OPEN_MIN_Y || y >= OPEN_MAX_Y) {
            return false;
        }
        return switch (type) {
            case 1 -> Math.abs(x - targetX) <= 1 || Math.abs(y - targetY) <= 1;
            case 2 -> Math.abs(x - OPEN_CENTER_X) <= 1 || Math.abs(y - OPEN_CENTER_Y) <= 1;
            default -> false;
        };
    }

    /**
     * The Warden and players are placed first. While a siphon batch runs, nothing else does;
     * otherwise the next siphon threshold is checked, then the 5% enrage, then slams. Once
     * enraged, a 40-tick intro with dust every fourth tick comes before lightning and floor
     * removal, which take the place of slams.
     */
    private static void tickFinal(final OsrsNpcEntity boss) {
        final ServerLevel level = (ServerLevel) boss.level();
        anchorFinalWarden(boss);
        keepPlayersOnFinalPlatform(boss, level);
        tickFlyingTiles(level);
        final CompoundTag state = boss.getPersistentData();
        if (state.contains(SIPHON_TICKS)) { tickEnergySiphons(boss); return; }
        if (!state.getBoolean(ENRAGED)) {
            if (beginEnergySiphonsIfReady(boss)) return;
            // The 0.01 slack matches capDamageAtThreshold, which leaves health exactly at 5% of
            // maximum after the last batch.
            if (boss.getHealth() <= boss.getMaxHealth() * 0.05F + 0.01F) { enterEnrage(boss, false); return; }
            tickFloorSlam(boss);
            return;
        }
        final int intro = state.getInt(ENRAGE_INTRO_TICKS);
        if (intro > 0) {
            state.putInt(ENRAGE_INTRO_TICKS, intro - 1);
            if (intro % 4 == 0) {
                ((ServerLevel) boss.level()).sendParticles(ParticleTypes.DUST_PLUME,
                        boss.getX(), boss.getY() + 1.0D, boss.getZ(), 18, 2.5D, 0.6D, 2.5D, 0.05D);
            }
            return;
        }
        tickEnrageLightning(boss);
        tickFloorRemoval(boss);
    }

    /**
     * Starts a batch when health is at or below the next threshold plus 0.01. Siphon count and
     * health depend on players in the final arena: one player gets five siphons with 1 health.
     * Larger parties get seven, with 1 health for two or three players, 2 for four or five, 3 for
     * six or seven and 4 for eight or more.
     */
    private static boolean beginEnergySiphonsIfReady(final OsrsNpcEntity boss) {
        final CompoundTag state = boss.getPersistentData();
        final int batch = state.getInt(SIPHON_BATCH);
        if (batch < 0 || batch >= SIPHON_THRESHOLDS.length
                || boss.getHealth() > boss.getMaxHealth() * SIPHON_THRESHOLDS[batch] + 0.01F) return false;

        final ServerLevel level = (ServerLevel) boss.level();
        // Leftover siphons of this Warden are removed first so batches do not overlap.
        discardEnergySiphons(level, boss.getUUID());
        final int partySize = Math.max(1, players(level, false).size());
        final int count = Math.min(SIPHON_OFFSETS.length, partySize == 1 ? 5 : 7);
        final int siphonHealth = partySize >= 8 ? 4 : partySize >= 6 ? 3 : partySize >= 4 ? 2 : 1;
        int spawned = 0;
        for (int index = 0; index < count; index++) {
            final int[] offset = SIPHON_OFFSETS[index];
            final OsrsNpcEntity siphon = ((EntityType<OsrsNpcEntity>) OsrsGeneratedContent.WARDEN_ENERGY_SIPHON.get()).create(level);
            if (siphon == null) continue;
            final int x = FINAL_CENTER_X + offset[0];
            final int y = FINAL_CENTER_Y + offset[1];
            final Vec3 position = tileCenter(level, 1, x, y);
            siphon.moveTo(position.x, position.y, position.z, 0.0F, 0.0F);
            siphon.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(position)), MobSpawnType.EVENT, null);
            final AttributeInstance health = siphon.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) health.setBaseValue(siphonHealth);
            siphon.setHealth(siphonHealth);
            siphon.setNoAi(true);
            siphon.setNoGravity(true);
            siphon.setInvisible(false);
            siphon.setPersistenceRequired();
            siphon.setCustomName(Component.literal("Energy Siphon").withStyle(ChatFormatting.RED));
            siphon.setCustomNameVisible(false);
            siphon.getPersistentData().putString("anotherscapeRaidId", "tombs_of_amascut");
            siphon.getPersistentData().putUUID(SIPHON_OWNER, boss.getUUID());
            if (level.addFreshEntity(siphon)) spawned++;
        }

        // SIPHON_SPAWNED counts only siphons actually added, for the backlash share in
        // tickEnergySiphons. A pending slam warning is dropped, and the second and third batches
        // (60% and 40%) each add a phantom, in slots 0 and 1.
        state.putInt(SIPHON_BATCH, batch + 1);
        state.putInt(SIPHON_TICKS, SIPHON_DURATION);
        state.putInt(SIPHON_SPAWNED, spawned);
        state.remove(SLAM_WARNING_TICKS);
        if (batch == 1 || batch == 2) spawnPhantom(boss, batch - 1);
        boss.setInvulnerable(true);
        boss.triggerBossAttackAnimation();
        announce(level, "Energy Siphons land across the arena - disable the skulls with melee!", ChatFormatting.RED);
        level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.9F, 0.8F);
        return true;
    }

    /**
     * A batch ends when its 120 ticks run out or every siphon is gone. Each surviving siphon adds
     * 4 to a base blast of 8 that hits every final-arena player, and each disabled siphon deals a
     * share of 3% of the Warden's maximum. Example: 7 spawned and 2 alive means players take 16
     * and the Warden takes 3% × 5/7 of its maximum.
     */
    private static void tickEnergySiphons(final OsrsNpcEntity boss) {
        final ServerLevel level = (ServerLevel) boss.level();
        final CompoundTag state = boss.getPersistentData();
        final List<OsrsNpcEntity> siphons = energySiphons(level, boss.getUUID());
        final int remaining = state.getInt(SIPHON_TICKS) - 1;
        state.putInt(SIPHON_TICKS, remaining);
        if (remaining > 0 && !siphons.isEmpty()) {
            if (remaining % 5 == 0) {
                for (final OsrsNpcEntity siphon : siphons) {
                    level.sendParticles(RED_LIGHT, siphon.getX(), siphon.getY() + 0.8D, siphon.getZ(),
                            3, 0.25D, 0.35D, 0.25D, 0.0D);
                }
            }
            return;
        }

        final int alive = siphons.size();
        // Taking the larger value covers a missing SPAWNED key, so disabled never goes negative.
        final int spawned = Math.max(alive, state.getInt(SIPHON_SPAWNED));
        final int disabled = Math.max(0, spawned - alive);
        siphons.forEach(Entity::discard);
        state.remove(SIPHON_TICKS);
        state.remove(SIPHON_SPAWNED);
        // The slam cycle restarts at type 0, the right-side slam, 24 ticks later.
        state.putInt(SLAM_TYPE, 0);
        state.putInt(SLAM_TICK, 24);
        // Invulnerability is lifted before the backlash hurt call below, which an invulnerable
        // entity would ignore.
        boss.setInvulnerable(false);

        if (alive > 0) {
            final float damage = 8.0F + alive * 4.0F;
            for (final ServerPlayer player : players(level, false)) player.hurt(level.damageSources().magic(), damage);
            announce(level, alive + " Energy Siphon" + (alive == 1 ? " detonates" : "s detonate") + " into the party!", ChatFormatting.DARK_RED);
        } else {
            announce(level, "Every Energy Siphon is disabled; the backlash strikes the Warden!", ChatFormatting.GOLD);
        }
        if (disabled > 0) boss.hurt(level.damageSources().generic(), boss.getMaxHealth() * (0.03F * disabled / Math.max(1, spawned)));
        level.playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                1.0F, alive == 0 ? 1.25F : 0.70F);
    }

    /**
     * Finds living siphons of one owner within the final arena plus four tiles.
     */
    private static List<OsrsNpcEntity> energySiphons(final ServerLevel level, final UUID owner) {
        final AABB search = osrsBounds(FINAL_MIN_X - 4, FINAL_MIN_Y - 4, FINAL_MAX_X + 4, FINAL_MAX_Y + 4);
        return level.getEntitiesOfClass(OsrsNpcEntity.class, search, npc ->
                npc.isAlive() && npc.getPersistentData().hasUUID(SIPHON_OWNER)
                        && owner.equals(npc.getPersistentData().getUUID(SIPHON_OWNER)));
    }

    private static void discardEnergySiphons(final ServerLevel level, final UUID owner) {
        energySiphons(level, owner).forEach(Entity::discard);
    }

    /**
     * One phantom per owner and slot; a repeat call returns early. The damaged Tumeken's Warden
     * summons Zebak then Ba-Ba, and any other Warden summons Akkha then Kephri. Slot 0 stands at x
     * 3947 and slot 1 at 3925, both on the Warden's row and facing inward; their first attacks
     * come after 40 and 60 ticks.
     */
    private static void spawnPhantom(final OsrsNpcEntity boss, final int slot) {
        final ServerLevel level = (ServerLevel) boss.level();
        for (final OsrsNpcEntity existing : phantoms(level)) {
            final CompoundTag data = existing.getPersistentData();
            if (data.hasUUID(PHANTOM_OWNER) && boss.getUUID().equals(data.getUUID(PHANTOM_OWNER))
                    && data.getInt(PHANTOM_SLOT) == slot) return;
        }

        final boolean tumeken = boss.getType() == OsrsGeneratedContent.DAMAGED_TUMEKENS_WARDEN.get();
        final EntityType<OsrsNpcEntity> type;
        final String kind;
        final String label;
        if (tumeken && slot == 0) {
            type = OsrsGeneratedContent.WARDEN_ZEBAK_PHANTOM.get();
            kind = "zebak";
            label = "Zebak's Phantom";
        } else if (tumeken) {
            type = OsrsGeneratedContent.WARDEN_BABA_PHANTOM.get();
            kind = "baba";
            label = "Ba-Ba's Phantom";
        } else if (slot == 0) {
            type = OsrsGeneratedContent.WARDEN_AKKHA_PHANTOM.get();
            kind = "akkha";
            label = "Akkha's Phantom";
        } else {
            type = OsrsGeneratedContent.WARDEN_KEPHRI_PHANTOM.get();
            kind = "kephri";
            label = "Kephri's Phantom";
        }

        final OsrsNpcEntity phantom = type.create(level);
        if (phantom == null) return;
        final int x = phantomX(slot);
        final int y = FINAL_WARDEN_Y;
        final Vec3 position = tileCenter(level, 1, x, y);
        phantom.moveTo(position.x, position.y, position.z, slot == 0 ? 90.0F : -90.0F, 0.0F);
        phantom.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(position)), MobSpawnType.EVENT, null);
        phantom.setNoAi(true);
        phantom.setNoGravity(true);
        phantom.setInvisible(false);
        phantom.setInvulnerable(true);
        phantom.setPersistenceRequired();
        phantom.setCustomName(Component.literal(label).withStyle(ChatFormatting.DARK_PURPLE));
        phantom.setCustomNameVisible(false);
        final CompoundTag phantomData = phantom.getPersistentData();
        phantomData.putString("anotherscapeRaidId", "tombs_of_amascut");
        phantomData.putUUID(PHANTOM_OWNER, boss.getUUID());
        phantomData.putString(PHANTOM_KIND, kind);
        phantomData.putInt(PHANTOM_SLOT, slot);
        phantomData.putInt(PHANTOM_X, x);
        phantomData.putInt(PHANTOM_Y, y);
        phantomData.putInt(PHANTOM_ATTACK_TICK, 40 + slot * 20);
        if (!level.addFreshEntity(phantom)) return;
        announce(level, label + " manifests " + (slot == 0 ? "to the east!" : "to the west!"), ChatFormatting.DARK_PURPLE);
    }

    /**
     * Removes itself once its owner is missing, dead or no longer the final boss. Ba-Ba and Kephri
     * mark the target's tile and strike it after 28 ticks, and the cooldown waits out that
     * warning. Akkha switches style every three attacks (0–2 ranged, 3–5 magic), while Zebak
     * alternates every attack. Attacks repeat every 80 ticks, or 60 while the owner is enraged.
     */
    private static void tickPhantom(final OsrsNpcEntity phantom) {
        final ServerLevel level = (ServerLevel) phantom.level();
        final CompoundTag state = phantom.getPersistentData();
        final Entity owner = state.hasUUID(PHANTOM_OWNER) ? level.getEntity(state.getUUID(PHANTOM_OWNER)) : null;
        if (!(owner instanceof OsrsNpcEntity boss) || !boss.isAlive() || !ToaRaidFlow.isFinalBoss(boss)) {
            phantom.discard();
            return;
        }

        phantom.setNoGravity(true);
        phantom.setInvisible(false);
        anchorPhantom(phantom);
        final int warning = state.getInt(PHANTOM_WARNING_TICKS);
        if (warning > 0) {
            final int x = state.getInt(PHANTOM_TARGET_X);
            final int y = state.getInt(PHANTOM_TARGET_Y);
            renderLightningShadow(level, x, y, warning);
            state.putInt(PHANTOM_WARNING_TICKS, warning - 1);
            if (warning == 1) resolvePhantomGroundAttack(phantom, x, y);
            return;
        }

        final int cooldown = state.getInt(PHANTOM_ATTACK_TICK) - 1;
        if (cooldown > 0) { state.putInt(PHANTOM_ATTACK_TICK, cooldown); return; }
        state.putInt(PHANTOM_ATTACK_TICK, boss.getPersistentData().getBoolean(ENRAGED) ? 60 : PHANTOM_ATTACK_COOLDOWN);
        final ServerPlayer target = nearestPlayer(phantom, players(level, false));
        if (target == null) return;
        final String kind = state.getString(PHANTOM_KIND);
        final int attack = state.getInt(PHANTOM_ATTACK_INDEX);
        state.putInt(PHANTOM_ATTACK_INDEX, attack + 1);

        if ("baba".equals(kind) || "kephri".equals(kind)) {
            // Ba-Ba and Kephri mark the target's tile and strike it after a warning.
            state.putInt(PHANTOM_TARGET_X, OsrsMapData.osrsX(target.blockPosition().getX()));
            state.putInt(PHANTOM_TARGET_Y, OsrsMapData.osrsY(target.blockPosition().getZ()));
            state.putInt(PHANTOM_WARNING_TICKS, PHANTOM_WARNING_DURATION);
            return;
        }

        final RunicEnchantingLogic.CombatStyle style;
        if ("akkha".equals(kind)) {
            style = (attack / 3 & 1) == 0 ? RunicEnchantingLogic.CombatStyle.RANGED : RunicEnchantingLogic.CombatStyle.MAGIC;
        } else {
            style = (attack & 1) == 0 ? RunicEnchantingLogic.CombatStyle.RANGED : RunicEnchantingLogic.CombatStyle.MAGIC;
        }
        launchProjectile(level, phantom, target.getBoundingBox().getCenter(),
                style == RunicEnchantingLogic.CombatStyle.MAGIC ? "warden_red_skull" : "warden_normal_skull",
                10.0F, style, "", 0);
    }

    /**
     * Only a player whose block maps to exactly the marked tile is hit: 15 damage for Ba-Ba, 12
     * for Kephri.
     */
    private static void resolvePhantomGroundAttack(final OsrsNpcEntity phantom, final int x, final int y) {
        final ServerLevel level = (ServerLevel) phantom.level();
        final String kind = phantom.getPersistentData().getString(PHANTOM_KIND);
        final Vec3 floor = tileCenter(level, 1, x, y);
        level.sendParticles("baba".equals(kind) ? ParticleTypes.EXPLOSION : ParticleTypes.FLAME,
                floor.x, floor.y + 0.3D, floor.z, 20, 0.70D, 0.20D, 0.70D, 0.03D);
        for (final ServerPlayer player : players(level, false)) {
            final int playerX = OsrsMapData.osrsX(player.blockPosition().getX());
            final int playerY = OsrsMapData.osrsY(player.blockPosition().getZ());
            if (playerX == x && playerY == y) player.hurt(level.damageSources().magic(), "baba".equals(kind) ? 15.0F : 12.0F);
        }
        level.playSound(null, BlockPos.containing(floor), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 0.8F, "baba".equals(kind) ? 0.70F : 1.20F);
    }

    /**
     * Uses the tile stored at spawn, so a phantom returns to its place after a reload; its facing
     * depends on its slot.
     */
    private static void anchorPhantom(final OsrsNpcEntity phantom) {
        if (!(phantom.level() instanceof ServerLevel level)) return;
        final CompoundTag state = phantom.getPersistentData();
        final Vec3 anchor = tileCenter(level, 1,
                state.getInt(PHANTOM_X), state.getInt(PHANTOM_Y));
        if (phantom.position().distanceToSqr(anchor) > 0.01D) {
            phantom.moveTo(anchor.x, anchor.y, anchor.z,
                    state.getInt(PHANTOM_SLOT) == 0 ? 90.0F : -90.0F, 0.0F);
        }
        phantom.setDeltaMovement(Vec3.ZERO);
    }

    static int phantomX(final int slot) {
        return slot == 0 ? FINAL_CENTER_X + 11 : FINAL_CENTER_X - 11;
    }

    /**
     * Searches 22 tiles either side of the centre column and the final rows with margins.
     */
    private static List<OsrsNpcEntity> phantoms(final ServerLevel level) {
        final AABB search = osrsBounds(FINAL_CENTER_X - 22, FINAL_MIN_Y - 6, FINAL_CENTER_X + 22, FINAL_MAX_Y + 8);
        return level.getEntitiesOfClass(OsrsNpcEntity.class, search, ToaWardenEncounter::isPhantom);
    }

    private static void discardPhantoms(final ServerLevel level, final UUID owner) {
        phantoms(level).stream()
                .filter(phantom -> owner.equals(phantom.getPersistentData().getUUID(PHANTOM_OWNER)))
                .forEach(Entity::discard);
    }

    /**
     * Moves the Warden only when it is off by more than 0.1 blocks, but resets motion and facing
     * every tick.
     */
    private static void anchorFinalWarden(final OsrsNpcEntity boss) {
        final ServerLevel level = (ServerLevel) boss.level();
        final Vec3 anchor = finalWardenAnchor(boss, level);
        if (boss.position().distanceToSqr(anchor) > 0.01D) {
            boss.moveTo(anchor.x, anchor.y, anchor.z, FINAL_WARDEN_YAW, 0.0F);
        }
        boss.setDeltaMovement(Vec3.ZERO);
        boss.setYRot(FINAL_WARDEN_YAW);
        boss.setYBodyRot(FINAL_WARDEN_YAW);
        boss.setYHeadRot(FINAL_WARDEN_YAW);
    }

    /**
     * x and z come from the centre column and the Warden row. The height is one above the nearest
     * reconstructed surface within two tiles; if there is none, the stored raid origin Y or the
     * current Y is kept.
     */
    private static Vec3 finalWardenAnchor(final OsrsNpcEntity boss, final ServerLevel level) {
        final OsrsMapData map = OsrsMapData.forServer(level.getServer());
        final int x = OsrsMapData.minecraftCenterX(FINAL_CENTER_X);
        final int z = OsrsMapData.minecraftCenterZ(FINAL_WARDEN_Y);
        final int surface = nearestReconstructedSurface(
                map, 1, FINAL_CENTER_X, FINAL_WARDEN_Y, FINAL_GROUND_SAMPLE_RADIUS);
        final double y;
        if (surface != Integer.MIN_VALUE) {
            y = surface + 1.0D;
        } else {
            final CompoundTag state = boss.getPersistentData();
            // Preserve the registered spawn Y only when no reconstructed floor is available.
            y = state.contains("anotherscapeRaidOriginY")
                    ? state.getInt("anotherscapeRaidOriginY") : boss.getY();
        }
        return new Vec3(x + 0.5D, y, z + 0.5D);
    }

    /**
     * Each eligible player whose cell is unsafe is teleported to the nearest safe block on the
     * player side, or to the centre of the last row if none is found. Motion and fall distance are
     * zeroed so the rescue causes no fall damage.
     */
    private static void keepPlayersOnFinalPlatform(final OsrsNpcEntity boss, final ServerLevel level) {
        final ListTag removed = boss.getPersistentData().getList(REMOVED_TILES, 10);
        final OsrsMapData map = OsrsMapData.forServer(level.getServer());
        for (final ServerPlayer player : finalBoundaryPlayers(level)) {
            final int blockX = player.blockPosition().getX();
            final int blockZ = player.blockPosition().getZ();
            final int osrsX = OsrsMapData.osrsX(blockX);
            final int osrsY = OsrsMapData.osrsY(blockZ);
            if (isFinalPlayerCellSafe(map, removed, osrsX, osrsY, blockX, blockZ)) continue;

            Vec3 recovery = nearestFinalPlayerCell(map, removed, player.position());
            if (recovery == null) {
                recovery = groundedTileCenter(level, 1, FINAL_CENTER_X, FINAL_MAX_Y);
            }
            player.teleportTo(level, recovery.x, recovery.y, recovery.z,
                    player.getYRot(), player.getXRot());
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;
        }
    }

    /** Living, non-creative, non-spectator raid players in the Wardens phase. */
    private static List<ServerPlayer> finalBoundaryPlayers(final ServerLevel level) {
        return level.players().stream().filter(player -> shouldEnforceFinalBoundary(
                player.isAlive(), player.isCreative(), player.isSpectator(),
                RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT),
                ToaRaidFlow.isInWardensPhase(player))).toList();
    }

    /**
     * All five conditions must hold, so creative and spectator players are never pulled back.
     */
    static boolean shouldEnforceFinalBoundary(final boolean alive,
            final boolean creative,
            final boolean spectator,
            final boolean assignedToToa,
            final boolean wardensPhase) {
        return alive && !creative && !spectator && assignedToToa && wardensPhase;
    }

    /**
     * The player side is x 3926..3946 and y 5155..5161, all inclusive.
     */
    static boolean isOnFinalPlayerSide(final int osrsX, final int osrsY) {
        return osrsX >= FINAL_MIN_X && osrsX <= FINAL_MAX_X
                && osrsY >= FINAL_PLAYER_EDGE_Y && osrsY <= FINAL_MAX_Y;
    }

    /**
     * Safe means on the player side, on a tile not yet removed, and over a reconstructed surface
     * at the player's actual block, not just somewhere on the tile.
     */
    private static boolean isFinalPlayerCellSafe(final OsrsMapData map,
            final ListTag removed,
            final int osrsX,
            final int osrsY,
            final int blockX,
            final int blockZ) {
        return isOnFinalPlayerSide(osrsX, osrsY)
                && !isRemoved(removed, osrsX, osrsY)
                && OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(map, 1, blockX, blockZ)
                != Integer.MIN_VALUE;
    }

    /**
     * Each tile spans three by three blocks from its minimum corner. Every surviving block with a
     * surface gives a standing spot one above it, and the spot nearest horizontally wins; it
     * returns null once the whole side is gone.
     */
    private static Vec3 nearestFinalPlayerCell(final OsrsMapData map,
            final ListTag removed,
            final Vec3 playerPosition) {
        Vec3 nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int osrsX = FINAL_MIN_X; osrsX <= FINAL_MAX_X; osrsX++) {
            for (int osrsY = FINAL_PLAYER_EDGE_Y; osrsY <= FINAL_MAX_Y; osrsY++) {
                if (isRemoved(removed, osrsX, osrsY)) continue;
                final int minimumX = OsrsMapData.minecraftX(osrsX);
                final int minimumZ = OsrsMapData.minecraftZ(osrsY);
                for (int offsetX = 0; offsetX < 3; offsetX++) {
                    for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                        final int blockX = minimumX + offsetX;
                        final int blockZ = minimumZ + offsetZ;
                        final int surface = OsrsMapChunkMaterializer
                                .reconstructedSurfaceYAtBlock(map, 1, blockX, blockZ);
                        if (surface == Integer.MIN_VALUE) continue;
                        final Vec3 candidate = new Vec3(blockX + 0.5D, surface + 1.0D, blockZ + 0.5D);
                        final double dx = candidate.x - playerPosition.x;
                        final double dz = candidate.z - playerPosition.z;
                        final double distance = dx * dx + dz * dz;
                        if (distance < nearestDistance) {
                            nearest = candidate;
                            nearestDistance = distance;
                        }
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Returns the reconstructed surface at the tile, otherwise the first one found within the radius,
     * searching outward by Manhattan distance.
     */
    private static int nearestReconstructedSurface(final OsrsMapData map,
            final int plane,
            final int osrsX,
            final int osrsY,
            final int radius) {
        final int direct = reconstructedSurface(map, plane, osrsX, osrsY);
        if (direct != Integer.MIN_VALUE) return direct;
        // Searching in rings means a radius of 2 probes at most 13 tiles: the centre, four at
        // distance 1 and eight at distance 2. A negative radius checks the centre only.
        for (int distance = 1; distance <= Math.max(0, radius); distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dy = -distance; dy <= distance; dy++) {
                    if (Math.abs(dx) + Math.abs(dy) != distance) continue;
                    final int nearby = reconstructedSurface(map, plane, osrsX + dx, osrsY + dy);
                    if (nearby != Integer.MIN_VALUE) return nearby;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    private static int reconstructedSurface(final OsrsMapData map,
            final int plane,
            final int osrsX,
            final int osrsY) {
        // Samples the surface at the tile's centre block.
        return OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(map, plane,
                OsrsMapData.minecraftCenterX(osrsX), OsrsMapData.minecraftCenterZ(osrsY));
    }

    /**
     * Warning ticks pause the cooldown. A new slam stores type+1, so renderSlamWarning and
     * resolveSlam read the stored value minus one. Starting from stored 0, the sequence is right,
     * left, centre, then right again.
     */
    private static void tickFloorSlam(final OsrsNpcEntity boss) {
        final CompoundTag state = boss.getPersistentData();
        final int warning = state.getInt(SLAM_WARNING_TICKS);
        if (warning > 0) {
            if (warning % 3 == 0 || warning <= 4) {
                renderSlamWarning((ServerLevel) boss.level(), state.getInt(SLAM_TYPE));
            }
            final int next = warning - 1;
            state.putInt(SLAM_WARNING_TICKS, next);
            if (next == 0) resolveSlam(boss, state.getInt(SLAM_TYPE));
            return;
        }
        final int remaining = state.getInt(SLAM_TICK) - 1;
        if (remaining > 0) { state.putInt(SLAM_TICK, remaining); return; }
        // floorMod keeps the cycle in 0..2 once the stored value reaches 3.
        final int type = java.lang.Math.floorMod(state.getInt(SLAM_TYPE), 3);
        state.putInt(SLAM_TYPE, type + 1);
        state.putInt(SLAM_WARNING_TICKS, SLAM_WARNING_DURATION);
        state.putInt(SLAM_TICK, SLAM_COOLDOWN);
        boss.triggerBossAnimation(slamAnimationClip(type), SLAM_ANIMATION_DURATION);
        final ServerLevel level = (ServerLevel) boss.level();
        warn(level, switch (type) {
            case 0 -> "The Warden raises the floor on its right - move left!";
            case 1 -> "The Warden raises the floor on its left - move right!";
            default -> "Both sides rise - hold the single centre tile!";
        }, ChatFormatting.GOLD);
    }

    /**
     * Maps a slam type to its animation clip, wrapping any integer.
     */
    static String slamAnimationClip(final int type) {
        return switch (java.lang.Math.floorMod(type, 3)) {
            case 0 -> "slam_right";
            case 1 -> "slam_left";
            default -> "slam_center";
        };
    }

    /**
     * Marks every second row of each dangerous column.
     */
    private static void renderSlamWarning(final ServerLevel level, final int storedType) {
        final int type = java.lang.Math.floorMod(storedType - 1, 3);
        for (int x = FINAL_MIN_X; x <= FINAL_MAX_X; x++) {
            if (!slamDangerous(type, x)) continue;
            for (int y = FINAL_MIN_Y; y <= FINAL_MAX_Y; y += 2) {
                final Vec3 floor = tileCenter(level, 1, x, y);
                level.sendParticles(ParticleTypes.DUST_PLUME, floor.x, floor.y + 0.15D, floor.z,
                        2, 0.50D, 0.08D, 0.50D, 0.0D);
            }
        }
    }

    /**
     * Only the column counts and the row is ignored: players in a dangerous column take 13, or 18
     * for the centre slam, as a mob attack from the Warden.
     */
    private static void resolveSlam(final OsrsNpcEntity boss, final int storedType) {
        final ServerLevel level = (ServerLevel) boss.level();
        final int type = java.lang.Math.floorMod(storedType - 1, 3);
        for (final ServerPlayer player : players(level, false)) {
            final int x = OsrsMapData.osrsX(player.blockPosition().getX());
            if (slamDangerous(type, x)) player.hurt(level.damageSources().mobAttack(boss), type == 2 ? 18.0F : 13.0F);
        }
        level.playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.0F, 0.65F);
    }

    /**
     * With centre x 3936, type 0 hits 3936..3946, type 1 hits 3926..3936 and type 2 hits
     * everything except 3936. The centre column is hit by both side slams.
     */
    static boolean slamDangerous(final int type, final int x) {
        return switch (type) {
            case 0 -> x >= FINAL_CENTER_X;
            case 1 -> x <= FINAL_CENTER_X;
            default -> x != FINAL_CENTER_X;
        };
    }

    /**
     * Runs once, because the ENRAGED flag stops repeats. It clears any siphon batch, starts the
     * 40-tick intro and resets the lightning and floor timers. The normal path heals 20% of
     * maximum, capped at full, while forced sets health to 25% of maximum. Example: maximum 1000
     * at 50 health ends at 250 either way.
     */
    private static void enterEnrage(final OsrsNpcEntity boss, final boolean forced) {
        final CompoundTag state = boss.getPersistentData();
        if (state.getBoolean(ENRAGED)) return;
        state.putBoolean(ENRAGED, true);
        discardEnergySiphons((ServerLevel) boss.level(), boss.getUUID());
        state.remove(SIPHON_TICKS);
        state.remove(SIPHON_SPAWNED);
        state.putInt(ENRAGE_INTRO_TICKS, ENRAGE_INTRO_DURATION);
        state.remove(SLAM_WARNING_TICKS);
        state.putInt(LIGHTNING_TICK, LIGHTNING_SET_COOLDOWN);
        state.putInt(FLOOR_TICK, 55);
        final float healed = forced ? boss.getMaxHealth() * 0.25F : boss.getHealth() + boss.getMaxHealth() * 0.20F;
        boss.setHealth(Math.min(boss.getMaxHealth(), healed));
        final ServerLevel level = (ServerLevel) boss.level();
        announce(level, "The Warden enrages and heals 20% of its maximum health! The floor begins to fail.", ChatFormatting.DARK_RED);
        level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.25F, 0.65F);
        boss.triggerBossAttackAnimation();
    }

    private static void tickEnrageLightning(final OsrsNpcEntity boss) {
        final ServerLevel level = (ServerLevel) boss.level();
        final CompoundTag state = boss.getPersistentData();
        final ListTag warnings = state.getList(LIGHTNING_WARNINGS, 10);
        // Iterating backwards lets resolved warnings be removed by index without skipping the next
        // one.
        for (int index = warnings.size() - 1; index >= 0; index--) {
            final CompoundTag warning = warnings.getCompound(index);
            final int remaining = warning.getInt("ticks") - 1;
            warning.putInt("ticks", remaining);
            final int x = warning.getInt("x");
            final int y = warning.getInt("y");
            if (remaining > 0) {
                renderLightningShadow(level, x, y, remaining);
            } else {
                strikeLightning(level, boss, x, y);
                warnings.remove(index);
            }
        }
        // getList returns a fresh empty list when the key is missing, so the list is put back to
        // keep the changes.
        state.put(LIGHTNING_WARNINGS, warnings);

        final int cooldown = state.getInt(LIGHTNING_TICK) - 1;
        if (cooldown > 0) { state.putInt(LIGHTNING_TICK, cooldown); return; }
        state.putInt(LIGHTNING_TICK, LIGHTNING_SET_COOLDOWN);
        // The three strikes land after 24, 27 and 30 ticks, and preserved rows are valid targets.
        // The loop stops early once no tile is left.
        for (int index = 0; index < 3; index++) {
            final int[] tile = randomAvailableTile(level, boss, true);
            if (tile == null) break;
            final CompoundTag warning = new CompoundTag();
            warning.putInt("x", tile[0]);
            warning.putInt("y", tile[1]);
            warning.putInt("ticks", LIGHTNING_WARNING_DURATION + index * 3);
            warnings.add(warning);
        }
        state.put(LIGHTNING_WARNINGS, warnings);
    }

    private static void renderLightningShadow(final ServerLevel level, final int x, final int y, final int remaining) {
        final Vec3 floor = tileCenter(level, 1, x, y);
        // The spread shrinks as the strike nears: 1.33 blocks at 24 ticks and 0.28 at 5, never
        // under 0.08. The last five ticks send 12 particles instead of 4.
        final double spread = Math.max(0.08D, remaining / 18.0D);
        level.sendParticles(SHADOW, floor.x, floor.y + 0.10D, floor.z,
                remaining <= 5 ? 12 : 4, spread, 0.03D, spread, 0.0D);
    }

    /**
     * The bolt is visual only; the damage is the 12 dealt below to any player on exactly that
     * tile.
     */
    private static void strikeLightning(final ServerLevel level, final OsrsNpcEntity boss, final int x, final int y) {
        final Vec3 floor = tileCenter(level, 1, x, y);
        final LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.setVisualOnly(true);
            bolt.moveTo(floor.x, floor.y, floor.z);
            level.addFreshEntity(bolt);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, floor.x, floor.y + 0.7D, floor.z,
                30, 0.80D, 0.50D, 0.80D, 0.05D);
        for (final ServerPlayer player : players(level, false)) {
            final int playerX = OsrsMapData.osrsX(player.blockPosition().getX());
            final int playerY = OsrsMapData.osrsY(player.blockPosition().getZ());
            if (playerX == x && playerY == y) player.hurt(level.damageSources().lightningBolt(), 12.0F);
        }
    }

    /**
     * Warns of a row for 30 ticks, with effects every third tick and on the last five, removes it,
     * then waits 50 ticks. When no row is left, it checks again every 40 ticks.
     */
    private static void tickFloorRemoval(final OsrsNpcEntity boss) {
        final ServerLevel level = (ServerLevel) boss.level();
        final CompoundTag state = boss.getPersistentData();
        final int warning = state.getInt(FLOOR_WARNING_TICKS);
        if (warning > 0) {
            final int y = state.getInt(FLOOR_WARNING_Y);
            if (warning % 3 == 0 || warning <= 5) {
                for (int x = FINAL_MIN_X; x <= FINAL_MAX_X; x += 2) {
                    final Vec3 floor = tileCenter(level, 1, x, y);
                    level.sendParticles(ParticleTypes.DUST_PLUME, floor.x, floor.y + 0.12D, floor.z,
                            5, 0.80D, 0.08D, 0.80D, 0.0D);
                    level.sendParticles(ParticleTypes.SMOKE, floor.x, floor.y + 0.18D, floor.z,
                            3, 0.65D, 0.08D, 0.65D, 0.010D);
                }
            }
            final int next = warning - 1;
            state.putInt(FLOOR_WARNING_TICKS, next);
            if (next == 0) {
                removeFloorRow(level, boss, y);
                state.putInt(FLOOR_TICK, FLOOR_ROW_COOLDOWN);
            }
            return;
        }

        final int cooldown = state.getInt(FLOOR_TICK) - 1;
        if (cooldown > 0) { state.putInt(FLOOR_TICK, cooldown); return; }
        final int row = nextAvailableRow(boss);
        if (row < 0) { state.putInt(FLOOR_TICK, FLOOR_ROW_COOLDOWN * 4 / 5); return; }
        state.putInt(FLOOR_WARNING_Y, row);
        state.putInt(FLOOR_WARNING_TICKS, FLOOR_WARNING_DURATION);
    }

    /**
     * Rows are taken from y 5143 upward. The loop stops before the last row, 5161, and skips 5154
     * as preserved; it returns the first row with any surviving tile, or -1.
     */
    private static int nextAvailableRow(final OsrsNpcEntity boss) {
        final ListTag removed = boss.getPersistentData().getList(REMOVED_TILES, 10);
        for (int y = FINAL_MIN_Y; y < FINAL_MAX_Y; y++) {
            if (isPreservedFloorRow(y)) continue;
            for (int x = FINAL_MIN_X; x <= FINAL_MAX_X; x++) if (!isRemoved(removed, x, y)) return y;
        }
        return -1;
    }

    private static void removeFloorRow(final ServerLevel level, final OsrsNpcEntity boss, final int osrsY) {
        for (int x = FINAL_MIN_X; x <= FINAL_MAX_X; x++) removeFloorTile(level, boss, x, osrsY);
    }

    /**
     * Lists every surviving tile, optionally leaving out preserved rows, and picks one uniformly;
     * it returns null when none is left.
     */
    private static int[] randomAvailableTile(final ServerLevel level, final OsrsNpcEntity boss,
                                             final boolean allowPreservedRow) {
        final CompoundTag state = boss.getPersistentData();
        final ListTag removed = state.getList(REMOVED_TILES, 10);
        final List<int[]> choices = new ArrayList<>();
        for (int x = FINAL_MIN_X; x <= FINAL_MAX_X; x++) {
            for (int y = FINAL_MIN_Y; y <= FINAL_MAX_Y; y++) {
                if (!allowPreservedRow && isPreservedFloorRow(y)) continue;
                if (!isRemoved(removed, x, y)) choices.add(new int[] {x, y});
            }
        }
        if (choices.isEmpty()) return null;
        return choices.get(level.getRandom().nextInt(choices.size()));
    }

    /**
     * A linear scan of the removed list, so the cost grows with the number of removed tiles.
     */
    private static boolean isRemoved(final ListTag removed, final int x, final int y) {
        for (int index = 0; index < removed.size(); index++) {
            final CompoundTag tile = removed.getCompound(index);
            if (tile.getInt("x") == x && tile.getInt("y") == y) return true;
        }
        return false;
    }

    /**
     * Skips tiles already removed or on a preserved row. For each of the tile's nine blocks, the
     * surface block and the one below are cleared only if they are map collision blocks, and each
     * original state is recorded with its position for restoreFloor: at most 18 blocks per tile.
     * The tile is recorded even if no block was cleared.
     */
    private static void removeFloorTile(final ServerLevel level, final OsrsNpcEntity boss,
                                        final int osrsX, final int osrsY) {
        final CompoundTag state = boss.getPersistentData();
        final ListTag removedTiles = state.getList(REMOVED_TILES, 10);
        if (isRemoved(removedTiles, osrsX, osrsY) || isPreservedFloorRow(osrsY)) return;
        spawnFlyingTile(level, osrsX, osrsY);

        final ListTag removedBlocks = state.getList(REMOVED_BLOCKS, 10);
        final int minimumX = OsrsMapData.minecraftX(osrsX);
        final int minimumZ = OsrsMapData.minecraftZ(osrsY);
        final OsrsMapData map = OsrsMapData.forServer(level.getServer());
        for (int x = minimumX; x < minimumX + 3; x++) {
            for (int z = minimumZ; z < minimumZ + 3; z++) {
                final int surface = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(map, 1, x, z);
                if (surface == Integer.MIN_VALUE) continue;
                for (int y = surface; y >= surface - 1; y--) {
                    final BlockPos position = new BlockPos(x, y, z);
                    final BlockState original = level.getBlockState(position);
                    if (!original.is(ModBlocks.OSRS_MAP_COLLISION.get())) continue;
                    final CompoundTag saved = new CompoundTag();
                    saved.putLong("pos", position.asLong());
                    saved.put("state", NbtUtils.writeBlockState(original));
                    removedBlocks.add(saved);
                    level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        final CompoundTag tile = new CompoundTag();
        tile.putInt("x", osrsX);
        tile.putInt("y", osrsY);
        removedTiles.add(tile);
        state.put(REMOVED_TILES, removedTiles);
        state.put(REMOVED_BLOCKS, removedBlocks);
        final Vec3 centre = tileCenter(level, 1, osrsX, osrsY);
        level.sendParticles(ParticleTypes.DUST_PLUME, centre.x, centre.y + 0.10D, centre.z,
                4, 0.80D, 0.15D, 0.80D, 0.02D);
        // Only the centre column gets the wider burst and the break sound, so removing a full row
        // plays one sound.
        if (osrsX == FINAL_CENTER_X) {
            level.sendParticles(ParticleTypes.EXPLOSION, centre.x, centre.y + 0.10D, centre.z,
                    5, 3.0D, 0.15D, 0.80D, 0.02D);
            level.playSound(null, BlockPos.containing(centre), SoundEvents.DEEPSLATE_BREAK,
                    SoundSource.BLOCKS, 1.0F, 0.65F);
        }
    }

    /** Spawns a short-lived display entity named with the flying-tile render marker over the removed tile. */
    private static void spawnFlyingTile(final ServerLevel level, final int osrsX, final int osrsY) {
        // The block state is air, so the display draws no block of its own; it carries the marker
        // name and an age tag, and tickFlyingTiles removes it after 20 ticks.
        final Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level);
        if (display == null) return;
        final CompoundTag data = display.saveWithoutId(new CompoundTag());
        data.put("block_state", NbtUtils.writeBlockState(Blocks.AIR.defaultBlockState()));
        data.putInt("teleport_duration", 0);
        data.putFloat("view_range", 4.0F);
        data.putFloat("shadow_radius", 0.0F);
        data.putFloat("shadow_strength", 0.0F);
        data.putFloat("width", 8.0F);
        data.putFloat("height", 8.0F);
        display.load(data);
        final Vec3 centre = tileCenter(level, 1, osrsX, osrsY);
        display.setPos(centre.x, centre.y, centre.z);
        display.setCustomName(Component.literal(FLYING_TILE_RENDER_MARKER));
        display.setCustomNameVisible(false);
        display.setInvulnerable(true);
        display.setNoGravity(true);
        final CompoundTag movement = display.getPersistentData();
        movement.putBoolean(FLYING_TILE_TAG, true);
        movement.putInt(FLYING_TILE_AGE, 0);
        display.setYRot(0.0F);
        level.addFreshEntity(display);
    }

    private static void tickFlyingTiles(final ServerLevel level) {
        // Runs only from tickFinal, so tiles age only while a final Warden ticks.
        for (final Display.BlockDisplay display : flyingTiles(level)) {
            final CompoundTag movement = display.getPersistentData();
            final int age = movement.getInt(FLYING_TILE_AGE) + 1;
            if (age >= FLYING_TILE_DURATION) {
                display.discard();
                continue;
            }
            movement.putInt(FLYING_TILE_AGE, age);
        }
    }

    private static List<Display.BlockDisplay> flyingTiles(final ServerLevel level) {
        final AABB search = osrsBounds(FINAL_CENTER_X - 22, FINAL_CENTER_Y - 21,
                FINAL_CENTER_X + 22, FINAL_CENTER_Y + 27);
        return level.getEntitiesOfClass(Display.BlockDisplay.class, search,
                display -> display.getPersistentData().getBoolean(FLYING_TILE_TAG));
    }

    private static ListTag floats(final float... values) {
        // Wraps floats as a list of float tags for the display transformation NBT.
        final ListTag list = new ListTag();
        for (final float value : values) list.add(FloatTag.valueOf(value));
        return list;
    }

    static void restoreFloor(final OsrsNpcEntity boss) {
        // Puts every recorded block back in recorded order, then clears the floor, lightning and
        // siphon state and removes this Warden's siphons and phantoms along with all flying tiles.
        if (!(boss.level() instanceof ServerLevel level)) return;
        final CompoundTag state = boss.getPersistentData();
        final ListTag removed = state.getList(REMOVED_BLOCKS, 10);
        for (int index = 0; index < removed.size(); index++) {
            final CompoundTag saved = removed.getCompound(index);
            final BlockPos position = BlockPos.of(saved.getLong("pos"));
            final BlockState original = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), saved.getCompound("state"));
            level.setBlock(position, original, Block.UPDATE_ALL);
        }
        state.remove(REMOVED_BLOCKS);
        state.remove(REMOVED_TILES);
        state.remove(LIGHTNING_WARNINGS);
        discardEnergySiphons(level, boss.getUUID());
        discardPhantoms(level, boss.getUUID());
        state.remove(SIPHON_TICKS);
        state.remove(SIPHON_SPAWNED);
        flyingTiles(level).forEach(Entity::discard);
    }

    static void restoreAnyFloor(final ServerLevel level) {
        // Restores every NPC in the final area that still holds removed blocks, then clears
        // phantoms, flying tiles, opening actors and UFO displays whatever their owner.
        final AABB search = osrsBounds(FINAL_MIN_X - 4, FINAL_MIN_Y - 4, FINAL_MAX_X + 4, FINAL_MAX_Y + 16);
        level.getEntitiesOfClass(OsrsNpcEntity.class, search, npc -> npc.getPersistentData().contains(REMOVED_BLOCKS))
                .forEach(ToaWardenEncounter::restoreFloor);
        phantoms(level).forEach(Entity::discard);
        flyingTiles(level).forEach(Entity::discard);
        discardOpeningActors(level);
        discardAllUfoDisplays(level);
    }

    private static MagicProjectile launchProjectile(final ServerLevel level,
                                                    final OsrsNpcEntity boss,
                                                    final Vec3 target,
                                                    final String texture,
                                                    final float damage,
                                                    final RunicEnchantingLogic.CombatStyle style,
                                                    final String effect,
                                                    final int duration) {
        // Fires a straight shot from 0.4 below the boss's eyes toward a point, and returns null
        // without spawning when the point is within 0.1 blocks. A non-empty effect string turns on
        // slowness for the given duration; the string is only checked for being empty.
        final Vec3 origin = boss.getEyePosition().add(0.0D, -0.4D, 0.0D);
        Vec3 direction = target.subtract(origin);
        if (direction.lengthSqr() < 0.01D) return null;
        final ItemStack visual = new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get());
        final MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), boss, level, visual);
        projectile.configureImpact(damage, 0.0F, 0.0F, effect.isEmpty() ? 0.0D : 1.75D,
                        effect.isEmpty() ? null : MobEffects.MOVEMENT_SLOWDOWN,
                        duration, effect.isEmpty() ? 0 : 3)
                .configureFlight(96, 0.0D)
                .setProjectileTexture(texture)
                .configureCombatStyle(style)
                .suppressImpactParticles();
        projectile.setPos(origin.x, origin.y, origin.z);
        direction = direction.normalize();
        projectile.shoot(direction.x, direction.y, direction.z, 1.0F, 0.0F);
        level.addFreshEntity(projectile);
        level.playSound(null, boss.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 0.7F, 0.9F);
        return projectile;
    }

    private static void launchVisualSkull(final ServerLevel level,
            final OsrsNpcEntity owner,
            final Vec3 origin,
            final Vec3 target,
            final String texture,
            final float speed) {
        // Same launch path with zero damage and no effect, so the energy skulls only show the
        // flow.
        Vec3 direction = target.subtract(origin);
        if (direction.lengthSqr() < 0.01D) return;
        final MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(),
                owner, level, new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_RED.get()));
        projectile.configureImpact(0.0F, 0.0F, 0.0F, 0.0D, null, 0, 0)
                .configureFlight(55, 0.0D)
                .setProjectileTexture(texture)
                .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MAGIC)
                .suppressImpactParticles();
        projectile.setPos(origin.x, origin.y, origin.z);
        direction = direction.normalize();
        projectile.shoot(direction.x, direction.y, direction.z, speed, 0.0F);
        level.addFreshEntity(projectile);
    }

    private static void renderEnergyTrough(final ServerLevel level, final Side side) {
        // Dots the troughs every two tiles, x 3796..3804 for red and 3812..3820 for yellow, on
        // three lanes.
        final int start = side == Side.RED ? OPEN_MIN_X + 2 : OPEN_CENTER_X + 4;
        final int end = side == Side.RED ? OPEN_CENTER_X - 4 : OPEN_MAX_X - 2;
        for (int x = start; x <= end; x += 2) {
            for (int lane = -3; lane <= 3; lane += 3) {
                final Vec3 floor = tileCenter(level, 1, x, OPEN_CENTER_Y + lane);
                level.sendParticles(side.particle, floor.x, floor.y + 0.35D, floor.z,
                        1, 0.08D, 0.08D, 0.08D, 0.0D);
            }
        }
    }

    private static void particleLine(final ServerLevel level,
                                     final DustParticleOptions particle,
                                     final Vec3 from,
                                     final Vec3 to,
                                     final int points) {
        // Sends points+1 particles so both ends are drawn; points must be above zero, since it is
        // a divisor.
        for (int index = 0; index <= points; index++) {
            final Vec3 point = from.lerp(to, (double) index / points);
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.03D, 0.03D, 0.03D, 0.0D);
        }
    }

    private static List<ServerPlayer> players(final ServerLevel level, final boolean openingArena) {
        // Returns targetable, assigned players inside the opening or final area. Each area is
        // widened by three tiles, and further on the high-y side: five tiles for the opening area
        // and twelve for the final one.
        return level.players().stream()
                .filter(player -> NpcCombatTargeting.canAttack(player)
                        && RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT))
                .filter(player -> openingArena
                        ? inOsrsBounds(player, OPEN_MIN_X - 3, OPEN_MIN_Y - 3, OPEN_MAX_X + 3, OPEN_MAX_Y + 5)
                        : inOsrsBounds(player, FINAL_MIN_X - 3, FINAL_MIN_Y - 3, FINAL_MAX_X + 3, FINAL_MAX_Y + 12))
                .toList();
    }

    private static ServerPlayer nearestPlayer(final Entity source, final List<ServerPlayer> players) {
        // Nearest by squared distance; null for an empty list.
        return players.stream().min(Comparator.comparingDouble(source::distanceToSqr)).orElse(null);
    }

    private static boolean inOsrsBounds(final ServerPlayer player,
                                        final int minX,
                                        final int minY,
                                        final int maxX,
                                        final int maxY) {
        final int x = OsrsMapData.osrsX(player.blockPosition().getX());
        final int y = OsrsMapData.osrsY(player.blockPosition().getZ());
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    private static Vec3 tileCenter(final ServerLevel level, final int plane, final int osrsX, final int osrsY) {
        // Lifted 0.02 blocks and used for particles and displays; groundedTileCenter uses no lift
        // and places entities.
        return tileCenter(level, plane, osrsX, osrsY, 0.02D);
    }

    private static Vec3 groundedTileCenter(final ServerLevel level,
            final int plane,
            final int osrsX,
            final int osrsY) {
        return tileCenter(level, plane, osrsX, osrsY, 0.0D);
    }

    private static Vec3 groundedPointAlong(final ServerLevel level,
            final int plane,
            final Vec3 start,
            final Vec3 destination,
            final double progress) {
        // Interpolates x and z, then drops onto the surface under that block; where there is no
        // surface it interpolates y instead.
        final double x = start.x + (destination.x - start.x) * progress;
        final double z = start.z + (destination.z - start.z) * progress;
        final int surface = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                OsrsMapData.forServer(level.getServer()), plane, Mth.floor(x), Mth.floor(z));
        final double fallbackY = start.y + (destination.y - start.y) * progress;
        final double y = surface == Integer.MIN_VALUE ? fallbackY : surface + 1.0D;
        return new Vec3(x, y, z);
    }

    private static Vec3 tileCenter(final ServerLevel level,
                                   final int plane,
                                   final int osrsX,
                                   final int osrsY,
                                   final double lift) {
        // Converts a tile to its centre block, standing one above the reconstructed surface or at
        // height 52 when there is none, plus the lift.
        final int x = OsrsMapData.minecraftCenterX(osrsX);
        final int z = OsrsMapData.minecraftCenterZ(osrsY);
        final int surface = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                OsrsMapData.forServer(level.getServer()), plane, x, z);
        final double y = surface == Integer.MIN_VALUE ? 52.0D + lift : surface + 1.0D + lift;
        return new Vec3(x + 0.5D, y, z + 0.5D);
    }

    /** Rows that are never removed by the enrage floor collapse. */
    static boolean isPreservedFloorRow(final int osrsY) {
        // Rows 5154 and 5161.
        return osrsY == OPEN_CENTER_Y || osrsY == FINAL_PRESERVED_ROW_Y;
    }

    private static BlockPos encounterPosition(final ServerLevel level, final int osrsX, final int osrsY,
                                              final int plane) {
        final Vec3 centre = tileCenter(level, plane, osrsX, osrsY);
        return BlockPos.containing(centre.x, centre.y, centre.z);
    }

    private static AABB osrsBounds(final int minX, final int minY, final int maxX, final int maxY) {
        // Tile y runs opposite to z, so the maximum y gives the minimum z. Adding three reaches
        // the far edge of the last 3-block tile, and the box spans the full build height.
        final int minecraftMinX = OsrsMapData.minecraftX(minX);
        final int minecraftMaxX = OsrsMapData.minecraftX(maxX) + 3;
        final int minecraftMinZ = OsrsMapData.minecraftZ(maxY);
        final int minecraftMaxZ = OsrsMapData.minecraftZ(minY) + 3;
        return new AABB(minecraftMinX, -64.0D, minecraftMinZ, minecraftMaxX, 320.0D, minecraftMaxZ);
    }

    private static void announce(final ServerLevel level, final String message, final ChatFormatting format) {
        // A chat message to every assigned player in the level, wherever they stand.
        for (final ServerPlayer player : level.players()) {
            if (RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)) {
                player.sendSystemMessage(Component.literal(message).withStyle(format));
            }
        }
    }

    private static void warn(final ServerLevel level, final String message, final ChatFormatting format) {
        // Same audience as announce, shown in the action bar instead.
        for (final ServerPlayer player : level.players()) {
            if (RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)) {
                player.displayClientMessage(Component.literal(message).withStyle(format), true);
            }
        }
    }

    /**
     * Bundles each opening side's label, colours and persistent keys, so the charge and attack
     * code is written once and run for each side.
     */
    private enum Side {
        RED("red", ChatFormatting.RED, RED_LIGHT, RED_CHARGE, RED_TOTAL_CHARGE,
                RED_ATTACK_INDEX, RED_PYRAMID_VARIANT, RED_PYRAMID_TICKS, RED_SHOT_TICKS, RED_UFO_TARGETS),
        YELLOW("yellow", ChatFormatting.YELLOW, YELLOW_LIGHT, YELLOW_CHARGE, YELLOW_TOTAL_CHARGE,
                YELLOW_ATTACK_INDEX, YELLOW_PYRAMID_VARIANT, YELLOW_PYRAMID_TICKS, YELLOW_SHOT_TICKS,
                YELLOW_UFO_TARGETS);

        private final String label;
        private final ChatFormatting format;
        private final DustParticleOptions particle;
        private final String chargeTag;
        private final String totalChargeTag;
        private final String attackIndexTag;
        private final String variantTag;
        private final String pyramidTicksTag;
        private final String shotTicksTag;
        private final String ufoTargetsTag;

        Side(final String label, final ChatFormatting format, final DustParticleOptions particle,
             final String chargeTag, final String totalChargeTag, final String attackIndexTag, final String variantTag,
             final String pyramidTicksTag, final String shotTicksTag, final String ufoTargetsTag) {
            this.label = label;
            this.format = format;
            this.particle = particle;
            this.chargeTag = chargeTag;
            this.totalChargeTag = totalChargeTag;
            this.attackIndexTag = attackIndexTag;
            this.variantTag = variantTag;
            this.pyramidTicksTag = pyramidTicksTag;
            this.shotTicksTag = shotTicksTag;
            this.ufoTargetsTag = ufoTargetsTag;
        }
    }
}
