/*
 * Runs timed essence mining on the server. A click on an essence resource node with a pickaxe in
 * the main hand opens a per-player session in place of Minecraft's normal breaking or use. The
 * post-server tick then advances every session and harvests a batch each HARVEST_TICKS. Sessions
 * are kept per server and player UUID: start adds them, while stop and the tick loop remove them.
 * Other player actions call stop, and advance re-checks start's conditions every tick, so a
 * session ends once any of them fails.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Counted OSRS essence harvesting driven by an ordinary held pickaxe on the server. */
@EventBusSubscriber(modid = "anotherscape")
public final class RuneEssenceMiningEvents {
    /** Five seconds of game time between harvests. */
    static final int HARVEST_TICKS = 100;
    /**
     * The outer map is weak on the server key so a discarded server's sessions can be collected,
     * and serverStopped also drops them. The inner map holds at most one session per player UUID,
     * so a new start replaces the old one.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new WeakHashMap<>();

    private RuneEssenceMiningEvents() {
    }

    /**
     * Only these two kinds count as essence; node returns null for any other kind, which makes the
     * click handlers leave those blocks to the normal pipeline.
     */
    static boolean isEssence(OsrsResourceKind kind) {
        return kind == OsrsResourceKind.RUNE_ESSENCE || kind == OsrsResourceKind.DENSE_ESSENCE;
    }

    /** Keeps Minecraft's ordinary left-click block-attack pipeline from running at all for essence. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Client-side copies of the event are ignored; sessions exist only for server players.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A fresh left click on any non-essence block ends the current session, while continuing
        // or aborting a click elsewhere leaves it running.
        if (node(player, event.getPos()) == null) {
            if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
                stop(player);
            }
            return;
        }
        // Cancel every non-start action so the node never receives destroy progress.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            event.setCanceled(true);
            return;
        }
        // Because receiveCanceled is set, a START that another listener already canceled arrives
        // here; it is treated as a veto that stops any session instead of starting one.
        if (event.isCanceled()) {
            stop(player);
            return;
        }
        // The event is canceled before start runs, so the vanilla attack pipeline stays off even
        // when start refuses, for example without a pickaxe.
        event.setCanceled(true);
        start(player, event.getPos());
    }

    /** Intercepts NeoForge's server right-click event before the ordinary block/item use pipeline. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Unlike leftClick, every right click on a non-essence block stops the session.
        if (node(player, event.getPos()) == null) {
            stop(player);
            return;
        }
        // Always take ownership of the right click, including the off-hand one.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // The off-hand click is swallowed with SUCCESS so no off-hand item or block use fires
            // on the node, but it starts nothing.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // A right click another listener already canceled stops the session rather than starting
        // one.
        if (event.isCanceled()) {
            stop(player);
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            start(player, event.getPos());
        }
    }

    /** Attacking an entity stops any running essence session. */
    @SubscribeEvent(receiveCanceled = true)
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
        }
    }

    /**
     * Using an item or interacting with an entity (this handler and the next two) ends the
     * session, so mining can't continue alongside other actions.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
        }
    }

    @SubscribeEvent(receiveCanceled = true)
    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
        }
    }

    @SubscribeEvent(receiveCanceled = true)
    public static void useEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out and changing dimension end the session at once instead of waiting for the
        // tick loop to notice.
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
        }
    }

    @SubscribeEvent
    public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Drops every session belonging to the stopped server.
        SESSIONS.remove(event.getServer());
    }

    /**
     * Removes only this player's session; nothing happens when the server or player has none.
     */
    static void stop(ServerPlayer player) {
        Map<UUID, Session> sessions = SESSIONS.get(player.server);
        if (sessions != null) {
            sessions.remove(player.getUUID());
        }
    }

    static Session session(ServerPlayer player) {
        Map<UUID, Session> sessions = SESSIONS.get(player.server);
        return sessions == null ? null : sessions.get(player.getUUID());
    }

    /**
     * Returns true when a session is running afterwards. Node, interruption and reach failures
     * stop silently, whereas a missing pickaxe or too-low Mining level also sends a message.
     */
    static boolean start(ServerPlayer player, BlockPos target) {
        OsrsResourceKind kind = node(player, target);
        if (kind == null || interrupted(player) || !reachable(player, target)) {
            stop(player);
            return false;
        }
        if (!(player.getMainHandItem().getItem() instanceof PickaxeItem)) {
            stop(player);
            tell(player, "You need a pickaxe to mine essence.");
            return false;
        }
        if (SkillProgress.level(player, "mining") < kind.requiredLevel()) {
            stop(player);
            tell(player, "You need Mining level " + kind.requiredLevel() + " to mine this essence.");
            return false;
        }

        // A repeat click on the same target, with the same ItemStack instance, from within 0.2
        // blocks of the session's start (0.04 is that distance squared), keeps the existing
        // session so its harvest timer is not reset.
        Session current = session(player);
        if (current != null && current.target.equals(target) && current.kind == kind
                && current.dimension.equals(player.level().dimension()) && current.tool == player.getMainHandItem()
                && player.position().distanceToSqr(current.start) <= 0.04D) {
            return true;
        }
        // Otherwise a new session replaces any old one, with its first harvest HARVEST_TICKS after
        // now.
        SESSIONS.computeIfAbsent(player.server, ignored -> new HashMap<>())
                .put(player.getUUID(), new Session(player, target, player.serverLevel().getGameTime()));
        tell(player, "Mining essence: " + harvestAmount(kind, player.getMainHandItem())
                + " every 5 seconds. Move, sneak, or switch tools to stop.");
        return true;
    }

    /**
     * Gives the per-harvest count shown in the start message. Dense essence and pickaxes outside
     * the mod's namespace give 3; for rune essence the mod pickaxe's path picks it, e.g.
     * mithril_pickaxe gives 4 and an unlisted path gives 3.
     */
    static int harvestAmount(OsrsResourceKind kind, ItemStack tool) {
        if (kind != OsrsResourceKind.RUNE_ESSENCE) {
            return 3;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(tool.getItem());
        if (!"anotherscape".equals(itemId.getNamespace())) {
            return 3;
        }
        return switch (itemId.getPath()) {
            case "bronze_pickaxe" -> 1;
            case "iron_pickaxe" -> 2;
            case "steel_pickaxe" -> 3;
            case "mithril_pickaxe" -> 4;
            case "adamant_pickaxe" -> 5;
            case "rune_pickaxe" -> 8;
            case "dragon_pickaxe", "crystal_pickaxe", "red_diamond_pickaxe" -> 10;
            case "3rd_age_pickaxe" -> 20;
            default -> 3;
        };
    }

    private static boolean interrupted(ServerPlayer player) {
        // Sneaking, recent damage (hurtTime above zero) or any open menu other than the player's
        // own inventory counts as an interruption.
        return !player.isAlive() || player.isRemoved() || player.isSpectator() || player.isShiftKeyDown()
                || player.hurtTime > 0 || player.containerMenu != player.inventoryMenu;
    }

    /**
     * Returns the essence kind only inside the OSRS map dimension, in a loaded chunk, on an active
     * or depleted resource block; accepting depleted blocks lets a session survive depletion.
     */
    static OsrsResourceKind node(ServerPlayer player, BlockPos target) {
        if (!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                || !player.serverLevel().hasChunkAt(target)) {
            return null;
        }
        BlockState state = player.level().getBlockState(target);
        if (!state.is((Block) ModBlocks.OSRS_RESOURCE.get()) && !state.is((Block) ModBlocks.OSRS_DEPLETED_RESOURCE.get())) {
            return null;
        }
        OsrsResourceKind kind = (OsrsResourceKind) state.getValue(OsrsResourceBlock.KIND);
        return isEssence(kind) ? kind : null;
    }

    static boolean reachable(ServerPlayer player, BlockPos target) {
        ServerLevel level = player.serverLevel();
        // Requires the block to be within interaction range with no extra margin and permitted by
        // the level and the player's game mode.
        if (!level.hasChunkAt(target) || !player.canInteractWithBlock(target, 0.0D)
                || !level.mayInteract(player, target) || player.blockActionRestricted(level, target, player.gameMode.getGameModeForPlayer())) {
            return false;
        }
        // A ray from the eyes to the block centre must hit this exact block first, so any solid
        // block in between makes it unreachable; fluids are ignored.
        BlockHitResult hit = level.clip(new ClipContext(player.getEyePosition(), Vec3.atCenterOf(target),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK && target.equals(hit.getBlockPos());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Map<UUID, Session> sessions = SESSIONS.get(event.getServer());
        if (sessions == null) {
            return;
        }
        Iterator<Map.Entry<UUID, Session>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Session> entry = iterator.next();
            // Players no longer online come back null and their sessions are dropped; removal goes
            // through the iterator so the loop can keep walking the map.
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null || !advance(player, entry.getValue())) {
                iterator.remove();
            }
        }
    }

    static boolean advance(ServerPlayer player, Session session) {
        // Returning false ends the session. Every tick re-checks what start checked, plus staying
        // within 0.2 blocks of the start, holding the same ItemStack instance and the node still
        // being the session's kind.
        if (interrupted(player) || !player.level().dimension().equals(session.dimension)
                || player.position().distanceToSqr(session.start) > 0.04D || player.getMainHandItem() != session.tool
                || session.tool.isEmpty() || !(session.tool.getItem() instanceof PickaxeItem)
                || SkillProgress.level(player, "mining") < session.kind.requiredLevel()
                || node(player, session.target) != session.kind || !reachable(player, session.target)) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Swing the held tool once per second while mining.
        if (now % 20L == 0L) {
            player.swing(InteractionHand.MAIN_HAND, true);
        }
        // Before the due time the session only stays alive.
        if (now < session.next) {
            return true;
        }
        // next is not moved forward here, so the first tick after the node becomes active again
        // harvests immediately.
        if (level.getBlockState(session.target).is((Block) ModBlocks.OSRS_DEPLETED_RESOURCE.get())) {
            return true; // A depleted node keeps the session alive without harvesting.
        }
        ItemStack drop = OsrsResourceGatheringEvents.harvestDrop(player, session.kind);
        // Space is checked before harvesting so a full inventory ends the session without touching
        // the node.
        if (!canFit(player, drop)) {
            tell(player, "Your inventory is full. Essence mining stopped.");
            return false;
        }
        // A failed harvest from the gathering code ends the session.
        if (!OsrsResourceGatheringEvents.harvestEssence(player, session.target, session.kind, drop)) {
            return false;
        }
        // A harvest at game time 1000 sets the next one to 1100.
        session.next = now + HARVEST_TICKS;
        // Pushes the changed inventory to the client right away.
        player.inventoryMenu.broadcastChanges();
        level.playSound(null, session.target, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.6F, 0.9F);
        // Ends the session if the held tool emptied or was swapped during the harvest.
        return !session.tool.isEmpty() && player.getMainHandItem() == session.tool;
    }

    /**
     * Estimates room for the whole drop: first the off-hand if it holds the same item, then each
     * main inventory slot, where an empty slot absorbs a full stack. For a drop of 3, a matching
     * slot at 63 of 64 leaves 2, and a later empty slot takes the rest, giving true.
     */
    static boolean canFit(ServerPlayer player, ItemStack drop) {
        int remaining = drop.getCount();
        ItemStack offhand = player.getOffhandItem();
        if (!offhand.isEmpty() && ItemStack.isSameItemSameComponents(offhand, drop)) {
            remaining -= Math.max(0, offhand.getMaxStackSize() - offhand.getCount());
        }
        if (remaining <= 0) {
            return true;
        }
        for (ItemStack slot : player.getInventory().items) {
            if (slot.isEmpty()) {
                remaining -= drop.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(slot, drop)) {
                remaining -= Math.max(0, slot.getMaxStackSize() - slot.getCount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    private static void tell(ServerPlayer player, String message) {
        // The message goes to the action bar above the hotbar rather than chat.
        player.displayClientMessage(Component.literal(message), true);
    }

    /**
     * Snapshot taken when mining starts; advance compares the live player against it every tick.
     */
    static final class Session {
        final BlockPos target;
        final Vec3 start;
        /**
         * The held stack is kept by reference so identity checks detect a swapped tool.
         */
        final ItemStack tool;
        final OsrsResourceKind kind;
        final ResourceKey<Level> dimension;
        long next;

        Session(ServerPlayer player, BlockPos target, long now) {
            // Stored as an immutable copy so later changes to a mutable position passed in cannot
            // move the target.
            this.target = target.immutable();
            this.start = player.position();
            this.tool = player.getMainHandItem();
            // The kind is re-read from the block; start has already confirmed it is essence.
            this.kind = RuneEssenceMiningEvents.node(player, target);
            this.dimension = player.level().dimension();
            this.next = now + HARVEST_TICKS;
        }
    }
}
