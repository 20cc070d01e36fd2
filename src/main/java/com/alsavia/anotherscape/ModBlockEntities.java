/*
 * Declares the mod's block entity types through a NeoForge deferred register under the
 * "anotherscape" namespace, so ids take the form anotherscape:rune_altar. Each holder stores a
 * supplier that builds a BlockEntityType from a block entity constructor and the blocks that type
 * may sit on. The supplier runs only when the register fires on the mod event bus, and it calls
 * get() on ModBlocks holders, so those blocks must already be registered at that point. Nothing is
 * created until register is called with the mod event bus.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.block.entity.CosmicOrbBlockEntity;
import com.alsavia.anotherscape.block.entity.EmeraldEnchantingTableBlockEntity;
import com.alsavia.anotherscape.block.entity.EstateTripleRangeBlockEntity;
import com.alsavia.anotherscape.block.entity.OsrsFurnaceBlockEntity;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.block.entity.RuneAltarBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * All holders below are added to this one register, and each must use a name that is unique
     * within the namespace.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "anotherscape");

    /**
     * The type is built lazily. Passing null to build means no data-fixer type is attached.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EmeraldEnchantingTableBlockEntity>> EMERALD_ENCHANTING_TABLE =
            BLOCK_ENTITIES.register("emerald_enchanting_table",
                    () -> BlockEntityType.Builder.of(
                                    EmeraldEnchantingTableBlockEntity::new,
                                    ModBlocks.EMERALD_ENCHANTING_TABLE.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CosmicOrbBlockEntity>> COSMIC_ORB =
            BLOCK_ENTITIES.register("cosmic_orb",
                    () -> BlockEntityType.Builder.of(
                                    CosmicOrbBlockEntity::new,
                                    ModBlocks.COSMIC_ORB.get())
                            .build(null));

    /**
     * One type is shared by sixteen blocks: the fifteen ruins variants plus the prayer altar. Each
     * of them gets the same RuneAltarBlockEntity class. Any block that creates a
     * RuneAltarBlockEntity must appear in this list, because the type accepts only the blocks
     * given to the builder.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RuneAltarBlockEntity>> RUNE_ALTAR =
            BLOCK_ENTITIES.register("rune_altar",
                    () -> BlockEntityType.Builder.of(
                                    RuneAltarBlockEntity::new,
                                    ModBlocks.MYSTERIOUS_RUINS_AIR.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_ASTRAL.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_WATER.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_EARTH.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_FIRE.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_MIND.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_BODY.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_COSMIC.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_CHAOS.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_NATURE.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_LAW.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_DEATH.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_BLOOD.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_SOUL.get(),
                                    ModBlocks.MYSTERIOUS_RUINS_WRATH.get(),
                                    ModBlocks.PRAYER_ALTAR.get())
                            .build(null));

    /**
     * Each remaining holder follows the same pattern: one constructor, one block, and a registry
     * name matching its field.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OsrsMapAssetBlockEntity>> OSRS_MAP_ASSET =
            BLOCK_ENTITIES.register("osrs_map_asset",
                    () -> BlockEntityType.Builder.of(
                                    OsrsMapAssetBlockEntity::new,
                                    ModBlocks.OSRS_MAP_ASSET.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OsrsFurnaceBlockEntity>> OSRS_FURNACE =
            BLOCK_ENTITIES.register("osrs_furnace",
                    () -> BlockEntityType.Builder.of(
                                    OsrsFurnaceBlockEntity::new,
                                    ModBlocks.OSRS_FURNACE.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EstateTripleRangeBlockEntity>> ESTATE_TRIPLE_RANGE =
            BLOCK_ENTITIES.register("estate_triple_range",
                    () -> BlockEntityType.Builder.of(
                                    EstateTripleRangeBlockEntity::new,
                                    ModBlocks.ESTATE_TRIPLE_RANGE.get())
                            .build(null));

    /**
     * Private so the class holds only static registrations and is never instantiated.
     */
    private ModBlockEntities() {}

    /**
     * Must be called once during mod construction, before registry events fire. Otherwise every
     * holder in this class stays unbound, and calling get() on it fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
