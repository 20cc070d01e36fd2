/*
 * Handles treasure-trail rewards, a relic excavation and donation loop, and a timed boss fight
 * against a disguised Husk. Per-tier reward lists feed random picks for clue openings and Mimic
 * wins, and also define which held items can be exchanged for clue tokens. Museum progress lives
 * in the player's ExpansionData tag: a dig cooldown, cleaned relics, and a bitmask of distinct
 * relics donated. Each Mimic game is kept per server and per player in MIMICS. startMimic creates
 * it, tickMimic drives it each call, the damage, death and drop listeners react to its tagged
 * entities, and abandonMimic or stop tears it down.
 */
package com.alsavia.anotherscape.expansion;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.alsavia.anotherscape.item.ClueTier;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.loot.OsrsNpcDrops;
import com.alsavia.anotherscape.pet.SkillingPetRewards;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/** Clue rewards, the Mimic encounter and Varrock Museum progression. */
public final class TreasureExpansion {
    /**
     * Reward pools per clue tier. unique() picks uniformly by list position, so an id listed twice
     * in a pool would be weighted double. Some ids appear in several tiers, such as mole_slippers
     * in BEGINNER and EASY. exchange() accepts any id from any pool.
     */
    public static final List<String> BEGINNER = List.of("mole_slippers", "jester_hat", "miniature_castle");
    public static final List<String> EASY = List.of("shoulder_parrot", "explorers_hat", "ornamental_globe", "mole_slippers");
    public static final List<String> MEDIUM = List.of("wizard_boots", "holy_sandals", "saradomin_vestment_top", "guthix_vestment_top", "zamorak_vestment_top");
    public static final List<String> HARD = List.of("saradomin_vestment_legs", "guthix_vestment_legs", "zamorak_vestment_legs", "dragon_sword_ornament_kit", "rune_scimitar_ornament_kit", "gilded_scimitar");
    public static final List<String> ELITE = List.of("starlight_pickaxe_kit", "dragon_sword_ornament_kit", "gilded_scimitar");
    public static final List<String> MASTER = List.of("treasure_display", "starlight_pickaxe_kit", "dragon_sword_ornament_kit");
    /**
     * Pairs of map coordinates, index-aligned with DIG_NAMES. Players see index i as site number i
     * + 1 in /museum sites and /museum site.
     */
    private static final int[][] DIGS = {{3354, 3403}, {3198, 3163}, {2978, 3298}};
    private static final String[] DIG_NAMES = {"Varrock Digsite", "Lumbridge swamp ruins", "Rimmington excavation"};
    /**
     * Keyed weakly by server, so an entry does not by itself keep a server object reachable;
     * stop() removes it explicitly. The inner map goes from player UUID to that player's game.
     * startMimic refuses while it is non-empty, so a server runs at most one game at a time.
     */
    private static final Map<MinecraftServer, Map<UUID, Mimic>> MIMICS = new WeakHashMap<>();
    private TreasureExpansion() {}

    /**
     * The switch expression has no default, so the compiler requires every ClueTier constant to be
     * covered here.
     */
    public static List<String> pool(ClueTier tier) {
        return switch (tier) {
            case BEGINNER -> BEGINNER;
            case EASY -> EASY;
            case MEDIUM -> MEDIUM;
            case HARD -> HARD;
            case ELITE -> ELITE;
            case MASTER -> MASTER;
        };
    }

    /**
     * Uniform pick over the tier's list, e.g. MASTER has 3 entries, so each is returned with
     * chance 1/3.
     */
    public static ItemStack unique(ServerPlayer p, ClueTier tier) {
        List<String> pool = pool(tier);
        return ExpansionData.stack(pool.get(p.getRandom().nextInt(pool.size())), 1);
    }

    /**
     * Describes mimicDeath's payout for display. MASTER.size() (3) matches the 1-in-3 unique pick,
     * and 200 matches the 1/100 prestige roll split by a coin flip between two items. Each 3rd age
     * item is therefore 1/200.
     */
    public static List<OsrsNpcDrops.DisplayDrop> mimicDisplayDrops() {
        List<OsrsNpcDrops.DisplayDrop> rewards = new ArrayList<>();
        for (String id : pool(ClueTier.MASTER)) {
            rewards.add(new OsrsNpcDrops.DisplayDrop(ExpansionData.stack(id, 1), 1, 1,
                    MASTER.size(), "mimic_unique",
                    "One uniformly selected Master unique per completion."));
        }
        rewards.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(Items.DIAMOND), 5, 5, 1, "mimic_supplies",
                "Per completion; also awards 3 clue tokens for the reward shop."));
        for (String id : List.of("3rd_age_longsword", "3rd_age_bow")) {
            rewards.add(new OsrsNpcDrops.DisplayDrop(ExpansionData.stack(id, 1), 1,
                    1, 200, "mimic_prestige_unique",
                    "Independent bonus: 1/100 prestige roll, split equally between two items."));
        }
        return List.copyOf(rewards);
    }

    /**
     * Extra rolls on opening a casket, for the MASTER tier outside creative only: a 1/20 Mimic
     * casket and a 1/1000 bloodhound. The returned list names what was given.
     */
    public static List<ItemStack> opened(ServerPlayer p, ClueTier tier) {
        List<ItemStack> rewards = new ArrayList<>();
        if (tier == ClueTier.MASTER && !p.isCreative()) {
            if (p.getRandom().nextInt(20) == 0) {
                ItemStack reward = ExpansionData.stack("mimic_casket", 1);
                // A copy is recorded before the original stack goes to give, so the returned list
                // is unaffected by whatever give does with it.
                rewards.add(reward.copy());
                ExpansionData.give(p, reward);
            }
            // The && short-circuits, so awardPet runs only on the winning 1/1000 roll. The pet is
            // listed only when awardPet reports success.
            if (p.getRandom().nextInt(1000) == 0 && SkillingPetRewards.awardPet(p, "bloodhound",
                    Component.literal("a Master clue casket"))) {
                rewards.add(ExpansionData.stack("bloodhound", 1));
            }
        }
        return List.copyOf(rewards);
    }

    public static void recordClue(ServerPlayer p, ItemStack stack) {
        CompoundTag d = ExpansionData.of(p).getCompound("ClueCollection");
        String id = ExpansionData.id(stack);
        // Counts add up by stack size, e.g. an id already at 2 plus a stack of 3 stores 5. A
        // missing id reads as 0.
        d.putInt(id, d.getInt(id) + stack.getCount());
        ExpansionData.of(p).put("ClueCollection", d);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("cluerewards").requires(CommandSourceStack::isPlayer)
                .executes(c -> ExpansionData.tell(c.getSource().getPlayerOrException(),
                        "Clue rewards: /cluerewards exchange while holding an unwanted unique. Each exchanged unique gives one clue token. /cluerewards collection, /cluerewards shop."))
                .then(Commands.literal("exchange").executes(c -> exchange(c.getSource().getPlayerOrException())))
                .then(Commands.literal("shop").executes(c -> AdventureEvents.rewards(c.getSource().getPlayerOrException(), "clue_tokens")))
                .then(Commands.literal("collection").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    CompoundTag d = ExpansionData.of(p).getCompound("ClueCollection");
                    // Keys print in alphabetical order. An empty collection prints nothing but
                    // still returns 1.
                    d.getAllKeys().stream().sorted().forEach(k -> ExpansionData.tell(p,
                            k + ": " + d.getInt(k)));
                    return 1;
                })));
        e.getDispatcher().register(Commands.literal("museum").requires(CommandSourceStack::isPlayer)
                .executes(c -> ExpansionData.tell(c.getSource().getPlayerOrException(),
                        "Museum: /museum sites, /museum site <1–3>, /museum dig with a shovel. Clean relics with an archaeologist's brush; craft your first brush from a feather, copper ingot and stick. /museum travel then /museum donate. Four distinct relics complete a collection. /museum rewards."))
                .then(Commands.literal("sites").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Prints the 1-based site number with its two stored coordinates.
                    for (int i = 0; i < 3; i++) ExpansionData.tell(p, (i + 1) + ": " + DIG_NAMES[i]
                            + " (" + DIGS[i][0] + ", " + DIGS[i][1] + ")");
                    return 1;
                }))
                .then(Commands.literal("site").then(Commands.argument("number", IntegerArgumentType.integer(1, 3))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // Brigadier limits the argument to 1–3, so the 0-based index always
                            // falls within DIGS.
                            int i = IntegerArgumentType.getInteger(c, "number") - 1;
                            // Returns 1 or 0 depending on whether travel reports success.
                            return AdventureEvents.travel(p, DIGS[i][0], DIGS[i][1], 0, DIG_NAMES[i]) ? 1 : 0;
                        })))
                .then(Commands.literal("travel").executes(c -> AdventureEvents.travel(c.getSource().getPlayerOrException(), 3256, 3447, 0, "Varrock Museum") ? 1 : 0))
                .then(Commands.literal("dig").executes(c -> dig(c.getSource().getPlayerOrException())))
                .then(Commands.literal("donate").executes(c -> donate(c.getSource().getPlayerOrException())))
                .then(Commands.literal("rewards").executes(c -> AdventureEvents.rewards(c.getSource().getPlayerOrException(), "relics"))));
    }

    private static int exchange(ServerPlayer p) {
        // Creative players get no tokens and no message, so held creative items cannot be turned
        // into currency.
        if (!AdventureEvents.canPlay(p) || p.isCreative()) return 0;
        ItemStack held = p.getMainHandItem();
        String id = ExpansionData.id(held);
        // Besides every tier pool, the check accepts ranger_boots and two id patterns. One matches
        // trimmed armour such as "rune_platebody_g" or "mithril_kiteshield_t". The other matches
        // "rune_helm_h3"-style ids with h1 to h5.
        boolean allowed = Arrays.stream(ClueTier.values())
                .flatMap(t -> pool(t).stream()).anyMatch(id::equals)
                || id.equals("ranger_boots")
                || id.matches("(bronze|iron|steel|black|mithril|adamant|rune)_(full_helm|platebody|platelegs|kiteshield)_[gt]")
                || id.matches("rune_(helm|platebody|shield)_h[1-5]");
        if (!allowed) return ExpansionData.tell(p, "Hold a clue unique to exchange. Ordinary supplies and weapons are not accepted.");
        // Only one item leaves the held stack, and one token is credited, whatever the stack size.
        held.shrink(1);
        ExpansionData.credit(p, "clue_tokens", 1);
        return ExpansionData.tell(p, "Exchanged one unique for a clue token. Balance: " + ExpansionData.balance(p, "clue_tokens") + ".");
    }

    private static int dig(ServerPlayer p) {
        if (!AdventureEvents.canPlay(p)) return 0;
        if (!(p.getMainHandItem().getItem() instanceof ShovelItem)) return ExpansionData.tell(p,
                "Hold a shovel to excavate relics.");
        int site = -1;
        // No break, so if the radii of two sites overlapped, the later index would win.
        for (int i = 0; i < DIGS.length; i++) if (AdventureEvents.near(p, DIGS[i][0], DIGS[i][1], 6)) site = i;
        if (site < 0) return ExpansionData.tell(p, "Stand at a museum excavation site. Use /museum sites.");
        CompoundTag d = ExpansionData.of(p);
        long now = ExpansionData.now(p);
        // NextDig reads 0 when unset, so the first dig is always allowed. The wait is shown in
        // whole seconds at 20 ticks each and floored at 1, e.g. 150 ticks left shows "7 seconds"
        // and 10 ticks shows "1".
        if (now < d.getLong("NextDig")) return ExpansionData.tell(p, "Your next excavation is ready in "
                + Math.max(1, (d.getLong("NextDig") - now) / 20) + " seconds.");
        // The 200-tick (10 s) cooldown applies in creative too, although only non-creative digs
        // yield a relic and XP.
        d.putLong("NextDig", now + 200);
        if (!p.isCreative()) {
            ExpansionData.give(p, "uncleaned_relic", 1);
            SkillProgress.addExperience(p, "archaeology", 40);
        }
        p.serverLevel().sendParticles(ParticleTypes.POOF, p.getX(), p.getY(), p.getZ(), 8, .5, .1, .5, .02);
        return 1;
    }

    /**
     * Called from outside this class and reports whether a relic was consumed. It returns false
     * only when the offhand holds no uncleaned relic.
     */
    public static boolean clean(ServerPlayer p) {
        ItemStack relic = p.getOffhandItem();
        if (!ExpansionData.is(relic, "uncleaned_relic")) {
            ExpansionData.tell(p, "Hold an uncleaned relic in your offhand.");
            return false;
        }
        relic.shrink(1);
        // Uniform pick among the first four entries of RELICS. These four indices are the ones
        // donate() tracks as bits 0–3.
        String result = ExpansionRules.RELICS.get(p.getRandom().nextInt(4));
        List<ItemStack> rewards = new ArrayList<>();
        // Creative players still receive the cleaned relic. Only the XP and the clue roll below
        // are skipped for them.
        giveReward(p, rewards, ExpansionData.stack(result, 1));
        if (!p.isCreative()) SkillProgress.addExperience(p, "archaeology", 75);
        // A 1/20 chance of a medium clue. It is recorded in the varrock_museum collection log
        // together with the relic.
        if (!p.isCreative() && p.getRandom().nextInt(20) == 0) {
            giveReward(p, rewards, ExpansionData.stack("clue_scroll_medium", 1));
        }
        recordActivityRewards(p, "varrock_museum", rewards);
        return true;
    }

    private static int donate(ServerPlayer p) {
        if (!AdventureEvents.canPlay(p) || p.isCreative()) return 0;
        if (!AdventureEvents.near(p, 3256, 3447, 12)) return ExpansionData.tell(p, "Donate at Varrock Museum. /museum travel.");
        ItemStack relic = p.getMainHandItem();
        // indexOf gives -1 for items that are not relics, and that rejects them.
        int index = ExpansionRules.RELICS.indexOf(ExpansionData.id(relic));
        if (index < 0) return ExpansionData.tell(p, "Hold a cleaned relic to donate it.");
        // Points and XP are paid for every donation, including a relic already counted in the
        // current set.
        relic.shrink(1);
        ExpansionData.credit(p, "relics", 1);
        SkillProgress.addExperience(p, "archaeology", 100);
        CompoundTag d = ExpansionData.of(p);
        // One bit per distinct relic donated toward the current collection.
        int mask = d.getInt("MuseumSet") | (1 << index);
        d.putInt("MuseumSet", mask);
        if (mask == 0b1111) {
            // The mask resets so the next collection starts empty. MuseumSets keeps the lifetime
            // count.
            d.putInt("MuseumSet", 0);
            int sets = d.getInt("MuseumSets") + 1;
            d.putInt("MuseumSets", sets);
            ExpansionData.credit(p, "relics", 5);
            List<ItemStack> rewards = new ArrayList<>();
            giveReward(p, rewards, ExpansionData.stack("crystal_shard", 10));
            SkillProgress.addExperience(p, "archaeology", 1000);
            // The ornamental globe comes only with the first completed collection.
            if (sets == 1) giveReward(p, rewards, ExpansionData.stack("ornamental_globe", 1));
            recordActivityRewards(p, "varrock_museum", rewards);
            return ExpansionData.tell(p, "Museum collection complete! +5 relic points, 10 crystal shards and 1,000 Archaeology XP.");
        }
        return ExpansionData.tell(p, "Relic donated. Collection: " + Integer.bitCount(mask)
                + "/4. Relic points: " + ExpansionData.balance(p, "relics") + ".");
    }

    /**
     * Each key pays its 500 XP once per player, since the flag stays set after the first call.
     * Creative and spectator players are skipped without setting the flag. The message turns
     * underscores into spaces, e.g. "excavation_2" becomes "excavation 2".
     */
    public static void recordDiscovery(ServerPlayer p, String key, String skill) {
        if (p.isCreative() || p.isSpectator()) return;
        CompoundTag d = ExpansionData.of(p).getCompound("Discoveries");
        if (d.getBoolean(key)) return;
        d.putBoolean(key, true);
        ExpansionData.of(p).put("Discoveries", d);
        SkillProgress.addExperience(p, skill, 500);
        ExpansionData.tell(p, "New discovery: " + key.replace('_', ' ') + "! +500 " + skill + " XP.");
    }

    public static void discover(ServerPlayer p) {
        // Nothing is discovered until the Tutorial Island quest is complete.
        if (!QuestData.isCompleted(p, QuestType.TUTORIAL_ISLAND)) return;
        for (int i = 0; i < DIGS.length; i++) if (AdventureEvents.near(p, DIGS[i][0], DIGS[i][1], 6))
            recordDiscovery(p, "excavation_" + (i + 1), "archaeology");
        // The chamber number is the stored Floor plus one, e.g. Floor 0 gives key
        // "sepulchre_hidden_chamber_1".
        if (SepulchreActivity.isParticipant(p))
            recordDiscovery(p, "sepulchre_hidden_chamber_"
                    + (ExpansionData.of(p).getCompound("Sepulchre").getInt("Floor") + 1), "agility");
    }

    /**
     * Every check that can fail (travel allowed, chamber free, level loaded, both floor positions
     * found, Husk created) runs before the teleport, so a refusal leaves the player where they
     * were.
     */
    public static boolean startMimic(ServerPlayer p) {
        if (!AdventureEvents.canTravel(p)) return false;
        Map<UUID, Mimic> games = MIMICS.computeIfAbsent(p.server, k -> new HashMap<>());
        if (!games.isEmpty()) {
            ExpansionData.tell(p, "The Mimic chamber is occupied. Your casket was kept.");
            return false;
        }
        ServerLevel level = p.server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) return false;
        Optional<BlockPos> arrival = AdventureLocations.modelFloor(level, 2716, 4314, 0);
        Optional<BlockPos> bossArrival = AdventureLocations.modelFloor(level, 2718, 4318, 0);
        if (arrival.isEmpty() || bossArrival.isEmpty()) {
            ExpansionData.tell(p, "The Mimic chamber is unavailable. Your casket was kept.");
            return false;
        }
        Husk boss = EntityType.HUSK.create(level);
        if (boss == null) return false;
        // Taken before teleportTo, so it is computed from the player's state before entering the
        // chamber.
        CompoundTag origin = AdventureEvents.returnPoint(p);
        BlockPos entry = arrival.get();
        p.teleportTo(level, entry.getX() + .5, entry.getY(), entry.getZ() + .5, 0, 0);
        BlockPos spawn = bossArrival.get();
        boss.moveTo(spawn.getX() + .5, spawn.getY(), spawn.getZ() + .5, 0, 0);
        // The Husk is hidden and scaled up with a chest on its head. A drop chance of 0 keeps the
        // chest from dropping.
        boss.setInvisible(true);
        boss.getAttribute(Attributes.SCALE).setBaseValue(2.2);
        boss.setCustomName(Component.literal("The Mimic"));
        boss.setCustomNameVisible(true);
        boss.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHEST));
        boss.setDropChance(EquipmentSlot.HEAD, 0);
        // Max health is raised before setHealth, because setHealth clamps to the current maximum
        // and would otherwise cap at the Husk's default.
        boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(180);
        boss.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(8);
        boss.setHealth(180);
        boss.setPersistenceRequired();
        // These tags are what protectMimic, mimicDeath and drops use to recognise the boss.
        boss.addTag("anotherscape_mimic");
        boss.addTag("anotherscape_adventure_ephemeral");
        boss.setTarget(p);
        p.serverLevel().addFreshEntity(boss);
        // 3600 ticks is the three minutes announced below, at 20 ticks per second.
        Mimic m = new Mimic(p.serverLevel(), boss, ExpansionData.now(p) + 3600);
        m.bar.addPlayer(p);
        games.put(p.getUUID(), m);
        AdventureEvents.begin(p, "Mimic", origin);
        ExpansionData.tell(p, "Defeat the Mimic within three minutes. Watch for candy bursts and its summoned guards!");
        return true;
    }

    /**
     * Map.of() as the default avoids a null inner map when this server has never had a game.
     * Returns null when the player has none.
     */
    private static Mimic mimic(ServerPlayer p) { return MIMICS.getOrDefault(p.server, Map.of()).get(p.getUUID()); }

    /**
     * All three must hold: a registered game, standing within 20 of the arrival point, and "Mimic"
     * as the active adventure.
     */
    public static boolean isMimicParticipant(ServerPlayer p) {
        return mimic(p) != null && AdventureEvents.near(p, 2716, 4314, 20)
                && ExpansionData.of(p).getString("Active").equals("Mimic");
    }

    /**
     * Ends the attempt as soon as the player leaves the area, loses the active flag, or passes the
     * deadline. Once the boss is dead it does nothing further, since mimicDeath handles the
     * payout.
     */
    public static void tickMimic(ServerPlayer p) {
        Mimic m = mimic(p);
        if (m == null) return;
        if (!isMimicParticipant(p) || ExpansionData.now(p) > m.deadline) {
            ExpansionData.tell(p, "The Mimic attempt ended.");
            AdventureEvents.leave(p);
            return;
        }
        if (!m.boss.isAlive()) return;
        m.boss.setTarget(p);
        // The bar shows the health fraction. Its title counts down whole seconds left, floored at
        // 0.
        m.bar.setProgress(m.boss.getHealth() / m.boss.getMaxHealth());
        m.bar.setName(Component.literal("The Mimic • "
                + Math.max(0, (m.deadline - ExpansionData.now(p)) / 20) + "s"));
        // Guards spawn once, when the boss drops below half of its 180 health. The flag keeps
        // later ticks from spawning more.
        if (m.boss.getHealth() < 90 && !m.guards) {
            m.guards = true;
            for (int i = 0; i < 2; i++) {
                Skeleton guard = EntityType.SKELETON.create(m.level);
                // A failed create skips that guard, so fewer than two may appear.
                if (guard == null) continue;
                guard.moveTo(m.boss.getX() + i * 2, m.boss.getY(), m.boss.getZ() + 2, 0, 0);
                guard.setTarget(p);
                guard.setCustomName(Component.literal("Mimic guard"));
                guard.addTag("anotherscape_mimic_guard");
                guard.addTag("anotherscape_adventure_ephemeral");
                m.level.addFreshEntity(guard);
                m.minions.add(guard);
            }
        }
        long now = ExpansionData.now(p);
        // A pending burst fires 40 ticks after it is marked. It deals 6 magic damage if the player
        // is within 3 blocks of the marked block's centre (squared distance under 9).
        if (m.burst != null && now >= m.burstAt) {
            if (p.distanceToSqr(m.burst.getCenter()) < 9) p.hurt(p.damageSources().magic(), 6);
            m.burst = null;
            // The hit can end participation, so that is checked again before another burst is
            // scheduled.
            if (!isMimicParticipant(p)) return;
        }
        // Timeline from start t: the first mark is at t+60, it fires at t+100, and the next mark
        // is at t+160, then every 100 ticks after that.
        if (now >= m.nextBurst) {
            m.burst = p.blockPosition();
            m.burstAt = now + 40;
            m.nextBurst = now + 100;
            ExpansionData.tell(p, "Candy gathers beneath your feet — move!");
        }
        if (m.burst != null) m.level.sendParticles(ParticleTypes.WITCH, m.burst.getX() + .5,
                m.burst.getY() + .2, m.burst.getZ() + .5, 15, 1, .2, 1, .01);
    }

    /**
     * Runs first among listeners. Entities that are neither boss nor guard pass through unchanged.
     * A guard hit by a participating player also passes.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectMimic(LivingDamageEvent.Pre e) {
        if (!e.getEntity().getTags().contains("anotherscape_mimic")) {
            if (e.getEntity().getTags().contains("anotherscape_mimic_guard")
                    && e.getSource().getEntity() instanceof ServerPlayer p && isMimicParticipant(p)) return;
            else if (!e.getEntity().getTags().contains("anotherscape_mimic_guard")) return;
        }
        // Reached for the boss, and for guards hit by anything other than a participant. Damage is
        // zeroed unless the direct source is a participating player, so environmental damage and
        // hits from mobs do nothing.
        if (!(e.getSource().getEntity() instanceof ServerPlayer p) || !isMimicParticipant(p)) e.setNewDamage(0);
    }

    @SubscribeEvent
    public static void mimicDeath(LivingDeathEvent e) {
        if (!e.getEntity().getTags().contains("anotherscape_mimic") || !(e.getEntity().level() instanceof ServerLevel level)) return;
        Map<UUID, Mimic> games = MIMICS.getOrDefault(level.getServer(), Map.of());
        // Loops over a copy of the entries, so changes to the map while the winner is handled do
        // not disturb the loop.
        for (Map.Entry<UUID, Mimic> entry : List.copyOf(games.entrySet())) {
            Mimic m = entry.getValue();
            // The rewarded flag limits each game to one payout even if a death event fires again
            // for the same boss.
            if (m.boss != e.getEntity() || m.rewarded) continue;
            m.rewarded = true;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // If the player is offline or has left the chamber, the game is still marked rewarded
            // and nothing is given.
            if (p != null && isMimicParticipant(p)) {
                if (!p.isCreative()) {
                    List<ItemStack> rewards = new ArrayList<>();
                    giveReward(p, rewards, unique(p, ClueTier.MASTER));
                    giveReward(p, rewards, ExpansionData.stack("minecraft:diamond", 5));
                    ExpansionData.credit(p, "clue_tokens", 3);
                    // 1/100 for a prestige item, then a coin flip between the two, so 1/200 each,
                    // as mimicDisplayDrops states.
                    if (p.getRandom().nextInt(100) == 0) giveReward(p, rewards,
                            ExpansionData.stack(p.getRandom().nextBoolean() ? "3rd_age_longsword" : "3rd_age_bow", 1));
                    recordActivityRewards(p, "mimic", rewards);
                }
                ExpansionData.tell(p, "Mimic defeated! Extra Master treasure and three clue tokens earned.");
                AdventureEvents.leave(p);
            }
            return;
        }
    }

    /**
     * Records a copy before handing the stack to give, so the logged list keeps the original item
     * and count.
     */
    private static void giveReward(ServerPlayer player, List<ItemStack> rewards, ItemStack reward) {
        rewards.add(reward.copy());
        ExpansionData.give(player, reward);
    }

    private static void recordActivityRewards(ServerPlayer player, String source, List<ItemStack> rewards) {
        // Logged under the "anotherscape" namespace, e.g. "mimic" becomes anotherscape:mimic.
        CollectionLogData.recordActivityReward(player, ResourceLocation.fromNamespaceAndPath("anotherscape", source), rewards);
    }

    /**
     * Lowest priority runs last, so drops added by other listeners are also cleared for the boss
     * and its guards.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent e) {
        if (e.getEntity().getTags().contains("anotherscape_mimic")
                || e.getEntity().getTags().contains("anotherscape_mimic_guard")) e.getDrops().clear();
    }

    /**
     * Removes only this player's game and leaves the server's inner map in place, now empty, so
     * startMimic will accept a new game.
     */
    public static void abandonMimic(ServerPlayer p) {
        Map<UUID, Mimic> games = MIMICS.get(p.server);
        if (games == null) return;
        Mimic m = games.remove(p.getUUID());
        if (m != null) { m.bar.removeAllPlayers(); m.boss.discard(); m.minions.forEach(Entity::discard); }
    }

    /**
     * Drops the whole per-server entry, clearing every game's bar and entities.
     */
    public static void stop(MinecraftServer server) {
        Map<UUID, Mimic> games = MIMICS.remove(server);
        if (games != null) for (Mimic m : games.values()) { m.bar.removeAllPlayers(); m.boss.discard(); m.minions.forEach(Entity::discard); }
    }

    /**
     * Mutable state of one game. guards and rewarded are one-shot flags. burst is the marked block
     * while a burst is pending and null otherwise. burstAt is when that burst fires, and nextBurst
     * is when the next one is marked. minions holds only the spawned guards.
     */
    private static final class Mimic {
        final ServerLevel level; final Husk boss; final long deadline;
        boolean guards, rewarded; long nextBurst, burstAt; BlockPos burst;
        final List<Mob> minions = new ArrayList<>();
        final ServerBossEvent bar = new ServerBossEvent(Component.literal("The Mimic"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        /**
         * deadline - 3600 recovers the start time when startMimic passes now + 3600, which puts
         * the first burst 60 ticks after the start.
         */
        Mimic(ServerLevel level, Husk boss, long deadline) { this.level = level; this.boss = boss; this.deadline = deadline; nextBurst = deadline - 3600 + 60; }
    }
}
