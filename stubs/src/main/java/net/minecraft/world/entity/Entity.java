// Stand-in for Minecraft's net.minecraft.world.entity.Entity (with NeoForge's entity extension): position, rotation, level, UUID, tags, persistent data, name, passengers and removal kept in plain fields; no physics.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements net.minecraft.world.scores.ScoreHolder, net.minecraft.network.syncher.SyncedDataHolder {
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private double x, y, z;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private EntityDimensions dimensions;
    private AABB bb;
    public int tickCount;
    public float fallDistance;
    public boolean noPhysics, hurtMarked, hasImpulse, horizontalCollision, verticalCollision;
    public int invulnerableTime;
    public float walkDist, walkDistO;
    private boolean onGround, noGravity, invulnerable, invisible, silent, glowing, customNameVisible, shiftKeyDown, sprinting;
    private int remainingFireTicks, ticksFrozen, airSupply = 300;
    @Nullable private Component customName;
    @Nullable private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    private boolean addedToLevel;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }
    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    public SynchedEntityData getEntityData() { return entityData; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level instanceof ServerLevel server ? server.getServer() : null; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    /**
     * A new DamageSources on each call, not the level's shared one.
     */
    public DamageSources damageSources() { return new DamageSources(); }
    public RandomSource getRandom() { return random; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    @Override public String getScoreboardName() { return getStringUUID(); }
    // position
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getX(double scale) { return x + getBbWidth() * scale; }
    public double getZ(double scale) { return z + getBbWidth() * scale; }
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }
    /**
     * Gives the current position whatever the partial tick; the game interpolates from the old
     * position, as it does for the eye position and view vector.
     */
    public Vec3 getPosition(float partialTick) { return position(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    /**
     * Ignores the pose; the game reads the eye height of the pose's dimensions.
     */
    public float getEyeHeight(Pose pose) { return getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.bb = makeBoundingBox();
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    /**
     * Unlike the game, leaves yRotO and xRotO as they were.
     */
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); xo = xOld = x; yo = yOld = y; zo = zOld = z; }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    /**
     * Stores the angles as given and leaves yRotO and xRotO; the game wraps yRot, clamps xRot to
     * -90..90 and copies both to the old angles.
     */
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { absMoveTo(x, y, z); setYRot(yRot); setXRot(xRot); }
    /**
     * Does not clamp x and z to the 30,000,000 world limit as the game does.
     */
    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); xo = x; yo = y; zo = z; }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        // Moves this same object into the new level; the game goes through changeDimension, which
        // places a copy there.
        if (level != this.level) {
            if (this.level != null) this.level.forgetEntity(this);
            this.level = level;
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }
    /**
     * Moves straight by the vector with no collision, whatever the mover type.
     */
    public void move(MoverType type, Vec3 movement) { setPos(x + movement.x, y + movement.y, z + movement.z); }
    public double distanceToSqr(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }
    // rotation and motion
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    /**
     * Gives yRot; in the game the base entity gives 0 and only living entities track a head
     * rotation.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public Direction getDirection() { int i = Math.floorMod(Math.round(yRot / 90.0F), 4); return i == 0 ? Direction.SOUTH : i == 1 ? Direction.WEST : i == 2 ? Direction.NORTH : Direction.EAST; }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(xRot, yRot); }
    public Vec3 getUpVector(float partialTick) { return calculateViewVector(xRot - 90.0F, yRot); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double h = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); hasImpulse = true; }
    // Two overlapping entities push apart, each that can be pushed away from the other, harder the closer they are. The stand-in has no motion
    // for them, so the push moves them at once.
    public void push(Entity entity) {
        if (isPassengerOfSameVehicle(entity) || entity.noPhysics || noPhysics) return;
        double dx = entity.getX() - x, dz = entity.getZ() - z, max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01) return;
        max = Math.sqrt(max);
        double scale = Math.min(1.0, 1.0 / max) / max * 0.05;
        if (!isVehicle() && isPushable()) move(MoverType.SELF, new Vec3(-dx * scale, 0.0, -dz * scale));
        if (!entity.isVehicle() && entity.isPushable()) entity.move(MoverType.SELF, new Vec3(dx * scale, 0.0, dz * scale));
    }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0.0F; }
    /**
     * Never passes the fall to passengers, which the game does for a vehicle.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }
    /**
     * Empty, so fallDistance never grows or triggers damage here.
     */
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {}
    protected double getDefaultGravity() { return 0.0; }
    public double getGravity() { return noGravity ? 0.0 : getDefaultGravity(); }
    // size and box
    protected EntityDimensions getDefaultDimensions(Pose pose) { return type == null ? dimensions : type.getDimensions(); }
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    public void refreshDimensions() { this.dimensions = getDimensions(getPose()); this.bb = makeBoundingBox(); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(x, y, z); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    /**
     * Always standing; no pose is kept, so crouching or sleeping poses never show.
     */
    public Pose getPose() { return Pose.STANDING; }
    public float getPickRadius() { return 0.0F; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public PushReaction getPistonPushReaction() { return PushReaction.NORMAL; }
    /**
     * These fluid and wall checks are always false here.
     */
    public boolean isInWall() { return false; }
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isUnderWater() { return false; }
    public boolean shouldRender(double x, double y, double z) { return true; }
    public boolean displayFireAnimation() { return isOnFire(); }
    // flags
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Only falling out of the world passes invulnerability; in the game creative players and every
     * type tagged to bypass it do too, and fire-immune entities also ignore fire damage.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD); }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /**
     * Ignores what the game checks first: a spectator, or an ally on a team that sees friendly
     * invisibles, sees the entity.
     */
    public boolean isInvisibleTo(Player player) { return isInvisible(); }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    /**
     * Follows the shift key; the game checks for the crouching pose.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    /**
     * Nothing sets sprinting here, so this is always false.
     */
    public boolean isSprinting() { return sprinting; }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    /**
     * Counts a fire-immune entity as burning; the game does not.
     */
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { igniteForTicks((int) (seconds * 20.0F)); }
    public void clearFire() { remainingFireTicks = 0; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }
    public int getTicksRequiredToFreeze() { return 140; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    public boolean isAttackable() { return true; }
    public boolean isSpectator() { return false; }
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean canUsePortal(boolean allowPassengers) { return !isPassenger() || allowPassengers; }
    // Portals as the host processes them: standing inside one counts up to its transition time, then the entity takes its destination.
    @Nullable private net.minecraft.world.level.block.Portal portal;
    private BlockPos portalEntrance = BlockPos.ZERO;
    private int portalTime, portalCooldown;
    private boolean insidePortalThisTick;
    public void setAsInsidePortal(net.minecraft.world.level.block.Portal portal, BlockPos pos) {
        if (isOnPortalCooldown()) { setPortalCooldown(); return; }
        if (this.portal != portal) { this.portal = portal; portalTime = 0; }
        portalEntrance = pos.immutable();
        insidePortalThisTick = true;
    }
    public boolean isOnPortalCooldown() { return portalCooldown > 0; }
    public void setPortalCooldown() { portalCooldown = getDimensionChangingDelay(); }
    public int getDimensionChangingDelay() { return 300; }
    protected void handlePortal() {
        if (!(level instanceof ServerLevel current)) return;
        if (portalCooldown > 0) portalCooldown--;
        if (portal == null) return;
        if (!insidePortalThisTick) {
            portalTime = Math.max(portalTime - 4, 0);
            if (portalTime <= 0) portal = null;
            return;
        }
        insidePortalThisTick = false;
        if (!canUsePortal(false) || portalTime++ < portal.getPortalTransitionTime(current, this)) return;
        setPortalCooldown();
        net.minecraft.world.level.portal.DimensionTransition transition = portal.getPortalDestination(current, this, portalEntrance);
        if (transition != null && isAlive()) changeDimension(transition);
    }
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }
    public float getKnockbackMultiplier(Entity entity) { return 1.0F; }
    // names
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    protected Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    public Component getDisplayName() { return getName(); }
    public void sendSystemMessage(Component message) {}
    /**
     * False even for level 0, which the game's entity permission level of 0 meets.
     */
    public boolean hasPermissions(int level) { return false; }
    // tags and data
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    /**
     * Writes fewer keys than the game: no passengers, frozen ticks or portal cooldown.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", newDoubleList(x, y, z));
        tag.put("Motion", newDoubleList(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        tag.put("Rotation", newFloatList(yRot, xRot));
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", Component.Serializer.toJson(customName, null));
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (String t : tags) list.add(net.minecraft.nbt.StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }
    public boolean save(CompoundTag tag) {
        // Passengers save here; the game's save returns false for an entity that is riding.
        if (isRemoved() && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }
    @Nullable protected final String getEncodeId() { return type == null || !type.canSerialize() ? null : EntityType.getKey(type).toString(); }
    public void load(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        net.minecraft.nbt.ListTag motion = tag.getList("Motion", 6);
        // Takes motion as saved; the game zeroes any component above 10 in size.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        net.minecraft.nbt.ListTag rot = tag.getList("Rotation", 5);
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = null;
        // The name is saved as a text component's JSON; a name that is not JSON is kept as plain text.
        if (tag.contains("CustomName")) {
            // The game logs a name it cannot parse and leaves it unset.
            try { customName = Component.Serializer.fromJson(tag.getString("CustomName"), null); } catch (RuntimeException e) { customName = Component.literal(tag.getString("CustomName")); }
        }
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        if (tag.contains("Tags")) {
            tags.clear();
            net.minecraft.nbt.ListTag list = tag.getList("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }
    protected net.minecraft.nbt.ListTag newDoubleList(double... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (double v : values) list.add(net.minecraft.nbt.DoubleTag.valueOf(v));
        return list;
    }
    protected net.minecraft.nbt.ListTag newFloatList(float... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (float v : values) list.add(net.minecraft.nbt.FloatTag.valueOf(v));
        return list;
    }
    // life cycle
    public void tick() { baseTick(); }
    /**
     * Fire ticks down without harm and nothing checks whether the entity has fallen below the
     * world; blocks act on it every tick here, where the game applies them as it moves.
     */
    public void baseTick() { xo = xOld = x; yo = yOld = y; zo = zOld = z; yRotO = yRot; xRotO = xRot; tickCount++; if (remainingFireTicks > 0) remainingFireTicks--; handlePortal(); checkInsideBlocks(); checkOnGround(); }
    // On the ground when the entity's feet rest on a block's collision box (the host finds it as its movement is stopped from below).
    private void checkOnGround() {
        if (level == null) return;
        AABB feet = new AABB(bb.minX, bb.minY - 1.0E-3, bb.minZ, bb.maxX, bb.minY, bb.maxZ);
        boolean ground = false;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(feet.minX, feet.minY, feet.minZ), BlockPos.containing(feet.maxX, feet.maxY, feet.maxZ))) {
            for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) ground |= box.move(pos).intersects(feet);
        }
        onGround = ground;
    }
    // The blocks the entity's box is inside act on it (a portal, for one).
    public void checkInsideBlocks() {
        if (level == null) return;
        AABB box = getBoundingBox().deflate(1.0E-5);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) state.entityInside(level, pos.immutable(), this);
        }
    }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * Ejects passengers only when the reason destroys and always leaves its own vehicle, judged by
     * the argument, not the stored reason; the game always drops passengers and leaves the vehicle
     * only when destroyed.
     */
    public final void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; if (reason.shouldDestroy()) ejectPassengers(); stopRiding(); if (level != null) level.forgetEntity(this); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    protected void onBelowWorld() { discard(); }
    public void onAddedToLevel() { addedToLevel = true; }
    public void onRemovedFromLevel() { addedToLevel = false; }
    public boolean isAddedToLevel() { return addedToLevel; }
    public boolean hurt(DamageSource source, float amount) { if (!isInvulnerableTo(source)) markHurt(); return false; }
    public boolean isPickable(Entity entity) { return isPickable(); }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interactAt(Player player, Vec3 vec, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public void playerTouch(Player player) {}
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, @Nullable Entity cause) {}
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event) { gameEvent(event, this); }
    public void markHurt() { hurtMarked = true; }
    public boolean canDrownInFluidType(net.neoforged.neoforge.fluids.FluidType type) { return true; }
    public BlockPos adjustSpawnLocation(ServerLevel level, BlockPos pos) { return pos; }
    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(amount);
        double sin = Math.sin(Math.toRadians(yRot)), cos = Math.cos(Math.toRadians(yRot));
        setDeltaMovement(deltaMovement.add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }
    /**
     * Moves this same object and returns it; the game makes a copy in the target level, removes
     * this one and returns the copy.
     */
    @Nullable public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        if (isRemoved()) return null;
        ServerLevel target = transition.newLevel();
        boolean otherLevel = target != level;
        if (otherLevel && level != null) level.forgetEntity(this);
        this.level = target;
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        if (otherLevel) target.addFreshEntity(this);
        transition.postDimensionTransition().onTransition(this);
        return this;
    }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    @Nullable public ItemStack getWeaponItem() { return null; }
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    public void playSound(SoundEvent sound) {}
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }
    /**
     * Spawns on either side; the game returns null without spawning on the client.
     */
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }
    @Nullable public ItemEntity spawnAtLocation(net.minecraft.world.level.ItemLike item) { return spawnAtLocation(new ItemStack(item)); }
    // passengers
    public List<Entity> getPassengers() { return passengers; }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    @Nullable public LivingEntity getControllingPassenger() { return null; }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    protected boolean canRide(Entity vehicle) { return true; }
    protected int getMaxPassengers() { return 1; }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    // NeoForge's EntityMountEvent comes before mounting and before dismounting (removeVehicle); cancelled, the entity stays as it was.
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (!canMount(vehicle, true)) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }
    public void stopRiding() { removeVehicle(); }
    public void removeVehicle() { if (vehicle != null && canMount(vehicle, false)) { Entity old = vehicle; vehicle = null; old.removePassenger(this); } }
    private boolean canMount(Entity vehicle, boolean mounting) {
        return !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level, mounting)).isCanceled();
    }
    protected void addPassenger(Entity passenger) { passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    public void ejectPassengers() { for (Entity e : new ArrayList<>(passengers)) e.stopRiding(); }
    /**
     * Sets the rider on top of the box, ignoring both attachment points, which the game uses with
     * the vehicle's rotation.
     */
    public void positionRider(Entity passenger) { passenger.setPos(x, y + getBbHeight(), z); }
    public boolean shouldRiderSit() { return true; }
    protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float scale) { return new Vec3(0.0, dimensions.height(), 0.0); }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return new Vec3(0.0, 0.0, 0.0); }
    public void onAboveBubbleCol(boolean down) {}
    public void onInsideBubbleColumn(boolean down) {}
    public boolean isEffectiveAi() { return true; }
    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]"; }
}
