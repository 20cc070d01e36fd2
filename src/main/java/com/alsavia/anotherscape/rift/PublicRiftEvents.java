/*
 * Runs a server-wide public rift event in the OSRS dimension. A once-per-second server tick either
 * advances the single open Round for that server or, once a saved cooldown has counted down with
 * eligible players online, opens a new round at the next site in a saved rotation. A Round places
 * a portal entity, invisible armor-stand markers and, for combat kinds, invader NPCs, and tags
 * each of them with its own UUID under EVENT_ID in persistent data. The event handlers use that
 * tag to gate interaction, damage and drops, and to discard tagged entities that load without a
 * matching round. Phase, scoring and rewards come from PublicRiftModel, and cooldown, rotation,
 * balances and pending loot from PublicRiftSavedData; finish moves the model's rewards into the
 * saved data, announces the outcome, cleans up and resets the cooldown.
 */
package com.alsavia.anotherscape.rift;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PublicRiftEvents {
    /**
     * Persistent-data key under which every rift entity stores its round's UUID; isRiftEntity,
     * Round.owns and entityLoaded all test for it.
     */
    private static final String EVENT_ID = "AnotherScapePublicRift";
    /**
     * Persistent int stored on each marker: -1 for the central core and 0 to 3 for the gathering
     * crystals. useMarker reads it to choose between deposit and harvest.
     */
    private static final String NODE = "RiftNode";
    /**
     * Block radius around the round center within which a player counts as near. Round.near
     * compares it squared, so 48 * 48 = 2304, against the distance to the center block's middle.
     */
    private static final int RADIUS = 48;
    /**
     * Holds at most one round per server. The map is weak-keyed, and stopped also removes the
     * entry explicitly.
     */
    private static final Map<MinecraftServer, Round> ROUNDS = new WeakHashMap<>();
    /**
     * Sites in OSRS tile coordinates (x, y). The saved rotation modulo the list size picks one, so
     * rotation 5 selects the second entry.
     */
    private static final List<Site> SITES = List.of(
            new Site("Lumbridge east fields", 3235, 3246),
            new Site("Varrock south approach", 3210, 3394),
            new Site("Falador south fields", 3007, 3322),
            new Site("Draynor north fields", 3090, 3266));

    private PublicRiftEvents() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // Plain /rift and /rift status both show status. join, rewards and claim need a player
        // source because they act on the caller.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("rift")
                .executes(context -> status(context.getSource()))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("join").requires(CommandSourceStack::isPlayer)
                        .executes(context -> join(context.getSource().getPlayerOrException())))
                .then(Commands.literal("rewards").requires(CommandSourceStack::isPlayer)
                        .executes(context -> rewards(context.getSource().getPlayerOrException())))
                .then(Commands.literal("claim").requires(CommandSourceStack::isPlayer)
                        .executes(context -> claim(context.getSource().getPlayerOrException())));
        // Force-starting needs permission level 2. Each Kind gets a subcommand that uses the theme
        // of the saved rotation, and each Theme gets a subcommand that forces an INVASION with
        // that theme.
        LiteralArgumentBuilder<CommandSourceStack> start = Commands.literal("start").requires(source -> source.hasPermission(2));
        for (PublicRiftModel.Kind kind : PublicRiftModel.Kind.values()) {
            start.then(Commands.literal(kind.name().toLowerCase(Locale.ROOT))
                    .executes(context -> start(context.getSource(), kind, PublicRiftEncounter.Theme.forRotation(
                            PublicRiftSavedData.get(context.getSource().getServer()).rotation()))));
        }
        for (PublicRiftEncounter.Theme theme : PublicRiftEncounter.Theme.values()) {
            start.then(Commands.literal(theme.name().toLowerCase(Locale.ROOT))
                    .executes(context -> start(context.getSource(), PublicRiftModel.Kind.INVASION, theme)));
        }
        root.then(start);
        root.then(Commands.literal("stop").requires(source -> source.hasPermission(2))
                .executes(context -> stop(context.getSource())));
        event.getDispatcher().register(root);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Everything below runs only on every 20th server tick, so elapsed, the cooldown and every
        // round timer count in roughly seconds.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        // While a round exists, only that round advances and no new one is considered. When the
        // model turns terminal after the round's tick, finish settles rewards and clears it.
        Round round = ROUNDS.get(server);
        if (round != null) {
            round.tick();
            if (round.model.terminal()) {
                finish(server, round);
            }
            return;
        }
        // The cooldown only counts down while at least one eligible player is online, so an empty
        // server neither starts rounds nor burns its cooldown.
        if (server.getPlayerList().getPlayers().stream().noneMatch(PublicRiftEvents::eligible)) {
            return;
        }
        PublicRiftSavedData data = PublicRiftSavedData.get(server);
        if (data.cooldown() > 0) {
            data.setCooldown(data.cooldown() - 1);
            return;
        }
        // A Peaceful world gets the non-combat GATHERING kind; any other difficulty gets an
        // INVASION with the theme taken from the rotation.
        PublicRiftModel.Kind kind = server.getWorldData().getDifficulty() == Difficulty.PEACEFUL
                ? PublicRiftModel.Kind.GATHERING
                : PublicRiftModel.Kind.INVASION;
        // A failed automatic open retries after 60 more seconds. A successful open sets its own,
        // longer cooldown inside open.
        if (!open(server, kind, PublicRiftEncounter.Theme.forRotation(data.rotation()))) {
            data.setCooldown(60);
        }
    }

    private static boolean open(MinecraftServer server, PublicRiftModel.Kind kind, PublicRiftEncounter.Theme theme) {
        // Keeps the one-round-per-server rule for both the automatic tick and the start command.
        if (ROUNDS.containsKey(server)) {
            return false;
        }
        ServerLevel level = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        // Because && binds tighter than ||, this rejects a missing OSRS level, or any combat kind
        // while that level is Peaceful.
        if (level == null || kind != PublicRiftModel.Kind.GATHERING
                && level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }
        PublicRiftSavedData data = PublicRiftSavedData.get(server);
        // Converts the site's tile coordinates to a Minecraft block column at y 0. findFloor then
        // looks up to 12 blocks around it, stepping by 3, for a standable spot near the map's
        // surface height.
        Site site = SITES.get(data.rotation() % SITES.size());
        BlockPos origin = new BlockPos(OsrsMapData.minecraftCenterX(site.x()), 0, OsrsMapData.minecraftCenterZ(site.y()));
        BlockPos center = findFloor(level, origin, 12);
        // When the site is obstructed, the rotation still advances, so the next attempt tries a
        // different site.
        if (center == null) {
            data.advanceRotation();
            return false;
        }
        // The round goes into ROUNDS before any entity is created. createMarkers adds tagged
        // entities to the level, and entityLoaded discards any tagged entity whose round is not
        // found in ROUNDS.
        Round round = new Round(level, site, center, kind, theme);
        ROUNDS.put(server, round);
        // Keeps the chunks around the center loaded while floors are searched and paths are probed
        // for the portal and markers.
        round.ticket(true);
        // If the portal or a marker cannot be placed, the partial entities and the chunk ticket
        // are released and the round is unregistered, so no half-built round remains.
        if (!round.createMarkers()) {
            round.cleanup();
            ROUNDS.remove(server);
            data.advanceRotation();
            return false;
        }
        data.advanceRotation();
        // An hour-long cooldown starts as soon as a round opens; finish sets it again when the
        // round ends.
        data.setCooldown(3600);
        // The final true makes the announcement clickable, running /rift join.
        announce(server, round.label() + " is forming at " + site.name() + "! Opens in 60 seconds. /rift join (combat events have normal death rules).", true);
        return true;
    }

    private static int start(CommandSourceStack source, PublicRiftModel.Kind kind, PublicRiftEncounter.Theme theme) {
        // open already returns false for every refusal, so the failure message lists all the
        // possible causes together.
        if (!open(source.getServer(), kind, theme)) {
            source.sendFailure(Component.literal("Could not open a rift: another is active, the site is obstructed, the OSRS world is unavailable, or combat is disabled in Peaceful."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Public rift preparation started."), true);
        return 1;
    }

    private static int stop(CommandSourceStack source) {
        Round round = ROUNDS.get(source.getServer());
        if (round == null) {
            return 0;
        }
        // Cancelling before finish means finish still collects whatever the model yields from
        // takeRewards, then tears the round down and resets the cooldown.
        round.model.cancel();
        finish(source.getServer(), round);
        source.sendSuccess(() -> Component.literal("Public rift canceled and cleaned up."), true);
        return 1;
    }

    private static int status(CommandSourceStack source) {
        Round round = ROUNDS.get(source.getServer());
        if (round == null) {
            // With no round open, reports the saved cooldown in seconds. That counter only
            // decreases while an eligible player is online.
            source.sendSuccess(() -> Component.literal("No public rift is open. Next attempt in "
                    + PublicRiftSavedData.get(source.getServer()).cooldown() + " seconds with adventurers online. /rift rewards | /rift claim"), false);
        } else {
            source.sendSuccess(() -> Component.literal(round.label() + " at " + round.site.name()
                    + " [" + round.center.getX() + ", " + round.center.getY() + ", " + round.center.getZ()
                    + " in Gielinor]. " + round.progressText() + ". "
                    + instructions(round.model.kind()) + " /rift join | /rift rewards"), false);
            if (source.getEntity() instanceof ServerPlayer player) {
                // The cast truncates the score, so a score of 9.8 is shown as 9 and still falls
                // short of the 10-point qualification.
                tell(player, "Your contribution: " + (int) round.model.score(player.getUUID())
                        + ". Earn at least 10 contribution to qualify; more contribution improves your completion loot.");
            }
        }
        return 1;
    }

    private static int join(ServerPlayer player) {
        Round round = ROUNDS.get(player.server);
        // A round that has turned terminal but has not been finished yet is treated as closed.
        if (round == null || round.model.terminal()) {
            return tell(player, "There is no open public rift.");
        }
        // First tries a landing 10 blocks east of the center within radius 5, then falls back to
        // radius 24 around the center itself. Passing the player makes the search step 1 block and
        // test that player's standing hitbox.
        BlockPos arrival = findFloor(round.level, round.center.offset(10, 0, 0), 5, player);
        if (arrival == null) {
            arrival = findFloor(round.level, round.center, 24, player);
        }
        if (arrival == null) {
            return tell(player, "No safe landing is available at the rift. Clear space around the core and try again.");
        }
        // Dismounts before teleporting and then zeroes velocity and fall distance, so prior
        // momentum or falling does not carry into the rift.
        player.stopRiding();
        player.teleportTo(round.level, arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        // Ineligible players are still teleported there but are never enrolled, so they earn no
        // contribution.
        if (!eligible(player)) {
            tell(player, "Teleported to " + round.label() + ". Complete Tutorial Island and use Survival or Adventure mode to participate.");
        } else {
            round.enroll(player);
            tell(player, instructions(round.model.kind())
                    + " Combat events use normal death rules. You may leave the area at any time; earned contribution is kept.");
        }
        return 1;
    }

    private static int rewards(ServerPlayer player) {
        PublicRiftSavedData data = PublicRiftSavedData.get(player.server);
        PublicRiftSavedData.Balance balance = data.balance(player.getUUID());
        tell(player, "Rift marks: " + balance.marks() + " | Unclaimed coins: " + balance.coins()
                + " | Loot: " + lootSummary(data, player.getUUID()) + ". /rift claim collects coins and loot. Marks are earned from successful public rifts.");
        return 1;
    }

    private static int claim(ServerPlayer player) {
        PublicRiftSavedData data = PublicRiftSavedData.get(player.server);
        long coins = data.balance(player.getUUID()).coins();
        // Refuses when unclaimed coins plus carried coins would pass Long.MAX_VALUE. The check is
        // written as a subtraction so that the test itself cannot overflow.
        if (coins > Long.MAX_VALUE - CoinPouchData.carried(player)) {
            return tell(player, "Deposit carried coins first.");
        }
        // The amount returned by claimCoins is what gets added to the pouch and reported in the
        // summary.
        coins = data.claimCoins(player.getUUID());
        CoinPouchData.addCoins(player, coins);
        int delivered = 0;
        // Entries whose id does not parse or is not a registered item are skipped and stay
        // pending.
        for (var entry : data.pendingLoot(player.getUUID()).entrySet()) {
            var id = ResourceLocation.tryParse(entry.getKey());
            Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
            if (item == Items.AIR) {
                continue;
            }
            long remaining = entry.getValue();
            // Delivers loot in batches no larger than lootCapacity. Inventory.add shrinks the
            // stack by whatever it inserted, so count minus what is left on the stack is exactly
            // what landed, and only that much is removed from the saved loot. For example, 70
            // pending of a 64-stack item with a free slot gives a batch of 64 and then a batch of
            // 6.
            while (remaining > 0) {
                ItemStack stack = new ItemStack(item);
                int count = (int) Math.min(remaining, lootCapacity(player, stack));
                if (count == 0) {
                    break;
                }
                stack.setCount(count);
                player.getInventory().add(stack);
                int inserted = count - stack.getCount();
                data.claimLoot(player.getUUID(), entry.getKey(), inserted);
                delivered += inserted;
                remaining -= inserted;
                // A partial insert means the inventory is full for this item, so the rest stays
                // saved for a later claim.
                if (inserted < count) {
                    break;
                }
            }
        }
        // Pushes the changed inventory to the client.
        player.inventoryMenu.broadcastChanges();
        tell(player, "Claimed " + coins + " rift reward coins and " + delivered + " loot items."
                + (data.pendingLoot(player.getUUID()).isEmpty() ? "" : " Remaining loot is saved. Make inventory space and use /rift claim again."));
        return 1;
    }

    private static int lootCapacity(ServerPlayer player, ItemStack stack) {
        // A batch never exceeds the smaller of the item's stack size and the inventory's stack
        // cap.
        int limit = Math.min(stack.getMaxStackSize(), player.getInventory().getMaxStackSize());
        // Any empty slot can take a whole batch, so the room in existing stacks only matters when
        // the inventory is full.
        if (player.getInventory().getFreeSlot() >= 0) {
            return limit;
        }
        // Sums the room left in matching main-inventory stacks and in the offhand, capped at one
        // stack. With a limit of 64 and two matching stacks of 60, the result is 8. A result of 0
        // makes claim stop delivering that item.
        int capacity = 0;
        for (ItemStack existing : player.getInventory().items) {
            if (ItemStack.isSameItemSameComponents(existing, stack)) {
                capacity += Math.max(0, limit - existing.getCount());
            }
        }
        ItemStack offhand = player.getOffhandItem();
        if (ItemStack.isSameItemSameComponents(offhand, stack)) {
            capacity += Math.max(0, limit - offhand.getCount());
        }
        return Math.min(limit, capacity);
    }

    private static String lootSummary(PublicRiftSavedData data, UUID player) {
        List<String> entries = new ArrayList<>();
        // Each pending entry becomes text such as "3 x Name". An empty map is reported as "none".
        data.pendingLoot(player).forEach((itemId, count) -> entries.add(count + " x " + lootName(itemId)));
        return entries.isEmpty() ? "none" : String.join(", ", entries);
    }

    private static String lootName(String itemId) {
        var id = ResourceLocation.tryParse(itemId);
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        // Falls back to the raw id string when it names no registered item, so unknown loot is
        // still shown.
        return item == Items.AIR ? itemId : item.getDescription().getString();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget().getPersistentData().hasUUID(EVENT_ID)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (event.getEntity() instanceof ServerPlayer player
                    && event.getHand() == InteractionHand.MAIN_HAND) {
                useMarker(player, event.getTarget());
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getTarget() instanceof ArmorStand
                && event.getTarget().getPersistentData().hasUUID(EVENT_ID)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (event.getEntity() instanceof ServerPlayer player
                    && event.getHand() == InteractionHand.MAIN_HAND) {
                useMarker(player, event.getTarget());
            }
        }
    }

    private static void useMarker(ServerPlayer player, Entity marker) {
        Round round = ROUNDS.get(player.server);
        // Acts only on the current round's own markers, for an eligible player who is inside the
        // rift radius and within 6 blocks of the marker (36 squared).
        if (round == null || !(marker instanceof ArmorStand) || !round.owns(marker)
                || !eligible(player) || !round.near(player) || player.distanceToSqr(marker) > 36) {
            return;
        }
        // Clicking any marker enrolls the player, even during preparation.
        round.enroll(player);
        if (round.model.phase() != PublicRiftModel.Phase.ACTIVE) {
            tell(player, "Rift opens in " + round.model.remaining() + " seconds. "
                    + instructions(round.model.kind()));
            return;
        }
        // Combat kinds only repeat their instructions; the crystals and the core do something only
        // in GATHERING rounds.
        if (round.model.kind() != PublicRiftModel.Kind.GATHERING) {
            tell(player, instructions(round.model.kind()));
            return;
        }
        // The core has node -1 and deposits carried energy; crystals 0 to 3 pass their index and
        // the current elapsed second to harvest.
        int node = marker.getPersistentData().getInt(NODE);
        if (node < 0) {
            int count = round.model.deposit(player.getUUID());
            tell(player, count > 0 ? "Deposited " + count + " rift energy. Contribution: "
                    + (int) round.model.score(player.getUUID())
                    : "Gather energy from the four crystals first.");
        } else {
            boolean gathered = round.model.harvest(player.getUUID(), node, round.elapsed);
            // Shown on the action bar as carried/5, whether the harvest succeeded or not.
            player.displayClientMessage(Component.literal((gathered ? "Rift energy: " : "Crystal recharging or energy pouch full: ")
                            + round.model.carried(player.getUUID()) + "/5. Right-click the central core to deposit."), true);
            if (gathered) {
                round.level.playSound(null, marker.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.2F);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incomingDamage(LivingIncomingDamageEvent event) {
        // Damage from a rift creature is cancelled unless it belongs to the current round, the
        // round is ACTIVE, and the victim is an eligible, nearby, joined player. Rift creatures
        // therefore cannot hurt outsiders, other mobs or players who never joined.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && isRiftEntity(attacker)
                && attacker.level() instanceof ServerLevel attackLevel) {
            Round active = ROUNDS.get(attackLevel.getServer());
            if (active == null || !active.owns(attacker) || active.model.phase() != PublicRiftModel.Phase.ACTIVE
                    || !(event.getEntity() instanceof ServerPlayer victim)
                    || !eligible(victim) || !active.near(victim) || !active.model.joined(victim.getUUID())) {
                event.setCanceled(true);
                return;
            }
        }
        LivingEntity mob = event.getEntity();
        // Armor-stand markers are left out of the second check; they are set invulnerable when
        // created.
        if (!isRiftEntity(mob) || mob instanceof ArmorStand
                || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        Round round = ROUNDS.get(level.getServer());
        // Damage to this round's creatures is cancelled unless the round is ACTIVE and the
        // attacker is an eligible player inside the radius. A hit that passes enrolls the
        // attacker.
        if (round == null || !round.owns(mob) || round.model.phase() != PublicRiftModel.Phase.ACTIVE
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !eligible(player) || !round.near(player)) {
            event.setCanceled(true);
            return;
        }
        round.enroll(player);
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        LivingEntity mob = event.getEntity();
        // Credits contribution only for post-mitigation damage a player deals to a tracked enemy
        // of the current round.
        if (!isRiftEntity(mob)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Round round = ROUNDS.get(player.server);
        if (round == null || !round.owns(mob) || !eligible(player) || !round.near(player)) {
            return;
        }
        Enemy enemy = round.enemies.get(mob.getUUID());
        if (enemy == null) {
            return;
        }
        // Credit is capped by the enemy's remaining damage budget, which starts at its max health,
        // so overkill earns nothing extra. With a budget of 20, a 35-point hit credits 20, and
        // later hits credit 0.
        double accepted = Math.max(0, Math.min(enemy.damageBudget, event.getNewDamage()));
        enemy.damageBudget -= accepted;
        round.model.recordDamage(player.getUUID(), accepted);
        player.displayClientMessage(Component.literal("Rift contribution: "
                + (int) round.model.score(player.getUUID())
                + (round.model.score(player.getUUID()) >= 10.0
                ? " | Completion loot qualified" : " | Need 10 to qualify"))
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        if (isRiftEntity(event.getEntity())) {
            event.getDrops().clear();
        }
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Round round = ROUNDS.get(player.server);
        if (round != null) {
            // A player who dies during a round loses any gathering energy they were carrying.
            round.model.loseCarried(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PublicRiftSavedData data = PublicRiftSavedData.get(player.server);
        var balance = data.balance(player.getUUID());
        // Reminds a player on login of any unclaimed coins or pending loot, then points eligible
        // players at an open round.
        if (balance.coins() > 0 || !data.pendingLoot(player.getUUID()).isEmpty()) {
            tell(player, "You have " + balance.coins() + " unclaimed rift coins and loot: "
                    + lootSummary(data, player.getUUID()) + ". Use /rift claim.");
        }
        Round round = ROUNDS.get(player.server);
        if (round != null && eligible(player)) {
            tell(player, "A public rift is open at " + round.site.name() + ". /rift join");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entityLoaded(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity().getPersistentData().hasUUID(EVENT_ID)) {
            var round = ROUNDS.get(level.getServer());
            if (round == null || !round.owns(event.getEntity())) {
                event.setCanceled(true);
                event.getEntity().discard();
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        var round = ROUNDS.get(event.getServer());
        if (round != null) {
            // Cancels an unfinished round so that finish settles rewards and removes its entities
            // while the server shuts down.
            if (!round.model.terminal()) {
                round.model.cancel();
            }
            finish(event.getServer(), round);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops the map entry once the server has fully stopped.
        ROUNDS.remove(event.getServer());
    }

    private static void finish(MinecraftServer server, Round round) {
        PublicRiftSavedData data = PublicRiftSavedData.get(server);
        // Rewards are rolled with the level's random source and awarded in saved data to every
        // rewarded player. Only players who are online get a chat summary; the others see the
        // totals on their next login.
        round.model.takeRewards(round.level.random::nextInt).forEach((id, reward) -> {
            data.award(id, reward);
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                tell(player, "Rift sealed! Earned " + reward.marks() + " rift marks and "
                        + reward.coins() + " coins. Loot roll: " + reward.loot().count() + " x "
                        + lootName(reward.loot().itemId()) + ". /rift claim | /rift rewards");
            }
        });
        // VICTORY and FAILED get their own wording; every other final phase, including a cancel,
        // gets the generic one.
        String outcome = switch (round.model.phase()) {
            case VICTORY -> "was sealed by its adventurers!";
            case FAILED -> "collapsed before the objective was completed. No completion rewards were earned.";
            default -> "closed without a completed encounter.";
        };
        announce(server, "The rift at " + round.site.name() + " " + outcome, false);
        // Discard the entities, unregister the round, then reset the cooldown, so the next
        // automatic round comes at least 3600 ticks of counting later.
        round.cleanup();
        ROUNDS.remove(server);
        data.setCooldown(3600);
    }

    private static boolean eligible(ServerPlayer player) {
        // Eligible players are alive, in Survival or Adventure, and have finished the Tutorial
        // Island quest; this gate decides enrollment, credit, announcements and who can be
        // targeted.
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && QuestData.isCompleted(player, QuestType.TUTORIAL_ISLAND);
    }

    private static int tell(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE));
        // Returns 0 so command handlers can return tell(...) directly as their failure result.
        return 0;
    }

    private static void announce(MinecraftServer server, String message, boolean join) {
        Component text = Component.literal("[Public Rift] " + message).withStyle(style -> {
            style = style.withColor(ChatFormatting.LIGHT_PURPLE);
            // Only announcements that are meant to invite players carry the /rift join click
            // action.
            return join ? style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rift join")) : style;
        });
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Operators with permission level 2 also see announcements, even when they are not
            // eligible.
            if (eligible(player) || player.hasPermissions(2)) {
                player.sendSystemMessage(text);
            }
        }
    }

    public static boolean isRiftEntity(Entity entity) {
        // True for any RiftInvaderEntity and for any tagged entity, so the portal and the markers
        // count as rift entities too.
        return entity instanceof RiftInvaderEntity || entity.getPersistentData().hasUUID(EVENT_ID);
    }

    public static boolean canAttack(Entity attacker, LivingEntity victim) {
        // Applies the same test as the attacker check in incomingDamage. Any victim that is not a
        // server player, or an attacker outside a server level, gets false.
        if (attacker.level() instanceof ServerLevel level && victim instanceof ServerPlayer player) {
            Round round = ROUNDS.get(level.getServer());
            return round != null && round.owns(attacker)
                    && round.model.phase() == PublicRiftModel.Phase.ACTIVE
                    && eligible(player) && round.near(player)
                    && round.model.joined(player.getUUID());
        }
        return false;
    }

    private static String instructions(PublicRiftModel.Kind kind) {
        return switch (kind) {
            case DEFENSE -> "Intercept enemies emerging from the portal before they reach the ward. Survive three waves.";
            case GATHERING -> "Right-click the four crystals to gather energy, then right-click the central core to deposit it.";
            case INVASION -> "Defeat enemies emerging from the portal across three waves, including their leader. Avoid the leader's flame ring. Deal at least 10 damage for a personal completion loot roll; more damage improves rewards.";
        };
    }

    private static BlockPos findFloor(ServerLevel level, BlockPos origin, int radius) {
        return findFloor(level, origin, radius, null);
    }

    private static BlockPos findFloor(ServerLevel level, BlockPos origin, int radius, ServerPlayer player) {
        // Without a player, the search steps 3 blocks and tests a fixed 1.6-wide, 4-tall box; with
        // a player, it steps 1 block and tests that player's standing hitbox.
        OsrsMapData map = OsrsMapData.forServer(level.getServer());
        int step = player == null ? 3 : 1;
        // Scans square rings outward from the origin and skips interior points, so each ring only
        // visits its perimeter. With step 3, ring 3 checks the eight points at offsets of -3, 0
        // and 3, leaving out (0,0).
        for (int ring = 0; ring <= radius; ring += step) {
            for (int dx = -ring; dx <= ring; dx += step) {
                for (int dz = -ring; dz <= ring; dz += step) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    int tileX = OsrsMapData.osrsX(x);
                    int tileY = OsrsMapData.osrsY(z);
                    // Columns with no map tile on plane 0 are skipped. The expected feet height is
                    // one above the map's surface height there.
                    if (map.tileAt(0, tileX, tileY).isEmpty()) {
                        continue;
                    }
                    int expectedY = map.surfaceY(0, tileX, tileY) + 1;
                    // Loads the chunk before its blocks and fluids are read.
                    level.getChunkAt(new BlockPos(x, expectedY, z));
                    // Tries the expected height first, then alternates above and below it, out to
                    // three blocks.
                    for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                        BlockPos feet = new BlockPos(x, expectedY + dy, z);
                        AABB clearance = player == null
                                ? new AABB(x - 0.3, feet.getY(), z - 0.3, x + 1.3, feet.getY() + 4.0, z + 1.3)
                                : player.getDimensions(Pose.STANDING).makeBoundingBox(x + 0.5, feet.getY(), z + 0.5);
                        // Accepts feet inside the world border, on a solid collision shape with no
                        // fluid below or at the feet, and with a clearance box that is free of
                        // liquid and block collisions.
                        if (level.getWorldBorder().isWithinBounds(feet)
                                && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                                && level.getFluidState(feet.below()).isEmpty()
                                && level.getFluidState(feet).isEmpty()
                                && !level.containsAnyLiquid(clearance)
                                && level.noCollision(player, clearance)) {
                            return feet;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * x and y are OSRS tile coordinates, converted through OsrsMapData.
     */
    private record Site(String name, int x, int y) {
    }

    private static final class Enemy {
        final OsrsNpcEntity entity;
        final boolean leader;
        /**
         * Damage still creditable to players on this enemy; it starts at max health and
         * rescaleBoss raises it.
         */
        double damageBudget;
        /**
         * Consecutive seconds in which a strayed enemy could not be returned to the portal;
         * reaching 15 cancels the round.
         */
        int recoveryAttempts;

        Enemy(OsrsNpcEntity entity, boolean leader) {
            this.entity = entity;
            this.leader = leader;
            this.damageBudget = entity.getMaxHealth();
        }
    }

    private static final class Round {
        /**
         * The tag value shared by this round's entities, which tells them apart from those of any
         * earlier round.
         */
        final UUID id = UUID.randomUUID();
        final ServerLevel level;
        final Site site;
        final BlockPos center;
        final PublicRiftModel model;
        final List<ArmorStand> markers = new ArrayList<>();
        final Map<UUID, Enemy> enemies = new HashMap<>();
        /**
         * Shown only to the eligible players near the rift and refreshed each second by updateBar.
         */
        final ServerBossEvent bar = new ServerBossEvent(Component.literal("Public Rift"),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        PublicRiftPortalEntity portal;
        PublicRiftWave wave;
        /**
         * Seconds since the round was created, incremented once per tick call.
         */
        int elapsed;
        /**
         * elapsed value at which the next wave may start; it begins at 0, so the first wave can
         * start as soon as the round is active.
         */
        int nextWave;
        /**
         * Leader health last applied, compared against model.bossHealth() by rescaleBoss.
         */
        int bossMax;
        /**
         * elapsed value at which a pending shockwave hits, or -1 when none is pending.
         */
        int shockAt = -1;
        Vec3 shockCenter;

        Round(ServerLevel level, Site site, BlockPos center, PublicRiftModel.Kind kind,
              PublicRiftEncounter.Theme theme) {
            this.level = level;
            this.site = site;
            this.center = center;
            this.model = new PublicRiftModel(kind, theme);
        }

        String label() {
            return model.kind() == PublicRiftModel.Kind.GATHERING
                    ? "Rift Stabilization"
                    : model.theme().title() + (model.kind() == PublicRiftModel.Kind.DEFENSE
                    ? " Defense" : " Invasion");
        }

        boolean owns(Entity entity) {
            // Requires the same level as well as a matching UUID, so a tagged entity in another
            // dimension never counts as this round's.
            return entity.level() == level && entity.getPersistentData().hasUUID(EVENT_ID)
                    && id.equals(entity.getPersistentData().getUUID(EVENT_ID));
        }

        boolean near(ServerPlayer player) {
            return player.level() == level && player.distanceToSqr(Vec3.atCenterOf(center)) <= RADIUS * RADIUS;
        }

        void enroll(ServerPlayer player) {
            // Only the first enrollment records a signup and sends the welcome. rescaleBoss then
            // raises a living leader's health if model.bossHealth() now exceeds bossMax.
            if (!model.joined(player.getUUID())) {
                model.join(player.getUUID());
                signups.add(player.getUUID());
                PublicRiftEvents.tell(player, "Joined " + label() + ". "
                        + PublicRiftEvents.instructions(model.kind()));
                rescaleBoss();
            }
        }

        void ticket(boolean add) {
            if (add) {
                // A PORTAL region ticket of radius 3 around the center chunk keeps the area
                // loaded; tick re-adds it every second for the life of the round.
                level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(center), 3, center);
            } else {
                level.getChunkSource().removeRegionTicket(TicketType.PORTAL, new ChunkPos(center), 3, center);
            }
        }

        boolean createMarkers() {
            // The portal must exist first; the core marker is node -1, and GATHERING rounds add
            // four crystal markers 12 blocks out in each direction, each found within 6 blocks.
            if (!createPortal()) return false;
            String coreTitle = switch (model.kind()) {
                case DEFENSE -> "Rift Ward - defend this core / right-click to join";
                case GATHERING -> "Rift Core - right-click to join / deposit";
                case INVASION -> "Rift Rally Point - right-click to join";
            };
            if (!marker(center, -1, Items.CRYING_OBSIDIAN, coreTitle)) {
                return false;
            }
            if (model.kind() == PublicRiftModel.Kind.GATHERING) {
                int[][] offsets = {{12, 0}, {0, 12}, {-12, 0}, {0, -12}};
                for (int i = 0; i < offsets.length; i++) {
                    BlockPos pos = findFloor(level, center.offset(offsets[i][0], 0, offsets[i][1]), 6);
                    if (pos == null
                            || !marker(pos, i, Items.AMETHYST_BLOCK, "Rift Crystal - right-click to gather")) {
                        return false;
                    }
                }
            }
            return true;
        }

        boolean createPortal() {
            // Tries four spots 18 blocks from the center and keeps the first that passes. A floor
            // found closer than 12 blocks (144 squared) is rejected.
            int[][] offsets = {{-18, 0}, {0, -18}, {0, 18}, {18, 0}};
            for (int[] offset : offsets) {
                BlockPos pos = findFloor(level, center.offset(offset[0], 0, offset[1]), 6);
                if (pos == null || pos.distSqr(center) < 144) {
                    continue;
                }
                // forward points from the portal to the center. For a portal west of the center,
                // forward is (1,0,0), so the box is 3 blocks deep along x (halfX 1.5) and 7 wide
                // along z (halfZ 3.5).
                Vec3 forward = new Vec3(center.getX() - pos.getX(), 0, center.getZ() - pos.getZ()).normalize();
                double halfWidth = 3.5;
                double halfX = Math.abs(forward.z) * halfWidth + Math.abs(forward.x) * 1.5;
                double halfZ = Math.abs(forward.x) * halfWidth + Math.abs(forward.z) * 1.5;
                Vec3 base = Vec3.atBottomCenterOf(pos);
                // The opening, 7.5 blocks tall, must lie inside the border, hold no liquid and
                // have no block collisions.
                AABB opening = new AABB(base.x - halfX, base.y, base.z - halfZ,
                        base.x + halfX, base.y + 7.0 + 0.5, base.z + halfZ);
                if (!level.getWorldBorder().isWithinBounds(opening) || level.containsAnyLiquid(opening)
                        || !level.noCollision(null, opening)) {
                    continue;
                }
                if (model.kind() != PublicRiftModel.Kind.GATHERING) {
                    // Probe each distinct invader type of the three waves for a reachable exit.
                    boolean reachable = true;
                    Set<String> checked = new HashSet<>();
                    for (int number = 1; number <= 3 && reachable; number++) {
                        for (PublicRiftEncounter.Spawn spawn : PublicRiftEncounter.wave(
                                model.theme(), number, 1)) {
                            if (!checked.add(spawn.npcId() + ":" + spawn.leader())) {
                                continue;
                            }
                            OsrsNpcEntity probe = createInvader(spawn);
                            if (probe == null) {
                                // An NPC type that cannot be created fails the whole portal,
                                // because later waves could not spawn it either.
                                return false;
                            }
                            reachable = positionAtPortal(probe, base, forward);
                            probe.discard();
                            if (!reachable) {
                                break;
                            }
                        }
                    }
                    if (!reachable) {
                        continue;
                    }
                }

                // The portal is tagged so the round owns it, faces the center, and stays inactive
                // until the round opens. For forward (1,0,0), the yaw is atan2(-1, 0) = -90
                // degrees.
                portal = ModEntities.PUBLIC_RIFT_PORTAL.get().create(level);
                if (portal == null) {
                    return false;
                }
                portal.getPersistentData().putUUID(EVENT_ID, id);
                float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
                portal.moveTo(base.x, base.y, base.z, yaw, 0);
                portal.setTheme(model.theme());
                portal.setActive(false);
                if (!level.addFreshEntity(portal)) {
                    portal.discard();
                    portal = null;
                    return false;
                }
                return true;
            }
            return false;
        }

        boolean marker(BlockPos pos, int node, Item item, String title) {
            ArmorStand stand = EntityType.ARMOR_STAND.create(level);
            if (stand == null) {
                return false;
            }
            // Placed at the block center with no gravity and invulnerable, so it stays in place
            // and survives hits.
            stand.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            stand.setInvisible(true);
            stand.setInvulnerable(true);
            stand.setNoGravity(true);
            stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(item));
            stand.setCustomName(Component.literal(title).withStyle(ChatFormatting.LIGHT_PURPLE));
            stand.setCustomNameVisible(true);
            stand.getPersistentData().putUUID(EVENT_ID, id);
            stand.getPersistentData().putInt(NODE, node);
            // Added to markers before addFreshEntity, so cleanup also discards a stand that the
            // level did not accept.
            markers.add(stand);
            return level.addFreshEntity(stand);
        }

        void tick() {
            elapsed++;
            // Refreshes the chunk ticket every second, even once the round is terminal and waiting
            // for finish.
            ticket(true);
            if (model.terminal()) {
                return;
            }
            // Cancels when the portal or any marker has been removed, or when a combat round's
            // level has been switched to Peaceful.
            if (portal == null || portal.isRemoved() || markers.stream().anyMatch(Entity::isRemoved)
                    || model.kind() != PublicRiftModel.Kind.GATHERING
                    && level.getDifficulty() == Difficulty.PEACEFUL) {
                model.cancel();
                return;
            }
            // Eligible players inside the radius drive bar visibility, targeting and wave
            // messages.
            var nearby = level.players().stream().filter(PublicRiftEvents::eligible).filter(this::near).toList();
            if (model.phase() == PublicRiftModel.Phase.PREPARING) {
                // During preparation, signups who are no longer near are removed from the model
                // again; enroll checks model.joined, so they can rejoin later.
                for (UUID player : new ArrayList<>(signups)) {
                    if (nearby.stream().noneMatch(player_ -> player_.getUUID().equals(player))) {
                        model.removeBeforeStart(player);
                    }
                }
            }
            // When the round was already active, the objective runs before the model ticks. On the
            // tick where preparation ends, the portal activates and the objective runs right
            // after, so the first wave can start in that same second.
            var before = model.phase();
            if (before == PublicRiftModel.Phase.ACTIVE) {
                runObjective(nearby);
            }
            model.tick();
            if (model.terminal()) {
                return;
            }
            if (before == PublicRiftModel.Phase.PREPARING && model.phase() == PublicRiftModel.Phase.ACTIVE) {
                PublicRiftEvents.announce(level.getServer(), label() + " has opened at " + site.name() + "! /rift join", true);
                portal.setActive(true);
                portal.pulse();
                level.playSound(null, portal.blockPosition(), SoundEvents.PORTAL_TRIGGER, net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 0.8F);
            }
            if (before == PublicRiftModel.Phase.PREPARING && model.phase() == PublicRiftModel.Phase.ACTIVE) {
                runObjective(nearby);
            }
            updateBar(nearby);
            particles();
        }

        /**
         * UUIDs enrolled through enroll, consulted only while the round is preparing.
         */
        final Set<UUID> signups = new HashSet<>();

        void runObjective(List<ServerPlayer> nearby) {
            if (model.kind() == PublicRiftModel.Kind.GATHERING) {
                return;
            }
            // Only joined players near the rift are targeted; others are ignored by enemies.
            List<ServerPlayer> fighters = nearby.stream().filter(player -> model.joined(player.getUUID())).toList();
            // Iterates a copy because entries are removed from enemies during the loop.
            for (Enemy entry : new ArrayList<>(enemies.values())) {
                OsrsNpcEntity mob = entry.entity;
                // A dead enemy is dropped; if it was the leader, any pending shockwave is cleared.
                if (mob.isDeadOrDying()) {
                    enemies.remove(mob.getUUID());
                    if (entry.leader) {
                        shockAt = -1;
                    }
                    continue;
                } else if (mob.isRemoved()) {
                    model.cancel();
                    return;
                } else if (mob.distanceToSqr(Vec3.atCenterOf(center)) > 32 * 32) {
                    // Strayed too far: return it to the portal exit, or walk it back if no exit is free.
                    var previous = mob.position();
                    // positionAtPortal leaves the mob at its last candidate when it fails, so the
                    // original position and yaw are restored before walking it back toward the
                    // center.
                    float previousYaw = mob.getYRot();
                    if (!positionAtPortal(mob, portal.position(), portalForward())) {
                        mob.moveTo(previous.x, previous.y, previous.z, previousYaw, 0);
                        mob.setTarget(null);
                        mob.getNavigation().moveTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 1.0D);
                        if (++entry.recoveryAttempts >= 15) {
                            model.cancel();
                            return;
                        }
                        continue;
                    }
                    mob.setDeltaMovement(Vec3.ZERO);
                    mob.fallDistance = 0;
                }
                // Reset whenever the enemy is in range or was returned successfully, so only
                // consecutive failures count toward cancelling.
                entry.recoveryAttempts = 0;
                var closest = fighters.stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
                // INVASION enemies always chase the nearest fighter; DEFENSE enemies only do so
                // within 10 blocks and otherwise head for the ward.
                boolean attack = closest != null && (model.kind() == PublicRiftModel.Kind.INVASION || mob.distanceToSqr(closest) < 10 * 10);
                mob.setTarget(attack ? closest : null);
                if (!attack) {
                    mob.getNavigation().moveTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 1.0D);
                }
                // In DEFENSE, an enemy within 2 blocks of the center (4 squared) breaches the ward
                // for 10 and is removed.
                if (model.kind() == PublicRiftModel.Kind.DEFENSE
                        && mob.distanceToSqr(Vec3.atCenterOf(center)) < 16) {
                    model.breach(10);
                    mob.discard();
                    enemies.remove(mob.getUUID());
                }
            }
            if (model.terminal()) {
                return;
            }
            // After a wave is cleared, the model records it and the next wave waits 8 seconds,
            // with the portal going dark in between.
            if (wave != null && wave.cleared(enemies.size())) {
                model.finishWave();
                wave = null;
                nextWave = elapsed + 8;
                portal.setActive(false);
                level.playSound(null, portal.blockPosition(), SoundEvents.BEACON_DEACTIVATE, net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 1.3F);
            }
            // Stops here if finishing the wave took the model out of ACTIVE.
            if (model.phase() != PublicRiftModel.Phase.ACTIVE) {
                return;
            }
            if (wave == null && elapsed >= nextWave) {
                // The next wave is numbered waves() + 1 and scaled by model.scalingPlayers().
                wave = new PublicRiftWave(PublicRiftEncounter.wave(model.theme(),
                        model.waves() + 1, model.scalingPlayers()), elapsed);
                portal.setActive(true);
                portal.pulse();
                for (ServerPlayer player : nearby) {
                    PublicRiftEvents.tell(player, label() + " - wave " + (model.waves() + 1)
                            + "/3 (" + wave.total() + " enemies emerging from the portal)");
                }
            }
            if (wave != null) {
                var next = wave.next(elapsed);
                if (next != null) {
                    // At most one spawn is attempted per second. A blocked exit is reported to the
                    // wave, and once the wave reports it has stalled, the round is cancelled.
                    if (spawn(next, fighters)) {
                        wave.spawned(elapsed);
                    } else {
                        wave.blocked(elapsed);
                        if (wave.stalled()) {
                            for (ServerPlayer player : nearby) {
                                PublicRiftEvents.tell(player, "The portal exit is blocked. The rift is closing.");
                            }
                            model.cancel();
                            return;
                        }
                    }
                }
            }
            shockwave(fighters);
        }

        OsrsNpcEntity createInvader(PublicRiftEncounter.Spawn spawn) {
            // Looks the NPC up under the anotherscape namespace. Unknown ids, or types that are
            // not OsrsNpcEntity, give null.
            var type = BuiltInRegistries.ENTITY_TYPE.getOptional(
                    ResourceLocation.fromNamespaceAndPath("anotherscape", spawn.npcId())).orElse(null);
            if (type == null || !(type.create(level) instanceof OsrsNpcEntity mob)) {
                return null;
            }
            mob.getPersistentData().putUUID(EVENT_ID, id);
            mob.configurePublicRiftCombat();
            mob.setPersistenceRequired();
            mob.setGlowingTag(true);
            mob.setCustomName(Component.literal(spawn.name()).withStyle(ChatFormatting.LIGHT_PURPLE));
            mob.setCustomNameVisible(true);
            // Leaders take their health from model.bossHealth(), others from the spawn. Current
            // health is set to match the new maximum.
            double health = spawn.leader() ? model.bossHealth() : spawn.health();
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
            mob.setHealth((float) health);
            mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(spawn.damage());
            mob.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(spawn.leader() ? 0.23D : 0.20D);
            mob.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(48);
            mob.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(2);
            mob.setArenaScale(spawn.leader() ? 1.25F : 1.0F);
            mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(spawn.leader() ? 0.8D : 0.2D);
            // Returned unplaced and not yet added to the level; callers position it and then add
            // or discard it.
            return mob;
        }

        Vec3 portalForward() {
            double yaw = Math.toRadians(portal.getYRot());
            // Inverts the yaw formula used when placing the portal: a yaw of -90 degrees gives
            // (1,0,0).
            return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }

        boolean positionAtPortal(OsrsNpcEntity mob, Vec3 base, Vec3 forward) {
            // side is forward turned 90 degrees in the horizontal plane, so exits can be tried
            // left and right of the portal's center.
            Vec3 side = new Vec3(forward.z, 0, -forward.x);
            float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
            mob.getNavigation().stop();
            // Tries 2 depths, 3 lateral offsets and 3 heights, 18 candidates in order, and stops
            // at the first that works.
            for (double depth : new double[]{0.65D, 1.65D}) {
                for (double lateral : new double[]{0, -1.25D, 1.25D}) {
                    for (int dy : new int[]{0, 1, -1}) {
                        Vec3 exit = base.add(forward.scale(depth)).add(side.scale(lateral)).add(0, dy, 0);
                        BlockPos feet = BlockPos.containing(exit);
                        // Candidates without a solid, non-fluid block under the feet are skipped.
                        if (level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                                || !level.getFluidState(feet.below()).isEmpty()) {
                            continue;
                        }
                        mob.moveTo(exit.x, exit.y, exit.z, yaw, 0);
                        mob.setYHeadRot(yaw);
                        mob.setYBodyRot(yaw);
                        // The mob must fit inside the border with no liquid, no block collision
                        // and no living entity in the way other than spectators and armor stands,
                        // and it must have a path to the center that can be reached.
                        if (level.getWorldBorder().isWithinBounds(mob.getBoundingBox())
                                && !level.containsAnyLiquid(mob.getBoundingBox()) && level.noCollision(mob)
                                && level.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox(),
                                other -> other != mob && other.isAlive() && !other.isSpectator()
                                        && !(other instanceof ArmorStand)).isEmpty()) {
                            var path = mob.getNavigation().createPath(center, 1);
                            if (path != null && path.canReach()) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        boolean spawn(PublicRiftEncounter.Spawn spawn, List<ServerPlayer> fighters) {
            OsrsNpcEntity mob = createInvader(spawn);
            if (mob == null) {
                return false;
            }
            // positionAtPortal may have moved the mob even on failure; the mob is discarded either
            // way.
            if (!positionAtPortal(mob, portal.position(), portalForward()) || !level.addFreshEntity(mob)) {
                mob.discard();
                return false;
            }
            enemies.put(mob.getUUID(), new Enemy(mob, spawn.leader()));
            if (spawn.leader()) {
                // Records the health the leader spawned with, so rescaleBoss can add only the
                // later increase.
                bossMax = model.bossHealth();
            }
            var closest = fighters.stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
            // Same targeting rule as runObjective, but the chosen target is also pathed to
            // straight away.
            boolean attack = closest != null
                    && (model.kind() == PublicRiftModel.Kind.INVASION
                    || mob.distanceToSqr(closest) < 10 * 10);
            mob.setTarget(attack ? closest : null);
            if (attack) {
                mob.getNavigation().moveTo(closest, 1.0D);
            } else {
                mob.getNavigation().moveTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 1.0D);
            }
            portal.pulse();
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, mob.getX(),
                    mob.getY() + 1.0, mob.getZ(), spawn.leader() ? 60 : 24, 0.55, 0.9, 0.55, 0.06D);
            level.playSound(null, portal.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON,
                    net.minecraft.sounds.SoundSource.HOSTILE, spawn.leader() ? 1.2F : 0.45F,
                    spawn.leader() ? 0.65F : 1.4F);
            if (spawn.leader()) {
                for (ServerPlayer player : fighters) {
                    PublicRiftEvents.tell(player, spawn.name()
                            + " has emerged from the portal! Watch for its shockwave.");
                }
            }
            return true;
        }

        void rescaleBoss() {
            Enemy entry = leader();
            if (entry == null) {
                return;
            }
            // When bossHealth has grown past bossMax, the leader gains the difference in max
            // health, current health and creditable budget. Going from 300 to 360 adds 60 to each.
            int addition = model.bossHealth() - bossMax;
            if (addition <= 0) {
                return;
            }
            if (!entry.entity.isAlive()) return;
            entry.entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(model.bossHealth());
            entry.entity.setHealth(entry.entity.getHealth() + addition);
            entry.damageBudget += addition;
            bossMax = model.bossHealth();
        }

        void shockwave(List<ServerPlayer> fighters) {
            Enemy entry = leader();
            if (entry == null) {
                shockAt = -1;
                return;
            }
            OsrsNpcEntity boss = entry.entity;
            // A shockwave is only marked when none is pending, the elapsed seconds are a multiple
            // of 12, and fighters are present. It is centered on the boss's position at that
            // moment and lands 3 seconds later.
            if (shockAt < 0 && elapsed % 12 == 0 && !fighters.isEmpty()) {
                shockCenter = boss.position();
                shockAt = elapsed + 3;
                for (ServerPlayer player : fighters) {
                    player.displayClientMessage(Component.literal("Rift shockwave! Leave the flame ring!")
                            .withStyle(ChatFormatting.RED), true);
                }
            }
            if (shockAt < 0) {
                return;
            }
            // Each pending second draws 32 flames spaced pi/16 apart, a full circle of radius 5
            // around the marked center.
            for (int i = 0; i < 32; i++) {
                double angle = i * Math.PI / 16;
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        shockCenter.x + Math.cos(angle) * 5,
                        shockCenter.y + 0.2,
                        shockCenter.z + Math.sin(angle) * 5,
                        1,
                        0,
                        0,
                        0,
                        0);
            }
            if (elapsed >= shockAt) {
                for (ServerPlayer player : fighters) {
                    // On landing, only fighters within 5 blocks (25 squared) of the marked center
                    // take 6 damage attributed to the boss.
                    if (player.distanceToSqr(shockCenter) <= 25) {
                        player.hurt(level.damageSources().mobAttack(boss), 6);
                    }
                }
                level.playSound(null, BlockPos.containing(shockCenter),
                        SoundEvents.GENERIC_EXPLODE.value(),
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.7F, 0.7F);
                shockAt = -1;
            }
        }

        Enemy leader() {
            // The first living leader found; null makes shockwave clear any pending strike.
            return enemies.values().stream()
                    .filter(enemy -> enemy.leader && enemy.entity.isAlive())
                    .findFirst().orElse(null);
        }

        String progressText() {
            if (model.phase() == PublicRiftModel.Phase.PREPARING) {
                return "Opens in " + model.remaining() + "s";
            }
            String objective = switch (model.kind()) {
                case DEFENSE -> waveText() + " | Ward " + model.integrity() + "%";
                case GATHERING -> "Energy " + model.energy() + "/" + model.gatheringTarget();
                case INVASION -> waveText();
            };
            return objective + " | " + model.remaining() + "s";
        }

        String waveText() {
            // Between waves it shows the cleared count and a countdown; otherwise it shows the
            // current wave, capped at 3, the enemy count and any enemies still to emerge.
            return wave == null && model.waves() > 0
                    ? "Wave " + model.waves() + "/3 cleared | Next wave in "
                    + Math.max(0, nextWave - elapsed) + "s"
                    : "Wave " + Math.min(3, model.waves() + 1)
                    + "/3 | Enemies " + enemies.size()
                    + (wave != null && wave.pending() > 0
                    ? " | Emerging " + wave.pending() : "");
        }

        void updateBar(List<ServerPlayer> nearby) {
            // Iterates a copy of the bar's players while removing the ones who left the radius.
            for (ServerPlayer player : new ArrayList<>(bar.getPlayers())) {
                if (!nearby.contains(player)) bar.removePlayer(player);
            }
            for (ServerPlayer player : nearby) bar.addPlayer(player);
            bar.setName(Component.literal(label() + " | " + progressText()));
            // Preparation fills remaining over 60 seconds; active rounds show ward integrity,
            // energy toward the target, or waves cleared out of 3, clamped to the range 0 to 1.
            float progress = model.phase() == PublicRiftModel.Phase.PREPARING
                    ? model.remaining() / 60.0F
                    : switch (model.kind()) {
                case DEFENSE -> model.integrity() / 100.0F;
                case GATHERING -> model.energy() / (float) model.gatheringTarget();
                case INVASION -> model.waves() / 3.0F;
            };
            bar.setProgress(Math.max(0, Math.min(1, progress)));
        }

        void particles() {
            // Plays the portal ambience every 8 seconds, lower-pitched while preparing.
            if (elapsed % 8 == 0) {
                level.playSound(null, portal.blockPosition(), SoundEvents.PORTAL_AMBIENT,
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.45F,
                        model.phase() == PublicRiftModel.Phase.PREPARING ? 0.6F : 0.9F);
            }
            for (ArmorStand marker : markers) {
                level.sendParticles(ParticleTypes.END_ROD, marker.getX(), marker.getY() + 2.3,
                        marker.getZ(), 2, 0.25, 0.4, 0.25, 0.01D);
            }
        }

        void cleanup() {
            if (portal != null) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, portal.getX(), portal.getY() + 3.0,
                        portal.getZ(), 80, 1.8, 2.8, 1.8, 0.1D);
                level.playSound(null, portal.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.6F);
                portal.discard();
            }
            // Discards the portal, enemies and markers, clears the collections, hides the bar and
            // releases the chunk ticket. The portal field keeps its reference afterwards.
            for (Enemy enemy : enemies.values()) {
                enemy.entity.discard();
            }
            for (ArmorStand marker : markers) {
                marker.discard();
            }
            enemies.clear();
            markers.clear();
            wave = null;
            bar.removeAllPlayers();
            ticket(false);
        }
    }
}
