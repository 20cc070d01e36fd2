/*
 * Runs one shooting star per server in the OSRS map dimension. Each server tick can start a fall
 * at a random site every PERIOD ticks, play the arrival (an impact sound at 248 ticks and the
 * landing at 294), and then expire the star LIFETIME ticks after it lands. The star's state lives
 * in a Star held in STARS. Its three entities (a block display, an interaction hitbox and an
 * invisible marker armor stand) are rebuilt by ensureEntities whenever any of them goes missing.
 * The /stars commands and clicks or attacks on the hitbox all lead to mine(), which opens a
 * MiningSession; tickMining pays each session every MINE_INTERVAL ticks and chips the star's
 * layers down to zero.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** A periodic shooting star in the OSRS map dimension that players can AFK mine. */
public final class ShootingStars {
    /**
     * Keyed weakly by server. tick() creates an empty Star lazily, and layer 0 on a Star means no
     * active star.
     */
    static final Map<MinecraftServer, Star> STARS = new WeakHashMap<>();
    /**
     * Keeps the star's chunks loaded. spawn adds it and clear removes it with the same chunk,
     * level 2 and position, which removal must match.
     */
    private static final TicketType<BlockPos> STAR_TICKET = TicketType.create("anotherscape_shooting_star", Vec3i::compareTo);
    /**
     * Each pair is an x,z map coordinate for prepareCoordinate. The index is shared with NAMES, so
     * both arrays must keep the same length and order.
     */
    private static final int[][] SITES = {{3163,3175},{3285,3364},{2972,3241},{3082,3236}};
    private static final String[] NAMES = {"Lumbridge swamp mine", "Varrock east mine", "Rimmington mine", "Draynor clearing"};
    /**
     * Game ticks at 20 per second: 24000 is the 20 minutes between falls that status announces,
     * and 18000 is 15 minutes on the ground.
     */
    private static final long PERIOD = 24_000, LIFETIME = 18_000;
    /**
     * MINE_INTERVAL of 120 ticks is the six seconds between a miner's payouts and between layer
     * chips; LAYER_HEALTH chips remove one layer.
     */
    static final int MINE_INTERVAL = 120, LAYER_HEALTH = 20;
    private ShootingStars() {}

    /**
     * Registers /stars for players only. The bare command reports status, and rewards hands off to
     * AdventureEvents with the "stardust" currency.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("stars").requires(s -> s.isPlayer())
            .executes(c -> status(c.getSource().getPlayerOrException()))
            .then(Commands.literal("join").executes(c -> join(c.getSource().getPlayerOrException())))
            .then(Commands.literal("mine").executes(c -> mine(c.getSource().getPlayerOrException())))
            .then(Commands.literal("stop").executes(c -> stopMining(c.getSource().getPlayerOrException())))
            .then(Commands.literal("rewards").executes(c -> AdventureEvents.rewards(c.getSource().getPlayerOrException(), "stardust"))));
    }

    /**
     * Answers with tell's result. While the star falls, it gives the seconds to landing; once
     * landed, the layer and durability; with no star, the player's stardust balance.
     */
    public static int status(ServerPlayer p) {
        Star s = STARS.get(p.server);
        if (s != null && s.layer > 0 && s.arriving()) {
            // 294 is the fall length that tick also uses. The remaining ticks round up to whole
            // seconds: 21 ticks left gives (21 + 19) / 20 = 2 seconds.
            long remaining = Math.max(0, s.arrivalStartedAt + 294 - ExpansionData.now(p));
            return ExpansionData.tell(p, "A shooting star is falling toward " + NAMES[s.site] + "! /stars join to watch it land. Ready to mine in "
                + ((remaining + 19) / 20) + " seconds; Mining " + ExpansionRules.starLevel(s.layer) + " required.");
        }
        return ExpansionData.tell(p, s == null || s.layer == 0
            ? "No active star. Stars fall every 20 minutes. Stardust: " + ExpansionData.balance(p, "stardust")
            : "Shooting star at " + NAMES[s.site] + ": layer " + s.layer
                + ", " + s.health + " durability, Mining " + ExpansionRules.starLevel(s.layer)
                + " required. /stars join; hold a pickaxe and click the crashed star, or /stars mine to start AFK mining. Earn Mining XP and stardust every six seconds. Move, change tools, or /stars stop to stop.");
    }

    static int join(ServerPlayer p) {
        Star s = STARS.get(p.server);
        if (s == null || s.layer == 0) return status(p);
        // Stops with 0 if the player may not travel or the star's entities cannot be placed.
        if (!AdventureEvents.canTravel(p) || !ensureEntities(s)) return 0;
        BlockPos arrival = null;
        // Searches square rings of radius 3, then 4, then 5, and stops at the first walkable
        // block. For each ring cell it tries height offsets 0, +1, -1, +2 and -2 in that order.
        for (int radius = 3; radius <= 5 && arrival == null; radius++) for (int dx = -radius; dx <= radius && arrival == null; dx++) for (int dz = -radius; dz <= radius && arrival == null; dz++) {
            // Only ring borders are tested. At radius 3 the cell (1, 2) is skipped, since max(1,
            // 2) = 2.
            if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
            for (int dy : new int[] {0, 1, -1, 2, -2}) if (AdventureLocations.walkable(s.level, s.pos.offset(dx, dy, dz))) {
                arrival = s.pos.offset(dx, dy, dz);
                break;
            }
        }
        if (arrival == null) {
            ExpansionData.tell(p, "There is no safe landing beside this star.");
            return 0;
        }
        // While the star falls, the view aims at its current flight offset, lifted 10 blocks for
        // the first 240 ticks. After landing it aims at the star's base with a level pitch.
        Vec3 focus = Vec3.atBottomCenterOf(s.pos);
        if (s.arriving()) {
            long elapsed = ExpansionData.now(p) - s.arrivalStartedAt;
            focus = focus.add(ShootingStarModels.arrivalOffset(elapsed));
            if (elapsed < 240) focus = focus.add(0, 10, 0);
        }
        Vec3 dx = focus.subtract(arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5);
        // Yaw 0 faces +z in Minecraft. A focus straight along +x gives atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx.x, dx.z));
        float pitch = s.arriving() ? (float) -Math.toDegrees(Math.atan2(dx.y, dx.horizontalDistance())) : 0f;
        // Dismounts the player and zeroes motion and fall distance, so no momentum or built-up
        // fall damage carries into the landing spot.
        p.stopRiding();
        p.teleportTo(s.level, arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5, yaw, pitch);
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        return status(p);
    }

    /**
     * Uses the overworld's game time as the single clock for all star timing.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post e) { tick(e.getServer(), e.getServer().overworld().getGameTime()); }

    /**
     * Steps run in this order: finish an arrival, maybe start a new fall, expire the star, then
     * keep its entities and pay miners.
     */
    static void tick(MinecraftServer server, long now) {
        Star s = STARS.computeIfAbsent(server, k -> new Star());
        if (s.layer > 0 && s.arriving()) {
            long elapsed = now - s.arrivalStartedAt;
            // impactPlayed limits the explosion sound to once per fall.
            if (elapsed >= 248 && !s.impactPlayed) {
                s.impactPlayed = true;
                s.level.playSound(null, s.pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.5f, 0.8f);
            }
            // Landing clears arrivalStartedAt, so arriving() turns false and mining opens. Expiry
            // restarts from this tick, giving a full LIFETIME on the ground. The appearance
            // switches to the landed model and the hitbox gains its size.
            if (elapsed >= 294) {
                s.arrivalStartedAt = -1;
                s.expires = now + LIFETIME;
                if (ensureEntities(s)) updateAppearance(s);
                announceLanding(server, s);
            }
        }
        // Only checked on whole-second ticks. A new Star has next = 0, so the first fall comes on
        // the first such tick, with a layer from 4 to 7. spawn advances next before anything can
        // fail, so if the fall cannot start there is no broadcast and the retry waits a full
        // period.
        if (now % 20 == 0 && now >= s.next) {
            if (!startFall(server, s, server.overworld().random.nextInt(SITES.length),
                4 + server.overworld().random.nextInt(4), now)) return;
            server.getPlayerList().broadcastSystemMessage(Component.literal("A shooting star is falling toward " + NAMES[s.site] + "! Mining "
                + ExpansionRules.starLevel(s.layer) + " required when it lands. Use /stars join now to watch the fall!"), false);
        }
        // clear drops the entities, miners and chunk ticket, and layer 0 marks that no star is
        // active.
        if (s.layer > 0 && now >= s.expires) { clear(s); s.layer = 0; }
        if (s.layer > 0) {
            // Once a second, lost entities are respawned. If that fails, mining is skipped for
            // this tick.
            if (now % 20 == 0 && !ensureEntities(s)) return;
            if (!s.arriving()) tickMining(s, now);
        }
    }

    /** Places a star that has already landed at the given site and layer. */
    static boolean land(MinecraftServer server, Star s, int site, int layer, long now) {
        // Not arriving, so the star expires a plain LIFETIME from now.
        return spawn(server, s, site, layer, now, false);
    }

    static boolean startFall(MinecraftServer server, Star s, int site, int layer, long now) {
        // The first expiry includes the 294-tick fall; landing in tick() then resets it.
        return spawn(server, s, site, layer, now, true);
    }

    /**
     * Replaces any current star. clear runs first to release the old ticket and entities before
     * the fields are overwritten.
     */
    private static boolean spawn(MinecraftServer server, Star s, int site, int layer, long now, boolean arriving) {
        clear(s);
        s.site = site;
        s.layer = layer;
        s.health = LAYER_HEALTH;
        // Setting nextLayerChip to now lets the first payout also take the first chip.
        s.nextLayerChip = now;
        s.arrivalStartedAt = arriving ? now : -1;
        s.impactPlayed = false;
        s.expires = now + (arriving ? 294 : 0) + LIFETIME;
        s.next = now + PERIOD;
        s.level = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        // Without the OSRS dimension, layer 0 and false leave no active star.
        if (s.level == null) { s.layer = 0; return false; }
        s.pos = OsrsMapTraversal.prepareCoordinate(s.level, SITES[site][0], SITES[site][1], 0);
        s.level.getChunkSource().addRegionTicket(STAR_TICKET, new ChunkPos(s.pos), 2, s.pos);
        return ensureEntities(s);
    }

    private static void announceLanding(MinecraftServer server, Star s) {
        server.getPlayerList().broadcastSystemMessage(Component.literal("The shooting star has landed at " + NAMES[s.site]
            + "! Mining " + ExpansionRules.starLevel(s.layer) + " required. Use /stars join to mine it."), false);
    }

    private static boolean present(net.minecraft.world.entity.Entity entity, ServerLevel level) {
        // Also requires the level to return this exact instance under its UUID, so a stale object
        // left after an unload or reload counts as missing.
        return entity != null && !entity.isRemoved() && level.getEntity(entity.getUUID()) == entity;
    }

    static boolean ensureEntities(Star s) {
        if (present(s.rock, s.level) && present(s.target, s.level) && present(s.marker, s.level)) return true;
        // Works all or nothing: if any of the three entities is missing, all are discarded and
        // rebuilt.
        clearEntities(s);
        s.level.getChunkAt(s.pos);
        s.rock = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, s.level);
        s.target = new Interaction(EntityType.INTERACTION, s.level);
        s.marker = new ArmorStand(s.level, s.pos.getX() + 0.5, s.pos.getY(), s.pos.getZ() + 0.5);
        s.marker.setInvisible(true);
        // Sets the armor stand's Marker flag by saving, editing and reloading its NBT. A marker
        // stand has no hitbox, so it does not block clicks meant for the interaction entity.
        CompoundTag marker = s.marker.saveWithoutId(new CompoundTag());
        marker.putBoolean("Marker", true);
        s.marker.load(marker);
        s.marker.setCustomNameVisible(true);
        updateAppearance(s);
        for (var entity : new net.minecraft.world.entity.Entity[] {s.rock, s.target, s.marker}) {
            entity.setInvulnerable(true); entity.setNoGravity(true);
            entity.addTag("anotherscape_adventure_ephemeral");
            // If any add fails, the entities added so far are discarded and false is returned, so
            // no partial set stays in the world.
            if (!s.level.addFreshEntity(entity)) { clearEntities(s); return false; }
        }
        return true;
    }

    /**
     * Runs on spawn, on landing and after each lost layer. The block display holds air at an 8 by
     * 8 size and carries a hidden name built by ShootingStarModels.
     */
    private static void updateAppearance(Star s) {
        float height = ShootingStarModels.height(s.layer);
        CompoundTag rock = s.rock.saveWithoutId(new CompoundTag());
        rock.put("block_state", NbtUtils.writeBlockState(Blocks.AIR.defaultBlockState()));
        rock.putFloat("width", 8);
        rock.putFloat("height", 8);
        s.rock.load(rock);
        s.rock.setCustomName(Component.literal(s.arriving()
            ? ShootingStarModels.fallingMarker(s.layer, s.arrivalStartedAt)
            : ShootingStarModels.marker(s.layer)));
        s.rock.setCustomNameVisible(false);
        s.rock.setPos(s.pos.getX() + 0.5, s.pos.getY(), s.pos.getZ() + 0.5);
        CompoundTag target = s.target.saveWithoutId(new CompoundTag());
        // A zero-size hitbox while falling means the star cannot be clicked. Once landed it is 3
        // wide and as tall as the layer's model.
        target.putFloat("width", s.arriving() ? 0f : 3);
        target.putFloat("height", s.arriving() ? 0f : height);
        target.putBoolean("response", true);
        s.target.load(target);
        s.target.refreshDimensions();
        s.target.setPos(s.rock.position());
        // Puts the visible label at the top of the model.
        s.marker.setPos(s.rock.getX(), s.rock.getY() + height, s.rock.getZ());
        if (s.arriving()) s.marker.setCustomName(Component.literal("Incoming Shooting Star • Look up!"));
        else s.marker.setCustomName(Component.literal("Shooting Star • Layer " + s.layer + " • Mining "
            + ExpansionRules.starLevel(s.layer) + " • Click once to AFK mine"));
    }

    /**
     * Checks run in order: play rights, active star, landed, distance and dimension, pickaxe, then
     * Mining level. A player who is already mining gets 1 with no message.
     */
    public static int mine(ServerPlayer p) {
        Star s = STARS.get(p.server);
        if (!AdventureEvents.canPlay(p)) return 0;
        if (s == null || s.layer == 0) return status(p);
        if (s.arriving()) {
            return ExpansionData.tell(p, "The star is still falling. Wait for it to land and settle.");
        }
        // 64 is a squared distance, which is 8 blocks.
        if (!p.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL) || p.distanceToSqr(s.pos.getCenter()) > 64) {
            return ExpansionData.tell(p, "Stand within eight blocks of the shooting star.");
        }
        if (!(p.getMainHandItem().getItem() instanceof PickaxeItem)) {
            return ExpansionData.tell(p, "Hold a pickaxe to mine the star.");
        }
        if (SkillProgress.level(p, "mining") < ExpansionRules.starLevel(s.layer)) {
            return ExpansionData.tell(p, "This layer needs Mining " + ExpansionRules.starLevel(s.layer)
                + ". Other miners can uncover lower layers.");
        }
        long now = ExpansionData.now(p);
        // Fails silently if the star has expired or the player is disconnected or hurt.
        if (now >= s.expires || p.hasDisconnected() || p.hurtTime > 0) return 0;
        if (s.miners.containsKey(p.getUUID())) return 1;
        if (!ensureEntities(s)) return 0;
        // The session records the player's current position. The first payout comes MINE_INTERVAL
        // ticks later.
        s.miners.put(p.getUUID(), new MiningSession(p, now + MINE_INTERVAL));
        p.swing(InteractionHand.MAIN_HAND, true);
        return ExpansionData.tell(p, "You begin mining the star. Mining XP and stardust every six seconds. /stars stop to stop.");
    }

    static int stopMining(ServerPlayer p) {
        Star s = STARS.get(p.server);
        if (s != null) s.miners.remove(p.getUUID());
        return ExpansionData.tell(p, "You stop mining the star.");
    }

    /**
     * Each tick drops any session whose player left, moved more than half a block (0.25 squared),
     * was hurt, changed from a pickaxe or no longer meets the level. It then pays every session
     * that is due.
     */
    private static void tickMining(Star s, long now) {
        boolean mined = false;
        var iterator = s.miners.values().iterator();
        while (iterator.hasNext()) {
            MiningSession session = iterator.next();
            ServerPlayer p = session.player;
            if (p.hasDisconnected() || p.isRemoved() || !AdventureEvents.canPlay(p)
                    || p.serverLevel() != s.level || p.distanceToSqr(s.pos.getCenter()) > 64
                    || p.position().distanceToSqr(session.position) > 0.25
                    || p.hurtTime > 0 || !(p.getMainHandItem().getItem() instanceof PickaxeItem)
                    || SkillProgress.level(p, "mining") < ExpansionRules.starLevel(s.layer)) {
                iterator.remove();
                continue;
            }
            if (now < session.nextMine) continue;
            session.nextMine = now + MINE_INTERVAL;
            reward(p, s);
            mined = true;
        }
        // Chips at most once per MINE_INTERVAL, however many miners there are, and only on a tick
        // where someone was paid. A layer 4 star needs 4 × 20 chips × 120 ticks = 9600 ticks
        // (eight minutes) at the least.
        if (mined && now >= s.nextLayerChip) {
            s.nextLayerChip = now + MINE_INTERVAL;
            if (--s.health <= 0) {
                s.layer--;
                s.health = LAYER_HEALTH;
                // On the last layer, miners are told and clear ends the star. tick then sees layer
                // 0 and waits for next.
                if (s.layer == 0) {
                    for (MiningSession session : s.miners.values())
                        ExpansionData.tell(session.player, "The final layer crumbles. Your stardust is saved for /stars rewards.");
                    clear(s);
                }
                else updateAppearance(s);
            }
        }
    }

    private static void reward(ServerPlayer p, Star s) {
        // Dust and XP grow with the layer. At layer 6 a miner gets 1 + 6/3 = 3 stardust and 30 +
        // 72 = 102 XP.
        int dust = 1 + s.layer / 3;
        long previousXp = SkillProgress.experience(p, "mining");
        if (!p.isCreative()) {
            ExpansionData.credit(p, "stardust", dust);
            SkillProgress.addExperience(p, "mining", 30 + s.layer * 12L);
        }
        // Reads XP before and after the grant, so the message shows what addExperience actually
        // applied.
        long gainedXp = SkillProgress.experience(p, "mining") - previousXp;
        p.swing(InteractionHand.MAIN_HAND, true);
        s.level.playSound(null, s.pos, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS, .8f, 1f);
        p.displayClientMessage(Component.literal(p.isCreative() ? "You chip away at the star."
            : "+" + gainedXp + " Mining XP • +" + dust + " stardust • Total: " + ExpansionData.balance(p, "stardust")), true);
    }

    /**
     * Cancels clicks on the hitbox for both hands, but only the main hand calls mine, so one click
     * does not trigger it twice.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void use(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Star s = STARS.get(p.server);
        if (s == null || e.getTarget() != s.target) return;
        if (e.getHand() == InteractionHand.MAIN_HAND) mine(p);
        e.setCancellationResult(InteractionResult.SUCCESS); e.setCanceled(true);
    }

    /**
     * Same handling for position-specific clicks on the hitbox.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void useAt(PlayerInteractEvent.EntityInteractSpecific e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Star s = STARS.get(p.server);
        if (s == null || e.getTarget() != s.target) return;
        if (e.getHand() == InteractionHand.MAIN_HAND) mine(p);
        e.setCancellationResult(InteractionResult.SUCCESS); e.setCanceled(true);
    }

    /**
     * Attacking the hitbox is cancelled so it takes no damage, and the attack starts mining
     * instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void attack(AttackEntityEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Star s = STARS.get(p.server);
        if (s != null && e.getTarget() == s.target) { e.setCanceled(true); mine(p); }
    }

    /**
     * Removes the server's star and releases its entities and chunk ticket.
     */
    public static void stop(MinecraftServer server) {
        Star s = STARS.remove(server);
        if (s != null) clear(s);
    }

    private static void clear(Star s) {
        s.miners.clear();
        clearEntities(s);
        if (s.level != null && s.pos != null) {
            s.level.getChunkSource().removeRegionTicket(STAR_TICKET, new ChunkPos(s.pos), 2, s.pos);
        }
        s.level = null;
        s.pos = null;
        s.arrivalStartedAt = -1;
    }

    private static void clearEntities(Star s) {
        // Null checks cover entities that were never created or were already cleared.
        for (var entity : new net.minecraft.world.entity.Entity[] {s.rock, s.target, s.marker}) if (entity != null) entity.discard();
        s.rock = null; s.target = null; s.marker = null;
    }
    /**
     * arrivalStartedAt is -1 when the star is not falling. next is the tick of the next scheduled
     * fall. rock, target and marker are the three entities managed by ensureEntities.
     */
    static final class Star {
        final Map<UUID, MiningSession> miners = new HashMap<>();
        int site, layer, health;
        long next, expires, nextLayerChip, arrivalStartedAt = -1;
        boolean impactPlayed;
        BlockPos pos; ServerLevel level;
        Display.BlockDisplay rock; Interaction target; ArmorStand marker;
        boolean arriving() { return arrivalStartedAt >= 0; }
    }

    /**
     * position is fixed when mining starts and is used to detect movement.
     */
    private static final class MiningSession {
        final ServerPlayer player;
        final Vec3 position;
        long nextMine;

        MiningSession(ServerPlayer player, long nextMine) {
            this.player = player;
            this.position = player.position();
            this.nextMine = nextMine;
        }
    }

}
