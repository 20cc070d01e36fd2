/*
 * Declares the entity types listed here under the anotherscape namespace, and supplies attribute
 * sets for six of them. Each static holder wraps a lazy builder lambda that runs only when the
 * registry event fires, which happens after register has attached ENTITIES to the mod event bus.
 * Calling get() on a holder before then fails. registerAttributes reads those holders, so it has
 * to run after registration, when NeoForge posts its attribute-creation event. The builder
 * settings fix each type's hitbox, spawn category, the distance at which clients track it and how
 * often its movement is synced.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.entity.BankerEntity;
import com.alsavia.anotherscape.entity.CoasterMinecartEntity;
import com.alsavia.anotherscape.entity.DwarfCannonballEntity;
import com.alsavia.anotherscape.entity.DwarfMulticannonEntity;
import com.alsavia.anotherscape.entity.ExchangeClerkEntity;
import com.alsavia.anotherscape.entity.LargeMetalBoatEntity;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.MetalBoatEntity;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.PlayerMannequinEntity;
import com.alsavia.anotherscape.entity.PortalEntity;
import com.alsavia.anotherscape.entity.PvmMechanicEntity;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.entity.SailingBoatKind;
import com.alsavia.anotherscape.entity.SailingShoalEntity;
import com.alsavia.anotherscape.entity.VerzikTornadoEntity;
import com.alsavia.anotherscape.entity.XarpusExhumedEntity;
import com.alsavia.anotherscape.entity.ZukShieldEntity;
import com.alsavia.anotherscape.rift.PublicRiftPortalEntity;
import com.alsavia.anotherscape.rift.RiftInvaderEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    /**
     * Each name passed to register below becomes anotherscape:<name>. Renaming one changes the id
     * written with saved entities and looked up by data files.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "anotherscape");

    /**
     * noSave keeps these carts out of chunk saves, so any cart present at unload will not exist
     * after reload. updateInterval(1) sends movement every tick. A tracking range of 10 is in
     * chunks, which is 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CoasterMinecartEntity>> COASTER_MINECART = ENTITIES.register("coaster_minecart",
        () -> EntityType.Builder.of(CoasterMinecartEntity::new, MobCategory.MISC)
            .sized(0.98F, 0.7F)
            .clientTrackingRange(10)
            .updateInterval(1)
            .noSave()
            .fireImmune()
            .build("coaster_minecart")
    );

    /**
     * The hitbox is 9 blocks wide and half a block tall. Like the coaster cart, this entity is
     * never written to disk and ignores fire.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SailingShoalEntity>> SAILING_SHOAL = ENTITIES.register("sailing_shoal",
        () -> EntityType.Builder.of(SailingShoalEntity::new, MobCategory.MISC)
            .sized(9.0F, 0.5F)
            .clientTrackingRange(10)
            .updateInterval(1)
            .noSave()
            .fireImmune()
            .build("sailing_shoal")
    );

    /**
     * Unlike the two types above, this one has no noSave, so it persists with its chunk. Its
     * attribute set comes from PvmMechanicEntity.attributes() in registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PvmMechanicEntity>> PVM_MECHANIC = ENTITIES.register("pvm_mechanic",
        () -> EntityType.Builder.of(PvmMechanicEntity::new, MobCategory.MISC)
            .sized(1.4F, 1.4F)
            .clientTrackingRange(64)
            .updateInterval(1)
            .fireImmune()
            .build("pvm_mechanic")
    );

    /**
     * The explicit <MagicProjectile> type witness is what lets Java infer T for the two-argument
     * lambda, because the chained calls give it no target type. The hitbox is a 0.25 cube, synced
     * every tick out to 64 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MagicProjectile>> MAGIC_PROJECTILE = ENTITIES.register("magic_projectile",
        () -> EntityType.Builder.<MagicProjectile>of((entityType, level) -> new MagicProjectile(entityType, level), MobCategory.MISC)
            .sized(0.25F, 0.25F)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build("magic_projectile")
    );

    /**
     * The hitbox is one block wide and two tall. There is no noSave, so portals are stored with
     * their chunk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PortalEntity>> PORTAL = ENTITIES.register("portal",
        () -> EntityType.Builder.<PortalEntity>of((entityType, level) -> new PortalEntity(entityType, level), MobCategory.MISC)
            .sized(1.0F, 2.0F)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build("portal")
    );

    /**
     * CREATURE places the banker in the passive spawn category. An eye height of 1.62 equals the
     * vanilla player's standing eye height. There is no updateInterval call, so the builder
     * default applies, and the tracking range of 8 chunks is 128 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BankerEntity>> BANKER = ENTITIES.register("banker",
        () -> EntityType.Builder.of(BankerEntity::new, MobCategory.CREATURE)
            .sized(0.65F, 1.85F)
            .eyeHeight(1.62F)
            .clientTrackingRange(8)
            .build("banker")
    );

    /**
     * Same hitbox, eye height, tracking and attribute arguments as the banker; only the id and the
     * factory differ.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ExchangeClerkEntity>> EXCHANGE_CLERK = ENTITIES.register("exchange_clerk",
        () -> EntityType.Builder.of(ExchangeClerkEntity::new, MobCategory.CREATURE)
            .sized(0.65F, 1.85F)
            .eyeHeight(1.62F)
            .clientTrackingRange(8)
            .build("exchange_clerk")
    );

    /**
     * A tracking range of 96 chunks is the widest in this file, shared only with the Zuk shield,
     * and is 1536 blocks before any server view-distance limit.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VerzikTornadoEntity>> VERZIK_TORNADO = ENTITIES.register("verzik_tornado",
        () -> EntityType.Builder.<VerzikTornadoEntity>of((entityType, level) -> new VerzikTornadoEntity(entityType, level), MobCategory.MISC)
            .sized(1.5F, 3.0F)
            .clientTrackingRange(96)
            .updateInterval(1)
            .build("verzik_tornado")
    );

    /**
     * The hitbox is wide and low: 2.75 blocks across and 1.25 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<XarpusExhumedEntity>> XARPUS_EXHUMED = ENTITIES.register("xarpus_exhumed",
        () -> EntityType.Builder.of(XarpusExhumedEntity::new, MobCategory.MISC)
            .sized(2.75F, 1.25F)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build("xarpus_exhumed")
    );

    /**
     * At 18 by 18 blocks, this is the largest hitbox registered here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ZukShieldEntity>> ZUK_SHIELD = ENTITIES.register("zuk_shield",
        () -> EntityType.Builder.<ZukShieldEntity>of((entityType, level) -> new ZukShieldEntity(entityType, level), MobCategory.MISC)
            .sized(18.0F, 18.0F)
            .clientTrackingRange(96)
            .updateInterval(1)
            .build("zuk_shield")
    );

    /**
     * The hitbox is 1.8 wide and 1.6 tall. registerAttributes gives this type no attribute set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DwarfMulticannonEntity>> DWARF_MULTICANNON = ENTITIES.register("dwarf_multicannon",
        () -> EntityType.Builder.of(DwarfMulticannonEntity::new, MobCategory.MISC)
            .sized(1.8F, 1.6F)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build("dwarf_multicannon")
    );

    /**
     * Same size, tracking range and every-tick sync as the magic projectile.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DwarfCannonballEntity>> DWARF_CANNONBALL = ENTITIES.register("dwarf_cannonball",
        () -> EntityType.Builder.<DwarfCannonballEntity>of((entityType, level) -> new DwarfCannonballEntity(entityType, level), MobCategory.MISC)
            .sized(0.25F, 0.25F)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build("dwarf_cannonball")
    );

    // One entity type per boat, each with kind-matched dimensions.
    public static final DeferredHolder<EntityType<?>, EntityType<SailingBoatEntity>> RAFT = ENTITIES.register("raft",
        () -> EntityType.Builder.<SailingBoatEntity>of((type, level) -> new SailingBoatEntity(type, level, SailingBoatKind.RAFT), MobCategory.MISC)
            .sized(SailingBoatKind.RAFT.width, SailingBoatKind.RAFT.deckHeight)
            .clientTrackingRange(16)
            .updateInterval(1)
            .build("raft")
    );

    /**
     * The lambda passes SailingBoatKind.SKIFF into the shared SailingBoatEntity constructor, and
     * the hitbox reads that same kind's width and deckHeight. Those fields are read only when the
     * registry runs this supplier, so editing them resizes this type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SailingBoatEntity>> SKIFF = ENTITIES.register("skiff",
        () -> EntityType.Builder.<SailingBoatEntity>of((type, level) -> new SailingBoatEntity(type, level, SailingBoatKind.SKIFF), MobCategory.MISC)
            .sized(SailingBoatKind.SKIFF.width, SailingBoatKind.SKIFF.deckHeight)
            .clientTrackingRange(16)
            .updateInterval(1)
            .build("skiff")
    );

    /**
     * This follows the same pattern as the raft and skiff. The kind passed to the constructor and
     * the kind read for sized must be the same constant, or the entity's kind and its hitbox come
     * from different boats.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SailingBoatEntity>> SLOOP = ENTITIES.register("sloop",
        () -> EntityType.Builder.<SailingBoatEntity>of((type, level) -> new SailingBoatEntity(type, level, SailingBoatKind.SLOOP), MobCategory.MISC)
            .sized(SailingBoatKind.SLOOP.width, SailingBoatKind.SLOOP.deckHeight)
            .clientTrackingRange(16)
            .updateInterval(1)
            .build("sloop")
    );

    /**
     * The hitbox is 2.5 by 0.85, tracked out to 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MetalBoatEntity>> METAL_BOAT = ENTITIES.register("metal_boat",
        () -> EntityType.Builder.of(MetalBoatEntity::new, MobCategory.MISC)
            .sized(2.5F, 0.85F)
            .clientTrackingRange(10)
            .updateInterval(1)
            .build("metal_boat")
    );

    /**
     * Shares the metal boat's 2.5 by 0.85 hitbox, but clients track it out to 16 chunks instead of
     * 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LargeMetalBoatEntity>> LARGE_METAL_BOAT = ENTITIES.register("large_metal_boat",
        () -> EntityType.Builder.of(LargeMetalBoatEntity::new, MobCategory.MISC)
            .sized(2.5F, 0.85F)
            .clientTrackingRange(16)
            .updateInterval(1)
            .build("large_metal_boat")
    );

    /**
     * The eye height of 1.7775 is 0.9 of the 1.975 height (1.975 × 0.9). registerAttributes gives
     * this type the vanilla armor stand attribute set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PlayerMannequinEntity>> PLAYER_MANNEQUIN = ENTITIES.register("player_mannequin",
        () -> EntityType.Builder.of(PlayerMannequinEntity::new, MobCategory.MISC)
            .sized(0.5F, 1.975F)
            .eyeHeight(1.7775F)
            .clientTrackingRange(10)
            .build("player_mannequin")
    );

    /**
     * Built from the OsrsNpcEntity constructor under MONSTER, with a 1.35 by 1.65 hitbox and an
     * eye height of 1.15. It is the only type here whose attributes use non-default
     * createAttributes values.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WARDEN_CORE = ENTITIES.register("warden_core",
        () -> EntityType.Builder.of(OsrsNpcEntity::new, MobCategory.MONSTER)
            .sized(1.35F, 1.65F)
            .eyeHeight(1.15F)
            .clientTrackingRange(32)
            .updateInterval(1)
            .build("warden_core")
    );

    /**
     * updateInterval(20) syncs position once every 20 ticks, which is once a second, instead of
     * every tick. noSave means a portal does not survive a chunk unload or a restart.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PublicRiftPortalEntity>> PUBLIC_RIFT_PORTAL = ENTITIES.register("public_rift_portal",
        () -> EntityType.Builder.of(PublicRiftPortalEntity::new, MobCategory.MISC)
            .sized(6.0F, 7.0F)
            .clientTrackingRange(12)
            .updateInterval(20)
            .noSave()
            .fireImmune()
            .build("public_rift_portal")
    );

    /**
     * MONSTER category, a 0.6 by 1.95 hitbox and fire immunity. Its attributes come from
     * RiftInvaderEntity.createAttributes().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RiftInvaderEntity>> RIFT_INVADER = ENTITIES.register("rift_invader",
        () -> EntityType.Builder.of(RiftInvaderEntity::new, MobCategory.MONSTER)
            .sized(0.6F, 1.95F)
            .fireImmune()
            .clientTrackingRange(10)
            .build("rift_invader")
    );

    /**
     * Private, so the class is used only through its static holders and methods.
     */
    private ModEntities() {
    }

    /**
     * Call this before the entity registry event fires. If it is skipped or runs too late, none of
     * the holders above bind, and every get() on them fails.
     */
    public static void register(final IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
    }

    /**
     * Each put pairs a registered type with a built attribute map. Every get() here relies on the
     * registry event having already run.
     */
    public static void registerAttributes(final EntityAttributeCreationEvent event) {
        event.put(PVM_MECHANIC.get(), PvmMechanicEntity.attributes().build());
        event.put(RIFT_INVADER.get(), RiftInvaderEntity.createAttributes().build());
        // The banker and the exchange clerk receive identical createAttributes arguments; only the
        // warden core below passes different values.
        event.put(BANKER.get(), OsrsNpcEntity.createAttributes(20.0, 0.2, 0.0, 16.0).build());
        event.put(EXCHANGE_CLERK.get(), OsrsNpcEntity.createAttributes(20.0, 0.2, 0.0, 16.0).build());
        // The mannequin takes vanilla ArmorStand attributes rather than an OsrsNpcEntity set.
        event.put(PLAYER_MANNEQUIN.get(), ArmorStand.createAttributes().build());
        event.put(WARDEN_CORE.get(), OsrsNpcEntity.createAttributes(220.0, 0.0, 0.0, 0.0).build());
    }
}
