/*
 * Builds arena structures and places their blocks, containers, spawners, command blocks and
 * entities at offsets from a fixed origin in a server level. Every block write goes through set,
 * which either writes straight to the world or, when a PlacementPlan is supplied, records the
 * state in the plan and leaves the world untouched. Work that needs a live block entity or world
 * entity is handed to afterPlacement. That runs it at once in direct mode or queues it in the
 * plan, so queued actions must only run after the planned blocks are in the world. Raid spawns add
 * persistent tags holding the raid id, origin, stage and bounds so other code can find and reset
 * them.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

public final class ArenaPlacer {
    /**
     * Normal builds notify neighbours as well as clients. Massive builds send only client updates,
     * so neighbouring blocks are not told of each change.
     */
    private static final int NORMAL_BLOCK_UPDATE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS;
    private static final int MASSIVE_BUILD_UPDATE_FLAGS = Block.UPDATE_CLIENTS;
    /**
     * Number of layers above the spawn y cleared by the NPC spawn helpers. clearSpawnVolume fills
     * y through y + height inclusive, so 4 clears five layers.
     */
    private static final int DEFAULT_SPAWN_CLEAR_HEIGHT = 4;

    private final ServerLevel level;
    private final BlockPos origin;
    private final int blockUpdateFlags;
    private final String raidId;
    private final int raidRadiusX;
    private final int raidRadiusZ;
    private final int raidHeight;
    /**
     * When null, every write goes to the world at once; otherwise block writes and post-placement
     * actions are collected in this plan.
     */
    private final PlacementPlan placementPlan;

    ArenaPlacer(ServerLevel level, BlockPos origin) {
        this(level, origin, false, null, 0, 0, 0, null);
    }

    ArenaPlacer(ServerLevel level, BlockPos origin, boolean massiveBuild) {
        this(level, origin, massiveBuild, null, 0, 0, 0, null);
    }

    /**
     * Raid radii and height are used only to bound entity searches and to tag raid NPCs; the
     * shorter constructors leave them at 0.
     */
    ArenaPlacer(ServerLevel level, BlockPos origin, boolean massiveBuild, String raidId, int raidRadiusX, int raidRadiusZ, int raidHeight) {
        this(level, origin, massiveBuild, raidId, raidRadiusX, raidRadiusZ, raidHeight, null);
    }

    ArenaPlacer(ServerLevel level, BlockPos origin, boolean massiveBuild, String raidId, int raidRadiusX, int raidRadiusZ, int raidHeight, PlacementPlan placementPlan) {
        this.level = level;
        this.origin = origin;
        this.blockUpdateFlags = massiveBuild ? MASSIVE_BUILD_UPDATE_FLAGS : NORMAL_BLOCK_UPDATE_FLAGS;
        this.raidId = raidId;
        this.raidRadiusX = raidRadiusX;
        this.raidRadiusZ = raidRadiusZ;
        this.raidHeight = raidHeight;
        this.placementPlan = placementPlan;
    }

    /**
     * Coordinates are relative to origin. In plan mode the equality check compares against what is
     * already planned for that position, not against the world, so a position first planned as air
     * is recorded even if the world already holds air.
     */
    public void set(int x, int y, int z, BlockState state) {
        BlockPos position = origin.offset(x, y, z);
        if (placementPlan != null) {
            BlockState alreadyPlanned = placementPlan.get(position);
            if (state.equals(alreadyPlanned)) {
                return;
            }
            placementPlan.put(position, state);
            return;
        }

        // Skipping an identical state avoids a needless block update and neighbour notification
        // when rebuilding over an existing arena.
        if (level.getBlockState(position).equals(state)) {
            return;
        }
        level.setBlock(position, state, this.blockUpdateFlags);
    }

    public BlockPos pos(int x, int y, int z) {
        return origin.offset(x, y, z);
    }

    public ServerLevel level() {
        return level;
    }

    /**
     * False when there is no raid id; otherwise the answer comes from RaidProtection for this raid
     * id and origin.
     */
    public boolean preservesSavedRaidBlocks() {
        return raidId != null && RaidProtection.isSchematicSaved(level, raidId, origin);
    }

    /**
     * Returns the planned state when one exists, so shape and surface checks see earlier planned
     * writes; positions not yet in the plan fall back to the live world.
     */
    public BlockState stateAt(BlockPos position) {
        if (placementPlan != null) {
            BlockState planned = placementPlan.get(position);
            if (planned != null) {
                return planned;
            }
        }
        return level.getBlockState(position);
    }

    public BlockState stateAt(int x, int y, int z) {
        return stateAt(pos(x, y, z));
    }

    /**
     * Use for anything that needs the block entity or world entity produced by earlier writes. In
     * plan mode the action is queued, and queued actions keep their call order.
     */
    public void afterPlacement(Runnable action) {
        if (placementPlan != null) {
            placementPlan.afterPlacement(action);
        } else {
            action.run();
        }
    }

    /**
     * In plan mode the entity is only added when queued actions run, so callers can still adjust
     * the returned entity first; in direct mode it joins the world right away.
     */
    public void addEntity(Entity entity) {
        afterPlacement(() -> level.addFreshEntity(entity));
    }

    /**
     * Corners may be given in any order and both ends are inclusive, so fill(0, 0, 0, 2, 0, 1,
     * ...) writes 3 × 1 × 2 = 6 blocks.
     */
    public void fill(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, BlockState state) {
        int x1 = Math.min(minX, maxX);
        int x2 = Math.max(minX, maxX);
        int y1 = Math.min(minY, maxY);
        int y2 = Math.max(minY, maxY);
        int z1 = Math.min(minZ, maxZ);
        int z2 = Math.max(minZ, maxZ);
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    set(x, y, z, state);
                }
            }
        }
    }

    /**
     * Clears from y = 1 upward, leaving the floor layer at y = 0 intact; the box spans 2 × radius
     * + 1 blocks on each horizontal axis.
     */
    public void clearBox(int radiusX, int height, int radiusZ) {
        fill(-radiusX, 1, -radiusZ, radiusX, height, radiusZ, Blocks.AIR.defaultBlockState());
    }

    /**
     * Plan mode routes every cell through set, so each cell is planned as air. Direct mode reads
     * each block and writes only the cells that are not already air.
     */
    public void clearVolume(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int x1 = Math.min(minX, maxX);
        int x2 = Math.max(minX, maxX);
        int y1 = Math.min(minY, maxY);
        int y2 = Math.max(minY, maxY);
        int z1 = Math.min(minZ, maxZ);
        int z2 = Math.max(minZ, maxZ);
        if (placementPlan != null) {
            for (int y = y1; y <= y2; y++) {
                for (int x = x1; x <= x2; x++) {
                    for (int z = z1; z <= z2; z++) {
                        set(x, y, z, Blocks.AIR.defaultBlockState());
                    }
                }
            }
            return;
        }

        // One reused mutable position avoids allocating a BlockPos per cell in large volumes.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = y1; y <= y2; y++) {
            for (int x = x1; x <= x2; x++) {
                for (int z = z1; z <= z2; z++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (!level.getBlockState(cursor).isAir()) {
                        level.setBlock(cursor, air, blockUpdateFlags);
                    }
                }
            }
        }
    }

    /**
     * Scans downward from maxY, clamped to at least 0, and returns the first relative y whose
     * block is not air and has a collision shape, so blocks without collision are passed over. It
     * reads through stateAt, so planned blocks count. If nothing is found it returns 0, which
     * looks the same as a solid block at y = 0, and negative y is never checked.
     */
    public int surfaceY(int x, int z, int maxY) {
        for (int y = Math.max(0, maxY); y >= 0; y--) {
            BlockPos position = pos(x, y, z);
            BlockState state = stateAt(position);
            if (!state.isAir() && !state.getCollisionShape(level, position).isEmpty()) {
                return y;
            }
        }
        return 0;
    }

    /**
     * Clears a box of air around a spawn point so the spawned entity does not
     * end up inside a wall.
     */
    public void clearSpawnVolume(int x, int z, int y, int radius, int height) {
        // Both ranges are inclusive: radius 1 and height 4 clear a 3 × 5 × 3 box starting at y.
        fill(x - radius, y, z - radius, x + radius, y + height, z + radius, Blocks.AIR.defaultBlockState());
    }

    /**
     * The entity id is looked up in the mod's own namespace. An unknown id returns false and
     * places nothing.
     */
    public boolean placeSpawnerAt(String entityId, int x, int y, int z) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", entityId);
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (entityType == null) {
            return false;
        }

        set(x, y, z, Blocks.SPAWNER.defaultBlockState());
        BlockPos position = pos(x, y, z);
        // The spawned type can only be set on the spawner's block entity, which in plan mode
        // exists only after the plan is applied, so configuration is deferred. The block update
        // then resends the new data to clients.
        afterPlacement(() -> {
            BlockEntity blockEntity = level.getBlockEntity(position);
            if (blockEntity instanceof SpawnerBlockEntity spawner) {
                spawner.setEntityId(entityType, level.getRandom());
                spawner.setChanged();
                BlockState state = level.getBlockState(position);
                level.sendBlockUpdated(position, state, state, Block.UPDATE_ALL);
            }
        });
        return true;
    }

    /**
     * Border cells lie on the outermost row or column: with radiusX 3, x = ±3 uses edge and x =
     * -2..2 uses floor unless z is at its border.
     */
    public void rectFloor(int radiusX, int radiusZ, BlockState floor, BlockState edge) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                boolean border = Math.abs(x) == radiusX || Math.abs(z) == radiusZ;
                set(x, 0, z, border ? edge : floor);
            }
        }
    }

    /**
     * Only the perimeter columns are written. Corner cells are set twice, and set skips the second
     * write because the state already matches.
     */
    public void rectWalls(int radiusX, int radiusZ, int minY, int maxY, BlockState wall) {
        for (int y = minY; y <= maxY; y++) {
            for (int x = -radiusX; x <= radiusX; x++) {
                set(x, y, -radiusZ, wall);
                set(x, y, radiusZ, wall);
            }
            for (int z = -radiusZ; z <= radiusZ; z++) {
                set(-radiusX, y, z, wall);
                set(radiusX, y, z, wall);
            }
        }
    }

    /**
     * Cells with at least one of their four neighbours outside the ellipse use edge; the rest of
     * the disc uses floor.
     */
    public void ellipseFloor(int radiusX, int radiusZ, BlockState floor, BlockState edge) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (insideEllipse(x, z, radiusX, radiusZ)) {
                    set(x, 0, z, isEllipseBoundary(x, z, radiusX, radiusZ) ? edge : floor);
                }
            }
        }
    }

    /**
     * Fills a solid column from minY to maxY inclusive for every cell inside the ellipse.
     */
    public void ellipseVolume(int radiusX, int radiusZ, int minY, int maxY, BlockState state) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (insideEllipse(x, z, radiusX, radiusZ)) {
                    fill(x, minY, z, x, maxY, z, state);
                }
            }
        }
    }

    public void ellipseWalls(int radiusX, int radiusZ, int minY, int maxY, BlockState wall) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (isEllipseBoundary(x, z, radiusX, radiusZ)) {
                    for (int y = minY; y <= maxY; y++) {
                        set(x, y, z, wall);
                    }
                }
            }
        }
    }

    /**
     * Writes cells inside the outer ellipse but outside an inner one whose radii are shrunk by
     * thickness. If thickness is at least either radius, the inner test always fails and the full
     * disc is filled.
     */
    public void ellipseRing(int radiusX, int radiusZ, int thickness, int y, BlockState state) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (insideEllipse(x, z, radiusX, radiusZ) && !insideEllipse(x, z, radiusX - thickness, radiusZ - thickness)) {
                    set(x, y, z, state);
                }
            }
        }
    }

    public void ellipsoidDome(int radiusX, int radiusZ, int height, BlockState frame, BlockState glass) {
        ellipsoidDome(0, 0, 0, radiusX, radiusZ, height, frame, glass);
    }

    /**
     * Only shell cells of the half ellipsoid are written, for y from 1 to height above baseY,
     * offset by the given centre.
     */
    public void ellipsoidDome(int centerX, int baseY, int centerZ, int radiusX, int radiusZ, int height, BlockState frame, BlockState glass) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                for (int y = 1; y <= height; y++) {
                    if (!insideDome(x, y, z, radiusX, radiusZ, height) || !isDomeBoundary(x, y, z, radiusX, radiusZ, height)) {
                        continue;
                    }
                    // Frame covers the lowest three layers, the top layer, and every x or z that
                    // is a multiple of 7. floorMod makes negative coordinates match too, so x =
                    // -7, 0 and 7 are ribs while x = -6 is glass.
                    boolean frameLine = y <= 3 || y == height || Math.floorMod(x, 7) == 0 || Math.floorMod(z, 7) == 0;
                    set(centerX + x, baseY + y, centerZ + z, frameLine ? frame : glass);
                }
            }
        }
    }

    /**
     * Each x column follows the curve from barrelVaultY and is filled down to the lowest of its
     * own and its two neighbours' heights, so steep steps near the walls leave no gaps. With
     * ribSpacing above 0, columns where x is a multiple of ribSpacing use rib; a spacing of 0 or
     * less gives no ribs.
     */
    public void barrelVaultRoof(int radiusX, int radiusZ, int wallTopY, int roofRise, int ribSpacing, BlockState roof, BlockState rib) {
        for (int x = -radiusX; x <= radiusX; x++) {
            int roofY = barrelVaultY(x, radiusX, wallTopY, roofRise);
            int leftY = barrelVaultY(Math.max(-radiusX, x - 1), radiusX, wallTopY, roofRise);
            int rightY = barrelVaultY(Math.min(radiusX, x + 1), radiusX, wallTopY, roofRise);
            int lowerEdgeY = Math.min(roofY, Math.min(leftY, rightY));
            BlockState material = ribSpacing > 0 && Math.floorMod(x, ribSpacing) == 0 ? rib : roof;
            fill(x, lowerEdgeY, -radiusZ, x, roofY, radiusZ, material);
        }
    }

    /**
     * Gives the roof y of a circular arc: wallTopY plus roofRise × sqrt(1 − (x/radiusX)²),
     * rounded. With radiusX 10, wallTopY 5 and roofRise 4, x = 0 gives 9, x = 6 gives 5 + round(4
     * × 0.8) = 8, and x = 10 gives 5. A radius or rise of 0 or less gives a flat wallTopY, and |x|
     * beyond radiusX is clamped to the wall height.
     */
    public static int barrelVaultY(int x, int radiusX, int wallTopY, int roofRise) {
        if (radiusX <= 0 || roofRise <= 0) {
            return wallTopY;
        }
        double normalized = Math.min(1.0, Math.abs((double) x) / radiusX);
        return wallTopY + (int) Math.round(roofRise * Math.sqrt(Math.max(0.0, 1.0 - normalized * normalized)));
    }

    /**
     * Writes a band thickness cells wide just inside the rectangle's edge: with radiusX 5 and
     * thickness 2, cells with |x| of 4 or 5 are written.
     */
    public void rectFrame(int radiusX, int radiusZ, int thickness, int y, BlockState state) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (Math.abs(x) > radiusX - thickness || Math.abs(z) > radiusZ - thickness) {
                    set(x, y, z, state);
                }
            }
        }
    }

    /**
     * Starts at y = 1, so a pillar of height 4 covers y 1 to 4 above the floor layer.
     */
    public void pillar(int x, int z, int height, BlockState state) {
        fill(x, 1, z, x, height, z, state);
    }

    /**
     * Uses a chest block registered under another namespace when present and falls back to the
     * vanilla chest otherwise.
     */
    public void lootChest(int x, int y, int z, Direction facing, ResourceKey<LootTable> lootTable) {
        BlockPos position = pos(x, y, z);
        Block chest = BuiltInRegistries.BLOCK
                .getOptional(ResourceLocation.fromNamespaceAndPath("lootr", "lootr_chest"))
                .orElse(Blocks.CHEST);
        set(x, y, z, chest.defaultBlockState().setValue(ChestBlock.FACING, facing));
        // The seed is drawn now, not inside the deferred action, so the level random advances in
        // call order even in plan mode. The loot table is only attached once the block entity
        // exists.
        long seed = level.getRandom().nextLong();
        afterPlacement(() -> {
            BlockEntity blockEntity = level.getBlockEntity(position);
            if (blockEntity instanceof RandomizableContainerBlockEntity container) {
                container.setLootTable(lootTable, seed);
            }
        });
    }

    /**
     * Same flow as lootChest, with a barrel block and the barrel facing property, again falling
     * back to the vanilla block.
     */
    public void lootBarrel(int x, int y, int z, Direction facing, ResourceKey<LootTable> lootTable) {
        BlockPos position = pos(x, y, z);
        Block barrel = BuiltInRegistries.BLOCK
                .getOptional(ResourceLocation.fromNamespaceAndPath("lootr", "lootr_barrel"))
                .orElse(Blocks.BARREL);
        set(x, y, z, barrel.defaultBlockState().setValue(BarrelBlock.FACING, facing));
        long seed = level.getRandom().nextLong();
        afterPlacement(() -> {
            BlockEntity blockEntity = level.getBlockEntity(position);
            if (blockEntity instanceof RandomizableContainerBlockEntity container) {
                container.setLootTable(lootTable, seed);
            }
        });
    }

    public OsrsNpcEntity spawnNpcAt(Supplier<EntityType<OsrsNpcEntity>> typeSupplier, int x, int y, int z, int clearRadius) {
        return spawnNpcAt(typeSupplier, x, y, z, clearRadius, Direction.SOUTH);
    }

    /**
     * The spawn volume is cleared before the entity is created, so it stays cleared even when
     * create returns null. The entity is centred on the block and faces the given direction. In
     * plan mode it is added only when queued actions run, so callers may still change it, as
     * spawnRaidBossAt does with its tags.
     */
    public OsrsNpcEntity spawnNpcAt(Supplier<EntityType<OsrsNpcEntity>> typeSupplier, int x, int y, int z, int clearRadius, Direction facing) {
        clearSpawnVolume(x, z, y, clearRadius, DEFAULT_SPAWN_CLEAR_HEIGHT);
        OsrsNpcEntity npc = typeSupplier.get().create(level);
        if (npc == null) {
            return null;
        }
        BlockPos position = pos(x, y, z);
        float yaw = facing.toYRot();
        npc.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, yaw, 0.0F);
        npc.setYBodyRot(yaw);
        npc.setYHeadRot(yaw);
        npc.setPersistenceRequired();
        addEntity(npc);
        return npc;
    }

    /**
     * Returns null when the id is unknown or the created entity is not an OsrsNpcEntity, and
     * always faces south. An unknown id clears nothing, but a known non-NPC type still clears the
     * spawn volume.
     */
    public OsrsNpcEntity spawnNpcByIdAt(String entityId, int x, int y, int z, int clearRadius) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", entityId);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) {
            return null;
        }
        clearSpawnVolume(x, z, y, clearRadius, DEFAULT_SPAWN_CLEAR_HEIGHT);
        if (type.create(level) instanceof OsrsNpcEntity npc) {
            BlockPos position = pos(x, y, z);
            float yaw = Direction.SOUTH.toYRot();
            npc.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, yaw, 0.0F);
            npc.setYBodyRot(yaw);
            npc.setYHeadRot(yaw);
            npc.setPersistenceRequired();
            addEntity(npc);
            return npc;
        }
        return null;
    }

    /**
     * Generic form for any entity type. Pitch is zeroed, head and body yaw are set only for living
     * entities, and persistence only for mobs.
     */
    public <T extends Entity> T spawnEntityAt(Supplier<EntityType<T>> typeSupplier, int x, int y, int z, int clearRadius, Direction facing) {
        clearSpawnVolume(x, z, y, clearRadius, DEFAULT_SPAWN_CLEAR_HEIGHT);
        T entity = typeSupplier.get().create(level);
        if (entity == null) {
            return null;
        }
        BlockPos position = pos(x, y, z);
        float yaw = facing.toYRot();
        entity.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, yaw, 0.0F);
        entity.setYRot(yaw);
        entity.setXRot(0.0F);
        if (entity instanceof LivingEntity living) {
            living.setYHeadRot(yaw);
            living.setYBodyRot(yaw);
        }
        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        addEntity(entity);
        return entity;
    }

    /**
     * Removes any paintings within one block of the anchor before creating a new one, so repeated
     * builds do not stack paintings. Painting.create gives an empty result when no painting fits,
     * and then none is added.
     */
    public void paintingAt(int x, int y, int z, Direction facing) {
        BlockPos anchor = pos(x, y, z);
        afterPlacement(() -> {
            level.getEntitiesOfClass(Painting.class, new AABB(anchor).inflate(1.0), painting -> true)
                    .forEach(Entity::discard);
            Painting.create(level, anchor, facing).ifPresent(level::addFreshEntity);
        });
    }

    public OsrsNpcEntity spawnRaidBossAt(Supplier<EntityType<OsrsNpcEntity>> typeSupplier, int x, int y, int z, int clearRadius, int stage, RaidGate unlockGate) {
        return spawnRaidBossAt(typeSupplier, x, y, z, clearRadius, Direction.SOUTH, stage, unlockGate);
    }

    /**
     * Without a raid id the NPC is returned untagged. The stored origin and gate values are world
     * coordinates: gate bounds are relative to origin and the origin is added here, so a gate minX
     * of -3 at origin x 100 is stored as 97.
     */
    public OsrsNpcEntity spawnRaidBossAt(Supplier<EntityType<OsrsNpcEntity>> typeSupplier, int x, int y, int z, int clearRadius, Direction facing, int stage, RaidGate unlockGate) {
        OsrsNpcEntity npc = spawnNpcAt(typeSupplier, x, y, z, clearRadius, facing);
        if (npc == null || raidId == null) {
            return npc;
        }

        CompoundTag tag = npc.getPersistentData();
        tag.putString("anotherscapeRaidId", raidId);
        tag.putInt("anotherscapeRaidStage", stage);
        tag.putInt("anotherscapeRaidOriginX", origin.getX());
        tag.putInt("anotherscapeRaidOriginY", origin.getY());
        tag.putInt("anotherscapeRaidOriginZ", origin.getZ());
        tag.putInt("anotherscapeRaidRadiusX", raidRadiusX);
        tag.putInt("anotherscapeRaidRadiusZ", raidRadiusZ);
        tag.putInt("anotherscapeRaidHeight", raidHeight);
        if (unlockGate != null) {
            tag.putInt("anotherscapeRaidUnlockMinX", origin.getX() + unlockGate.minX());
            tag.putInt("anotherscapeRaidUnlockMinY", origin.getY() + unlockGate.minY());
            tag.putInt("anotherscapeRaidUnlockMinZ", origin.getZ() + unlockGate.minZ());
            tag.putInt("anotherscapeRaidUnlockMaxX", origin.getX() + unlockGate.maxX());
            tag.putInt("anotherscapeRaidUnlockMaxY", origin.getY() + unlockGate.maxY());
            tag.putInt("anotherscapeRaidUnlockMaxZ", origin.getZ() + unlockGate.maxZ());
        }
        return npc;
    }

    /**
     * Removes every NPC in the raid bounds, other than player pets, that belongs to this raid,
     * origin and stage, or that has the same type. The bounds reach 32 blocks below the origin, and the +1.0 makes the
     * maximum block coordinates inclusive.
     */
    public OsrsNpcEntity spawnSingleRaidBossAt(Supplier<EntityType<OsrsNpcEntity>> typeSupplier,
                                               int x, int y, int z, int clearRadius, int stage, RaidGate unlockGate) {
        // Fetched once and reused through () -> type, so the supplier is called a single time.
        EntityType<OsrsNpcEntity> type = typeSupplier.get();
        if (raidId != null) {
            AABB raidBounds = new AABB(
                    origin.getX() - raidRadiusX, origin.getY() - 32, origin.getZ() - raidRadiusZ,
                    origin.getX() + raidRadiusX + 1.0, origin.getY() + raidHeight + 1.0, origin.getZ() + raidRadiusZ + 1.0);
            level.getEntitiesOfClass(OsrsNpcEntity.class, raidBounds, existing -> {
                CompoundTag tag = existing.getPersistentData();
                boolean samePlacedStage =
                        raidId.equals(tag.getString("anotherscapeRaidId"))
                                && tag.getInt("anotherscapeRaidOriginX") == origin.getX()
                                && tag.getInt("anotherscapeRaidOriginY") == origin.getY()
                                && tag.getInt("anotherscapeRaidOriginZ") == origin.getZ()
                                && tag.getInt("anotherscapeRaidStage") == stage;
                return !existing.isPlayerPet() && (samePlacedStage || existing.getType() == type);
            }).forEach(Entity::discard);
        }
        OsrsNpcEntity spawned = spawnRaidBossAt(() -> type, x, y, z, clearRadius, stage, unlockGate);
        if (spawned != null && raidId != null) {
            // A second sweep runs when queued actions reach this point, after the new NPC has been
            // added. It must skip the new NPC by identity because that NPC matches on both stage
            // and type. It also catches matching NPCs added after the first sweep, such as those
            // from earlier queued spawns in plan mode.
            afterPlacement(() -> {
                AABB raidBounds = new AABB(
                        origin.getX() - raidRadiusX, origin.getY() - 32, origin.getZ() - raidRadiusZ,
                        origin.getX() + raidRadiusX + 1.0, origin.getY() + raidHeight + 1.0,
                        origin.getZ() + raidRadiusZ + 1.0);
                level.getEntitiesOfClass(OsrsNpcEntity.class, raidBounds, existing -> {
                    if (existing != spawned && !existing.isPlayerPet()) {
                        CompoundTag tag = existing.getPersistentData();
                        boolean samePlacedStage =
                                raidId.equals(tag.getString("anotherscapeRaidId"))
                                        && tag.getInt("anotherscapeRaidOriginX") == origin.getX()
                                        && tag.getInt("anotherscapeRaidOriginY") == origin.getY()
                                        && tag.getInt("anotherscapeRaidOriginZ") == origin.getZ()
                                        && tag.getInt("anotherscapeRaidStage") == stage;
                        return samePlacedStage || existing.getType() == type;
                    }
                    return false;
                }).forEach(Entity::discard);
            });
        }
        return spawned;
    }

    public OsrsNpcEntity spawnRaidEncounterAt(Supplier<EntityType<OsrsNpcEntity>> typeSupplier, int x, int y, int z,
                                              int clearRadius, int stage, RaidGate unlockGate) {
        // Delegates with the same arguments to spawnRaidBossAt, so encounters get the same tags as
        // bosses.
        return spawnRaidBossAt(typeSupplier, x, y, z, clearRadius, stage, unlockGate);
    }

    public OsrsNpcEntity spawnRaidEncounterAt(Supplier<EntityType<OsrsNpcEntity>> typeSupplier, int x, int y, int z,
                                              int clearRadius, Direction facing, int stage, RaidGate unlockGate) {
        return spawnRaidBossAt(typeSupplier, x, y, z, clearRadius, facing, stage, unlockGate);
    }

    /**
     * Writes a second gate under its own keys, converted to world coordinates like the main gate.
     * It does nothing without an NPC, a gate or a raid id.
     */
    public void addSecondaryRaidUnlockGate(OsrsNpcEntity npc, RaidGate unlockGate) {
        if (npc == null || unlockGate == null || raidId == null) {
            return;
        }
        CompoundTag tag = npc.getPersistentData();
        tag.putInt("anotherscapeRaidSecondaryUnlockMinX", origin.getX() + unlockGate.minX());
        tag.putInt("anotherscapeRaidSecondaryUnlockMinY", origin.getY() + unlockGate.minY());
        tag.putInt("anotherscapeRaidSecondaryUnlockMinZ", origin.getZ() + unlockGate.minZ());
        tag.putInt("anotherscapeRaidSecondaryUnlockMaxX", origin.getX() + unlockGate.maxX());
        tag.putInt("anotherscapeRaidSecondaryUnlockMaxY", origin.getY() + unlockGate.maxY());
        tag.putInt("anotherscapeRaidSecondaryUnlockMaxZ", origin.getZ() + unlockGate.maxZ());
    }

    public OsrsNpcEntity spawnRespawningNpcAt(Supplier<EntityType<OsrsNpcEntity>> typeSupplier, int x, int y, int z, int clearRadius) {
        // Default respawn delay of 600 ticks.
        return spawnRespawningNpcAt(typeSupplier, x, y, z, clearRadius, 600);
    }

    /**
     * Records the type id, world anchor and yaw so the NPC can be recreated at the same spot. It
     * always faces south, and a delay of 0 or below is raised to 1 tick.
     */
    public OsrsNpcEntity spawnRespawningNpcAt(Supplier<EntityType<OsrsNpcEntity>> typeSupplier, int x, int y, int z, int clearRadius, int respawnDelayTicks) {
        OsrsNpcEntity npc = spawnNpcAt(typeSupplier, x, y, z, clearRadius);
        if (npc == null) {
            return null;
        }
        CompoundTag tag = npc.getPersistentData();
        tag.putBoolean("anotherscapeSlayerRespawn", true);
        tag.putString("anotherscapeSlayerRespawnType",
                BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()).toString());
        BlockPos anchor = pos(x, y, z);
        tag.putInt("anotherscapeSlayerRespawnX", anchor.getX());
        tag.putInt("anotherscapeSlayerRespawnY", anchor.getY());
        tag.putInt("anotherscapeSlayerRespawnZ", anchor.getZ());
        tag.putFloat("anotherscapeSlayerRespawnYaw", npc.getYRot());
        npc.setRespawnDelayTicks(Math.max(1, respawnDelayTicks));
        return npc;
    }

    /**
     * With automatic true it places a repeating command block that is set automatic and powered;
     * false places an ordinary command block left unpowered. Output tracking is turned off, and
     * the state captured here is reused for the deferred client update.
     */
    public void commandBlock(int x, int y, int z, String command, boolean automatic) {
        BlockState state = (automatic ? Blocks.REPEATING_COMMAND_BLOCK : Blocks.COMMAND_BLOCK).defaultBlockState();
        set(x, y, z, state);
        BlockPos position = pos(x, y, z);
        afterPlacement(() -> {
            BlockEntity blockEntity = level.getBlockEntity(position);
            if (blockEntity instanceof CommandBlockEntity commandBlock) {
                commandBlock.getCommandBlock().setCommand(command);
                commandBlock.getCommandBlock().setTrackOutput(false);
                commandBlock.setAutomatic(automatic);
                commandBlock.setPowered(automatic);
                commandBlock.setChanged();
                level.sendBlockUpdated(position, state, state, Block.UPDATE_ALL);
            }
        });
    }

    /**
     * Without a raid id only the bare command is returned. Otherwise the id and origin are
     * appended: raid id r at origin (10, 64, -5) gives "anotherscape raid reset r 10 64 -5".
     */
    public String raidResetCommand() {
        if (raidId == null) {
            return "anotherscape raid reset";
        }
        return "anotherscape raid reset " + raidId + " " + origin.getX() + " " + origin.getY() + " " + origin.getZ();
    }

    public Villager spawnSlayerMasterAt(int x, int y, int z, String name) {
        // Clears a 3 × 4 × 3 box from y upward before spawning the named, persistent villager
        // facing south.
        clearSpawnVolume(x, z, y, 1, 3);
        Villager villager = EntityType.VILLAGER.create(level);
        if (villager == null) {
            return null;
        }
        BlockPos position = pos(x, y, z);
        villager.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, Direction.SOUTH.toYRot(), 0.0F);
        villager.setCustomName(Component.literal(name));
        villager.setCustomNameVisible(true);
        villager.setPersistenceRequired();
        addEntity(villager);
        return villager;
    }

    /**
     * Holds block states keyed by packed position plus a list of deferred actions. The linked map
     * keeps first-insertion order, and replacing a position's state keeps its original place in
     * that order. Actions keep call order and are read by index.
     */
    static final class PlacementPlan {
        private final Map<Long, BlockState> blocks = new LinkedHashMap<>();
        private final List<Runnable> postActions = new ArrayList<>();

        BlockState get(BlockPos position) {
            return blocks.get(position.asLong());
        }

        void put(BlockPos position, BlockState state) {
            blocks.put(position.asLong(), state);
        }

        void afterPlacement(Runnable action) {
            postActions.add(action);
        }

        int blockCount() {
            return blocks.size();
        }

        int postActionCount() {
            return postActions.size();
        }

        Iterator<Map.Entry<Long, BlockState>> blockIterator() {
            return blocks.entrySet().iterator();
        }

        Runnable postAction(int index) {
            return postActions.get(index);
        }
    }

    /**
     * Spawns a respawning NPC with a visible custom name.
     */
    public OsrsNpcEntity spawnSlayerMasterNpcAt(Supplier<EntityType<OsrsNpcEntity>> typeSupplier, int x, int y, int z, String name) {
        // Uses a clear radius of 1 and the default 600-tick respawn delay.
        OsrsNpcEntity npc = spawnRespawningNpcAt(typeSupplier, x, y, z, 1);
        if (npc == null) {
            return null;
        }
        npc.setCustomName(Component.literal(name));
        npc.setCustomNameVisible(true);
        return npc;
    }

    public OsrsNpcEntity spawnNpcOnSurface(Supplier<EntityType<OsrsNpcEntity>> typeSupplier, int x, int z, int maxSurfaceY, int clearRadius) {
        // One above the first solid block found, so the NPC stands on top of it; with no solid
        // block found it spawns at y = 1.
        int y = surfaceY(x, z, maxSurfaceY) + 1;
        return spawnNpcAt(typeSupplier, x, y, z, clearRadius);
    }

    public void lootChestOnSurface(int x, int z, int maxSurfaceY, Direction facing, ResourceKey<LootTable> lootTable, BlockState marker) {
        // Replaces the surface block with marker and clears the two blocks above it. The chest
        // then goes into the lower of those, so only floorY + 2 stays air.
        int floorY = surfaceY(x, z, maxSurfaceY);
        set(x, floorY, z, marker);
        fill(x, floorY + 1, z, x, floorY + 2, z, Blocks.AIR.defaultBlockState());
        lootChest(x, floorY + 1, z, facing, lootTable);
    }

    /**
     * Both arms pass through (0, y, 0), which is set twice; the second write matches and is
     * skipped.
     */
    public void cross(int radius, int y, BlockState state) {
        for (int i = -radius; i <= radius; i++) {
            set(i, y, 0, state);
            set(0, y, i, state);
        }
    }

    /**
     * Keeps cells where |z| ≤ armWidth or |x| ≤ armWidth. Edge goes on the outer ends and along
     * the sides of each arm outside the centre square: with armWidth 1, (3, 1) is an edge of the
     * horizontal arm while (1, 1) in the centre stays floor.
     */
    public void plusRoom(int halfWidth, int halfLength, int armWidth, BlockState floor, BlockState edge) {
        for (int x = -halfWidth; x <= halfWidth; x++) {
            for (int z = -halfLength; z <= halfLength; z++) {
                boolean inHorizontal = Math.abs(z) <= armWidth;
                boolean inVertical = Math.abs(x) <= armWidth;
                if (inHorizontal || inVertical) {
                    boolean border = Math.abs(x) == halfWidth
                            || Math.abs(z) == halfLength
                            || (!inHorizontal && Math.abs(x) == armWidth)
                            || (!inVertical && Math.abs(z) == armWidth);
                    set(x, 0, z, border ? edge : floor);
                }
            }
        }
    }

    /**
     * The radii are padded by 0.25 so edge cells are included more readily. With radius 3, cell
     * (3, 1) gives (3/3.25)² + (1/3.25)² ≈ 0.95 and is inside; without padding it would give 1.11
     * and fall outside. A radius of 0 or less means an empty ellipse.
     */
    private static boolean insideEllipse(int x, int z, int radiusX, int radiusZ) {
        if (radiusX <= 0 || radiusZ <= 0) {
            return false;
        }
        double normalizedX = (double) x / (radiusX + 0.25);
        double normalizedZ = (double) z / (radiusZ + 0.25);
        return normalizedX * normalizedX + normalizedZ * normalizedZ <= 1.0;
    }

    /**
     * A cell is boundary when it is inside and any of its four horizontal neighbours falls
     * outside.
     */
    private static boolean isEllipseBoundary(int x, int z, int radiusX, int radiusZ) {
        if (!insideEllipse(x, z, radiusX, radiusZ)) {
            return false;
        }
        return !insideEllipse(x + 1, z, radiusX, radiusZ)
                || !insideEllipse(x - 1, z, radiusX, radiusZ)
                || !insideEllipse(x, z + 1, radiusX, radiusZ)
                || !insideEllipse(x, z - 1, radiusX, radiusZ);
    }

    /**
     * Same padded test in three dimensions, with height acting as the vertical radius and y
     * measured from the dome base.
     */
    private static boolean insideDome(int x, int y, int z, int radiusX, int radiusZ, int height) {
        if (radiusX <= 0 || radiusZ <= 0 || height <= 0) {
            return false;
        }
        double normalizedX = (double) x / (radiusX + 0.25);
        double normalizedY = (double) y / (height + 0.25);
        double normalizedZ = (double) z / (radiusZ + 0.25);
        return normalizedX * normalizedX + normalizedY * normalizedY + normalizedZ * normalizedZ <= 1.0;
    }

    /**
     * Checks five neighbours and never the cell below, so a cell counts as shell only when a
     * sideways or upward neighbour lies outside.
     */
    private static boolean isDomeBoundary(int x, int y, int z, int radiusX, int radiusZ, int height) {
        if (!insideDome(x, y, z, radiusX, radiusZ, height)) {
            return false;
        }
        return !insideDome(x + 1, y, z, radiusX, radiusZ, height)
                || !insideDome(x - 1, y, z, radiusX, radiusZ, height)
                || !insideDome(x, y + 1, z, radiusX, radiusZ, height)
                || !insideDome(x, y, z + 1, radiusX, radiusZ, height)
                || !insideDome(x, y, z - 1, radiusX, radiusZ, height);
    }

    /**
     * Gate box given in coordinates relative to the placer's origin.
     */
    public record RaidGate(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Widens the gate to seal its opening. A gate flat in z grows 2 blocks each way on x, a
         * gate flat in x grows 2 each way on z, and any other shape grows 1 on both. Every case
         * raises the top by 6 and keeps the bottom, and because minZ is checked first, a gate flat
         * on both axes is treated as flat in z.
         */
        public RaidGate fullSeal() {
            if (minZ == maxZ) {
                return new RaidGate(minX - 2, minY, minZ, maxX + 2, maxY + 6, maxZ);
            }
            if (minX == maxX) {
                return new RaidGate(minX, minY, minZ - 2, maxX, maxY + 6, maxZ + 2);
            }
            return new RaidGate(minX - 1, minY, minZ - 1, maxX + 1, maxY + 6, maxZ + 1);
        }
    }
}
