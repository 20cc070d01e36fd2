// Stand-in for Minecraft's net.minecraft.world.entity.Mob: each server tick a mob without NoAI runs its target and goal selectors, its navigation and its controls; melee reach, target and persistence flags.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import java.util.EnumMap;
import java.util.Map;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    protected int xpReward;
    @Nullable private LivingEntity target;
    private boolean noAi, persistenceRequired, canPickUpLoot, aggressive, leftHanded;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;
    @Nullable private MobSpawnType spawnType;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        registerGoals();
    }
    protected void registerGoals() {}
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }
    public static AttributeSupplier.Builder createMobAttributes() { return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK); }
    /**
     * Always true; the game checks the block below unless the spawn type is SPAWNER.
     */
    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) { return true; }
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType spawnType) { return true; }
    /**
     * Always true; the game checks that the level is unobstructed for this mob.
     */
    public boolean checkSpawnObstruction(LevelReader level) { return true; }
    /**
     * The game also adds a random follow-range bonus and may set left-handedness; only the spawn
     * type is stored here.
     */
    @Nullable public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        this.spawnType = spawnType;
        return data;
    }
    @Nullable public MobSpawnType getSpawnType() { return spawnType; }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public Sensing getSensing() { return sensing; }
    @Nullable public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean requiresCustomPersistence() { return isPassenger(); }
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    @Override public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    @Override protected int getBaseExperienceReward() { return xpReward; }
    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }
    public boolean isWithinRestriction() { return isWithinRestriction(blockPosition()); }
    public boolean isWithinRestriction(BlockPos pos) { return restrictRadius == -1.0F || restrictCenter.distSqr(pos) < restrictRadius * restrictRadius; }
    public void restrictTo(BlockPos center, int radius) { this.restrictCenter = center; this.restrictRadius = radius; }
    public BlockPos getRestrictCenter() { return restrictCenter; }
    public float getRestrictRadius() { return restrictRadius; }
    public void clearRestriction() { this.restrictRadius = -1.0F; }
    public boolean isSunBurnTick() { return false; }
    public int getHeadRotSpeed() { return 10; }
    public int getMaxHeadYRot() { return 75; }
    /**
     * Unlike the game, aiStep never picks up items, so canPickUpLoot is only stored and saved.
     */
    @Override public void aiStep() {
        super.aiStep();
        if (!level().isClientSide && !isNoAi() && !isDeadOrDying()) serverAiStep();
    }
    // Odd ticks only tick the running goals that ask for every tick; even ticks (and the first) also stop and start goals.
    protected final void serverAiStep() {
        sensing.tick();
        if ((tickCount + getId()) % 2 != 0 && tickCount > 1) {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        } else {
            targetSelector.tick();
            goalSelector.tick();
        }
        // The game runs customServerAiStep between navigation and move control; this stub has no
        // such hook.
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }
    public boolean isWithinMeleeAttackRange(LivingEntity target) { return getAttackBoundingBox().intersects(target.getBoundingBox()); }
    /**
     * The game also spans the ridden vehicle's box; this one uses only the mob's own box.
     */
    protected AABB getAttackBoundingBox() { return getBoundingBox().inflate(Math.sqrt(2.04) - 0.6, 0.0, Math.sqrt(2.04) - 0.6); }
    /**
     * Only base attack damage applies; the game also adds knockback and enchantment effects.
     */
    @Override public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurt(damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }
    @Override public final InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    /**
     * Equipment, drop chances and leash are not saved here, unlike the game.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
    }
}
