// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health over attributes, effects in a map, equipment slots whose items' attribute modifiers apply while worn or held, hurt taking armour and absorption off as it posts NeoForge's damage events, die, and overlapping entities pushed apart; no physics.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    public int hurtTime, hurtDuration, deathTime;
    protected float lastHurt;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    protected boolean dead;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private float speed;
    @Nullable private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    @Nullable protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    @Nullable private DamageSource lastDamageSource;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    private boolean fallFlying;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(type == null ? AttributeSupplier.builder().build() : DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }
    /**
     * Nothing is synced to clients here; vanilla keeps health and other living state in synched
     * data.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
            .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE)
            .add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.JUMP_STRENGTH).add(Attributes.OXYGEN_BONUS);
    }
    // attributes and health
    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * No LivingHealEvent is posted, unlike NeoForge, whose handlers can change or cancel the heal.
     */
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    /**
     * Only the floor of zero applies; vanilla also caps absorption at the MAX_ABSORPTION
     * attribute.
     */
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public boolean isBaby() { return false; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setXxa(float xxa) { this.xxa = xxa; }
    public void setYya(float yya) { this.yya = yya; }
    public void setZza(float zza) { this.zza = zza; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    @Override public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }
    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    // damage
    public boolean isInvulnerableTo(DamageSource source) { return super.isInvulnerableTo(source); }
    @Override public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isRemoved() || dead || getHealth() <= 0.0F) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        amount = container.getNewDamage();
        if (amount <= 0.0F) return false;
        // A shield held up against the hit takes all of it and wears.
        boolean blocked = isDamageSourceBlocked(source);
        if (blocked) { hurtCurrentlyUsedShield(amount); container.setNewDamage(amount = 0.0F); }
        // Within 10 ticks of the last hit (invulnerableTime above 10), a hit deals only what exceeds that one.
        boolean cooling = invulnerableTime > 10;
        if (cooling && amount <= lastHurt) return false;
        if (cooling) container.setNewDamage(amount - lastHurt);
        // Unlike vanilla, a hit here gives no knockback, sound or hurt animation.
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) setLastHurtByMob(living);
        if (attacker instanceof Player player) { lastHurtByPlayer = player; lastHurtByPlayerTime = 100; }
        if (attacker instanceof LivingEntity living) living.setLastHurtMob(this);
        actuallyHurt(source, container);
        lastHurt = amount;
        if (!blocked) lastDamageSource = source;
        if (!cooling) { hurtDuration = 10; hurtTime = 10; invulnerableTime = 20; }
        // Vanilla first lets a held totem of undying save the entity; this stub dies without that
        // check.
        if (isDeadOrDying()) die(source);
        return !blocked;
    }
    // Armour takes its part first (unless the damage type bypasses armour), then LivingDamageEvent.Pre, then absorption; each
    // reduction is recorded in the container, and LivingDamageEvent.Post reports the hit, whatever was left of it.
    protected void actuallyHurt(DamageSource source, DamageContainer container) {
        // Unlike vanilla, armour takes no durability damage and neither Resistance nor protection
        // enchantments reduce the hit.
        float armored = BYPASSES_ARMOR.contains(source.getMsgId()) ? container.getNewDamage() : getDamageAfterArmorAbsorb(source, container.getNewDamage());
        if (armored < container.getNewDamage()) container.setReduction(DamageContainer.Reduction.ARMOR, container.getNewDamage() - armored);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float absorbed = Math.max(0.0F, Math.min(getAbsorptionAmount(), container.getNewDamage()));
        container.setReduction(DamageContainer.Reduction.ABSORPTION, absorbed);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float damage = container.getNewDamage();
        if (damage > 0.0F) setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }
    // CombatRules' formula: armour, less what the hit's damage wears through (more with toughness), takes 4% a point, at least a fifth of
    // the armour and at most 20 points (80%).
    protected float getDamageAfterArmorAbsorb(DamageSource source, float damage) {
        float armor = getArmorValue(), toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float effective = Math.max(armor * 0.2F, Math.min(armor - damage / (2.0F + toughness / 4.0F), 20.0F));
        return damage * (1.0F - effective / 25.0F);
    }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    protected void actuallyHurt(DamageSource source, float amount) { actuallyHurt(source, new DamageContainer(source, amount)); }
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) { if (getHealth() <= 0.0F) setHealth(0.0F); return; }
        dead = true;
        // Unlike vanilla, no kill credit, score or death broadcast happens here.
        if (level() != null && !level().isClientSide) dropAllDeathLoot(source);
    }
    // NeoForge's drop capture: what the dying entity drops (a player's inventory, through dropEquipment) is gathered into
    // LivingDropsEvent and spawned unless that is cancelled.
    @Nullable protected List<ItemEntity> capturedDrops;
    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        capturedDrops = drops;
        // Vanilla also drops the loot table and custom death loot when doMobLoot is on; here only
        // equipment and experience.
        dropEquipment();
        dropExperience();
        capturedDrops = null;
        if (NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByPlayerTime > 0)).isCanceled()) return;
        for (ItemEntity item : drops) level().addFreshEntity(item);
    }
    protected void dropEquipment() {}
    // Killed by a player within the last 100 ticks, an adult drops its experience reward as orbs (with doMobLoot on), after NeoForge's
    // LivingExperienceDropEvent, which can change or cancel it.
    protected void dropExperience() {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel server) || lastHurtByPlayerTime <= 0 || isBaby()
                || !server.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOMOBLOOT)) return;
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, lastHurtByPlayer, getBaseExperienceReward()));
        if (!event.isCanceled()) ExperienceOrb.award(server, position(), event.getDroppedExperience());
    }
    protected int getBaseExperienceReward() { return 0; }
    /**
     * Vanilla removes the body only on the server and shows the death poof first; this stub
     * removes it on either side.
     */
    protected void tickDeath() { if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED); }
    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }
    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(@Nullable LivingEntity mob) { this.lastHurtByMob = mob; this.lastHurtByMobTimestamp = tickCount; }
    public void setLastHurtByPlayer(@Nullable Player player) { this.lastHurtByPlayer = player; this.lastHurtByPlayerTime = tickCount; }
    @Nullable public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(@Nullable Entity entity) { this.lastHurtMob = entity instanceof LivingEntity living ? living : null; this.lastHurtMobTimestamp = tickCount; }
    @Nullable public DamageSource getLastDamageSource() { return lastDamageSource; }
    @Nullable public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }
    /**
     * Vanilla also refuses player targets on Peaceful and any target that can't be seen as an
     * enemy.
     */
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player player && (player.isCreative() || player.isSpectator())); }
    public boolean doHurtTarget(Entity target) { setLastHurtMob(target); return false; }
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        double len = Math.sqrt(x * x + z * z);
        // Vanilla replaces a near-zero direction with a tiny random one and posts NeoForge's
        // LivingKnockBackEvent first; this stub gives up and posts nothing.
        if (len < 1.0E-7) return;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2.0 - x / len * strength, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - z / len * strength);
    }
    public boolean isAlliedTo(Entity other) { return other instanceof LivingEntity && super.isAlliedTo(other); }
    // False in another level or beyond 128 blocks; else a clip from these eyes to the other's, by the blocks' colliders and through fluids, must miss.
    public boolean hasLineOfSight(Entity entity) {
        if (entity.level() != level()) return false;
        Vec3 eyes = getEyePosition(), other = entity.getEyePosition();
        return other.distanceTo(eyes) <= 128.0 && level().clip(new ClipContext(eyes, other, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }
    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }
    public boolean isSleeping() { return false; }
    public boolean isAutoSpinAttack() { return false; }
    public boolean canBreatheUnderwater() { return false; }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    public void travel(Vec3 travelVector) {}
    public void aiStep() { if (!level().isClientSide) pushEntities(); }
    // On the server a living entity pushes the pushable entities that overlap it.
    protected void pushEntities() { for (Entity entity : level().getEntities(this, getBoundingBox(), Entity::isPushable)) entity.push(this); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    public void calculateEntityAnimation(boolean includeHeight) {}
    public float getAttackAnim(float partialTick) { return 0.0F; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        updatingUsingItem();
        if (!level().isClientSide) detectEquipmentUpdates();
        tickEffects();
        aiStep();
        if (isDeadOrDying()) tickDeath();
    }
    // A slot whose item changed since the last tick: NeoForge's LivingEquipmentChangeEvent, the old item's modifiers for that slot off, the new one's on.
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY), now = getItemBySlot(slot);
            if (ItemStack.matches(last, now)) continue;
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent(this, slot, last, now));
            if (!last.isEmpty()) last.getAttributeModifiers().forEach(slot, (attribute, modifier) -> attributes.getInstance(attribute).removeModifier(modifier));
            if (!now.isEmpty()) now.getAttributeModifiers().forEach(slot, (attribute, modifier) -> {
                attributes.getInstance(attribute).removeModifier(modifier.id());
                attributes.getInstance(attribute).addTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }
    protected void tickEffects() {
        // Vanilla removes expired effects only on the server, posts NeoForge's
        // MobEffectEvent.Expired and runs the removal callbacks; this stub drops them on either
        // side, silently.
        activeEffects.values().removeIf(effect -> !effect.tick(this, () -> {}));
    }
    // effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    // NeoForge's MobEffectEvent.Applicable decides first: DO_NOT_APPLY refuses the effect, APPLY takes it, DEFAULT leaves it to canBeAffected.
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectEvent.Applicable.Result result = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect)).getResult();
        if (result == MobEffectEvent.Applicable.Result.DO_NOT_APPLY || result == MobEffectEvent.Applicable.Result.DEFAULT && !canBeAffected(effect)) return false;
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            activeEffects.put(effect.getEffect(), effect);
            // NeoForge's MobEffectEvent.Added isn't posted and the effect's attribute modifiers
            // aren't applied, unlike vanilla.
            effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
            return true;
        }
        return current.update(effect);
    }
    /**
     * Unlike vanilla, this skips canBeAffected and every start callback, and simply replaces any
     * current instance.
     */
    public void forceAddEffect(MobEffectInstance effect, @Nullable Entity source) { activeEffects.put(effect.getEffect(), effect); }
    /**
     * Vanilla refuses some effects by entity type tags, such as poison and regeneration for undead
     * mobs.
     */
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    /**
     * NeoForge's cancellable MobEffectEvent.Remove and the removal callbacks are skipped here.
     */
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    public boolean removeAllEffects() { boolean any = !activeEffects.isEmpty(); activeEffects.clear(); return any; }
    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) { return stack.getItem() instanceof net.minecraft.world.item.Equipable equipable ? equipable.getEquipmentSlot() : EquipmentSlot.MAINHAND; }
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    @Override public ItemStack getWeaponItem() { return getMainHandItem(); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem(); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * Vanilla also restarts the swing timer and broadcasts the animation from the server; this
     * stub only sets the flag and arm.
     */
    public void swing(InteractionHand hand, boolean updateSelf) { swinging = true; swingingArm = hand; }
    // item use
    public ItemStack getUseItem() { return useItem; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    @Nullable public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        // NeoForge's LivingEntityUseItemEvent.Start, which can cancel the use or change its
        // duration, isn't posted here.
        useItem = stack; usedHand = hand; useItemRemaining = stack.getUseDuration(this);
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; usedHand = null; }
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }
    // Each tick of use: the item's onUseTick while time remains; at the end of its duration the use completes, unless the item acts on release (a crossbow).
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        ItemStack held = getItemInHand(getUsedItemHand());
        if (!ItemStack.isSameItem(held, useItem)) { stopUsingItem(); return; }
        useItem = held;
        if (useItemRemaining > 0) useItem.onUseTick(level(), this, useItemRemaining);
        if (isUsingItem() && --useItemRemaining == 0 && !level().isClientSide && !useItem.useOnRelease()) completeUsingItem();
    }
    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        InteractionHand hand = getUsedItemHand();
        if (useItem != getItemInHand(hand)) { releaseUsingItem(); return; }
        ItemStack result = useItem.finishUsingItem(level(), this);
        if (result != useItem) setItemInHand(hand, result);
        stopUsingItem();
    }
    // Eating a food: on the server each of its effects is given by its chance, then one is eaten from the stack.
    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        if (!level.isClientSide) {
            for (net.minecraft.world.food.FoodProperties.PossibleEffect effect : properties.effects()) if (random.nextFloat() < effect.probability()) addEffect(effect.effect());
        }
        food.consume(1, this);
        return food;
    }
    public ItemStack getProjectile(ItemStack weapon) { return ItemStack.EMPTY; }
    // Blocking: using an item that blocks (a shield), after its first 5 ticks of use.
    public boolean isBlocking() { return isUsingItem() && useItem.getUseAnimation() == net.minecraft.world.item.UseAnim.BLOCK && getTicksUsingItem() >= 5; }
    // A blocking entity stops a hit whose source is in front of its head, unless the hit's type bypasses shields.
    public boolean isDamageSourceBlocked(DamageSource source) {
        Vec3 from = source.getSourcePosition();
        // Vanilla also lets piercing arrows past a raised shield; this stub blocks them.
        if (!isBlocking() || from == null || BYPASSES_SHIELD.contains(source.getMsgId())) return false;
        Vec3 toward = from.vectorTo(position());
        return new Vec3(toward.x, 0.0, toward.z).normalize().dot(calculateViewVector(0.0F, getYHeadRot())) < 0.0;
    }
    // The damage types of vanilla's bypasses_armor tag, and of bypasses_shield: those and falling blocks.
    private static final java.util.Set<String> BYPASSES_ARMOR = java.util.Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither",
        "dragon_breath", "starve", "fall", "ender_pearl", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom",
        "outside_border");
    private static final java.util.Set<String> BYPASSES_SHIELD = java.util.stream.Stream.concat(BYPASSES_ARMOR.stream(), java.util.stream.Stream.of("falling_anvil",
        "falling_stalactite")).collect(java.util.stream.Collectors.toUnmodifiableSet());
    protected void hurtCurrentlyUsedShield(float damage) {}
    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }
    public float getSwimAmount(float partialTick) { return 0.0F; }
    public boolean randomTeleport(double x, double y, double z, boolean showParticles) {
        // Vanilla lowers the target to the first motion-blocking block and refuses spots with
        // collisions or liquid; here only the block just below must not be air.
        if (level().getBlockState(BlockPos.containing(x, y - 1, z)).isAir()) return false;
        teleportTo(x, y, z);
        return true;
    }
    // save
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (AttributeInstance instance : attributes.getAttributes()) {
            CompoundTag entry = new CompoundTag();
            // Only base values are saved; vanilla also keeps attribute modifiers and active
            // effects, neither of which this stub writes.
            entry.putString("id", Attributes.name(instance.getAttribute()));
            entry.putDouble("base", instance.getBaseValue());
            list.add(entry);
        }
        tag.put("attributes", list);
    }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        net.minecraft.nbt.ListTag list = tag.getList("attributes", 10);
        for (int i = 0; i < list.size(); i++) {
            Holder<Attribute> attribute = Attributes.byName(list.getCompound(i).getString("id"));
            if (attribute != null) attributes.getInstance(attribute).setBaseValue(list.getCompound(i).getDouble("base"));
        }
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
    }
}
