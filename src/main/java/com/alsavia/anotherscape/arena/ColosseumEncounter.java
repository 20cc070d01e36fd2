/*
 * Builds a walled, domed arena from block primitives and runs a twelve-wave fight inside it as a
 * phase machine per arena origin: WAITING, COUNTDOWN, WAVE_ACTIVE, CHOOSING and COMPLETE. Player
 * ticks find the arena a player stands in, start a run when the player reaches the entry point,
 * and push HUD updates. Level ticks advance every run of that level through spawning, hazard
 * effects, clear detection, mutation offers and the reward. Chosen mutations raise per-run tiers
 * that later ticks read to reshape pillars, add reinforcements, cap health and lay molten floor.
 * Run state lives in saved data and is marked changed after each edit, while two static
 * collections hold HUD and replaced-block state in memory only.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/// Builds and operates the Fortis Colosseum and Dizana's Quiver mutation-run state machine.
public final class ColosseumEncounter {
    private ColosseumEncounter() {
    }

    /**
     * Identifier passed to the raid placement store to list every placed copy of this arena.
     */
    public static final String ARENA_ID = "fortis_colosseum";
    /**
     * Start point relative to the arena origin: one block above the floor and 52 blocks toward
     * negative Z, on the gold floor strip inside the entrance. A waiting run starts when a player
     * comes within 7 blocks of it.
     */
    public static final BlockPos ENTRY_OFFSET = new BlockPos(0, 1, -52);
    /**
     * Horizontal half-size. bounds() reaches RADIUS blocks on each side of the origin, so every
     * participant, NPC and hazard check is limited to that box.
     */
    public static final int RADIUS = 62;
    public static final int HEIGHT = 58;
    /**
     * Height at which the dome springs from the walls. DOME_HEIGHT is the vertical semi-axis above
     * it, so the crown sits 56 blocks above the origin.
     */
    private static final int DOME_BASE_Y = 18;
    private static final int DOME_HEIGHT = 38;
    /**
     * Block below the floor in a corner. It holds a yellow glazed terracotta once buildDome has
     * finished, and refreshDome skips rebuilding while it is there.
     */
    private static final BlockPos DOME_VERSION_MARKER = new BlockPos(-58, -1, -58);
    private static final int LAST_WAVE = 12;
    /**
     * Follow range given to spawned NPCs, about twice RADIUS, so a wave can pursue a player
     * anywhere in the arena.
     */
    private static final double NPC_AGGRO_RANGE = 124.0;
    /**
     * Damage per hit from standing on a molten block, dealt every 10 ticks.
     */
    private static final float MOLTEN_DAMAGE = 4.0F;
    /**
     * Persistent NPC tag holding the run key. Runs use it to find, count and discard their own
     * NPCs, and isWaveNpc tests it.
     */
    private static final String RUN_KEY_TAG = "anotherscapeColosseumRun";
    /**
     * Persistent NPC tag holding the wave that spawned the NPC, so a clear check counts only NPCs
     * of the current wave.
     */
    private static final String WAVE_TAG = "anotherscapeColosseumWave";
    /**
     * Fixed modifier id, so adding the frailty cap replaces the previous one instead of stacking,
     * and removing it needs no stored handle.
     */
    private static final ResourceLocation FRAILTY_HEALTH_ID =
        ResourceLocation.fromNamespaceAndPath("anotherscape", "colosseum_frailty_health_cap");

    /**
     * X/Z offsets of the four cover pillars. Order matters: lower crumbling tiers keep the first
     * entries, and orb placement cycles through them.
     */
    private static final int[][] PILLARS = {
        {-24, -18}, {24, -18}, {-24, 18}, {24, 18}
    };
    /**
     * Fourteen X/Z spawn offsets on the arena floor. spawnNpc picks one by index, so consecutive
     * spawns spread across them.
     */
    private static final int[][] SPAWN_POINTS = {
        {-34, -29}, {0, -36}, {34, -29}, {-40, 0}, {40, 0}, {-34, 29}, {0, 36},
        {34, 29}, {-16, -32}, {16, -32}, {-30, 15}, {30, 15}, {-17, 32}, {17, 32}
    };

    /**
     * Players who were last sent a visible HUD. onPlayerTick sends one hide packet when such a
     * player is found outside every arena. Held in memory only.
     */
    private static final java.util.Set<UUID> HUD_ACTIVE = new java.util.HashSet<>();
    /**
     * Block states replaced by molten blocks, keyed by run key and packed position, so clearMolten
     * can restore them. This is a static map, so its entries do not survive a server restart, and
     * clearMolten then falls back to floorFor.
     */
    private static final java.util.Map<String, net.minecraft.world.level.block.state.BlockState> MOLTEN_PRIOR =
        new java.util.HashMap<>();

    /**
     * Places the whole structure through the placer in layers: clear volume, floor, tiered rings,
     * walls, corner towers, entrance, cross paths, side rooms, pillars at tier 0, then the dome,
     * which writes the version marker last.
     */
    public static void buildArena(ArenaPlacer p) {
        p.clearBox(RADIUS, HEIGHT, RADIUS);
        p.ellipseFloor(RADIUS - 1, RADIUS - 1, Blocks.CUT_SANDSTONE.defaultBlockState(), Blocks.SMOOTH_SANDSTONE.defaultBlockState());
        p.ellipseRing(RADIUS - 3, RADIUS - 3, 3, 0, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        p.ellipseRing(RADIUS - 10, RADIUS - 10, 2, 0, Blocks.RED_SANDSTONE.defaultBlockState());
        p.ellipseRing(RADIUS - 20, RADIUS - 20, 1, 0, Blocks.GOLD_BLOCK.defaultBlockState());
        // Six stepped rings, each 2 blocks further in than the last and given a height argument
        // one higher, alternating smooth and cut sandstone. Tier 0 sits at radius 61 with argument
        // 1; tier 5 sits at radius 51 with argument 6.
        for (int tier = 0; tier < 6; tier++) {
            int radius = RADIUS - 1 - tier * 2;
            p.ellipseRing(radius, radius, 2, tier + 1,
                tier % 2 == 0 ? Blocks.SMOOTH_SANDSTONE.defaultBlockState() : Blocks.CUT_SANDSTONE.defaultBlockState());
        }
        p.ellipseWalls(RADIUS - 1, RADIUS - 1, 1, 17, Blocks.SANDSTONE.defaultBlockState());
        p.ellipseWalls(RADIUS - 3, RADIUS - 3, 8, DOME_BASE_Y, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        p.ellipseRing(RADIUS - 1, RADIUS - 1, 2, DOME_BASE_Y, Blocks.GOLD_BLOCK.defaultBlockState());

        // Four corner towers: a 9x9 cut sandstone block 20 high, hollowed to a 5x5 interior from y
        // 2 to 18, capped by a lantern at y 19.
        for (int[] tower : new int[][]{{-45, -40}, {45, -40}, {-45, 40}, {45, 40}}) {
            p.fill(tower[0] - 4, 1, tower[1] - 4, tower[0] + 4, 20, tower[1] + 4,
                Blocks.CUT_SANDSTONE.defaultBlockState());
            p.fill(tower[0] - 2, 2, tower[1] - 2, tower[0] + 2, 18, tower[1] + 2,
                Blocks.AIR.defaultBlockState());
            p.set(tower[0], 19, tower[1], Blocks.SEA_LANTERN.defaultBlockState());
        }

        // Entrance on the negative Z side. A solid gatehouse is placed first and a 9-wide, 7-high
        // passage is then carved through it, so the order of these two fills matters.
        p.fill(-6, 1, -RADIUS + 1, 6, 9, -RADIUS + 4, Blocks.SMOOTH_SANDSTONE.defaultBlockState());
        p.fill(-4, 1, -RADIUS, 4, 7, -RADIUS + 6, Blocks.AIR.defaultBlockState());
        p.fill(-5, 0, -RADIUS + 7, 5, 0, -RADIUS + 14, Blocks.GOLD_BLOCK.defaultBlockState());
        p.fill(-3, 0, -RADIUS + 9, 3, 0, -RADIUS + 12, Blocks.SEA_LANTERN.defaultBlockState());
        p.fill(-4, 8, -RADIUS + 1, 4, 9, -RADIUS + 3, Blocks.GOLD_BLOCK.defaultBlockState());
        // Five-wide red sandstone paths along both axes. floorFor reproduces this layout when
        // restoring a molten block that has no saved prior state.
        p.fill(-2, 0, -RADIUS + 15, 2, 0, RADIUS - 15, Blocks.RED_SANDSTONE.defaultBlockState());
        p.fill(-RADIUS + 15, 0, -2, RADIUS - 15, 0, 2, Blocks.RED_SANDSTONE.defaultBlockState());
        p.fill(-8, 0, -8, 8, 0, 8, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        p.set(0, 0, 0, Blocks.SEA_LANTERN.defaultBlockState());
        buildPillars(p, 0);

        // Two side rooms mirrored at x = -51 and x = 51, each hollowed and fitted with a crafting
        // table and a barrel.
        for (int side : new int[]{-1, 1}) {
            int x = side * (RADIUS - 11);
            p.fill(x - 4, 1, 8, x + 4, 7, 19, Blocks.SMOOTH_SANDSTONE.defaultBlockState());
            p.fill(x - 2, 2, 10, x + 2, 5, 17, Blocks.AIR.defaultBlockState());
            p.set(x, 2, 17, Blocks.CRAFTING_TABLE.defaultBlockState());
            p.set(x, 2, 12, Blocks.BARREL.defaultBlockState());
        }

        buildDome(p);
    }

    /**
     * Rebuilds only the dome of an already placed arena, unless the marker block shows that this
     * dome layout is already there. Because buildDome sets the marker after the shell and
     * fixtures, its presence means the dome was fully placed.
     */
    public static void refreshDome(ServerLevel level, BlockPos origin) {
        BlockPos marker = origin.offset(DOME_VERSION_MARKER);
        if (level.getBlockState(marker).is(Blocks.YELLOW_GLAZED_TERRACOTTA)) return;
        buildDome(new ArenaPlacer(level, origin, true));
    }

    /**
     * Draws the gold and glass shell, hangs nine chain-and-lantern fixtures under it, then sets
     * the version marker.
     */
    private static void buildDome(ArenaPlacer p) {
        p.ellipsoidDome(0, DOME_BASE_Y, 0, RADIUS - 1, RADIUS - 1, DOME_HEIGHT,
            Blocks.GOLD_BLOCK.defaultBlockState(), Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
        for (int x : new int[]{-30, 0, 30}) {
            for (int z : new int[]{-30, 0, 30}) {
                // Normalised squared horizontal distance from the centre. For x = z = 30: 900/3721
                // + 900/3721 ≈ 0.484.
                double radiusSq = ((double) x * x) / ((RADIUS - 1) * (RADIUS - 1))
                    + ((double) z * z) / ((RADIUS - 1) * (RADIUS - 1));
                // Height of the dome surface above this column, from the ellipsoid equation. For x
                // = z = 30, sqrt(1 - 0.484) ≈ 0.718, times 38 rounds to 27, so domeY = 45; chains
                // fill y 40 to 43 and the lantern sits at 39. The centre column gives domeY = 56.
                // Math.max keeps the root non-negative outside the ellipse.
                int domeY = DOME_BASE_Y + (int) Math.round(DOME_HEIGHT * Math.sqrt(Math.max(0, 1.0 - radiusSq)));
                p.fill(x, domeY - 5, z, x, domeY - 2, z, Blocks.CHAIN.defaultBlockState());
                p.set(x, domeY - 6, z, Blocks.SEA_LANTERN.defaultBlockState());
            }
        }
        p.set(DOME_VERSION_MARKER.getX(), DOME_VERSION_MARKER.getY(), DOME_VERSION_MARKER.getZ(), Blocks.YELLOW_GLAZED_TERRACOTTA.defaultBlockState());
    }

    /**
     * Called after an arena is placed. It creates or fetches the run for that origin and resets it
     * without a message, clearing leftover NPCs, molten blocks and mutated pillars.
     */
    public static void onArenaPlaced(ArenaPlacer placer) {
        ServerLevel level = placer.level();
        BlockPos origin = placer.pos(0, 0, 0);
        ColosseumSavedData data = ColosseumSavedData.get(level.getServer());
        ColosseumSavedData.RunState run = data.getOrCreate(level, origin);
        resetRun(level, run, true);
        data.changed();
    }

    /**
     * Starts a run for the player's arena on request. Returns false if the player stands in no
     * arena of this level, or if that run is not WAITING.
     */
    public static boolean beginFor(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        for (RaidProtection.RaidPlacement placement : RaidPlacementSavedData.get(level.getServer())
            .resolveAll(level.getServer(), ARENA_ID)) {
            if (placement.level() == level && contains(placement.origin(), player.blockPosition())) {
                ColosseumSavedData data = ColosseumSavedData.get(level.getServer());
                return beginRun(player, data.getOrCreate(level, placement.origin()));
            }
        }
        return false;
    }

    /**
     * Runs every 10 ticks per server player. It finds the arena the player stands in; if there is
     * none, it strips frailty and hides the HUD once. Inside an arena it starts a waiting run when
     * the player reaches the entry point, and refreshes the HUD during a run. Only the first
     * matching placement is used.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
        ServerLevel level = player.serverLevel();
        ColosseumSavedData data = ColosseumSavedData.get(level.getServer());
        ColosseumSavedData.RunState run = null;
        for (RaidProtection.RaidPlacement placement : RaidPlacementSavedData.get(level.getServer())
            .resolveAll(level.getServer(), ARENA_ID)) {
            if (placement.level() == level && contains(placement.origin(), player.blockPosition())) {
                run = data.getOrCreate(level, placement.origin());
                break;
            }
        }
        if (run == null) {
            removeFrailtyCap(player);
            // remove returns true only for a player whose HUD was shown, so the hide packet is
            // sent once per exit.
            if (HUD_ACTIVE.remove(player.getUUID())) {
                PacketDistributor.sendToPlayer(player, new ColosseumHudPayload(false, 0, "", java.util.List.of()));
            }
            return;
        }

        // The frailty cap is removed during WAITING because tickRun, which reapplies it, does
        // nothing in that phase.
        if (run.phase == ColosseumSavedData.Phase.WAITING) removeFrailtyCap(player);
        BlockPos start = run.origin.offset(ENTRY_OFFSET);
        // A squared distance of 49 means within 7 blocks of the entry block's centre.
        if (run.phase == ColosseumSavedData.Phase.WAITING
            && player.distanceToSqr(start.getX() + 0.5, start.getY(), start.getZ() + 0.5) <= 49) {
            beginRun(player, run);
        }
        if (run.phase != ColosseumSavedData.Phase.WAITING) syncHud(player, run);
    }

    /**
     * Advances every run registered for this level once per level tick. All run timing is measured
     * in game time.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ColosseumSavedData data = ColosseumSavedData.get(level.getServer());
        for (ColosseumSavedData.RunState run : data.runsFor(level)) tickRun(level, data, run);
    }

    /**
     * True only when the run at the given origin matches the claimed wave, is CHOOSING, is owned
     * by this player, and the player stands inside it. A stale or foreign menu submission
     * therefore fails.
     */
    public static boolean isPendingChoice(ServerPlayer player, long origin, int wave) {
        ColosseumSavedData.RunState run = ColosseumSavedData.get(player.getServer())
            .getOrCreate(player.serverLevel(), BlockPos.of(origin));
        return run.origin.asLong() == origin
            && run.wave == wave
            && run.phase == ColosseumSavedData.Phase.CHOOSING
            && player.getUUID().equals(run.owner)
            && contains(run.origin, player.blockPosition());
    }

    /**
     * Applies one offered mutation from the menu and moves the run to the next wave's countdown.
     */
    public static boolean chooseMutation(ServerPlayer player, long origin, int wave, int mutationId) {
        if (!isPendingChoice(player, origin, wave)) return false;
        ColosseumSavedData data = ColosseumSavedData.get(player.getServer());
        ColosseumSavedData.RunState run = data.getOrCreate(player.serverLevel(), BlockPos.of(origin));
        // The id must be among the current offers, not just any valid mutation.
        if (Arrays.stream(run.choices).noneMatch(choice -> choice == mutationId)) return false;
        ColosseumMutation mutation = ColosseumMutation.byId(mutationId).orElse(null);
        if (mutation == null || run.tier(mutation) >= mutation.maxTier()) return false;

        run.mutations[mutation.id()]++;
        // Offers are cleared so the same choice cannot be applied twice.
        Arrays.fill(run.choices, -1);
        // Crumbling cover takes effect immediately by rebuilding the pillars at the new tier.
        if (mutation == ColosseumMutation.CRUMBLING_COVER) applyPillars(player.serverLevel(), run.origin, run.tier(mutation));
        run.wave++;
        run.phase = ColosseumSavedData.Phase.COUNTDOWN;
        // 60 ticks, three seconds, until the next wave spawns.
        run.nextActionTick = player.serverLevel().getGameTime() + 60;
        run.waveSpawned = false;
        data.changed();

        Component selected = Component.literal(player.getGameProfile().getName()
            + " selected " + mutation.trackerLine(run.tier(mutation)).getString() + ": " + mutation.description());
        broadcastToRun(player.serverLevel(), run, selected);
        // The menu is closed after the phase has left CHOOSING, so tickChoice will not reopen it.
        player.closeContainer();
        syncAll(player.serverLevel(), run);
        return true;
    }

    /**
     * Moderator command: discards the current run's NPCs and either ends the run at the last wave
     * or jumps ahead. Returns 1 on success and 0 when the moderator is not inside an active run.
     * Skipping from wave 12 sets COMPLETE without calling completeRun, so no reward is given.
     */
    public static int skipWaves(ServerPlayer moderator, int count) {
        ServerLevel level = moderator.serverLevel();
        ColosseumSavedData data = ColosseumSavedData.get(moderator.getServer());
        ColosseumSavedData.RunState run = null;
        for (ColosseumSavedData.RunState candidate : data.runsFor(level)) {
            if (contains(candidate.origin, moderator.blockPosition())) {
                run = candidate;
                break;
            }
        }
        if (run == null || run.phase == ColosseumSavedData.Phase.WAITING || run.wave <= 0) {
            moderator.sendSystemMessage(Component.literal("Stand inside an active Fortis Colosseum run to skip waves."));
            return 0;
        }

        for (OsrsNpcEntity npc : level.getEntitiesOfClass(OsrsNpcEntity.class, bounds(run.origin))) {
            if (run.runKey().equals(npc.getPersistentData().getString(RUN_KEY_TAG))) npc.discard();
        }
        if (run.wave >= LAST_WAVE) {
            run.phase = ColosseumSavedData.Phase.COMPLETE;
            run.waveSpawned = false;
            run.nextActionTick = level.getGameTime() + 200;
            broadcastToRun(level, run, Component.literal(moderator.getGameProfile().getName()
                + " used the moderator command to skip the final Colosseum wave. No completion reward was granted."));
        } else {
            int oldWave = run.wave;
            // A count below 1 still skips one wave, and the result is capped at 12. Wave 3 with
            // count 5 becomes wave 8; wave 10 with count 5 becomes 12. No mutation is offered for
            // skipped waves.
            run.wave = Math.min(LAST_WAVE, run.wave + Math.max(1, count));
            run.phase = ColosseumSavedData.Phase.COUNTDOWN;
            run.waveSpawned = false;
            run.nextActionTick = level.getGameTime() + 20;
            Arrays.fill(run.choices, -1);
            // Open mutation menus are closed because the cleared offers would make any submission
            // fail.
            for (ServerPlayer participant : participants(level, run)) {
                if (participant.containerMenu instanceof ColosseumMutationMenu) participant.closeContainer();
            }
            broadcastToRun(level, run, Component.literal(moderator.getGameProfile().getName()
                + " skipped Colosseum wave " + oldWave + "; wave " + run.wave + " begins next."));
        }
        data.changed();
        syncAll(level, run);
        return 1;
    }

    /**
     * Resets the run at the given origin, including its mutations, and starts wave 12 after 20
     * ticks with the moderator as owner. Unlike skipWaves, it does not check where the moderator
     * stands.
     */
    public static int skipToSol(ServerPlayer moderator, BlockPos origin) {
        ServerLevel level = moderator.serverLevel();
        ColosseumSavedData data = ColosseumSavedData.get(moderator.getServer());
        ColosseumSavedData.RunState run = data.getOrCreate(level, origin);
        resetRun(level, run, true);
        run.owner = moderator.getUUID();
        run.wave = LAST_WAVE;
        run.phase = ColosseumSavedData.Phase.COUNTDOWN;
        run.nextActionTick = level.getGameTime() + 20;
        run.emptyTicks = 0;
        run.waveSpawned = false;
        data.changed();
        broadcastToRun(level, run, Component.literal(
            "Moderator skip: Sol Heredit begins in one second. Earlier Colosseum waves were discarded."));
        syncAll(level, run);
        return 1;
    }

    /**
     * Moves a WAITING run to a four-second countdown for wave 1, clears mutations and offers,
     * restores floor and pillars, and announces the start. It returns false for a run already
     * under way, so repeated entry checks have no effect.
     */
    private static boolean beginRun(ServerPlayer owner, ColosseumSavedData.RunState run) {
        if (run.phase != ColosseumSavedData.Phase.WAITING) return false;
        run.owner = owner.getUUID();
        run.wave = 1;
        run.phase = ColosseumSavedData.Phase.COUNTDOWN;
        run.nextActionTick = owner.serverLevel().getGameTime() + 80;
        run.emptyTicks = 0;
        run.waveSpawned = false;
        Arrays.fill(run.mutations, 0);
        Arrays.fill(run.choices, -1);
        clearMolten(owner.serverLevel(), run);
        // Tier 0 restores all four full pillars, including any crumbled by an earlier run.
        applyPillars(owner.serverLevel(), run.origin, 0);
        ColosseumSavedData.get(owner.getServer()).changed();
        broadcastToRun(owner.serverLevel(), run, Component.literal(owner.getGameProfile().getName()
            + " has entered the Fortis Colosseum. Wave 1 begins in four seconds."));
        owner.serverLevel().playSound(null, run.origin, SoundEvents.TRIAL_SPAWNER_DETECT_PLAYER, SoundSource.HOSTILE, 1.2F, 0.8F);
        syncAll(owner.serverLevel(), run);
        return true;
    }

    /**
     * Per-tick driver for one run. With no live, non-spectator player in bounds, it counts empty
     * ticks and resets the run after 200 of them, or, for a completed run, once the 200-tick
     * completion delay has passed. Otherwise it reapplies frailty and dispatches on the phase.
     */
    private static void tickRun(ServerLevel level, ColosseumSavedData data, ColosseumSavedData.RunState run) {
        if (run.phase == ColosseumSavedData.Phase.WAITING) return;
        List<ServerPlayer> players = participants(level, run);
        if (players.isEmpty()) {
            run.emptyTicks++;
            // COMPLETE is excluded here, so a finished run is reset only by the completion timer
            // below.
            if (run.emptyTicks >= 200 && run.phase != ColosseumSavedData.Phase.COMPLETE) {
                resetRun(level, run, false);
                data.changed();
            } else if (run.phase == ColosseumSavedData.Phase.COMPLETE && level.getGameTime() >= run.nextActionTick) {
                resetRun(level, run, false);
                data.changed();
            }
            return;
        }
        run.emptyTicks = 0;
        // Reapplied every tick, so players who walk in mid-run get the current cap.
        applyFrailtyCap(run, players);

        switch (run.phase) {
            case COUNTDOWN -> {
                if (level.getGameTime() >= run.nextActionTick) {
                    spawnWave(level, run, players);
                    data.changed();
                }
            }
            case WAVE_ACTIVE -> tickActiveWave(level, data, run, players);
            case CHOOSING -> tickChoice(level, run, players);
            default -> {
            }
        }
        // Every 40 ticks the HUD is refreshed for all participants, whatever the phase.
        if (level.getGameTime() % 40 == 0) syncAll(level, run);
    }

    /**
     * Runs the hazards every tick. Every 10 ticks once the wave has spawned, it checks whether any
     * NPC of this wave is left; if none is, it finishes the run after wave 12, or otherwise clears
     * the molten floor and opens the mutation choice.
     */
    private static void tickActiveWave(ServerLevel level, ColosseumSavedData data,
                                       ColosseumSavedData.RunState run, List<ServerPlayer> players) {
        tickMoltenDamage(level, run, players);
        applyExhaustion(run, players);
        tickPunishingLights(level, run, players);
        tickMoltenJavelins(level, run, players);

        if (level.getGameTime() % 10 != 0) return;
        // Without this guard, a wave would count as cleared before spawnWave has run.
        if (!run.waveSpawned) return;
        if (hasActiveWaveNpc(level, run)) return;
        run.waveSpawned = false;
        if (run.wave >= LAST_WAVE) {
            completeRun(level, run, players);
        } else {
            // Molten floor stays across waves only once PERMANENT_MOLTEN has been taken.
            if (run.tier(ColosseumMutation.PERMANENT_MOLTEN) == 0) clearMolten(level, run);
            chooseOffers(run);
            run.phase = ColosseumSavedData.Phase.CHOOSING;
            run.nextActionTick = level.getGameTime();
            // Ownership moves to a present player, so the choice menu has someone to open for.
            ensureOwner(run, players);
            broadcastToRun(level, run, Component.literal("Wave " + run.wave + " cleared. Combat is paused until a mutation is chosen."));
            openChoiceMenu(owner(players, run), run);
        }
        data.changed();
        syncAll(level, run);
    }

    /**
     * Every 10 ticks, hurts each player whose feet rest on a position recorded as molten for this
     * run. The test uses the recorded positions, not the block in the world.
     */
    private static void tickMoltenDamage(ServerLevel level, ColosseumSavedData.RunState run, List<ServerPlayer> players) {
        if (level.getGameTime() % 10 != 0 || run.moltenBlocks.isEmpty()) return;
        for (ServerPlayer player : players) {
            BlockPos feet = player.blockPosition().below();
            if (run.moltenBlocks.contains(feet.asLong())) {
                player.hurt(level.damageSources().magic(), MOLTEN_DAMAGE);
            }
        }
    }

    /**
     * Holds the run paused for the owner: horizontal motion is zeroed each tick, falling is still
     * allowed, and heavy slowness is applied. The menu is reopened once per second if it is
     * closed. Other participants are not restricted.
     */
    private static void tickChoice(ServerLevel level, ColosseumSavedData.RunState run, List<ServerPlayer> players) {
        ensureOwner(run, players);
        ServerPlayer owner = owner(players, run);
        if (owner == null) return;
        owner.setDeltaMovement(0, Math.min(0, owner.getDeltaMovement().y), 0);
        owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, 10, false, false, false));
        if (level.getGameTime() % 20 == 0 && !(owner.containerMenu instanceof ColosseumMutationMenu)) {
            openChoiceMenu(owner, run);
        }
    }

    /**
     * Spawns the wave's table entries, then two reinforcements per REINFORCEMENTS tier. Every NPC
     * gets one running index, so each takes the next spawn point. The phase switches to
     * WAVE_ACTIVE and waveSpawned is set in the same tick.
     */
    private static void spawnWave(ServerLevel level, ColosseumSavedData.RunState run, List<ServerPlayer> players) {
        int spawnIndex = 0;
        for (WaveSpawn entry : wave(run.wave)) {
            for (int count = 0; count < entry.count(); count++) {
                spawnNpc(level, run, entry.type(), spawnIndex++);
            }
        }
        // Tier 1 on wave 5 adds 2 NPCs: reinforcementType gives (5+0)%4 = 1, a serpent shaman, and
        // (5+1)%4 = 2, a javelin colossus.
        int extra = run.tier(ColosseumMutation.REINFORCEMENTS) * 2;
        for (int count = 0; count < extra; count++) {
            spawnNpc(level, run, reinforcementType(run.wave, count), spawnIndex++);
        }
        run.phase = ColosseumSavedData.Phase.WAVE_ACTIVE;
        run.waveSpawned = true;
        level.playSound(null, run.origin, SoundEvents.TRIAL_SPAWNER_SPAWN_MOB, SoundSource.HOSTILE, 1.3F,
            run.wave == LAST_WAVE ? 0.55F : 0.9F);
        broadcastToRun(level, run, Component.literal(run.wave == LAST_WAVE
            ? "Final wave: Sol Heredit has entered the Colosseum."
            : "Fortis Colosseum wave " + run.wave + " of 12 has begun."));
        syncAll(level, run);
    }

    /**
     * Creates one NPC, places it facing south, marks it persistent so it does not despawn, tags it
     * with run key and wave, and widens its follow range. On the last wave every NPC,
     * reinforcements included, appears 20 blocks toward positive Z from the origin.
     */
    private static void spawnNpc(ServerLevel level, ColosseumSavedData.RunState run,
                                 java.util.function.Supplier<EntityType<OsrsNpcEntity>> type, int spawnIndex) {
        OsrsNpcEntity npc = type.get().create(level);
        // When create yields null, the NPC is skipped; the caller has still consumed its spawn
        // index.
        if (npc == null) return;
        // The offset of wave*3 makes each wave start at a different point. On wave 2, indices 0, 1
        // and 2 map to entries 6, 7 and 8: (0,36), (34,29) and (-16,-32).
        int[] offset = SPAWN_POINTS[Math.floorMod(spawnIndex + run.wave * 3, SPAWN_POINTS.length)];
        BlockPos position = run.wave == LAST_WAVE ? run.origin.offset(0, 1, 20)
            : run.origin.offset(offset[0], 1, offset[1]);
        npc.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, Direction.SOUTH.toYRot(), 0);
        npc.setYBodyRot(Direction.SOUTH.toYRot());
        npc.setYHeadRot(Direction.SOUTH.toYRot());
        npc.setPersistenceRequired();
        npc.getPersistentData().putString(RUN_KEY_TAG, run.runKey());
        npc.getPersistentData().putInt(WAVE_TAG, run.wave);
        AttributeInstance followRange = npc.getAttribute(Attributes.FOLLOW_RANGE);
        if (followRange != null) followRange.setBaseValue(NPC_AGGRO_RANGE);
        level.addFreshEntity(npc);
    }

    /**
     * Wave NPCs are recognised only by a non-blank run key tag; a missing tag reads as an empty
     * string.
     */
    public static boolean isWaveNpc(OsrsNpcEntity npc) {
        return npc != null && !npc.getPersistentData().getString(RUN_KEY_TAG).isBlank();
    }

    /**
     * Tells whether a target is inside the arena the NPC belongs to. The arena origin is taken as
     * the packed long after the last '|' of the NPC's run key; a key without that suffix, or with
     * a non-numeric one, gives false.
     */
    public static boolean isTargetInsideRun(OsrsNpcEntity npc, net.minecraft.world.entity.LivingEntity target) {
        if (!isWaveNpc(npc) || target == null || target.level() != npc.level()) return false;
        String runKey = npc.getPersistentData().getString(RUN_KEY_TAG);
        int separator = runKey.lastIndexOf('|');
        if (separator < 0 || separator + 1 >= runKey.length()) return false;
        try {
            return contains(BlockPos.of(Long.parseLong(runKey.substring(separator + 1))), target.blockPosition());
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * True while any live NPC with this run key and the current wave tag is within the arena
     * bounds. NPCs of earlier waves or other runs are ignored.
     */
    private static boolean hasActiveWaveNpc(ServerLevel level, ColosseumSavedData.RunState run) {
        for (OsrsNpcEntity npc : level.getEntitiesOfClass(OsrsNpcEntity.class, bounds(run.origin))) {
            if (!npc.isRemoved() && !npc.isDeadOrDying()
                && run.runKey().equals(npc.getPersistentData().getString(RUN_KEY_TAG))
                && run.wave == npc.getPersistentData().getInt(WAVE_TAG)) return true;
        }
        return false;
    }

    /**
     * Each tick, drains food by 0.018 per tier and applies slowness with amplifier tier-1,
     * refreshed for 25 ticks.
     */
    private static void applyExhaustion(ColosseumSavedData.RunState run, List<ServerPlayer> players) {
        int tier = run.tier(ColosseumMutation.EXHAUSTION);
        if (tier <= 0) return;
        for (ServerPlayer player : players) {
            player.causeFoodExhaustion(0.018F * tier);
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, Math.max(0, tier - 1), false, false, true));
        }
    }

    /**
     * Scales each participant's maximum health by 1 - 0.15 per FRAILTY tier, floored at 40%. At
     * tier 2 the clamp leaves 0.7, so the modifier is -0.3 multiplied total and 20 health becomes
     * 14. Tier 5 would give 0.25, which is clamped to 0.4. Current health is then trimmed to the
     * new maximum.
     */
    private static void applyFrailtyCap(ColosseumSavedData.RunState run, List<ServerPlayer> players) {
        int tier = run.tier(ColosseumMutation.FRAILTY);
        double reduction = 1.0 - Mth.clamp(1.0 - tier * 0.15, 0.4, 1.0);
        for (ServerPlayer player : players) {
            AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth == null) continue;
            if (tier <= 0) maxHealth.removeModifier(FRAILTY_HEALTH_ID);
            else maxHealth.addOrUpdateTransientModifier(new AttributeModifier(
                FRAILTY_HEALTH_ID, -reduction, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Undoes the cap for a player outside a running arena; health above the restored maximum is
     * trimmed too.
     */
    private static void removeFrailtyCap(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) maxHealth.removeModifier(FRAILTY_HEALTH_ID);
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * Circles tier*2 orbs around the pillar positions, cycling through PILLARS, spread evenly in
     * angle and rotating at 0.018 radians per tick. Orbs after the fourth get a 1.4 larger orbit:
     * at tier 3, orbs 0 to 3 use radius 4.2 and orbs 4 and 5 use 5.6. Particles are sent every 2
     * ticks. Every 10 ticks, players within sqrt(3.4), about 1.84 blocks, take 2 + tier magic
     * damage. Orbit centres stay fixed when pillars crumble.
     */
    private static void tickPunishingLights(ServerLevel level, ColosseumSavedData.RunState run, List<ServerPlayer> players) {
        int tier = run.tier(ColosseumMutation.PUNISHING_LIGHT);
        if (tier <= 0) return;
        int orbCount = tier * 2;
        for (int orb = 0; orb < orbCount; orb++) {
            int[] pillar = PILLARS[orb % PILLARS.length];
            double angle = level.getGameTime() * 0.018 + orb * (Math.PI * 2.0 / orbCount);
            double radius = 4.2 + (orb / PILLARS.length) * 1.4;
            double x = run.origin.getX() + pillar[0] + 0.5 + Math.cos(angle) * radius;
            double y = run.origin.getY() + 1.4 + Math.sin(angle * 0.5) * 0.35;
            double z = run.origin.getZ() + pillar[1] + 0.5 + Math.sin(angle) * radius;
            if (level.getGameTime() % 2 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, x, y, z, 3, 0.14, 0.14, 0.14, 0.01);
                level.sendParticles(ParticleTypes.WAX_ON, x, y, z, 2, 0.08, 0.08, 0.08, 0.0);
            }
            if (level.getGameTime() % 10 == 0) {
                for (ServerPlayer player : players) {
                    if (player.distanceToSqr(x, y, z) <= 3.4) player.hurt(level.damageSources().magic(), 2.0F + tier);
                }
            }
        }
    }

    /**
     * Every 120 ticks, while a javelin colossus of this run lives, makes tier attempts to turn a
     * floor block within 5 blocks of a random player into magma. It stops at 30 molten blocks, or
     * 72 with PERMANENT_MOLTEN. An attempt that lands more than 47 blocks from the centre, on air,
     * or under a solid block does nothing but still counts.
     */
    private static void tickMoltenJavelins(ServerLevel level, ColosseumSavedData.RunState run, List<ServerPlayer> players) {
        int tier = run.tier(ColosseumMutation.MOLTEN_JAVELINS);
        if (tier <= 0 || level.getGameTime() % 120 != 0) return;
        if (!hasJavelinColossus(level, run)) return;
        int cap = run.tier(ColosseumMutation.PERMANENT_MOLTEN) > 0 ? 72 : 30;
        for (int count = 0; count < tier && run.moltenBlocks.size() < cap; count++) {
            ServerPlayer target = players.get(level.getRandom().nextInt(players.size()));
            int x = target.blockPosition().getX() + level.getRandom().nextInt(11) - 5;
            int z = target.blockPosition().getZ() + level.getRandom().nextInt(11) - 5;
            int dx = x - run.origin.getX();
            int dz = z - run.origin.getZ();
            if (dx * dx + dz * dz > (RADIUS - 15) * (RADIUS - 15)) continue;
            BlockPos floor = new BlockPos(x, run.origin.getY(), z);
            if (!level.getBlockState(floor).isAir() && level.getBlockState(floor.above()).isAir()) {
                // putIfAbsent keeps the first recorded state, so a position picked again while
                // already magma keeps its original prior state.
                MOLTEN_PRIOR.putIfAbsent(run.runKey() + ":" + floor.asLong(), level.getBlockState(floor));
                level.setBlock(floor, Blocks.MAGMA_BLOCK.defaultBlockState(), 3);
                run.moltenBlocks.add(floor.asLong());
                level.sendParticles(ParticleTypes.LAVA, x + 0.5, floor.getY() + 1.0, z + 0.5,
                    10, 0.35, 0.15, 0.35, 0.02);
            }
        }
        ColosseumSavedData.get(level.getServer()).changed();
    }

    private static boolean hasJavelinColossus(ServerLevel level, ColosseumSavedData.RunState run) {
        for (OsrsNpcEntity npc : level.getEntitiesOfClass(OsrsNpcEntity.class, bounds(run.origin))) {
            if (npc.getType() == OsrsGeneratedContent.JAVELIN_COLOSSUS.get()
                && run.runKey().equals(npc.getPersistentData().getString(RUN_KEY_TAG))
                && !npc.isDeadOrDying()) return true;
        }
        return false;
    }

    /**
     * Marks the run COMPLETE with a 200-tick delay before tickRun may reset it, then rewards every
     * current participant. Each gets the quiver item (dropped if the inventory is full), a
     * completion counter in their persistent data, a server-wide message, and effects.
     */
    private static void completeRun(ServerLevel level, ColosseumSavedData.RunState run, List<ServerPlayer> players) {
        run.phase = ColosseumSavedData.Phase.COMPLETE;
        run.nextActionTick = level.getGameTime() + 200;
        for (ServerPlayer player : players) {
            ItemStack reward = new ItemStack(OsrsGeneratedContent.DIZANAS_QUIVER.get());
            if (!player.getInventory().add(reward)) player.drop(reward, false);
            player.getPersistentData().putInt("anotherscapeFortisCompletions",
                player.getPersistentData().getInt("anotherscapeFortisCompletions") + 1);
            player.getServer().getPlayerList().broadcastSystemMessage(
                Component.literal(player.getGameProfile().getName()
                    + " has conquered all 12 waves of the Fortis Colosseum and defeated Sol Heredit!"), false);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0, player.getZ(),
                80, 1.0, 1.2, 1.0, 0.15);
            level.playSound(null, player.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 1.0F, 1.0F);
            player.sendSystemMessage(Component.literal(
                "Dizana's quiver was awarded directly. It cannot be obtained from ordinary Sol spawns or loot chests."));
        }
        syncAll(level, run);
    }

    /**
     * Builds the offer list from mutations below their max tier, with PERMANENT_MOLTEN only after
     * MOLTEN_JAVELINS. The list is shuffled by Fisher-Yates and the first run.choices.length
     * entries are kept. The same origin and wave always give the same order, and unfilled slots
     * stay -1.
     */
    private static void chooseOffers(ColosseumSavedData.RunState run) {
        List<ColosseumMutation> eligible = new ArrayList<>();
        for (ColosseumMutation mutation : ColosseumMutation.values()) {
            if (run.tier(mutation) >= mutation.maxTier()) continue;
            if (mutation == ColosseumMutation.PERMANENT_MOLTEN && run.tier(ColosseumMutation.MOLTEN_JAVELINS) <= 0) continue;
            eligible.add(mutation);
        }
        // The wave is shifted into the high 32 bits and XORed with the packed origin.
        RandomSource random = RandomSource.create(run.origin.asLong() ^ ((long) run.wave << 32));
        for (int index = eligible.size() - 1; index > 0; index--) {
            int swap = random.nextInt(index + 1);
            ColosseumMutation value = eligible.get(index);
            eligible.set(index, eligible.get(swap));
            eligible.set(swap, value);
        }
        Arrays.fill(run.choices, -1);
        for (int index = 0; index < run.choices.length && index < eligible.size(); index++) {
            run.choices[index] = eligible.get(index).id();
        }
    }

    /**
     * Opens the mutation menu for the owner while CHOOSING, sending copies of the offers and the
     * tier each would reach; an empty slot (-1) is shown as tier 1. The buffer holds the origin,
     * then the wave, then one (id, tier) pair per slot, in that order.
     */
    private static void openChoiceMenu(ServerPlayer player, ColosseumSavedData.RunState run) {
        if (player == null || run.phase != ColosseumSavedData.Phase.CHOOSING) return;
        int[] choices = run.choices.clone();
        int[] choiceTiers = new int[choices.length];
        for (int index = 0; index < choices.length; index++) {
            ColosseumMutation mutation = ColosseumMutation.byId(choices[index]).orElse(null);
            choiceTiers[index] = mutation == null ? 1 : run.tier(mutation) + 1;
        }
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new ColosseumMutationMenu(
                    containerId, inventory, run.origin.asLong(), run.wave, choices, choiceTiers),
                Component.literal("Fortis Colosseum Mutations")),
            buffer -> {
                buffer.writeLong(run.origin.asLong());
                buffer.writeVarInt(run.wave);
                for (int index = 0; index < choices.length; index++) {
                    buffer.writeVarInt(choices[index]);
                    buffer.writeVarInt(choiceTiers[index]);
                }
            });
    }

    /**
     * If the recorded owner is absent, ownership passes to the first participant in the list.
     */
    private static void ensureOwner(ColosseumSavedData.RunState run, List<ServerPlayer> players) {
        if (owner(players, run) == null && !players.isEmpty()) run.owner = players.get(0).getUUID();
    }

    /**
     * Returns the owner only if they are among the given participants.
     */
    private static ServerPlayer owner(List<ServerPlayer> players, ColosseumSavedData.RunState run) {
        if (run.owner == null) return null;
        for (ServerPlayer player : players) if (run.owner.equals(player.getUUID())) return player;
        return null;
    }

    /**
     * Returns a run to WAITING. It discards the run's tagged NPCs, restores molten blocks and full
     * pillars, strips frailty and hides the HUD for players still inside, then zeroes every run
     * field. placementReset suppresses the reset message for a fresh placement or a moderator
     * restart.
     */
    private static void resetRun(ServerLevel level, ColosseumSavedData.RunState run, boolean placementReset) {
        for (OsrsNpcEntity npc : level.getEntitiesOfClass(OsrsNpcEntity.class, bounds(run.origin))) {
            if (run.runKey().equals(npc.getPersistentData().getString(RUN_KEY_TAG))) npc.discard();
        }
        clearMolten(level, run);
        applyPillars(level, run.origin, 0);
        for (ServerPlayer player : participants(level, run)) {
            removeFrailtyCap(player);
            PacketDistributor.sendToPlayer(player, new ColosseumHudPayload(false, 0, "", java.util.List.of()));
            HUD_ACTIVE.remove(player.getUUID());
            if (!placementReset) player.sendSystemMessage(Component.literal("The Fortis Colosseum run has reset."));
        }
        run.wave = 0;
        run.phase = ColosseumSavedData.Phase.WAITING;
        run.nextActionTick = 0;
        run.emptyTicks = 0;
        run.waveSpawned = false;
        run.owner = null;
        Arrays.fill(run.mutations, 0);
        Arrays.fill(run.choices, -1);
    }

    /**
     * Restores every recorded molten position that is still magma. It uses the saved prior state
     * unless that is missing or is itself magma, in which case floorFor supplies one. The list is
     * then emptied.
     */
    private static void clearMolten(ServerLevel level, ColosseumSavedData.RunState run) {
        for (long packed : run.moltenBlocks) {
            BlockPos position = BlockPos.of(packed);
            net.minecraft.world.level.block.state.BlockState prior = MOLTEN_PRIOR.remove(run.runKey() + ":" + packed);
            if (level.getBlockState(position).is(Blocks.MAGMA_BLOCK)) {
                level.setBlock(position, prior != null && !prior.is(Blocks.MAGMA_BLOCK)
                    ? prior : floorFor(position, run.origin), 3);
            }
        }
        run.moltenBlocks.clear();
    }

    /**
     * Fallback floor for a restored block: red sandstone within 2 blocks of either axis through
     * the origin, matching the cross paths, and cut sandstone elsewhere.
     */
    private static net.minecraft.world.level.block.state.BlockState floorFor(BlockPos position, BlockPos origin) {
        int dx = Math.abs(position.getX() - origin.getX());
        int dz = Math.abs(position.getZ() - origin.getZ());
        if (dx > 2 && dz > 2) return Blocks.CUT_SANDSTONE.defaultBlockState();
        return Blocks.RED_SANDSTONE.defaultBlockState();
    }

    /// Clears every pillar footprint, then rebuilds the pillars that remain at the given crumbling tier.
    private static void applyPillars(ServerLevel level, BlockPos origin, int tier) {
        // The clear pass covers a 7x7 footprint up to y 13 for all four pillars. That is enough to
        // remove the tallest tier-0 pillar and its lantern at y 13 before a smaller set is
        // rebuilt.
        for (int[] pillar : PILLARS) {
            BlockPos center = origin.offset(pillar[0], 0, pillar[1]);
            for (int x = -3; x <= 3; x++) for (int y = 1; y <= 13; y++) for (int z = -3; z <= 3; z++) {
                level.setBlock(center.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }

        // Tier table. Tier 0 keeps four 7x7 pillars 12 high; tier 1 has four 5x5 pillars 8 high;
        // tier 2 has the first two 5x5 pillars 7 high; tier 3 and above keep only the first
        // pillar, 3x3 and 5 high. Each pillar gets a chiseled shell and top, a smooth core, and a
        // lantern above.
        int count = switch (tier) { case 0, 1 -> 4; case 2 -> 2; default -> 1; };
        int radius = tier == 0 ? 3 : tier <= 2 ? 2 : 1;
        int height = switch (tier) { case 0 -> 12; case 1 -> 8; case 2 -> 7; default -> 5; };
        for (int index = 0; index < count; index++) {
            int[] pillar = PILLARS[index];
            BlockPos center = origin.offset(pillar[0], 0, pillar[1]);
            for (int x = -radius; x <= radius; x++) for (int y = 1; y <= height; y++) for (int z = -radius; z <= radius; z++) {
                boolean edge = Math.abs(x) == radius || Math.abs(z) == radius || y == height;
                level.setBlock(center.offset(x, y, z), edge
                    ? Blocks.CHISELED_SANDSTONE.defaultBlockState()
                    : Blocks.SMOOTH_SANDSTONE.defaultBlockState(), 3);
            }
            level.setBlock(center.offset(0, height + 1, 0), Blocks.SEA_LANTERN.defaultBlockState(), 3);
        }
    }

    /**
     * Placer-based counterpart of applyPillars, used while building, with the same count, radius
     * and height table. Here the whole column is smooth sandstone and only the top layer is
     * chiseled.
     */
    private static void buildPillars(ArenaPlacer placer, int tier) {
        int count = tier >= 3 ? 1 : tier == 2 ? 2 : 4;
        int radius = tier == 0 ? 3 : (tier <= 2 ? 2 : 1);
        int height = tier == 0 ? 12 : (tier == 1 ? 8 : (tier == 2 ? 7 : 5));
        for (int index = 0; index < count; index++) {
            int[] pillar = PILLARS[index];
            placer.fill(pillar[0] - radius, 1, pillar[1] - radius, pillar[0] + radius, height, pillar[1] + radius,
                Blocks.SMOOTH_SANDSTONE.defaultBlockState());
            placer.fill(pillar[0] - radius, height, pillar[1] - radius, pillar[0] + radius, height, pillar[1] + radius,
                Blocks.CHISELED_SANDSTONE.defaultBlockState());
            placer.set(pillar[0], height + 1, pillar[1], Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    /**
     * Fixed spawn table per wave number; a number outside 1 to 12 yields no spawns.
     */
    private static List<WaveSpawn> wave(int wave) {
        return switch (wave) {
            case 1 -> List.of(spawn(OsrsGeneratedContent.COLOSSEUM_JAGUAR_WARRIOR::get, 2));
            case 2 -> List.of(spawn(OsrsGeneratedContent.COLOSSEUM_SERPENT_SHAMAN::get, 2),
                spawn(OsrsGeneratedContent.COLOSSEUM_JAGUAR_WARRIOR::get, 1));
            case 3 -> List.of(spawn(OsrsGeneratedContent.COLOSSEUM_MINOTAUR::get, 1),
                spawn(OsrsGeneratedContent.COLOSSEUM_JAGUAR_WARRIOR::get, 2));
            case 4 -> List.of(spawn(OsrsGeneratedContent.JAVELIN_COLOSSUS::get, 2),
                spawn(OsrsGeneratedContent.COLOSSEUM_SERPENT_SHAMAN::get, 1));
            case 5 -> List.of(spawn(OsrsGeneratedContent.COLOSSEUM_MANTICORE::get, 1),
                spawn(OsrsGeneratedContent.COLOSSEUM_SERPENT_SHAMAN::get, 2),
                spawn(OsrsGeneratedContent.COLOSSEUM_JAGUAR_WARRIOR::get, 1));
            case 6 -> List.of(spawn(OsrsGeneratedContent.SHOCKWAVE_COLOSSUS::get, 1),
                spawn(OsrsGeneratedContent.JAVELIN_COLOSSUS::get, 1),
                spawn(OsrsGeneratedContent.COLOSSEUM_JAGUAR_WARRIOR::get, 2));
            case 7 -> List.of(spawn(OsrsGeneratedContent.COLOSSEUM_MINOTAUR::get, 1),
                spawn(OsrsGeneratedContent.COLOSSEUM_MANTICORE::get, 1),
                spawn(OsrsGeneratedContent.COLOSSEUM_SERPENT_SHAMAN::get, 2));
            case 8 -> List.of(spawn(OsrsGeneratedContent.JAVELIN_COLOSSUS::get, 2),
                spawn(OsrsGeneratedContent.SHOCKWAVE_COLOSSUS::get, 1),
                spawn(OsrsGeneratedContent.COLOSSEUM_JAGUAR_WARRIOR::get, 2));
            case 9 -> List.of(spawn(OsrsGeneratedContent.COLOSSEUM_MANTICORE::get, 2),
                spawn(OsrsGeneratedContent.COLOSSEUM_MINOTAUR::get, 1),
                spawn(OsrsGeneratedContent.COLOSSEUM_SERPENT_SHAMAN::get, 2));
            case 10 -> List.of(spawn(OsrsGeneratedContent.JAVELIN_COLOSSUS::get, 2),
                spawn(OsrsGeneratedContent.SHOCKWAVE_COLOSSUS::get, 2),
                spawn(OsrsGeneratedContent.COLOSSEUM_MANTICORE::get, 1),
                spawn(OsrsGeneratedContent.COLOSSEUM_JAGUAR_WARRIOR::get, 2));
            case 11 -> List.of(spawn(OsrsGeneratedContent.COLOSSEUM_MINOTAUR::get, 1),
                spawn(OsrsGeneratedContent.JAVELIN_COLOSSUS::get, 2),
                spawn(OsrsGeneratedContent.SHOCKWAVE_COLOSSUS::get, 1),
                spawn(OsrsGeneratedContent.COLOSSEUM_MANTICORE::get, 2),
                spawn(OsrsGeneratedContent.COLOSSEUM_SERPENT_SHAMAN::get, 2));
            case 12 -> List.of(spawn(OsrsGeneratedContent.SOL_HEREDIT::get, 1));
            default -> List.of();
        };
    }

    /**
     * Rotates through four NPC types by (wave + index) mod 4.
     */
    private static java.util.function.Supplier<EntityType<OsrsNpcEntity>> reinforcementType(int wave, int index) {
        return switch (Math.floorMod(wave + index, 4)) {
            case 0 -> OsrsGeneratedContent.COLOSSEUM_JAGUAR_WARRIOR::get;
            case 1 -> OsrsGeneratedContent.COLOSSEUM_SERPENT_SHAMAN::get;
            case 2 -> OsrsGeneratedContent.JAVELIN_COLOSSUS::get;
            default -> OsrsGeneratedContent.COLOSSEUM_MANTICORE::get;
        };
    }

    private static WaveSpawn spawn(java.util.function.Supplier<EntityType<OsrsNpcEntity>> type, int count) {
        return new WaveSpawn(type, count);
    }

    /**
     * Live, non-spectator players inside the arena bounds. This list decides who receives
     * messages, HUD updates, hazards and rewards, and whether a run counts as empty.
     */
    private static List<ServerPlayer> participants(ServerLevel level, ColosseumSavedData.RunState run) {
        return level.getEntitiesOfClass(ServerPlayer.class, bounds(run.origin),
            player -> player.isAlive() && !player.isSpectator());
    }

    /**
     * Tests the block's centre, so a block counts as inside exactly when it lies within bounds.
     */
    private static boolean contains(BlockPos origin, BlockPos position) {
        return bounds(origin).contains(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5);
    }

    /**
     * The box spans RADIUS blocks on each side of the origin in X and Z, the +1 taking in the last
     * block, and from 3 blocks below to HEIGHT blocks above in Y.
     */
    private static AABB bounds(BlockPos origin) {
        return new AABB(origin.getX() - RADIUS, origin.getY() - 3, origin.getZ() - RADIUS,
            origin.getX() + RADIUS + 1, origin.getY() + HEIGHT + 1, origin.getZ() + RADIUS + 1);
    }

    private static void broadcastToRun(ServerLevel level, ColosseumSavedData.RunState run, Component message) {
        for (ServerPlayer player : participants(level, run)) player.sendSystemMessage(message);
    }

    private static void syncAll(ServerLevel level, ColosseumSavedData.RunState run) {
        for (ServerPlayer player : participants(level, run)) syncHud(player, run);
    }

    /**
     * Sends the visible HUD with the wave (at least 1), the phase label and one tracker line per
     * held mutation. The player is recorded in HUD_ACTIVE so a hide packet follows when they
     * leave.
     */
    private static void syncHud(ServerPlayer player, ColosseumSavedData.RunState run) {
        List<String> mutations = new ArrayList<>();
        for (ColosseumMutation mutation : ColosseumMutation.values()) {
            int tier = run.tier(mutation);
            if (tier > 0) mutations.add(mutation.trackerLine(tier).getString());
        }
        PacketDistributor.sendToPlayer(player, new ColosseumHudPayload(true,
            Math.max(1, run.wave), phaseName(run.phase), java.util.List.copyOf(mutations)));
        HUD_ACTIVE.add(player.getUUID());
    }

    private static String phaseName(ColosseumSavedData.Phase phase) {
        return switch (phase) {
            case COUNTDOWN -> "Starting";
            case WAVE_ACTIVE -> "Active";
            case CHOOSING -> "Choose mutation";
            case COMPLETE -> "Complete";
            case WAITING -> "Waiting";
        };
    }

    /**
     * One table entry: an NPC type supplier and how many of it to spawn.
     */
    private record WaveSpawn(java.util.function.Supplier<EntityType<OsrsNpcEntity>> type, int count) {
    }
}
