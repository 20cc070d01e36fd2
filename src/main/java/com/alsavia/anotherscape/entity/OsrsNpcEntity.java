/*
 * Backs every custom NPC with one Monster subclass, choosing its movement, AI goals, damage rules
 * and animation clip by looking up its own entity-type id. Each tick swaps in the logical movement
 * box, runs tickNpc (encounter hooks, breeding, pet following, clip selection), then restores the
 * model-derived box and refreshes NpcModelBoundsIndex. Synced entity data carries scale, baby
 * state, pet owner, forced boss clip, fishing-spot and encounter values to clients. Persistent
 * data holds map-placement homes, respawn deadlines and respawn-group membership; it survives
 * saves and is merged into any death replacement, which either becomes a fixed next boss phase or
 * a delayed slayer respawn.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.OsrsCombatSounds;
import com.alsavia.anotherscape.arena.CoxAbyssalPortal;
import com.alsavia.anotherscape.arena.CoxRaidFlow;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.arena.RaidProtection;
import com.alsavia.anotherscape.arena.TektonEncounter;
import com.alsavia.anotherscape.arena.ToaRaidFlow;
import com.alsavia.anotherscape.arena.ToaWardenEncounter;
import com.alsavia.anotherscape.arena.TobNylocasEncounter;
import com.alsavia.anotherscape.combat.CombatStyleVisuals;
import com.alsavia.anotherscape.combat.NpcHitsplatEvents;
import com.alsavia.anotherscape.economy.GracefulShop;
import com.alsavia.anotherscape.economy.OsrsShopTrading;
import com.alsavia.anotherscape.economy.SkillCapeShop;
import com.alsavia.anotherscape.fishing.FishingSpotInteraction;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.item.FirelighterItem;
import com.alsavia.anotherscape.item.SupplyShopkeeperSpawnEggItem;
import com.alsavia.anotherscape.magic.CombatThralls;
import com.alsavia.anotherscape.pet.GertrudesCatCompanion;
import com.alsavia.anotherscape.pet.OsrsDogCompanion;
import com.alsavia.anotherscape.pet.PetHouseCompanion;
import com.alsavia.anotherscape.poh.PohPetHouseStorage;
import com.alsavia.anotherscape.quest.BloodMoonRisesQuest;
import com.alsavia.anotherscape.rift.PublicRiftEvents;
import com.alsavia.anotherscape.skill.OsrsAggressionRules;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SlayerTaskSystem;
import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelNetwork;
import com.alsavia.anotherscape.world.osrs.QuetzalTransportNetwork;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.Cod;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Most type checks below resolve the registry key on every call instead of caching it, so the same
 * instance answers from its current type, including inside the Mob constructor before any field
 * has been assigned.
 */
public class OsrsNpcEntity extends Monster {
    /**
     * Persistent-data keys for map placements; the mere presence of the placement key marks the
     * NPC as placed, and the home keys are written by bindToOsrsMapPlacement and read back both
     * for roaming limits and for the respawn position.
     */
    private static final String OSRS_MAP_PLACEMENT_TAG = "AnotherScapeOsrsMapPlacement";
    private static final String OSRS_MAP_HOME_X_TAG = "anotherscapeOsrsMapHomeX";
    private static final String OSRS_MAP_HOME_Y_TAG = "anotherscapeOsrsMapHomeY";
    private static final String OSRS_MAP_HOME_Z_TAG = "anotherscapeOsrsMapHomeZ";
    private static final String OSRS_MAP_HOME_YAW_TAG = "anotherscapeOsrsMapHomeYaw";
    private static final String OSRS_MAP_HOME_RADIUS_TAG = "anotherscapeOsrsMapHomeRadius";
    /**
     * Owner UUID stored as a string; the empty string means no owner, and getPetOwnerUUID turns
     * blank or malformed text into null.
     */
    private static final EntityDataAccessor<String> DATA_PET_OWNER = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.STRING);
    /**
     * Client-visible copy of the arena scale; tickNpc keeps it equal to the persistent
     * ARENA_SCALE_TAG value, clamped to 0.1..32.
     */
    private static final EntityDataAccessor<Float> DATA_ARENA_SCALE = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Mirrors breedingAge < 0 so clients can shrink the entity by BABY_SCALE without knowing the
     * age counter.
     */
    private static final EntityDataAccessor<Boolean> DATA_BREEDING_BABY = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Name of a clip that overrides normal clip selection; empty means none, and the server clears
     * it when forcedBossAnimationTicks runs out.
     */
    private static final EntityDataAccessor<String> DATA_FORCED_BOSS_CLIP = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.STRING);
    /**
     * Synced placement flag; isOsrsMapPlacement also accepts the persistent tag, so either source
     * marks the NPC as placed.
     */
    private static final EntityDataAccessor<Boolean> DATA_OSRS_MAP_PLACEMENT = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Fishing-spot method and fish names for clients, stored as empty strings when unset.
     */
    private static final EntityDataAccessor<String> DATA_FISHING_SPOT_METHOD = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_FISHING_SPOT_FISH = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.STRING);
    /**
     * -1 means no style; setNylocasVasiliasStyle stores 0..2, and the idle clip becomes green for
     * 1 and blue for 2.
     */
    private static final EntityDataAccessor<Integer> DATA_NYLOCAS_VASILIAS_STYLE = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.INT);
    /**
     * Zulrah form starts at -1 (unset) and is written only by package code through setZulrahForm.
     */
    private static final EntityDataAccessor<Integer> DATA_ZULRAH_FORM = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.INT);
    /**
     * While dive ticks are above zero, hurt rejects every hit on a Zulrah-managed NPC.
     */
    private static final EntityDataAccessor<Integer> DATA_ZULRAH_DIVE = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.INT);
    /**
     * Holds one of the three protection prayer ids or the empty string; any other value is
     * rejected by setActiveProtectionPrayer.
     */
    private static final EntityDataAccessor<String> DATA_ACTIVE_PROTECTION_PRAYER = SynchedEntityData.defineId(OsrsNpcEntity.class, EntityDataSerializers.STRING);
    private static final String ACTIVE_PROTECTION_PRAYER_TAG = "ActiveProtectionPrayer";

    public static final String ARENA_SCALE_TAG = "anotherscapeArenaScale";
    /**
     * Exact path ids that get a slayer health band and a nonzero loot tier; the band itself is
     * chosen by fragment matching in slayerHealthFor, so an id must be listed here before its
     * fragments matter.
     */
    private static final Set<String> SLAYER_NPC_IDS = Set.of("giant_rat", "choke_devil", "marble_gargoyle", "nechryarch", "giant_spider", "scorpion", "moss_giant", "hill_giant", "zombie", "lesser_demon", "greater_demon", "hellhound", "bloodveld", "turoth", "kurask", "basilisk", "cave_horror", "aberrant_spectre", "crawling_hand", "crushing_hand", "cave_bug", "cave_crawler", "chasm_crawler", "banshee", "screaming_banshee", "twisted_banshee", "screaming_twisted_banshee", "rockslug", "giant_rockslug", "cockatrice", "cockathrice", "moonlight_cockatrice", "pyrefiend", "basilisk_knight", "flaming_pyrelord", "infernal_mage", "malevolent_mage", "jelly", "warped_jelly", "chilled_jelly", "vitreous_jelly", "terrorbird", "mutated_terrorbird", "tortoise", "mutated_tortoise", "fever_spider", "brine_rat", "desert_lizard", "molanisk", "dagannoth", "killerwatt", "harpie_bug_swarm", "deviant_spectre", "ancient_zygomite", "cave_abomination", "abhorrent_spectre", "insatiable_bloodveld", "spiked_turoth", "king_kurask", "monstrous_basilisk", "basilisk_sentinel", "ankou", "aquanite", "elder_aquanite", "araxyte", "dreadborn_araxyte", "aviansie", "cave_kraken", "cyclops", "earth_warrior", "fire_giant", "flesh_crawler", "ice_giant", "ice_warrior", "kalphite_worker", "kalphite_soldier", "kalphite_guardian", "lizardman", "lizardman_brute", "lizardman_shaman", "minotaur", "mogre", "otherworldly_being", "rock_crab", "sand_crab", "giant_sea_snake", "shadow_warrior", "skeletal_wyvern", "spitting_wyvern", "taloned_wyvern", "long_tailed_wyvern", "spiritual_ranger", "spiritual_mage", "spiritual_warrior", "suqah", "tzhaar_ket", "tzhaar_xil", "tzhaar_mej", "waterfiend", "werewolf", "wyrm", "shadow_wyrm", "dark_beast", "night_beast", "greater_abyssal_demon", "guardian_drake", "smoke_devil", "nuclear_smoke_devil", "repugnant_spectre", "tormented_demon", "bronze_dragon", "iron_dragon", "steel_dragon", "mithril_dragon", "adamant_dragon", "rune_dragon", "frost_dragon", "sulphur_nagua", "frost_nagua");

    /**
     * Walk-animation speed above which the walk clip replaces idle.
     */
    private static final float WALK_SPEED_THRESHOLD = 0.01F;
    /**
     * Tick budgets for one-shot clips; death uses the larger of DEATH_ANIMATION_TICKS and any
     * per-type configured length.
     */
    private static final int ATTACK_ANIMATION_TICKS = 40;
    private static final int FLINCH_ANIMATION_TICKS = 40;
    private static final int DEATH_ANIMATION_TICKS = 80;
    /**
     * About 4.2 seconds at 20 ticks per second, further adjusted by adjustedTickDelay inside
     * GemstoneCrabAttackGoal.
     */
    private static final int GEMSTONE_CRAB_ATTACK_INTERVAL_TICKS = 84;
    /**
     * 600 ticks is 30 seconds, used when no anotherscapeRespawnDelayTicks value is stored.
     */
    private static final int DEFAULT_RESPAWN_DELAY_TICKS = 600;
    private static final String RESPAWN_AT_GAME_TIME_TAG = "anotherscapeRespawnAtGameTime";
    /**
     * Squared distances: pets start following beyond 3 blocks, stop within 2 blocks and teleport
     * beyond 12; the gap between 2 and 3 keeps them from starting and stopping every tick.
     */
    private static final double PET_START_FOLLOW_DISTANCE_SQR = 9.0;
    private static final double PET_STOP_FOLLOW_DISTANCE_SQR = 4.0;
    private static final double PET_TELEPORT_DISTANCE_SQR = 144.0;
    private static final double PET_FOLLOW_SPEED = 1.1;
    /**
     * Navigation speed multipliers for aquatic goals; apex predators use both the faster hunt and
     * the faster wander value, manta rays only a faster hunt.
     */
    private static final double APEX_AQUATIC_HUNT_SPEED = 1.0;
    private static final double APEX_AQUATIC_WANDER_SPEED = 0.9;
    private static final double MANTA_RAY_HUNT_SPEED = 0.8;
    private static final double STANDARD_AQUATIC_HUNT_SPEED = 0.75;
    private static final double STANDARD_AQUATIC_WANDER_SPEED = 0.65;
    private static final int AQUATIC_WANDER_INTERVAL = 60;
    /**
     * 24000 ticks, or 20 minutes, for a newborn to grow; setBaby(true) starts the counter at its
     * negative.
     */
    private static final int BABY_GROW_TICKS = 20 * 20 * 60;
    /**
     * Each accepted feeding moves a baby 2400 ticks (2 minutes) closer to adult.
     */
    private static final int BABY_FEED_GROWTH_TICKS = 20 * 60 * 2;
    /**
     * Both parents wait 6000 ticks (5 minutes) after breeding before they can enter love again.
     */
    private static final int BREEDING_COOLDOWN_TICKS = 20 * 60 * 5;
    /**
     * 600 ticks (30 seconds) of love mode after an adult is fed.
     */
    private static final int LOVE_TICKS = 30 * 20;
    /**
     * Multiplied into the dimensions of babies after arena scale.
     */
    private static final float BABY_SCALE = 0.75F;
    /**
     * The Maiden's box is extended this many blocks below its feet when the model or hit box is
     * built, not for movement.
     */
    private static final double MAIDEN_HITBOX_FLOOR_EXTENSION = 3.0;
    /**
     * Hitbox size the Hueycoatl is forced to regardless of its registered dimensions.
     */
    private static final float HUEYCOATL_HITBOX_WIDTH = 21.0F;
    private static final float HUEYCOATL_HITBOX_HEIGHT = 32.0F;
    static final float PESTILENT_BLOAT_COMBAT_PICK_RADIUS = 3.75F;

    private static final String IDLE_CLIP = "idle";
    private static final String WALK_CLIP = "walk";
    private static final String ATTACK_CLIP = "attack";
    private static final String FLINCH_CLIP = "flinch";
    private static final String DEATH_CLIP = "death";

    /**
     * Counts down from ATTACK_ANIMATION_TICKS; while positive the attack clip wins over walk and
     * idle.
     */
    private int attackAnimationTicks;
    /**
     * While positive, each tick stops navigation and damps horizontal velocity to 20%, so attacks
     * and forced boss clips play in place.
     */
    private int attackMovementLockTicks;
    /**
     * Counts down the flinch clip; reset by attacks and forced clips.
     */
    private int flinchAnimationTicks;
    /**
     * Package-visible counters for boss projectile logic kept on the entity so each boss instance
     * has its own.
     */
    private int bossProjectileCooldown;
    private int bossProjectileAttackNumber;
    private int attackSoundCooldown;
    /**
     * Remaining ticks of the forced boss clip on the server.
     */
    private int forcedBossAnimationTicks;
    /**
     * hurtTime from the previous tick; a rise means a new hit and starts the flinch clip.
     */
    private int previousHurtTime;
    /**
     * Guards spawnDeathReplacementIfNeeded so a death produces at most one replacement.
     */
    private boolean spawnedDeathReplacement;
    /**
     * Aquatic flag fixed in the constructor; before movementProfileInitialized is set,
     * usesAquaticMovement falls back to a type lookup because the Mob constructor already calls
     * createNavigation and registerGoals.
     */
    private boolean aquaticMovement;
    private boolean movementProfileInitialized;
    /**
     * Set after the first server tick rescales slayer health; it is not saved, and rescaling again
     * after a reload keeps the same health fraction.
     */
    private boolean slayerHealthBalanced;
    /**
     * Negative counts up to adulthood, positive counts down a breeding cooldown, zero means an
     * adult that can enter love.
     */
    private int breedingAge;
    private int loveTicks;
    /**
     * Clip the renderer is told about and the tick it began, used to report elapsed time for
     * one-shot clips.
     */
    private String activeClip = IDLE_CLIP;
    private int clipStartTick;
    /**
     * False while the superclass constructors run, so makeBoundingBox and setPos avoid model
     * lookups before this class is set up.
     */
    private boolean modelBoundsReady;
    /**
     * True inside tick and move so makeBoundingBox returns the plain logical box instead of the
     * model box.
     */
    private boolean usingMovementBounds;

    /**
     * Order matters: the aquatic flag is fixed first, then special movement replaces the
     * controllers chosen during super construction, then dimensions are recomputed now that fields
     * exist, and only then is the model box installed.
     */
    public OsrsNpcEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        this.aquaticMovement = isAquaticEntityType();
        this.movementProfileInitialized = true;
        configureSpecialMovement();
        if (isOlmPart() || NpcModelVisuals.usesPlayerRelativeSize(this)) {
            refreshDimensions();
        }
        this.modelBoundsReady = true;
        setBoundingBox(makeBoundingBox());
    }

    /**
     * Turns the NPC into a plain melee fighter for public rift events: every goal and target goal
     * is removed, so it fights only a target set from outside, gives no experience, never rescales
     * its health and picks up no loot.
     */
    public void configurePublicRiftCombat() {
        goalSelector.removeAllGoals(goal -> true);
        targetSelector.removeAllGoals(goal -> true);
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0D, false));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        slayerHealthBalanced = true;
        xpReward = 0;
        setCanPickUpLoot(false);
    }

    /**
     * Builds the model-facing box: the Maiden's box is lowered by MAIDEN_HITBOX_FLOOR_EXTENSION,
     * e.g. minY 64 becomes 61, and outside tick and move NpcModelBounds may widen it further to
     * the client model.
     */
    @Override
    protected AABB makeBoundingBox() {
        AABB bounds = super.makeBoundingBox();
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        if (key != null
                && "anotherscape".equals(key.getNamespace())
                && "the_maiden_of_sugadinti".equals(key.getPath())) {
            bounds = new AABB(bounds.minX, bounds.minY - MAIDEN_HITBOX_FLOOR_EXTENSION, bounds.minZ,
                    bounds.maxX, bounds.maxY, bounds.maxZ);
        }
        return modelBoundsReady && !usingMovementBounds
                ? NpcModelBounds.forEntity(this, bounds)
                : bounds;
    }

    /**
     * The vanilla dimension box with neither the Maiden extension nor model bounds, used for
     * spawning checks.
     */
    public AABB getMovementBoundingBox() {
        return super.makeBoundingBox();
    }

    /**
     * Both the liquid and collision tests use the logical box, so an oversized model does not
     * block spawning.
     */
    @Override
    public boolean checkSpawnObstruction(LevelReader level) {
        // NPC client models can be substantially larger than their gameplay hitboxes. Keep spawning
        // and collision gameplay based on the logical bounds, while the separate model index
        // drives clicks and hit validation.
        return !level.containsAnyLiquid(getMovementBoundingBox())
                && level.isUnobstructed(this, Shapes.create(getMovementBoundingBox()));
    }

    /**
     * Without a model, shopkeepers and thievable NPCs get an accessible pick radius and the
     * pestilent bloat an expanded combat one, both resolved by NpcInteractionTargeting from the
     * vanilla radius.
     */
    @Override
    public float getPickRadius() {
        // When a client model exists, normal pick range remains authoritative and the
        // synchronized model-bound index chooses the specific NPC.
        if (modelBoundsReady && NpcModelBounds.model(NpcModelVisuals.meshAssetName(this)) != null) {
            return super.getPickRadius();
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        boolean accessibleInteractionTarget = hasStore()
                || OsrsGeneratedContent.isThievableNpc(key);
        return NpcInteractionTargeting.resolvePickRadius(super.getPickRadius(),
                usesExpandedCombatTarget(), accessibleInteractionTarget);
    }

    /**
     * Only the pestilent bloat without a registered client model gets the expanded combat target.
     */
    boolean usesExpandedCombatTarget() {
        if (NpcModelBounds.model(NpcModelVisuals.meshAssetName(this)) != null) return false;
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return key != null && "anotherscape".equals(key.getNamespace())
                && "pestilent_bloat".equals(key.getPath());
    }

    /**
     * Defaults of 12 health, 0.25 speed, 2 attack damage and 24 follow range.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return createAttributes(12.0D, 0.25D, 2.0D, 24.0D);
    }

    public static AttributeSupplier.Builder createAttributes(
            double maxHealth,
            double movementSpeed,
            double attackDamage,
            double followRange
    ) {
        // Flying speed copies movement speed so hover NPCs driven by FlyingMoveControl move at
        // their walking rate.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, maxHealth)
                .add(Attributes.MOVEMENT_SPEED, movementSpeed)
                .add(Attributes.FLYING_SPEED, movementSpeed)
                .add(Attributes.ATTACK_DAMAGE, attackDamage)
                .add(Attributes.FOLLOW_RANGE, followRange);
    }

    /**
     * Server-side shop handling and daylight burning run before vanilla aiStep so the frozen state
     * and fire apply to this tick's AI.
     */
    @Override
    public void aiStep() {
        if (!level().isClientSide() && hasStore()) {
            // Store NPCs stay fixed at their shopfront and never hold a target.
            keepStoreStationary();
        }
        // Map placements and rift NPCs never burn; other types burn for 8 seconds when their type
        // is listed as burning in daylight and vanilla reports a sun-burn tick.
        if (isAlive()
                && !isOsrsMapPlacement()
                && !PublicRiftEvents.isRiftEntity(this)
                && OsrsGeneratedContent.burnsInDaylight(BuiltInRegistries.ENTITY_TYPE.getKey(getType()))
                && isSunBurnTick()) {
            igniteForSeconds(8.0F);
        }
        super.aiStep();
    }

    /** Whether this NPC runs any kind of shop. */
    public boolean hasStore() {
        // An NPC counts as a store when any one of the four shop systems claims it; this also
        // widens its pick radius and freezes it each server tick.
        return SupplyShopkeeperSpawnEggItem.isShopkeeper(this)
                || GracefulShop.isMerchant(this)
                || SkillCapeShop.isMerchant(this)
                || OsrsShopTrading.shopFor(this) != null;
    }

    /**
     * Sets NoAi only when it is not already set, then clears navigation, target and velocity on
     * every call so nothing pushed in between carries over.
     */
    private void keepStoreStationary() {
        if (!isNoAi()) setNoAi(true);
        getNavigation().stop();
        setTarget(null);
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Defaults use empty strings and -1 to mean unset, which every getter and the clip selection
     * rely on.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PET_OWNER, "");
        builder.define(DATA_ARENA_SCALE, 1.0F);
        builder.define(DATA_BREEDING_BABY, false);
        builder.define(DATA_FORCED_BOSS_CLIP, "");
        builder.define(DATA_OSRS_MAP_PLACEMENT, false);
        builder.define(DATA_FISHING_SPOT_METHOD, "");
        builder.define(DATA_FISHING_SPOT_FISH, "");
        builder.define(DATA_NYLOCAS_VASILIAS_STYLE, -1);
        builder.define(DATA_ZULRAH_FORM, -1);
        builder.define(DATA_ZULRAH_DIVE, 0);
        builder.define(DATA_ACTIVE_PROTECTION_PRAYER, "");
    }

    /**
     * The finally block restores the model box and refreshes the index even when tickNpc returns
     * early or throws.
     */
    @Override
    public void tick() {
        // Tick on the logical movement box, then restore the model box and refresh the index.
        usingMovementBounds = true;
        setBoundingBox(super.makeBoundingBox());
        try {
            tickNpc();
        } finally {
            usingMovementBounds = false;
            setBoundingBox(makeBoundingBox());
            NpcModelBoundsIndex.update(this);
        }
    }

    /**
     * move can run inside tick while the movement flag is already set, so the previous flag is
     * restored instead of cleared, and the index is refreshed only for moves outside tick; tick's
     * own finally covers nested moves.
     */
    @Override
    public void move(MoverType type, Vec3 movement) {
        boolean previous = usingMovementBounds;
        usingMovementBounds = true;
        setBoundingBox(super.makeBoundingBox());
        try {
            super.move(type, movement);
        } finally {
            usingMovementBounds = previous;
            setBoundingBox(makeBoundingBox());
            if (!usingMovementBounds) {
                NpcModelBoundsIndex.update(this);
            }
        }
    }

    /**
     * Constructors call setPos before modelBoundsReady is set, and tick or move handle their own
     * refresh, so only stand-alone position changes update the index here.
     */
    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        if (modelBoundsReady && !usingMovementBounds) {
            NpcModelBoundsIndex.update(this);
        }
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        NpcModelBoundsIndex.added(this);
    }

    /**
     * The index entry is dropped before vanilla removal so no lookup finds an entity that is
     * leaving the level.
     */
    @Override
    public void onRemovedFromLevel() {
        NpcModelBoundsIndex.removed(this);
        super.onRemovedFromLevel();
    }

    /**
     * Zulrah and Hueycoatl are frozen before vanilla tick so that tick's movement starts from zero
     * velocity.
     */
    private void tickNpc() {
        if (ZulrahEncounter.manages(this) && !isPlayerPet()) {
            ZulrahEncounter.freeze(this);
        }
        if (isHueycoatl()) {
            lockHueycoatlMovement();
        }
        // Vanilla tick runs aiStep and movement; lava floating is applied afterwards so it
        // corrects the position just computed.
        super.tick();
        if (walksOnLava()) {
            floatOnLava();
        }
        if (!level().isClientSide()) {
            // A Hueycoatl found outside the raid dimension is discarded on the server and the rest
            // of the tick is skipped.
            ResourceLocation runtimeId = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
            if (runtimeId != null && "anotherscape".equals(runtimeId.getNamespace())
                    && "hueycoatl".equals(runtimeId.getPath())
                    && !level().dimension().equals(RaidDimension.RAID_LEVEL)) {
                discard();
                return;
            }
            // Keeps the synced scale equal to the persistent tag, e.g. a stored 40 clamps to 32
            // and a missing tag means 1; changes under 0.001 are ignored to avoid needless
            // dimension refreshes.
            float persistentScale = getPersistentData().contains(ARENA_SCALE_TAG)
                    ? Mth.clamp(getPersistentData().getFloat(ARENA_SCALE_TAG), 0.1F, 32.0F)
                    : 1.0F;
            if (Math.abs(persistentScale - entityData.get(DATA_ARENA_SCALE)) > 0.001F) {
                entityData.set(DATA_ARENA_SCALE, persistentScale);
                refreshDimensions();
            }
            // Slayer health is rebalanced once per loaded instance, on its first server tick.
            if (!slayerHealthBalanced) {
                slayerHealthBalanced = true;
                applySlayerHealthBand();
            }
            tickBreedingState();
            OsrsChickenEggLaying.tick(this);
        }
        // Gemstone crabs, quetzals and the Leviathan keep vertical velocity so gravity still
        // applies but never move sideways.
        if (isGemstoneCrabEntity() || isQuetzalTransportEntity()) {
            getNavigation().stop();
            setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
        }
        if (isLeviathan()) {
            getNavigation().stop();
            setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
        }
        // Locked again after vanilla tick because goals and physics may have set movement in
        // between.
        if (isHueycoatl()) {
            lockHueycoatlMovement();
        }
        // When a touched crab crystal is solved, the rest of the tick is skipped, including
        // mechanics, timers and clip updates.
        if (touchesJewelledCrabCrystal()) {
            return;
        }
        // Hover NPCs have gravity switched off every tick unless they swim.
        if (usesHoverPlacement() && !usesAquaticMovement()) {
            setNoGravity(true);
        }

        // Exactly one behavior branch runs: Olm parts, thralls, pets, then non-rift NPCs; Tekton's
        // tick returning true replaces the generic boss mechanics, and rift NPCs get none of
        // these.
        if (isOlmPart()) {
            tickOlmPart();
        } else if (CombatThralls.isThrall(this)) {
            CombatThralls.tick(this);
        } else if (isPlayerPet()) {
            tickPetFollower();
        } else if (!PublicRiftEvents.isRiftEntity(this)) {
            RaidDimension.tickAnchoredCacheBoss(this);
            if (ZulrahEncounter.manages(this)) {
                ZulrahEncounter.tick(this);
            } else if (!TektonEncounter.tick(this)) {
                BossMechanics.tick(this);
                BossEncounterMechanics.tick(this);
            }
        }

        // Hurt reaction is evaluated after the behavior branch so a hit this tick overrides an
        // attack clip started earlier in the tick.
        updateHurtReactionState();

        if (attackAnimationTicks > 0) {
            attackAnimationTicks--;
        }
        // The lock stops navigation each tick and keeps 20% of horizontal speed, so a strike roots
        // the NPC for its duration.
        if (attackMovementLockTicks > 0) {
            attackMovementLockTicks--;
            getNavigation().stop();
            setDeltaMovement(getDeltaMovement().multiply(0.2D, 1.0D, 0.2D));
        }
        if (attackSoundCooldown > 0) {
            attackSoundCooldown--;
        }
        // Only the server clears the forced clip; clients learn through the synced value reaching
        // empty.
        if (!level().isClientSide() && forcedBossAnimationTicks > 0 && --forcedBossAnimationTicks == 0)
            entityData.set(DATA_FORCED_BOSS_CLIP, "");
        // Uses a partial tick of 1.0 so the server picks the clip for the end of the tick,
        // restarting elapsed time only when the clip name changes.
        startClipIfChanged(resolveOsrsAnimationClip(1.0F));
    }

    /**
     * Clamped again on read so a synced value outside 0.1..32 cannot produce extreme dimensions.
     */
    public float getArenaScale() {
        return Mth.clamp(entityData.get(DATA_ARENA_SCALE), 0.1F, 32.0F);
    }

    public boolean isOsrsMapPlacement() {
        return entityData.get(DATA_OSRS_MAP_PLACEMENT) || getPersistentData().contains(OSRS_MAP_PLACEMENT_TAG);
    }

    /**
     * Sets only the synced flag; the persistent placement key is written by
     * bindToOsrsMapPlacement.
     */
    public void setOsrsMapPlacement(boolean placement) {
        entityData.set(DATA_OSRS_MAP_PLACEMENT, placement);
    }

    /**
     * Null method or fish names are stored as empty strings so the synced values are never null.
     */
    public void setFishingSpotClientData(String method, String fish) {
        entityData.set(DATA_FISHING_SPOT_METHOD, method == null ? "" : method);
        entityData.set(DATA_FISHING_SPOT_FISH, fish == null ? "" : fish);
    }

    public String fishingSpotMethod() {
        return entityData.get(DATA_FISHING_SPOT_METHOD);
    }

    public String fishingSpotFish() {
        return entityData.get(DATA_FISHING_SPOT_FISH);
    }

    /**
     * Returns the empty string when the NPC has no placement key.
     */
    public String osrsMapPlacementKey() {
        return getPersistentData().getString(OSRS_MAP_PLACEMENT_TAG);
    }

    /**
     * Records the home, a roaming radius of at least 1 and a slayer respawn of the given type at
     * the block containing the home, e.g. (10.7, 64.0, -3.2) rounds to block (10, 64, -4), then
     * marks it placed, persistent and restricted to its home.
     */
    public void bindToOsrsMapPlacement(
            String placementKey,
            double homeX,
            double homeY,
            double homeZ,
            float homeYaw,
            int roamingRadius,
            ResourceLocation respawnEntityType
    ) {
        CompoundTag tag = getPersistentData();
        tag.putString(OSRS_MAP_PLACEMENT_TAG, placementKey);
        tag.putDouble(OSRS_MAP_HOME_X_TAG, homeX);
        tag.putDouble(OSRS_MAP_HOME_Y_TAG, homeY);
        tag.putDouble(OSRS_MAP_HOME_Z_TAG, homeZ);
        tag.putFloat(OSRS_MAP_HOME_YAW_TAG, homeYaw);
        tag.putInt(OSRS_MAP_HOME_RADIUS_TAG, Math.max(1, roamingRadius));
        tag.putBoolean("anotherscapeSlayerRespawn", true);
        tag.putString("anotherscapeSlayerRespawnType", respawnEntityType.toString());
        BlockPos blockHome = BlockPos.containing(homeX, homeY, homeZ);
        tag.putInt("anotherscapeSlayerRespawnX", blockHome.getX());
        tag.putInt("anotherscapeSlayerRespawnY", blockHome.getY());
        tag.putInt("anotherscapeSlayerRespawnZ", blockHome.getZ());
        tag.putFloat("anotherscapeSlayerRespawnYaw", homeYaw);
        setOsrsMapPlacement(true);
        setPersistenceRequired();
        restoreOsrsMapPlacementHome();
    }

    /**
     * Derives the placement flag from the persistent key; used on load and for death replacements
     * that inherited the parent's tags.
     */
    private void restoreOsrsMapPlacementState() {
        setOsrsMapPlacement(getPersistentData().contains(OSRS_MAP_PLACEMENT_TAG));
        restoreOsrsMapPlacementHome();
    }

    /**
     * Needs the placement flag plus x, y, z and radius tags; yaw is optional, and a stored radius
     * below 1 is raised to 1.
     */
    private void restoreOsrsMapPlacementHome() {
        CompoundTag tag = getPersistentData();
        if (!isOsrsMapPlacement()
                || !tag.contains(OSRS_MAP_HOME_X_TAG)
                || !tag.contains(OSRS_MAP_HOME_Y_TAG)
                || !tag.contains(OSRS_MAP_HOME_Z_TAG)
                || !tag.contains(OSRS_MAP_HOME_RADIUS_TAG)) {
            return;
        }
        restrictTo(
                BlockPos.containing(
                        tag.getDouble(OSRS_MAP_HOME_X_TAG),
                        tag.getDouble(OSRS_MAP_HOME_Y_TAG),
                        tag.getDouble(OSRS_MAP_HOME_Z_TAG)
                ),
                Math.max(1, tag.getInt(OSRS_MAP_HOME_RADIUS_TAG))
        );
    }

    /**
     * Writes the persistent tag so the scale survives saves and tickNpc keeps the synced copy
     * matching, and updates the synced value now so dimensions change this tick.
     */
    public void setArenaScale(float scale) {
        float safeScale = Mth.clamp(scale, 0.1F, 32.0F);
        getPersistentData().putFloat(ARENA_SCALE_TAG, safeScale);
        entityData.set(DATA_ARENA_SCALE, safeScale);
        refreshDimensions();
    }

    public int getNylocasVasiliasStyle() {
        return entityData.get(DATA_NYLOCAS_VASILIAS_STYLE);
    }

    public int getZulrahForm() {
        return entityData.get(DATA_ZULRAH_FORM);
    }

    void setZulrahForm(int form) {
        entityData.set(DATA_ZULRAH_FORM, form);
    }

    public int getZulrahDiveTicks() {
        return entityData.get(DATA_ZULRAH_DIVE);
    }

    void setZulrahDiveTicks(int ticks) {
        entityData.set(DATA_ZULRAH_DIVE, ticks);
    }

    /**
     * floorMod maps any integer into 0..2, e.g. -1 becomes 2 and 4 becomes 1, so the idle clip
     * switch sees only valid styles.
     */
    public void setNylocasVasiliasStyle(int style) {
        int normalizedStyle = Math.floorMod(style, 3);
        getPersistentData().putInt("anotherscapeTobVasiliasStyle", normalizedStyle);
        entityData.set(DATA_NYLOCAS_VASILIAS_STYLE, normalizedStyle);
    }

    public String getActiveProtectionPrayer() {
        return entityData.get(DATA_ACTIVE_PROTECTION_PRAYER);
    }

    /**
     * Null becomes the empty string before the switch; only the three protection prayer ids are
     * stored as given, everything else is stored as empty.
     */
    public void setActiveProtectionPrayer(String prayerId) {
        String normalized = switch (prayerId == null ? "" : prayerId) {
            case "protect_from_magic", "protect_from_missiles", "protect_from_melee" -> prayerId;
            default -> "";
        };
        entityData.set(DATA_ACTIVE_PROTECTION_PRAYER, normalized);
    }

    /**
     * Scale, baby state and placement flag all change dimensions, so both sides refresh when any
     * of them syncs.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_ARENA_SCALE.equals(key) || DATA_BREEDING_BABY.equals(key) || DATA_OSRS_MAP_PLACEMENT.equals(key)) {
            refreshDimensions();
        }
    }

    /**
     * Non-listed types and entities without a max-health attribute are untouched; otherwise the
     * health fraction is kept, e.g. 6 of 12 rebalanced to a nechryarch band of 165 becomes 82.5,
     * never below 1.
     */
    private void applySlayerHealthBand() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        String id = key == null ? "" : key.getPath();
        if (!SLAYER_NPC_IDS.contains(id)) return;
        AttributeInstance maxHealthAttribute = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealthAttribute == null) return;
        double oldMaximum = Math.max(1.0, getMaxHealth());
        double targetMaximum = slayerHealthFor(id);
        float healthRatio = Mth.clamp((float) (getHealth() / oldMaximum), 0.0F, 1.0F);
        maxHealthAttribute.setBaseValue(targetMaximum);
        setHealth(Math.max(1.0F, (float) targetMaximum * healthRatio));
    }

    /**
     * The first matching rule wins, which makes order matter: greater_abyssal_demon hits
     * greater_abyssal for 96 before demon, fire_giant hits 64 before giant, spiritual_warrior hits
     * spiritual for 64, and rock_crab matches nothing and gets 24.
     */
    private static double slayerHealthFor(String id) {
        if ("choke_devil".equals(id)) return 120.0;
        if ("marble_gargoyle".equals(id)) return 155.0;
        if ("nechryarch".equals(id)) return 165.0;
        // Highest generic band; dark beasts, rune dragons and wyverns land here.
        if (containsAny(id, "dark_beast", "night_beast", "greater_abyssal", "guardian_drake",
                "nuclear", "tormented", "rune_dragon", "adamant_dragon", "mithril_dragon",
                "wyvern", "shadow_wyrm", "smoke_devil")) return 96.0;
        // Middle band; any id containing dragon, demon or spectre that was not caught above lands
        // here, such as frost_dragon.
        if (containsAny(id, "dragon", "demon", "spectre", "bloodveld", "turoth", "kurask",
                "basilisk", "aquanite", "araxyte", "kraken", "spiritual", "tzhaar", "suqah",
                "fire_giant", "lizardman_shaman", "hellhound")) return 64.0;
        // Fragments are plain substrings, so cock also matches cockatrice and cockathrice and
        // giant matches every giant not caught earlier.
        if (containsAny(id, "giant", "horror", "cock", "pyre", "mage", "jelly", "terrorbird",
                "tortoise", "dagannoth", "killer", "zygomite", "ankou", "aviansie", "cyclops",
                "warrior", "kalphite", "lizardman", "otherworld", "snake", "werewolf",
                "nagua", "molanisk", "abhorrent", "deviant")) return 40.0;
        return 24.0;
    }

    /**
     * True only for the mod namespace and an exact listed path.
     */
    public static boolean isSlayerNpc(ResourceLocation key) {
        return key != null && "anotherscape".equals(key.getNamespace())
                && SLAYER_NPC_IDS.contains(key.getPath());
    }

    /**
     * Maps the health band to a tier: 0 for non-slayer types, 3 for 96 or more (including 120, 155
     * and 165), 2 for 64 and 1 for 40 or 24.
     */
    public static int slayerLootTier(ResourceLocation key) {
        if (!isSlayerNpc(key)) return 0;
        double health = slayerHealthFor(key.getPath());
        if (health >= 96.0) return 3;
        if (health >= 64.0) return 2;
        return 1;
    }

    /**
     * Substring check without word boundaries, unlike hasIdToken.
     */
    private static boolean containsAny(String value, String... fragments) {
        for (String fragment : fragments) {
            if (value.contains(fragment)) return true;
        }
        return false;
    }

    /**
     * Server-side and living NPCs only; returns whether CoxRaidFlow solved a crystal this NPC
     * touched.
     */
    private boolean touchesJewelledCrabCrystal() {
        if (level().isClientSide() || isDeadOrDying()) return false;
        return CoxRaidFlow.trySolveTouchedCrabCrystal(this);
    }

    private boolean isJewelledCrabPuzzleEntity() {
        return CoxRaidFlow.isJewelledCrab(getType());
    }

    /**
     * The attack clip and sound start before vanilla swing so living NPCs animate every swing.
     */
    @Override
    public void swing(InteractionHand hand) {
        if (!isDeadOrDying()) {
            triggerAttackAnimation();
        }
        super.swing(hand);
    }

    /**
     * Pets, Akkha or Lowerniel while they block melee, and passive NPCs hitting anything other
     * than their allowed prey refuse the hit without animating; the && binds only the passive
     * check.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        if (isPlayerPet() || AkkhaEncounter.blocksMeleeAttacks(this)
                || LowernielDrakanEncounter.blocksMeleeAttacks(this)
                || isPassiveNpcEntity() && !isAllowedAquaticPrey(target)) {
            return false;
        }
        if (!isDeadOrDying()) triggerAttackAnimation();
        boolean attacked = super.doHurtTarget(target);
        // The server spawns the melee impact visual whether or not vanilla reported a landed hit.
        if (!level().isClientSide() && level() instanceof ServerLevel serverLevel) {
            CombatStyleVisuals.spawnMeleeImpact(serverLevel, target);
        }
        return attacked;
    }

    /**
     * Replaces vanilla death handling: pets that are not thralls vanish at once, fixed phase
     * bosses wait out their death clip and spawn the next phase, and slayer respawns wait for a
     * game-time deadline while hidden.
     */
    @Override
    protected void tickDeath() {
        playDeathSoundOnce();
        if (isPlayerPet() && !CombatThralls.isThrall(this)) {
            discard();
            return;
        }
        // A delayed respawn applies only when there is no fixed next phase but a slayer respawn
        // type is stored.
        boolean delayedRespawn = deathReplacementType() == null && respawningReplacementType() != null;
        if (delayedRespawn && !level().isClientSide()) {
            CompoundTag tag = getPersistentData();
            // Deadlines use overworld game time so NPCs in any dimension share one clock.
            long now = ((ServerLevel) level()).getServer().overworld().getGameTime();
            // A deadline is set only if none exists and the group countdown, if any, can start;
            // the second contains check stops this entity overwriting the shared deadline the
            // group countdown just wrote to every member.
            if (!tag.contains(RESPAWN_AT_GAME_TIME_TAG)
                    && (!tag.contains("anotherscapeRespawnGroup")
                    || startRespawnGroupCountdown((ServerLevel) level(), now))
                    && !tag.contains(RESPAWN_AT_GAME_TIME_TAG)) {
                tag.putLong(RESPAWN_AT_GAME_TIME_TAG, now + configuredRespawnDelayTicks());
            }
            // Once the deadline passes the replacement spawns and this entity is removed, even if
            // its death clip has not finished.
            if (tag.contains(RESPAWN_AT_GAME_TIME_TAG) && now >= tag.getLong(RESPAWN_AT_GAME_TIME_TAG)) {
                spawnDeathReplacementIfNeeded();
                discard();
                return;
            }
        }
        startClipIfChanged(DEATH_CLIP);
        int elapsed = tickCount - clipStartTick;
        if (elapsed < deathAnimationTicks()) {
            // deathTime stops at 19 and is still 0 on the first death tick, which is what
            // playDeathSoundOnce keys on.
            if (deathTime < 19) {
                deathTime++;
            }
            return;
        }
        // After the death clip, a delayed-respawn NPC stays in the level invisible until its
        // deadline passes.
        if (delayedRespawn) {
            setInvisible(true);
            return;
        }
        spawnDeathReplacementIfNeeded();
        discard();
    }

    /**
     * Returns true when there is no group (blank id or size 1 or less) so the NPC counts down
     * alone; otherwise it returns false until the expected number of members in this level exist
     * and all are dying.
     */
    private boolean startRespawnGroupCountdown(ServerLevel level, long now) {
        CompoundTag ownTag = getPersistentData();
        String groupId = ownTag.getString("anotherscapeRespawnGroup");
        int expectedSize = ownTag.getInt("anotherscapeRespawnGroupSize");
        if (groupId.isBlank() || expectedSize <= 1) return true;

        // Members are found by scanning every entity in this level, so group members in other
        // levels are not counted.
        List<OsrsNpcEntity> members = new ArrayList<>(expectedSize);
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity member
                    && !member.isRemoved()
                    && groupId.equals(member.getPersistentData().getString("anotherscapeRespawnGroup"))) {
                members.add(member);
            }
        }
        if (members.size() < expectedSize
                || members.stream().anyMatch(member -> !member.isDeadOrDying())) {
            return false;
        }

        // All members share the longest configured delay, e.g. delays 600, 1200 and 600 at game
        // time 1000 give every member a deadline of 2200.
        int sharedDelay = members.stream()
                .mapToInt(OsrsNpcEntity::configuredRespawnDelayTicks)
                .max()
                .orElse(configuredRespawnDelayTicks());
        long deadline = now + sharedDelay;
        for (OsrsNpcEntity member : members) {
            member.getPersistentData().putLong(RESPAWN_AT_GAME_TIME_TAG, deadline);
        }
        return true;
    }

    /**
     * Plays on the server on the first death tick only, since deathTime is incremented afterwards.
     */
    private void playDeathSoundOnce() {
        if (deathTime != 0 || level().isClientSide()) {
            return;
        }
        OsrsCombatSounds.playNpcDeath(this);
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    /**
     * A fixed next phase takes precedence; otherwise a slayer respawn type is used and the
     * replacement is anchored to the stored home.
     */
    private void spawnDeathReplacementIfNeeded() {
        EntityType<?> replacementType = deathReplacementType();
        boolean anchoredSlayerRespawn = false;
        if (replacementType == null) {
            replacementType = respawningReplacementType();
            anchoredSlayerRespawn = replacementType != null;
        }
        if (spawnedDeathReplacement || level().isClientSide() || replacementType == null) {
            return;
        }
        // Set before creating the entity so later ticks never spawn a second replacement.
        spawnedDeathReplacement = true;
        Entity replacement = replacementType.create(level());
        if (replacement instanceof OsrsNpcEntity nextStage) {
            CompoundTag persistentData = getPersistentData();
            // The replacement inherits all persistent data, then encounter-specific state, kill
            // credit and the old deadline are removed so it starts fresh; an inherited past
            // deadline would otherwise make its next death respawn at once.
            nextStage.getPersistentData().merge(persistentData);
            PvmEncounterMechanics.resetInheritedState(nextStage);
            ZulrahEncounter.resetInheritedState(nextStage);
            LowernielDrakanEncounter.resetInheritedRoundThreeState(nextStage);
            // Reapplies the placement flag and roaming limits from the inherited tags.
            nextStage.restoreOsrsMapPlacementState();
            SlayerTaskSystem.clearInheritedKillCredit(nextStage);
            nextStage.getPersistentData().remove(RESPAWN_AT_GAME_TIME_TAG);
            LeagueEchoBosses.configureInherited(nextStage);
            // Only slayer respawns keep the custom name; phase transitions take whatever the new
            // type has.
            if (anchoredSlayerRespawn && hasCustomName()) {
                nextStage.setCustomName(getCustomName());
                nextStage.setCustomNameVisible(isCustomNameVisible());
            }
            // Position preference: the exact map home, then the block-rounded respawn point
            // centred with +0.5, then the death spot.
            if (anchoredSlayerRespawn
                    && persistentData.contains(OSRS_MAP_HOME_X_TAG)
                    && persistentData.contains(OSRS_MAP_HOME_Y_TAG)
                    && persistentData.contains(OSRS_MAP_HOME_Z_TAG)) {
                float respawnYaw = persistentData.contains(OSRS_MAP_HOME_YAW_TAG)
                        ? persistentData.getFloat(OSRS_MAP_HOME_YAW_TAG)
                        : getYRot();
                nextStage.moveTo(
                        persistentData.getDouble(OSRS_MAP_HOME_X_TAG),
                        persistentData.getDouble(OSRS_MAP_HOME_Y_TAG),
                        persistentData.getDouble(OSRS_MAP_HOME_Z_TAG),
                        respawnYaw,
                        0.0F
                );
                nextStage.setYBodyRot(respawnYaw);
                nextStage.setYHeadRot(respawnYaw);
            } else if (anchoredSlayerRespawn
                    && persistentData.contains("anotherscapeSlayerRespawnX")
                    && persistentData.contains("anotherscapeSlayerRespawnY")
                    && persistentData.contains("anotherscapeSlayerRespawnZ")) {
                float respawnYaw = persistentData.contains("anotherscapeSlayerRespawnYaw")
                        ? persistentData.getFloat("anotherscapeSlayerRespawnYaw")
                        : getYRot();
                nextStage.moveTo(
                        persistentData.getInt("anotherscapeSlayerRespawnX") + 0.5D,
                        persistentData.getInt("anotherscapeSlayerRespawnY"),
                        persistentData.getInt("anotherscapeSlayerRespawnZ") + 0.5D,
                        respawnYaw,
                        0.0F
                );
                nextStage.setYBodyRot(respawnYaw);
                nextStage.setYHeadRot(respawnYaw);
            } else {
                // Phase transitions appear where the old phase died, facing the same way and
                // keeping its target so the fight continues.
                nextStage.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
                nextStage.setYBodyRot(yBodyRot);
                nextStage.setYHeadRot(getYHeadRot());
                nextStage.setTarget(getTarget());
            }
            nextStage.setPersistenceRequired();
            // Anchored respawns of an arena primary boss restore the arena loot at the new
            // position.
            if (anchoredSlayerRespawn && persistentData.getBoolean("anotherscapeArenaPrimaryBoss")
                    && level() instanceof ServerLevel serverLevel) {
                RaidProtection.restoreArenaLootAt(serverLevel, nextStage.blockPosition());
            }
            RaidDimension.reapplyInheritedPartyHealth(nextStage);
            level().addFreshEntity(nextStage);
        }
    }

    /**
     * Zero on the client, for living NPCs, without a deadline or once it has passed.
     */
    public long respawnRemainingTicks() {
        if (level().isClientSide() || !isDeadOrDying()) return 0L;
        CompoundTag tag = getPersistentData();
        if (!tag.contains(RESPAWN_AT_GAME_TIME_TAG)) return 0L;
        long now = ((ServerLevel) level()).getServer().overworld().getGameTime();
        return Math.max(0L, tag.getLong(RESPAWN_AT_GAME_TIME_TAG) - now);
    }

    /**
     * Negative delays are stored as 0, and an active countdown can only be shortened, e.g. at game
     * time 4000 with deadline 5000 a new delay of 200 moves it to 4200 while 2000 leaves it at
     * 5000.
     */
    public void setRespawnDelayTicks(int delayTicks) {
        int configured = Math.max(0, delayTicks);
        CompoundTag tag = getPersistentData();
        tag.putInt("anotherscapeRespawnDelayTicks", configured);

        if (level().isClientSide() || !isDeadOrDying()
                || !tag.contains(RESPAWN_AT_GAME_TIME_TAG)) {
            return;
        }
        long now = ((ServerLevel) level()).getServer().overworld().getGameTime();
        long configuredDeadline = now + configured;
        if (tag.getLong(RESPAWN_AT_GAME_TIME_TAG) > configuredDeadline) {
            tag.putLong(RESPAWN_AT_GAME_TIME_TAG, configuredDeadline);
        }
    }

    /**
     * The group id is trimmed; joining a different group drops any pending deadline, and a blank
     * id or size of 1 or less removes membership entirely.
     */
    public void setRespawnGroup(String groupId, int expectedSize) {
        CompoundTag tag = getPersistentData();
        String normalized = groupId == null ? "" : groupId.trim();
        String previous = tag.getString("anotherscapeRespawnGroup");
        if (!normalized.equals(previous)) {
            tag.remove(RESPAWN_AT_GAME_TIME_TAG);
        }
        if (normalized.isBlank() || expectedSize <= 1) {
            tag.remove("anotherscapeRespawnGroup");
            tag.remove("anotherscapeRespawnGroupSize");
        } else {
            tag.putString("anotherscapeRespawnGroup", normalized);
            tag.putInt("anotherscapeRespawnGroupSize", expectedSize);
        }
    }

    /**
     * Fixed boss phase chain: each Kalphite Queen moves to its stage 2, Alchemical Hydra steps
     * from phase 1 to 4, and everything else returns null.
     */
    private EntityType<OsrsNpcEntity> deathReplacementType() {
        EntityType<?> type = getType();
        if (type == OsrsGeneratedContent.KALPHITE_QUEEN.get()) {
            return OsrsGeneratedContent.KALPHITE_QUEEN_STAGE_2.get();
        }
        if (type == OsrsGeneratedContent.ECHO_KALPHITE_QUEEN.get()) {
            return OsrsGeneratedContent.ECHO_KALPHITE_QUEEN_STAGE_2.get();
        }
        if (type == OsrsGeneratedContent.ALCHEMICAL_HYDRA.get()) {
            return OsrsGeneratedContent.ALCHEMICAL_HYDRA_PHASE_2.get();
        }
        if (type == OsrsGeneratedContent.ALCHEMICAL_HYDRA_PHASE_2.get()) {
            return OsrsGeneratedContent.ALCHEMICAL_HYDRA_PHASE_3.get();
        }
        if (type == OsrsGeneratedContent.ALCHEMICAL_HYDRA_PHASE_3.get()) {
            return OsrsGeneratedContent.ALCHEMICAL_HYDRA_PHASE_4.get();
        }
        return null;
    }

    /**
     * Requires the respawn flag and a non-blank type id, both written by bindToOsrsMapPlacement or
     * other callers.
     */
    private EntityType<?> respawningReplacementType() {
        CompoundTag tag = getPersistentData();
        if (!tag.getBoolean("anotherscapeSlayerRespawn")) return null;
        String id = tag.getString("anotherscapeSlayerRespawnType");
        if (id.isBlank()) return null;
        return BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
    }

    /**
     * Uses the stored delay if present, else 600 ticks, and never returns a negative value.
     */
    private int configuredRespawnDelayTicks() {
        CompoundTag tag = getPersistentData();
        int configured = tag.contains("anotherscapeRespawnDelayTicks")
                ? tag.getInt("anotherscapeRespawnDelayTicks")
                : DEFAULT_RESPAWN_DELAY_TICKS;
        return Math.max(0, configured);
    }

    /**
     * At least 80 ticks; a longer per-type length from the generated content wins.
     */
    private int deathAnimationTicks() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return Math.max(DEATH_ANIMATION_TICKS, OsrsGeneratedContent.deathAnimationTicks(key));
    }

    public String getOsrsAnimationClip(float partialTick) {
        return resolveOsrsAnimationClip(partialTick);
    }

    /**
     * Returns -1 for looping clips such as idle and walk, where elapsed time is not meaningful,
     * and 0 while dying before the death clip has started.
     */
    public int getOsrsClipElapsedTicks() {
        if (isDeadOrDying() && !DEATH_CLIP.equals(activeClip)) return 0;
        return isOneShotClip(activeClip) || !entityData.get(DATA_FORCED_BOSS_CLIP).isBlank()
                ? Math.max(0, tickCount - clipStartTick) : -1;
    }

    /**
     * Vanilla sets hurtTime when hit and counts it down, so a rise over the previous tick marks a
     * new hit, e.g. 0 then 10.
     */
    private void updateHurtReactionState() {
        if (flinchAnimationTicks > 0) {
            flinchAnimationTicks--;
        }
        if (hurtTime > previousHurtTime && !isDeadOrDying()) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
            int configuredTicks = OsrsGeneratedContent.flinchAnimationTicks(key);
            flinchAnimationTicks = configuredTicks > 0 ? configuredTicks : FLINCH_ANIMATION_TICKS;
            attackAnimationTicks = 0;
            // The flinch timer still runs under a forced boss clip, but the clip is not restarted
            // so the forced clip keeps its elapsed time.
            if (entityData.get(DATA_FORCED_BOSS_CLIP).isBlank()) restartClip(FLINCH_CLIP);
        }
        previousHurtTime = hurtTime;
    }

    /**
     * Priority order: pet idle or walk, death, forced boss clip, flinch, attack, walk, then the
     * Vasilias style idle.
     */
    private String resolveOsrsAnimationClip(float partialTick) {
        // Non-thrall pets only ever idle or walk, so combat clips never show on them.
        if (isPlayerPet() && !CombatThralls.isThrall(this)) {
            return walkAnimation.speed(partialTick) > WALK_SPEED_THRESHOLD ? WALK_CLIP : IDLE_CLIP;
        }
        if (isDeadOrDying()) {
            return DEATH_CLIP;
        }
        // A forced boss clip overrides flinch and attack but not death.
        String forcedBossClip = entityData.get(DATA_FORCED_BOSS_CLIP);
        if (!forcedBossClip.isBlank()) return forcedBossClip;
        if (flinchAnimationTicks > 0) {
            return FLINCH_CLIP;
        }
        if (attackAnimationTicks > 0 || getAttackAnim(partialTick) > 0.0F) {
            return ATTACK_CLIP;
        }
        if (walkAnimation.speed(partialTick) > WALK_SPEED_THRESHOLD) {
            return WALK_CLIP;
        }
        // Styles 1 and 2 pick colored idle clips; -1, 0 and any other value use the plain idle.
        return switch (getNylocasVasiliasStyle()) {
            case 1 -> "green_idle";
            case 2 -> "blue_idle";
            default -> IDLE_CLIP;
        };
    }

    /**
     * Same as a normal attack trigger but silent.
     */
    public void triggerBossAttackAnimation() {
        triggerAttackAnimation(false);
    }

    /**
     * Ignored for null or blank clips and for dying NPCs; the duration is at least 1 tick and the
     * movement lock lasts at least as long as the forced clip.
     */
    public void triggerBossAnimation(String clip, int durationTicks) {
        if (clip == null || clip.isBlank() || isDeadOrDying()) return;
        forcedBossAnimationTicks = Math.max(1, durationTicks);
        entityData.set(DATA_FORCED_BOSS_CLIP, clip);
        attackAnimationTicks = 0;
        flinchAnimationTicks = 0;
        attackMovementLockTicks = Math.max(attackMovementLockTicks, forcedBossAnimationTicks);
        getNavigation().stop();
        restartClip(clip);
    }

    /**
     * Counters kept per instance for boss projectile logic; the setter clamps at zero.
     */
    int getBossProjectileCooldown() {
        return bossProjectileCooldown;
    }

    void decrementBossProjectileCooldown() {
        bossProjectileCooldown--;
    }

    void setBossProjectileCooldown(int cooldown) {
        bossProjectileCooldown = Math.max(0, cooldown);
    }

    /**
     * Pre-increments, so the first call returns 1.
     */
    int nextBossProjectileAttackNumber() {
        bossProjectileAttackNumber++;
        return bossProjectileAttackNumber;
    }

    private void triggerAttackAnimation() {
        triggerAttackAnimation(true);
    }

    /**
     * Restarts the attack clip, cancels a flinch and roots the NPC for at least 12 ticks without
     * shortening a longer lock.
     */
    private void triggerAttackAnimation(boolean playAttackSound) {
        attackAnimationTicks = ATTACK_ANIMATION_TICKS;
        attackMovementLockTicks = Math.max(attackMovementLockTicks, 12);
        flinchAnimationTicks = 0;
        getNavigation().stop();
        restartClip(ATTACK_CLIP);
        // The sound plays at most once every 10 ticks, so rapid swings do not stack sounds.
        if (playAttackSound && attackSoundCooldown <= 0) {
            OsrsCombatSounds.playNpcAttack(this);
            attackSoundCooldown = 10;
        }
    }

    /**
     * Keeps the start tick when the same clip continues, so looping clips do not restart every
     * tick.
     */
    private void startClipIfChanged(String clip) {
        if (!activeClip.equals(clip)) {
            activeClip = clip;
            clipStartTick = tickCount;
        }
    }

    /**
     * Resets the start tick even for the same clip so repeated attacks and flinches replay from
     * the beginning.
     */
    private void restartClip(String clip) {
        activeClip = clip;
        clipStartTick = tickCount;
    }

    private static boolean isOneShotClip(String clip) {
        return ATTACK_CLIP.equals(clip) || FLINCH_CLIP.equals(clip) || DEATH_CLIP.equals(clip);
    }

    /**
     * Called from the Mob constructor before this class's constructor body, which is why
     * usesAquaticMovement falls back to a type lookup here.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        if (usesAquaticMovement()) {
            return new AmphibiousPathNavigation(this, level);
        }
        return usesHoverPlacement()
                ? new FlyingPathNavigation(this, level)
                : new OsrsGroundPathNavigation(this, level);
    }

    /**
     * Ground navigation that also accepts OSRS map collision blocks as standing surfaces and,
     * for lava walkers, lava and fire path types.
     */
    private static final class OsrsGroundPathNavigation extends GroundPathNavigation {
        private OsrsGroundPathNavigation(OsrsNpcEntity mob, Level level) {
            super(mob, level);
        }

        /**
         * Lava walkers may end a path on lava; everyone else also accepts a spot whose block below
         * is a map collision block with a standable top face.
         */
        @Override
        public boolean isStableDestination(BlockPos pos) {
            if (mob instanceof OsrsNpcEntity osrsNpc
                    && osrsNpc.walksOnLava()
                    && level.getBlockState(pos).is(Blocks.LAVA)) {
                return true;
            }
            if (super.isStableDestination(pos)) return true;
            BlockPos supportPos = pos.below();
            BlockState support = level.getBlockState(supportPos);
            return support.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    && support.entityCanStandOnFace(level, supportPos, mob, Direction.UP);
        }

        /**
         * Lava walkers treat lava and fire path types as valid nodes in addition to the vanilla
         * ones.
         */
        @Override
        protected boolean hasValidPathType(PathType pathType) {
            if (mob instanceof OsrsNpcEntity osrsNpc
                    && osrsNpc.walksOnLava()
                    && (pathType == PathType.LAVA || pathType == PathType.DAMAGE_FIRE
                    || pathType == PathType.DANGER_FIRE)) {
                return true;
            }
            return super.hasValidPathType(pathType);
        }
    }

    /**
     * Applied in the constructor after navigation was created, replacing the controllers for
     * aquatic and hover NPCs.
     */
    private void configureSpecialMovement() {
        if (walksOnLava()) {
            // A malus of -1 forbids water nodes while lava and fire cost nothing, so lava walkers
            // route over lava and avoid water.
            setPathfindingMalus(PathType.WATER, -1.0F);
            setPathfindingMalus(PathType.LAVA, 0.0F);
            setPathfindingMalus(PathType.DANGER_FIRE, 0.0F);
            setPathfindingMalus(PathType.DAMAGE_FIRE, 0.0F);
        }
        // Aquatic NPCs return early, so hover setup never applies to them even when their type
        // also hovers.
        if (usesAquaticMovement()) {
            setPathfindingMalus(PathType.WATER, 0.0F);
            this.moveControl = new AquaticMoveControl(this);
            this.lookControl = new SmoothSwimmingLookControl(this, 10);
            this.navigation = new AmphibiousPathNavigation(this, level());
            return;
        }
        if (!usesHoverPlacement()) {
            return;
        }

        // Hover NPCs get a flying move control with a 20-degree turn limit that holds altitude,
        // and gravity is switched off.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.navigation = new FlyingPathNavigation(this, level());
        setNoGravity(true);
    }

    private boolean usesAquaticMovement() {
        return movementProfileInitialized ? aquaticMovement : isAquaticEntityType();
    }

    private boolean walksOnLava() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return OsrsGeneratedContent.walksOnLava(key);
    }

    /**
     * Standing on a lava surface with no lava above counts as ground; otherwise velocity is halved
     * and pushed up 0.05 per tick so a submerged walker rises.
     */
    private void floatOnLava() {
        if (!isInLava()) return;
        CollisionContext collision = CollisionContext.of(this);
        if (collision.isAbove(LiquidBlock.STABLE_SHAPE, blockPosition(), true)
                && !level().getFluidState(blockPosition().above()).is(FluidTags.LAVA)) {
            setOnGround(true);
        } else {
            setDeltaMovement(getDeltaMovement().scale(0.5D).add(0.0D, 0.05D, 0.0D));
        }
    }

    public boolean isAquaticCreature() {
        return usesAquaticMovement();
    }

    /**
     * Aquatic if the type renders submerged or its id has a kraken, shark or orca token, e.g.
     * cave_kraken matches via _kraken.
     */
    private boolean isAquaticEntityType() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        if (key == null || !"anotherscape".equals(key.getNamespace())) {
            return false;
        }
        return OsrsGeneratedContent.renderPlacement(key) == OsrsGeneratedContent.RenderPlacement.SUBMERGED
                || hasIdToken(key.getPath(), "kraken")
                || hasIdToken(key.getPath(), "shark")
                || hasIdToken(key.getPath(), "orca");
    }

    /**
     * Sharks and orcas hunt dolphins, turn faster and swim faster than other aquatic NPCs.
     */
    private boolean isApexAquaticPredator() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        if (key == null || !"anotherscape".equals(key.getNamespace())) {
            return false;
        }
        return hasIdToken(key.getPath(), "shark") || hasIdToken(key.getPath(), "orca");
    }

    private boolean isMantaRayEntity() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return key != null
                && "anotherscape".equals(key.getNamespace())
                && hasIdToken(key.getPath(), "manta_ray");
    }

    /**
     * Matches a whole underscore-separated token: manta_ray matches great_manta_ray, but shark
     * does not match sharkbait.
     */
    private static boolean hasIdToken(String path, String token) {
        return path.equals(token)
                || path.startsWith(token + "_")
                || path.endsWith("_" + token)
                || path.contains("_" + token + "_");
    }

    /**
     * Hover movement comes from the type's render placement, hunter-bird status or the heron pet
     * forms.
     */
    private boolean usesHoverPlacement() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return key != null
                && "anotherscape".equals(key.getNamespace())
                && (OsrsGeneratedContent.renderPlacement(key) == OsrsGeneratedContent.RenderPlacement.HOVER
                || OsrsGeneratedContent.isHunterBird(key)
                || isHeronPetForm(key));
    }

    private static boolean isHeronPetForm(ResourceLocation key) {
        return key != null
                && "anotherscape".equals(key.getNamespace())
                && ("heron".equals(key.getPath()) || "great_blue_heron".equals(key.getPath()));
    }

    /**
     * Runs from the Mob constructor on the server only; the first matching branch installs its
     * goals and returns, and the hostile default at the end is reached only by NPCs matching none
     * of them.
     */
    @Override
    protected void registerGoals() {
        if (FishingSpotInteraction.isFishingSpot(this)) {
            // Fishing spots stay static and get no AI goals.
            return;
        }
        if (isOlmPart()) {
            return;
        }
        if (isHueycoatl()) {
            targetSelector.addGoal(1, new OsrsPlayerTargetGoal(this));
            return;
        }
        // Leviathan and Zulrah only watch and target players; their movement comes from tickNpc.
        if (isLeviathan() || ZulrahEncounter.manages(this)) {
            goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 32.0F));
            targetSelector.addGoal(1, new OsrsPlayerTargetGoal(this));
            return;
        }
        if (isQuetzalTransportEntity()) {
            goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 10.0F));
            goalSelector.addGoal(2, new RandomLookAroundGoal(this));
            return;
        }
        if (isGemstoneCrabEntity()) {
            goalSelector.addGoal(1, new GemstoneCrabAttackGoal(this));
            goalSelector.addGoal(2, new LookAtPlayerGoal(this, Player.class, 12.0F));
            goalSelector.addGoal(3, new RandomLookAroundGoal(this));
            targetSelector.addGoal(1, new OsrsPlayerTargetGoal(this));
            return;
        }
        if (isJewelledCrabPuzzleEntity()) {
            goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
            goalSelector.addGoal(4, new RandomLookAroundGoal(this));
            return;
        }
        if (usesAquaticMovement()) {
            registerAquaticGoals();
            return;
        }
        // Passive NPCs never get a player target goal; hunter types panic when hurt and wander
        // faster, breedables follow their food and seek partners.
        if (isPassiveNpcEntity()) {
            if (isBreedableNpcEntity()) {
                goalSelector.addGoal(1, new TemptGoal(this, 1.05D, this::isTemptingBreedingFood, false));
                goalSelector.addGoal(2, new OsrsBreedGoal(this, 1.0D));
            }
            if (isHunterNpcEntity()) {
                goalSelector.addGoal(0, new PanicGoal(this, 1.35D));
            }
            if (usesHoverPlacement()) {
                goalSelector.addGoal(3, new WaterAvoidingRandomFlyingGoal(this, isHunterBirdEntity() ? 1.15D : 1.0D));
            } else {
                goalSelector.addGoal(3, new RandomStrollGoal(this, isHunterNpcEntity() ? 0.9D : 0.7D, 120, false));
            }
            goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
            goalSelector.addGoal(5, new RandomLookAroundGoal(this));
            return;
        }
        // Lava walkers skip FloatGoal so they are not pushed up out of liquids they should stand
        // on.
        if (!walksOnLava()) {
            goalSelector.addGoal(0, new FloatGoal(this));
        }
        // Shares priority 1 with melee and claims move and look, so scripted room entry blocks
        // melee while it is active.
        goalSelector.addGoal(1, new NylocasRoomEntryGoal(this));
        // Projectile-only types get no melee goal and attack only through boss mechanics.
        if (!usesProjectileOnlyCombat()) {
            goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0D, false));
        }
        if (usesHoverPlacement()) {
            goalSelector.addGoal(2, new WaterAvoidingRandomFlyingGoal(this, 0.8D));
        } else {
            goalSelector.addGoal(2, new RandomStrollGoal(this, 0.8D, 120, false));
        }
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new OsrsPlayerTargetGoal(this));
    }

    /**
     * Speeds are fixed per type at registration, e.g. an orca hunts at 1.0 and wanders at 0.9, a
     * manta ray hunts at 0.8 and wanders at 0.65.
     */
    private void registerAquaticGoals() {
        boolean apexPredator = isApexAquaticPredator();
        boolean mantaRay = isMantaRayEntity();
        boolean passiveToPlayers = isPassiveNpcEntity();
        double huntSpeed = apexPredator
                ? APEX_AQUATIC_HUNT_SPEED
                : mantaRay ? MANTA_RAY_HUNT_SPEED : STANDARD_AQUATIC_HUNT_SPEED;
        double wanderSpeed = apexPredator
                ? APEX_AQUATIC_WANDER_SPEED
                : STANDARD_AQUATIC_WANDER_SPEED;
        // Manta rays get the hunt goal even when passive to players, because they still chase cod
        // and salmon.
        if (!passiveToPlayers || mantaRay) {
            goalSelector.addGoal(1, new AquaticHuntGoal(this, huntSpeed));
        }
        goalSelector.addGoal(2, new DirectionalSwimmingGoal(this, wanderSpeed, AQUATIC_WANDER_INTERVAL));
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));
        if (!passiveToPlayers) {
            targetSelector.addGoal(1, new OsrsPlayerTargetGoal(this));
        }
        // Prey target goals are added on top of any player targeting; for apex predators players
        // keep higher priority than dolphins.
        if (apexPredator) {
            targetSelector.addGoal(2, new AquaticPreyTargetGoal<>(this, Dolphin.class));
        } else if (mantaRay) {
            targetSelector.addGoal(1, new AquaticPreyTargetGoal<>(this, Cod.class));
            targetSelector.addGoal(2, new AquaticPreyTargetGoal<>(this, Salmon.class));
        }
    }

    /**
     * Aquatic NPCs never drown in water but keep vanilla rules for other fluids.
     */
    @Override
    public boolean canDrownInFluidType(FluidType type) {
        if (usesAquaticMovement() && type == NeoForgeMod.WATER_TYPE.value()) {
            return false;
        }
        return super.canDrownInFluidType(type);
    }

    /**
     * Hover NPCs and lava walkers in lava never accumulate fall distance but still run
     * block-inside checks.
     */
    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (usesHoverPlacement() || walksOnLava() && isInLava()) {
            checkInsideBlocks();
            resetFallDistance();
            return;
        }
        super.checkFallDamage(y, onGround, state, pos);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        if (usesHoverPlacement()) {
            resetFallDistance();
            return false;
        }
        return super.causeFallDamage(distance, multiplier, source);
    }

    /**
     * Lava walkers score lava at 10; while in lava every other block scores negative infinity, so
     * wandering stays on lava, and on land other blocks are neutral.
     */
    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        if (walksOnLava()) {
            if (level.getBlockState(pos).getFluidState().is(FluidTags.LAVA)) {
                return 10.0F;
            }
            return isInLava() ? Float.NEGATIVE_INFINITY : 0.0F;
        }
        return super.getWalkTargetValue(pos, level);
    }

    /**
     * The Hueycoatl never travels; aquatic NPCs in water move along their input without gravity,
     * losing 10% speed per tick.
     */
    @Override
    public void travel(Vec3 travelVector) {
        if (isHueycoatl()) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (usesAquaticMovement() && isEffectiveAi() && isInWater()) {
            moveRelative(getSpeed(), travelVector);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.9D));
            calculateEntityAnimation(true);
        } else {
            super.travel(travelVector);
        }
    }

    /**
     * Picks the nearest living, in-water entity of the prey class; it searches only about one tick
     * in ten and only when no living target exists.
     */
    private static final class AquaticPreyTargetGoal<T extends LivingEntity> extends Goal {
        private static final int SEARCH_INTERVAL = 10;

        private final OsrsNpcEntity mob;
        private final Class<T> targetClass;
        private T selectedTarget;

        private AquaticPreyTargetGoal(OsrsNpcEntity mob, Class<T> targetClass) {
            this.mob = mob;
            this.targetClass = targetClass;
            setFlags(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            LivingEntity currentTarget = mob.getTarget();
            if (currentTarget != null && currentTarget.isAlive()
                    || mob.getRandom().nextInt(SEARCH_INTERVAL) != 0) {
                return false;
            }

            // The search box extends follow range horizontally but at most 12 blocks vertically,
            // e.g. 24, 12, 24 with the default range.
            double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
            selectedTarget = mob.level().getEntitiesOfClass(
                            targetClass,
                            mob.getBoundingBox().inflate(range, Math.min(12.0D, range), range),
                            target -> target.isAlive() && target.isInWater())
                    .stream()
                    .min((left, right) -> Double.compare(
                            mob.distanceToSqr(left),
                            mob.distanceToSqr(right)))
                    .orElse(null);
            return selectedTarget != null;
        }

        /**
         * Drops the target once it is not the prey class, dies, leaves the water or gets beyond
         * follow range.
         */
        @Override
        public boolean canContinueToUse() {
            LivingEntity target = mob.getTarget();
            if (target == null || !targetClass.isInstance(target) || !target.isAlive() || !target.isInWater()) {
                return false;
            }
            double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
            return mob.distanceToSqr(target) <= range * range;
        }

        @Override
        public void start() {
            mob.setTarget(selectedTarget);
        }

        /**
         * Clears the target only if it is still the one this goal chose, so a player target set
         * elsewhere survives.
         */
        @Override
        public void stop() {
            if (mob.getTarget() == selectedTarget) {
                mob.setTarget(null);
            }
            selectedTarget = null;
        }
    }

    /**
     * forNonCombat conditions skip vanilla attackability checks, leaving
     * isValidNaturalAggressionTarget to decide; range comes from the follow range and the goal
     * searches about one tick in ten and requires line of sight.
     */
    private static final class OsrsPlayerTargetGoal extends NearestAttackableTargetGoal<Player> {
        private OsrsPlayerTargetGoal(OsrsNpcEntity mob) {
            super(mob, Player.class, 10, true, false, mob::isValidNaturalAggressionTarget);
            this.targetConditions = TargetingConditions.forNonCombat()
                    .range(getFollowDistance())
                    .selector(mob::isValidNaturalAggressionTarget);
        }
    }

    /**
     * Active as long as the Nylocas encounter reports scripted movement and steers the NPC every
     * tick.
     */
    private static final class NylocasRoomEntryGoal extends Goal {
        private final OsrsNpcEntity mob;

        private NylocasRoomEntryGoal(OsrsNpcEntity mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return TobNylocasEncounter.hasScriptedMovement(mob);
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            tick();
        }

        @Override
        public void tick() {
            TobNylocasEncounter.guideIntoRoom(mob);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }
    }

    /**
     * Attacks in place: it only claims look, so the crab turns to its target but never paths
     * toward it.
     */
    private static final class GemstoneCrabAttackGoal extends Goal {
        private final OsrsNpcEntity mob;
        private int attackCooldown;

        private GemstoneCrabAttackGoal(OsrsNpcEntity mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = mob.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity target = mob.getTarget();
            if (target == null || !target.isAlive()) return false;
            double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
            return mob.distanceToSqr(target) <= range * range;
        }

        @Override
        public void start() {
            mob.setAggressive(true);
            attackCooldown = 0;
        }

        @Override
        public void stop() {
            mob.setAggressive(false);
        }

        /**
         * Reach is half the crab's width plus the target's width plus 1.5, e.g. a 2-wide crab and
         * a 0.6-wide player give 3.1 blocks, and a hit also needs line of sight.
         */
        @Override
        public void tick() {
            LivingEntity target = mob.getTarget();
            if (target == null) return;

            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            attackCooldown = Math.max(0, attackCooldown - 1);
            double reach = mob.getBbWidth() * 0.5D + target.getBbWidth() + 1.5D;
            if (attackCooldown == 0
                    && mob.distanceToSqr(target) <= reach * reach
                    && mob.getSensing().hasLineOfSight(target)) {
                // The next strike waits about 84 ticks; swing starts the attack clip and
                // doHurtTarget applies the hit.
                attackCooldown = adjustedTickDelay(GEMSTONE_CRAB_ATTACK_INTERVAL_TICKS);
                mob.swing(InteractionHand.MAIN_HAND);
                mob.doHurtTarget(target);
            }
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }
    }

    /**
     * Swims straight at an in-water target, aiming at 35% of its height, and bites within 2 blocks
     * at most every 20 ticks.
     */
    private static final class AquaticHuntGoal extends Goal {
        private static final int ATTACK_INTERVAL_TICKS = 20;
        private static final double AQUATIC_CONTACT_RANGE = 2.0D;

        private final OsrsNpcEntity mob;
        private final double speed;
        private int attackCooldown;

        private AquaticHuntGoal(OsrsNpcEntity mob, double speed) {
            this.mob = mob;
            this.speed = speed;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = mob.getTarget();
            return target != null && target.isAlive() && target.isInWater();
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity target = mob.getTarget();
            if (target == null || !target.isAlive() || !target.isInWater()) return false;
            double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
            return mob.distanceToSqr(target) <= range * range;
        }

        @Override
        public void start() {
            mob.setAggressive(true);
            attackCooldown = 0;
        }

        /**
         * Sets the wanted position to the current spot so AquaticMoveControl stops chasing the old
         * target.
         */
        @Override
        public void stop() {
            mob.setAggressive(false);
            mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0D);
        }

        @Override
        public void tick() {
            LivingEntity target = mob.getTarget();
            if (target == null) return;

            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            mob.getMoveControl().setWantedPosition(
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.35D,
                    target.getZ(),
                    speed);

            attackCooldown = Math.max(0, attackCooldown - 1);
            if (attackCooldown == 0 && mob.distanceToSqr(target) <= AQUATIC_CONTACT_RANGE * AQUATIC_CONTACT_RANGE) {
                attackCooldown = adjustedTickDelay(ATTACK_INTERVAL_TICKS);
                mob.swing(InteractionHand.MAIN_HAND);
                mob.doHurtTarget(target);
            }
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }
    }

    /**
     * Wanders in long strokes: it keeps a heading, bends it by up to 35 degrees per trip and picks
     * open water 12 to 28 blocks ahead within 4 blocks of its depth.
     */
    private static final class DirectionalSwimmingGoal extends Goal {
        private static final int SEARCH_ATTEMPTS = 16;
        private static final int MIN_TRAVEL_DISTANCE = 12;
        private static final int MAX_TRAVEL_DISTANCE = 28;
        private static final int MAX_DEPTH_CHANGE = 4;
        private static final int MAX_TRAVEL_TICKS = 20 * 7;
        private static final double MAX_HEADING_CHANGE_RADIANS = Math.toRadians(35.0D);
        /**
         * Depth offsets are tried nearest first, alternating up and down, so the destination stays
         * close to the chosen depth.
         */
        private static final int[] DEPTH_SEARCH_OFFSETS = {0, 1, -1, 2, -2, 3, -3, 4, -4};

        private final OsrsNpcEntity mob;
        private final double speed;
        private final int interval;
        private Vec3 destination;
        /**
         * NaN until the first search, which then starts from the NPC's current yaw.
         */
        private double headingRadians = Double.NaN;
        private int travelTicks;

        private DirectionalSwimmingGoal(OsrsNpcEntity mob, double speed, int interval) {
            this.mob = mob;
            this.speed = speed;
            this.interval = Math.max(1, interval);
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        /**
         * Only starts in water, without a target, when navigation is idle and a roll of one in
         * interval succeeds, so wandering never interrupts hunting or another path.
         */
        @Override
        public boolean canUse() {
            if (mob.isInWater()
                    && mob.getTarget() == null
                    && mob.getNavigation().isDone()
                    && mob.getRandom().nextInt(interval) == 0) {
                destination = findDestination();
                return destination != null;
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            return travelTicks > 0
                    && mob.isInWater()
                    && mob.getTarget() == null
                    && !mob.getNavigation().isDone();
        }

        /**
         * Each trip lasts at most 140 ticks; if the path cannot be created the budget is zeroed so
         * the goal ends at once.
         */
        @Override
        public void start() {
            travelTicks = MAX_TRAVEL_TICKS;
            if (destination == null
                    || !mob.getNavigation().moveTo(destination.x, destination.y, destination.z, speed)) {
                travelTicks = 0;
            }
        }

        @Override
        public void tick() {
            travelTicks--;
        }

        /**
         * Navigation is stopped only when the time budget ran out, not when the path finished or a
         * target appeared.
         */
        @Override
        public void stop() {
            if (travelTicks <= 0) {
                mob.getNavigation().stop();
            }
            destination = null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Nullable
        private Vec3 findDestination() {
            if (Double.isNaN(headingRadians)) {
                headingRadians = Math.toRadians(mob.getYRot());
            }

            for (int attempt = 0; attempt < SEARCH_ATTEMPTS; attempt++) {
                // The difference of two uniform draws favours small turns, giving a change between
                // -35 and +35 degrees.
                double headingChange = (mob.getRandom().nextDouble() - mob.getRandom().nextDouble())
                        * MAX_HEADING_CHANGE_RADIANS;
                double candidateHeading = headingRadians + headingChange;
                int distance = MIN_TRAVEL_DISTANCE
                        + mob.getRandom().nextInt(MAX_TRAVEL_DISTANCE - MIN_TRAVEL_DISTANCE + 1);
                // Minecraft yaw convention: heading 0 points toward +z and 90 degrees toward -x.
                double targetX = mob.getX() - Math.sin(candidateHeading) * distance;
                double targetZ = mob.getZ() + Math.cos(candidateHeading) * distance;
                int preferredY = Mth.floor(mob.getY()) + mob.getRandom().nextInt(MAX_DEPTH_CHANGE * 2 + 1)
                        - MAX_DEPTH_CHANGE;

                Vec3 openWater = findOpenWater(targetX, preferredY, targetZ);
                if (openWater != null) {
                    headingRadians = candidateHeading;
                    return openWater;
                }
            }
            return null;
        }

        /**
         * Returns the centre of the first loaded water block at the preferred depths where the
         * NPC's box fits, raised 0.2 off the block floor.
         */
        @Nullable
        private Vec3 findOpenWater(double x, int preferredY, double z) {
            for (int yOffset : DEPTH_SEARCH_OFFSETS) {
                // Y is clamped one block inside the build limits so the search never leaves the
                // world.
                int y = Mth.clamp(preferredY + yOffset, mob.level().getMinBuildHeight() + 1,
                        mob.level().getMaxBuildHeight() - 2);
                BlockPos position = BlockPos.containing(x, y, z);
                if (!mob.level().hasChunkAt(position)
                        || !mob.level().getFluidState(position).is(FluidTags.WATER)) {
                    continue;
                }

                Vec3 target = new Vec3(position.getX() + 0.5D, position.getY() + 0.2D, position.getZ() + 0.5D);
                Vec3 offset = target.subtract(mob.position());
                if (mob.level().noCollision(mob, mob.getBoundingBox().move(offset))) {
                    return target;
                }
            }
            return null;
        }
    }

    /** Makes water use clamped 3D movement instead of Mojang's surface-bound swimming control. */
    private static final class AquaticMoveControl extends MoveControl {
        /**
         * Swim speed is the movement attribute times 10 clamped to 0.4..1.3, times the goal's
         * modifier, times a water factor, e.g. 0.25 gives 2.5, clamped to 1.3, then 1.3 times
         * 0.014 is 0.0182.
         */
        private static final float MINIMUM_SWIM_SPEED = 0.4F;
        private static final float MAXIMUM_SWIM_SPEED = 1.3F;
        private static final float ATTRIBUTE_SWIM_SCALE = 10.0F;
        private static final float STANDARD_WATER_SPEED_MODIFIER = 0.014F;
        private static final float APEX_WATER_SPEED_MODIFIER = 0.021F;
        private static final int MAX_PITCH_TURN = 85;
        private static final int STANDARD_MAX_YAW_TURN = 5;
        private static final int APEX_MAX_YAW_TURN = 7;

        private AquaticMoveControl(OsrsNpcEntity mob) {
            super(mob);
        }

        /**
         * Out of water vanilla movement applies; in water, anything but MOVE_TO zeroes all inputs
         * so the NPC drifts to a stop.
         */
        @Override
        public void tick() {
            if (!mob.isInWater()) {
                super.tick();
                return;
            }
            if (operation != Operation.MOVE_TO) {
                mob.setSpeed(0.0F);
                mob.setXxa(0.0F);
                mob.setYya(0.0F);
                mob.setZza(0.0F);
                return;
            }

            double xDistance = wantedX - mob.getX();
            double yDistance = wantedY - mob.getY();
            double zDistance = wantedZ - mob.getZ();
            double distanceSqr = xDistance * xDistance + yDistance * yDistance + zDistance * zDistance;
            // Within about 0.0005 blocks of the target the control switches to WAIT and stops.
            if (distanceSqr < 2.500000277905201E-7D) {
                operation = Operation.WAIT;
                mob.setSpeed(0.0F);
                mob.setXxa(0.0F);
                mob.setYya(0.0F);
                mob.setZza(0.0F);
                return;
            }

            // atan2 yields an angle from +x, and subtracting 90 turns it into Minecraft yaw; body
            // and head follow the body yaw at 5 or, for apex predators, 7 degrees per tick.
            float targetYaw = (float) (Mth.atan2(zDistance, xDistance) * (180.0D / Math.PI)) - 90.0F;
            float maxYawTurn = aquaticMob().isApexAquaticPredator()
                    ? APEX_MAX_YAW_TURN
                    : STANDARD_MAX_YAW_TURN;
            mob.setYRot(rotlerp(mob.getYRot(), targetYaw, maxYawTurn));
            mob.yBodyRot = mob.getYRot();
            mob.yHeadRot = mob.getYRot();

            float effectiveSpeed = Mth.clamp(
                    (float) mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * ATTRIBUTE_SWIM_SCALE,
                    MINIMUM_SWIM_SPEED,
                    MAXIMUM_SWIM_SPEED);
            float targetSpeed = (float) speedModifier * effectiveSpeed;
            float waterSpeedModifier = aquaticMob().isApexAquaticPredator()
                    ? APEX_WATER_SPEED_MODIFIER
                    : STANDARD_WATER_SPEED_MODIFIER;
            mob.setSpeed(targetSpeed * waterSpeedModifier);

            // Pitch aims at the target but is capped at 85 degrees and turns at most 5 degrees per
            // tick.
            double horizontalDistance = Math.sqrt(xDistance * xDistance + zDistance * zDistance);
            if (Math.abs(yDistance) > 1.0E-5D || Math.abs(horizontalDistance) > 1.0E-5D) {
                float targetPitch = -(float) (Mth.atan2(yDistance, horizontalDistance) * (180.0D / Math.PI));
                targetPitch = Mth.clamp(Mth.wrapDegrees(targetPitch), -MAX_PITCH_TURN, MAX_PITCH_TURN);
                mob.setXRot(rotlerp(mob.getXRot(), targetPitch, STANDARD_MAX_YAW_TURN));
            }

            // Splits speed between forward and vertical input by pitch, e.g. pitch 30 gives 0.87
            // forward and 0.5 upward of the target speed.
            float horizontalInput = Mth.cos(mob.getXRot() * Mth.DEG_TO_RAD);
            float verticalInput = Mth.sin(mob.getXRot() * Mth.DEG_TO_RAD);
            mob.setZza(horizontalInput * targetSpeed);
            mob.setYya(-verticalInput * targetSpeed);
        }

        private OsrsNpcEntity aquaticMob() {
            return (OsrsNpcEntity) mob;
        }
    }

    /**
     * Olm parts never move or target; only the head's pitch is forced level, and encounter logic
     * drives each part.
     */
    private void tickOlmPart() {
        getNavigation().stop();
        setTarget(null);
        setDeltaMovement(Vec3.ZERO);
        if (isOlmHead()) {
            setXRot(0.0F);
        }
        GreatOlmEncounter.tickPart(this);
        PvmEncounterMechanics.tickBoss(this);
    }

    private boolean isOlmPart() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        if (key == null || !"anotherscape".equals(key.getNamespace())) {
            return false;
        }
        return key.getPath().equals("great_olm_head")
                || key.getPath().equals("great_olm_left_hand")
                || key.getPath().equals("great_olm_right_hand");
    }

    private boolean isOlmHead() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return key != null
                && "anotherscape".equals(key.getNamespace())
                && key.getPath().equals("great_olm_head");
    }

    private boolean isHueycoatl() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return key != null && "anotherscape".equals(key.getNamespace())
                && "hueycoatl".equals(key.getPath());
    }

    private boolean isLeviathan() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return key != null && "anotherscape".equals(key.getNamespace())
                && "leviathan".equals(key.getPath());
    }

    /**
     * Clears every movement input and all velocity, and disables gravity, so the Hueycoatl stays
     * exactly where it is.
     */
    private void lockHueycoatlMovement() {
        getNavigation().stop();
        setNoGravity(true);
        setSpeed(0.0F);
        setXxa(0.0F);
        setYya(0.0F);
        setZza(0.0F);
        setDeltaMovement(Vec3.ZERO);
    }

    public void setPetOwner(Player player) {
        setPetOwnerUUID(player.getUUID());
    }

    /**
     * Setting an owner makes the NPC persistent and invulnerable, drops its target and clears its
     * name.
     */
    public void setPetOwnerUUID(@Nullable UUID owner) {
        getEntityData().set(DATA_PET_OWNER, owner == null ? "" : owner.toString());
        if (owner != null) {
            setPersistenceRequired();
            setInvulnerable(true);
            setTarget(null);
            clearPetName();
        }
    }

    @Nullable
    public UUID getPetOwnerUUID() {
        String owner = getEntityData().get(DATA_PET_OWNER);
        if (owner == null || owner.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(owner);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null on the client, where no server exists, and when the owner is not online.
     */
    @Nullable
    public Player getPetOwner() {
        if (level().getServer() == null) {
            return null;
        }
        UUID owner = getPetOwnerUUID();
        return owner == null ? null : level().getServer().getPlayerList().getPlayer(owner);
    }

    public boolean isOwnedBy(Player player) {
        UUID owner = getPetOwnerUUID();
        return owner != null && owner.equals(player.getUUID());
    }

    public boolean isPlayerPet() {
        return getPetOwnerUUID() != null;
    }

    /**
     * Rift NPCs defer to the rift rules first; pets never attack and PvM mechanic entities are
     * never attacked; allowed aquatic prey uses vanilla rules, and everything else must be a valid
     * hostile player.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
        if (PublicRiftEvents.isRiftEntity(this)
                && !com.alsavia.anotherscape.rift.PublicRiftEvents.canAttack(this, target)) {
            return false;
        }
        if (isPlayerPet() || target instanceof PvmMechanicEntity) {
            return false;
        }
        if (target instanceof Player player && !NpcCombatTargeting.canAttack(player)) return false;
        if (isAllowedAquaticPrey(target)) {
            return super.canAttack(target);
        }
        return isValidHostileTarget(target);
    }

    /**
     * Every filter downgrades the target to null instead of rejecting the call, so vanilla state
     * stays consistent.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        if (target != null && PublicRiftEvents.isRiftEntity(this)
                && !com.alsavia.anotherscape.rift.PublicRiftEvents.canAttack(this, target)) {
            target = null;
        }
        if (target instanceof PvmMechanicEntity) {
            target = null;
        }
        if (target instanceof Player player && !NpcCombatTargeting.canAttack(player)) {
            target = null;
        }
        if (target instanceof ServerPlayer player
                && !BloodMoonRisesQuest.canAffectPlayer(this, player)) {
            target = null;
        }
        super.setTarget(target);
    }

    /**
     * True for cod or salmon when this is a manta ray and for dolphins when this is a shark or
     * orca.
     */
    private boolean isAllowedAquaticPrey(Entity target) {
        return isMantaRayEntity() && (target instanceof Cod || target instanceof Salmon)
                || isApexAquaticPredator() && target instanceof Dolphin;
    }

    /**
     * Only players can be hostile targets; passive NPCs, scripted Maiden crabs and scripted
     * Nylocas never pick one.
     */
    private boolean isValidHostileTarget(LivingEntity target) {
        if (isPassiveNpcEntity() || isScriptedMaidenCrab()
                || TobNylocasEncounter.hasScriptedMovement(this)) {
            return false;
        }
        if (target instanceof Player player) {
            if (!NpcCombatTargeting.canAttack(player) || isAlliedTo(player)) return false;
            if (player instanceof ServerPlayer serverPlayer
                    && !BloodMoonRisesQuest.canAffectPlayer(this, serverPlayer)) return false;
            return super.canAttack(target);
        }
        return false;
    }

    /**
     * The cast to Player holds because isValidHostileTarget only accepts players; retaliation
     * always counts, and a type without a combat level above 0 aggroes on everyone.
     */
    private boolean isValidNaturalAggressionTarget(LivingEntity target) {
        if (!isValidHostileTarget(target)) {
            return false;
        }
        Player player = (Player) target;
        if (getLastHurtByMob() == player) {
            return true;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        int npcCombatLevel = OsrsGeneratedContent.npcCombatLevel(key);
        return npcCombatLevel <= 0
                || OsrsAggressionRules.canNaturallyAggro(SkillProgress.combatLevel(player), npcCombatLevel);
    }

    private boolean isScriptedMaidenCrab() {
        return getPersistentData().getBoolean("anotherscapeMaidenMatomenos");
    }

    private boolean isGemstoneCrabEntity() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return key != null
                && "anotherscape".equals(key.getNamespace())
                && "gemstone_crab".equals(key.getPath());
    }

    private boolean isQuetzalTransportEntity() {
        return QuetzalTransportNetwork.isQuetzal(this);
    }

    private boolean isPassiveNpcEntity() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return OsrsGeneratedContent.isPassiveNpc(key);
    }

    private boolean isHunterNpcEntity() {
        return OsrsGeneratedContent.isHunterNpc(BuiltInRegistries.ENTITY_TYPE.getKey(getType()));
    }

    private boolean isHunterBirdEntity() {
        return OsrsGeneratedContent.isHunterBird(BuiltInRegistries.ENTITY_TYPE.getKey(getType()));
    }

    private boolean isBreedableNpcEntity() {
        return OsrsGeneratedContent.isBreedableNpc(BuiltInRegistries.ENTITY_TYPE.getKey(getType()));
    }

    /**
     * Reads the synced flag, so clients see the same baby state as the server.
     */
    public boolean isBaby() {
        return entityData.get(DATA_BREEDING_BABY);
    }

    /**
     * Sets the age to -24000 for a baby or 0 for an adult.
     */
    public void setBaby(boolean baby) {
        setBreedingAge(baby ? -BABY_GROW_TICKS : 0);
    }

    /**
     * Only a change in the baby flag touches synced data and dimensions, so counting down a
     * cooldown does not resize anything.
     */
    private void setBreedingAge(int age) {
        breedingAge = age;
        boolean baby = age < 0;
        if (entityData.get(DATA_BREEDING_BABY) != baby) {
            entityData.set(DATA_BREEDING_BABY, baby);
            refreshDimensions();
        }
    }

    /**
     * Runs on the server each tick; non-breedable types are held at age 0 with no love.
     */
    private void tickBreedingState() {
        if (!isBreedableNpcEntity()) {
            breedingAge = 0;
            loveTicks = 0;
            return;
        }
        // Moves the age one step toward zero from either side, ending baby growth or the breeding
        // cooldown.
        if (breedingAge < 0) {
            setBreedingAge(breedingAge + 1);
        } else if (breedingAge > 0) {
            setBreedingAge(breedingAge - 1);
        }
        // Love is cancelled if the age is not zero; otherwise hearts appear every 10 ticks while
        // it counts down.
        if (loveTicks > 0) {
            if (breedingAge != 0) {
                loveTicks = 0;
            } else {
                loveTicks--;
                if (loveTicks % 10 == 0 && level() instanceof ServerLevel serverLevel) {
                    sendHeartParticles(serverLevel, this, 1);
                }
            }
        }
    }

    /**
     * Only breedable adults past cooldown with love ticks remaining are in love.
     */
    private boolean isInLove() {
        return isBreedableNpcEntity() && !isBaby() && breedingAge == 0 && loveTicks > 0;
    }

    private boolean canMate(OsrsNpcEntity partner) {
        return partner != this
                && partner.getType() == getType()
                && isInLove()
                && partner.isInLove();
    }

    /**
     * Breeding food tempts only while the NPC is not already in love.
     */
    private boolean isTemptingBreedingFood(ItemStack stack) {
        return !isInLove() && isBreedingFood(stack);
    }

    /**
     * The food kind comes from generated content per type; frog spawn is matched by its registry
     * id.
     */
    private boolean isBreedingFood(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return switch (OsrsGeneratedContent.breedingFood(key)) {
            case CARROT_OR_WHEAT -> stack.is(Items.CARROT) || stack.is(Items.WHEAT);
            case FROG_SPAWN -> ResourceLocation.fromNamespaceAndPath("anotherscape", "frog_spawn")
                    .equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            case COOKIE -> stack.is(Items.COOKIE);
            case SWEET_BERRIES -> stack.is(Items.SWEET_BERRIES);
            case NONE -> false;
        };
    }

    /**
     * The calf appears at the parents' midpoint at the lower Y; zeroing both love counters means
     * the partner's own breed goal fails canMate, so a pair yields one baby.
     */
    private void breedWith(OsrsNpcEntity partner) {
        if (!(level() instanceof ServerLevel serverLevel) || !canMate(partner)) {
            return;
        }
        Entity offspring = getType().create(serverLevel);
        if (!(offspring instanceof OsrsNpcEntity baby)) {
            return;
        }

        baby.setBaby(true);
        baby.moveTo(
                (getX() + partner.getX()) * 0.5D,
                Math.min(getY(), partner.getY()),
                (getZ() + partner.getZ()) * 0.5D,
                getYRot(),
                0.0F);
        baby.setPersistenceRequired();
        serverLevel.addFreshEntity(baby);

        setBreedingAge(BREEDING_COOLDOWN_TICKS);
        partner.setBreedingAge(BREEDING_COOLDOWN_TICKS);
        loveTicks = 0;
        partner.loveTicks = 0;
        sendHeartParticles(serverLevel, this, 7);
        sendHeartParticles(serverLevel, partner, 7);
    }

    private static void sendHeartParticles(ServerLevel level, OsrsNpcEntity npc, int count) {
        level.sendParticles(
                ParticleTypes.HEART,
                npc.getX(),
                npc.getY() + npc.getBbHeight() * 0.75D,
                npc.getZ(),
                count,
                npc.getBbWidth() * 0.5D,
                npc.getBbHeight() * 0.25D,
                npc.getBbWidth() * 0.5D,
                0.02D);
    }

    /**
     * Walks toward a partner for up to 80 ticks and breeds once at least 40 ticks have passed and
     * they are within 3 blocks.
     */
    private static final class OsrsBreedGoal extends Goal {
        private final OsrsNpcEntity npc;
        private final double speed;
        @Nullable
        private OsrsNpcEntity partner;
        private int approachTicks;

        private OsrsBreedGoal(OsrsNpcEntity npc, double speed) {
            this.npc = npc;
            this.speed = speed;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (!npc.isInLove()) {
                return false;
            }
            partner = findPartner();
            return partner != null;
        }

        @Override
        public boolean canContinueToUse() {
            return partner != null && partner.isAlive() && npc.canMate(partner) && approachTicks < 80;
        }

        @Override
        public void start() {
            approachTicks = 0;
        }

        @Override
        public void stop() {
            partner = null;
            approachTicks = 0;
            npc.getNavigation().stop();
        }

        @Override
        public void tick() {
            if (partner == null) {
                return;
            }
            npc.getLookControl().setLookAt(partner, 10.0F, npc.getMaxHeadXRot());
            npc.getNavigation().moveTo(partner, speed);
            approachTicks++;
            if (approachTicks >= 40 && npc.distanceToSqr(partner) < 9.0D) {
                npc.breedWith(partner);
            }
        }

        /**
         * Searches 8 blocks around the NPC for entities that pass canMate and keeps the nearest
         * one.
         */
        @Nullable
        private OsrsNpcEntity findPartner() {
            OsrsNpcEntity closest = null;
            double closestDistance = Double.MAX_VALUE;
            for (OsrsNpcEntity candidate : npc.level().getEntitiesOfClass(
                    OsrsNpcEntity.class,
                    npc.getBoundingBox().inflate(8.0D),
                    npc::canMate)) {
                double distance = npc.distanceToSqr(candidate);
                if (distance < closestDistance) {
                    closest = candidate;
                    closestDistance = distance;
                }
            }
            return closest;
        }
    }

    /**
     * Mod NPCs get per-type overrides, then navigation dimensions from NpcModelVisuals, then arena
     * scale times baby scale, e.g. scale 2 for a baby multiplies by 1.5.
     */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions dimensions = super.getDefaultDimensions(pose);
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        if (key != null && "anotherscape".equals(key.getNamespace())) {
            EntityDimensions adjusted = switch (key.getPath()) {
                // The Olm head is always forced to 13 wide and 22 tall.
                case "great_olm_head" -> dimensions.scale(13.0F / dimensions.width(), 22.0F / dimensions.height());
                // Olm hands are scaled only while narrower than their thresholds, so a box already
                // at full size is not scaled again.
                case "great_olm_left_hand" -> dimensions.width() < 10.0F
                        ? dimensions.scale(3.52F, 2.5F)
                        : dimensions;
                case "great_olm_right_hand" -> dimensions.width() < 8.0F
                        ? dimensions.scale(2.05F, 1.88F)
                        : dimensions;
                // Wardens are widened to at least 18 blocks while keeping their height.
                case "damaged_tumekens_warden", "damaged_elidinis_warden" ->
                        dimensions.width() < 18.0F
                                ? dimensions.scale(18.0F / dimensions.width(), 1.0F)
                                : dimensions;
                case "hueycoatl" ->
                        dimensions.scale(HUEYCOATL_HITBOX_WIDTH / dimensions.width(),
                                HUEYCOATL_HITBOX_HEIGHT / dimensions.height());
                default -> dimensions;
            };
            return NpcModelVisuals.navigationDimensions(this, adjusted)
                    .scale(getArenaScale() * (isBaby() ? BABY_SCALE : 1.0F));
        }
        return dimensions;
    }

    /**
     * Large boss bodies and scene proxies are exempt from suffocation checks since their boxes
     * overlap walls.
     */
    @Override
    public boolean isInWall() {
        if (isOlmPart()) {
            return false;
        }
        if (CoxAbyssalPortal.isSceneProxy(this)) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        if (key != null && "anotherscape".equals(key.getNamespace())) {
            if ("damaged_tumekens_warden".equals(key.getPath())
                    || "damaged_elidinis_warden".equals(key.getPath())) {
                return false;
            }
            if ("the_maiden_of_sugadinti".equals(key.getPath())) {
                return false;
            }
            if ("hueycoatl".equals(key.getPath())) {
                return false;
            }
            if ("duke_sucellus".equals(key.getPath())) {
                return false;
            }
        }
        return super.isInWall();
    }

    public void clearPetName() {
        if (getCustomName() != null) {
            setCustomName(null);
        }
        if (isCustomNameVisible()) {
            setCustomNameVisible(false);
        }
    }

    /**
     * Name and target are cleared on both sides; following runs only on the server.
     */
    private void tickPetFollower() {
        clearPetName();
        setTarget(null);
        if (level().isClientSide()) {
            return;
        }

        Player owner = getPetOwner();
        // Housed pets hand control to cat, dog or house companion logic and never follow.
        if (PetHouseCompanion.isHoused(this)) {
            if (owner instanceof ServerPlayer serverPlayer
                    && GertrudesCatCompanion.tick(this, serverPlayer)) {
                return;
            }
            if (owner instanceof ServerPlayer serverPlayer
                    && OsrsDogCompanion.tick(this, serverPlayer)) {
                return;
            }
            PetHouseCompanion.tick(this);
            return;
        }

        // With the owner offline, pets that still have a summoned item wait in place and others
        // are removed.
        if (owner == null) {
            if (BossPetItem.hasSummonedItem(this)) {
                getNavigation().stop();
            } else {
                discard();
            }
            return;
        }
        if (!owner.isAlive()) {
            getNavigation().stop();
            return;
        }
        if (owner instanceof ServerPlayer serverPlayer
                && GertrudesCatCompanion.tick(this, serverPlayer)) {
            return;
        }
        if (owner instanceof ServerPlayer serverPlayer
                && OsrsDogCompanion.tick(this, serverPlayer)) {
            return;
        }

        // An owner in another level pulls the pet across by recreating it there.
        if (owner.level() != level() && owner.level() instanceof ServerLevel ownerLevel) {
            teleportNearOwner(owner, ownerLevel);
            getNavigation().stop();
            return;
        }

        ResourceLocation petKey = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        boolean airborneHeron = isHeronPetForm(petKey);
        // Heron forms follow 1.65 blocks above the owner, flying instead of walking.
        double followY = owner.getY() + (airborneHeron ? 1.65D : 0.0D);
        double distanceSqr = distanceToSqr(owner.getX(), followY, owner.getZ());
        // Beyond 12 blocks the pet teleports; beyond 3 it walks or flies back; within 2 it stops,
        // and herons also lose 45% of their velocity.
        if (distanceSqr > PET_TELEPORT_DISTANCE_SQR && owner.level() instanceof ServerLevel ownerLevel) {
            teleportNearOwner(owner, ownerLevel);
            getNavigation().stop();
        } else if (distanceSqr > PET_START_FOLLOW_DISTANCE_SQR) {
            if (airborneHeron) {
                setNoGravity(true);
                getNavigation().moveTo(owner.getX(), followY, owner.getZ(), PET_FOLLOW_SPEED);
            } else {
                getNavigation().moveTo(owner, PET_FOLLOW_SPEED);
            }
        } else if (distanceSqr < PET_STOP_FOLLOW_DISTANCE_SQR) {
            getNavigation().stop();
            if (airborneHeron) {
                setDeltaMovement(getDeltaMovement().multiply(0.55D, 0.55D, 0.55D));
            }
        }
    }

    /**
     * Lands within one block of the owner on each horizontal axis; in the same level the pet
     * simply moves.
     */
    private void teleportNearOwner(Player owner, ServerLevel targetLevel) {
        double x = owner.getX() + (random.nextDouble() - 0.5D) * 2.0D;
        ResourceLocation petKey = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        double y = owner.getY() + (isHeronPetForm(petKey) ? 1.65D : 0.0D);
        double z = owner.getZ() + (random.nextDouble() - 0.5D) * 2.0D;
        if (targetLevel == level()) {
            moveTo(x, y, z, owner.getYRot(), owner.getXRot());
            setYHeadRot(owner.getYRot());
            setYBodyRot(owner.getYRot());
            return;
        }

        // Across levels a fresh pet of the same type is built with the same owner and companion
        // state, and the original is removed only if the copy was added.
        Entity transferredEntity = getType().create(targetLevel);
        if (!(transferredEntity instanceof OsrsNpcEntity transferredPet)) {
            return;
        }
        transferredPet.setPetOwnerUUID(getPetOwnerUUID());
        transferredPet.moveTo(x, y, z, owner.getYRot(), owner.getXRot());
        transferredPet.setYHeadRot(owner.getYRot());
        transferredPet.setYBodyRot(owner.getYRot());
        transferredPet.clearPetName();
        GertrudesCatCompanion.copyState(this, transferredPet);
        OsrsDogCompanion.copyState(this, transferredPet);
        PetHouseCompanion.copyState(this, transferredPet);
        BossPetItem.copySummonedItem(this, transferredPet);
        if (targetLevel.addFreshEntity(transferredPet)) {
            discard();
        }
    }

    /**
     * Swaps this owned actor to another actor form while retaining its owner.
     * Returns whether the replacement entered the world.
     */
    public boolean replaceWithPetForm(EntityType<? extends OsrsNpcEntity> formType) {
        // Position, rotation, owner and companion state carry over; the original is removed only
        // after the new form is in the level.
        UUID owner = getPetOwnerUUID();
        if (owner == null || level().isClientSide()) return false;

        OsrsNpcEntity transformedPet = formType.create(level());
        if (transformedPet == null) return false;

        transformedPet.setPetOwnerUUID(owner);
        transformedPet.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        transformedPet.setYHeadRot(getYHeadRot());
        transformedPet.setYBodyRot(getYRot());
        transformedPet.clearPetName();
        GertrudesCatCompanion.copyState(this, transformedPet);
        OsrsDogCompanion.copyState(this, transformedPet);
        PetHouseCompanion.copyState(this, transformedPet);
        BossPetItem.copySummonedItem(this, transformedPet);
        transformedPet.setPersistenceRequired();
        if (!level().addFreshEntity(transformedPet)) return false;
        discard();
        return true;
    }

    /**
     * Protection prayer and owner are written only when set, and breeding state only for breedable
     * types.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        String protectionPrayer = getActiveProtectionPrayer();
        if (!protectionPrayer.isEmpty()) {
            tag.putString(ACTIVE_PROTECTION_PRAYER_TAG, protectionPrayer);
        }
        UUID owner = getPetOwnerUUID();
        if (owner != null) {
            tag.putUUID("PetOwner", owner);
        }
        if (isBreedableNpcEntity()) {
            tag.putInt("BreedingAge", breedingAge);
            tag.putInt("LoveTicks", loveTicks);
        }
    }

    /**
     * Owner restoration goes through setPetOwnerUUID, so loaded pets become persistent and
     * invulnerable again; breeding age is restored through the setter so baby state and dimensions
     * follow.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (FishingSpotInteraction.isFishingSpot(this)) {
            FishingSpotInteraction.syncClientData(this);
        }
        // A missing tag reads as empty and clears the prayer.
        setActiveProtectionPrayer(tag.getString(ACTIVE_PROTECTION_PRAYER_TAG));
        restoreOsrsMapPlacementState();
        if (tag.hasUUID("PetOwner")) {
            setPetOwnerUUID(tag.getUUID("PetOwner"));
        }
        if (isBreedableNpcEntity()) {
            setBreedingAge(tag.getInt("BreedingAge"));
            loveTicks = Math.max(0, tag.getInt("LoveTicks"));
        }
        if (isPlayerPet()) {
            clearPetName();
        }
    }

    /**
     * Pets and fishing spots never despawn by distance.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return !isPlayerPet() && !FishingSpotInteraction.isFishingSpot(this) && super.removeWhenFarAway(distanceToClosestPlayer);
    }

    /**
     * Passive NPCs and map placements stay in peaceful difficulty.
     */
    @Override
    protected boolean shouldDespawnInPeaceful() {
        return !isPassiveNpcEntity() && !isOsrsMapPlacement();
    }

    @Override
    public boolean requiresCustomPersistence() {
        return isPlayerPet() || super.requiresCustomPersistence();
    }

    /**
     * Pinned NPCs ignore pushes and knockback and have velocity zeroed instead, which also cancels
     * motion already applied.
     */
    @Override
    public boolean isPushable() {
        return !isPlayerPet() && !isOlmPart() && !isHueycoatl() && !isLeviathan()
                && !ZulrahEncounter.manages(this)
                && !RaidDimension.isAnchoredCacheBoss(this)
                && !isGemstoneCrabEntity() && !isQuetzalTransportEntity()
                && !FishingSpotInteraction.isFishingSpot(this) && super.isPushable();
    }

    @Override
    public void push(double x, double y, double z) {
        if (isOlmPart() || isHueycoatl() || isLeviathan() || ZulrahEncounter.manages(this)
                || RaidDimension.isAnchoredCacheBoss(this) || isGemstoneCrabEntity()
                || isQuetzalTransportEntity() || FishingSpotInteraction.isFishingSpot(this)) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        super.push(x, y, z);
    }

    @Override
    public void knockback(double strength, double xRatio, double zRatio) {
        if (isOlmPart() || isHueycoatl() || isLeviathan() || ZulrahEncounter.manages(this)
                || RaidDimension.isAnchoredCacheBoss(this) || isGemstoneCrabEntity()
                || isQuetzalTransportEntity() || FishingSpotInteraction.isFishingSpot(this)) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        super.knockback(strength, xRatio, zRatio);
    }

    /**
     * Immunities first, then the Warden core gate, then a chain of damage scalers; if the chain
     * leaves zero or less, a blocked hitsplat is shown and nothing happens.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isOlmPart() && source.is(DamageTypes.IN_WALL)) {
            return false;
        }
        if (CoxAbyssalPortal.isSceneProxy(this) && source.is(DamageTypes.IN_WALL)) {
            return false;
        }
        // Zulrah cannot be hit while diving.
        if (ZulrahEncounter.manages(this) && getZulrahDiveTicks() > 0) return false;
        if (FishingSpotInteraction.isFishingSpot(this)) {
            return false;
        }
        if (isQuetzalTransportEntity()) {
            return false;
        }
        if (isGemstoneCrabEntity()) {
            return hurtGemstoneCrab(source, amount);
        }
        if (!ToaWardenEncounter.canReceiveCoreDamage(this, source)) {
            NpcHitsplatEvents.blocked(this, source);
            return false;
        }
        amount = ToaRaidFlow.scaleIncomingDamage(this, amount);
        amount = RaidDimension.scalePartyBossIncomingDamage(this, amount);
        amount = ToaWardenEncounter.capPhaseDamage(this, amount);
        amount = KephriEncounter.capPhaseDamage(this, amount);
        amount = AkkhaEncounter.capPhaseDamage(this, amount);
        amount = TektonEncounter.capIncomingDamage(this, amount);
        amount = WikiBossMechanics.scaleIncomingDamage(this, source, amount);
        amount = PvmBossPhases.incoming(this, source, amount);
        if (amount <= 0.0F) {
            NpcHitsplatEvents.blocked(this, source);
            return false;
        }
        // Jewelled crabs never take damage; a player hit knocks them away from the attacker unless
        // the attacker stands almost exactly on top of them.
        if (isJewelledCrabPuzzleEntity()) {
            Entity attacker = source.getEntity();
            if (attacker instanceof Player) {
                double xRatio = attacker.getX() - getX();
                double zRatio = attacker.getZ() - getZ();
                if (xRatio * xRatio + zRatio * zRatio > 0.0001D) {
                    knockback(1.15D, xRatio, zRatio);
                }
            }
            return false;
        }
        // The Cox guardian takes damage only from a player's direct pickaxe hit.
        if (isCoxGuardianEntity() && !isDirectPickaxeHit(source)) {
            NpcHitsplatEvents.blocked(this, source);
            return false;
        }
        // Pets reject damage after the scaling chain, so they get no blocked hitsplat.
        if (isPlayerPet()) {
            return false;
        }
        if (!GreatOlmEncounter.canReceiveDamage(this, source)) {
            NpcHitsplatEvents.blocked(this, source);
            return false;
        }

        boolean damaged = super.hurt(source, amount);
        if (damaged) {
            // Hunter NPCs drop their target after being hurt.
            if (isHunterNpcEntity()) {
                setTarget(null);
            }
            CoxRaidFlow.onVespulaPortalDamaged(this, source.getEntity());
            GreatOlmEncounter.onSuccessfulDamage(this, source);
        }
        return damaged;
    }

    /**
     * Only player damage counts, and it is capped to leave about 1 health before healing back to
     * full, e.g. 500 damage at 100 health deals 99 and then refills.
     */
    private boolean hurtGemstoneCrab(DamageSource source, float amount) {
        if (!(source.getEntity() instanceof Player) || amount <= 0.0F) {
            return false;
        }
        if (getHealth() <= 1.0F) {
            setHealth(getMaxHealth());
        }
        float nonlethalDamage = Math.min(amount, Math.max(0.001F, getHealth() - 1.0F));
        boolean damaged = super.hurt(source, nonlethalDamage);
        if (damaged && isAlive()) {
            setHealth(getMaxHealth());
        }
        return damaged;
    }

    /**
     * These Nylocas, baboon and scarab types and Kephri have no melee goal.
     */
    private boolean usesProjectileOnlyCombat() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        if (key == null || !"anotherscape".equals(key.getNamespace())) return false;
        return switch (key.getPath()) {
            case "nylocas_toxobolos", "nylocas_toxobolos_large",
                 "nylocas_hagios", "nylocas_hagios_large",
                 "baboon_thrower", "baboon_mage", "baboon_shaman",
                 "kephri", "spitting_scarab", "arcane_scarab", "agile_scarab",
                 "toa_scarab_swarm" -> true;
            default -> false;
        };
    }

    private boolean isCoxGuardianEntity() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return key != null
                && "anotherscape".equals(key.getNamespace())
                && "cox_guardian_cm".equals(key.getPath());
    }

    /**
     * Projectiles do not count: the player must be the direct source, and the weapon counts as a
     * pickaxe by tag, by class or by an item id ending in pickaxe.
     */
    private static boolean isDirectPickaxeHit(DamageSource source) {
        if (!(source.getEntity() instanceof Player player) || source.getDirectEntity() != player) {
            return false;
        }
        ItemStack weapon = damageWeapon(source);
        if (weapon.isEmpty()) weapon = player.getMainHandItem();
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(weapon.getItem());
        return weapon.is(ItemTags.PICKAXES)
                || weapon.getItem() instanceof PickaxeItem
                || (itemId != null && itemId.getPath().endsWith("pickaxe"));
    }

    /**
     * Falls back from the source weapon to an arrow's weapon item to the attacker's main hand,
     * returning an empty stack when all are missing.
     */
    private static ItemStack damageWeapon(DamageSource source) {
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
     * Interaction systems are tried in order and the first one not passing wins; breeding comes
     * next, and owner-only pet actions last.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        InteractionResult aquaticEncounter = AquaticEncounterInteraction.interact(this, player, hand);
        if (aquaticEncounter != InteractionResult.PASS) return aquaticEncounter;

        InteractionResult quickTravelInteraction = OsrsQuickTravelNetwork.interact(this, player);
        if (quickTravelInteraction != InteractionResult.PASS) {
            return quickTravelInteraction;
        }
        InteractionResult quetzalInteraction = QuetzalTransportNetwork.interact(this, player);
        if (quetzalInteraction != InteractionResult.PASS) {
            return quetzalInteraction;
        }

        InteractionResult fishingSpotInteraction = FishingSpotInteraction.interact(this, player);
        if (fishingSpotInteraction != InteractionResult.PASS) return fishingSpotInteraction;
        InteractionResult slayerInteraction = SlayerTaskSystem.interact(this, player);
        if (slayerInteraction != InteractionResult.PASS) return slayerInteraction;

        ItemStack stack = player.getItemInHand(hand);
        InteractionResult puppyVampyreInteraction = OsrsDogCompanion.interactWithVampyre(player, this, stack);
        if (puppyVampyreInteraction != InteractionResult.PASS) {
            return puppyVampyreInteraction;
        }

        // Feeding succeeds for babies, which grow, or idle adults, which enter love; the client
        // reports success at once while the server decides.
        if (isBreedableNpcEntity() && isBreedingFood(stack)) {
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            boolean accepted = false;
            if (isBaby()) {
                // Each feeding adds 2400 ticks, e.g. -24000 becomes -21600, and -1000 becomes
                // adult at 0 instead of overshooting.
                setBreedingAge(Math.min(0, breedingAge + BABY_FEED_GROWTH_TICKS));
                accepted = true;
            } else if (breedingAge == 0 && loveTicks <= 0) {
                loveTicks = LOVE_TICKS;
                accepted = true;
            }
            if (accepted) {
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                if (level() instanceof ServerLevel serverLevel) {
                    sendHeartParticles(serverLevel, this, 3);
                }
                return InteractionResult.CONSUME;
            }
        }

        // Non-owners fall through to vanilla interaction; owners get pet actions only on the
        // server.
        if (!isOwnedBy(player)) {
            return super.mobInteract(player, hand);
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        // Sneaking takes a housed pet out of the house first, else picks the pet up as an item.
        if (player.isShiftKeyDown()
                && PetHouseCompanion.isHoused(this)
                && PohPetHouseStorage.withdrawPet(serverPlayer, this)) {
            return InteractionResult.CONSUME;
        }
        if (player.isShiftKeyDown() && BossPetItem.pickUpPet(serverPlayer, this)) {
            return InteractionResult.CONSUME;
        }

        InteractionResult firelighterInteraction = FirelighterItem.interactWithPhoenix(serverPlayer, this, stack);
        if (firelighterInteraction != InteractionResult.PASS) {
            return firelighterInteraction;
        }

        // Cat and dog companion actions and transmogrification need the owner not to be sneaking.
        if (!player.isShiftKeyDown()) {
            InteractionResult catInteraction = GertrudesCatCompanion.interact(serverPlayer, this);
            if (catInteraction != InteractionResult.PASS) return catInteraction;
            InteractionResult dogInteraction = OsrsDogCompanion.interact(serverPlayer, this, stack);
            if (dogInteraction != InteractionResult.PASS) return dogInteraction;
        }

        if (!player.isShiftKeyDown() && BossPetItem.transmogrifyPet(serverPlayer, this)) {
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

}
