/*
 * Runs one Pest Control round per server. A join creates a Game that starts 400 ticks later and
 * spawns a squire. The server tick handler then runs every 10 ticks: it drops players who went
 * offline or wandered off, keeps the chunks around round entities loaded, and at the start spawns
 * the knight and four portals sized to the team. After that it sends pest waves from living
 * portals and drives pest behaviour. Event handlers decide who may damage what, record each
 * player's contribution, heal the knight when a portal dies, clear drops and open rewards. The
 * round is won when every portal is dead and lost on timeout or when the knight dies; finish pays
 * out, then stop discards every entity and releases every chunk ticket.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Full Pest Control wave, portal, Void Knight and squire loop. */
public final class PestControlActivity {
    /**
     * Holds at most one round per server; stop removes the entry, and every handler treats a
     * missing entry as no round running.
     */
    static final Map<MinecraftServer, Game> GAMES = new WeakHashMap<>();
    /**
     * Two coordinates per portal that spawn passes to OsrsMapTraversal.prepareNpcSpawn. The index
     * order matches PORTAL_IDS, NAMES, Game.portals and the portal index given to
     * PestControlRules.shielded.
     */
    static final int[][] PORTALS = {{2628, 2591}, {2680, 2588}, {2669, 2570}, {2645, 2569}};
    static final String[] PORTAL_IDS = {
            "pest_portal_west", "pest_portal_east", "pest_portal_south_east", "pest_portal_south_west"
    };
    private static final String[] NAMES = {"West (purple)", "East (blue)", "South-east (yellow)", "South-west (red)"};
    /**
     * Put on every NPC and projectile the round creates; protect, drops and interact use it to
     * recognize round entities.
     */
    private static final String ROUND_TAG = "anotherscape_pest_control";

    private PestControlActivity() {}

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // A bare /pestcontrol prints help; leave and rewards are handled by AdventureEvents, and
        // only player sources may run the command.
        e.getDispatcher().register(Commands.literal("pestcontrol")
                .requires(s -> s.isPlayer())
                .executes(c -> ExpansionData.tell(c.getSource().getPlayerOrException(),
                        "Pest Control: /pestcontrol join (Combat 40). Defend the Void Knight and destroy all four portals as their shields fall. /pestcontrol leave, rewards."))
                .then(Commands.literal("join").executes(c -> join(c.getSource().getPlayerOrException())))
                .then(Commands.literal("leave").executes(c -> AdventureEvents.leave(c.getSource().getPlayerOrException())))
                .then(Commands.literal("rewards").executes(c -> AdventureEvents.rewards(c.getSource().getPlayerOrException(), "commendations"))));
    }

    /**
     * Checks run in order: travel allowed, Combat 40, then no round already past its start tick,
     * so players can still join during the countdown. The return point is read before the
     * teleport, and a failed teleport returns 0 before any Game exists. Example message: a first
     * joiner sees (400 / 20) = 20 seconds, and Math.max keeps the shown number at least 1 when
     * under 20 ticks remain.
     */
    private static int join(ServerPlayer p) {
        if (!AdventureEvents.canTravel(p)) return 0;
        if (SkillProgress.level(p, "combat") < 40) return ExpansionData.tell(p, "Pest Control requires Combat level 40.");
        Game g = GAMES.get(p.server);
        long now = ExpansionData.now(p);
        if (g != null && now >= g.starts) return ExpansionData.tell(p, "A Pest Control round is active. Join after it finishes.");
        CompoundTag origin = AdventureEvents.returnPoint(p);
        if (!OsrsMapTraversal.teleportToCoordinate(p, 2656, 2605, 0, "Pest Control lander")) return 0;
        if (g == null) {
            g = new Game(p.serverLevel(), now + 400);
            GAMES.put(p.server, g);
            g.squire = spawn(g, "pest_squire", 2658, 2605, true, 20);
        }
        // Contribution starts at 0; a player already listed has their total overwritten with 0.
        g.players.put(p.getUUID(), 0);
        g.bar.addPlayer(p);
        AdventureEvents.begin(p, "Pest Control", origin);
        return ExpansionData.tell(p, "Round starts in " + Math.max(1, (g.starts - now) / 20) + " seconds. Defend the knight and break all four portals.");
    }

    /**
     * A player counts only while listed in the round and within 45 of the arena point. Ticking,
     * damage gating, explosions and contribution all depend on this check.
     */
    public static boolean isParticipant(ServerPlayer p) {
        Game g = GAMES.get(p.server);
        return g != null && g.players.containsKey(p.getUUID()) && AdventureEvents.near(p, 2656, 2590, 45);
    }

    /**
     * Removing the last player ends the round; otherwise, once the knight and portals exist, their
     * health is scaled down to the smaller team.
     */
    public static void remove(ServerPlayer p) {
        Game g = GAMES.get(p.server);
        if (g == null) return;
        g.players.remove(p.getUUID());
        g.bar.removePlayer(p);
        if (g.players.isEmpty()) stop(p.server);
        else if (g.initialized) rescale(g);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        Game g = GAMES.get(server);
        if (g == null) return;
        long now = server.overworld().getGameTime();
        if (now % 10 != 0) return;
        for (UUID id : List.copyOf(g.players.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) g.players.remove(id);
            else if (!isParticipant(p)) AdventureEvents.leave(p);
        }
        if (g.players.isEmpty()) {
            stop(server);
            return;
        }
        // rescale only ever lowers the team size, so players who leave make the round easier but
        // never harder.
        if (g.initialized) rescale(g);
        // Re-adds a ticket for each live entity's current chunk, so pests that walk into a new
        // chunk keep it loaded.
        g.entities.forEach(entity -> {
            if (!entity.isRemoved()) keepLoaded(g, entity.blockPosition());
        });
        if (now < g.starts) {
            // Adding 19 before dividing rounds up: 21 ticks left shows as 2s.
            g.bar.setName(Component.literal("Pest Control • starts in " + ((g.starts - now + 19) / 20) + "s"));
            return;
        }
        // Runs once, on the first pass at or after the start tick.
        if (!g.initialized) initialize(g);
        long elapsed = now - g.starts;
        // The loss limit is 7200 ticks; the bar later shows (7200 - elapsed) / 20 seconds, so
        // elapsed 1200 shows 300s.
        if (elapsed >= 7200 || !g.knight.isAlive()) {
            finish(server, g, false);
            return;
        }
        // Records which portals are alive so spawnWave only sends pests from portals that still
        // stand.
        boolean[] living = new boolean[4];
        int alive = 0;
        for (int i = 0; i < 4; i++) {
            OsrsNpcEntity portal = g.portals[i];
            living[i] = portal != null && portal.isAlive();
            if (!living[i]) continue;
            alive++;
            // Shield state depends only on the elapsed time and the portal index; shielded portals
            // hide their HP and emit enchant particles.
            boolean shielded = PestControlRules.shielded(elapsed, i);
            portal.setCustomName(Component.literal(NAMES[i] + " portal • " +
                    (shielded ? "shielded" : (int) Math.ceil(portal.getHealth()) + " HP")));
            if (shielded) g.level.sendParticles(ParticleTypes.ENCHANT, portal.getX(),
                    portal.getY() + 2, portal.getZ(), 10, 1.5, 1.5, 1.5, .1);
        }
        // A null or dead portal counts as destroyed, so the round is won once none of the four is
        // alive.
        if (alive == 0) {
            finish(server, g, true);
            return;
        }
        // Dead pests are pruned before the wave so the pest-limit headroom counts only live ones.
        g.pests.removeIf(m -> !m.isAlive());
        spawnWave(g, now, living);
        // Pest behaviour runs every 20 ticks, over a snapshot of the pest list.
        if (now >= g.nextAi) {
            g.nextAi = now + 20;
            for (OsrsNpcEntity pest : List.copyOf(g.pests)) if (pest.isAlive()) tickPest(g, pest, now);
        }
        int maxKnight = (int) g.knight.getMaxHealth();
        g.knight.setCustomName(Component.literal("Void Knight • " + (int) Math.ceil(g.knight.getHealth()) + "/" + maxKnight));
        g.bar.setName(Component.literal("Void Knight " + (int) Math.ceil(g.knight.getHealth()) + "/" + maxKnight + " • " + alive + " portals • " + ((7200 - elapsed) / 20) + "s"));
        // Clamped at 0 so a knight with negative health never gives the bar a negative fraction.
        g.bar.setProgress(Math.max(0F, g.knight.getHealth()) / maxKnight);
    }

    /**
     * Fires every 160 ticks. The count is the wave size capped by the remaining headroom under the
     * pest limit; a negative headroom skips the loop. Each pest advances spawnSequence, which
     * picks both its portal and its type, and a negative portal ends the wave early.
     */
    static void spawnWave(Game g, long now, boolean[] living) {
        if (now < g.nextWave) return;
        g.nextWave = now + 160;
        int count = Math.min(PestControlRules.waveSize(g.teamSize), PestControlRules.pestLimit(g.teamSize) - g.pests.size());
        for (int n = 0; n < count; n++) {
            int portal = PestControlRules.nextPortal(living, g.spawnSequence);
            if (portal < 0) return;
            spawnPest(g, portal, PestControlRules.pest(g.spawnSequence++));
        }
    }

    /**
     * The team size is fixed from the players present at the start, at least 1. Setting nextWave
     * to starts makes the first wave spawn in the same pass.
     */
    static void initialize(Game g) {
        g.teamSize = Math.max(1, g.players.size());
        g.knight = spawn(g, "pest_void_knight", 2656, 2592, true, PestControlRules.knightHealth(g.teamSize));
        for (int i = 0; i < 4; i++) g.portals[i] = spawn(g, PORTAL_IDS[i], PORTALS[i][0], PORTALS[i][1], true,
                PestControlRules.portalHealth(g.teamSize));
        g.nextWave = g.starts;
        g.initialized = true;
    }

    /**
     * Only shrinks the round. The knight, portals and live pests keep their health fraction under
     * the new maxima, and pest damage is recomputed (base 3 for brawlers, otherwise 2). The newest
     * pests are discarded until the count fits the new limit.
     */
    static void rescale(Game g) {
        int size = Math.max(1, g.players.size());
        if (size >= g.teamSize) return;
        g.teamSize = size;
        scaleHealth(g.knight, PestControlRules.knightHealth(size));
        for (OsrsNpcEntity portal : g.portals) scaleHealth(portal, PestControlRules.portalHealth(size));
        g.pests.removeIf(deadPest -> !deadPest.isAlive());
        for (OsrsNpcEntity pest : g.pests) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(pest.getType()).getPath();
            scaleHealth(pest, PestControlRules.pestHealth(id, size));
            pest.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(
                    PestControlRules.pestDamage(id.equals("pest_brawler") ? 3 : 2, size));
        }
        while (g.pests.size() > PestControlRules.pestLimit(size)) g.pests.remove(g.pests.size() - 1).discard();
    }

    /**
     * Keeps the same health fraction: 60 of 100 becomes 30 under a new maximum of 50. The floor of
     * 1 stops rescaling from killing the NPC, and null or dead NPCs are skipped.
     */
    private static void scaleHealth(OsrsNpcEntity npc, int maximum) {
        if (npc == null || !npc.isAlive()) return;
        float fraction = npc.getHealth() / npc.getMaxHealth();
        npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maximum);
        npc.setHealth(Math.max(1F, fraction * maximum));
    }

    /**
     * Tickets are anchored at the chunk's corner position, so positions in the same chunk give an
     * equal BlockPos and the set stores each chunk once; stop removes each ticket with the same
     * arguments.
     */
    private static void keepLoaded(Game g, BlockPos pos) {
        BlockPos anchor = new ChunkPos(pos).getWorldPosition();
        g.tickets.add(anchor);
        g.level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(anchor), 2, anchor);
    }

    /**
     * Creates an NPC from the anotherscape entity registry and throws if the type is not an
     * OsrsNpcEntity or the spawn is refused. Every vanilla goal and target goal is cleared.
     * Stationary NPCs get no AI, no gravity and a saved anchor position that the anchor handler
     * enforces. Each NPC goes into g.entities so stop can discard it.
     */
    static OsrsNpcEntity spawn(Game g, String id, int x, int y, boolean stationary, int health) {
        Entity created = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id)).create(g.level);
        if (!(created instanceof OsrsNpcEntity npc)) throw new IllegalStateException("Missing Pest Control NPC: " + id);
        BlockPos pos = OsrsMapTraversal.prepareNpcSpawn(g.level, x, y, 0);
        npc.moveTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, 0, 0);
        npc.goalSelector.removeAllGoals(goal -> true);
        npc.targetSelector.removeAllGoals(goal -> true);
        npc.setNoAi(stationary);
        npc.setNoGravity(stationary);
        npc.setPersistenceRequired();
        npc.addTag(ROUND_TAG);
        if (stationary) {
            npc.addTag("anotherscape_pest_control_anchor");
            npc.getPersistentData().putDouble("PestAnchorX", npc.getX());
            npc.getPersistentData().putDouble("PestAnchorY", npc.getY());
            npc.getPersistentData().putDouble("PestAnchorZ", npc.getZ());
        }
        npc.addTag("anotherscape_adventure_ephemeral");
        npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        // Full knockback resistance for stationary NPCs and brawlers; other pests get 0.2.
        npc.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(stationary || id.equals("pest_brawler") ? 1 : 0.2);
        npc.setHealth(health);
        npc.setCustomName(npc.getType().getDescription());
        npc.setCustomNameVisible(true);
        // Splatters, torchers and defilers get no melee goal because tickPest moves them and makes
        // them attack directly.
        if (!stationary) {
            npc.goalSelector.addGoal(0, new FloatGoal(npc));
            if (!id.equals("pest_splatter") && !id.equals("pest_torcher") && !id.equals("pest_defiler"))
                npc.goalSelector.addGoal(1, new MeleeAttackGoal(npc, 1.15, false));
        }
        keepLoaded(g, pos);
        if (!g.level.addFreshEntity(npc)) throw new IllegalStateException("Could not spawn " + id);
        g.entities.add(npc);
        return npc;
    }

    /**
     * Pests appear two blocks off their portal along the second coordinate. The portal index is
     * saved in PestPortal so tickPest can send spinners back to it.
     */
    static void spawnPest(Game g, int portal, String id) {
        int health = PestControlRules.pestHealth(id, g.teamSize);
        OsrsNpcEntity pest = spawn(g, id, PORTALS[portal][0], PORTALS[portal][1] + 2, false, health);
        pest.addTag("anotherscape_pest");
        pest.getPersistentData().putInt("PestPortal", portal);
        pest.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(
                PestControlRules.pestDamage(id.equals("pest_brawler") ? 3 : 2, g.teamSize));
        g.pests.add(pest);
    }

    /**
     * Living, non-spectator, non-creative players in the round are candidates; the closest becomes
     * the target if within 12 blocks (144 squared), otherwise the knight is the target. Spinners
     * ignore targets and heal their own living portal by 2 once within 10 blocks (100 squared).
     */
    private static void tickPest(Game g, OsrsNpcEntity pest, long now) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(pest.getType()).getPath();
        ServerPlayer nearest = g.players.keySet().stream()
                .map(g.level.getServer().getPlayerList()::getPlayer)
                .filter(Objects::nonNull).filter(p -> p.isAlive() && !p.isSpectator() && !p.isCreative())
                .min(Comparator.comparingDouble(pest::distanceToSqr)).orElse(null);
        OsrsNpcEntity portal = g.portals[pest.getPersistentData().getInt("PestPortal")];
        if (id.equals("pest_spinner") && portal != null && portal.isAlive()) {
            pest.setTarget(null);
            if (pest.distanceToSqr(portal) > 100) pest.getNavigation().moveTo(portal, 1);
            else {
                pest.getNavigation().stop();
                portal.heal(2);
                g.level.sendParticles(ParticleTypes.HAPPY_VILLAGER, portal.getX(), portal.getY() + 1,
                        portal.getZ(), 5, 1, 1, 1, 0);
            }
            return;
        }
        LivingEntity target = nearest != null && pest.distanceToSqr(nearest) < 144 ? nearest : g.knight;
        // Shifters more than 10 blocks from their target jump 3 blocks along +x from it when the
        // moved bounding box is free. The 240-tick cooldown is set even when the spot is blocked,
        // and a missing tag reads as 0, so the first jump is immediate.
        if (id.equals("pest_shifter") && pest.distanceToSqr(target) > 100
                && now >= pest.getPersistentData().getLong("PestTeleport")) {
            BlockPos destination = target.blockPosition().offset(3, 0, 0);
            if (g.level.noCollision(pest, pest.getBoundingBox().move(Vec3.atBottomCenterOf(destination).subtract(pest.position())))) {
                pest.teleportTo(destination.getX() + .5, destination.getY(), destination.getZ() + .5);
                g.level.sendParticles(ParticleTypes.PORTAL, pest.getX(), pest.getY() + 1,
                        pest.getZ(), 20, .5, 1, .5, .1);
            }
            pest.getPersistentData().putLong("PestTeleport", now + 240);
        }
        // Splatters explode within 3 blocks (9 squared) and are removed; otherwise they keep
        // walking toward the target.
        if (id.equals("pest_splatter")) {
            if (pest.distanceToSqr(target) < 9) {
                explode(g, pest);
                pest.discard();
            } else pest.getNavigation().moveTo(target, 1.1);
            return;
        }
        // Torchers and defilers stop and fire from within 30 blocks (900 squared) when they have
        // line of sight, every 60 ticks. Torchers fire magic shots shown as a fire charge;
        // defilers fire ranged shots shown as an arrow. Shots carry the round tags and are tracked
        // in g.entities so stop removes them.
        boolean ranged = id.equals("pest_torcher") || id.equals("pest_defiler");
        if (ranged && pest.distanceToSqr(target) < 900 && pest.hasLineOfSight(target)) {
            pest.setTarget(null);
            pest.getNavigation().stop();
            pest.getLookControl().setLookAt(target, 30, 30);
            if (now >= pest.getPersistentData().getLong("PestShot")) {
                RunicEnchantingLogic.CombatStyle style = id.equals("pest_torcher")
                        ? RunicEnchantingLogic.CombatStyle.MAGIC : RunicEnchantingLogic.CombatStyle.RANGED;
                MagicProjectile shot = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), pest,
                        g.level, new ItemStack(style == RunicEnchantingLogic.CombatStyle.MAGIC
                                ? Items.FIRE_CHARGE : Items.ARROW));
                shot.configureImpact(PestControlRules.pestDamage(2, g.teamSize), 0, 0, 0, null, 0, 0)
                        .configureFlight(40, 0)
                        .configureCombatStyle(style);
                shot.addTag(ROUND_TAG);
                shot.addTag("anotherscape_adventure_ephemeral");
                shot.setPos(pest.getX(), pest.getEyeY(), pest.getZ());
                Vec3 aim = target.getBoundingBox().getCenter().subtract(shot.position());
                shot.shoot(aim.x, aim.y, aim.z, 1, 0);
                g.level.addFreshEntity(shot);
                g.entities.add(shot);
                pest.swing(InteractionHand.MAIN_HAND);
                pest.getPersistentData().putLong("PestShot", now + 60);
            }
        } else if (target == g.knight) {
            pest.setTarget(null);
            if (pest.distanceToSqr(g.knight) < 36 && pest.hasLineOfSight(g.knight)) {
                pest.getNavigation().stop();
                pest.swing(InteractionHand.MAIN_HAND);
                g.knight.hurt(g.level.damageSources().mobAttack(pest), PestControlRules.pestDamage(id.equals("pest_ravager") ? 2 : 1, g.teamSize));
            } else pest.getNavigation().moveTo(g.knight, 1.15);
        } else {
            pest.setTarget(target);
            pest.getNavigation().moveTo(target, 1.15);
        }
    }

    /**
     * The PestExploded flag makes each splatter blast only once, even though both tickPest and the
     * death handler call this. Only the knight and participating players inside the box grown by 4
     * take damage.
     */
    private static void explode(Game g, OsrsNpcEntity pest) {
        if (pest.getPersistentData().getBoolean("PestExploded")) return;
        pest.getPersistentData().putBoolean("PestExploded", true);
        g.level.sendParticles(ParticleTypes.EXPLOSION, pest.getX(), pest.getY() + .5,
                pest.getZ(), 3, 1, 1, 1, 0);
        for (LivingEntity target : g.level.getEntitiesOfClass(LivingEntity.class,
                pest.getBoundingBox().inflate(4))) {
            if (target != g.knight && (!(target instanceof ServerPlayer p) || !isParticipant(p))) continue;
            target.hurt(g.level.damageSources().mobAttack(pest), PestControlRules.pestDamage(3, g.teamSize));
        }
    }

    /**
     * Runs at highest priority so cancellations happen before other handlers. Round-tagged
     * attackers may only hurt the knight or participants. Among round entities, the squire is
     * never hurt, nothing is hurt without a Game, and the knight is hurt only by listed pests.
     * Everything else may only be hurt by participating players, and shielded portals cancel the
     * hit with an action-bar message.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protect(LivingIncomingDamageEvent e) {
        if (!(e.getEntity().level() instanceof ServerLevel level)) return;
        Game g = GAMES.get(level.getServer());
        Entity attacker = e.getSource().getEntity();
        if (attacker != null && attacker.getTags().contains(ROUND_TAG)
                && (g == null || (e.getEntity() != g.knight && !(e.getEntity() instanceof ServerPlayer p && isParticipant(p))))) {
            e.setCanceled(true);
            return;
        }
        if (!e.getEntity().getTags().contains(ROUND_TAG)) return;
        if (g == null || e.getEntity() == g.squire) {
            e.setCanceled(true);
            return;
        }
        if (e.getEntity() == g.knight) {
            if (attacker == null || !g.pests.contains(attacker)) e.setCanceled(true);
            return;
        }
        if (!(attacker instanceof ServerPlayer attackingPlayer) || !isParticipant(attackingPlayer)) {
            e.setCanceled(true);
            return;
        }
        for (int i = 0; i < 4; i++) if (e.getEntity() == g.portals[i]
                && PestControlRules.shielded(ExpansionData.now(attackingPlayer) - g.starts, i)) {
            e.setCanceled(true);
            attackingPlayer.displayClientMessage(Component.literal("This portal's shield is still active."), true);
            return;
        }
    }

    @SubscribeEvent
    public static void anchor(net.neoforged.neoforge.event.tick.EntityTickEvent.Pre e) {
        Entity npc = e.getEntity();
        if (npc.level().isClientSide || !npc.getTags().contains("anotherscape_pest_control_anchor")) return;
        npc.setDeltaMovement(Vec3.ZERO);
        var data = npc.getPersistentData();
        npc.setPos(data.getDouble("PestAnchorX"), data.getDouble("PestAnchorY"), data.getDouble("PestAnchorZ"));
    }

    @SubscribeEvent
    public static void contribution(LivingDamageEvent.Post e) {
        if (!(e.getSource().getEntity() instanceof ServerPlayer p) || e.getNewDamage() <= 0) return;
        Game g = GAMES.get(p.server);
        if (g == null || !isParticipant(p)) return;
        if (g.pests.contains(e.getEntity()) || java.util.Arrays.asList(g.portals).contains(e.getEntity()))
            g.players.merge(p.getUUID(), Math.min(30, (int) Math.ceil(e.getNewDamage())), Integer::sum);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (!(e.getEntity().level() instanceof ServerLevel level)) return;
        Game g = GAMES.get(level.getServer());
        if (g == null) return;
        // Each destroyed portal heals the knight by 30.
        if (java.util.Arrays.asList(g.portals).contains(e.getEntity())) g.knight.heal(30);
        // A splatter killed by damage still explodes; the PestExploded flag stops a second blast
        // if it already went off.
        if (g.pests.contains(e.getEntity())
                && BuiltInRegistries.ENTITY_TYPE.getKey(e.getEntity().getType()).getPath().equals("pest_splatter"))
            explode(g, (OsrsNpcEntity) e.getEntity());
    }

    /**
     * Lowest priority so drops added by other handlers are cleared as well.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent e) {
        if (e.getEntity().getTags().contains(ROUND_TAG)) e.getDrops().clear();
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !e.getTarget().getTags().contains(ROUND_TAG)) return;
        Game g = GAMES.get(p.server);
        if (g == null || (e.getTarget() != g.knight && e.getTarget() != g.squire)) return;
        AdventureEvents.rewards(p, "commendations");
        e.setCancellationResult(InteractionResult.SUCCESS);
        e.setCanceled(true);
    }

    /**
     * Only a win with at least 30 contribution outside creative pays. Points are 5 plus
     * contribution / 100 capped at 5: 250 gives 7 and 700 or more gives 10. Each online player is
     * sent out through AdventureEvents.leave before the round stops.
     */
    private static void finish(MinecraftServer server, Game g, boolean win) {
        for (UUID id : List.copyOf(g.players.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) continue;
            int contribution = g.players.getOrDefault(id, 0);
            if (win && contribution >= 30 && !p.isCreative()) {
                int points = 5 + Math.min(5, contribution / 100);
                ExpansionData.credit(p, "commendations", points);
                ExpansionData.tell(p, "Pest Control won! " + points + " commendations. Spend them with /pestcontrol rewards.");
            } else ExpansionData.tell(p, win ? "Round won, but at least 30 contribution is required for rewards."
                    : "The Pest Control round ended without victory.");
            AdventureEvents.leave(p);
        }
        stop(server);
    }

    /**
     * The entry is removed first, so a second call returns early. Every tracked entity is then
     * discarded and each chunk ticket is released with the arguments used to add it.
     */
    public static void stop(MinecraftServer server) {
        Game g = GAMES.remove(server);
        if (g == null) return;
        g.bar.removeAllPlayers();
        g.entities.forEach(Entity::discard);
        for (BlockPos pos : g.tickets) g.level.getChunkSource().removeRegionTicket(TicketType.PORTAL, new ChunkPos(pos), 2, pos);
    }

    /**
     * Mutable state of one round, shared by the tick loop and every event handler.
     */
    static final class Game {
        final ServerLevel level;
        /**
         * Game tick at which the countdown ends and the knight and portals spawn.
         */
        final long starts;
        /**
         * Tick thresholds; the next wave or pest-AI pass runs once the game time reaches them.
         */
        long nextWave;
        long nextAi;
        /**
         * Advances once per spawned pest and is passed to PestControlRules to choose both portal
         * and pest type.
         */
        int spawnSequence;
        /**
         * Set when the round starts; afterward only rescale changes it, and only downward.
         */
        int teamSize = 1;
        boolean initialized;
        /**
         * Player UUID to accumulated contribution, kept in join order.
         */
        final Map<UUID, Integer> players = new LinkedHashMap<>();
        final OsrsNpcEntity[] portals = new OsrsNpcEntity[4];
        OsrsNpcEntity knight, squire;
        final List<OsrsNpcEntity> pests = new ArrayList<>();
        /**
         * Every NPC and projectile created for the round, dead or alive, so stop can discard them
         * all.
         */
        final List<Entity> entities = new ArrayList<>();
        final Set<BlockPos> tickets = new HashSet<>();
        final ServerBossEvent bar = new ServerBossEvent(Component.literal("Pest Control"),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

        Game(ServerLevel level, long starts) {
            this.level = level;
            this.starts = starts;
        }
    }
}
