/*
 * Keeps vanilla mobs, meaning Mob entities whose type is registered under "minecraft", out of
 * every "anotherscape" dimension through two event handlers. The placement handler runs at LOWEST
 * priority so its FAIL overrides any result set earlier. The join handler runs at HIGHEST priority
 * and cancels both fresh and reloaded mobs unless isQuestActor exempts them.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.minigame.SkillingBossEvents;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class OsrsVanillaMobSpawns {
    private OsrsVanillaMobSpawns() {}

    /**
     * Only the namespace is compared, so every path in the mod's namespace is protected.
     */
    static boolean isOsrsWorld(ResourceKey<Level> dimension) {
        return "anotherscape".equals(dimension.location().getNamespace());
    }

    private static boolean isVanilla(EntityType<?> type) {
        return "minecraft".equals(type.builtInRegistryHolder().key().location().getNamespace());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        if (isOsrsWorld(event.getLevel().getLevel().dimension()) && isVanilla(event.getEntityType())) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client levels, other dimensions, non-mob entities and modded mob types all return early.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !isOsrsWorld(level.dimension())
                || !(event.getEntity() instanceof Mob mob)
                || !isVanilla(mob.getType())) {
            return;
        }
        if (isQuestActor(level.dimension(), mob)) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * && binds tighter than ||, so there are two separate exemptions, each valid in exactly one
     * dimension.
     */
    static boolean isQuestActor(ResourceKey<Level> dimension, Mob mob) {
        return OsrsMapDimension.OSRS_LEVEL.equals(dimension)
                && EarlyOsrsQuestNpcs.isAuthoredQuestAnimal(mob)
                || SkillingBossEvents.MINIGAME_LEVEL.equals(dimension)
                && SkillingBossEvents.isRiftBossCore(mob);
    }
}
