/*
 * Cancels or trims server-side events that would change blocks within 84 blocks horizontally of
 * the hub origin in the spawn dimension, once the hub data reports it has started and has an
 * origin. Survival breaking, placement by anyone but creative players, trampling, survival bucket
 * use and piston moves touching the area are cancelled, and explosions lose hub positions from
 * their block lists. Creative bucket use opens an eight-tick window per level in which fluid
 * placement passes. Blocked players get a gold action-bar notice, rate-limited per player.
 */
package com.alsavia.anotherscape.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

/**
 * Enforces the World Spawn's survival-only build rules on the server.
 */
public final class WorldSpawnBuildProtection {
    private static final Component PROTECTED_MESSAGE = Component.literal(
            "World Spawn blocks cannot be broken in Survival mode.")
            .withStyle(ChatFormatting.GOLD);
    /**
     * 40 ticks is two seconds at the normal tick rate.
     */
    private static final long MESSAGE_COOLDOWN_TICKS = 40;
    private static final Map<UUID, Long> LAST_NOTICE_TICK = new HashMap<>();
    /**
     * Maps each level to the last game tick of its creative fluid window. Weak keys let an
     * unloaded level be dropped.
     */
    private static final Map<ServerLevel, Long> CREATIVE_FLUID_PERMITS = new WeakHashMap<>();

    private WorldSpawnBuildProtection() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Creative players may break blocks. Events outside a server level are ignored.
        if (player.isCreative() || !(event.getLevel() instanceof ServerLevel level)
                || !insideSpawnHub(level, event.getPos())) {
            return;
        }

        event.setCanceled(true);
        showProtectedNotice(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Non-player entities are blocked too, because isCreativePlayer is false for them.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !insideSpawnHub(level, event.getPos())
                || isCreativePlayer(event.getEntity())) {
            return;
        }
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            showProtectedNotice(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        // && binds tighter than ||, so this returns when the level is not a server level or when
        // both positions lie outside the hub.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !insideSpawnHub(level, event.getPos())
                && !insideSpawnHub(level, event.getLiquidPos())) {
            return;
        }

        // With no permit the default is Long.MIN_VALUE, which any game time exceeds.
        long permittedThrough = CREATIVE_FLUID_PERMITS.getOrDefault(level, Long.MIN_VALUE);
        // Example: a creative click at tick 1000 stores 1008. A fluid event at 1005 passes; one at
        // 1009 is cancelled and the permit is cleared. The permit is per level, so any fluid
        // placement there passes during the window.
        if (level.getGameTime() > permittedThrough) {
            CREATIVE_FLUID_PERMITS.remove(level);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBucketUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity().getItemInHand(event.getHand()).getItem() instanceof BucketItem)) {
            return;
        }

        BlockPos clicked = event.getPos();
        // The block on the clicked face's side, where a bucket would put its fluid.
        BlockPos placed = clicked.relative(event.getFace());
        if (!insideSpawnHub(level, clicked) && !insideSpawnHub(level, placed)) {
            return;
        }
        if (event.getEntity().isCreative()) {
            // Creative bucket use opens a short window in which fluid placement is allowed.
            CREATIVE_FLUID_PERMITS.put(level, level.getGameTime() + 8);
            return;
        }

        // FAIL reports the click as rejected.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        if (event.getEntity() instanceof ServerPlayer player) {
            showProtectedNotice(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFarmlandTrample(BlockEvent.FarmlandTrampleEvent event) {
        // Trampling by mobs or survival players is cancelled; only creative players may trample.
        if (event.getLevel() instanceof ServerLevel level
                && insideSpawnHub(level, event.getPos())
                && !isCreativePlayer(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPistonMove(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The piston itself or the block directly in front lying inside the hub is enough to stop
        // the move.
        if (insideSpawnHub(level, event.getPos()) || insideSpawnHub(level, event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }

        PistonStructureResolver resolver = event.getStructureHelper();
        // resolve fills the push and destroy lists. Without a resolved structure, the move is left
        // alone.
        if (resolver == null || !resolver.resolve()) {
            return;
        }
        if (resolver.getToPush().stream().anyMatch(pos -> insideSpawnHub(level, pos))
                || resolver.getToDestroy().stream().anyMatch(pos -> insideSpawnHub(level, pos))) {
            event.setCanceled(true);
        }
    }

    /** Keeps explosions from destroying blocks inside the hub. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // LOWEST priority runs after other listeners, so any hub blocks they add are filtered too.
        if (event.getLevel() instanceof ServerLevel level) {
            event.getAffectedBlocks().removeIf(position -> insideSpawnHub(level, position));
        }
    }

    private static boolean isCreativePlayer(Entity entity) {
        return entity instanceof Player player && player.isCreative();
    }

    /**
     * A circle in X and Z only, so every height counts. Example: with the origin at (0,0),
     * position (60,60) gives 7200 > 7056 (84 squared), so it lies outside. The long casts keep the
     * squares from overflowing.
     */
    private static boolean insideSpawnHub(ServerLevel level, BlockPos position) {
        if (!level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) {
            return false;
        }
        WorldSpawnHubSavedData data = WorldSpawnHubSavedData.get(level.getServer());
        // Protection only needs hasStarted, so it applies before the hub is complete.
        if (!data.hasStarted() || data.origin() == null) {
            return false;
        }

        BlockPos origin = data.origin();
        long dx = (long) position.getX() - origin.getX();
        long dz = (long) position.getZ() - origin.getZ();
        long radius = 84L;
        return dx * dx + dz * dz <= radius * radius;
    }

    private static void showProtectedNotice(ServerPlayer player) {
        long gameTime = player.serverLevel().getGameTime();
        long previous = LAST_NOTICE_TICK.getOrDefault(player.getUUID(), Long.MIN_VALUE);
        // Example: shown at tick 100, suppressed at 130, shown again at 140. A stored tick later
        // than the current time does not suppress the notice.
        if (previous != Long.MIN_VALUE && gameTime >= previous
                && gameTime - previous < MESSAGE_COOLDOWN_TICKS) {
            return;
        }
        LAST_NOTICE_TICK.put(player.getUUID(), gameTime);
        // The true flag shows the message in the action bar instead of chat.
        player.displayClientMessage(PROTECTED_MESSAGE, true);
    }
}
