/*
 * Runs the Motherlode Mine activity and the teleport book commands on the server. Players turn
 * pay-dirt into a per-player sack of rolled ores at a hopper, wait 200 game ticks, then collect
 * the ore and Mining experience at the sack station; golden nuggets found along the way buy
 * prospector items or a larger sack. All progress lives in one compound tag under ROOT in the
 * player's persistent data, which clone copies to the new player entity, and a once-per-second
 * tick sends the ready notice. Stations are an interaction entity plus a marker armor stand, built
 * at server start or by live install, and right-clicks on them route to deposit or collect.
 */
package com.alsavia.anotherscape.world;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.escape.EscapeCrystalEvents;
import com.alsavia.anotherscape.loot.ActivityRewardSources;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.minigame.GuardiansOfTheRiftEvents;
import com.alsavia.anotherscape.minigame.SkillingBossEvents;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class MotherlodeMine {
    /**
     * Key of the per-player compound in persistent data; every ore counter, the washing timer, the
     * nugget balances, the LargeSack flag and the BookGranted flag are stored inside it.
     */
    static final String ROOT = "AnotherscapeMotherlodeMine";
    /**
     * Custom-data flag that marks a written book as the teleport book; isBook looks only at this
     * flag and the item type.
     */
    static final String BOOK = "AnotherScapeTeleportBook";
    /**
     * Persistent-data key holding a station id, "hopper" or "sack", on station entities; station
     * uses it to find existing entities and interact uses it to route clicks.
     */
    static final String STATION = "AnotherscapeMotherlodeStation";
    /**
     * Parallel arrays read by the same index: entry 8 pairs "motherlode" with the label
     * "Motherlode Mine" and OSRS coordinates 3752, 5673.
     */
    static final String[] DESTINATIONS = {"spawn", "lumbridge", "varrock", "falador", "camelot", "ardougne", "kourend", "catherby", "motherlode"};
    static final String[] LABELS = {"Spawn Hub", "Lumbridge", "Varrock", "Falador", "Camelot", "Ardougne", "Kourend Castle", "Catherby", "Motherlode Mine"};
    static final int[] XS = {0, 3219, 3213, 2964, 2757, 2662, 1639, 2799, 3752};
    static final int[] YS = {0, 3218, 3424, 3378, 3479, 3305, 3676, 3448, 5673};
    /**
     * Set after a successful live install, so a second install returns early instead of
     * registering the bus handlers and commands twice.
     */
    private static boolean liveInstalled;

    private MotherlodeMine() {
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Shares one tree builder with live, which feeds the running server's dispatcher into
        // register.
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare /teleports and /teleports book both hand out the book.
        LiteralArgumentBuilder<CommandSourceStack> travel = Commands.literal("teleports").executes(c -> giveBook(c.getSource().getPlayerOrException()));
        travel.then(Commands.literal("book").executes(c -> giveBook(c.getSource().getPlayerOrException())));
        for (int i = 0; i < TeleportBookDestination.values().length; i++) {
            // The loop index is copied into a local so each lambda captures its own destination
            // ordinal.
            int destination = i;
            travel.then(Commands.literal(TeleportBookDestination.values()[i].id()).executes(c -> travel(c.getSource().getPlayerOrException(), destination)));
        }
        dispatcher.register(travel);
        dispatcher.register(Commands.literal("teleportbook").executes(c -> giveBook(c.getSource().getPlayerOrException())));
        // Bare /mlm shows status; join travels by the MOTHERLODE ordinal, exactly like /teleports
        // with that destination.
        LiteralArgumentBuilder<CommandSourceStack> mine = Commands.literal("mlm")
                .executes(c -> status(c.getSource().getPlayerOrException()))
                .then(Commands.literal("join").executes(c -> travel(c.getSource().getPlayerOrException(), TeleportBookDestination.MOTHERLODE.ordinal())))
                .then(Commands.literal("deposit").executes(c -> deposit(c.getSource().getPlayerOrException())))
                .then(Commands.literal("collect").executes(c -> collect(c.getSource().getPlayerOrException())))
                .then(Commands.literal("status").executes(c -> status(c.getSource().getPlayerOrException())))
                .then(Commands.literal("rewards").executes(c -> rewards(c.getSource().getPlayerOrException())));
        LiteralArgumentBuilder<CommandSourceStack> buy = Commands.literal("buy");
        // Each name is passed unchanged to buy, which asks MotherlodeRewards.price for the cost
        // and prefixes "prospector_" for item rewards.
        for (String reward : List.of("helmet", "jacket", "legs", "boots", "sack")) {
            buy.then(Commands.literal(reward).executes(c -> buy(c.getSource().getPlayerOrException(), reward)));
        }
        mine.then(buy);
        // The registered node is kept so the two aliases below can redirect their subcommands into
        // it.
        LiteralCommandNode<CommandSourceStack> node = dispatcher.register(mine);
        // /motherlode deposit runs the same handler as /mlm deposit through the redirect, but the
        // bare alias runs MotherlodeMining.status instead of this class's status.
        dispatcher.register(Commands.literal("motherlode")
                .executes(c -> MotherlodeMining.status(c.getSource().getPlayerOrException())).redirect(node));
        dispatcher.register(Commands.literal("motherload")
                .executes(c -> MotherlodeMining.status(c.getSource().getPlayerOrException())).redirect(node));
    }

    static CompoundTag state(ServerPlayer player) {
        // Creates the compound on first use; callers then write straight into the returned tag, so
        // nothing has to be put back afterwards.
        if (!player.getPersistentData().contains(ROOT)) player.getPersistentData().put(ROOT, new CompoundTag());
        return player.getPersistentData().getCompound(ROOT);
    }

    /**
     * Missing keys read as 0 and negative counts are clamped to 0, so a fresh sack counts 0.
     */
    static int count(CompoundTag s) { int c = 0; for (String ore : MotherlodeRewards.ORES) c += Math.max(0, s.getInt(ore)); return c; }

    static boolean inMine(ServerPlayer player) {
        // Converts block x and z to OSRS tile coordinates; the mine is the 64 by 64 square from
        // 3712 to 3775 by 5632 to 5695 in the OSRS dimension only, so the hopper at 3748, 5672
        // falls inside.
        int x = OsrsMapData.osrsX(player.blockPosition().getX()), y = OsrsMapData.osrsY(player.blockPosition().getZ());
        return player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && x >= 3712 && x < 3776 && y >= 5632 && y < 5696;
    }

    static boolean near(ServerPlayer p, int x, int y) {
        // A square check, up to 12 blocks on each axis from the centre of the OSRS tile, and
        // always false outside the mine.
        return inMine(p) && Math.abs(p.getX() - OsrsMapData.minecraftCenterX(x)) <= 12
                && Math.abs(p.getZ() - OsrsMapData.minecraftCenterZ(y)) <= 12;
    }

    static boolean canWork(ServerPlayer p) {
        // Dead players and spectators fail silently; every other refusal tells the player why.
        if (!p.isAlive() || p.isSpectator()) return false;
        // Creative mode skips only the tutorial check, not the level 30 Mining requirement below.
        if (!QuestData.isCompleted(p, QuestType.TUTORIAL_ISLAND) && !p.isCreative()) { tell(p, "Complete Tutorial Island first."); return false; }
        if (SkillProgress.level(p, "mining") < 30) { tell(p, "Motherlode Mine requires level 30 Mining."); return false; }
        return true;
    }

    static boolean canTravel(ServerPlayer p) {
        if (!p.isAlive() || p.isSpectator()) return false;
        if (!QuestData.isCompleted(p, QuestType.TUTORIAL_ISLAND) && !p.isCreative()) { tell(p, "Complete Tutorial Island before using the teleport book."); return false; }
        // A teleport block fails without a message from this method.
        if (!TeleportBlockData.allowTeleport(p)) return false;
        if (EscapeCrystalEvents.combatSecondsRemaining(p) > 0 || WorldSpawnPvpProtection.isDueling(p)) { tell(p, "You cannot use the teleport book during combat or a duel."); return false; }
        ResourceKey<Level> dimension = p.level().dimension();
        // Travel is only accepted from the overworld, the OSRS map dimension or the spawn hub
        // dimension.
        if (!dimension.equals(Level.OVERWORLD) && !dimension.equals(OsrsMapDimension.OSRS_LEVEL) && !dimension.equals(SpawnHubDimension.SPAWN_LEVEL)) { tell(p, "Leave your current activity before using the teleport book."); return false; }
        if (SkillingBossEvents.isProtectedArena(p.serverLevel(), p.blockPosition()) || GuardiansOfTheRiftEvents.isProtectedArea(p.serverLevel(), p.blockPosition())) { tell(p, "Leave your current minigame before using the teleport book."); return false; }
        return true;
    }

    static int travel(ServerPlayer player, int destination) {
        // Destination is a TeleportBookDestination ordinal, as built in register.
        return TeleportBook.travel(player, destination);
    }

    static int deposit(ServerPlayer p) {
        if (!canWork(p)) return 0;
        // Either hopper position is accepted, though setupStations builds a clickable station only
        // at 3748, 5672.
        if (!near(p, 3748, 5672) && !near(p, 3755, 5677)) return tell(p, "Stand beside a Motherlode hopper to deposit pay-dirt.");
        // Free room is capacity minus the current sack; with 5 slots free and a stack of 20
        // pay-dirt, only 5 are taken and 15 stay in the stack.
        CompoundTag s = state(p); int room = MotherlodeRewards.capacity(s.getBoolean("LargeSack")) - count(s), done = 0;
        if (room <= 0) return tell(p, "Your sack is full. Collect the washed ore first.");
        // Scans inventory slots until room runs out, so several pay-dirt stacks can be drained in
        // one deposit.
        for (int i = 0; i < p.getInventory().items.size() && room > 0; i++) {
            ItemStack stack = p.getInventory().items.get(i);
            if (stack.is(ModItems.PAY_DIRT.get())) {
                int moved = Math.min(room, stack.getCount());
                // Each pay-dirt rolls an ore by Mining level, with a 3% chance of a golden nugget.
                for (int n = 0; n < moved; n++) {
                    // The ore index comes from the Mining level and a roll from 0 to 99.
                    int ore = MotherlodeRewards.ore(SkillProgress.level(p, "mining"), p.getRandom().nextInt(100));
                    String key = MotherlodeRewards.ORES[ore]; s.putInt(key, s.getInt(key) + 1);
                    // Nuggets stay pending until collect empties the sack completely.
                    if (p.getRandom().nextInt(100) < 3) s.putInt("PendingNuggets", s.getInt("PendingNuggets") + 1);
                }
                stack.shrink(moved); room -= moved; done += moved;
            }
        }
        // Returns 0 through tell when no pay-dirt was found, leaving the timer untouched.
        if (done == 0) return tell(p, "Mine the ore veins with a pickaxe to gather pay-dirt first.");
        // The timer is 200 overworld ticks, 10 seconds at 20 ticks per second, and each deposit
        // restarts it for the whole sack, including ore deposited earlier; clearing ReadyNotified
        // lets tick announce again.
        s.putLong("ReadyAt", p.server.overworld().getGameTime() + 200); s.putBoolean("ReadyNotified", false);
        // Marks the inventory changed and pushes the shrunken stacks to the client.
        p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges();
        tell(p, "Deposited " + done + " pay-dirt. Washing takes 10 seconds. Collect beside the water wheels.");
        return done;
    }

    static int collect(ServerPlayer p) {
        if (!canWork(p)) return 0;
        if (!near(p, 3747, 5660)) return tell(p, "Stand at the collection point beside the water wheels.");
        CompoundTag s = state(p); if (count(s) == 0) return tell(p, "Your sack is empty. Deposit pay-dirt at a hopper first.");
        long wait = s.getLong("ReadyAt") - p.server.overworld().getGameTime();
        // Rounds ticks up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2 seconds, 20
        // ticks gives 1.
        if (wait > 0) return tell(p, "Your pay-dirt is washing: " + ((wait + 19) / 20) + " seconds left.");
        int moved = 0, xp = 0;
        for (int i = 0; i < MotherlodeRewards.ORES.length; i++) {
            String key = MotherlodeRewards.ORES[i]; int held = s.getInt(key);
            // Hand out stacks until the ore runs out or the inventory stops accepting them.
            while (held > 0) {
                // Inventory add shrinks the stack by what fit, so given ends as the amount
                // actually placed; with 100 held, a full 64 stack leaves 36, and if only 10 of
                // those fit, 26 stay in the sack.
                ItemStack stack = new ItemStack(item(key), Math.min(64, held)); int given = stack.getCount();
                p.getInventory().add(stack); given -= stack.getCount(); held -= given; moved += given; xp += given * MotherlodeRewards.BONUS_XP[i];
                // The remaining count is stored after every stack so a partial collect keeps the
                // rest; a leftover stack ends this ore and moves on to the next.
                s.putInt(key, held); if (stack.getCount() > 0) break;
            }
        }
        // Pending nuggets are credited, and the timer removed, only once the sack is empty, so a
        // partial collect keeps them pending.
        if (count(s) == 0) { int n = s.getInt("PendingNuggets"); s.putInt("Nuggets", s.getInt("Nuggets") + n); s.remove("PendingNuggets"); s.remove("ReadyAt"); if (n > 0) tell(p, "Found " + n + " golden nuggets! /mlm rewards"); }
        // Experience counts only ore actually placed, at BONUS_XP per unit of that ore type.
        if (xp > 0) SkillProgress.addExperience(p, "mining", xp);
        p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges();
        tell(p, "Collected " + moved + " ore. " + count(s) + " remain in your sack." + (count(s) > 0 ? " Make inventory space to collect the rest." : ""));
        return moved;
    }

    static Item item(String id) {
        // An unknown id comes back as air from the item registry, which is turned into an
        // exception.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id));
        if (item == Items.AIR) throw new IllegalStateException("Missing Motherlode item: " + id);
        return item;
    }

    static int buy(ServerPlayer p, String reward) {
        if (!canWork(p)) return 0; if (!inMine(p)) return tell(p, "Visit Motherlode Mine to buy rewards.");
        // A negative price means an unknown reward and returns 0 without a message.
        CompoundTag s = state(p); int cost = MotherlodeRewards.price(reward); if (cost < 0) return 0;
        if (reward.equals("sack") && s.getBoolean("LargeSack")) return tell(p, "Your sack is already upgraded.");
        if (s.getInt("Nuggets") < cost) return tell(p, "You need " + cost + " golden nuggets for " + reward + ".");
        if (reward.equals("sack")) s.putBoolean("LargeSack", true);
        else { ItemStack stack = new ItemStack(item("prospector_" + reward)); if (!p.getInventory().add(stack.copy())) return tell(p, "Make inventory space before buying this reward."); CollectionLogData.recordActivityReward(p, ActivityRewardSources.id("motherlode_mine"), List.of(stack)); }
        // Nuggets are deducted only after the sack flag or item was granted.
        s.putInt("Nuggets", s.getInt("Nuggets") - cost); p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges(); tell(p, "Bought " + reward + " for " + cost + " golden nuggets."); return 1;
    }

    static int status(ServerPlayer p) { CompoundTag s = state(p); tell(p, "Motherlode Mine: level 30 Mining. Mine ore veins, deposit at a hopper, then collect by the water wheels."); tell(p, "Sack: " + count(s) + "/" + MotherlodeRewards.capacity(s.getBoolean("LargeSack")) + ". Golden nuggets: " + s.getInt("Nuggets") + ". /mlm join | deposit | collect | rewards"); return 1; }
    /**
     * The prices in this message are fixed text; buy charges whatever MotherlodeRewards.price
     * returns.
     */
    static int rewards(ServerPlayer p) { tell(p, "Golden nuggets: " + state(p).getInt("Nuggets") + ". Prospector helmet 40, jacket 60, legs 50, boots 30; larger sack 200. Use /mlm buy <reward>."); return 1; }
    /**
     * Dark blue underlined chat text that runs the given command when clicked.
     */
    static Component link(String text, String command) { return Component.literal(text).withStyle(s -> s.withColor(ChatFormatting.DARK_BLUE).withUnderlined(true).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))); }

    public static ItemStack createBook() {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages = new ArrayList<>();
        // TeleportBook fills the pages before the content component is built.
        TeleportBook.addPages(pages);
        // Generation 0 with the resolved flag set to true.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Teleport Book"), "AnotherScape", 0, pages, true));
        book.set(DataComponents.CUSTOM_NAME, Component.literal("Teleport Book").withStyle(ChatFormatting.AQUA));
        CompoundTag marker = new CompoundTag(); marker.putBoolean(BOOK, true); book.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));
        // TeleportBook marks the finished stack as current; refreshBooks elsewhere works on books
        // that carry this file's marker.
        TeleportBook.markCurrent(book);
        return book;
    }

    static boolean isBook(ItemStack s) {
        // A stack with no custom data reads as an empty tag, so the flag is false.
        return s.is(Items.WRITTEN_BOOK) && s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean(BOOK);
    }

    static int giveBook(ServerPlayer p) {
        // Existing books are refreshed first, then main inventory and offhand are checked, so a
        // player never receives a second copy from here.
        TeleportBook.refreshBooks(p);
        if (p.getInventory().items.stream().anyMatch(MotherlodeMine::isBook) || p.getInventory().offhand.stream().anyMatch(MotherlodeMine::isBook)) return tell(p, "You already have a Teleport Book. Right-click it to choose a destination.");
        ItemStack book = createBook();
        if (!p.getInventory().add(book)) return tell(p, "Make one inventory slot available, then use /teleportbook.");
        // BookGranted is set only after the book fits, so a full inventory leaves it false and the
        // next login retries.
        state(p).putBoolean("BookGranted", true); p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges();
        tell(p, "You received a Teleport Book. Right-click it and choose a destination.");
        return 1;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            TeleportBook.refreshBooks(p);
            // The automatic book is handed out once per player, tracked by BookGranted rather than
            // by holding a book.
            if (!state(p).getBoolean("BookGranted")) giveBook(p);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the whole mine compound to the new player entity on respawn, keeping sack, timer
        // and nuggets.
        if (event.getOriginal().getPersistentData().contains(ROOT)) event.getEntity().getPersistentData().put(ROOT, event.getOriginal().getPersistentData().getCompound(ROOT).copy());
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) { if (event.getServer().getLevel(OsrsMapDimension.OSRS_LEVEL) != null) setupStations(event.getServer()); }

    static void setupStations(MinecraftServer server) {
        // Only the hopper at 3748, 5672 and the sack at 3747, 5660 get station entities.
        ServerLevel level = server.getLevel(OsrsMapDimension.OSRS_LEVEL); if (level == null) throw new IllegalStateException("OSRS world unavailable");
        station(level, "hopper", 3748, 5672, "Motherlode Hopper - right-click");
        station(level, "sack", 3747, 5660, "Motherlode Sack - right-click");
    }

    static void station(ServerLevel level, String id, int x, int y, String label) {
        // Prepares the floor one tile east of the station; the result must land within 6 tiles on
        // both axes or setup fails with an exception.
        BlockPos pos = OsrsMapTraversal.prepareCoordinate(level, x + 1, y, 0);
        if (Math.abs(OsrsMapData.osrsX(pos.getX()) - x) > 6 || Math.abs(OsrsMapData.osrsY(pos.getZ()) - y) > 6) throw new IllegalStateException("Motherlode station has no safe cache floor: " + id);
        // Existing entities tagged with this id within 20 blocks are reused, so repeated setup
        // never duplicates a station.
        AABB area = new AABB(pos).inflate(20);
        // Clickable hitbox, sized through its saved tag.
        if (level.getEntitiesOfClass(Interaction.class, area, e -> id.equals(e.getPersistentData().getString(STATION))).isEmpty()) {
            Interaction interaction = EntityType.INTERACTION.create(level);
            // Width and height are written into the saved tag and loaded back, giving a 2.5 by 2.0
            // hitbox.
            CompoundTag tag = interaction.saveWithoutId(new CompoundTag()); tag.putFloat("width", 2.5F); tag.putFloat("height", 2.0F); interaction.load(tag);
            interaction.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5); interaction.getPersistentData().putString(STATION, id); interaction.setInvulnerable(true);
            // A rejected hitbox aborts setup, while the label stand's add result below goes
            // unchecked.
            if (!level.addFreshEntity(interaction)) throw new IllegalStateException("Station interaction rejected: " + id);
        }
        // Invisible marker armor stand that shows the floating label.
        if (level.getEntitiesOfClass(ArmorStand.class, area, e -> id.equals(e.getPersistentData().getString(STATION))).isEmpty()) {
            // Placed 2.1 blocks above the floor so the gold name floats above the hitbox.
            ArmorStand sign = EntityType.ARMOR_STAND.create(level); CompoundTag tag = sign.saveWithoutId(new CompoundTag()); tag.putBoolean("Marker", true); sign.load(tag); sign.setInvisible(true); sign.setNoGravity(true); sign.setInvulnerable(true); sign.moveTo(pos.getX() + 0.5, pos.getY() + 2.1, pos.getZ() + 0.5); sign.setCustomName(Component.literal(label).withStyle(ChatFormatting.GOLD)); sign.setCustomNameVisible(true); sign.getPersistentData().putString(STATION, id); level.addFreshEntity(sign);
        }
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Handles only the main hand, so a single click runs deposit or collect at most once.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getHand() != InteractionHand.MAIN_HAND) return;
        String id = event.getTarget().getPersistentData().getString(STATION);
        // Requires standing in the mine and within 6 blocks, since 36 is the squared distance.
        if (id.isEmpty() || !inMine(p) || p.distanceToSqr(event.getTarget()) > 36) return;
        // Cancelled with SUCCESS before routing, so vanilla interaction never runs even when
        // deposit or collect refuses.
        event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
        if (id.equals("hopper")) deposit(p); else if (id.equals("sack")) collect(p);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs every 20 server ticks, once a second.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            // Books are refreshed for every online player, even outside the mine.
            TeleportBook.refreshBooks(p);
            if (!inMine(p)) continue; CompoundTag s = state(p);
            // Announces once per batch, and only to players standing in the mine; a player away
            // when washing finishes hears it on entering.
            if (count(s) > 0 && s.getLong("ReadyAt") <= p.server.overworld().getGameTime() && !s.getBoolean("ReadyNotified")) { tell(p, "Your washed ore is ready. Collect at the sack by the water wheels."); s.putBoolean("ReadyNotified", true); }
            // Resetting the flag while washing or empty lets the next batch announce again.
            if (s.getLong("ReadyAt") > p.server.overworld().getGameTime() || count(s) == 0) s.putBoolean("ReadyNotified", false);
        }
    }

    static int tell(ServerPlayer p, String text) {
        p.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.GOLD));
        // Always returns 0 so handlers can end with return tell(...) as a failed command result.
        return 0;
    }

    public static String live(MinecraftServer server, String mode) throws Exception {
        // Runs only on the server thread; "test" calls MotherlodeLiveTest.run through reflection
        // and any mode other than "install" throws.
        if (!server.isSameThread()) throw new IllegalStateException("Server thread required");
        if (mode.equals("test")) return (String) Class.forName("com.alsavia.anotherscape.world.MotherlodeLiveTest").getMethod("run", MinecraftServer.class).invoke(null, server);
        if (!mode.equals("install")) throw new IllegalArgumentException(mode);
        if (liveInstalled) return "Motherlode Mine and Teleport Book already installed.\n";
        // Registering the class on the event bus activates its handlers, and register adds the
        // command tree to the running dispatcher.
        setupStations(server); NeoForge.EVENT_BUS.register(MotherlodeMine.class); register(server.getCommands().getDispatcher()); liveInstalled = true;
        // sendCommands pushes the new command tree to each client, and players without BookGranted
        // get the book immediately.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) { server.getCommands().sendCommands(p); if (!state(p).getBoolean("BookGranted")) giveBook(p); }
        return "Installed Motherlode Mine and Teleport Book; " + server.getPlayerList().getPlayerCount() + " online players updated.\n";
    }
}
