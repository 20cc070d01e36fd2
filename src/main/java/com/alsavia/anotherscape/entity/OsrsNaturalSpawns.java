/*
 * Decides where and when the mod's NPC types may spawn naturally, and periodically adds extra
 * aquatic NPCs around players. registerSpawnPlacements binds each generated spawn group (night,
 * day, any, aquatic), plus the banker and exchange clerk, to a placement predicate that the
 * vanilla spawner calls with a candidate position. The predicates chain shared checks: dimension
 * mask, environment, world-unique limit, local caps, vanilla spawn rules and a configured rarity
 * roll. supplementAquaticSpawns runs on every server tick but only acts every sixtieth. On those
 * ticks it tries to add at most one aquatic NPC near each living, non-spectator player, reusing
 * the same difficulty, uniqueness and rarity checks.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class OsrsNaturalSpawns {
    /**
     * Village-only NPCs are allowed while fewer than this many are within 48 blocks horizontally
     * and 16 vertically of the spawn position.
     */
    private static final int MAX_RANDOM_VILLAGE_NPCS = 4;
    /**
     * Revenants may spawn while fewer than this many are inside the box sized by the two radii
     * below.
     */
    private static final int MAX_LOCAL_REVENANTS = 6;
    private static final double REVENANT_CAP_HORIZONTAL_RADIUS = 64.0;
    private static final double REVENANT_CAP_VERTICAL_RADIUS = 24.0;
    /**
     * With the tickCount modulo check, the aquatic top-up runs once every 60 ticks, which is three
     * seconds at the standard 20 ticks per second.
     */
    private static final int AQUATIC_SPAWN_INTERVAL_TICKS = 60;
    /**
     * Compared against the aquatic-type NPCs found within 96 blocks horizontally and 48 vertically
     * of the player's bounding box.
     */
    private static final int MAX_AQUATIC_NPCS_PER_PLAYER = 18;
    private static final int AQUATIC_TYPES_TRIED_PER_PASS = 3;
    private static final int AQUATIC_WATER_COLUMN_SEARCH_ATTEMPTS = 32;
    /**
     * Aquatic spawn columns are picked at a whole-block distance from 8 to 64 inclusive from the
     * player.
     */
    private static final int MIN_AQUATIC_SPAWN_DISTANCE = 8;
    private static final int MAX_AQUATIC_SPAWN_DISTANCE = 64;
    /**
     * An underground spawn must be at least this many blocks below the heightmap surface.
     */
    private static final int UNDERGROUND_SURFACE_CLEARANCE = 4;
    /**
     * Coastal spawns look for water within this horizontal radius and vertical range, a 13 by 13
     * by 5 block box.
     */
    private static final int COASTAL_WATER_SEARCH_RADIUS = 6;
    private static final int COASTAL_WATER_VERTICAL_RANGE = 2;

    private OsrsNaturalSpawns() {
    }

    /**
     * Every registration uses REPLACE, so the predicate here takes the place of any placement
     * already set for that type; the banker and exchange clerk reuse the day predicate.
     */
    public static void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        for (EntityType<OsrsNpcEntity> type : OsrsGeneratedContent.naturalNightSpawnTypes()) {
            event.register(
                type,
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                OsrsNaturalSpawns::checkNightSpawn,
                RegisterSpawnPlacementsEvent.Operation.REPLACE
            );
        }

        for (EntityType<OsrsNpcEntity> type : OsrsGeneratedContent.naturalDaySpawnTypes()) {
            registerDaySpawn(event, type);
        }

        for (EntityType<OsrsNpcEntity> type : OsrsGeneratedContent.naturalAnySpawnTypes()) {
            event.register(
                type,
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                OsrsNaturalSpawns::checkAnySpawn,
                RegisterSpawnPlacementsEvent.Operation.REPLACE
            );
        }

        registerDaySpawn(event, ModEntities.BANKER.get());
        registerDaySpawn(event, ModEntities.EXCHANGE_CLERK.get());

        for (EntityType<OsrsNpcEntity> type : OsrsGeneratedContent.naturalAquaticSpawnTypes()) {
            registerAquaticSpawn(event, type);
        }
    }

    public static void supplementAquaticSpawns(ServerTickEvent.Post event) {
        // Any tick that is not a multiple of the interval returns at once, keeping the per-player
        // entity scans infrequent.
        if (event.getServer().getTickCount() % AQUATIC_SPAWN_INTERVAL_TICKS != 0) {
            return;
        }

        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Levels whose dimension the aquatic placement does not support, or where the
            // doMobSpawning rule is off, are skipped entirely.
            if (!AquaticSpawnPlacement.supportsDimension(level.dimension())
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
                continue;
            }
            for (ServerPlayer player : level.players()) {
                trySupplementAquaticSpawns(level, player);
            }
        }
    }

    /**
     * Adds at most one aquatic NPC for this player: it returns after the first successful add, and
     * returns early when the player is dead or spectating, no aquatic types exist, or the local
     * count is already at the cap.
     */
    private static void trySupplementAquaticSpawns(ServerLevel level, ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        List<EntityType<OsrsNpcEntity>> aquaticTypes = OsrsGeneratedContent.naturalAquaticSpawnTypes();
        if (aquaticTypes.isEmpty()) {
            return;
        }
        AABB localArea = player.getBoundingBox().inflate(96.0, 48.0, 96.0);
        long nearbyCandidates = level.getEntitiesOfClass(
            OsrsNpcEntity.class,
            localArea,
            npc -> aquaticTypes.contains(npc.getType())
        ).size();
        if (nearbyCandidates >= MAX_AQUATIC_NPCS_PER_PLAYER) {
            return;
        }

        RandomSource random = level.getRandom();
        // Types are tried from a random start and wrap around; for example, with 5 types, an
        // offset of 4 and 3 attempts, indexes 4, 0 and 1 are tried.
        int typeOffset = random.nextInt(aquaticTypes.size());
        int typeAttempts = Math.min(AQUATIC_TYPES_TRIED_PER_PASS, aquaticTypes.size());
        for (int typeAttempt = 0; typeAttempt < typeAttempts; typeAttempt++) {
            EntityType<OsrsNpcEntity> entityType = aquaticTypes.get((typeOffset + typeAttempt) % aquaticTypes.size());
            // The cheap rejections run before an entity is created; the rarity roll is last, so
            // random numbers are only used for types that could otherwise spawn.
            if (!allowsAquaticDifficulty(level.getDifficulty(), entityType)
                || !hasWorldUniqueCapacity(level, entityType)
                || !passesConfiguredRarity(entityType, MobSpawnType.NATURAL, random)) {
                continue;
            }
            OsrsNpcEntity npc = entityType.create(level);
            if (npc == null) {
                continue;
            }
            // The search moves the NPC as it tests columns, so an NPC that found no spot is
            // discarded rather than left unused.
            BlockPos candidate = findNearbyWaterPosition(level, player, npc, random);
            if (candidate == null) {
                npc.discard();
                continue;
            }
            // Centers the NPC on the block and gives it a random facing before the fit test is
            // repeated at its final rotation.
            npc.moveTo(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            if (!level.noCollision(npc) || !level.isUnobstructed(npc, Shapes.create(npc.getMovementBoundingBox()))) {
                npc.discard();
                continue;
            }
            // finalizeSpawn runs before addFreshEntity so the NPC is initialised for the local
            // difficulty; no extra spawn data is passed.
            npc.finalizeSpawn(level, level.getCurrentDifficultyAt(candidate), MobSpawnType.NATURAL, null);
            // If the level refuses the entity, the loop goes on to the next type instead of ending
            // the pass.
            if (level.addFreshEntity(npc)) {
                return;
            }
        }
    }

    /**
     * Tries up to 32 random columns in a ring around the player and returns the first position
     * where the NPC fits without collision, or null. For example, an angle of 0 and a distance of
     * 10 tests the column 10 blocks east of the player. The NPC is left moved to the last position
     * tested.
     */
    private static BlockPos findNearbyWaterPosition(ServerLevel level, ServerPlayer player, OsrsNpcEntity npc, RandomSource random) {
        for (int attempt = 0; attempt < AQUATIC_WATER_COLUMN_SEARCH_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            int distance = MIN_AQUATIC_SPAWN_DISTANCE + random.nextInt(MAX_AQUATIC_SPAWN_DISTANCE - MIN_AQUATIC_SPAWN_DISTANCE + 1);
            int x = player.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = player.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            BlockPos candidate = AquaticSpawnPlacement.find(level, npc, x, z, random);
            if (candidate != null) {
                npc.moveTo(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5, npc.getYRot(), 0.0F);
                if (level.noCollision(npc) && level.isUnobstructed(npc, Shapes.create(npc.getMovementBoundingBox()))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * On peaceful difficulty only types marked passive pass; on any other difficulty every type
     * does.
     */
    private static boolean allowsAquaticDifficulty(Difficulty difficulty, EntityType<?> entityType) {
        return difficulty != Difficulty.PEACEFUL
            || OsrsGeneratedContent.isPassiveNpc(BuiltInRegistries.ENTITY_TYPE.getKey(entityType));
    }

    /**
     * Generic over Mob so the same day predicate also accepts the banker and exchange clerk types.
     */
    private static <T extends Mob> void registerDaySpawn(RegisterSpawnPlacementsEvent event, EntityType<T> entityType) {
        event.register(
            entityType,
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            OsrsNaturalSpawns::checkDaySpawn,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }

    private static void registerAquaticSpawn(
        RegisterSpawnPlacementsEvent event,
        EntityType<OsrsNpcEntity> entityType
    ) {
        // Aquatic types use the in-water placement type, so the vanilla spawner offers them water
        // positions instead of ground.
        event.register(
            entityType,
            SpawnPlacementTypes.IN_WATER,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            OsrsNaturalSpawns::checkAquaticSpawn,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }

    /**
     * The && chain stops at the first failing check, so the costly entity scans and the rarity
     * roll only run for night-time positions in an allowed dimension and environment.
     * Monster.checkMonsterSpawnRules adds the vanilla monster conditions, including a non-peaceful
     * difficulty and enough darkness.
     */
    private static boolean checkNightSpawn(
        EntityType<OsrsNpcEntity> entityType,
        ServerLevelAccessor level,
        MobSpawnType spawnType,
        BlockPos pos,
        RandomSource random
    ) {
        return isNaturalSpawnDimension(level, entityType)
            && level.getLevel().isNight()
            && matchesNaturalSpawnEnvironment(level, pos, entityType)
            && hasWorldUniqueCapacity(level, entityType)
            && hasRevenantCapacity(level, pos, entityType)
            && Monster.checkMonsterSpawnRules(entityType, level, spawnType, pos, random)
            && passesConfiguredRarity(entityType, spawnType, random);
    }

    private static boolean checkAnySpawn(
        EntityType<OsrsNpcEntity> entityType,
        ServerLevelAccessor level,
        MobSpawnType spawnType,
        BlockPos pos,
        RandomSource random
    ) {
        // Hunter NPCs must be at the surface and use the general mob rules, so unlike the rest of
        // this group they are not held to the monster darkness and difficulty conditions.
        if (OsrsGeneratedContent.isHunterNpc(BuiltInRegistries.ENTITY_TYPE.getKey(entityType))) {
            return isNaturalSpawnDimension(level, entityType)
                && isSurface(level, pos)
                && matchesNaturalSpawnEnvironment(level, pos, entityType)
                && hasWorldUniqueCapacity(level, entityType)
                && Mob.checkMobSpawnRules(entityType, level, spawnType, pos, random)
                && passesConfiguredRarity(entityType, spawnType, random);
        }
        return isNaturalSpawnDimension(level, entityType)
            && matchesNaturalSpawnEnvironment(level, pos, entityType)
            && hasWorldUniqueCapacity(level, entityType)
            && Monster.checkMonsterSpawnRules(entityType, level, spawnType, pos, random)
            && passesConfiguredRarity(entityType, spawnType, random);
    }

    /**
     * Types not flagged world-unique always pass. Flagged types scan every entity in the level and
     * fail while a live one of the same type exists. Any accessor that is not a full ServerLevel,
     * such as a world-generation region, refuses them.
     */
    private static boolean hasWorldUniqueCapacity(ServerLevelAccessor level, EntityType<?> entityType) {
        ResourceLocation entityKey = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        if (!OsrsGeneratedContent.isWorldUniqueNaturalSpawn(entityKey)) {
            return true;
        }
        if (!(level instanceof net.minecraft.server.level.ServerLevel)) {
            return false;
        }
        for (Entity entity : level.getLevel().getAllEntities()) {
            if (!entity.isRemoved()
                && entity.isAlive()
                && entity.getType() == entityType) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only natural and chunk-generation spawns are rolled; other spawn types always pass. A
     * denominator d gives a 1 in d chance: with d = 4, nextInt(4) must return 0, which passes 25%
     * of the time, and d of 1 or less always passes.
     */
    private static boolean passesConfiguredRarity(
        EntityType<?> entityType,
        MobSpawnType spawnType,
        RandomSource random
    ) {
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION) {
            return true;
        }
        ResourceLocation entityKey = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        int denominator = OsrsGeneratedContent.naturalSpawnChanceDenominator(entityKey);
        return denominator <= 1 || random.nextInt(denominator) == 0;
    }

    /**
     * Only revenant types are capped; every other type passes. Non-ServerLevel accessors refuse
     * revenants because the nearby count cannot be taken.
     */
    private static boolean hasRevenantCapacity(ServerLevelAccessor level, BlockPos pos, EntityType<?> entityType) {
        if (!isRevenantType(entityType)) {
            return true;
        }
        if (!(level instanceof ServerLevel)) {
            return false;
        }

        long nearbyRevenants = level.getLevel().getEntitiesOfClass(
            OsrsNpcEntity.class,
            new AABB(pos).inflate(REVENANT_CAP_HORIZONTAL_RADIUS, REVENANT_CAP_VERTICAL_RADIUS, REVENANT_CAP_HORIZONTAL_RADIUS),
            npc -> isRevenantType(npc.getType())
        ).size();
        return nearbyRevenants < MAX_LOCAL_REVENANTS;
    }

    /**
     * Revenants are recognised by the mod namespace and a path beginning with "revenant_", not by
     * a generated flag.
     */
    private static boolean isRevenantType(EntityType<?> entityType) {
        ResourceLocation entityKey = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        return entityKey != null
            && "anotherscape".equals(entityKey.getNamespace())
            && entityKey.getPath().startsWith("revenant_");
    }

    /**
     * Day spawns need daytime and a raw sky-plus-block light above 8 at the position, besides the
     * shared dimension, environment and uniqueness checks.
     */
    private static <T extends Mob> boolean checkDaySpawn(
        EntityType<T> entityType,
        ServerLevelAccessor level,
        MobSpawnType spawnType,
        BlockPos pos,
        RandomSource random
    ) {
        if (!isNaturalSpawnDimension(level, entityType)
            || !level.getLevel().isDay()
            || level.getRawBrightness(pos, 0) <= 8
            || !matchesNaturalSpawnEnvironment(level, pos, entityType)
            || !hasWorldUniqueCapacity(level, entityType)) {
            return false;
        }
        ResourceLocation entityKey = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        boolean villageOnly = OsrsGeneratedContent.requiresVillageNaturalSpawn(entityKey);
        // Village-only NPCs must stand in a village and find room under the local cap; the village
        // test comes first because hasVillageCapacity reads level.getLevel() without checking the
        // accessor type itself.
        if (villageOnly && (!isInsideVillage(level, pos) || !hasVillageCapacity(level, pos))) {
            return false;
        }
        // Passive NPCs outside the village group must stand on a block in the ANIMALS_SPAWNABLE_ON
        // tag, as vanilla animals do.
        if (!villageOnly
            && OsrsGeneratedContent.isPassiveNpc(entityKey)
            && !level.getBlockState(pos.below()).is(BlockTags.ANIMALS_SPAWNABLE_ON)) {
            return false;
        }
        return Mob.checkMobSpawnRules(entityType, level, spawnType, pos, random)
            && passesConfiguredRarity(entityType, spawnType, random);
    }

    private static boolean isInsideVillage(ServerLevelAccessor level, BlockPos pos) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel)) {
            return false;
        }
        // A position counts as a village if the level reports it as one, or if it lies inside a
        // piece of any structure tagged as a village.
        return level.getLevel().isVillage(pos)
            || level.getLevel().structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE).isValid();
    }

    private static boolean hasVillageCapacity(ServerLevelAccessor level, BlockPos pos) {
        // Counts every Mob whose type needs a village spawn, not only this one type, so all
        // village NPC types share a single cap of 4.
        long nearbyVillageMobs = level.getLevel().getEntitiesOfClass(
            Mob.class,
            new AABB(pos).inflate(48.0, 16.0, 48.0),
            mob -> {
                ResourceLocation entityKey = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
                return OsrsGeneratedContent.requiresVillageNaturalSpawn(entityKey);
            }
        ).size();
        return nearbyVillageMobs < MAX_RANDOM_VILLAGE_NPCS;
    }

    private static boolean checkAquaticSpawn(
        EntityType<OsrsNpcEntity> entityType,
        ServerLevelAccessor level,
        MobSpawnType spawnType,
        BlockPos pos,
        RandomSource random
    ) {
        // In the mod's map dimension any registered aquatic type is allowed whatever its dimension
        // mask says; elsewhere the mask decides.
        boolean allowedDimension = level.getLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
            ? OsrsGeneratedContent.naturalAquaticSpawnTypes().contains(entityType)
            : isNaturalSpawnDimension(level, entityType);
        return allowedDimension
            && level instanceof net.minecraft.server.level.ServerLevel
            && allowsAquaticDifficulty(level.getDifficulty(), entityType)
            && AquaticSpawnPlacement.fitsAt(level.getLevel(), entityType, pos)
            && hasWorldUniqueCapacity(level, entityType)
            && passesConfiguredRarity(entityType, spawnType, random);
    }

    /**
     * Only the first requirement that matches applies, in the order underground, coastal, surface;
     * a type with none of them may spawn anywhere.
     */
    private static boolean matchesNaturalSpawnEnvironment(
        ServerLevelAccessor level,
        BlockPos pos,
        EntityType<?> entityType
    ) {
        ResourceLocation entityKey = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        if (OsrsGeneratedContent.requiresUndergroundNaturalSpawn(entityKey)) {
            return isUnderground(level, pos);
        }
        if (OsrsGeneratedContent.requiresCoastalNaturalSpawn(entityKey)) {
            return isSurface(level, pos) && hasNearbyWater(level, pos);
        }
        if (OsrsGeneratedContent.requiresSurfaceNaturalSpawn(entityKey)) {
            return isSurface(level, pos);
        }
        return true;
    }

    private static boolean isSurface(ServerLevelAccessor level, BlockPos pos) {
        int surfaceY = level.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            pos.getX(),
            pos.getZ()
        );
        // With a heightmap value of 70, positions at y 69 or higher count as surface.
        return pos.getY() >= surfaceY - 1;
    }

    private static boolean isUnderground(ServerLevelAccessor level, BlockPos pos) {
        int surfaceY = level.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            pos.getX(),
            pos.getZ()
        );
        // With a heightmap value of 70, a position must be at y 66 or lower and unable to see the
        // sky.
        return pos.getY() <= surfaceY - UNDERGROUND_SURFACE_CLEARANCE && !level.canSeeSky(pos);
    }

    /**
     * Scans up to 845 positions around the spawn point and returns on the first water fluid found;
     * positions in unloaded chunks are skipped instead of loading them.
     */
    private static boolean hasNearbyWater(ServerLevelAccessor level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = pos.mutable();
        for (int dy = -COASTAL_WATER_VERTICAL_RANGE; dy <= COASTAL_WATER_VERTICAL_RANGE; dy++) {
            for (int dx = -COASTAL_WATER_SEARCH_RADIUS; dx <= COASTAL_WATER_SEARCH_RADIUS; dx++) {
                for (int dz = -COASTAL_WATER_SEARCH_RADIUS; dz <= COASTAL_WATER_SEARCH_RADIUS; dz++) {
                    cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    if (level.hasChunkAt(cursor) && level.getFluidState(cursor).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isNaturalSpawnDimension(ServerLevelAccessor level, EntityType<?> entityType) {
        ResourceLocation entityKey = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        // Bit 1 allows the overworld, bit 2 allows the nether.
        int dimensionMask = OsrsGeneratedContent.naturalSpawnDimensionMask(entityKey);
        // Dimensions other than the overworld and the nether always fail; for example, a mask of 3
        // allows both, while 2 allows only the nether.
        if (level.getLevel().dimension().equals(Level.OVERWORLD)) {
            return (dimensionMask & 1) != 0;
        }
        if (level.getLevel().dimension().equals(Level.NETHER)) {
            return (dimensionMask & 2) != 0;
        }
        return false;
    }
}
