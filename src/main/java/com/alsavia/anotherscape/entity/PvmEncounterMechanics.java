/*
 * Tracks which players are fighting an OsrsNpcEntity, and spawns, ticks, damages and removes the
 * PvmMechanicEntity objects tied to it by UUID and string keys in persistent data. tickBoss runs
 * once per game tick for bosses in TICKED_BOSSES and hands off to PvmBossPhases and
 * PvmRaidMechanics. Each object's tick, hit and interaction comes through tickObject, hitObject
 * and interactObject. These first resolve the owning boss and its participant list, then call the
 * same two classes. Web and strangle objects are handled here: they pin a bound player to a stored
 * spot and hurt that player if the object expires. Every key starts with ROOT, so
 * resetInheritedState can strip them all.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.arena.CoxRaidFlow;
import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.arena.ToaRaidFlow;
import com.alsavia.anotherscape.arena.TobRaidFlow;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class PvmEncounterMechanics {
    static final String ROOT = "anotherscape.pvm.";
    static final String OWNER = ROOT + "owner", KIND = ROOT + "kind", TARGET = ROOT + "target";
    static final String END = ROOT + "end", START = ROOT + "start";
    /**
     * Only bosses whose entity type path is in this set are processed by tickBoss.
     */
    private static final Set<String> TICKED_BOSSES = Set.of("duke_sucellus", "leviathan", "whisperer",
        "eclipse_moon", "alchemical_hydra", "alchemical_hydra_phase_2", "alchemical_hydra_phase_3",
        "alchemical_hydra_phase_4", "araxxor", "nightmare", "sotetseg", "baba", "great_olm_head");
    private PvmEncounterMechanics() {}

    /**
     * Returns only the registry path, without namespace; TICKED_BOSSES and the "great_olm_" prefix
     * check compare against this form.
     */
    public static String id(OsrsNpcEntity boss) { return BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).getPath(); }
    static long now(Entity entity) { return entity.level().getGameTime(); }
    /**
     * Only valid on the server; a client level fails the cast.
     */
    static ServerLevel level(Entity entity) { return (ServerLevel) entity.level(); }

    /** Returns the players taking part in this boss's encounter. */
    public static List<ServerPlayer> players(OsrsNpcEntity boss) {
        var state = boss.getPersistentData();
        String raid = state.getString("anotherscapeRaidId");
        if (raid.isEmpty()) {
            // Outside a raid, && binds tighter than ||, so the 200-tick (10 s) limit applies only
            // to the last-hurt-by-player branch; a player target counts on its own.
            boolean fighting = boss.getTarget() instanceof ServerPlayer
                || boss.getLastHurtByMob() instanceof ServerPlayer
                    && boss.tickCount - boss.getLastHurtByMobTimestamp() < 10 * 20;
            // Each fighting tick pushes engagedUntil 200 ticks ahead. For example, the last
            // fighting tick at game time 1000 gives 1200, and from 1200 on the list is empty.
            if (fighting) state.putLong("anotherscape.pvm.engagedUntil", now(boss) + 10 * 20L);
            if (now(boss) >= state.getLong("anotherscape.pvm.engagedUntil")) return List.of();
        }
        // Zebak-managed bosses search 72 blocks horizontally, others 55; both search 16 blocks up
        // and down.
        double radius = ZebakEncounter.manages(boss) ? 72.0 : 55.0;
        return level(boss).getEntitiesOfClass(ServerPlayer.class,
            boss.getBoundingBox().inflate(radius, 16.0, radius),
            player -> NpcCombatTargeting.canAttack(player) && participates(boss, player, raid));
    }

    /** Applies the raid-specific participation rules, or proximity/sight outside raids. */
    private static boolean participates(OsrsNpcEntity boss, ServerPlayer player, String raid) {
        if (raid.equals(RaidDestination.THEATRE_OF_BLOOD.raidId()))
            return TobRaidFlow.isStageActive(player, boss.getPersistentData().getInt("anotherscapeRaidStage"));
        // This Olm check runs before the Tombs and generic raid checks, so it also applies to an
        // Olm with no raid id.
        if (id(boss).startsWith("great_olm_")) return CoxRaidFlow.isOlmCombatant(player);
        if (raid.equals(RaidDestination.TOMBS_OF_AMASCUT.raidId()))
            return RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)
                && ToaRaidFlow.isInsideRaidMap(player);
        // A raid id that matches no destination falls through to the proximity or sight test
        // below.
        for (RaidDestination destination : RaidDestination.values()) if (destination.raidId().equals(raid))
            return RaidDimension.isAssignedTo(player, destination)
                && RaidDimension.isInsideRaidDistrict(player.blockPosition(), destination);
        // Compares squared distance against 576 (24 blocks); line of sight alone is also enough.
        return boss.distanceToSqr(player) < 24 * 24 || boss.hasLineOfSight(player);
    }

    /**
     * Finds objects within 110 blocks horizontally and 28 vertically whose OWNER is this boss; a
     * null kind matches every kind.
     */
    static List<PvmMechanicEntity> objects(OsrsNpcEntity boss, String kind) {
        return level(boss).getEntitiesOfClass(PvmMechanicEntity.class,
            boss.getBoundingBox().inflate(110.0, 28.0, 110.0),
            object -> object.getPersistentData().hasUUID(OWNER)
                && object.getPersistentData().getUUID(OWNER).equals(boss.getUUID())
                && (kind == null || kind.equals(object.getPersistentData().getString(KIND))));
    }
    public static void clear(OsrsNpcEntity boss) { objects(boss, null).forEach(Entity::discard); }

    /** Removes every PvM mechanic key from the boss's persistent data. */
    public static void resetInheritedState(OsrsNpcEntity boss) {
        // Keys are copied into a list before removal so the key set is not modified while it is
        // being streamed.
        boss.getPersistentData().getAllKeys().stream().filter(key -> key.startsWith(ROOT)).toList()
            .forEach(boss.getPersistentData()::remove);
    }
    static void clear(OsrsNpcEntity boss, String kind) { objects(boss, kind).forEach(Entity::discard); }

    /**
     * Returns null if there is no OWNER key, the owner is not loaded, is not an OsrsNpcEntity, or
     * is dead.
     */
    static OsrsNpcEntity owner(PvmMechanicEntity object) {
        var data = object.getPersistentData();
        if (!data.hasUUID(OWNER)) return null;
        Entity found = level(object).getEntity(data.getUUID(OWNER));
        return found instanceof OsrsNpcEntity boss && boss.isAlive() ? boss : null;
    }

    /**
     * Returns the bound player only while they are in the same level, still returned by
     * players(boss), and under 100 blocks away. A null result from a bound object makes tickObject
     * discard it.
     */
    static ServerPlayer target(PvmMechanicEntity object) {
        var data = object.getPersistentData();
        if (!data.hasUUID(TARGET)) return null;
        Entity entity = level(object).getEntity(data.getUUID(TARGET));
        var player = entity instanceof ServerPlayer found ? found : null;
        var boss = owner(object);
        return player == null || player.level() != object.level() || boss == null || !players(boss).contains(player)
            || player.distanceToSqr(object) >= 100 * 100 ? null : player;
    }

    /**
     * Tries the requested spot, then square rings of radius 1 to 4 around it (8, 16, 24 and 32
     * cells), and falls back to the target player's or the boss's position.
     */
    static Vec3 floor(OsrsNpcEntity boss, Vec3 requested) {
        var level = level(boss);
        var floor = standingFloor(level, requested);
        if (floor != null) return floor;
        for (int radius = 1; radius <= 4; radius++)
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++)
                if (Math.max(Math.abs(x), Math.abs(z)) == radius) {
                    floor = standingFloor(level, requested.add(x, 0.0, z));
                    if (floor != null) return floor;
                }
        return boss.getTarget() instanceof ServerPlayer player ? player.position() : boss.position();
    }

    private static Vec3 standingFloor(ServerLevel level, Vec3 requested) {
        BlockPos start = BlockPos.containing(requested);
        // Searches heights nearest first, up to 3 above and 4 below, for two open blocks over a
        // solid one. Only y snaps to the block; x and z stay as requested.
        for (int offset : new int[]{0, 1, -1, 2, -2, 3, -3, -4}) {
            BlockPos pos = start.offset(0, offset, 0);
            if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                    && !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty())
                return new Vec3(requested.x, pos.getY(), requested.z);
        }
        return null;
    }

    /**
     * lifetime is in ticks and sets END; hits is the number of counted strikes hitObject needs to
     * complete the object.
     */
    static PvmMechanicEntity spawn(OsrsNpcEntity boss, String kind, Vec3 position, Block visual,
                                   String name, int hits, int lifetime) {
        var object = ModEntities.PVM_MECHANIC.get().create(level(boss));
        // A null create result is treated as an unrecoverable setup error.
        if (object == null) throw new IllegalStateException("Missing PvM mechanic entity");
        object.setPos(floor(boss, position));
        object.visual(visual.defaultBlockState());
        object.setCustomName(Component.literal(name).withStyle(ChatFormatting.YELLOW));
        object.setCustomNameVisible(true);
        var data = object.getPersistentData();
        data.putUUID(OWNER, boss.getUUID());
        data.putString(KIND, kind);
        // The plain label is kept so hitObject can rebuild the name with the remaining hit count.
        data.putString(ROOT + "label", name);
        data.putInt(ROOT + "hits", hits);
        data.putLong(START, now(boss));
        data.putLong(END, now(boss) + lifetime);
        level(boss).addFreshEntity(object);
        return object;
    }

    static void tell(OsrsNpcEntity boss, String message) {
        for (ServerPlayer player : players(boss)) tell(player, message);
    }
    static void tell(ServerPlayer player, String message) {
        // Passing true shows the message in the action bar, not in chat.
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GOLD), true);
        player.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.HOSTILE, 0.6F, 1.1F);
    }
    static void ring(OsrsNpcEntity boss, Vec3 at, double radius, boolean safe) {
        // Draws only on every fourth game tick. The 16 particles are spaced π/8 apart to close the
        // circle; green marks safe ground and flame marks danger.
        if (now(boss) % 4L != 0L) return;
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * i / 8.0;
            level(boss).sendParticles(safe ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.FLAME,
                at.x + Math.cos(angle) * radius, at.y + 0.18, at.z + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
        }
    }
    static void hurt(OsrsNpcEntity boss, ServerPlayer player, float damage) {
        player.hurt(level(boss).damageSources().mobAttack(boss), damage);
    }

    /** Drops a web on each player's position; a player still standing there when it lands is trapped. */
    public static void castVerzikWebs(OsrsNpcEntity boss) {
        // Clearing earlier webs first leaves only one set alive.
        clear(boss, "web");
        for (ServerPlayer player : players(boss)) {
            var web = spawn(boss, "web", player.position(), Blocks.COBWEB,
                "Web landing - move!", 3, 9 * 20);
            // The web lands 24 ticks after the cast; with a 180-tick lifetime, it lasts 156 ticks
            // after landing.
            web.getPersistentData().putLong(ROOT + "lands", now(boss) + 24L);
        }
        tell(boss, "Webs incoming! Move off the marked ground; attack webs to free trapped players.");
    }

    /** Pins a player in place until they strike the growth enough times. */
    static void restrain(OsrsNpcEntity boss, ServerPlayer player) {
        // The player has 100 ticks to land 3 counted hits.
        var root = spawn(boss, "strangle", player.position(), Blocks.MANGROVE_ROOTS,
            "Strangle - strike the growth 3 times", 3, 5 * 20);
        root.getPersistentData().putUUID(TARGET, player.getUUID());
        root.getPersistentData().putDouble(ROOT + "pinX", player.getX());
        root.getPersistentData().putDouble(ROOT + "pinZ", player.getZ());
        // Moves the root 1.8 blocks horizontally along the player's look direction so it stands in
        // front of them. This overrides the floor-snapped position from spawn.
        root.setPos(player.position().add(player.getLookAngle().multiply(1.8, 0.0, 1.8)));
        tell(player, "Strangle! Strike the growth to break free before it tightens.");
    }

    public static void tickObject(PvmMechanicEntity object) {
        var boss = owner(object);
        // The object is removed if its boss is gone, more than 120 blocks away, or has no
        // participants.
        if (boss == null || object.distanceToSqr(boss) > 120.0 * 120.0 || players(boss).isEmpty()) {
            object.discard(); return;
        }
        var data = object.getPersistentData();
        String kind = data.getString(KIND);
        if (now(object) >= data.getLong(END)) {
            if (kind.equals("web") || kind.equals("strangle")) {
                // On expiry, only a web or strangle still bound to a valid player deals 12 damage;
                // an unbound web has no TARGET, so target returns null.
                var escaped = target(object); if (escaped != null) hurt(boss, escaped, 12.0F);
            }
            PvmBossPhases.expireObject(boss, object, kind);
            object.discard(); return;
        }
        if (kind.equals("web")) {
            long lands = data.getLong(ROOT + "lands");
            // While this 24-tick window starting at lands − 24 is open, the web only draws its
            // warning ring and returns, skipping binding and the delegate ticks.
            if (PvmMechanicRules.windowOpen(now(object), lands - 24L, 24)) { ring(boss, object.position(), 1.6, false); return; }
            // The landed flag makes capture happen once. The nearest player inside 1.6 blocks is
            // bound, and the web moves 1.6 blocks along +x from them.
            if (!data.getBoolean(ROOT + "landed")) {
                data.putBoolean(ROOT + "landed", true);
                players(boss).stream().filter(p -> PvmMechanicRules.inside(p.getX(), p.getZ(), object.getX(), object.getZ(), 1.6))
                    .min(Comparator.comparingDouble(object::distanceToSqr)).ifPresent(nearest -> {
                        data.putUUID(TARGET, nearest.getUUID());
                        data.putDouble(ROOT + "pinX", nearest.getX());
                        data.putDouble(ROOT + "pinZ", nearest.getZ());
                        object.setPos(nearest.position().add(1.6, 0.0, 0.0));
                        object.setCustomName(Component.literal("Trapped " + nearest.getName().getString() + " - attack web"));
                    });
            }
        }
        if (kind.equals("web") || kind.equals("strangle")) {
            var bound = target(object);
            // A bind that existed but no longer resolves ends the object, freeing nothing further.
            if (data.hasUUID(TARGET) && bound == null) { object.discard(); return; }
            if (bound != null) {
                double x = data.getDouble(ROOT + "pinX"), z = data.getDouble(ROOT + "pinZ");
                // Moving more than 6 blocks from the pin breaks free. Between 0.4 and 6 blocks,
                // the player is teleported back to the pinned x and z, keeping their height.
                if (!PvmMechanicRules.inside(bound.getX(), bound.getZ(), x, z, 6.0)) { object.discard(); return; }
                if (!PvmMechanicRules.inside(bound.getX(), bound.getZ(), x, z, .4)) bound.teleportTo(x, bound.getY(), z);
            }
        }
        PvmBossPhases.tickObject(boss, object, kind); PvmRaidMechanics.tickObject(boss, object, kind);
    }

    /**
     * Returns false to refuse the damage, so the entity never loses health. Only a participating
     * player's positive hit outside the cooldown counts.
     */
    public static boolean hitObject(PvmMechanicEntity object, DamageSource source, float amount) {
        if (!(source.getEntity() instanceof ServerPlayer attacker) || amount <= 0 || !NpcCombatTargeting.canAttack(attacker)) return false;
        var boss = owner(object);
        if (boss == null || !players(boss).contains(attacker)) return false;
        var data = object.getPersistentData();
        String kind = data.getString(KIND); int hits = data.getInt(ROOT + "hits");
        if (hits <= 0 || now(object) < data.getLong(ROOT + "nextHit")) return false;
        if (!PvmBossPhases.canHitObject(boss, object, attacker, kind)) return false;
        // Allows at most one counted hit every 8 ticks. With 3 hits left, a hit at tick 100
        // counts, one at 104 is refused, and one at 108 counts.
        data.putLong(ROOT + "nextHit", now(object) + 8L);
        hits--; data.putInt(ROOT + "hits", hits);
        level(object).sendParticles(ParticleTypes.CRIT, object.getX(), object.getY() + .7, object.getZ(), 8, .5, .5, .5, .05);
        // At zero, both completion handlers run before the object is discarded.
        if (hits == 0) { PvmBossPhases.completeObject(boss, object, attacker, kind); PvmRaidMechanics.completeObject(boss, object, attacker, kind); object.discard(); }
        else object.setCustomName(Component.literal(data.getString(ROOT + "label") + " (" + hits + " hits)"));
        return true;
    }

    public static InteractionResult interactObject(PvmMechanicEntity object, Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (object.level().isClientSide()) return InteractionResult.SUCCESS;
        var boss = owner(object); if (boss == null || !(player instanceof ServerPlayer activator) || !players(boss).contains(activator)) return InteractionResult.PASS;
        // PvmRaidMechanics is asked only if PvmBossPhases does not handle the interaction; CONSUME
        // means one of them did.
        if (!PvmBossPhases.interactObject(boss, object, activator) && !PvmRaidMechanics.interactObject(boss, object, activator)) return InteractionResult.PASS;
        return InteractionResult.CONSUME;
    }

    public static void tickBoss(OsrsNpcEntity boss) {
        if (boss.level().isClientSide() || boss.isPlayerPet() || !boss.isAlive()) return;
        if (!TICKED_BOSSES.contains(id(boss))) return;
        var data = boss.getPersistentData();
        // Stops repeated calls within the same game tick from running the phase and raid ticks
        // twice.
        if (data.getLong(ROOT + "lastTick") == now(boss)) return;
        data.putLong(ROOT + "lastTick", now(boss));
        PvmBossPhases.tick(boss);
        PvmRaidMechanics.tick(boss);
    }
}
