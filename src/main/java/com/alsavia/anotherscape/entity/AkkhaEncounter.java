/*
 * Runs the Akkha boss fight as a per-tick state machine whose phase, countdowns, shuffled quadrant
 * order, arena centre and orb cooldown all live in the boss's persistent data tag. Each call to
 * tick reads the phase and hands off to the normal, preview, blast or enrage handler, and each
 * handler writes the next phase or counter back into the same tag. Phases only move forward:
 * normal, then memory preview, then four memory blast steps, then enrage. The damage and
 * attack-blocking queries read that same phase so that other combat code can gate hits while the
 * memory phases run.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.arena.AkkhaArena;
import com.alsavia.anotherscape.arena.ToaRaidFlow;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.magic.SpellElement;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Server-side Akkha mechanics:
 * <ul>
 * <li>Health-threshold phase transition to Memory Preview.</li>
 * <li>Four glowing quadrant markers shown in a shuffled order.</li>
 * <li>Memory Blast steps that damage players outside the safe quadrant.</li>
 * <li>Invulnerable, invisible, immobile boss during the memory phases.</li>
 * <li>Enrage orbs spawning from the four arena edges.</li>
 * </ul>
 */
final class AkkhaEncounter {
    /**
     * Keys in the boss's persistent data; a missing key reads as 0, so a fresh boss starts in
     * phase 0 with zeroed counters.
     */
    private static final String PHASE_TAG = "anotherscape.akkha_phase";
    private static final String PHASE_TICKS_TAG = "anotherscape.akkha_phase_ticks";
    private static final String MEMORY_STEP_TAG = "anotherscape.akkha_memory_step";
    /**
     * Followed by an index 0 to 3, giving one key per slot of the shuffled quadrant order.
     */
    private static final String MEMORY_SEQUENCE_PREFIX = "anotherscape.akkha_memory_sequence_";
    private static final String CENTER_X_TAG = "anotherscape.akkha_center_x";
    private static final String CENTER_Y_TAG = "anotherscape.akkha_center_y";
    private static final String CENTER_Z_TAG = "anotherscape.akkha_center_z";
    private static final String ORB_COOLDOWN_TAG = "anotherscape.akkha_orb_cooldown";

    /**
     * Phase values stored under PHASE_TAG; the fight only ever steps from a lower value to a
     * higher one.
     */
    private static final int PHASE_NORMAL = 0;
    private static final int PHASE_MEMORY_PREVIEW = 1;
    private static final int PHASE_MEMORY_BLAST = 2;
    private static final int PHASE_ENRAGED = 3;

    /**
     * The normal phase ends once health falls to 40 percent of max, e.g. 40 of 100.
     */
    private static final double MEMORY_HEALTH_FRACTION = 0.40D;
    private static final int MEMORY_SEQUENCE_LENGTH = 4;
    /**
     * Preview lasts 4 * 24 + 24 = 120 ticks: 24 per shown quadrant, then a 24-tick pause before
     * the blasts.
     */
    private static final int MEMORY_PREVIEW_STEP_TICKS = 24;
    private static final int MEMORY_PREVIEW_PAUSE_TICKS = 24;
    /**
     * Each of the four blast steps gives players 40 ticks to reach the safe quadrant before damage
     * lands.
     */
    private static final int MEMORY_MOVE_TICKS = 40;
    private static final float MEMORY_BLAST_DAMAGE = 18.0F;

    private static final double ENCOUNTER_RADIUS = 15.5D;
    private static final double QUADRANT_MARKER_OFFSET = 5.0D;
    private static final int ENRAGE_ORB_INTERVAL = 12;
    private static final int ENRAGE_ORBS_PER_WAVE = 2;
    private static final float ENRAGE_ORB_DAMAGE = 13.0F;
    private static final double ENRAGE_ORB_EDGE = 13.5D;

    /**
     * Index order must match quadrantFor and the sign rules in renderQuadrant: 0 has negative x
     * and z, 1 positive x and negative z, 2 both positive, 3 negative x and positive z.
     */
    private static final String[] QUADRANT_NAMES = { "north-west", "north-east", "south-east", "south-west" };
    /**
     * Dust colour per quadrant index, used both in the preview and for the safe quadrant when a
     * blast resolves.
     */
    private static final DustParticleOptions[] QUADRANT_GLOWS = {
        new DustParticleOptions(new Vector3f(0.70F, 0.16F, 0.95F), 1.35F),
        new DustParticleOptions(new Vector3f(0.95F, 0.14F, 0.08F), 1.35F),
        new DustParticleOptions(new Vector3f(0.98F, 0.78F, 0.08F), 1.35F),
        new DustParticleOptions(new Vector3f(0.08F, 0.45F, 1.00F), 1.35F)
    };
    /**
     * Shown over the three unsafe quadrants when a blast resolves.
     */
    private static final DustParticleOptions DANGER_GLOW = new DustParticleOptions(
            new Vector3f(0.95F, 0.02F, 0.02F), 1.15F);

    private AkkhaEncounter() {
    }

    /**
     * Called once per server tick for the boss; the phase handlers cast the level to ServerLevel,
     * so this is only reached on the server side.
     */
    static void tick(OsrsNpcEntity boss) {
        CompoundTag data = boss.getPersistentData();
        if (ToaRaidFlow.isAkkhaPathBoss(boss)) {
            AkkhaArena.ensurePrepared(boss);
            // When the arena pulls the boss back, the stored centre is moved to its new position,
            // but only if a centre was already recorded; before the memory phase no centre exists
            // yet.
            if (AkkhaArena.rescue(boss) && data.contains(CENTER_X_TAG)) {
                data.putDouble(CENTER_X_TAG, boss.getX());
                data.putDouble(CENTER_Y_TAG, boss.getY());
                data.putDouble(CENTER_Z_TAG, boss.getZ());
            }
        }
        int phase = data.getInt(PHASE_TAG);

        if (phase == PHASE_NORMAL) {
            // The max-health guard keeps a zero-max boss from tripping the threshold, since 0 <= 0
            // * 0.4 would hold.
            if (boss.getMaxHealth() > 0.0F
                    && boss.getHealth() <= boss.getMaxHealth() * (float) MEMORY_HEALTH_FRACTION) {
                beginMemoryPreview((ServerLevel) boss.level(), boss, data);
            }
            // The phase switch is written here, but the preview handler first runs on the next
            // tick, so it sees the full 120-tick countdown.
            return;
        }

        if (phase == PHASE_MEMORY_PREVIEW) {
            tickMemoryPreview((ServerLevel) boss.level(), boss, data);
        } else if (phase == PHASE_MEMORY_BLAST) {
            tickMemoryBlast((ServerLevel) boss.level(), boss, data);
        } else if (phase == PHASE_ENRAGED) {
            tickEnrage((ServerLevel) boss.level(), boss, data);
        }
    }

    /**
     * Clamps incoming damage by phase: zero while Akkha is hidden, and in the normal phase no more
     * than the health above the 40 percent floor. With max 100 and health 45, a 10-damage hit
     * becomes min(10, 45 - 40) = 5; at health 40 or below it becomes 0, so the threshold is never
     * skipped. Enrage, and any entity that is not Akkha, takes the full amount.
     */
    static float capPhaseDamage(OsrsNpcEntity boss, float amount) {
        if (!isAkkha(boss)) {
            return amount;
        }
        int phase = boss.getPersistentData().getInt(PHASE_TAG);
        if (phase == PHASE_MEMORY_PREVIEW || phase == PHASE_MEMORY_BLAST) {
            return 0.0F;
        }
        if (phase == PHASE_NORMAL) {
            float floor = boss.getMaxHealth() * (float) MEMORY_HEALTH_FRACTION;
            return Math.max(0.0F, Math.min(amount, boss.getHealth() - floor));
        }
        return amount;
    }

    /**
     * True once the phase has left normal, and also in the normal phase once health is at or below
     * the threshold, covering the tick before the phase switch is written. Because && binds
     * tighter than ||, the health check applies only to the second operand.
     */
    static boolean blocksStandardAttacks(OsrsNpcEntity boss) {
        if (!isAkkha(boss)) {
            return false;
        }
        int phase = boss.getPersistentData().getInt(PHASE_TAG);
        return phase != PHASE_NORMAL || boss.getMaxHealth() > 0.0F
                && boss.getHealth() <= boss.getMaxHealth() * (float) MEMORY_HEALTH_FRACTION;
    }

    /**
     * Unlike blocksStandardAttacks, this ignores health and only checks whether the phase has left
     * normal.
     */
    static boolean blocksMeleeAttacks(OsrsNpcEntity boss) {
        return isAkkha(boss) && boss.getPersistentData().getInt(PHASE_TAG) != PHASE_NORMAL;
    }

    private static void beginMemoryPreview(ServerLevel level, OsrsNpcEntity boss, CompoundTag data) {
        data.putInt(PHASE_TAG, PHASE_MEMORY_PREVIEW);
        // Seeds the countdown with the whole preview length, 120 ticks; tickMemoryPreview derives
        // elapsed time from this same total.
        data.putInt(PHASE_TICKS_TAG,
                MEMORY_SEQUENCE_LENGTH * MEMORY_PREVIEW_STEP_TICKS + MEMORY_PREVIEW_PAUSE_TICKS);
        data.putInt(MEMORY_STEP_TAG, 0);
        // The boss position at the moment of the switch becomes the arena centre used for
        // quadrants, sounds, announcements and orb lanes.
        data.putDouble(CENTER_X_TAG, boss.getX());
        data.putDouble(CENTER_Y_TAG, boss.getY());
        data.putDouble(CENTER_Z_TAG, boss.getZ());

        storeShuffledSequence(level, data);
        boss.setInvulnerable(true);
        boss.setNoAi(true);
        boss.setInvisible(true);
        freeze(boss);
        announce(level, data, "Akkha vanishes. Remember the four glowing quadrants!",
                ChatFormatting.LIGHT_PURPLE, true);
        level.playSound(null, boss.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.HOSTILE, 1.15F, 0.72F);
    }

    /**
     * Elapsed time is rebuilt from the remaining count. At remaining 120, elapsed is 0 and step 0
     * is announced; at remaining 96, elapsed is 24 and step 1 is announced. From elapsed 96 to 119
     * no quadrant is shown and the centre pulses every sixth tick.
     */
    private static void tickMemoryPreview(ServerLevel level, OsrsNpcEntity boss, CompoundTag data) {
        holdForMemory(boss);
        freeze(boss);

        int remaining = data.getInt(PHASE_TICKS_TAG);
        int previewEnd = MEMORY_SEQUENCE_LENGTH * MEMORY_PREVIEW_STEP_TICKS + MEMORY_PREVIEW_PAUSE_TICKS;
        int elapsed = previewEnd - remaining;
        if (elapsed < MEMORY_SEQUENCE_LENGTH * MEMORY_PREVIEW_STEP_TICKS) {
            // The min clamp keeps the step index within 0 to 3 even if the stored countdown were
            // larger than the preview total.
            int step = Math.min(MEMORY_SEQUENCE_LENGTH - 1, elapsed / MEMORY_PREVIEW_STEP_TICKS);
            int quadrant = sequenceEntry(data, step);
            renderQuadrant(level, data, quadrant, QUADRANT_GLOWS[quadrant], false);
            // Announces and chimes only on the first tick of each 24-tick step, while particles
            // render on every tick of it; the chime pitch rises by 0.12 per step.
            if (elapsed % MEMORY_PREVIEW_STEP_TICKS == 0) {
                announce(level, data,
                        "Remember " + (step + 1) + ": " + QUADRANT_NAMES[quadrant] + ".",
                        ChatFormatting.AQUA, false);
                level.playSound(null, centerBlock(data), SoundEvents.NOTE_BLOCK_CHIME.value(),
                        SoundSource.HOSTILE, 1.0F, 0.75F + step * 0.12F);
            }
        } else if (remaining % 6 == 0) {
            renderCenterPulse(level, data);
        }

        // The counter stops at 1 rather than 0; the tick that reads 1 performs the switch to the
        // blast phase.
        if (remaining > 1) {
            data.putInt(PHASE_TICKS_TAG, remaining - 1);
            return;
        }
        data.putInt(PHASE_TAG, PHASE_MEMORY_BLAST);
        data.putInt(PHASE_TICKS_TAG, MEMORY_MOVE_TICKS);
        data.putInt(MEMORY_STEP_TAG, 0);
        announce(level, data, "Memory Blast begins. Follow the sequence!", ChatFormatting.GOLD, true);
    }

    /**
     * Each step runs 40 ticks: the move prompt fires on the tick that reads 40, and the blast
     * resolves on the tick that reads 1. Four steps give 160 ticks in total before enrage.
     */
    private static void tickMemoryBlast(ServerLevel level, OsrsNpcEntity boss, CompoundTag data) {
        holdForMemory(boss);
        freeze(boss);

        // A step is read from the tag and clamped to 3, so a bad stored value still indexes a
        // valid sequence slot.
        int step = Math.min(MEMORY_SEQUENCE_LENGTH - 1, data.getInt(MEMORY_STEP_TAG));
        int remaining = data.getInt(PHASE_TICKS_TAG);
        int safeQuadrant = sequenceEntry(data, step);

        if (remaining % 5 == 0) {
            renderCenterPulse(level, data);
        }
        if (remaining == MEMORY_MOVE_TICKS) {
            announce(level, data,
                    "Move! Memory step " + (step + 1) + " of " + MEMORY_SEQUENCE_LENGTH + ".",
                    ChatFormatting.YELLOW, false);
            level.playSound(null, centerBlock(data), SoundEvents.NOTE_BLOCK_HAT.value(),
                    SoundSource.HOSTILE, 1.0F, 1.1F);
        }

        if (remaining > 1) {
            data.putInt(PHASE_TICKS_TAG, remaining - 1);
            return;
        }

        resolveMemoryBlast(level, boss, data, safeQuadrant);
        // After resolving step 3 the fight leaves the memory phases; otherwise the step advances
        // and the 40-tick timer restarts, which re-triggers the move prompt.
        if (step + 1 < MEMORY_SEQUENCE_LENGTH) {
            data.putInt(MEMORY_STEP_TAG, step + 1);
            data.putInt(PHASE_TICKS_TAG, MEMORY_MOVE_TICKS);
        } else {
            beginEnrage(level, boss, data);
        }
    }

    private static void beginEnrage(ServerLevel level, OsrsNpcEntity boss, CompoundTag data) {
        data.putInt(PHASE_TAG, PHASE_ENRAGED);
        // Clears the memory counters; the centre and sequence keys stay, and the centre still
        // anchors the orb spawns.
        data.remove(PHASE_TICKS_TAG);
        data.remove(MEMORY_STEP_TAG);
        // Starting the cooldown at 0 makes the first orb wave spawn on the first enrage tick.
        data.putInt(ORB_COOLDOWN_TAG, 0);

        boss.setInvisible(false);
        boss.setInvulnerable(false);
        // The boss stays without AI when it becomes visible and damageable, so it remains frozen
        // at its spot.
        boss.setNoAi(true);
        freeze(boss);

        announce(level, data, "Akkha becomes enraged! Unstable orbs flood the arena.",
                ChatFormatting.RED, true);
        level.playSound(null, centerBlock(data), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE,
                1.1F, 0.82F);
        level.sendParticles(ParticleTypes.END_ROD,
                data.getDouble(CENTER_X_TAG),
                data.getDouble(CENTER_Y_TAG) + 1.0D,
                data.getDouble(CENTER_Z_TAG),
                70, 4.0D, 1.0D, 4.0D, 0.08D);
    }

    /**
     * Reapplies the visibility and invulnerability flags every tick so that a boss reloaded from
     * saved data is held in the enraged state. A wave fires when the cooldown reads 0 and resets
     * it to 12, which then counts down over 12 ticks, so waves come every 13 ticks.
     */
    private static void tickEnrage(ServerLevel level, OsrsNpcEntity boss, CompoundTag data) {
        boss.setInvisible(false);
        boss.setInvulnerable(false);
        boss.setNoAi(true);
        freeze(boss);

        int cooldown = data.getInt(ORB_COOLDOWN_TAG);
        if (cooldown > 0) {
            data.putInt(ORB_COOLDOWN_TAG, cooldown - 1);
        } else {
            for (int i = 0; i < ENRAGE_ORBS_PER_WAVE; i++) {
                spawnUnstableOrb(level, boss, data);
            }
            data.putInt(ORB_COOLDOWN_TAG, ENRAGE_ORB_INTERVAL);
        }

        if (level.getGameTime() % 8L == 0L) {
            level.sendParticles(ParticleTypes.END_ROD, boss.getX(), boss.getEyeY(), boss.getZ(),
                    5, 0.65D, 0.75D, 0.65D, 0.02D);
        }
    }

    private static void spawnUnstableOrb(ServerLevel level, OsrsNpcEntity boss, CompoundTag data) {
        double cx = data.getDouble(CENTER_X_TAG);
        double cy = data.getDouble(CENTER_Y_TAG);
        double cz = data.getDouble(CENTER_Z_TAG);
        // Lane offset lies in the range from -12 up to 12 along the chosen edge, so orbs spawn
        // within the arena width.
        double lane = (level.random.nextDouble() * 2.0D - 1.0D) * 12.0D;
        // Picks one of four edges; each orb flies straight across the arena along a single axis
        // toward the opposite side.
        int side = level.random.nextInt(4);

        double x;
        double z;
        double dx;
        double dz;
        if (side == 0) { // west
            x = cx - ENRAGE_ORB_EDGE;
            z = cz + lane;
            dx = 1.0D;
            dz = 0.0D;
        } else if (side == 1) { // east
            x = cx + ENRAGE_ORB_EDGE;
            z = cz + lane;
            dx = -1.0D;
            dz = 0.0D;
        } else if (side == 2) { // north
            x = cx + lane;
            z = cz - ENRAGE_ORB_EDGE;
            dx = 0.0D;
            dz = 1.0D;
        } else { // south
            x = cx + lane;
            z = cz + ENRAGE_ORB_EDGE;
            dx = 0.0D;
            dz = -1.0D;
        }

        MagicProjectile orb = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), boss, level,
                new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        // Configures a 13-damage magic orb; the projectile's own class decides how these settings
        // are applied.
        orb.configureImpact(ENRAGE_ORB_DAMAGE, 0.0F, 0.0F, 0.0D, null, 0, 0)
                .configureFlight(32, 0.0D)
                .setProjectileTexture("akkha_unstable_orb")
                .setSpellElement(SpellElement.ICE)
                .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MAGIC)
                .suppressImpactParticles();
        orb.setPos(x, cy + 1.05D, z);
        // Fired at speed 0.42 with zero inaccuracy, so the orb keeps to its lane.
        orb.shoot(dx, 0.0D, dz, 0.42F, 0.0F);
        level.addFreshEntity(orb);
    }

    private static void resolveMemoryBlast(ServerLevel level, OsrsNpcEntity boss, CompoundTag data,
            int safeQuadrant) {
        Vec3 center = center(data);
        // Box spans 31 blocks on each horizontal axis around the centre, i.e. 15.5 each way, and
        // from 2 below to 8 above it.
        AABB searchBox = AABB.ofSize(center.add(0.0D, 3.0D, 0.0D), 31.0D, 10.0D, 31.0D);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, searchBox,
                NpcCombatTargeting::canAttack)) {
            // Every player the filter admits who is outside the safe quadrant takes 18 magic
            // damage; players in the safe quadrant get no message.
            if (quadrantFor(player.position(), center) != safeQuadrant) {
                player.hurt(level.damageSources().magic(), MEMORY_BLAST_DAMAGE);
                player.displayClientMessage(Component.literal("Wrong quadrant!")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            if (quadrant != safeQuadrant) {
                renderQuadrant(level, data, quadrant, DANGER_GLOW, true);
            }
        }
        renderQuadrant(level, data, safeQuadrant, QUADRANT_GLOWS[safeQuadrant], true);
        level.playSound(null, centerBlock(data), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.0F, 0.82F);
    }

    private static void renderQuadrant(ServerLevel level, CompoundTag data, int quadrant,
            DustParticleOptions glow, boolean blast) {
        // Marker sits 5 blocks along each axis from the centre. Quadrant 2 gives signs (+1, +1),
        // placing its cloud at centre x + 5, z + 5.
        double xSign = quadrant == 0 || quadrant == 3 ? -1.0D : 1.0D;
        double zSign = quadrant == 0 || quadrant == 1 ? -1.0D : 1.0D;
        double x = data.getDouble(CENTER_X_TAG) + xSign * QUADRANT_MARKER_OFFSET;
        double y = data.getDouble(CENTER_Y_TAG) + 0.18D;
        double z = data.getDouble(CENTER_Z_TAG) + zSign * QUADRANT_MARKER_OFFSET;
        // A blast burst uses 55 particles with visible height and speed; the steady preview marker
        // uses 8 almost flat, still particles per call.
        level.sendParticles(glow, x, y, z, blast ? 55 : 8,
                3.2D, blast ? 0.70D : 0.04D, 3.2D, blast ? 0.05D : 0.0D);
    }

    private static void renderCenterPulse(ServerLevel level, CompoundTag data) {
        level.sendParticles(ParticleTypes.ENCHANT, data.getDouble(CENTER_X_TAG),
                data.getDouble(CENTER_Y_TAG) + 0.3D, data.getDouble(CENTER_Z_TAG),
                12, 1.0D, 0.15D, 1.0D, 0.02D);
    }

    /**
     * Fisher-Yates shuffle of the four quadrant indices, so each quadrant appears exactly once in
     * the four steps. The order is stored as four separate int keys.
     */
    private static void storeShuffledSequence(ServerLevel level, CompoundTag data) {
        int[] sequence = new int[] { 0, 1, 2, 3 };
        for (int index = sequence.length - 1; index > 0; index--) {
            int swap = level.random.nextInt(index + 1);
            int hold = sequence[index];
            sequence[index] = sequence[swap];
            sequence[swap] = hold;
        }
        for (int index = 0; index < sequence.length; index++) {
            data.putInt(MEMORY_SEQUENCE_PREFIX + index, sequence[index]);
        }
    }

    private static int sequenceEntry(CompoundTag data, int step) {
        int value = data.getInt(MEMORY_SEQUENCE_PREFIX + step);
        // floorMod keeps any stored value inside 0 to 3, so it can index QUADRANT_NAMES and
        // QUADRANT_GLOWS; a missing key yields quadrant 0.
        return Math.floorMod(value, 4);
    }

    /**
     * Splits the arena by the centre lines, with negative z as north. Ties go south and east: a
     * player at exactly x == centre x with z < centre z counts as quadrant 1, and one at z ==
     * centre z counts as south.
     */
    private static int quadrantFor(Vec3 position, Vec3 center) {
        if (position.z < center.z) {
            return position.x < center.x ? 0 : 1;
        }
        return position.x >= center.x ? 2 : 3;
    }

    /**
     * Stops any path in progress and zeroes velocity so the boss stays in place; the phase
     * handlers call this every tick.
     */
    private static void freeze(OsrsNpcEntity boss) {
        boss.getNavigation().stop();
        boss.setDeltaMovement(Vec3.ZERO);
    }

    /** Keeps the boss hidden, invulnerable and without AI while the memory phases run. */
    private static void holdForMemory(OsrsNpcEntity boss) {
        boss.setInvulnerable(true);
        boss.setNoAi(true);
        boss.setInvisible(true);
    }

    /**
     * Uses the same box as the blast, but admits any living non-spectator player. With chat set,
     * the message goes to the chat log; otherwise it is shown on the action bar.
     */
    private static void announce(ServerLevel level, CompoundTag data, String message,
            ChatFormatting color, boolean chat) {
        Vec3 center = center(data);
        AABB searchBox = AABB.ofSize(center.add(0.0D, 3.0D, 0.0D), 31.0D, 10.0D, 31.0D);
        Component component = Component.literal(message).withStyle(color, ChatFormatting.BOLD);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, searchBox,
                candidate -> candidate.isAlive() && !candidate.isSpectator())) {
            if (chat) {
                player.sendSystemMessage(component);
                continue;
            }
            player.displayClientMessage(component, true);
        }
    }

    /**
     * Rebuilds the centre from the stored keys; before the memory phase stores them, all three
     * read as 0.
     */
    private static Vec3 center(CompoundTag data) {
        return new Vec3(data.getDouble(CENTER_X_TAG), data.getDouble(CENTER_Y_TAG),
                data.getDouble(CENTER_Z_TAG));
    }

    private static BlockPos centerBlock(CompoundTag data) {
        // Rounds each coordinate down to the block containing the centre, for positional sounds.
        return BlockPos.containing(center(data));
    }

    /**
     * Matches on the registry path alone, so any namespace's "akkha" entity type qualifies.
     */
    private static boolean isAkkha(OsrsNpcEntity boss) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
        return key != null && "akkha".equals(key.getPath());
    }
}
