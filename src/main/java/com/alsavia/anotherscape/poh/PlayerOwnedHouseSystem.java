package com.alsavia.anotherscape.poh;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.block.PohObjectBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.item.AwakenersOrbMenu;
import com.alsavia.anotherscape.item.PohFurnitureItem;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.player.GroupIronmanSystem;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelNetwork;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.blay09.mods.waystones.api.MutableWaystone;
import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystoneStyle;
import net.blay09.mods.waystones.api.WaystoneVisibility;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.blay09.mods.waystones.core.WaystoneManagerImpl;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PlayerOwnedHouseSystem {
    /**
     * Every estate lives in this single dimension and plots are told apart only by their origin,
     * so each handler first compares the player's or level's dimension with this key and ignores
     * events anywhere else.
     */
    public static final ResourceKey<Level> HOUSE_LEVEL = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "player_houses"));

    /**
     * Key of the compound in the player's persistent data that holds all house state below; data()
     * reads it, store() writes it back, and onClone copies it so the state survives respawning.
     */
    private static final String ROOT = "AnotherscapePlayerOwnedHouse";
    /**
     * Layout version last applied by ensureBuilt. An absent key reads as 0, which isBlankStart
     * treats as a blank start and ensureBuilt treats as older than CURRENT_BUILD_VERSION.
     */
    private static final String BUILD_VERSION = "BuildVersion";
    /**
     * Stored altar tier. ensureBuilt raises any lower value to MAX_ALTAR_TIER, store() inserts it
     * when absent, and altarTier() clamps what it reads to the range 1 to 3.
     */
    private static final String ALTAR_TIER = "AltarTier";
    /**
     * Nested compound mapping each EstateUtility id to true once the owner has repaired it;
     * isUtilityRepaired reads it and repairUtility is its only writer.
     */
    private static final String REPAIRED_UTILITIES = "RepairedUtilities";
    /**
     * Return-point keys written by rememberReturn when a player enters from another dimension.
     * leave() uses them only when the dimension id parses, that level is loaded and is not the
     * house, and all three coordinates are stored as doubles.
     */
    private static final String RETURN_DIMENSION = "ReturnDimension";
    private static final String RETURN_X = "ReturnX";
    private static final String RETURN_Y = "ReturnY";
    private static final String RETURN_Z = "ReturnZ";
    private static final String RETURN_YAW = "ReturnYaw";
    private static final String RETURN_PITCH = "ReturnPitch";
    /**
     * UUID string of the estate the player currently stands in. It is removed while the player is
     * in their own house, so activeEstateOwner falls back to the player's own UUID whenever it is
     * absent or malformed.
     */
    private static final String ACTIVE_ESTATE_OWNER = "ActiveEstateOwner";
    /**
     * Cached result of the Group Ironman check against the host. onPlayerTick compares it with a
     * live check to notice when a guest leaves or joins the host's group, and then closes any
     * container they had open.
     */
    private static final String GROUP_ESTATE_ACCESS = "GroupEstateAccess";
    /**
     * Pending invitation, stored on the guest: the inviter's UUID here and, in INVITE_EXPIRES, the
     * overworld game time after which acceptInvite rejects it. A new invite overwrites the
     * previous one, so a guest holds at most one.
     */
    private static final String INVITED_BY = "InvitedBy";
    private static final String INVITE_EXPIRES = "InviteExpires";
    /**
     * Set once ensureBuilt decides the plot starts as an empty lot; nothing in this class ever
     * writes it back to false.
     */
    private static final String BLANK_START = "BlankStart";
    /**
     * Written on the butler NPC's own persistent data, not the player's. Its value is the owning
     * player's UUID string, which ties a butler to one estate for shop access and for duplicate
     * cleanup.
     */
    private static final String DEMON_BUTLER_OWNER = "PohDemonButlerOwner";
    /**
     * Tag on dropped item entities holding the UUID of the player whose drop it was; canPickupItem
     * reads it back to decide who may take the item.
     */
    private static final String HOUSE_DROP_OWNER = "AnotherscapePohDropOwner";
    /**
     * Game time of the last pickup-denied message, kept directly in the player's persistent data
     * outside ROOT, so repeated failed pickups show the message at most once per
     * MESSAGE_COOLDOWN_TICKS.
     */
    private static final String PICKUP_MESSAGE_TIME = "AnotherscapePohPickupMessageTime";
    /**
     * Raising this makes ensureBuilt run its rebuild or upgrade branch once more for every owner
     * whose stored version is lower, the next time their plot is entered or visited.
     */
    private static final int CURRENT_BUILD_VERSION = 7;
    /**
     * 1200 ticks, the 60 seconds quoted in the invitation message at 20 ticks per second.
     */
    private static final long INVITE_DURATION_TICKS = 20 * 60;
    /**
     * 40 ticks, two seconds between pickup-denied messages.
     */
    private static final long MESSAGE_COOLDOWN_TICKS = 40;
    private static final int MAX_ALTAR_TIER = 3;

    /**
     * Grid cell size for hashed plot origins. With PLOT_RADIUS 72 a plot spans 145 blocks per
     * axis, so two neighbouring grid origins leave a strip of 47 blocks between their plots (192
     * minus 145).
     */
    static final int PLOT_SPACING = 192;
    static final int PLOT_RADIUS = 72;
    /**
     * Y of every hashed plot origin. The grass floor sits at this Y, arrivals stand one block
     * above it, and onPlayerTick pulls back anyone below FLOOR_Y - 8, that is Y 56.
     */
    static final int FLOOR_Y = 64;
    /**
     * The fixed positions below are offsets from the plot origin, compared against a clicked
     * block's position minus that origin by utilityAt, the right-click handler and the break and
     * place guards.
     */
    private static final BlockPos PORTAL_NEXUS = new BlockPos(0, 1, -48);
    private static final BlockPos FAIRY_RING = new BlockPos(24, 1, -24);
    private static final BlockPos PRIVATE_WAYSTONE = new BlockPos(0, 1, 9);
    /**
     * The next two offsets hold no current feature; removeLegacyPrivateWaystone deletes any
     * waystone record found at them whenever ensureBuilt rebuilds a plot, so only PRIVATE_WAYSTONE
     * carries one.
     */
    private static final BlockPos PREVIOUS_PRIVATE_WAYSTONE = new BlockPos(18, 1, -18);
    private static final BlockPos LEGACY_PRIVATE_WAYSTONE = new BlockPos(-14, 1, -10);
    private static final BlockPos PRAYER_ALTAR = new BlockPos(48, 1, -52);
    private static final BlockPos TROPHY_LECTERN = new BlockPos(-48, 1, -24);
    private static final BlockPos MENAGERIE_BELL = new BlockPos(-48, 1, 24);
    private static final BlockPos RESTORATION_POOL = new BlockPos(0, 1, -24);
    private static final BlockPos KITCHEN_RANGE = new BlockPos(56, 1, -4);
    private static final BlockPos DEMON_BUTLER_HOME = new BlockPos(-8, 1, 8);
    /**
     * Block directly below the origin. Polished deepslate here is how ensureBuilt recognises a
     * built plot, and isCoreUtility keeps players from breaking or placing at it.
     */
    private static final BlockPos ESTATE_MARKER = new BlockPos(0, -1, 0);

    /**
     * Only static members; the class is never instantiated.
     */
    private PlayerOwnedHouseSystem() {}

    /**
     * Fails natural, chunk-generation, patrol and reinforcement spawns anywhere in the house
     * dimension so plots stay free of ambient mobs. Spawns of other types, such as spawn eggs,
     * spawners or commands, pass.
     */
    @SubscribeEvent
    public static void onMobSpawnPlacement(final MobSpawnEvent.SpawnPlacementCheck event) {
        if (event.getLevel().getLevel().dimension().equals(HOUSE_LEVEL) && isAmbientSpawn(event.getSpawnType())) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    private static boolean isAmbientSpawn(final MobSpawnType spawnType) {
        return spawnType == MobSpawnType.NATURAL
                || spawnType == MobSpawnType.CHUNK_GENERATION
                || spawnType == MobSpawnType.PATROL
                || spawnType == MobSpawnType.REINFORCEMENT;
    }

    /**
     * Registers /poh for player sources only. Bare /poh and /poh home both enter the caller's own
     * house, and each subcommand returns its handler's 1 or 0 as the command result. invite and
     * visit resolve their target through a player argument, so the target must be online.
     */
    @SubscribeEvent
    public static void registerCommands(final RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("poh")
                .requires(CommandSourceStack::isPlayer)
                .executes(context -> enter(context.getSource().getPlayerOrException()))
                .then(Commands.literal("home").executes(context -> enter(context.getSource().getPlayerOrException())))
                .then(Commands.literal("leave").executes(context -> leave(context.getSource().getPlayerOrException())))
                .then(Commands.literal("invite").then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> invite(context.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("accept").executes(context -> acceptInvite(context.getSource().getPlayerOrException())))
                .then(Commands.literal("visit").then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> visitGroupMember(context.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("info").executes(context -> showInfo(context.getSource().getPlayerOrException()))));
    }

    /**
     * Copies the house compound onto the new player entity after death or a return from the End,
     * so the return point, repairs, build version and active estate carry over; copy() keeps the
     * old and new entities from sharing one tag.
     */
    @SubscribeEvent
    public static void onClone(final PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            event.getEntity().getPersistentData().put(ROOT,
                    event.getOriginal().getPersistentData().getCompound(ROOT).copy());
        }
    }

    /**
     * A player who logs in while still inside the house dimension gets the furniture controllers
     * and exit of their active estate restored, without the layout work of ensureBuilt, and sees
     * the exit hint again.
     */
    @SubscribeEvent
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isHouseLevel(player.level())) {
            ensureFurnitureControllers(player.serverLevel(), plotOrigin(player.server, activeEstateOwner(player)));
            PlayerOwnedHouseExit.ensure(player.serverLevel(), plotOrigin(player.server, activeEstateOwner(player)));
            PlayerOwnedHouseExit.sendHint(player);
        }
    }

    /**
     * Runs each tick for players in the house dimension. It keeps a guest's cached group flag
     * current, and it returns anyone who has left the active plot's square or fallen more than
     * eight blocks below the floor to the plot's arrival point.
     */
    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isHouseLevel(player.level())) {
            return;
        }
        final var estateOwner = activeEstateOwner(player);
        if (!estateOwner.equals(player.getUUID())) {
            final var root = data(player);
            final boolean teamAccess = GroupIronmanSystem.sameGroupMember(player, estateOwner);
            // Writes only on a change, so the compound is not rewritten every tick. Losing team
            // access closes any open menu other than the player's own inventory, which cuts off a
            // container opened while still a teammate.
            if (root.getBoolean(GROUP_ESTATE_ACCESS) != teamAccess) {
                if (!teamAccess && player.containerMenu != player.inventoryMenu) {
                    player.closeContainer();
                }
                root.putBoolean(GROUP_ESTATE_ACCESS, teamAccess);
                store(player, root);
            }
        }
        final var origin = plotOrigin(player.server, estateOwner);
        // insidePlot ignores Y, so height is checked separately. With origin (384, 64, -192), a
        // player at x 457 (73 from the origin) or at y 55.5 is sent back, while one at x 456 and y
        // 56 stays.
        if (!insidePlot(origin, player.blockPosition()) || player.getY() < FLOOR_Y - 8) {
            // Only the owner triggers ensureBuilt, because it builds from the calling player's own
            // data; a guest is just teleported to the host's origin. The reminder goes to the
            // action bar.
            if (estateOwner.equals(player.getUUID())) {
                ensureBuilt(player, player.serverLevel());
            }
            teleportHome(player, player.serverLevel(), origin);
            player.displayClientMessage(Component.literal(
                    estateOwner.equals(player.getUUID())
                            ? "Use the Leave house marker or /poh leave to return."
                            : "Use the Leave house marker or /poh leave to leave your host's estate.").withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Decides block clicks in the house before other listeners. Checks run in this order: the
     * block must lie in the active estate, the exit always works, then ownership and group rights,
     * sneak pickup of furniture, the repair gate for utilities, furniture functions, and finally
     * the fixed positions of a furnished estate. Each handled path cancels the event through
     * consume().
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClick(final PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isHouseLevel(player.level())) {
            return;
        }
        final var estateOwner = activeEstateOwner(player);
        final var estateOrigin = plotOrigin(player.server, estateOwner);
        // Owners and guests alike are confined to the active estate's square, even if they stand
        // next to a neighbouring plot.
        if (!insidePlot(estateOrigin, event.getPos())) {
            player.displayClientMessage(Component.literal(
                            "You cannot interact outside your active estate.")
                    .withStyle(ChatFormatting.RED), true);
            consume(event);
            return;
        }
        // The exit is checked before permissions so any visitor, including a read-only guest, can
        // leave.
        if (PlayerOwnedHouseExit.isExit(player.serverLevel(), event.getPos())) {
            leave(player);
            consume(event);
            return;
        }
        // canUsePosition requires the block's saved owner to be the active estate owner and the
        // player to be that owner or in the owner's group. An invited guest outside the group
        // fails here on every block, which is what makes their visit read-only.
        if (!canUsePosition(player, event.getPos())) {
            denyGuestInteraction(player);
            consume(event);
            return;
        }
        // Offset from the estate origin, the form in which the fixed utility positions are stored.
        final var relative = event.getPos().subtract(estateOrigin);
        final var isOwner = estateOwner.equals(player.getUUID());
        // Teammates may still interact with blocks, but the item in their hand is never used on
        // them.
        if (!isOwner) {
            event.setUseItem(TriState.FALSE);
        }
        var furniture = controlledFurnitureAt(player.serverLevel(), event.getPos());
        // Sneak-clicking a furnishing never reaches its function: the owner picks it up and anyone
        // else is refused.
        if (player.isShiftKeyDown() && furniture != null) {
            if (isOwner) {
                pickUpFurniture(player, furniture);
            } else {
                denyForeignEstate(player);
            }
            consume(event);
            return;
        }
        // Placed furnishings map to a utility by their catalog function. Otherwise the fixed
        // estate positions are checked. A blank-start plot has only the private waystone of them.
        final var layoutOwner = isOwner ? player : player.server.getPlayerList().getPlayer(estateOwner);
        // The owner's data decides whether the estate has the fixed layout. If a guest's host is
        // offline the layout counts as fixed, though the utility gate below then refuses every
        // repairable facility because the owner must be online.
        final boolean fixedLayout = layoutOwner == null || !isBlankStart(layoutOwner);
        // A placed furnishing maps to a utility through its catalog function; only a click off any
        // furnishing consults utilityAt. On a blank-start plot the private waystone is the only
        // fixed position kept, so a click at the PORTAL_NEXUS offset there yields no utility.
        final var fixedUtility = furniture == null ? utilityAt(relative) : null;
        final var utility = furniture == null
                ? (fixedLayout || fixedUtility == EstateUtility.PRIVATE_WAYSTONE ? fixedUtility : null)
                : utilityFor(furniture.entry());
        // The pet house and the private waystone stay owner-only even for group teammates.
        if (!isOwner && (utility == EstateUtility.MENAGERIE || utility == EstateUtility.PRIVATE_WAYSTONE)) {
            denyForeignEstate(player);
            consume(event);
            return;
        }
        // Utilities are locked until repaired, and the repair record lives on the owner. An owner
        // clicking an unrepaired one attempts the repair, using up materials on success, and the
        // facility is not used on that click; a teammate only gets a message.
        if (utility != null) {
            final var owner = isOwner ? player : player.server.getPlayerList().getPlayer(estateOwner);
            if (owner == null || !isUtilityRepaired(owner, utility)) {
                if (isOwner) {
                    repairUtility(player, utility);
                } else {
                    player.displayClientMessage(Component.literal(owner == null
                            ? "The estate owner must be online to use this facility."
                            : "The estate owner needs to repair this facility first.").withStyle(ChatFormatting.RED), true);
                }
                consume(event);
                return;
            }
        }
        // Functions without a case, such as decorations, the fairy ring and the range, leave the
        // switch uncancelled. The fixed-position checks below all require furniture to be null, so
        // the clicked controller block then handles the click itself.
        if (furniture != null) {
            switch (furniture.entry().function()) {
                case PORTAL_NEXUS -> {
                    openPortalNexus(player);
                    consume(event);
                    return;
                }
                case TROPHY -> {
                    showTrophies(player);
                    consume(event);
                    return;
                }
                case MENAGERIE -> {
                    PohPetHouseStorage.interact(player, event.getHand(), furniture.position(), furniture.entry());
                    consume(event);
                    return;
                }
                case PRAYER_ALTAR -> {
                    useGildedAltar(player, event);
                    consume(event);
                    return;
                }
                case RESTORATION_POOL -> {
                    useRestorationPool(player, event.getPos());
                    consume(event);
                    return;
                }
                case ANVIL -> {
                    OsrsUtilityBlock.open(OsrsUtilityKind.ANVIL, player.level(), event.getPos(), player);
                    consume(event);
                    return;
                }
                case BANK -> {
                    OsrsUtilityBlock.open(OsrsUtilityKind.BANK, player.level(), event.getPos(), player);
                    consume(event);
                    return;
                }
                case SPIRIT_TREE -> {
                    OsrsQuickTravelNetwork.interactPlayerOwnedHouseSpiritTree(player, furniture.position());
                    consume(event);
                    return;
                }
                default -> {
                }
            }
        }
        // Blank-start plots stop here; the fixed facilities below exist only in the furnished
        // layout.
        if (!fixedLayout) {
            return;
        }
        // Every fixed position requires furniture to be null, so a furnishing placed over one of
        // these offsets uses its own function instead.
        if (furniture == null && relative.equals(PORTAL_NEXUS)) {
            openPortalNexus(player);
            consume(event);
        } else if (furniture == null && relative.equals(TROPHY_LECTERN)) {
            showTrophies(player);
            consume(event);
        } else if (furniture == null && relative.equals(MENAGERIE_BELL)) {
            useMenagerieBell(player, event.getHand());
            consume(event);
        } else if (furniture == null && relative.equals(PRAYER_ALTAR) && player.serverLevel().getBlockState(event.getPos()).is(ModBlocks.PRAYER_ALTAR.get())) {
            if (player.isShiftKeyDown()) {
                player.sendSystemMessage(Component.literal("Your gilded altar is already fully upgraded."));
                consume(event);
                return;
            }
            useGildedAltar(player, event);
            consume(event);
        } else if (furniture == null && isRestorationPool(relative)) {
            useRestorationPool(player, event.getPos());
            consume(event);
        }
    }

    /**
     * Offering bones from the used hand is tried first; only when offerBonesAtAltar returns false
     * does restoreAtAltar run, so one click never does both.
     */
    private static void useGildedAltar(final ServerPlayer player,
            final PlayerInteractEvent.RightClickBlock event) {
        if (!PrayerData.offerBonesAtAltar(player, event.getPos(), event.getHand())) {
            PrayerData.restoreAtAltar(player, event.getPos());
        }
    }

    /**
     * The estate's own Demon Butler opens the furnishing shop for its owner or the owner's group,
     * provided the butler's owner tag matches the player's active estate. Any other entity
     * interaction is cancelled unless the entity stands on the player's own plot; an unclaimed
     * position counts as not owned.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(final PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isHouseLevel(player.level())) {
            return;
        }
        if (event.getTarget() instanceof OsrsNpcEntity npc
                && isDemonButler(npc)
                && canUsePosition(player, npc.blockPosition())
                && activeEstateOwner(player).toString().equals(npc.getPersistentData().getString(DEMON_BUTLER_OWNER))) {
            PohFurnitureShop.open(player);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (!ownsPosition(player, event.getTarget().blockPosition())) {
            denyForeignEstate(player);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Same ownership rule for interactions that carry a hit position. A valid butler is left
     * uncancelled here so onEntityInteract can open the shop.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractSpecific(final PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isHouseLevel(player.level())) {
            return;
        }
        if (!ownsPosition(player, event.getTarget().blockPosition())) {
            if (event.getTarget() instanceof OsrsNpcEntity npc
                    && isDemonButler(npc)
                    && canUsePosition(player, npc.blockPosition())
                    && activeEstateOwner(player).toString().equals(npc.getPersistentData().getString(DEMON_BUTLER_OWNER))) {
                return;
            }
            denyForeignEstate(player);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Attacks are allowed only on entities standing on the attacker's own plot. ownsPosition is
     * false for unclaimed positions, so those are refused too, and teammates cannot attack
     * anything on a host's plot.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityAttack(final AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isHouseLevel(player.level())) {
            return;
        }
        if (!ownsPosition(player, event.getTarget().blockPosition())) {
            denyForeignEstate(player);
            event.setCanceled(true);
        }
    }

    /**
     * Only player breaks in the house are checked, always against the breaker's own plot rather
     * than the active estate, so a guest cannot break blocks on a host's plot, teammate or not.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(final BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !isHouseLevel(level)
                || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        final var actorOrigin = plotOrigin(player);
        if (!insidePlot(actorOrigin, event.getPos())) {
            event.setCanceled(true);
            denyForeignEstate(player);
            return;
        }
        // Breaking a furniture controller becomes a pickup. The break is cancelled so the block
        // drops nothing, and pickUpFurniture removes the instance and its blocks and returns the
        // item.
        if (isFurnitureController(event.getState())) {
            final var furniture = controlledFurnitureAt(level, event.getPos());
            if (furniture != null) {
                event.setCanceled(true);
                pickUpFurniture(player, furniture);
                return;
            }
        }
        // The two waystone blocks, the estate marker and the exit cannot be broken, even by the
        // owner.
        if (!insidePlot(actorOrigin, event.getPos())
                || isCoreUtility(event.getPos().subtract(actorOrigin))
                || PlayerOwnedHouseExit.isExit(level, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("That part of the estate is protected.")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Players may place only inside their own plot and off the core offsets. A placement with no
     * player behind it reaches the final cancel, so it is always refused in the house dimension.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isHouseLevel(level)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            final var relative = event.getPos().subtract(plotOrigin(player));
            if (insidePlot(plotOrigin(player), event.getPos()) && !isCoreUtility(relative)) {
                return;
            }
            player.displayClientMessage(Component.literal("You can only build inside your own estate plot.")
                    .withStyle(ChatFormatting.RED), true);
        }
        event.setCanceled(true);
    }

    /**
     * Runs after other listeners so the tag lands on the final item entity; a tossed item belongs
     * to the thrower.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onItemToss(final ItemTossEvent event) {
        if (isHouseLevel(event.getPlayer().level())) {
            markHouseDrop(event.getEntity(), event.getPlayer().getUUID());
        }
    }

    /**
     * A player's death drops in the house are tagged with that player, so other visitors cannot
     * take them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(final LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isHouseLevel(player.level())) {
            return;
        }
        for (final var drop : event.getDrops()) {
            markHouseDrop(drop, player.getUUID());
        }
    }

    /**
     * Block drops are tagged with the player who broke the block.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockDrops(final BlockDropsEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !isHouseLevel(level)
                || !(event.getBreaker() instanceof ServerPlayer player)) {
            return;
        }
        for (final var drop : event.getDrops()) {
            markHouseDrop(drop, player.getUUID());
        }
    }

    /**
     * Refused pickups show their message only after a cooldown. With previous 970: at tick 1000
     * the gap is 30, under 40, so nothing is shown; at tick 1010 it reaches 40, the message is
     * shown and 1010 is stored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemPickup(final ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !isHouseLevel(player.level())) {
            return;
        }
        if (canPickupItem(player, event.getItemEntity())) {
            return;
        }
        event.setCanPickup(TriState.FALSE);
        final long now = player.level().getGameTime();
        final long previous = player.getPersistentData().getLong(PICKUP_MESSAGE_TIME);
        if (now - previous >= MESSAGE_COOLDOWN_TICKS) {
            player.getPersistentData().putLong(PICKUP_MESSAGE_TIME, now);
            player.displayClientMessage(Component.literal(
                            "You cannot take another player's items from a house.")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Outside the house every pickup is allowed. Inside, the owner of the plot under the item is
     * used, or the picker's active estate owner when the item lies on no claimed plot.
     * PlayerOwnedHousePlotModel.canPickup decides from picker, that owner and the item's tag.
     * Failing that, the pickup is still allowed when the picker shares a group with the item's
     * tagged owner, or with the plot owner for untagged items.
     */
    public static boolean canPickupItem(final ServerPlayer player, final ItemEntity item) {
        if (!isHouseLevel(player.level())) {
            return true;
        }
        final var plotOwner = ownerAt(player.serverLevel(), item.blockPosition());
        final var effectiveOwner = plotOwner == null ? activeEstateOwner(player) : plotOwner;
        final var itemOwner = readUuid(item.getPersistentData().getString(HOUSE_DROP_OWNER));
        return PlayerOwnedHousePlotModel.canPickup(player.getUUID(), effectiveOwner, itemOwner)
                || GroupIronmanSystem.sameGroupMember(player, itemOwner == null ? effectiveOwner : itemOwner);
    }

    /**
     * Fluid may spread only within one owner's plot or out into unclaimed space. A flow into a
     * claimed block from a different plot or from unclaimed ground is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFluidPlace(final BlockEvent.FluidPlaceBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isHouseLevel(level)) {
            return;
        }
        final var destinationOwner = ownerAt(level, event.getPos());
        if (destinationOwner != null && !destinationOwner.equals(ownerAt(level, event.getLiquidPos()))) {
            event.setCanceled(true);
        }
    }

    /**
     * On a claimed plot only the owner, as a player, can trample farmland; mobs and other players
     * are stopped. Unclaimed farmland has no protection here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFarmlandTrample(final BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isHouseLevel(level)) {
            return;
        }
        final var owner = ownerAt(level, event.getPos());
        if (owner != null && !(event.getEntity() instanceof Player player && owner.equals(player.getUUID()))) {
            event.setCanceled(true);
        }
    }

    /**
     * The piston must stand on a claimed plot and face a block of the same owner. Once the
     * structure resolves, every pushed block, its destination, and every block it would destroy
     * must also belong to that owner, so nothing is pushed across a plot edge. If the helper is
     * missing or cannot resolve, the event is left as it is.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPistonMove(final PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isHouseLevel(level)) {
            return;
        }
        final var owner = ownerAt(level, event.getPos());
        if (owner == null || !owner.equals(ownerAt(level, event.getFaceOffsetPos()))) {
            event.setCanceled(true);
            return;
        }
        final var resolver = event.getStructureHelper();
        if (resolver == null || !resolver.resolve()) {
            return;
        }
        final boolean crossesBoundary = resolver.getToPush().stream().anyMatch(position ->
                        !owner.equals(ownerAt(level, position))
                                || !owner.equals(ownerAt(level, position.relative(event.getDirection()))))
                || resolver.getToDestroy().stream().anyMatch(position -> !owner.equals(ownerAt(level, position)));
        if (crossesBoundary) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs last so it filters the final lists. Blocks and entities on a claimed plot survive
     * unless that plot belongs to the player behind the explosion, taken as the indirect source,
     * so an explosion with no player behind it touches no claimed plot. Positions on unclaimed
     * ground are never removed from the lists.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(final ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isHouseLevel(level)) {
            return;
        }
        final var source = event.getExplosion().getIndirectSourceEntity();
        final var permittedOwner = source instanceof Player player ? player.getUUID() : null;
        event.getAffectedBlocks().removeIf(position -> {
            final var owner = ownerAt(level, position);
            return owner != null && !owner.equals(permittedOwner);
        });
        event.getAffectedEntities().removeIf(entity -> {
            final var owner = ownerAt(level, entity.blockPosition());
            return owner != null && !owner.equals(permittedOwner);
        });
    }

    /**
     * The deed toggles: used inside the house it leaves, anywhere else it enters the user's own
     * house.
     */
    public static void useDeed(final ServerPlayer player) {
        if (isHouseLevel(player.level())) {
            leave(player);
        } else {
            enter(player);
        }
    }

    /**
     * The return point is saved only when arriving from another dimension, so going home from a
     * teammate's plot keeps the original return. The active owner is reset to the player and the
     * plot built before the teleport, so onPlayerTick sees the player's own estate on arrival.
     */
    public static int enter(final ServerPlayer player) {
        if (!hasEstateAccess(player)) {
            player.sendSystemMessage(Component.literal(
                            "Complete 'An Estate Between Worlds' to receive a house deed.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        final var house = player.server.getLevel(HOUSE_LEVEL);
        if (house == null) {
            player.sendSystemMessage(Component.literal("The Player-Owned House dimension is unavailable.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!isHouseLevel(player.level())) {
            rememberReturn(player);
        }
        setActiveEstateOwner(player, player.getUUID());
        ensureBuilt(player, house);
        final var origin = plotOrigin(player);
        teleportHome(player, house, origin);
        // Quest progress is recorded on every successful entry, not only the first.
        QuestData.record(player, "enter_poh", 1);
        house.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.8F, 1.15F);
        player.sendSystemMessage(Component.literal(
                        isBlankStart(player)
                                ? "Welcome home. This open plot is yours to build on. Your Demon Butler sells furnishings as your Construction level rises."
                                : "Welcome home. Your existing estate has been preserved. Run /poh info for its utilities.")
                .withStyle(ChatFormatting.GOLD));
        PlayerOwnedHouseExit.sendHint(player);
        return 1;
    }

    /**
     * Uses the saved return point, or the overworld's shared spawn centred on its block with the
     * spawn angle when none is usable. Riding is stopped, velocity and fall distance are zeroed
     * and the active estate is cleared; the return point itself is kept until the next entry from
     * outside overwrites it.
     */
    public static int leave(final ServerPlayer player) {
        if (!isHouseLevel(player.level())) {
            player.sendSystemMessage(Component.literal("You are not inside your Player-Owned House."));
            return 0;
        }
        final var data = data(player);
        final var id = ResourceLocation.tryParse(data.getString(RETURN_DIMENSION));
        final var key = id == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, id);
        final var target = player.server.getLevel(key);
        // Excluding the house level stops a stored return from sending the player back into the
        // house.
        final var savedReturn = id != null
                && target != null
                && !key.equals(HOUSE_LEVEL)
                && data.contains(RETURN_X, Tag.TAG_DOUBLE)
                && data.contains(RETURN_Y, Tag.TAG_DOUBLE)
                && data.contains(RETURN_Z, Tag.TAG_DOUBLE);
        final var destination = savedReturn ? target : player.server.overworld();
        final double x = savedReturn ? data.getDouble(RETURN_X)
                : destination.getSharedSpawnPos().getX() + 0.5D;
        final double y = savedReturn ? data.getDouble(RETURN_Y)
                : destination.getSharedSpawnPos().getY();
        final double z = savedReturn ? data.getDouble(RETURN_Z)
                : destination.getSharedSpawnPos().getZ() + 0.5D;
        player.stopRiding();
        player.teleportTo(destination, x, y, z,
                savedReturn ? data.getFloat(RETURN_YAW) : destination.getSharedSpawnAngle(),
                savedReturn ? data.getFloat(RETURN_PITCH) : 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        clearActiveEstateOwner(player);
        return 1;
    }

    /**
     * Stores the invitation on the guest, replacing any earlier one. The expiry uses overworld
     * game time so it compares the same wherever accept runs: an invite sent at tick 5000 expires
     * at 6200.
     */
    private static int invite(final ServerPlayer owner, final ServerPlayer guest) {
        if (!hasEstateAccess(owner)) {
            owner.sendSystemMessage(Component.literal(
                            "You need your own estate before inviting guests.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (owner.getUUID().equals(guest.getUUID())) {
            owner.sendSystemMessage(Component.literal("You cannot invite yourself."));
            return 0;
        }
        final var guestData = data(guest);
        guestData.putString(INVITED_BY, owner.getUUID().toString());
        guestData.putLong(INVITE_EXPIRES,
                owner.server.overworld().getGameTime() + INVITE_DURATION_TICKS);
        store(guest, guestData);
        owner.sendSystemMessage(Component.literal(
                        "Invited " + guest.getName().getString() + " to your house.")
                .withStyle(ChatFormatting.GREEN));
        guest.sendSystemMessage(Component.literal(owner.getName().getString()
                        + " invited you to their Player-Owned House. Use /poh accept within 60 seconds. "
                        + guestAccessDescription(guest, owner.getUUID()))
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * An invitation is usable up to and including its expiry tick. A missing, malformed or expired
     * invite, or one whose owner is offline or has lost access, is cleared and refused. After a
     * successful visit the data is read again, since visitHouse has stored its own changes, and
     * the invite is cleared.
     */
    private static int acceptInvite(final ServerPlayer guest) {
        final var guestData = data(guest);
        final var ownerId = readUuid(guestData.getString(INVITED_BY));
        final long now = guest.server.overworld().getGameTime();
        if (ownerId == null || guestData.getLong(INVITE_EXPIRES) < now) {
            clearInvite(guest, guestData);
            guest.sendSystemMessage(Component.literal(
                            "You do not have an active house invitation.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        final var owner = guest.server.getPlayerList().getPlayer(ownerId);
        if (owner == null || !hasEstateAccess(owner)) {
            clearInvite(guest, guestData);
            guest.sendSystemMessage(Component.literal(
                            "That house invitation is no longer available.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        final int result = visitHouse(guest, owner);
        if (result > 0) {
            clearInvite(guest, data(guest));
            owner.sendSystemMessage(Component.literal(
                            guest.getName().getString() + " accepted your house invitation.")
                    .withStyle(ChatFormatting.GREEN));
        }
        return result;
    }

    /**
     * Visiting yourself is the same as entering. Group teammates need no invitation, only that the
     * owner is online and has estate access.
     */
    public static int visitGroupMember(final ServerPlayer guest, final ServerPlayer owner) {
        if (guest.getUUID().equals(owner.getUUID())) {
            return enter(guest);
        }
        if (!GroupIronmanSystem.sameGroup(guest, owner)) {
            guest.sendSystemMessage(Component.literal(
                            "You can only visit a member of your own Group Ironman team. Other players must invite you with /poh invite.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!hasEstateAccess(owner)) {
            guest.sendSystemMessage(Component.literal(
                            "That teammate has not unlocked their estate yet.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        final int result = visitHouse(guest, owner);
        if (result > 0) {
            owner.sendSystemMessage(Component.literal(
                            guest.getName().getString() + " is visiting your house.")
                    .withStyle(ChatFormatting.GREEN));
        }
        return result;
    }

    /**
     * Shared by invitations and group visits. The host's plot is built from the host's own data,
     * the guest's return point is saved only when coming from outside the house, and the guest is
     * bound to the host's estate before the teleport.
     */
    private static int visitHouse(final ServerPlayer guest, final ServerPlayer owner) {
        final var house = guest.server.getLevel(HOUSE_LEVEL);
        if (house == null) {
            guest.sendSystemMessage(Component.literal(
                            "The Player-Owned House dimension is unavailable.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!isHouseLevel(guest.level())) {
            rememberReturn(guest);
        }
        ensureBuilt(owner, house);
        setActiveEstateOwner(guest, owner.getUUID());
        final var origin = plotOrigin(owner);
        teleportHome(guest, house, origin);
        house.playSound(null, guest.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.8F, 1.15F);
        guest.sendSystemMessage(Component.literal("Visiting "
                        + owner.getName().getString() + "'s house. "
                        + guestAccessDescription(guest, owner.getUUID()) + " Use /poh leave to return.")
                .withStyle(ChatFormatting.GOLD));
        PlayerOwnedHouseExit.sendHint(guest);
        return 1;
    }

    /**
     * Removes both invitation keys and saves the compound.
     */
    private static void clearInvite(final ServerPlayer player, final CompoundTag root) {
        root.remove(INVITED_BY);
        root.remove(INVITE_EXPIRES);
        store(player, root);
    }

    /**
     * Does nothing if any slot already holds a deed. When the inventory cannot take it, the deed
     * is dropped at the player's feet.
     */
    public static void grantDeed(final ServerPlayer player) {
        if (owns(player, ModItems.HOUSE_DEED.get())) {
            return;
        }
        final var deed = new ItemStack(ModItems.HOUSE_DEED.get());
        if (!player.getInventory().add(deed)) {
            player.drop(deed, false);
        }
        player.sendSystemMessage(Component.literal("Estate unlocked: you received a permanent House Deed.")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    /**
     * Accepts null and returns false for it.
     */
    public static boolean isHouseLevel(final Level level) {
        return level != null && level.dimension().equals(HOUSE_LEVEL);
    }

    /**
     * Server players use the claimed origin from saved data; any other player falls back to the
     * plain hash, which has no claim behind it.
     */
    public static BlockPos plotOrigin(final Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return plotOrigin(serverPlayer.server, serverPlayer.getUUID());
        }
        return plotOrigin(player.getUUID());
    }

    /**
     * Hands the hashed origin to PlayerOwnedHouseSavedData.claim and uses whatever origin it
     * returns, so every server-side plot lookup goes through the saved claim.
     */
    private static BlockPos plotOrigin(final MinecraftServer server, final UUID owner) {
        return PlayerOwnedHouseSavedData.get(server).claim(owner, plotOrigin(owner));
    }

    /**
     * Mixes the two UUID halves with rotations, keeps 14 bits per axis (0 to 16383) and centres
     * them, giving grid cells -8192 to 8191. Times PLOT_SPACING that spans X and Z from -1,572,864
     * to 1,572,672. The result depends only on the UUID, and different UUIDs can share a cell.
     */
    static BlockPos plotOrigin(final UUID uuid) {
        final long high = uuid.getMostSignificantBits();
        final long low = uuid.getLeastSignificantBits();
        final int gridX = (int) ((high ^ Long.rotateLeft(low, 17)) & 0x3FFF) - 8192;
        final int gridZ = (int) ((low ^ Long.rotateLeft(high, 29)) & 0x3FFF) - 8192;
        return new BlockPos(gridX * PLOT_SPACING, FLOOR_Y, gridZ * PLOT_SPACING);
    }

    /**
     * Creative mode, a deed anywhere in the inventory, or the completed estate quest each grant
     * access on their own.
     */
    private static boolean hasEstateAccess(final ServerPlayer player) {
        return player.isCreative()
                || owns(player, ModItems.HOUSE_DEED.get())
                || QuestData.isCompleted(player, QuestType.AN_ESTATE_BETWEEN_WORLDS);
    }

    /**
     * Brings the caller's own plot up to date. When the stored version is behind or the marker
     * under the origin is missing, old waystone records and ambient monsters are removed and the
     * plot is rebuilt as one of three: an empty lot for a blank start that is behind, an in-place
     * upgrade for version 3 or later, or else the full furnished layout. Then the marker and
     * current version are written. Controllers, waystone, butler and exit are re-ensured on every
     * call.
     */
    private static void ensureBuilt(final ServerPlayer player, final ServerLevel level) {
        final var data = data(player);
        final var origin = plotOrigin(player);
        final int previousBuildVersion = data.getInt(BUILD_VERSION);
        var changed = false;
        // Altar tier is forced to the maximum for every owner.
        if (!data.contains(ALTAR_TIER, Tag.TAG_INT) || data.getInt(ALTAR_TIER) < MAX_ALTAR_TIER) {
            data.putInt(ALTAR_TIER, MAX_ALTAR_TIER);
            changed = true;
        }
        // Anything but polished deepslate below the origin counts as an unbuilt plot.
        final var substrate = level.getBlockState(origin.below());
        final boolean missingErectedSubstrate = !substrate.is(Blocks.POLISHED_DEEPSLATE);
        // PlayerOwnedHousePlotModel.startsBlank weighs the stored flag, the old version and the
        // missing marker; once it yields true the flag is stored and stays.
        final boolean blankStart = PlayerOwnedHousePlotModel.startsBlank(
                data.getBoolean(BLANK_START), previousBuildVersion, missingErectedSubstrate);
        if (blankStart) {
            data.putBoolean(BLANK_START, true);
        }
        // Example: version 5 with the marker present is rebuilt because 5 is below 7; without a
        // blank start it goes to upgradeCacheEstate, which also swaps the pet house since 5 is
        // below 7. A plot at version 7 whose marker is gone also enters here, and because its
        // version is 3 or more it is upgraded in place, not emptied.
        final boolean requiresBlankRebuild = previousBuildVersion < CURRENT_BUILD_VERSION
                || missingErectedSubstrate;
        if (requiresBlankRebuild) {
            removeLegacyPrivateWaystone(level, origin);
            removeAmbientHostiles(level, origin);
            if (blankStart && previousBuildVersion < CURRENT_BUILD_VERSION) {
                buildBlankEstate(level, origin);
            } else if (previousBuildVersion >= 3) {
                // Upgrade an established estate in place instead of rebuilding it.
                upgradeCacheEstate(level, origin, previousBuildVersion);
            } else {
                buildEstate(level, origin, MAX_ALTAR_TIER);
            }
            // Writing the marker and version here means the rebuild branch runs once, until the
            // marker goes missing or the version constant is raised.
            level.setBlock(origin.offset(ESTATE_MARKER), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
            data.putInt(BUILD_VERSION, CURRENT_BUILD_VERSION);
            changed = false;
        }
        store(player, data);
        ensureFurnitureControllers(level, origin);
        // The waystone is placed whether or not the utility is repaired; the repair state only
        // decides whether it is activated for the owner.
        ensurePrivateWaystone(player, level,
                origin.offset(PRIVATE_WAYSTONE), isUtilityRepaired(player, EstateUtility.PRIVATE_WAYSTONE));
        ensureDemonButler(player, level, origin);
        PlayerOwnedHouseExit.ensure(level, origin);
    }

    /**
     * Empties a 129 by 129 square (offsets -64 to 64) from Y+1 to Y+13 and lays grass over dirt
     * over smooth stone. Removing the asset anchors afterwards deletes every map object the plot's
     * chunks held.
     */
    private static void buildBlankEstate(final ServerLevel level, final BlockPos origin) {
        final int radius = 64;
        // Clear the plot and lay a flat grass floor over dirt and smooth stone.
        fill(level, origin.offset(-radius, 1, -radius), origin.offset(radius, 13, radius), Blocks.AIR.defaultBlockState());
        fill(level, origin.offset(-radius, -2, -radius), origin.offset(radius, -2, radius), Blocks.SMOOTH_STONE.defaultBlockState());
        fill(level, origin.offset(-radius, -1, -radius), origin.offset(radius, -1, radius), Blocks.DIRT.defaultBlockState());
        fill(level, origin.offset(-radius, 0, -radius), origin.offset(radius, 0, radius), Blocks.GRASS_BLOCK.defaultBlockState());
        // Set after the floor fill so the marker replaces the dirt directly under the origin.
        level.setBlock(origin.below(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
        clearEstateAssetAnchors(level, origin);
    }

    /**
     * Each chunk's map assets hang on one anchor block at the chunk's minimum X and Z corner, one
     * block above the minimum build height. Example: origin X 384 covers X 320 to 448, so chunk
     * columns 20 through 28 are cleared.
     */
    private static void clearEstateAssetAnchors(final ServerLevel level, final BlockPos origin) {
        final int radius = 64;
        final int minChunkX = Math.floorDiv(origin.getX() - radius, 16);
        final int maxChunkX = Math.floorDiv(origin.getX() + radius, 16);
        final int minChunkZ = Math.floorDiv(origin.getZ() - radius, 16);
        final int maxChunkZ = Math.floorDiv(origin.getZ() + radius, 16);
        final int anchorY = level.getMinBuildHeight() + 1;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                final var anchor = new BlockPos(chunkX << 4, anchorY, chunkZ << 4);
                if (level.getBlockState(anchor).is(ModBlocks.OSRS_MAP_ASSET.get())) {
                    level.setBlock(anchor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * A version 3 plot gets its room walls and roofs rebuilt, and anything below 7 gets the pet
     * house swap. Utility blocks at the fixed offsets are then cleared and controllers re-placed
     * for the furnishings already present.
     */
    private static void upgradeCacheEstate(final ServerLevel level, final BlockPos origin,
            final int previousBuildVersion) {
        if (previousBuildVersion == 3) {
            buildCacheRoomArchitecture(level, origin);
        }
        if (previousBuildVersion < 7) {
            // Swap the default pet house object for the current model.
            upgradeDefaultPetHouse(level, origin);
        }
        clearLegacyFurnitureTargets(level, origin);
        ensureFurnitureControllers(level, origin);
    }

    /**
     * Looks only in the chunk holding offset (-54, 1, 20) for an instance of object 29231 that
     * resolves to that block, and replaces it with object 26832, keeping its placement and
     * clearing its animation fields. The method returns after the first match, and the chunk is
     * marked unsaved so the change is kept.
     */
    private static void upgradeDefaultPetHouse(final ServerLevel level, final BlockPos origin) {
        final var startingPosition = origin.offset(-54, 1, 20);
        final int chunkX = Math.floorDiv(startingPosition.getX(), 16);
        final int chunkZ = Math.floorDiv(startingPosition.getZ(), 16);
        final int anchorY = level.getMinBuildHeight() + 1;
        final var anchor = new BlockPos(chunkX << 4, anchorY, chunkZ << 4);
        if (!(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity blockEntity)) {
            return;
        }
        for (final var instance : blockEntity.instances()) {
            if (instance.objectId() != 29231
                    || !instancePosition(anchor, instance).equals(startingPosition)) {
                continue;
            }
            blockEntity.replaceInstance(instance, new OsrsMapAssetBlockEntity.Instance(
                    26832, instance.type(), instance.orientation(),
                    instance.x2(), instance.y2(), instance.z2(),
                    instance.door(), instance.controlX(), instance.controlY(), instance.controlZ(),
                    instance.doubleSided(), -1, 0, 0));
            level.getChunk(chunkX, chunkZ).setUnsaved(true);
            return;
        }
    }

    /**
     * The lookup is tried at each offset and one block above it; only the database record is
     * removed here, not the blocks.
     */
    private static void removeLegacyPrivateWaystone(final ServerLevel level, final BlockPos origin) {
        for (final var relative : List.of(LEGACY_PRIVATE_WAYSTONE, PREVIOUS_PRIVATE_WAYSTONE)) {
            final var position = origin.offset(relative);
            WaystonesAPI.getWaystoneAt(level, position)
                    .or(() -> WaystonesAPI.getWaystoneAt(level, position.above()))
                    .ifPresent(waystone -> WaystonesAPI.removeWaystoneFromDatabase(level.getServer(), waystone));
        }
    }

    /**
     * The box is the origin block grown by 68 horizontally and 16 vertically, X from origin-68 to
     * origin+69, a little wider than the 64-block build. Monsters that are player pets are kept;
     * every other monster in the box is discarded.
     */
    private static void removeAmbientHostiles(final ServerLevel level, final BlockPos origin) {
        final var estate = new AABB(origin).inflate(68.0D, 16.0D, 68.0D);
        level.getEntitiesOfClass(Monster.class, estate,
                        monster -> !(monster instanceof OsrsNpcEntity npc) || !npc.isPlayerPet())
                .forEach(Entity::discard);
    }

    /**
     * Searches 64 blocks around the origin, 16 up and down, for entities tagged with this owner.
     * The first real Demon Butler is kept and any other tagged entity is discarded; a new butler
     * is spawned at DEMON_BUTLER_HOME when none is kept. The kept or new butler is always
     * reconfigured.
     */
    private static void ensureDemonButler(final ServerPlayer owner, final ServerLevel level,
            final BlockPos origin) {
        final String ownerId = owner.getUUID().toString();
        final var estate = new AABB(origin).inflate(64.0D, 16.0D, 64.0D);
        final var matches = level.getEntitiesOfClass(OsrsNpcEntity.class, estate,
                npc -> ownerId.equals(npc.getPersistentData().getString(DEMON_BUTLER_OWNER)));
        OsrsNpcEntity butler = null;
        for (final var candidate : matches) {
            // Keep the first demon butler; discard duplicates and any other entity carrying the owner tag.
            if (butler == null && candidate.getType() == OsrsGeneratedContent.DEMON_BUTLER.get()) {
                butler = candidate;
                continue;
            }
            candidate.discard();
        }
        // If the entity type yields no instance, no butler is spawned this time; the next
        // ensureBuilt tries again.
        if (butler == null) {
            butler = OsrsGeneratedContent.DEMON_BUTLER.get().create(level);
            if (butler == null) {
                return;
            }
            final var home = origin.offset(DEMON_BUTLER_HOME);
            butler.moveTo(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D, 0.0F, 0.0F);
            configureDemonButler(butler, ownerId);
            level.addFreshEntity(butler);
            return;
        }
        configureDemonButler(butler, ownerId);
    }

    /**
     * No AI, invulnerable, silent and never despawning, so the butler stays where it was placed.
     * The role string is one of the two tags isDemonButler checks.
     */
    private static void configureDemonButler(final OsrsNpcEntity butler, final String ownerId) {
        butler.getPersistentData().putString(DEMON_BUTLER_OWNER, ownerId);
        butler.getPersistentData().putString("anotherscapeSpawnHubRole", "Demon Butler");
        butler.setCustomName(Component.literal("Demon Butler"));
        butler.setCustomNameVisible(true);
        butler.setPersistenceRequired();
        butler.setNoAi(true);
        butler.setInvulnerable(true);
        butler.setSilent(true);
    }

    /**
     * Needs both tags: a non-empty owner and the butler role string.
     */
    private static boolean isDemonButler(final OsrsNpcEntity npc) {
        return !npc.getPersistentData().getString(DEMON_BUTLER_OWNER).isEmpty()
                && "Demon Butler".equals(npc.getPersistentData().getString("anotherscapeSpawnHubRole"));
    }

    /**
     * Replaces the block at a range position with the triple range. A furnace there with at least
     * three slots has its input, fuel and output copied before setBlock replaces the block entity;
     * they go into slots 0, 3 and 4 of the new one. Any other block there yields an empty range.
     */
    private static void ensureTripleKitchenRange(final ServerLevel level, final BlockPos position) {
        if (level.getBlockState(position).is(ModBlocks.ESTATE_TRIPLE_RANGE.get())) {
            return;
        }
        var oldInput = ItemStack.EMPTY;
        var oldFuel = ItemStack.EMPTY;
        var oldOutput = ItemStack.EMPTY;
        if (level.getBlockState(position).is(ModBlocks.OSRS_FURNACE.get())
                && level.getBlockEntity(position) instanceof Container old
                && old.getContainerSize() >= 3) {
            oldInput = old.getItem(0).copy();
            oldFuel = old.getItem(1).copy();
            oldOutput = old.getItem(2).copy();
        }
        level.setBlock(position,
                ModBlocks.ESTATE_TRIPLE_RANGE.get().defaultBlockState(),
                Block.UPDATE_ALL);
        if (level.getBlockEntity(position) instanceof Container upgraded) {
            upgraded.setItem(0, oldInput);
            upgraded.setItem(3, oldFuel);
            upgraded.setItem(4, oldOutput);
            upgraded.setChanged();
        }
    }

    /**
     * Full furnished layout: the same cleared grass square as a blank start, a 23 by 23 smooth
     * sandstone floor under each cached room, the marker, then wall collision, room walls and
     * roofs, map object anchors and furniture controllers, in that order.
     */
    private static void buildEstate(final ServerLevel level, final BlockPos origin,
            final int altarTier) {
        final int radius = 64;
        // Clear the plot and lay a flat grass floor over dirt and smooth stone.
        fill(level, origin.offset(-radius, 1, -radius), origin.offset(radius, 13, radius), Blocks.AIR.defaultBlockState());
        fill(level, origin.offset(-radius, -2, -radius), origin.offset(radius, -2, radius), Blocks.SMOOTH_STONE.defaultBlockState());
        fill(level, origin.offset(-radius, -1, -radius), origin.offset(radius, -1, radius), Blocks.DIRT.defaultBlockState());
        fill(level, origin.offset(-radius, 0, -radius), origin.offset(radius, 0, radius), Blocks.GRASS_BLOCK.defaultBlockState());
        // Give every cache room a smooth sandstone floor.
        for (final var room : PlayerOwnedHouseCacheLayout.rooms()) {
            fill(level, origin.offset(room.centerX() - 11, 0, room.centerZ() - 11),
                    origin.offset(room.centerX() + 11, 0, room.centerZ() + 11),
                    Blocks.SMOOTH_SANDSTONE.defaultBlockState());
        }
        level.setBlock(origin.below(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
        installCacheWallCollision(level, origin);
        buildCacheRoomArchitecture(level, origin);
        installCacheObjectAnchors(level, origin);
        installCacheInteractionTargets(level, origin);
    }

    private static void buildCacheRoomArchitecture(final ServerLevel level, final BlockPos origin) {
        for (final var room : PlayerOwnedHouseCacheLayout.rooms()) {
            buildCacheRoomArchitecture(level, origin, room);
        }
    }

    /**
     * Walls are 25 blocks per side (offsets -12 to 12) and 5 high. On a side with a door the
     * middle five columns are open up to Y 3; on a side without, those columns hold glass at Y 2
     * and 3. Both ends of each side are chiseled quartz pillars at every height.
     */
    private static void buildCacheRoomArchitecture(final ServerLevel level, final BlockPos origin,
            final PlayerOwnedHouseCacheLayout.Room room) {
        final var wall = Blocks.QUARTZ_BRICKS.defaultBlockState();
        final var pillar = Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
        final var window = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        final int half = 12;
        final int wallHeight = 5;
        for (final var side : PlayerOwnedHouseCacheLayout.Side.values()) {
            final boolean doorway = PlayerOwnedHouseCacheLayout.hasDoor(room, side);
            for (int along = -half; along <= half; along++) {
                final boolean doorOpening = doorway && Math.abs(along) <= 2;
                for (int y = 1; y <= wallHeight; y++) {
                    if (doorOpening && y <= 3) {
                        continue;
                    }
                    // A side whose stepX is 0 runs along X and sits at Z = centre plus stepZ times
                    // 12, and the reverse for a side whose stepZ is 0.
                    final int x = room.centerX() + (side.stepX == 0 ? along : side.stepX * half);
                    final int z = room.centerZ() + (side.stepZ == 0 ? along : side.stepZ * half);
                    var material = !doorway && Math.abs(along) <= 2 && y >= 2 && y <= 3
                            ? window : wall;
                    if (Math.abs(along) == half) {
                        material = pillar;
                    }
                    level.setBlock(origin.offset(x, y, z), material, Block.UPDATE_CLIENTS);
                }
            }
        }
        // The lantern hangs at the centre at Y 5, the top wall row, just under the first roof
        // layer.
        level.setBlock(origin.offset(room.centerX(), wallHeight, room.centerZ()),
                Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Cap the room with a stepped roof.
        for (int layer = 0; layer < 4; layer++) {
            // Each layer shrinks by three: extents 12, 9, 6 and 3 at Y 6 to 9, a top slab first,
            // bricks in between and polished granite on top.
            final int inset = layer * 3;
            final int extent = half - inset;
            final int y = wallHeight + 1 + layer;
            final var roof = layer == 0
                    ? Blocks.BRICK_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP)
                    : layer == 3 ? Blocks.POLISHED_GRANITE.defaultBlockState() : Blocks.BRICKS.defaultBlockState();
            fill(level, origin.offset(room.centerX() - extent, y, room.centerZ() - extent),
                    origin.offset(room.centerX() + extent, y, room.centerZ() + extent), roof);
        }
    }

    /**
     * Placements are stored in half-block units, so the origin is doubled before offsetting.
     * Example: origin X 384 and x2 -13 give 755; half of that floors to 377, in chunk 23 with
     * anchor X 368, and the instance keeps 755 - 736 = 19 half-blocks from the anchor. Y is made
     * relative to the anchor's own Y the same way.
     */
    private static void installCacheObjectAnchors(final ServerLevel level, final BlockPos origin) {
        final var byChunk = new HashMap<Long, List<OsrsMapAssetBlockEntity.Instance>>();
        final int anchorY = level.getMinBuildHeight() + 1;
        for (final var placement : PlayerOwnedHouseCacheLayout.placements()) {
            final int worldX2 = origin.getX() * 2 + placement.x2();
            final int worldY2 = origin.getY() * 2 + placement.y2();
            final int worldZ2 = origin.getZ() * 2 + placement.z2();
            final int chunkX = Math.floorDiv(Math.floorDiv(worldX2, 2), 16);
            final int chunkZ = Math.floorDiv(Math.floorDiv(worldZ2, 2), 16);
            final int anchorX = chunkX << 4;
            final int anchorZ = chunkZ << 4;
            // Animation mode is 1 only when the placement has an animation id of 0 or more.
            final int animationMode = placement.animationId() < 0 ? 0 : 1;
            byChunk.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), ignored -> new ArrayList<>())
                    .add(new OsrsMapAssetBlockEntity.Instance(
                            placement.objectId(), placement.type(), placement.orientation(),
                            worldX2 - anchorX * 2, worldY2 - anchorY * 2, worldZ2 - anchorZ * 2,
                            false, 0, 0, 0, true, placement.animationId(), animationMode, 0));
        }
        // Every chunk over the 64-block build is visited. Chunks with no placements lose their
        // anchor block; the others get an anchor whose instance list is replaced wholesale.
        final int minChunkX = Math.floorDiv(origin.getX() - 64, 16);
        final int maxChunkX = Math.floorDiv(origin.getX() + 64, 16);
        final int minChunkZ = Math.floorDiv(origin.getZ() - 64, 16);
        final int maxChunkZ = Math.floorDiv(origin.getZ() + 64, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                final var chunk = level.getChunk(chunkX, chunkZ);
                final var anchor = new BlockPos(chunkX << 4, anchorY, chunkZ << 4);
                final var instances = byChunk.get(ChunkPos.asLong(chunkX, chunkZ));
                if (instances == null || instances.isEmpty()) {
                    if (chunk.getBlockState(anchor).is(ModBlocks.OSRS_MAP_ASSET.get())) {
                        level.setBlock(anchor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                    continue;
                }
                final var anchorState = ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState();
                // The anchor block and its entity are written straight into the chunk; an existing
                // map-asset entity is reused, and a new one is attached only when the chunk does
                // not already hold it.
                chunk.setBlockState(anchor, anchorState, false);
                final OsrsMapAssetBlockEntity blockEntity =
                        chunk.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity existing
                        ? existing
                        : new OsrsMapAssetBlockEntity(anchor, anchorState);
                if (chunk.getBlockEntity(anchor) != blockEntity) {
                    chunk.setBlockEntity(blockEntity);
                }
                // setInstances replaces the whole list, so a full rebuild drops any furnishings
                // placed earlier in these chunks.
                blockEntity.setInstances(instances);
                chunk.setUnsaved(true);
            }
        }
    }

    /**
     * For each wall placement, fills a strip of collision blocks three wide and four high (Y 1 to
     * 4), centred on the block containing the wall plane. Example: a plane at x2 -25 floors to X
     * offset -13. Even orientations run the strip along Z and odd ones along X.
     */
    private static void installCacheWallCollision(final ServerLevel level, final BlockPos origin) {
        final var collision = ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState();
        for (final var placement : PlayerOwnedHouseCacheLayout.placements()) {
            if (!placement.wall()) {
                continue;
            }
            // Convert the half-block wall plane to the block that contains it.
            final int centerX = origin.getX() + Math.floorDiv(placement.wallPlaneX2(), 2);
            final int centerZ = origin.getZ() + Math.floorDiv(placement.wallPlaneZ2(), 2);
            // Extend the collision one block to either side along the wall.
            for (int along = -1; along <= 1; along++) {
                final int x = centerX + ((placement.orientation() & 1) == 0 ? 0 : along);
                final int z = centerZ + ((placement.orientation() & 1) == 0 ? along : 0);
                for (int y = 1; y <= 4; y++) {
                    level.setBlock(new BlockPos(x, origin.getY() + y, z),
                            collision, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    private static void installCacheInteractionTargets(final ServerLevel level, final BlockPos origin) {
        ensureFurnitureControllers(level, origin);
    }

    /**
     * Removes utility blocks only, at the fixed utility offsets and at four heights of the
     * restoration pool column; any other block at those spots is left.
     */
    private static void clearLegacyFurnitureTargets(final ServerLevel level, final BlockPos origin) {
        final List<BlockPos> singleTargets = new ArrayList<>(List.of(
                PORTAL_NEXUS,
                TROPHY_LECTERN,
                MENAGERIE_BELL,
                PRAYER_ALTAR,
                new BlockPos(-48, 1, -52),
                new BlockPos(-54, 1, -43),
                new BlockPos(-42, 1, -43),
                new BlockPos(56, 1, -30),
                new BlockPos(55, 1, -24),
                new BlockPos(56, 1, -17)));
        for (int y = RESTORATION_POOL.getY(); y <= RESTORATION_POOL.getY() + 3; y++) {
            singleTargets.add(new BlockPos(RESTORATION_POOL.getX(), y, RESTORATION_POOL.getZ()));
        }
        for (final var relative : singleTargets) {
            final var position = origin.offset(relative);
            if (level.getBlockState(position).is(ModBlocks.OSRS_UTILITY.get())) {
                level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Gathers every catalogued furnishing from the anchors over the full 72-block plot radius,
     * wider than the 64-block build. The first pass removes object blocks from all their cells and
     * the second re-places controllers and collision. Clearing everything first means cells shared
     * by neighbouring furnishings have their bounds merged from scratch, without bounds left by
     * furnishings that are gone.
     */
    private static void ensureFurnitureControllers(final ServerLevel level,
            final BlockPos origin) {
        // Collect every catalogued furnishing from the asset anchors of all chunks overlapping the plot.
        final List<FurnitureInstance> furnishings = new ArrayList<>();
        final int minChunkX = Math.floorDiv(origin.getX() - PLOT_RADIUS, 16);
        final int maxChunkX = Math.floorDiv(origin.getX() + PLOT_RADIUS, 16);
        final int minChunkZ = Math.floorDiv(origin.getZ() - PLOT_RADIUS, 16);
        final int maxChunkZ = Math.floorDiv(origin.getZ() + PLOT_RADIUS, 16);
        // Same anchor convention as everywhere in this class: chunk corner, one above the minimum
        // build height.
        final int anchorY = level.getMinBuildHeight() + 1;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                final var anchor = new BlockPos(chunkX << 4, anchorY, chunkZ << 4);
                if (!(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)) {
                    continue;
                }
                for (final var instance : assets.instances()) {
                    // Instances whose object id is not in the catalog are skipped and get no
                    // controller or collision.
                    final var entry = PohFurnitureCatalog.forObject(instance.objectId());
                    if (entry != null) {
                        furnishings.add(new FurnitureInstance(assets, instance,
                                instancePosition(anchor, instance), entry));
                    }
                }
            }
        }
        for (final var furniture : furnishings) {
            for (final var cell : furnitureCells(level, furniture).keySet()) {
                if (level.getBlockState(cell).is(ModBlocks.POH_OBJECT.get())) {
                    level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        for (final var furniture : furnishings) {
            ensureFurnitureController(level, furniture.position(), furniture.entry());
            installFurnitureCollision(level, furniture);
        }
    }

    /**
     * The furnishing's collision cells from PohFurnitureCollision, plus its controller square (one
     * block, or 3 by 3 at radius 1) set to bounds 0x3E8 wherever no collision cell already claims
     * the spot.
     */
    private static Map<BlockPos, Integer> furnitureCells(final ServerLevel level,
            final FurnitureInstance furniture) {
        final var cells = PohFurnitureCollision.cells(level, furniture.assets().getBlockPos(),
                furniture.instance(), furniture.position());
        final int radius = furnitureControllerRadius(furniture.entry());
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                cells.putIfAbsent(furniture.position().offset(x, 0, z), 0x3E8);
            }
        }
        return cells;
    }

    /**
     * Fairy rings get no object blocks, since their cells become fairy ring blocks. Solid blocks
     * that are not object blocks are left in place; an object block already in a cell has its
     * bounds merged with this furnishing's, so overlapping furnishings share the cell.
     */
    private static void installFurnitureCollision(final ServerLevel level,
            final FurnitureInstance furniture) {
        if (furniture.entry().function() == PohFurnitureCatalog.Function.FAIRY_RING) {
            return;
        }
        for (final var cell : furnitureCells(level, furniture).entrySet()) {
            final var current = level.getBlockState(cell.getKey());
            if (!current.isAir() && !current.canBeReplaced()
                    && !current.is(ModBlocks.POH_OBJECT.get())) {
                continue;
            }
            final int bounds = current.is(ModBlocks.POH_OBJECT.get())
                    ? PohFurnitureCollision.merge(current.getValue(PohObjectBlock.BOUNDS), cell.getValue())
                    : cell.getValue();
            level.setBlock(cell.getKey(), ModBlocks.POH_OBJECT.get().defaultBlockState()
                    .setValue(PohObjectBlock.BOUNDS, bounds), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Places the block that makes a furnishing clickable. A fairy ring fills a 3 by 3 with fairy
     * ring blocks and a spirit tree a 3 by 3 with object blocks, each only over air, its own kind
     * or utility blocks. A range becomes a triple range. Anything else gets one object block at
     * its position when that spot is air or a utility block.
     */
    private static void ensureFurnitureController(final ServerLevel level,
            final BlockPos position, final PohFurnitureCatalog.Entry entry) {
        if (entry.function() == PohFurnitureCatalog.Function.FAIRY_RING) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    final var proxy = position.offset(x, 0, z);
                    final var state = level.getBlockState(proxy);
                    if (!state.isAir() && !state.is(ModBlocks.POH_OBJECT.get())
                            && !state.is(ModBlocks.OSRS_FAIRY_RING.get())
                            && !state.is(ModBlocks.OSRS_UTILITY.get())) {
                        continue;
                    }
                    level.setBlock(proxy,
                            ModBlocks.OSRS_FAIRY_RING.get().defaultBlockState(),
                            Block.UPDATE_CLIENTS);
                }
            }
            return;
        }
        if (entry.function() == PohFurnitureCatalog.Function.SPIRIT_TREE) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    final var proxy = position.offset(x, 0, z);
                    final var state = level.getBlockState(proxy);
                    if (!state.isAir() && !state.is(ModBlocks.OSRS_UTILITY.get())) {
                        continue;
                    }
                    level.setBlock(proxy,
                            ModBlocks.POH_OBJECT.get().defaultBlockState()
                                    .setValue(PohObjectBlock.BOUNDS, 0x3E8),
                            Block.UPDATE_CLIENTS);
                }
            }
            return;
        }
        // A range replaces air, object blocks, utility blocks and furnaces; an existing triple
        // range is kept as it is, so its contents survive.
        if (entry.function() == PohFurnitureCatalog.Function.RANGE) {
            final var state = level.getBlockState(position);
            if (state.isAir() || state.is(ModBlocks.POH_OBJECT.get())
                    || state.is(ModBlocks.OSRS_UTILITY.get())
                    || state.is(ModBlocks.OSRS_FURNACE.get())
                    || state.is(ModBlocks.ESTATE_TRIPLE_RANGE.get())) {
                ensureTripleKitchenRange(level, position);
            }
            return;
        }
        final var state = level.getBlockState(position);
        if (state.isAir() || state.is(ModBlocks.OSRS_UTILITY.get())) {
            level.setBlock(position,
                    ModBlocks.POH_OBJECT.get().defaultBlockState()
                            .setValue(PohObjectBlock.BOUNDS, 0x3E8),
                    Block.UPDATE_CLIENTS);
        }
    }

    /**
     * A wall-mounted furnishing with a stored control offset resolves to that block. Its model is
     * shifted three half-blocks along the wall normal, so the model position would floor to a
     * neighbour: on an east face, a block 5 from the anchor stores x2 13, which floors to 6. Every
     * other instance floors its half-block model position.
     */
    private static BlockPos instancePosition(final BlockPos anchor,
            final OsrsMapAssetBlockEntity.Instance instance) {
        final var entry = PohFurnitureCatalog.forObject(instance.objectId());
        if (entry != null
                && entry.wallMounted()
                && (instance.controlX() != 0 || instance.controlY() != 0 || instance.controlZ() != 0)) {
            return anchor.offset(instance.controlX(), instance.controlY(), instance.controlZ());
        }
        return new BlockPos(
                Math.floorDiv(anchor.getX() * 2 + instance.x2(), 2),
                Math.floorDiv(anchor.getY() * 2 + instance.y2(), 2),
                Math.floorDiv(anchor.getZ() * 2 + instance.z2(), 2));
    }

    /**
     * Validates and places a furnishing item. A floor item goes into the clicked block when that
     * block can be replaced, like tall grass, otherwise against the clicked face; a wall item
     * always goes in front of the face. In turn it checks the house dimension and own plot,
     * Construction level (not in creative), height, a clear supported footprint, then every
     * collision cell. Only then is the instance stored, controller and collision placed and one
     * item used up.
     */
    public static boolean placeFurniture(final ServerPlayer player, final ItemStack stack,
            final BlockPos clickedPos, final Direction clickedFace) {
        final var entry = PohFurnitureItem.entry(stack);
        if (entry == null) {
            player.displayClientMessage(Component.literal(
                            "That POH furnishing is missing its object data.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        final var level = player.serverLevel();
        final var origin = plotOrigin(player);
        final var clickedState = level.getBlockState(clickedPos);
        final boolean wallMounted = entry.wallMounted();
        final var position = wallMounted
                ? clickedPos.relative(clickedFace)
                : clickedState.canBeReplaced() ? clickedPos : clickedPos.relative(clickedFace);
        final int construction = SkillProgress.level(player, "construction");
        if (!isHouseLevel(level) || !insidePlot(origin, position)) {
            player.displayClientMessage(Component.literal(
                            "POH furnishings can only be placed in your estate.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!player.isCreative() && construction < entry.constructionLevel()) {
            player.displayClientMessage(Component.literal(entry.name()
                            + " requires Construction level " + entry.constructionLevel()
                            + ". Your level is " + construction + ".")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // With the origin at FLOOR_Y 64, this allows positions from Y 65 to 76.
        if (position.getY() < origin.getY() + 1
                || position.getY() > origin.getY() + 12
                || !canPlaceFurnitureController(level, origin, position, entry, clickedPos, clickedFace)) {
            player.displayClientMessage(Component.literal(wallMounted
                            ? "That furnishing needs a clear, solid wall face."
                            : "That furnishing needs a clear, solid floor space.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // The instance goes onto the anchor of the chunk that contains the target block.
        final int chunkX = Math.floorDiv(position.getX(), 16);
        final int chunkZ = Math.floorDiv(position.getZ(), 16);
        final int anchorY = level.getMinBuildHeight() + 1;
        final var anchor = new BlockPos(chunkX << 4, anchorY, chunkZ << 4);
        // Wall items take their orientation from the clicked face; floor items take the player's
        // facing as a 2D value (south 0, west 1, north 2, east 3).
        final int orientation = wallMounted
                ? wallDecorationOrientation(clickedFace)
                : player.getDirection().get2DDataValue();
        // Wall decorations shift their model toward the wall and record their
        // controller block explicitly.
        final int modelOffsetX2 = wallMounted ? clickedFace.getStepX() * 3 : 0;
        final int modelOffsetZ2 = wallMounted ? clickedFace.getStepZ() * 3 : 0;
        // Controller offsets are stored only for wall items; all-zero offsets make
        // instancePosition use the model position instead.
        final int controlX = wallMounted ? position.getX() - anchor.getX() : 0;
        final int controlY = wallMounted ? position.getY() - anchor.getY() : 0;
        final int controlZ = wallMounted ? position.getZ() - anchor.getZ() : 0;
        final int animationMode = entry.animationId() < 0 ? 0 : 1;
        final var instance = new OsrsMapAssetBlockEntity.Instance(
                entry.objectId(), entry.type(), orientation,
                (position.getX() - anchor.getX()) * 2 + modelOffsetX2,
                (position.getY() - anchor.getY()) * 2,
                (position.getZ() - anchor.getZ()) * 2 + modelOffsetZ2,
                false, controlX, controlY, controlZ, true,
                entry.animationId(), animationMode, 0);
        // Example: a floor furnishing at Y 65 may have cells at Y 64 inside the grass, but any
        // non-replaceable block in one of its cells at Y 65 or above rejects it.
        for (final var cell : PohFurnitureCollision.cells(level, anchor, instance, position).keySet()) {
            final var occupyingState = level.getBlockState(cell);
            // Cells below the furnishing may overlap the floor and wall furnishings may
            // overlap anything; every other cell must be clear and inside the plot.
            if (!insidePlot(origin, cell) || cell.getY() >= level.getMaxBuildHeight()
                    || (cell.getY() >= position.getY() && !occupyingState.isAir()
                    && !occupyingState.canBeReplaced() && !wallMounted)) {
                player.displayClientMessage(Component.literal(
                                "That furnishing needs more clear space for its full size.")
                        .withStyle(ChatFormatting.RED), true);
                return false;
            }
        }
        final var chunk = level.getChunk(chunkX, chunkZ);
        final var anchorState = ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState();
        // An anchor block already present is kept, so the chunk's other furnishings stay and the
        // new instance is appended to them.
        if (!chunk.getBlockState(anchor).is(ModBlocks.OSRS_MAP_ASSET.get())) {
            chunk.setBlockState(anchor, anchorState, false);
        }
        final OsrsMapAssetBlockEntity assets =
                chunk.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity existing
                ? existing : new OsrsMapAssetBlockEntity(anchor, anchorState);
        if (chunk.getBlockEntity(anchor) != assets) {
            chunk.setBlockEntity(assets);
        }
        assets.addInstance(instance);
        chunk.setUnsaved(true);
        // Controller and collision are placed at once, so the new furnishing can be clicked and
        // collides without waiting for the next ensureFurnitureControllers.
        ensureFurnitureController(level, position, entry);
        installFurnitureCollision(level,
                new FurnitureInstance(assets, instance, position, entry));
        // Creative players keep the item.
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        player.playNotifySound(SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.8F, 1.0F);
        player.displayClientMessage(Component.literal(entry.name() + " placed.")
                .withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    /**
     * Wall items need a horizontal face, a clear target inside the plot and a sturdy face on the
     * clicked block. Floor items check their controller square, one block or 3 by 3: every cell
     * must be in the plot, clear and on a block with a sturdy top, so a 3 by 3 needs nine solid
     * floor blocks.
     */
    private static boolean canPlaceFurnitureController(final ServerLevel level,
            final BlockPos origin, final BlockPos position,
            final PohFurnitureCatalog.Entry entry,
            final BlockPos clickedPos, final Direction clickedFace) {
        if (entry.wallMounted()) {
            return clickedFace.getAxis().isHorizontal()
                    && insidePlot(origin, position)
                    && (level.getBlockState(position).isAir()
                    || level.getBlockState(position).canBeReplaced())
                    && level.getBlockState(clickedPos).isFaceSturdy(level, clickedPos, clickedFace);
        }
        final int radius = furnitureControllerRadius(entry);
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                final var target = position.offset(x, 0, z);
                final var state = level.getBlockState(target);
                final var floor = target.below();
                // && binds tighter than ||, so a cell fails when it is outside the plot, when it
                // is neither air nor replaceable, or when the block below lacks a sturdy top.
                if (!insidePlot(origin, target)
                        || !state.isAir()
                        && !state.canBeReplaced()
                        || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * placeFurniture calls this only after canPlaceFurnitureController has required a horizontal
     * face.
     */
    private static int wallDecorationOrientation(final Direction outwardFace) {
        return switch (outwardFace) {
            case WEST -> 0;
            case SOUTH -> 1;
            case EAST -> 2;
            case NORTH -> 3;
            default -> throw new IllegalArgumentException("Wall decoration requires a horizontal face");
        };
    }

    /**
     * Block types that stand in for a furnishing: object blocks, fairy ring blocks and triple
     * ranges.
     */
    private static boolean isFurnitureController(final BlockState state) {
        return state.is(ModBlocks.POH_OBJECT.get())
                || state.is(ModBlocks.OSRS_FAIRY_RING.get())
                || state.is(ModBlocks.ESTATE_TRIPLE_RANGE.get());
    }

    /**
     * Maps a clicked controller block back to its furnishing. Instances in the clicked chunk and
     * its eight neighbours match when the click lies in their controller square on the same Y or
     * in their collision cells, and the nearest by squared distance wins. Example: candidates at
     * squared distances 1 and 4 give the first.
     */
    private static FurnitureInstance controlledFurnitureAt(final ServerLevel level,
            final BlockPos clickedPos) {
        if (!isFurnitureController(level.getBlockState(clickedPos))) {
            return null;
        }
        FurnitureInstance nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        final int centerChunkX = Math.floorDiv(clickedPos.getX(), 16);
        final int centerChunkZ = Math.floorDiv(clickedPos.getZ(), 16);
        final int anchorY = level.getMinBuildHeight() + 1;
        // Only the clicked chunk and its direct neighbours are searched.
        for (int chunkX = centerChunkX - 1; chunkX <= centerChunkX + 1; chunkX++) {
            for (int chunkZ = centerChunkZ - 1; chunkZ <= centerChunkZ + 1; chunkZ++) {
                final var anchor = new BlockPos(chunkX << 4, anchorY, chunkZ << 4);
                if (!(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)) {
                    continue;
                }
                for (final var instance : assets.instances()) {
                    final var entry = PohFurnitureCatalog.forObject(instance.objectId());
                    if (entry == null) {
                        continue;
                    }
                    final var position = instancePosition(anchor, instance);
                    final int radius = furnitureControllerRadius(entry);
                    // The controller square is matched by distance on the same Y; clicks elsewhere
                    // must hit one of the exact collision cells.
                    final boolean legacyTarget = Math.abs(clickedPos.getX() - position.getX()) <= radius
                            && clickedPos.getY() == position.getY()
                            && Math.abs(clickedPos.getZ() - position.getZ()) <= radius;
                    if (!legacyTarget
                            && !PohFurnitureCollision.cells(level, anchor, instance, position).containsKey(clickedPos)) {
                        continue;
                    }
                    final double distance = clickedPos.distSqr(position);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = new FurnitureInstance(assets, instance, position, entry);
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * The player must be in the house, allowed to use the spot and within 18 blocks of its centre
     * (324 is 18 squared). The resolved furnishing must be a spirit tree whose own position is the
     * given one, so a click on an outer cell of its square fails.
     */
    public static boolean canUseSpiritTree(final ServerPlayer player, final BlockPos position) {
        if (!isHouseLevel(player.level())
                || !canUsePosition(player, position)
                || player.distanceToSqr(position.getX() + 0.5D, position.getY() + 0.5D, position.getZ() + 0.5D) > 324.0D) {
            return false;
        }
        final var furniture = controlledFurnitureAt(player.serverLevel(), position);
        return furniture != null
                && furniture.position().equals(position)
                && furniture.entry().function() == PohFurnitureCatalog.Function.SPIRIT_TREE;
    }

    /**
     * Refuses a pet house that still holds pets and a triple range that still holds items.
     * Otherwise the instance leaves its anchor, its object blocks and controller are removed with
     * full updates, and controllers for the whole plot are rebuilt so cells shared with neighbours
     * regain those neighbours' bounds. The item goes to the inventory, or drops when it does not
     * fit.
     */
    private static void pickUpFurniture(final ServerPlayer player,
            final FurnitureInstance furniture) {
        final var level = player.serverLevel();
        if (furniture.entry().function() == PohFurnitureCatalog.Function.MENAGERIE
                && PohPetHouseStorage.hasPetsAt(player, furniture.position())) {
            player.displayClientMessage(Component.literal(
                            "Take every pet out before moving this pet house.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (furniture.entry().function() == PohFurnitureCatalog.Function.RANGE
                && level.getBlockEntity(furniture.position()) instanceof Container range
                && !range.isEmpty()) {
            player.displayClientMessage(Component.literal(
                            "Empty the triple range before moving it.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Removing the instance first means the plot-wide rebuild below no longer finds it.
        furniture.assets().removeInstance(furniture.instance());
        for (final var cell : furnitureCells(level, furniture).keySet()) {
            if (level.getBlockState(cell).is(ModBlocks.POH_OBJECT.get())) {
                level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        removeFurnitureController(level, furniture.position(), furniture.entry());
        // Uses the player's own plot; both callers reach here only for furniture on the player's
        // own plot.
        ensureFurnitureControllers(level, plotOrigin(player));
        final var stack = PohFurnitureItem.create(furniture.entry(), 1);
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
        player.getInventory().setChanged();
        player.playNotifySound(SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.8F, 1.0F);
        player.displayClientMessage(Component.literal(furniture.entry().name()
                        + " picked up.")
                .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Clears every controller-type block in the furnishing's controller square, a triple range
     * included, with full updates.
     */
    private static void removeFurnitureController(final ServerLevel level, final BlockPos position,
            final PohFurnitureCatalog.Entry entry) {
        final int radius = furnitureControllerRadius(entry);
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                final var target = position.offset(x, 0, z);
                if (isFurnitureController(level.getBlockState(target))) {
                    level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * Spirit trees, trophy displays and decorations need no repair. Anvils count as the workshop
     * and banks as costume-room storage.
     */
    private static EstateUtility utilityFor(final PohFurnitureCatalog.Entry entry) {
        return switch (entry.function()) {
            case PORTAL_NEXUS -> EstateUtility.PORTAL_NEXUS;
            case SPIRIT_TREE, TROPHY -> null;
            case MENAGERIE -> EstateUtility.MENAGERIE;
            case PRAYER_ALTAR -> EstateUtility.GILDED_ALTAR;
            case RESTORATION_POOL -> EstateUtility.RESTORATION_POOL;
            case ANVIL -> EstateUtility.WORKSHOP;
            case BANK -> EstateUtility.COSTUME_ROOM;
            case RANGE -> EstateUtility.KITCHEN_RANGE;
            case FAIRY_RING -> EstateUtility.FAIRY_RING;
            case DECORATION -> null;
        };
    }

    /**
     * Fairy rings, spirit trees and pet houses control a 3 by 3 square; every other furnishing
     * controls one block.
     */
    private static int furnitureControllerRadius(final PohFurnitureCatalog.Entry entry) {
        return entry.function() == PohFurnitureCatalog.Function.FAIRY_RING
                || entry.function() == PohFurnitureCatalog.Function.SPIRIT_TREE
                || entry.function() == PohFurnitureCatalog.Function.MENAGERIE ? 1 : 0;
    }

    /**
     * Carries the block entity that holds the instance, so a pickup removes the instance from the
     * right anchor.
     */
    private record FurnitureInstance(OsrsMapAssetBlockEntity assets,
            OsrsMapAssetBlockEntity.Instance instance,
            BlockPos position,
            PohFurnitureCatalog.Entry entry) {}

    /**
     * Five rooms along Z -36 open to the south, and four rooms each at X -36 and X 36 open east
     * and west, toward the middle.
     */
    private static void buildPerimeterRooms(final ServerLevel level,
            final BlockPos origin) {
        for (int x : new int[]{-36, -18, 0, 18, 36}) {
            buildRoom(level, origin, x, -36, Direction.SOUTH);
        }
        for (int z : new int[]{-18, 0, 18, 36}) {
            buildRoom(level, origin, -36, z, Direction.EAST);
            buildRoom(level, origin, 36, z, Direction.WEST);
        }
    }

    /**
     * A 19 by 19 room (offsets -9 to 9): cut sandstone edge with a smooth floor, walls from Y 1 to
     * 6 topped with chiseled sandstone, dark oak corner posts, a doorway on the courtyard side and
     * a window opposite, a slab ceiling at Y 7, and a five-layer roof shrinking by two, extents 9,
     * 7, 5, 3 and 1 at Y 8 to 12.
     */
    private static void buildRoom(final ServerLevel level, final BlockPos origin,
            final int centerX, final int centerZ, final Direction courtyardSide) {
        final int minX = centerX - 9;
        final int maxX = centerX + 9;
        final int minZ = centerZ - 9;
        final int maxZ = centerZ + 9;
        final var sandstone = Blocks.SMOOTH_SANDSTONE.defaultBlockState();
        fill(level, origin.offset(minX, 0, minZ), origin.offset(maxX, 0, maxZ), Blocks.CUT_SANDSTONE.defaultBlockState());
        fill(level, origin.offset(minX + 1, 0, minZ + 1), origin.offset(maxX - 1, 0, maxZ - 1), sandstone);
        for (int y = 1; y <= 6; y++) {
            final var wall = y == 6 ? Blocks.CHISELED_SANDSTONE.defaultBlockState() : sandstone;
            frame(level, origin.offset(minX, y, minZ), origin.offset(maxX, y, maxZ), wall);
        }
        for (int x : new int[]{minX, maxX}) {
            for (int z : new int[]{minZ, maxZ}) {
                fill(level, origin.offset(x, 1, z), origin.offset(x, 6, z), Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState());
            }
        }
        clearRoomDoor(level, origin, centerX, centerZ, courtyardSide);
        installRoomWindow(level, origin, centerX, centerZ, courtyardSide.getOpposite());
        fill(level, origin.offset(minX, 7, minZ), origin.offset(maxX, 7, maxZ),
                Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));
        for (int layer = 0; layer <= 4; layer++) {
            final int inset = layer * 2;
            final var tile = layer == 4 ? Blocks.POLISHED_GRANITE.defaultBlockState() : Blocks.BRICKS.defaultBlockState();
            fill(level, origin.offset(minX + inset, 8 + layer, minZ + inset),
                    origin.offset(maxX - inset, 8 + layer, maxZ - inset), tile);
        }
        // A 3 by 3 grid of sea lanterns five blocks apart at Y 6.
        for (int dx : new int[]{-5, 0, 5}) {
            for (int dz : new int[]{-5, 0, 5}) {
                level.setBlock(origin.offset(centerX + dx, 6, centerZ + dz),
                        Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * The doorway centre is nine blocks from the room centre, in the wall. An opening five wide
     * and four high (Y 1 to 4) is cleared across the wall, and chiseled sandstone is set three
     * blocks to either side at Y 4.
     */
    private static void clearRoomDoor(final ServerLevel level, final BlockPos origin,
            final int centerX, final int centerZ, final Direction side) {
        final var doorway = origin.offset(centerX, 1, centerZ).relative(side, 9);
        final var across = side.getClockWise();
        for (int offset = -2; offset <= 2; offset++) {
            for (int y = 0; y <= 3; y++) {
                level.setBlock(doorway.relative(across, offset).above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        level.setBlock(doorway.relative(across, -3).above(3), Blocks.CHISELED_SANDSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(doorway.relative(across, 3).above(3), Blocks.CHISELED_SANDSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Glass five wide and two high, at Y 3 and 4, in the wall nine blocks out.
     */
    private static void installRoomWindow(final ServerLevel level, final BlockPos origin,
            final int centerX, final int centerZ, final Direction side) {
        final var window = origin.offset(centerX, 3, centerZ).relative(side, 9);
        final var across = side.getClockWise();
        for (int offset = -2; offset <= 2; offset++) {
            for (int y = 0; y <= 1; y++) {
                level.setBlock(window.relative(across, offset).above(y), Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Four three-wide paths cross at offsets ±8 to ±10, with nine garden courts on an 18-block
     * grid, two hedged gardens, two fountains, the central pool, the restoration pool and the
     * entrance path.
     */
    private static void buildCourtyard(final ServerLevel level, final BlockPos origin) {
        final var path = Blocks.SMOOTH_SANDSTONE.defaultBlockState();
        fill(level, origin.offset(-10, 0, -27), origin.offset(-8, 0, 27), path);
        fill(level, origin.offset(8, 0, -27), origin.offset(10, 0, 27), path);
        fill(level, origin.offset(-27, 0, -10), origin.offset(27, 0, -8), path);
        fill(level, origin.offset(-27, 0, 8), origin.offset(27, 0, 10), path);
        for (int x : new int[]{-18, 0, 18}) {
            for (int z : new int[]{-18, 0, 18}) {
                buildGardenCourt(level, origin, x, z);
            }
        }
        buildFormalGarden(level, origin, -18, -18, Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState());
        buildFormalGarden(level, origin, 18, -18, Blocks.AZALEA_LEAVES.defaultBlockState());
        buildFountain(level, origin.offset(-18, 0, 0), 4);
        buildFountain(level, origin.offset(18, 0, 0), 4);
        buildCeremonialPool(level, origin);
        buildRestorationPool(level, origin);
        buildEntranceGarden(level, origin);
    }

    /**
     * A 15 by 15 grass court with a sandstone border and a one-high wall that leaves five blocks
     * open in the middle of each side; the corners are chiseled and four sea lanterns sit in the
     * floor at ±5.
     */
    private static void buildGardenCourt(final ServerLevel level, final BlockPos origin,
            final int centerX, final int centerZ) {
        final var center = origin.offset(centerX, 0, centerZ);
        fill(level, center.offset(-7, 0, -7), center.offset(7, 0, 7), Blocks.GRASS_BLOCK.defaultBlockState());
        frame(level, center.offset(-7, 0, -7), center.offset(7, 0, 7), Blocks.CUT_SANDSTONE.defaultBlockState());
        for (int offset = -7; offset <= 7; offset++) {
            if (Math.abs(offset) > 2) {
                final var wall = Math.abs(offset) == 7 ? Blocks.CHISELED_SANDSTONE.defaultBlockState() : Blocks.SMOOTH_SANDSTONE.defaultBlockState();
                level.setBlock(center.offset(offset, 1, -7), wall, Block.UPDATE_CLIENTS);
                level.setBlock(center.offset(offset, 1, 7), wall, Block.UPDATE_CLIENTS);
                level.setBlock(center.offset(-7, 1, offset), wall, Block.UPDATE_CLIENTS);
                level.setBlock(center.offset(7, 1, offset), wall, Block.UPDATE_CLIENTS);
            }
        }
        for (int x : new int[]{-5, 5}) {
            for (int z : new int[]{-5, 5}) {
                level.setBlock(center.offset(x, 0, z), Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Hedges on a ring at ±5 with a three-block gap in the middle of each side, and flowers at the
     * four inner corners.
     */
    private static void buildFormalGarden(final ServerLevel level, final BlockPos origin,
            final int centerX, final int centerZ, final BlockState hedge) {
        final var center = origin.offset(centerX, 0, centerZ);
        for (int offset = -5; offset <= 5; offset++) {
            if (Math.abs(offset) > 1) {
                level.setBlock(center.offset(offset, 1, -5), hedge, Block.UPDATE_CLIENTS);
                level.setBlock(center.offset(offset, 1, 5), hedge, Block.UPDATE_CLIENTS);
                level.setBlock(center.offset(-5, 1, offset), hedge, Block.UPDATE_CLIENTS);
                level.setBlock(center.offset(5, 1, offset), hedge, Block.UPDATE_CLIENTS);
            }
        }
        for (int x : new int[]{-4, 4}) {
            for (int z : new int[]{-4, 4}) {
                level.setBlock(center.offset(x, 1, z), ((x + z) & 4) == 0
                        ? Blocks.PEONY.defaultBlockState() : Blocks.ROSE_BUSH.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Centred on the origin: prismarine 11 by 11, water 7 by 7, a sea lantern at the origin
     * itself, a quartz column up to Y 3 and water on its four sides at Y 2.
     */
    private static void buildCeremonialPool(final ServerLevel level, final BlockPos origin) {
        fill(level, origin.offset(-5, 0, -5), origin.offset(5, 0, 5), Blocks.PRISMARINE_BRICKS.defaultBlockState());
        fill(level, origin.offset(-3, 0, -3), origin.offset(3, 0, 3), Blocks.WATER.defaultBlockState());
        level.setBlock(origin, Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        fill(level, origin.above(), origin.above(3), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState());
        for (final var direction : Direction.Plane.HORIZONTAL) {
            level.setBlock(origin.above(2).relative(direction), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * A disc of radius 4 around the pool offset. Cells at distance 3 to 4 form a rim alternating
     * amethyst and gold by the parity of dx + dz, and the inside is water. Example: (3, 0) is at
     * distance 3 with an odd sum, so gold; (4, 0) is amethyst; (2, 2) at 2.83 is water; (3, 3) at
     * 4.24 is skipped.
     */
    private static void buildRestorationPool(final ServerLevel level, final BlockPos origin) {
        final var center = origin.offset(RESTORATION_POOL.getX(), 0, RESTORATION_POOL.getZ());
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                final double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > 4.0D) {
                    continue;
                }
                final BlockState state;
                if (distance >= 3.0D) {
                    state = (dx + dz & 1) == 0
                            ? Blocks.AMETHYST_BLOCK.defaultBlockState()
                            : Blocks.GOLD_BLOCK.defaultBlockState();
                } else {
                    state = Blocks.WATER.defaultBlockState();
                }
                level.setBlock(center.offset(dx, 0, dz), state, Block.UPDATE_CLIENTS);
            }
        }
        // The centre gets a sea lantern, and the column above it is the one isRestorationPool
        // matches for clicks.
        level.setBlock(center, Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(origin.offset(RESTORATION_POOL), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(origin.offset(RESTORATION_POOL).above(),
                Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(origin.offset(RESTORATION_POOL).above(2),
                Blocks.AMETHYST_CLUSTER.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * A five-wide path from Z 8 to 46, flowers every six blocks from 12 to 42 that swap sides at
     * multiples of 12, two trees, and lantern posts at Z 30 and 42.
     */
    private static void buildEntranceGarden(final ServerLevel level, final BlockPos origin) {
        fill(level, origin.offset(-2, 0, 8), origin.offset(2, 0, 46), Blocks.SMOOTH_SANDSTONE.defaultBlockState());
        for (int z = 12; z <= 42; z += 6) {
            level.setBlock(origin.offset(-4, 1, z), (z % 12 == 0 ? Blocks.PEONY.defaultBlockState() : Blocks.ROSE_BUSH.defaultBlockState()), Block.UPDATE_CLIENTS);
            level.setBlock(origin.offset(4, 1, z), (z % 12 == 0 ? Blocks.ROSE_BUSH.defaultBlockState() : Blocks.PEONY.defaultBlockState()), Block.UPDATE_CLIENTS);
        }
        buildOrnamentalTree(level, origin.offset(-18, 0, 18));
        buildOrnamentalTree(level, origin.offset(18, 0, 18));
        for (int z : new int[]{30, 42}) {
            for (int x : new int[]{-5, 5}) {
                level.setBlock(origin.offset(x, 0, z), Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(origin.offset(x, 1, z), Blocks.CHISELED_SANDSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(origin.offset(x, 2, z), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * A trunk from Y 1 to 4; leaves at Y 4 wherever |dx| + |dz| is at most 3, which also replaces
     * the top log and leaves out only the four far corners; then a 3 by 3 of flowering leaves at Y
     * 5.
     */
    private static void buildOrnamentalTree(final ServerLevel level, final BlockPos center) {
        fill(level, center.above(), center.above(4), Blocks.OAK_LOG.defaultBlockState());
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) + Math.abs(dz) <= 3) {
                    level.setBlock(center.offset(dx, 4, dz), Blocks.AZALEA_LEAVES.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        fill(level, center.offset(-1, 5, -1), center.offset(1, 5, 1), Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState());
    }

    /**
     * A hedge ring at ±46. The south row leaves a seven-block gap where |x| is at most 3, and the
     * side rows stop one block short because the corners are already set.
     */
    private static void buildOuterGrounds(final ServerLevel level, final BlockPos origin) {
        for (int x = -46; x <= 46; x++) {
            level.setBlock(origin.offset(x, 1, -46), Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState(), Block.UPDATE_CLIENTS);
            if (Math.abs(x) > 3) {
                level.setBlock(origin.offset(x, 1, 46), Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        for (int z = -45; z <= 45; z++) {
            level.setBlock(origin.offset(-46, 1, z), Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(origin.offset(46, 1, z), Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * A crying obsidian frame filled with glass at Z -42, the nexus block on amethyst, and a 5 by
     * 5 fairy ring. Its inner 3 by 3 are fairy ring blocks, the same square isFairyRing matches;
     * the outer ring gets moss underneath and mushrooms on even-parity cells.
     */
    private static void buildPortalChamber(final ServerLevel level, final BlockPos origin) {
        final var nexus = origin.offset(PORTAL_NEXUS);
        fill(level, origin.offset(-6, 1, -42), origin.offset(6, 1, -30), Blocks.PURPLE_CARPET.defaultBlockState());
        for (int y = 1; y <= 5; y++) {
            level.setBlock(origin.offset(-4, y, -42), Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(origin.offset(4, y, -42), Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (int x = -4; x <= 4; x++) {
            level.setBlock(origin.offset(x, 5, -42), Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        fill(level, origin.offset(-3, 2, -42), origin.offset(3, 4, -42), Blocks.PURPLE_STAINED_GLASS.defaultBlockState());
        fill(level, nexus.offset(-1, -1, -1), nexus.offset(1, -1, 1), Blocks.AMETHYST_BLOCK.defaultBlockState());
        // Flag 3 is Block.UPDATE_ALL, notifying neighbours as well as clients.
        level.setBlock(nexus, Blocks.RESPAWN_ANCHOR.defaultBlockState(), 3);
        level.setBlock(nexus.below(), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
        final var ring = origin.offset(FAIRY_RING);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                final int edge = Math.max(Math.abs(dx), Math.abs(dz));
                if (edge == 2) {
                    level.setBlock(ring.offset(dx, -1, dz), Blocks.MOSS_BLOCK.defaultBlockState(), 3);
                    if (((dx + dz) & 1) == 0) {
                        level.setBlock(ring.offset(dx, 0, dz), Blocks.RED_MUSHROOM.defaultBlockState(), 3);
                    }
                } else {
                    level.setBlock(ring.offset(dx, 0, dz), ModBlocks.OSRS_FAIRY_RING.get().defaultBlockState(), 3);
                }
            }
        }
        buildOrnamentalTree(level, origin.offset(22, 0, -21));
    }

    /**
     * The trim around the altar follows the tier: diamond at 3, gold at 2, quartz below.
     */
    private static void buildChapel(final ServerLevel level, final BlockPos origin,
            final int altarTier) {
        final var altar = origin.offset(PRAYER_ALTAR);
        level.setBlock(altar, ModBlocks.PRAYER_ALTAR.get().defaultBlockState(), 3);
        final var trim = altarTier >= 3
                ? Blocks.DIAMOND_BLOCK.defaultBlockState()
                : altarTier >= 2
                ? Blocks.GOLD_BLOCK.defaultBlockState()
                : Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
        for (final var direction : Direction.Plane.HORIZONTAL) {
            level.setBlock(altar.relative(direction), trim, 3);
        }
        fill(level, origin.offset(31, 0, -43), origin.offset(41, 0, -38), Blocks.GOLD_BLOCK.defaultBlockState());
        level.setBlock(altar, ModBlocks.PRAYER_ALTAR.get().defaultBlockState(), 3);
        for (int z : new int[]{-35, -31}) {
            for (int x : new int[]{32, 33, 39, 40}) {
                level.setBlock(origin.offset(x, 1, z), Blocks.DARK_OAK_STAIRS.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
            }
        }
        for (int x : new int[]{31, 41}) {
            level.setBlock(origin.offset(x, 1, -41), Blocks.GLOWSTONE.defaultBlockState(), 3);
        }
    }

    /**
     * Lectern at the trophy offset facing east, with bookshelves and three gold-topped plinths.
     */
    private static void buildTrophyHall(final ServerLevel level, final BlockPos origin) {
        final var lectern = origin.offset(TROPHY_LECTERN);
        level.setBlock(lectern, Blocks.LECTERN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 3);
        fill(level, origin.offset(-42, 1, -24), origin.offset(-42, 3, -12), Blocks.BOOKSHELF.defaultBlockState());
        for (int z : new int[]{-23, -18, -13}) {
            level.setBlock(origin.offset(-34, 1, z), Blocks.GILDED_BLACKSTONE.defaultBlockState(), 3);
            level.setBlock(origin.offset(-34, 2, z), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        }
    }

    /**
     * A moss pen with the bell on granite, and a fence along X -30 left open from Z 16 to 20.
     */
    private static void buildMenagerie(final ServerLevel level, final BlockPos origin) {
        final var bell = origin.offset(MENAGERIE_BELL);
        fill(level, origin.offset(-43, 0, 11), origin.offset(-29, 0, 25), Blocks.MOSS_BLOCK.defaultBlockState());
        level.setBlock(bell.below(), Blocks.POLISHED_GRANITE.defaultBlockState(), 3);
        level.setBlock(bell, Blocks.BELL.defaultBlockState(), 3);
        for (int z = 12; z <= 24; z++) {
            if (Math.abs(z - 18) > 2) {
                level.setBlock(origin.offset(-30, 1, z), Blocks.OAK_FENCE.defaultBlockState(), 3);
            }
        }
        fill(level, origin.offset(-42, 1, 12), origin.offset(-39, 1, 15), Blocks.RED_CARPET.defaultBlockState());
        fill(level, origin.offset(-42, 1, 21), origin.offset(-39, 1, 24), Blocks.BLUE_CARPET.defaultBlockState());
    }

    private static void buildWorkshop(final ServerLevel level, final BlockPos origin) {
        level.setBlock(origin.offset(-40, 1, -39), Blocks.ANVIL.defaultBlockState(), 3);
        level.setBlock(origin.offset(-36, 1, -39), ModBlocks.EMERALD_ENCHANTING_TABLE.get().defaultBlockState(), 3);
        level.setBlock(origin.offset(-32, 1, -39), Blocks.SMITHING_TABLE.defaultBlockState(), 3);
        level.setBlock(origin.offset(-40, 1, -33), Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        level.setBlock(origin.offset(-36, 1, -33), Blocks.GRINDSTONE.defaultBlockState(), 3);
        level.setBlock(origin.offset(-32, 1, -33), Blocks.BLAST_FURNACE.defaultBlockState(), 3);
        fill(level, origin.offset(-42, 1, -42), origin.offset(-30, 1, -42), Blocks.DARK_OAK_SLAB.defaultBlockState());
    }

    private static void buildCostumeRoom(final ServerLevel level, final BlockPos origin) {
        for (int x : new int[]{32, 36, 40}) {
            level.setBlock(origin.offset(x, 1, -22), Blocks.BARREL.defaultBlockState(), 3);
            level.setBlock(origin.offset(x, 2, -22), Blocks.ENDER_CHEST.defaultBlockState(), 3);
        }
        level.setBlock(origin.offset(36, 1, -14), Blocks.LOOM.defaultBlockState(), 3);
        fill(level, origin.offset(31, 1, -20), origin.offset(41, 1, -16), Blocks.MAGENTA_CARPET.defaultBlockState());
    }

    /**
     * Builds seven themed rooms in turn, each from fixed offsets.
     */
    private static void buildAdditionalRooms(final ServerLevel level, final BlockPos origin) {
        buildOccultRoom(level, origin);
        buildAchievementGallery(level, origin);
        buildQuestHall(level, origin);
        buildKitchen(level, origin);
        buildBedroom(level, origin);
        buildCombatRoom(level, origin);
        buildDiningRoom(level, origin);
    }

    private static void buildOccultRoom(final ServerLevel level, final BlockPos origin) {
        fill(level, origin.offset(-24, 1, -42), origin.offset(-12, 1, -30), Blocks.PURPLE_CARPET.defaultBlockState());
        level.setBlock(origin.offset(-18, 1, -36), Blocks.ENCHANTING_TABLE.defaultBlockState(), 3);
        for (int x = -23; x <= -13; x += 2) {
            level.setBlock(origin.offset(x, 1, -42), Blocks.BOOKSHELF.defaultBlockState(), 3);
        }
        for (int z : new int[]{-40, -32}) {
            level.setBlock(origin.offset(-23, 1, z), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
            level.setBlock(origin.offset(-13, 1, z), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
        }
    }

    private static void buildAchievementGallery(final ServerLevel level, final BlockPos origin) {
        fill(level, origin.offset(12, 1, -42), origin.offset(24, 1, -30), Blocks.RED_CARPET.defaultBlockState());
        for (int x = 13; x <= 23; x += 5) {
            level.setBlock(origin.offset(x, 1, -41), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), 3);
            level.setBlock(origin.offset(x, 2, -41), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        }
        for (int z : new int[]{-39, -33}) {
            level.setBlock(origin.offset(13, 1, z), Blocks.ENDER_CHEST.defaultBlockState(), 3);
            level.setBlock(origin.offset(23, 1, z), Blocks.ENDER_CHEST.defaultBlockState(), 3);
        }
    }

    private static void buildQuestHall(final ServerLevel level, final BlockPos origin) {
        for (int z = -6; z <= 6; z += 3) {
            level.setBlock(origin.offset(-42, 1, z), Blocks.BOOKSHELF.defaultBlockState(), 3);
        }
        fill(level, origin.offset(-40, 1, -1), origin.offset(-32, 1, 1), Blocks.BLUE_CARPET.defaultBlockState());
        level.setBlock(origin.offset(-36, 1, 0), Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 3);
    }

    private static void buildKitchen(final ServerLevel level, final BlockPos origin) {
        level.setBlock(origin.offset(40, 1, -5), Blocks.SMOKER.defaultBlockState(), 3);
        level.setBlock(origin.offset(40, 1, -1), Blocks.FURNACE.defaultBlockState(), 3);
        level.setBlock(origin.offset(40, 1, 3), Blocks.CAULDRON.defaultBlockState(), 3);
        level.setBlock(origin.offset(40, 1, 5), Blocks.BARREL.defaultBlockState(), 3);
        fill(level, origin.offset(31, 1, -1), origin.offset(37, 1, 1), Blocks.DARK_OAK_SLAB.defaultBlockState());
    }

    private static void buildBedroom(final ServerLevel level, final BlockPos origin) {
        fill(level, origin.offset(31, 1, 12), origin.offset(41, 1, 24), Blocks.RED_CARPET.defaultBlockState());
        fill(level, origin.offset(34, 1, 14), origin.offset(38, 1, 19), Blocks.RED_WOOL.defaultBlockState());
        fill(level, origin.offset(35, 2, 14), origin.offset(37, 2, 14), Blocks.WHITE_WOOL.defaultBlockState());
        for (int x : new int[]{32, 40}) {
            level.setBlock(origin.offset(x, 1, 13), Blocks.CHEST.defaultBlockState(), 3);
        }
    }

    private static void buildCombatRoom(final ServerLevel level, final BlockPos origin) {
        fill(level, origin.offset(-42, 0, 30), origin.offset(-36, 0, 42), Blocks.RED_WOOL.defaultBlockState());
        fill(level, origin.offset(-35, 0, 30), origin.offset(-30, 0, 42), Blocks.BLUE_WOOL.defaultBlockState());
        for (int z = 30; z <= 42; z++) {
            level.setBlock(origin.offset(-43, 1, z), Blocks.DARK_OAK_FENCE.defaultBlockState(), 3);
            level.setBlock(origin.offset(-29, 1, z), Blocks.DARK_OAK_FENCE.defaultBlockState(), 3);
        }
        level.setBlock(origin.offset(-36, 1, 32), Blocks.TARGET.defaultBlockState(), 3);
        level.setBlock(origin.offset(-36, 1, 40), Blocks.TARGET.defaultBlockState(), 3);
    }

    private static void buildDiningRoom(final ServerLevel level, final BlockPos origin) {
        fill(level, origin.offset(31, 1, 34), origin.offset(41, 1, 38), Blocks.DARK_OAK_SLAB.defaultBlockState());
        for (int x : new int[]{31, 34, 38, 41}) {
            for (int z : new int[]{32, 40}) {
                // Chairs at Z 32 face south and those at Z 40 face north, toward the table between
                // them.
                level.setBlock(origin.offset(x, 1, z), Blocks.DARK_OAK_STAIRS.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, z < 36 ? Direction.SOUTH : Direction.NORTH), 3);
            }
        }
    }

    /**
     * A disc of the given radius: the outer band one block wide is quartz and the rest water, then
     * a quartz column to Y 3 with water on top and on its four sides at Y 2. For radius 4 the band
     * covers distances 3 to 4.
     */
    private static void buildFountain(final ServerLevel level, final BlockPos center, final int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                final double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance <= radius) {
                    final var state = distance >= radius - 1.0D ? Blocks.QUARTZ_BRICKS.defaultBlockState() : Blocks.WATER.defaultBlockState();
                    level.setBlock(center.offset(dx, 0, dz), state, 3);
                }
            }
        }
        fill(level, center.above(), center.above(3), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState());
        level.setBlock(center.above(4), Blocks.WATER.defaultBlockState(), 3);
        for (final var direction : Direction.Plane.HORIZONTAL) {
            level.setBlock(center.above(2).relative(direction), Blocks.WATER.defaultBlockState(), 3);
        }
    }

    /**
     * Opens the orb menu with its flag set to true under the nexus title, and records quest
     * progress on every opening.
     */
    private static void openPortalNexus(final ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new AwakenersOrbMenu(containerId, inventory, true),
                Component.literal("Estate Portal Nexus")));
        QuestData.record(player, "use_portal_nexus", 1);
    }

    /**
     * Reads boss totals from the collection log; a fastest time of zero or less is shown as none
     * yet.
     */
    private static void showTrophies(final ServerPlayer player) {
        final long kills = CollectionLogData.totalBossKills(player);
        final long bestTicks = CollectionLogData.fastestBossTicks(player);
        player.sendSystemMessage(Component.literal("Estate Trophy Hall")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("Boss kills: " + kills).withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(Component.literal(
                        bestTicks <= 0L
                                ? "Fastest recorded boss: none yet"
                                : "Fastest recorded boss: " + formatTicks(bestTicks))
                .withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal(
                        "Place boss jars, heads, armor stands, and collection pieces on the surrounding plinths.")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * The fixed bell has no placed furnishing, so it borrows the catalog entry for object 26832
     * and uses the bell position as the pet house; if that object is not catalogued, the click
     * does nothing.
     */
    private static void useMenagerieBell(final ServerPlayer player, final InteractionHand hand) {
        final var menagerie = PohFurnitureCatalog.forObject(26832);
        if (menagerie != null) {
            PohPetHouseStorage.interact(player, hand, plotOrigin(player).offset(MENAGERIE_BELL), menagerie);
        }
    }

    /**
     * Sets health to maximum, food and saturation to 20, restores prayer as an altar would, and
     * plays effects for the player.
     */
    private static void useRestorationPool(final ServerPlayer player, final BlockPos position) {
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20.0F);
        PrayerData.restoreAtAltar(player, position);
        player.serverLevel().sendParticles(ParticleTypes.END_ROD,
                player.getX(), player.getY() + 1.0D, player.getZ(),
                32, 0.6D, 1.0D, 0.6D, 0.05D);
        player.playNotifySound(SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.9F, 1.35F);
        player.displayClientMessage(Component.literal(
                        "The ornate rejuvenation pool restores you completely.")
                .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Guests get a description of their access and stop there. Owners see the blank-plot or
     * furnished-estate text, then the repair count and, for each unrepaired utility, its
     * Construction level and materials.
     */
    private static int showInfo(final ServerPlayer player) {
        player.sendSystemMessage(Component.literal("Player-Owned House")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if (isHouseLevel(player.level())) {
            PlayerOwnedHouseExit.sendHint(player);
        }
        final var activeOwner = activeEstateOwner(player);
        if (isHouseLevel(player.level()) && !activeOwner.equals(player.getUUID())) {
            final var owner = player.server.getPlayerList().getPlayer(activeOwner);
            player.sendSystemMessage(Component.literal("Visiting "
                            + (owner == null ? "another player" : owner.getName().getString())
                            + "'s house.")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(guestAccessDescription(player, activeOwner)
                    + " Use /poh leave to return.").withStyle(ChatFormatting.GRAY));
            return 1;
        }
        if (isBlankStart(player)) {
            player.sendSystemMessage(Component.literal("Your house begins as a flat, empty plot. Build the rooms and grounds you want with ordinary blocks.")
                    .withStyle(ChatFormatting.YELLOW));
            player.sendSystemMessage(Component.literal("Your Demon Butler sells movable furnishings as your Construction level unlocks them.")
                    .withStyle(ChatFormatting.GREEN));
            player.sendSystemMessage(Component.literal("Invite a player with /poh invite <player>; they accept with /poh accept. GIM teammates can use your facilities.")
                    .withStyle(ChatFormatting.AQUA));
        } else {
            player.sendSystemMessage(Component.literal("Useful rooms: portal nexus, gilded chapel, trophy hall, menagerie, master workshop, costume storage, and triple kitchen range.")
                    .withStyle(ChatFormatting.YELLOW));
            player.sendSystemMessage(Component.literal("Garden utilities: fairy ring, private waystone, and ornate rejuvenation pool. The remaining rooms stay open for displays, storage, and owner construction.")
                    .withStyle(ChatFormatting.YELLOW));
            player.sendSystemMessage(Component.literal("Use a pet item on a pet house to store it. Use the house empty-handed to retrieve pets; stored pets roam nearby.")
                    .withStyle(ChatFormatting.GREEN));
            player.sendSystemMessage(Component.literal("Break or sneak-use a furnishing to move it. Your Demon Butler sells more furniture as Construction levels unlock it.")
                    .withStyle(ChatFormatting.GREEN));
        }
        player.sendSystemMessage(Component.literal("Use /poh visit <player> to visit an online GIM teammate's house.")
                .withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal((isBlankStart(player)
                        ? "House type: custom open plot."
                        : "House type: preserved furnished estate. Prayer altar: " + altarName(altarTier(player)) + ".")
                ).withStyle(ChatFormatting.AQUA));
        // Counts over all nine utilities; in creative every one counts as repaired, so it reads
        // 9/9.
        final long repaired = List.of(EstateUtility.values()).stream()
                .filter(utility -> isUtilityRepaired(player, utility)).count();
        player.sendSystemMessage(Component.literal("Utilities repaired: "
                        + repaired + "/" + EstateUtility.values().length
                        + ". Use a damaged fixture to repair it from your inventory.")
                .withStyle(ChatFormatting.GRAY));
        for (final var utility : EstateUtility.values()) {
            if (!isUtilityRepaired(player, utility)) {
                player.sendSystemMessage(Component.literal("- " + utility.displayName
                                + ": Construction " + utility.constructionLevel
                                + "; " + requirementsText(utility))
                        .withStyle(ChatFormatting.RED));
            }
        }
        return 1;
    }

    /**
     * Outside creative, the Construction level is checked, then every requirement must be met
     * before anything is taken; creative skips level, materials and consumption. On success the
     * repair is recorded on the player, a repaired waystone is activated, and Construction XP of
     * 25 per required level is granted, at least 250: 625 for the workshop at 25, 2250 for the
     * portal nexus at 90.
     */
    private static void repairUtility(final ServerPlayer player,
            final EstateUtility utility) {
        if (!player.isCreative()
                && SkillProgress.level(player, "construction") < utility.constructionLevel) {
            player.sendSystemMessage(Component.literal(utility.displayName
                            + " is damaged. Repairing it requires Construction level "
                            + utility.constructionLevel + ".")
                    .withStyle(ChatFormatting.RED));
            player.sendSystemMessage(Component.literal("Materials: "
                            + requirementsText(utility))
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Collects each requirement the inventory falls short of; missingText turns them into
        // deficits.
        final var missing = utility.requirements.stream()
                .filter(requirement -> countMatching(player, requirement.matcher) < requirement.count)
                .toList();
        if (!player.isCreative() && !missing.isEmpty()) {
            player.sendSystemMessage(Component.literal(utility.displayName
                            + " is damaged. Missing: " + missingText(player, missing))
                    .withStyle(ChatFormatting.RED));
            player.sendSystemMessage(Component.literal("Full repair: "
                            + requirementsText(utility))
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Materials are taken only after all were confirmed, so a refused repair never takes part
        // of them.
        if (!player.isCreative()) {
            for (final var requirement : utility.requirements) {
                consumeMatching(player, requirement);
            }
        }
        // The repaired compound is created on the first repair and put back under the root.
        final var root = data(player);
        final var repaired = root.contains(REPAIRED_UTILITIES, Tag.TAG_COMPOUND)
                ? root.getCompound(REPAIRED_UTILITIES) : new CompoundTag();
        repaired.putBoolean(utility.id, true);
        root.put(REPAIRED_UTILITIES, repaired);
        store(player, root);
        // Repairing the waystone activates it for the owner at once rather than at the next
        // ensureBuilt.
        if (utility == EstateUtility.PRIVATE_WAYSTONE) {
            ensurePrivateWaystone(player, player.serverLevel(),
                    plotOrigin(player).offset(PRIVATE_WAYSTONE), true);
        }
        SkillProgress.addExperience(player, "construction",
                Math.max(250L, utility.constructionLevel * 25L));
        player.playNotifySound(SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.9F, 1.1F);
        player.sendSystemMessage(Component.literal(utility.displayName
                        + " repaired and ready to use.")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
    }

    /**
     * An existing waystone is kept only if its record is valid in this level, sits exactly at the
     * position, its block is still present, and it accepts the private configuration. Otherwise a
     * valid old record is dropped, the base becomes polished deepslate, both blocks above are
     * cleared, and a fresh standard waystone is placed and configured.
     */
    private static void ensurePrivateWaystone(final ServerPlayer player,
            final ServerLevel level, final BlockPos position, final boolean repaired) {
        final var waystoneBlock = net.blay09.mods.waystones.block.ModBlocks.waystone;
        var existing = WaystonesAPI.getWaystoneAt(level, position)
                .or(() -> WaystonesAPI.getWaystoneAt(level, position.above()))
                .orElse(null);
        if (existing != null
                && existing.isValid()
                && existing.isValidInLevel(level)
                && existing.getPos().equals(position)
                && (level.getBlockState(position).is(waystoneBlock)
                || level.getBlockState(position.above()).is(waystoneBlock))
                && configurePrivateWaystone(player, existing, repaired)) {
            return;
        }
        if (existing != null && existing.isValid()) {
            WaystonesAPI.removeWaystoneFromDatabase(level.getServer(), existing);
        }
        level.setBlock(position.below(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(position.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        final var style = new WaystoneStyle(
                ResourceLocation.fromNamespaceAndPath("waystones", "waystone"));
        WaystonesAPI.placeWaystone(level, position, style)
                .ifPresent(waystone -> configurePrivateWaystone(player, waystone, repaired));
    }

    /**
     * Names the waystone after the owner, makes them its owner, sets activation visibility and
     * saves it through the manager. A ClassCastException from the manager is logged and returns
     * false, which makes ensurePrivateWaystone replace the record. Activation for the owner
     * follows the repair state.
     */
    private static boolean configurePrivateWaystone(final ServerPlayer player,
            final Waystone waystone, final boolean repaired) {
        if (!waystone.isValid()
                || !(waystone instanceof MutableWaystone mutable)) {
            return false;
        }
        mutable.setName(Component.literal(player.getGameProfile().getName() + "'s Estate"));
        mutable.setOwnerUid(player.getUUID());
        mutable.setOwnerUsername(player.getGameProfile().getName());
        mutable.setVisibility(WaystoneVisibility.ACTIVATION);
        try {
            WaystoneManagerImpl.get(player.server).updateWaystone(waystone);
        } catch (ClassCastException exception) {
            AnotherScape.LOGGER.warn(
                    "Discarding invalid private waystone record at {} for {}",
                    waystone.getPos(), player.getGameProfile().getName(), exception);
            return false;
        }
        if (repaired) {
            WaystonesAPI.activateWaystone(player, waystone);
        } else {
            WaystonesAPI.deactivateWaystone(player, waystone);
        }
        return true;
    }

    /**
     * Creative counts every utility as repaired; a missing compound reads as empty, so nothing
     * counts as repaired.
     */
    private static boolean isUtilityRepaired(final Player player, final EstateUtility utility) {
        return player.isCreative()
                || data(player).getCompound(REPAIRED_UTILITIES).getBoolean(utility.id);
    }

    /**
     * The fixed positions are distinct, so at most one utility matches a given offset.
     */
    private static EstateUtility utilityAt(final BlockPos relative) {
        if (relative.equals(PORTAL_NEXUS)) {
            return EstateUtility.PORTAL_NEXUS;
        }
        if (isFairyRing(relative)) {
            return EstateUtility.FAIRY_RING;
        }
        if (relative.equals(PRIVATE_WAYSTONE) || relative.equals(PRIVATE_WAYSTONE.above())) {
            return EstateUtility.PRIVATE_WAYSTONE;
        }
        if (relative.equals(PRAYER_ALTAR)) {
            return EstateUtility.GILDED_ALTAR;
        }
        if (relative.equals(MENAGERIE_BELL)) {
            return EstateUtility.MENAGERIE;
        }
        if (isWorkshopUtility(relative)) {
            return EstateUtility.WORKSHOP;
        }
        if (relative.equals(KITCHEN_RANGE)) {
            return EstateUtility.KITCHEN_RANGE;
        }
        if (isCostumeRoomUtility(relative)) {
            return EstateUtility.COSTUME_ROOM;
        }
        if (isRestorationPool(relative)) {
            return EstateUtility.RESTORATION_POOL;
        }
        return null;
    }

    /**
     * A 3 by 3 square at Y 1 centred on (24, 1, -24), the inner fairy ring blocks.
     */
    private static boolean isFairyRing(final BlockPos relative) {
        return relative.getY() == FAIRY_RING.getY()
                && Math.abs(relative.getX() - FAIRY_RING.getX()) <= 1
                && Math.abs(relative.getZ() - FAIRY_RING.getZ()) <= 1;
    }

    /**
     * The three fixed workshop offsets.
     */
    private static boolean isWorkshopUtility(final BlockPos relative) {
        return relative.getY() == 1 && (
                relative.equals(new BlockPos(-48, 1, -52))
                        || relative.equals(new BlockPos(-54, 1, -43))
                        || relative.equals(new BlockPos(-42, 1, -43)));
    }

    /**
     * The three fixed costume-room offsets.
     */
    private static boolean isCostumeRoomUtility(final BlockPos relative) {
        return relative.equals(new BlockPos(56, 1, -30))
                || relative.equals(new BlockPos(55, 1, -24))
                || relative.equals(new BlockPos(56, 1, -17));
    }

    /**
     * A five-block column, Y 1 to 5 at X 0 and Z -24, so clicks on the pool column above the floor
     * count.
     */
    private static boolean isRestorationPool(final BlockPos relative) {
        return relative.getX() == RESTORATION_POOL.getX()
                && relative.getZ() == RESTORATION_POOL.getZ()
                && relative.getY() >= RESTORATION_POOL.getY()
                && relative.getY() <= RESTORATION_POOL.getY() + 4;
    }

    /**
     * Sums the stack sizes of matching stacks across every slot the inventory exposes.
     */
    private static int countMatching(final Player player,
            final Predicate<ItemStack> matcher) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            final var stack = player.getInventory().getItem(slot);
            if (matcher.test(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Takes from slots in order until the count is met; repairUtility has already confirmed enough
     * exist. Potion requirements give back one glass bottle per potion, dropped if the inventory
     * is full.
     */
    private static void consumeMatching(final ServerPlayer player,
            final RepairRequirement requirement) {
        int remaining = requirement.count;
        for (int slot = 0;
                slot < player.getInventory().getContainerSize() && remaining > 0;
                slot++) {
            final var stack = player.getInventory().getItem(slot);
            if (requirement.matcher.test(stack)) {
                final int removed = Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                remaining -= removed;
            }
        }
        if (requirement.returnsBottle) {
            final var bottles = new ItemStack(Items.GLASS_BOTTLE, requirement.count);
            if (!player.getInventory().add(bottles) && !bottles.isEmpty()) {
                player.drop(bottles, false);
            }
        }
        player.getInventory().setChanged();
    }

    /**
     * Example for the workshop: "8 mahogany planks, 24 steel nails, 4 iron bars".
     */
    private static String requirementsText(final EstateUtility utility) {
        return utility.requirements.stream()
                .map(requirement -> requirement.count + " " + requirement.displayName)
                .collect(Collectors.joining(", "));
    }

    /**
     * Example: holding 5 of 8 mahogany planks reports "3 mahogany planks".
     */
    private static String missingText(final Player player,
            final List<RepairRequirement> missing) {
        return missing.stream().map(requirement -> {
            final int deficit = requirement.count
                    - countMatching(player, requirement.matcher);
            return deficit + " " + requirement.displayName;
        }).collect(Collectors.joining(", "));
    }

    /**
     * Matches by item type only, and gives nothing back on consumption.
     */
    private static RepairRequirement item(final String displayName, final int count,
            final Supplier<? extends Item> item) {
        return new RepairRequirement(displayName, count, stack -> stack.is(item.get()), false);
    }

    /**
     * Matches potions by their contents and marks them to return bottles when consumed.
     */
    private static RepairRequirement potion(final String displayName, final int count,
            final Holder<Potion> potion) {
        return new RepairRequirement(displayName, count, stack -> isPotion(stack, potion), true);
    }

    /**
     * Only plain potion items with exactly that potion match; splash and lingering potions are
     * different items.
     */
    private static boolean isPotion(final ItemStack stack,
            final Holder<Potion> expected) {
        final var contents = stack.get(DataComponents.POTION_CONTENTS);
        return stack.is(Items.POTION)
                && contents != null
                && contents.potion().isPresent()
                && contents.potion().orElseThrow().is(expected);
    }

    /**
     * Saves dimension, position and facing; callers skip it when the player is already inside the
     * house, so the outside point is kept.
     */
    private static void rememberReturn(final ServerPlayer player) {
        final var data = data(player);
        data.putString(RETURN_DIMENSION,
                player.level().dimension().location().toString());
        data.putDouble(RETURN_X, player.getX());
        data.putDouble(RETURN_Y, player.getY());
        data.putDouble(RETURN_Z, player.getZ());
        data.putFloat(RETURN_YAW, player.getYRot());
        data.putFloat(RETURN_PITCH, player.getXRot());
        store(player, data);
    }

    /**
     * An absent or malformed value means the player's own estate.
     */
    private static UUID activeEstateOwner(final ServerPlayer player) {
        final var owner = readUuid(data(player).getString(ACTIVE_ESTATE_OWNER));
        return owner == null ? player.getUUID() : owner;
    }

    /**
     * Binding to oneself removes both keys; binding to a host stores the host and the current
     * group check.
     */
    private static void setActiveEstateOwner(final ServerPlayer player, final UUID owner) {
        final var root = data(player);
        if (owner.equals(player.getUUID())) {
            root.remove(ACTIVE_ESTATE_OWNER);
            root.remove(GROUP_ESTATE_ACCESS);
        } else {
            root.putString(ACTIVE_ESTATE_OWNER, owner.toString());
            root.putBoolean(GROUP_ESTATE_ACCESS,
                    GroupIronmanSystem.sameGroupMember(player, owner));
        }
        store(player, root);
    }

    private static void clearActiveEstateOwner(final ServerPlayer player) {
        final var root = data(player);
        root.remove(ACTIVE_ESTATE_OWNER);
        root.remove(GROUP_ESTATE_ACCESS);
        store(player, root);
    }

    /**
     * Also true before ensureBuilt has ever run, while the version still reads 0.
     */
    private static boolean isBlankStart(final Player player) {
        final var data = data(player);
        return data.getBoolean(BLANK_START) || data.getInt(BUILD_VERSION) == 0;
    }

    /**
     * A square on X and Z only. With origin X 384, X 312 and 456 are inside and 457 is not.
     */
    private static boolean insidePlot(final BlockPos origin, final BlockPos position) {
        return Math.abs(position.getX() - origin.getX()) <= PLOT_RADIUS
                && Math.abs(position.getZ() - origin.getZ()) <= PLOT_RADIUS;
    }

    /**
     * Owner from the saved claims, or null where no plot is claimed.
     */
    private static UUID ownerAt(final ServerLevel level, final BlockPos position) {
        return PlayerOwnedHouseSavedData.get(level.getServer()).ownerAt(position);
    }

    /**
     * False on unclaimed positions.
     */
    private static boolean ownsPosition(final ServerPlayer player, final BlockPos position) {
        return player.getUUID().equals(ownerAt(player.serverLevel(), position));
    }

    /**
     * Example: a teammate of host H who is bound to H's estate may use H's blocks; the same
     * teammate bound to their own estate may not, and an invited guest outside the group never
     * may.
     */
    private static boolean canUsePosition(final ServerPlayer player, final BlockPos position) {
        final var owner = ownerAt(player.serverLevel(), position);
        return activeEstateOwner(player).equals(owner) && (player.getUUID().equals(owner)
                || GroupIronmanSystem.sameGroupMember(player, owner));
    }

    /**
     * Chosen by whether the guest shares the owner's group.
     */
    private static String guestAccessDescription(final ServerPlayer guest, final UUID owner) {
        return GroupIronmanSystem.sameGroupMember(guest, owner)
                ? "GIM teammates can use facilities, containers, and team drops. Building, moving furniture, pets, and the private waystone remain owner-only."
                : "Guest access is read-only; only the owner and their GIM team can use facilities.";
    }

    private static void denyForeignEstate(final ServerPlayer player) {
        player.displayClientMessage(Component.literal(
                "Only the estate owner can modify this plot.").withStyle(ChatFormatting.RED), true);
    }

    private static void denyGuestInteraction(final ServerPlayer player) {
        player.displayClientMessage(Component.literal(
                "Guest access is read-only; only the owner and their GIM team can use this house.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Null items are ignored; tagging replaces any earlier owner.
     */
    private static void markHouseDrop(final ItemEntity item, final UUID owner) {
        if (item != null) {
            item.getPersistentData().putString(HOUSE_DROP_OWNER, owner.toString());
        }
    }

    /**
     * Null, empty or malformed text gives null rather than throwing.
     */
    private static UUID readUuid(final String value) {
        try {
            return value == null || value.isEmpty() ? null : UUID.fromString(value);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The arrival point is 18.5 blocks south of the origin and one block above the floor, facing
     * north (yaw 180). Example: origin (384, 64, -192) gives (384.5, 65, -173.5).
     */
    private static void teleportHome(final ServerPlayer player, final ServerLevel level,
            final BlockPos origin) {
        player.stopRiding();
        player.teleportTo(level, origin.getX() + 0.5D, origin.getY() + 1.0D,
                origin.getZ() + 18.5D, 180.0F, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Offsets where no player may break or place: both waystone blocks and the marker.
     */
    private static boolean isCoreUtility(final BlockPos relative) {
        return relative.equals(PRIVATE_WAYSTONE)
                || relative.equals(PRIVATE_WAYSTONE.above())
                || relative.equals(ESTATE_MARKER);
    }

    /**
     * Cancels with SUCCESS so the click counts as handled and no further block or item use runs.
     */
    private static void consume(final PlayerInteractEvent.RightClickBlock event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Example: a stored 7 reads as 3, a stored 0 as 1, and a missing tier as 3.
     */
    private static int altarTier(final Player player) {
        final var data = data(player);
        return data.contains(ALTAR_TIER, Tag.TAG_INT)
                ? Math.max(1, Math.min(MAX_ALTAR_TIER, data.getInt(ALTAR_TIER))) : 3;
    }

    private static String altarName(final int tier) {
        return switch (tier) {
            case 2 -> "gilded altar";
            case 3 -> "ornate gilded altar";
            default -> "carved chapel altar";
        };
    }

    /**
     * Example: 2530 ticks are 126 seconds, shown as "2m 6s".
     */
    private static String formatTicks(final long ticks) {
        final long seconds = ticks / 20L;
        return (seconds / 60L) + "m " + (seconds % 60L) + "s";
    }

    /**
     * True as soon as any inventory slot holds the item.
     */
    private static boolean owns(final Player player, final Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored compound when present; otherwise a new one that is kept only once store()
     * writes it.
     */
    private static CompoundTag data(final Player player) {
        final var persistent = player.getPersistentData();
        return persistent.contains(ROOT, Tag.TAG_COMPOUND)
                ? persistent.getCompound(ROOT) : new CompoundTag();
    }

    /**
     * Makes sure an altar tier is present before writing the compound back under ROOT.
     */
    private static void store(final Player player, final CompoundTag data) {
        if (!data.contains(ALTAR_TIER, Tag.TAG_INT)) {
            data.putInt(ALTAR_TIER, MAX_ALTAR_TIER);
        }
        player.getPersistentData().put(ROOT, data);
    }

    /**
     * An inclusive box between two corners given in any order, set with client updates only. The
     * blank-start clear from (-64, 1, -64) to (64, 13, 64) sets 129 × 13 × 129 = 216,333 blocks.
     */
    private static void fill(final ServerLevel level, final BlockPos first,
            final BlockPos second, final BlockState state) {
        final int minX = Math.min(first.getX(), second.getX());
        final int maxX = Math.max(first.getX(), second.getX());
        final int minY = Math.min(first.getY(), second.getY());
        final int maxY = Math.max(first.getY(), second.getY());
        final int minZ = Math.min(first.getZ(), second.getZ());
        final int maxZ = Math.max(first.getZ(), second.getZ());
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Outline of a rectangle at the first corner's Y; the loops expect the first corner to have
     * the smaller X and Z.
     */
    private static void frame(final ServerLevel level, final BlockPos first, final BlockPos second,
            final BlockState state) {
        for (int x = first.getX(); x <= second.getX(); x++) {
            level.setBlock(new BlockPos(x, first.getY(), first.getZ()), state, Block.UPDATE_CLIENTS);
            level.setBlock(new BlockPos(x, first.getY(), second.getZ()), state, Block.UPDATE_CLIENTS);
        }
        for (int z = first.getZ(); z <= second.getZ(); z++) {
            level.setBlock(new BlockPos(first.getX(), first.getY(), z), state, Block.UPDATE_CLIENTS);
            level.setBlock(new BlockPos(second.getX(), first.getY(), z), state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Each id is the key in the repaired-utilities compound, so changing an id forgets existing
     * repairs. The level gates the repair and the list gives its materials.
     */
    private enum EstateUtility {
        WORKSHOP("workshop", "Master workshop", 25, List.of(
                item("mahogany planks", 8, ModItems.MAHOGANY_PLANK),
                item("steel nails", 24, ModItems.STEEL_NAILS),
                item("iron bars", 4, ModItems.IRON_BAR))),
        KITCHEN_RANGE("kitchen_range", "Triple kitchen range", 30, List.of(
                item("oak planks", 4, ModItems.OAK_PLANK),
                item("iron nails", 12, ModItems.IRON_NAILS),
                item("iron bars", 4, ModItems.IRON_BAR))),
        COSTUME_ROOM("costume_room", "Costume-room storage", 35, List.of(
                item("oak planks", 6, ModItems.OAK_PLANK),
                item("iron nails", 16, ModItems.IRON_NAILS),
                item("white wool", 4, () -> Items.WHITE_WOOL))),
        MENAGERIE("menagerie", "Menagerie bell", 45, List.of(
                item("oak planks", 6, ModItems.OAK_PLANK),
                item("iron nails", 12, ModItems.IRON_NAILS),
                item("leads", 2, () -> Items.LEAD))),
        FAIRY_RING("fairy_ring", "Fairy ring", 55, List.of(
                item("magic stone", 1, ModItems.MAGIC_STONE),
                item("emeralds", 2, OsrsGeneratedContent.EMERALD),
                item("dramen branch", 1, ModItems.DRAMEN_BRANCH))),
        GILDED_ALTAR("gilded_altar", "Ornate gilded altar", 65, List.of(
                item("mahogany planks", 4, ModItems.MAHOGANY_PLANK),
                item("steel nails", 16, ModItems.STEEL_NAILS),
                item("magic stones", 2, ModItems.MAGIC_STONE),
                item("gold bars", 4, ModItems.GOLD_BAR))),
        PRIVATE_WAYSTONE("private_waystone", "Private waystone", 75, List.of(
                item("magic stones", 2, ModItems.MAGIC_STONE),
                item("amethyst", 4, ModItems.AMETHYST),
                item("ender pearl", 1, () -> Items.ENDER_PEARL))),
        RESTORATION_POOL("restoration_pool", "Ornate rejuvenation pool", 85, List.of(
                item("magic stones", 2, ModItems.MAGIC_STONE),
                item("diamonds", 2, OsrsGeneratedContent.DIAMOND),
                potion("restore potions", 4, HerbloreContent.RESTORE_POTION),
                potion("prayer potions", 2, HerbloreContent.PRAYER_POTION))),
        PORTAL_NEXUS("portal_nexus", "Portal nexus", 90, List.of(
                item("magic stones", 4, ModItems.MAGIC_STONE),
                item("diamonds", 2, OsrsGeneratedContent.DIAMOND),
                item("law runes", 16, ModItems.LAW_RUNE),
                item("obsidian", 4, () -> Items.OBSIDIAN)));

        private final String id;
        private final String displayName;
        private final int constructionLevel;
        private final List<RepairRequirement> requirements;

        EstateUtility(final String id, final String displayName,
                final int constructionLevel,
                final List<RepairRequirement> requirements) {
            this.id = id;
            this.displayName = displayName;
            this.constructionLevel = constructionLevel;
            this.requirements = requirements;
        }
    }

    /**
     * Display name and count for messages, the matcher that counts inventory stacks, and whether
     * consuming them returns glass bottles.
     */
    private record RepairRequirement(String displayName, int count, Predicate<ItemStack> matcher,
            boolean returnsBottle) {
    }
}
