// Stand-in for Minecraft's net.minecraft.world.level.EntityGetter: queries over the entities of a level.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

/**
 * Entity and player queries return empty lists by default, where Minecraft leaves them to each
 * level, so nearest-player searches find no one unless players() is overridden.
 */
public interface EntityGetter {
    default List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) { return List.of(); }
    default <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) { return List.of(); }
    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) { return getEntities(EntityTypeTest.forClass(cls), box, filter); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }
    default List<? extends Player> players() { return List.of(); }
    default Player getPlayerByUUID(UUID id) { for (Player p : players()) if (id.equals(p.getUUID())) return p; return null; }
    default Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player best = null; double bestD = -1;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && (bestD < 0 || d < bestD)) { best = p; bestD = d; }
        }
        return best;
    }
    /**
     * The flag is ignored and no player is left out, unlike Minecraft, where it picks which
     * spectator or creative players are skipped.
     */
    default Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeToo) { return getNearestPlayer(x, y, z, maxDistance, (Predicate<Entity>) null); }
    default Player getNearestPlayer(Entity e, double maxDistance) { return getNearestPlayer(e.getX(), e.getY(), e.getZ(), maxDistance, false); }
    default Player getNearestPlayer(TargetingConditions conditions, LivingEntity source, double x, double y, double z) { return getNearestEntity(players(), conditions, source, x, y, z); }
    default <T extends LivingEntity> T getNearestEntity(List<? extends T> entities, TargetingConditions conditions, LivingEntity source, double x, double y, double z) {
        T best = null; double bestD = -1;
        for (T e : entities) {
            if (!conditions.test(source, e)) continue;
            double d = e.distanceToSqr(x, y, z);
            if (bestD < 0 || d < bestD) { best = e; bestD = d; }
        }
        return best;
    }
    default boolean hasNearbyAlivePlayer(double x, double y, double z, double range) { return getNearestPlayer(x, y, z, range, false) != null; }
}
