/*
 * Keeps the three Vanguards of raid stage 6 (one melee, one ranged, one magic) within a health
 * spread: when a hit, or the state checked each tick, would leave their health fractions too far
 * apart, as judged by CoxVanguardHealth.shouldReset, all three are healed to full. Both
 * balanceFinalDamage and tick first gather the living trio through livingTrio, which also discards
 * duplicate members of each role. They then call exceedsSpread and, if needed, resetHealth, which
 * heals the trio, shows heart particles and warns the raid's players.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class CoxVanguardEncounter {
    /**
     * Raid stage number that each Vanguard must carry in its anotherscapeRaidStage tag to count as
     * a member.
     */
    static final int STAGE = 6;

    private CoxVanguardEncounter() {}

    /**
     * Returns the damage to apply to target: unchanged for non-positive damage, non-server levels,
     * non-members or an incomplete trio, and 0 when target was removed or when the hit would
     * trigger a full-trio reset.
     */
    public static float balanceFinalDamage(OsrsNpcEntity target, float damage) {
        if (damage <= 0.0F || !(target.level() instanceof ServerLevel level) || !isMember(target)) {
            return damage;
        }
        // livingTrio runs before the removal check because it can discard target as a surplus
        // duplicate of its role; that hit then deals nothing.
        OsrsNpcEntity[] trio = livingTrio(level);
        if (target.isRemoved()) return 0.0F;
        if (trio == null) return damage;
        // Only damage beyond absorption reaches health: 10 damage against 4 absorption counts as
        // 6, against 12 absorption as 0, and 0 skips the spread check.
        float healthDamage = Math.max(0.0F, damage - target.getAbsorptionAmount());
        if (healthDamage > 0.0F && exceedsSpread(trio, target, healthDamage)) {
            // Returning 0 stops this hit from lowering the target below the full health just set.
            resetHealth(level, trio);
            return 0.0F;
        }
        return damage;
    }

    static void tick(ServerLevel level) {
        OsrsNpcEntity[] trio = livingTrio(level);
        // Checks current health only, with no target and zero damage.
        if (trio != null && exceedsSpread(trio, null, 0.0F)) resetHealth(level, trio);
    }

    /**
     * Builds each member's health fraction, applying the pending damage only to target; the
     * fractions follow the trio's role order of melee, ranged, magic.
     */
    private static boolean exceedsSpread(OsrsNpcEntity[] trio, OsrsNpcEntity target, float damage) {
        double[] fractions = new double[3];
        for (int index = 0; index < trio.length; index++) {
            OsrsNpcEntity npc = trio[index];
            fractions[index] = CoxVanguardHealth.fractionAfterDamage(npc.getHealth(), npc.getMaxHealth(),
                    npc == target ? damage : 0.0F);
        }
        return CoxVanguardHealth.shouldReset(fractions[0], fractions[1], fractions[2]);
    }

    private static OsrsNpcEntity[] livingTrio(ServerLevel level) {
        OsrsNpcEntity[] trio = new OsrsNpcEntity[3];
        // One list per role index from role(); isMember ensures the index is 0, 1 or 2.
        List<List<OsrsNpcEntity>> roles = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc && isMember(npc)) roles.get(role(npc.getType())).add(npc);
        }
        for (int role = 0; role < trio.length; role++) trio[role] = retainSingleRole(roles.get(role));
        // Returns null unless every role has a survivor, so callers never see a partial trio.
        return trio[0] == null || trio[1] == null || trio[2] == null ? null : trio;
    }

    /**
     * Keeps the member with the lowest current health fraction, breaking ties by UUID so the pick
     * is stable, discards every other entry and records its role as the spawn slot tag; an empty
     * list returns null and changes nothing.
     */
    static OsrsNpcEntity retainSingleRole(List<OsrsNpcEntity> matches) {
        OsrsNpcEntity survivor = matches.stream()
                .min(Comparator.comparingDouble((OsrsNpcEntity npc) -> CoxVanguardHealth.fractionAfterDamage(
                        npc.getHealth(), npc.getMaxHealth(), 0.0F)).thenComparing(Entity::getUUID))
                .orElse(null);
        if (survivor != null) {
            matches.stream().filter(npc -> npc != survivor).forEach(Entity::discard);
            survivor.getPersistentData().putInt("anotherscapeCoxSpawnSlot", role(survivor.getType()));
        }
        return survivor;
    }

    private static boolean isMember(OsrsNpcEntity npc) {
        return npc.isAlive() && role(npc.getType()) >= 0
                && npc.getPersistentData().getInt("anotherscapeRaidStage") == STAGE
                && RaidDimension.isCurrentCoxRun(npc);
    }

    /**
     * Role index is 0 for melee, 1 for ranged and 2 for magic; any other type gets -1, which
     * excludes it from membership.
     */
    static int role(EntityType<?> type) {
        if (type == OsrsGeneratedContent.VANGUARD_MELEE.get()) return 0;
        if (type == OsrsGeneratedContent.VANGUARD_RANGED.get()) return 1;
        if (type == OsrsGeneratedContent.VANGUARD_MAGIC.get()) return 2;
        return -1;
    }

    private static void resetHealth(ServerLevel level, OsrsNpcEntity[] trio) {
        for (OsrsNpcEntity npc : trio) {
            npc.setHealth(npc.getMaxHealth());
            level.sendParticles(ParticleTypes.HEART, npc.getX(), npc.getY() + npc.getBbHeight(), npc.getZ(),
                    6, 0.4, 0.25, 0.4, 0.0);
        }
        for (ServerPlayer player : level.players()) {
            // Only players in this level who are assigned to the Chambers raid get the warning.
            if (RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)) {
                player.sendSystemMessage(Component.literal("The Vanguards heal to full! Keep their remaining health within 40 percentage points of each other.")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
    }
}
