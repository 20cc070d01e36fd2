/*
 * Static rules for portal guns: which dimensions each portal variant may open in or link between,
 * and whether a player or position counts as a raid or boss zone. The dimension rules depend only
 * on the variant string and dimension keys. The restriction checks combine the player's
 * assignments in several raid and boss systems, protected areas, vanilla raids and living bosses
 * nearby. A null player, level or position counts as restricted, while a null variant or dimension
 * cannot create a portal.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.GwdDungeonSystem;
import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.arena.RaidProtection;
import com.alsavia.anotherscape.entity.BossMechanics;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.minigame.BarrowsEncounter;
import com.alsavia.anotherscape.minigame.GuardiansOfTheRiftEvents;
import com.alsavia.anotherscape.minigame.SkillingBossEvents;
import com.alsavia.anotherscape.world.osrs.DramenTreeSpiritEncounter;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class PortalGunDimensionPolicy {
    private static final double LIVE_BOSS_RADIUS = 192.0D;

    private PortalGunDimensionPolicy() {
    }

    public static boolean canCreatePortal(String portalVariant, ResourceKey<Level> dimension) {
        if (portalVariant == null || dimension == null) {
            return false;
        }
        return switch (portalVariant) {
            // diamond allows the overworld, nether and end; gold the overworld and nether;
            // red_diamond the vanilla three plus the OSRS map. Any other variant allows only the
            // overworld.
            case "diamond" -> isVanillaDimension(dimension);
            case "gold" -> dimension.equals(Level.OVERWORLD) || dimension.equals(Level.NETHER);
            case "red_diamond" -> isVanillaDimension(dimension) || dimension.equals(OsrsMapDimension.OSRS_LEVEL);
            default -> dimension.equals(Level.OVERWORLD);
        };
    }

    public static boolean canLink(String portalVariant, ResourceKey<Level> first, ResourceKey<Level> second) {
        // Both ends must be allowed for the one variant.
        return canCreatePortal(portalVariant, first) && canCreatePortal(portalVariant, second);
    }

    public static boolean canPair(String portalA, ResourceKey<Level> dimensionA, String portalB, ResourceKey<Level> dimensionB) {
        // Each portal's variant must allow both dimensions. For example, a gold portal in the
        // overworld paired with a diamond portal in the end fails, because gold does not allow the
        // end.
        return canLink(portalA, dimensionA, dimensionB) && canLink(portalB, dimensionA, dimensionB);
    }

    public static boolean isRaidOrBossRestricted(ServerPlayer player) {
        if (player == null) {
            return true;
        }
        // True if any system reports an active assignment or boss for the player, or the player's
        // current block lies in a restricted area.
        return RaidDimension.hasRaidAssignment(player)
                || EmeraldBossDistrict.hasBossAssignment(player)
                || GwdDungeonSystem.hasBossAssignment(player)
                || SkillingBossEvents.hasBossAssignment(player)
                || BarrowsEncounter.hasActiveBoss(player)
                || DramenTreeSpiritEncounter.hasActiveBoss(player)
                || isRaidOrBossArea(player.serverLevel(), player.blockPosition());
    }

    public static boolean isRaidOrBossArea(ServerLevel level, BlockPos position) {
        // level.isRaided reports an active vanilla raid at the position.
        if (level == null || position == null || isProtectedArea(level, position) || level.isRaided(position)) {
            return true;
        }

        // A one-block box grown by 192 in every direction, about 385 blocks across. It matches
        // living ender dragons, withers, or OSRS NPCs with a boss profile that are not player
        // pets.
        AABB search = new AABB(position).inflate(LIVE_BOSS_RADIUS);
        return !level.getEntitiesOfClass(EnderDragon.class, search, LivingEntity::isAlive).isEmpty()
                || !level.getEntitiesOfClass(WitherBoss.class, search, LivingEntity::isAlive).isEmpty()
                || !level.getEntitiesOfClass(OsrsNpcEntity.class, search, boss ->
                        boss.isAlive() && !boss.isPlayerPet() && BossMechanics.hasProfile(boss)).isEmpty();
    }

    public static boolean isProtectedArea(ServerLevel level, BlockPos position) {
        if (RaidProtection.isProtected(level, position)) {
            return true;
        }
        // The OSRS-specific zones apply only in the OSRS map dimension. Other dimensions rely
        // solely on RaidProtection.
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }
        return isProtectedOsrsArea(position);
    }

    public static boolean isProtectedOsrsArea(BlockPos position) {
        if (position == null) {
            return true;
        }
        // Block X and Z are converted to map coordinates for the tutorial island test only. The
        // other checks take the block position as is.
        int x = OsrsMapData.osrsX(position.getX());
        int y = OsrsMapData.osrsY(position.getZ());
        if (TutorialIslandQuest.isTutorialIslandCoordinate(x, y)
                || EmeraldBossDistrict.isInsideBossDistrict(OsrsMapDimension.OSRS_LEVEL, position)
                || BarrowsEncounter.isInteractivePosition(position)
                || SkillingBossEvents.isProtectedArena(OsrsMapDimension.OSRS_LEVEL, position)
                || GuardiansOfTheRiftEvents.isProtectedArea(OsrsMapDimension.OSRS_LEVEL, position)) {
            return true;
        }
        // A position inside any raid destination's district is restricted.
        for (RaidDestination destination : RaidDestination.values()) {
            if (RaidDimension.isInsideRaidDistrict(position, destination)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isVanillaDimension(ResourceKey<Level> dimension) {
        return dimension.equals(Level.OVERWORLD)
                || dimension.equals(Level.NETHER)
                || dimension.equals(Level.END);
    }
}
