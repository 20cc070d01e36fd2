// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: holds an entity's factory, category and size; create(level) calls the factory.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> implements net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static final EntityType<Cow> COW = vanilla("cow", Cow::new, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<Pig> PIG = vanilla("pig", Pig::new, MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<Sheep> SHEEP = vanilla("sheep", Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<Chicken> CHICKEN = vanilla("chicken", Chicken::new, MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<Cat> CAT = vanilla("cat", Cat::new, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<Wolf> WOLF = vanilla("wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F);
    /**
     * Rabbit, frog, bat, squid, slime, phantom, guardian, wandering trader and snowball get a null
     * factory in this stub, so create returns null for them, unlike the game, which builds these
     * entities.
     */
    public static final EntityType<Mob> RABBIT = vanilla("rabbit", null, MobCategory.CREATURE, 0.4F, 0.5F);
    public static final EntityType<Mob> FROG = vanilla("frog", null, MobCategory.CREATURE, 0.5F, 0.5F);
    public static final EntityType<Mob> BAT = vanilla("bat", null, MobCategory.AMBIENT, 0.5F, 0.9F);
    public static final EntityType<Mob> SQUID = vanilla("squid", null, MobCategory.WATER_CREATURE, 0.8F, 0.8F);
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Husk> HUSK = vanilla("husk", Husk::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Drowned> DROWNED = vanilla("drowned", Drowned::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Skeleton> SKELETON = vanilla("skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<Mob> SLIME = vanilla("slime", null, MobCategory.MONSTER, 0.52F, 0.52F);
    public static final EntityType<Mob> PHANTOM = vanilla("phantom", null, MobCategory.MONSTER, 0.9F, 0.5F);
    public static final EntityType<Mob> GUARDIAN = vanilla("guardian", null, MobCategory.MONSTER, 0.85F, 0.85F);
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = vanilla("elder_guardian", ElderGuardian::new, MobCategory.MONSTER, 1.9975F, 1.9975F);
    public static final EntityType<Warden> WARDEN = vanilla("warden", Warden::new, MobCategory.MONSTER, 0.9F, 2.9F);
    public static final EntityType<Villager> VILLAGER = vanilla("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<Mob> WANDERING_TRADER = vanilla("wandering_trader", null, MobCategory.CREATURE, 0.6F, 1.95F);
    /**
     * Unlike the game's player type, this one is not marked noSave, so canSerialize returns true
     * for it in this stub.
     */
    public static final EntityType<Player> PLAYER = net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("player"),
            Builder.<Player>of(null, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(32).build("minecraft:player"));
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<Interaction> INTERACTION = vanilla("interaction", Interaction::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = vanilla("text_display", Display.TextDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = vanilla("block_display", Display.BlockDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = vanilla("experience_orb", ExperienceOrb::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = vanilla("area_effect_cloud", AreaEffectCloud::new, MobCategory.MISC, 6.0F, 0.5F);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = vanilla("falling_block", FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = vanilla("ender_pearl", ThrownEnderpearl::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<FishingHook> FISHING_BOBBER = vanilla("fishing_bobber", null, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<Minecart> MINECART = vanilla("minecart", Minecart::new, MobCategory.MISC, 0.98F, 0.7F);
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<Projectile> SNOWBALL = vanilla("snowball", null, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.decoration.Painting> PAINTING = vanilla("painting", net.minecraft.world.entity.decoration.Painting::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<Boat> BOAT = vanilla("boat", Boat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<ChestBoat> CHEST_BOAT = vanilla("chest_boat", ChestBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    static { BuiltInRegistries.ENTITY_TYPE.bindTag(net.minecraft.tags.EntityTypeTags.UNDEAD, java.util.List.of(ZOMBIE, HUSK, DROWNED, SKELETON, PHANTOM)); } // vanilla's tag, among the types above

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, fireImmune;
    private final int clientTrackingRange, updateInterval;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean fireImmune, EntityDimensions dimensions, int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory; this.category = category; this.serialize = serialize; this.fireImmune = fireImmune;
        this.dimensions = dimensions; this.clientTrackingRange = clientTrackingRange; this.updateInterval = updateInterval; this.id = id;
    }
    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float width, float height) {
        return net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), Builder.of(factory, category).sized(width, height).build("minecraft:" + name));
    }
    @Nullable public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    /**
     * This stub ignores spawnType and invertY. The entity faces yaw 0, and alignPosition adds a
     * flat one block instead of resting on the collision shape below. Mobs are not passed through
     * finalizeSpawn. The game does all of these.
     */
    @Nullable public T create(ServerLevel level, @Nullable Consumer<T> configure, BlockPos pos, MobSpawnType spawnType, boolean alignPosition, boolean invertY) {
        T entity = create(level);
        if (entity == null) return null;
        double y = alignPosition ? pos.getY() + 1 : pos.getY();
        entity.moveTo(pos.getX() + 0.5, y, pos.getZ() + 0.5, 0.0F, 0.0F);
        if (configure != null) configure.accept(entity);
        return entity;
    }
    /**
     * This stub adds only the entity itself with addFreshEntity, whereas the game adds it together
     * with its passengers.
     */
    @Nullable public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T entity = create(level, null, pos, spawnType, true, false);
        if (entity != null) level.addFreshEntity(entity);
        return entity;
    }
    // As a spawn egg places it: set down from above onto what is below (one block, or two with offsetYMore), readied as a mob,
    // then given the stack's ENTITY_DATA (merged over its own save, keeping its UUID) and custom name.
    @Nullable public T spawn(ServerLevel level, @Nullable net.minecraft.world.item.ItemStack stack, @Nullable Player player, BlockPos pos, MobSpawnType spawnType, boolean offsetY, boolean offsetYMore) {
        T entity = create(level);
        if (entity == null) return null;
        double y = pos.getY();
        if (offsetY) {
            y = pos.getY() + 1 - (offsetYMore ? 2 : 1);
            for (BlockPos at = pos; at.getY() > pos.getY() - (offsetYMore ? 2 : 1); at = at.below()) {
                for (net.minecraft.world.phys.AABB box : level.getBlockState(at).getCollisionShape(level, at).toAabbs()) {
                    if (at.getY() + box.maxY <= pos.getY() + 1) y = Math.max(y, at.getY() + box.maxY);
                }
            }
        }
        entity.moveTo(pos.getX() + 0.5, y, pos.getZ() + 0.5, level.random.nextFloat() * 360.0F - 180.0F, 0.0F);
        if (entity instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), spawnType, null);
        if (stack != null) {
            net.minecraft.world.item.component.CustomData data = stack.get(net.minecraft.core.component.DataComponents.ENTITY_DATA);
            if (data != null && !data.isEmpty()) {
                java.util.UUID uuid = entity.getUUID();
                CompoundTag tag = entity.saveWithoutId(new CompoundTag());
                tag.merge(data.copyTag());
                entity.load(tag);
                entity.setUUID(uuid);
            }
            Component name = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
            if (name != null) entity.setCustomName(name);
        }
        level.addFreshEntityWithPassengers(entity);
        return entity;
    }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean canSerialize() { return serialize; }
    public boolean fireImmune() { return fireImmune; }
    /**
     * This stub does not count wither rose, sweet berry bush, cactus or powder snow as dangerous,
     * and a campfire counts whether or not it is lit, unlike the game.
     */
    public boolean isBlockDangerous(net.minecraft.world.level.block.state.BlockState state) {
        return !fireImmune && (state.is(net.minecraft.world.level.block.Blocks.FIRE) || state.is(net.minecraft.world.level.block.Blocks.SOUL_FIRE) || state.is(net.minecraft.world.level.block.Blocks.LAVA) || state.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK) || state.is(net.minecraft.world.level.block.Blocks.CAMPFIRE));
    }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    public String getDescriptionId() { ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this); return "entity." + (key == null ? id : key.getNamespace() + "." + key.getPath()); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toShortString() { ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this); return key == null ? id : key.getPath(); }
    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag); }
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.getHolder(getKey(this)).orElseThrow(); }
    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static Optional<EntityType<?>> byString(String id) { return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(id)); }
    public static Optional<EntityType<?>> by(CompoundTag tag) { return byString(tag.getString("id")); }
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return by(tag).map(type -> type.create(level)).map(entity -> { entity.load(tag); return entity; });
    }
    /**
     * Passengers stored in the tag are not loaded in this stub, unlike the game, which creates and
     * mounts them recursively.
     */
    @Nullable public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        return create(tag, level).map(onLoad).orElse(null);
    }
    @SuppressWarnings("unchecked")
    @Nullable @Override public T tryCast(Entity entity) { return entity.getType() == this ? (T) entity : null; }
    @Override public Class<? extends Entity> getBaseClass() { return Entity.class; }
    @Override public String toString() { return id; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true, fireImmune;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5, updateInterval = 3;
        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { this.dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> eyeHeight(float eyeHeight) { this.dimensions = dimensions.withEyeHeight(eyeHeight); return this; }
        public Builder<T> noSave() { this.serialize = false; return this; }
        public Builder<T> fireImmune() { this.fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int range) { this.clientTrackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { this.updateInterval = interval; return this; }
        public EntityType<T> build(String id) { return new EntityType<>(factory, category, serialize, fireImmune, dimensions, clientTrackingRange, updateInterval, id); }
    }
}
