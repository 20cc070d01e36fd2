// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent: collects each entity type's spawn placement rule.
package net.neoforged.neoforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;

public class RegisterSpawnPlacementsEvent extends Event {
    private final Map<EntityType<?>, Placement<?>> placements = new LinkedHashMap<>();
    /**
     * The operation argument is ignored and each call replaces the type's entry; NeoForge also
     * offers AND and OR to combine predicates.
     */
    public <T extends net.minecraft.world.entity.Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        placements.put(entityType, new Placement<>(placementType, heightmap, predicate));
    }
    public Map<EntityType<?>, Placement<?>> getPlacements() { return placements; }
    public record Placement<T extends net.minecraft.world.entity.Entity>(SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate) {}
    public enum Operation { REPLACE }
}
