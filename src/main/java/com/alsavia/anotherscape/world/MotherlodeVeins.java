/*
 * Runs timed pickaxe mining on ore veins in the map dimension. scan creates an invulnerable
 * Interaction hitbox for each vein object in a chunk's asset block entity and tags it with its
 * anchor, base and half-block instance coordinates. Attacking a vein, or left-clicking or breaking
 * a pay-dirt block, opens a Session in SESSIONS. tick, called once per server tick, drops sessions
 * whose conditions lapse and calls harvest every 48 ticks. Harvesting gives pay-dirt and starts an
 * expiry timer, after which deplete and update move the vein between active and depleted through
 * swap, which changes both its map asset id and its pay-dirt blocks.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsDepletedResourceBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class MotherlodeVeins {
    /**
     * Persistent-data flag that marks vein hitboxes; every entity lookup in this class filters on
     * it.
     */
    static final String VEIN = "MotherlodeVein";
    /**
     * One session per player UUID. Starting on another vein replaces the entry, and only tick
     * removes entries.
     */
    static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Maps a ChunkPos long to the game time before which a non-forced scan of that chunk is
     * skipped; scan stores a time 200 ticks ahead.
     */
    static final Map<Long, Long> SCANNED = new HashMap<>();

    /**
     * start is the player's position when mining began and is used to detect movement; next is the
     * game time of the next harvest attempt, first set 48 ticks after start.
     */
    static final class Session {
        final UUID target;
        final Vec3 start;
        long next;
        Session(Interaction target, ServerPlayer player, long now) { this.target = target.getUUID(); this.start = player.position(); this.next = now + 48; }
    }

    private MotherlodeVeins() {}

    /**
     * swap adds 4 to ActiveId for the depleted look, so 26661 to 26664 are the active ids and
     * 26665 to 26668 their depleted counterparts.
     */
    static boolean isVein(int id) { return id >= 26661 && id <= 26668; }
    /**
     * Uses the overworld's game time so every RespawnAt, ExpiresAt and SCANNED stamp is measured
     * on one clock.
     */
    static long clock(ServerLevel level) { return level.getServer().overworld().getGameTime(); }
    /**
     * Each pay-dirt stack is capped at one item and stores the miner's current mining level under
     * MotherlodeMiningLevel in its custom data.
     */
    static ItemStack payDirt(ServerPlayer player) {
        ItemStack stack = new ItemStack(ModItems.PAY_DIRT.get());
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
        CompoundTag tag = new CompoundTag();
        tag.putInt("MotherlodeMiningLevel", SkillProgress.level(player, "mining"));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Measures from the eye to the nearest point of the hitbox; each axis gap is zero when the eye
     * lies within that axis span. With the eye 3 blocks past maxX, 4 above maxY and inside the Z
     * span, 9 + 16 = 25, so it is still reachable at exactly 5 blocks.
     */
    static boolean reachable(ServerPlayer player, Interaction target) {
        AABB box = target.getBoundingBox();
        Vec3 eye = player.getEyePosition();
        double dx = Math.max(box.minX - eye.x, Math.max(0, eye.x - box.maxX));
        double dy = Math.max(box.minY - eye.y, Math.max(0, eye.y - box.maxY));
        double dz = Math.max(box.minZ - eye.z, Math.max(0, eye.z - box.maxZ));
        return player.level() == target.level() && dx * dx + dy * dy + dz * dz <= 25.0D;
    }

    static void start(ServerPlayer player, Interaction vein) {
        // Leaving the mine, being unable to work or being out of reach ends here without a
        // message; the later failures tell the player why.
        if (!MotherlodeMine.inMine(player) || !MotherlodeMine.canWork(player) || !reachable(player, vein)) return;
        if (!(player.getMainHandItem().getItem() instanceof PickaxeItem)) { MotherlodeMine.tell(player, "You need a pickaxe to mine this ore vein."); return; }
        CompoundTag tag = vein.getPersistentData();
        if (tag.getBoolean("Upper") && !MotherlodeMining.upperAllowed(player)) { MotherlodeMine.tell(player, "Unlock the upper floor for 50 golden nuggets and reach 57 Mining."); return; }
        if (tag.getLong("RespawnAt") > clock(player.serverLevel())) { MotherlodeMine.tell(player, "This vein is depleted. Choose another vein while it recovers."); return; }
        Session current = SESSIONS.get(player.getUUID());
        // Hitting the vein already being mined keeps the current session, so its 48-tick harvest
        // timer is not reset.
        if (current != null && current.target.equals(vein.getUUID())) return;
        SESSIONS.put(player.getUUID(), new Session(vein, player, clock(player.serverLevel())));
        player.displayClientMessage(Component.literal("Mining ore vein... Move, sneak, or switch tools to stop."), true);
    }

    /**
     * Runs at highest priority and cancels the attack, so hitting a vein hitbox does no normal
     * attack and starts mining instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof Interaction target && target.getPersistentData().getBoolean(VEIN)) {
            event.setCanceled(true);
            start(player, target);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !MotherlodeMine.inMine(player)) return;
        BlockState state = player.level().getBlockState(event.getPos());
        // Pay-dirt blocks, active or depleted, are protected from every left-click action; only
        // START goes on to begin mining.
        if (!((state.is(ModBlocks.OSRS_RESOURCE.get()) && state.getValue(OsrsResourceBlock.KIND) == OsrsResourceKind.PAY_DIRT)
                || (state.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()) && state.getValue(OsrsDepletedResourceBlock.KIND) == OsrsResourceKind.PAY_DIRT))) return;
        event.setCanceled(true);
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        // A forced scan ignores the SCANNED throttle, so the vein entity exists even if the
        // periodic scan has not yet reached this chunk.
        scan(player.serverLevel(), new ChunkPos(event.getPos()), true);
        nearest(player.serverLevel(), event.getPos()).ifPresent(v -> start(player, v));
    }

    /**
     * Only active pay-dirt is handled; the break is cancelled so the block stays, then the click
     * path is reused.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !MotherlodeMine.inMine(player) || !event.getState().is(ModBlocks.OSRS_RESOURCE.get()) || event.getState().getValue(OsrsResourceBlock.KIND) != OsrsResourceKind.PAY_DIRT) return;
        event.setCanceled(true);
        scan(player.serverLevel(), new ChunkPos(event.getPos()), true);
        nearest(player.serverLevel(), event.getPos()).ifPresent(v -> start(player, v));
    }

    /**
     * Searches 5 blocks around the block and returns the vein hitbox closest to the block's
     * centre, or empty if none is found.
     */
    static Optional<Interaction> nearest(ServerLevel level, BlockPos pos) {
        return level.getEntitiesOfClass(Interaction.class, new AABB(pos).inflate(5), e -> e.getPersistentData().getBoolean(VEIN)).stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(Vec3.atCenterOf(pos))));
    }

    static void tick(MinecraftServer server) {
        ServerLevel level = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) return;
        long now = clock(level);
        // Every 20 ticks the 3x3 chunks around each player in the mine are scanned without force,
        // so SCANNED limits each chunk to one real scan per 200 ticks.
        if (now % 20L == 0L) for (ServerPlayer p : server.getPlayerList().getPlayers()) if (MotherlodeMine.inMine(p)) {
            ChunkPos c = p.chunkPosition();
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) scan(level, new ChunkPos(c.x + dx, c.z + dz), false);
        }
        Iterator<Map.Entry<UUID, Session>> it = SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> e = it.next(); ServerPlayer p = server.getPlayerList().getPlayer(e.getKey()); Session s = e.getValue(); Entity target = level.getEntity(s.target);
            // Ends the session if the player is offline, dead or outside the mine, sneaking, out
            // of reach, or not holding a pickaxe; if they moved more than 0.5 blocks (squared
            // 0.25) from start; or if the vein is gone or depleted. Removal goes through the
            // iterator so the map can shrink during the loop.
            if (p == null || !(target instanceof Interaction v) || !p.isAlive() || !MotherlodeMine.inMine(p) || p.isShiftKeyDown() || p.position().distanceToSqr(s.start) > 0.25 || !reachable(p, v) || !(p.getMainHandItem().getItem() instanceof PickaxeItem) || v.getPersistentData().getLong("RespawnAt") > now) { it.remove(); continue; }
            // A swing every 12 ticks gives four swings per 48-tick harvest cycle.
            if (now % 12L == 0L) p.swing(InteractionHand.MAIN_HAND, true);
            // A false result ends the session; a true one, including a missed roll, schedules the
            // next attempt 48 ticks later.
            if (now >= s.next) { if (!harvest(p, v, now)) it.remove(); else s.next = now + 48L; }
        }
        if (now % 20L == 0L) for (Entity entity : level.getAllEntities()) if (entity instanceof Interaction v && v.getPersistentData().getBoolean(VEIN)) update(v, now);
    }

    /**
     * Returns true to keep mining, even when the roll yields nothing, and false when the session
     * must stop.
     */
    static boolean harvest(ServerPlayer player, Interaction vein, long now) {
        CompoundTag tag = vein.getPersistentData();
        if (!reachable(player, vein) || !MotherlodeMine.canWork(player) || !(player.getMainHandItem().getItem() instanceof PickaxeItem) || tag.getLong("RespawnAt") > now || tag.getBoolean("Upper") && !MotherlodeMining.upperAllowed(player)) return false;
        // An expired vein is depleted at the moment of the attempt rather than waiting for
        // update's 20-tick pass.
        if (tag.getLong("ExpiresAt") > 0 && now >= tag.getLong("ExpiresAt")) { deplete(vein, now); return false; }
        // getFreeSlot below zero means no empty slot, and pay-dirt never stacks, so each piece
        // needs its own slot.
        if (player.getInventory().getFreeSlot() < 0) { MotherlodeMine.tell(player, "Your inventory is full. Deposit your pay-dirt at a hopper."); return false; }
        // Integer division: level 10 gives 45 percent, level 57 gives 40 + 28 = 68, and level 99
        // gives 89; the 95 cap needs level 110 or higher.
        int chance = Math.min(95, 40 + SkillProgress.level(player, "mining") / 2);
        if (player.getRandom().nextInt(100) >= chance) return true;
        ItemStack dirt = payDirt(player); if (!player.getInventory().add(dirt)) return false;
        // The expiry timer starts at the first piece mined, not when mining starts, and the random
        // 0 to 4 goes to veinTicks.
        if (tag.getLong("ExpiresAt") == 0) tag.putLong("ExpiresAt", now + MotherlodeMiningRules.veinTicks(tag.getBoolean("Upper"), player.getRandom().nextInt(5)));
        MotherlodeMining.miningXp(player, 60); player.getInventory().setChanged(); player.inventoryMenu.broadcastChanges();
        player.serverLevel().playSound(null, vein.blockPosition(), SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.5F, 1.0F);
        player.displayClientMessage(Component.literal("You mine some pay-dirt. +60 Mining XP"), true); return true;
    }

    /**
     * The guard keeps an existing respawn time. The delay comes from the upper flag and the vein's
     * map coordinates, and ExpiresAt is cleared so the next life sets a fresh timer.
     */
    static void deplete(Interaction vein, long now) {
        CompoundTag tag = vein.getPersistentData(); if (tag.getLong("RespawnAt") > now) return;
        tag.putLong("RespawnAt", now + MotherlodeMiningRules.respawnTicks(tag.getBoolean("Upper"), OsrsMapData.osrsX(vein.blockPosition().getX()), OsrsMapData.osrsY(vein.blockPosition().getZ())));
        tag.putLong("ExpiresAt", 0L); swap(vein, true);
    }

    /**
     * Respawn is checked first; once RespawnAt passes it is reset to 0 and the vein is swapped
     * back to its active look.
     */
    static void update(Interaction vein, long now) {
        CompoundTag tag = vein.getPersistentData();
        if (tag.getLong("RespawnAt") > 0 && now >= tag.getLong("RespawnAt")) { tag.putLong("RespawnAt", 0); swap(vein, false); }
        else if (tag.getLong("ExpiresAt") > 0 && now >= tag.getLong("ExpiresAt")) deplete(vein, now);
    }

    static void swap(Interaction vein, boolean depleted) {
        ServerLevel level = (ServerLevel) vein.level(); CompoundTag tag = vein.getPersistentData(); BlockPos anchor = BlockPos.of(tag.getLong("Anchor"));
        // If the anchor chunk is not loaded, neither the asset instance nor the blocks change.
        if (level.getChunkSource().getChunkNow(anchor.getX() >> 4, anchor.getZ() >> 4) == null) return;
        if (level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets) for (OsrsMapAssetBlockEntity.Instance i : assets.instances()) {
            // The instance is matched by the half-block coordinates saved at scan time, and only
            // the first match is changed.
            if (i.x2() == tag.getInt("X2") && i.y2() == tag.getInt("Y2") && i.z2() == tag.getInt("Z2") && isVein(i.objectId())) {
                int id = tag.getInt("ActiveId") + (depleted ? 4 : 0);
                // The replacement copies every other instance field and is skipped when the id
                // already matches.
                if (i.objectId() != id) assets.replaceInstance(i, new OsrsMapAssetBlockEntity.Instance(id, i.type(), i.orientation(), i.x2(), i.y2(), i.z2(), i.door(), i.controlX(), i.controlY(), i.controlZ(), i.doubleSided(), i.animationId(), i.animationMode(), i.animationCycleTicks()));
                break;
            }
        }
        BlockPos base = BlockPos.of(tag.getLong("Base"));
        // Covers the base block and the two above it, replacing only blocks that are already
        // pay-dirt resources; flag 3 updates neighbours and clients.
        for (int dy = 0; dy <= 2; dy++) { BlockPos p = base.above(dy); BlockState state = level.getBlockState(p); if (!state.is(ModBlocks.OSRS_RESOURCE.get()) && !state.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get())) continue;
            level.setBlock(p, depleted ? ModBlocks.OSRS_DEPLETED_RESOURCE.get().defaultBlockState().setValue(OsrsDepletedResourceBlock.KIND, OsrsResourceKind.PAY_DIRT) : ModBlocks.OSRS_RESOURCE.get().defaultBlockState().setValue(OsrsResourceBlock.KIND, OsrsResourceKind.PAY_DIRT), 3); }
    }

    static void scan(ServerLevel level, ChunkPos chunk, boolean force) {
        // A non-forced call stops early while SCANNED says the chunk was scanned recently. An
        // unloaded chunk returns without recording a time.
        long now = clock(level); if (!force && now < SCANNED.getOrDefault(chunk.toLong(), 0L)) return; if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) return;
        // The asset block entity sits at the chunk's minimum corner, one block above the minimum
        // build height.
        BlockPos anchor = new BlockPos(chunk.getMinBlockX(), level.getMinBuildHeight() + 1, chunk.getMinBlockZ());
        if (!(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)) return;
        // Every entity section in the 3x3 area must be loaded; otherwise existing hitboxes could
        // be missed and spawned twice.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) if (!level.areEntitiesLoaded(ChunkPos.asLong(chunk.x + dx, chunk.z + dz))) return;
        SCANNED.put(chunk.toLong(), now + 200L);
        // The box reaches 12 blocks past the chunk on X and Z over the full height, so hitboxes
        // placed near the chunk edge are found.
        List<Interaction> existing = level.getEntitiesOfClass(Interaction.class, new AABB(chunk.getMinBlockX()-12, level.getMinBuildHeight(), chunk.getMinBlockZ()-12, chunk.getMaxBlockX()+12, level.getMaxBuildHeight(), chunk.getMaxBlockZ()+12), e -> e.getPersistentData().getBoolean(VEIN));
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        for (OsrsMapAssetBlockEntity.Instance i : assets.instances()) { if (!isVein(i.objectId())) continue;
            // The key is made from the anchor and instance coordinates. A key already in use is
            // skipped, so scanning the same chunk again adds nothing.
            String key = anchor.asLong() + ":" + i.x2() + ":" + i.y2() + ":" + i.z2();
            if (existing.stream().anyMatch(e -> key.equals(e.getPersistentData().getString("VeinKey")))) continue;
            // Instance coordinates are in half blocks, so x2 = 7 puts the vein 3.5 blocks from the
            // anchor.
            double x = anchor.getX() + i.x2() / 2.0, y = anchor.getY() + i.y2() / 2.0, z = anchor.getZ() + i.z2() / 2.0;
            int ox = OsrsMapData.osrsX((int) Math.floor(x)), oy = OsrsMapData.osrsY((int) Math.floor(z));
            // Only veins whose map coordinates fall in the 64 by 64 window starting at 3712, 5632
            // get a hitbox.
            if (ox < 3712 || ox >= 3776 || oy < 5632 || oy >= 5696) continue;
            // The hitbox size is set by editing the entity's saved data and loading it back: 2.8
            // wide and 5 tall, placed 1 block above the vein.
            Interaction target = EntityType.INTERACTION.create(level); CompoundTag saved = target.saveWithoutId(new CompoundTag()); saved.putFloat("width", 2.8F); saved.putFloat("height", 5.0F); target.load(saved); target.moveTo(x, y + 1.0, z); target.setInvulnerable(true);
            CompoundTag tag = target.getPersistentData(); tag.putBoolean(VEIN, true); tag.putString("VeinKey", key); tag.putLong("Anchor", anchor.asLong()); tag.putLong("Base", BlockPos.containing(x,y,z).asLong());
            // ActiveId is always stored in the active form, so 26666 becomes 26662.
            tag.putInt("X2", i.x2()); tag.putInt("Y2", i.y2()); tag.putInt("Z2", i.z2()); tag.putInt("ActiveId", i.objectId() > 26664 ? i.objectId() - 4 : i.objectId());
            boolean upper = false; double nearest = Double.MAX_VALUE;
            // Among vein locations of region 58, 88 on the same map tile, the one whose
            // reconstructed base height is closest to y decides the floor, and a plane above 0
            // means upper. With no match the flag stays false, and a missing region throws.
            for (OsrsMapData.MapLocation loc : data.region(58, 88).orElseThrow().locations()) if (isVein(loc.objectId()) && 3712 + loc.localX() == ox && 5632 + loc.localY() == oy) { double height = OsrsMapChunkMaterializer.reconstructedObjectBaseY(data, loc.plane(), ox, oy, 1, 1); if (Math.abs(height - y) < nearest) { nearest = Math.abs(height - y); upper = loc.plane() > 0; } }
            // A vein found in its depleted form gets a respawn 1200 ticks ahead, so update later
            // restores it.
            tag.putBoolean("Upper", upper); if (i.objectId() > 26664) tag.putLong("RespawnAt", now + 1200L); level.addFreshEntity(target); }
    }
}
