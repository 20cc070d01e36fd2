/*
 * Gates Dramen Tree harvesting behind a per-player Tree Spirit fight and polices that spirit
 * through server events. allowHarvest asks the access policy what to do, and when a fight is
 * needed spawnOrActivate either reuses the player's guardian or spawns a new one. Each guardian is
 * tagged with a marker, its owner's UUID and the packed tree position, and the owner stores the
 * guardian's UUID in return. The damage handler blocks hits between a guardian and anyone but its
 * owner, and the death handler records the owner's win and clears the link. The tick handler
 * discards any guardian whose data, owner or owner's link no longer match, or whose owner has
 * strayed too far.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class DramenTreeSpiritEncounter {
    /**
     * These keys name persistent NBT entries: the first three are written on the guardian entity,
     * the last on the owning player.
     */
    private static final String GUARDIAN_MARKER = "AnotherscapeDramenTreeSpirit";
    private static final String GUARDIAN_OWNER = "AnotherscapeDramenTreeSpiritOwner";
    private static final String GUARDIAN_TREE = "AnotherscapeDramenTreeSpiritTree";
    private static final String ACTIVE_GUARDIAN = "AnotherscapeDramenTreeSpiritActive";
    private static final int SPAWN_SEARCH_RADIUS = 8;
    private static final int ROAM_RADIUS = 24;
    /**
     * Squared so it can be compared with distanceSquared without a square root: an owner more than
     * 48 blocks from the tree loses the guardian.
     */
    private static final double DESPAWN_DISTANCE_SQUARED = 48.0D * 48.0D;
    /**
     * On reactivation, a guardian more than 32 blocks from the clicked tree is moved back beside
     * it.
     */
    private static final double RELOCATE_DISTANCE_SQUARED = 32.0D * 32.0D;

    private DramenTreeSpiritEncounter() {
    }

    /**
     * True only when the stored UUID resolves, in the player's current level, to a live, marked
     * guardian owned by this player; a stale UUID gives false and is left in place.
     */
    public static boolean hasActiveBoss(ServerPlayer player) {
        if (player == null || !player.getPersistentData().hasUUID(ACTIVE_GUARDIAN)) {
            return false;
        }
        var entity = player.serverLevel().getEntity(player.getPersistentData().getUUID(ACTIVE_GUARDIAN));
        return entity instanceof OsrsNpcEntity guardian
                && guardian.isAlive()
                && isGuardian(guardian)
                && isOwner(guardian, player);
    }

    /**
     * Returns true only for HARVEST_ALLOWED; every other outcome sends an action-bar message and
     * returns false, so the caller must block the harvest.
     */
    public static boolean allowHarvest(ServerPlayer player, BlockPos treePos) {
        DramenTreeSpiritAccessPolicy.HarvestAction action = DramenTreeSpiritAccessPolicy.harvestAction(
                QuestData.isCompleted(player, QuestType.TUTORIAL_ISLAND),
                QuestData.hasDefeatedDramenTreeSpirit(player));
        if (action == DramenTreeSpiritAccessPolicy.HarvestAction.HARVEST_ALLOWED) {
            return true;
        }
        if (action == DramenTreeSpiritAccessPolicy.HarvestAction.LOCKED_UNTIL_TUTORIAL) {
            player.displayClientMessage(Component.literal("Complete Meet the Tutorial Guide before approaching the Dramen Tree.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        // Any action other than the two above leads here: the guardian is reused or spawned, and
        // the message tells whether that worked.
        boolean spawned = spawnOrActivate(player, treePos);
        player.displayClientMessage(Component.literal(spawned
                        ? "Defeat your Tree Spirit before cutting a Dramen branch."
                        : "The Dramen Tree stirs, but its guardian cannot emerge here.")
                .withStyle(spawned ? ChatFormatting.DARK_GREEN : ChatFormatting.RED), true);
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The guardian takes damage only from its owner; other players, mobs and sourceless damage
        // such as falls have no owning player, so all of them are cancelled.
        if (event.getEntity() instanceof OsrsNpcEntity guardian && isGuardian(guardian)) {
            Entity attacker = event.getSource().getEntity();
            if (!(attacker instanceof ServerPlayer player) || !isOwner(guardian, player)) {
                event.setCanceled(true);
                if (attacker instanceof ServerPlayer otherPlayer) {
                    otherPlayer.displayClientMessage(Component.literal("This Tree Spirit belongs to another player.")
                            .withStyle(ChatFormatting.RED), true);
                }
            }
            return;
        }

        // A guardian's hits on any player other than its owner are cancelled, so it can only hurt
        // the player it was spawned for.
        if (event.getEntity() instanceof ServerPlayer victim
                && event.getSource().getEntity() instanceof OsrsNpcEntity guardian
                && isGuardian(guardian)
                && !isOwner(guardian, victim)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGuardianDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity guardian) || !isGuardian(guardian)) {
            return;
        }
        // Only a kill by the owner counts; if the guardian dies any other way, the owner's stale
        // link is reset the next time findOwnedGuardian runs.
        if (event.getSource().getEntity() instanceof ServerPlayer killer && isOwner(guardian, killer)) {
            QuestData.markDramenTreeSpiritDefeated(killer);
            clearActiveGuardian(killer, guardian);
            killer.sendSystemMessage(Component.literal("The Tree Spirit is defeated. You may now cut Dramen branches.")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    @SubscribeEvent
    public static void onGuardianTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity guardian)
                || !(guardian.level() instanceof ServerLevel level)
                || !isGuardian(guardian)) {
            return;
        }
        // Dead guardians are skipped so the death handler's cleanup is not repeated here.
        if (!guardian.isAlive()) {
            return;
        }

        CompoundTag data = guardian.getPersistentData();
        // A marked guardian without owner or tree data cannot be leashed or checked, so it is
        // removed.
        if (!data.hasUUID(GUARDIAN_OWNER) || !data.contains(GUARDIAN_TREE)) {
            guardian.discard();
            return;
        }

        UUID ownerId = data.getUUID(GUARDIAN_OWNER);
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        // When the owner is offline, dead, in another level, not yet past the tutorial, or already
        // past the fight, discardGuardian also clears the owner's link if the owner is present.
        if (owner == null
                || !owner.isAlive()
                || owner.serverLevel() != level
                || !QuestData.isCompleted(owner, QuestType.TUTORIAL_ISLAND)
                || QuestData.hasDefeatedDramenTreeSpirit(owner)) {
            discardGuardian(guardian, owner);
            return;
        }
        // A guardian the owner no longer points to is a duplicate; it is removed without touching
        // the owner's link, which belongs to another guardian.
        if (!owner.getPersistentData().hasUUID(ACTIVE_GUARDIAN)
                || !guardian.getUUID().equals(owner.getPersistentData().getUUID(ACTIVE_GUARDIAN))) {
            guardian.discard();
            return;
        }

        BlockPos treePos = BlockPos.of(data.getLong(GUARDIAN_TREE));
        // Distance is measured from the owner, not the guardian, so a player who leaves the tree
        // ends the encounter.
        if (distanceSquared(owner, treePos) > DESPAWN_DISTANCE_SQUARED) {
            discardGuardian(guardian, owner);
            return;
        }

        // The leash and target are reapplied every tick so that normal AI cannot make the guardian
        // wander off or switch targets.
        guardian.restrictTo(treePos, ROAM_RADIUS);
        if (guardian.getTarget() != owner) {
            guardian.setTarget(owner);
        }
    }

    /**
     * Returns true when an existing guardian was reactivated or a new one was added to the level,
     * and false when no spot or entity could be made.
     */
    private static boolean spawnOrActivate(ServerPlayer player, BlockPos treePos) {
        OsrsNpcEntity existing = findOwnedGuardian(player);
        if (existing != null) {
            activate(existing, player, treePos);
            return true;
        }

        ServerLevel level = player.serverLevel();
        BlockPos spawnPos = findSpawnPos(level, treePos, SPAWN_SEARCH_RADIUS);
        if (spawnPos == null) {
            return false;
        }

        OsrsNpcEntity guardian = OsrsGeneratedContent.TREE_SPIRIT.get().create(level);
        if (guardian == null) {
            return false;
        }
        // Centred on the block and turned 180 degrees from the player's yaw.
        guardian.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D, player.getYRot() + 180.0F, 0.0F);
        // Rejects spots where the spirit's full box would overlap blocks or other entities, which
        // a two-block air check cannot rule out.
        if (!level.noCollision(guardian) || !level.isUnobstructed(guardian, Shapes.create(guardian.getMovementBoundingBox()))) {
            guardian.discard();
            return false;
        }
        // finalizeSpawn runs before applyCombatBand so the band's attribute values override any
        // defaults it sets; health is then filled up, because raising max health does not raise
        // current health.
        guardian.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT, null);
        applyCombatBand(guardian, player);
        guardian.setPersistenceRequired();
        guardian.setCanPickUpLoot(false);
        guardian.setHealth(guardian.getMaxHealth());

        CompoundTag data = guardian.getPersistentData();
        // Tags are written before the entity enters the world so that the first tick and damage
        // event already see it as owned.
        data.putBoolean(GUARDIAN_MARKER, true);
        data.putUUID(GUARDIAN_OWNER, player.getUUID());
        data.putLong(GUARDIAN_TREE, treePos.asLong());
        guardian.restrictTo(treePos, ROAM_RADIUS);
        guardian.setTarget(player);
        if (!level.addFreshEntity(guardian)) {
            guardian.discard();
            return false;
        }
        // The owner's link is stored only after addFreshEntity succeeds, so a failed spawn leaves
        // no dangling UUID.
        player.getPersistentData().putUUID(ACTIVE_GUARDIAN, guardian.getUUID());
        player.sendSystemMessage(Component.literal("A Tree Spirit emerges to defend the Dramen Tree!")
                .withStyle(ChatFormatting.DARK_GREEN));
        return true;
    }

    /**
     * Scans every level and leaves at most one guardian for the player: owned guardians in other
     * levels are discarded, and in the current level the one matching the stored UUID wins over
     * the first other one found. For example, with stored UUID A and guardians B, A, C met in that
     * order, B becomes the fallback, C is discarded, then B is discarded and A is returned.
     */
    private static OsrsNpcEntity findOwnedGuardian(ServerPlayer player) {
        UUID expectedId = player.getPersistentData().hasUUID(ACTIVE_GUARDIAN)
                ? player.getPersistentData().getUUID(ACTIVE_GUARDIAN)
                : null;
        OsrsNpcEntity expected = null;
        OsrsNpcEntity fallback = null;

        for (ServerLevel level : player.getServer().getAllLevels()) {
            // Entities are copied into a list first so the discards below act on a snapshot rather
            // than on the level's live entity view.
            List<Entity> entities = new ArrayList<>();
            level.getAllEntities().forEach(entities::add);
            for (Entity entity : entities) {
                if (!(entity instanceof OsrsNpcEntity guardian)
                        || !guardian.isAlive()
                        || !isGuardian(guardian)
                        || !isOwner(guardian, player)) {
                    continue;
                }
                if (level != player.serverLevel()) {
                    guardian.discard();
                    continue;
                }
                if (expectedId != null && expectedId.equals(guardian.getUUID())) {
                    expected = guardian;
                } else if (fallback == null) {
                    fallback = guardian;
                } else {
                    guardian.discard();
                }
            }
        }

        OsrsNpcEntity selected = expected != null ? expected : fallback;
        if (expected != null && fallback != null) {
            fallback.discard();
        }
        // Keeps the player's stored link in step with what was found, removing it when nothing
        // survives.
        if (selected == null) {
            player.getPersistentData().remove(ACTIVE_GUARDIAN);
        } else {
            player.getPersistentData().putUUID(ACTIVE_GUARDIAN, selected.getUUID());
        }
        return selected;
    }

    /**
     * The guardian is moved only if it is more than 32 blocks away and a spawn spot exists;
     * otherwise it stays put, but its leash and stored tree still switch to the new tree.
     */
    private static void activate(OsrsNpcEntity guardian, ServerPlayer player, BlockPos treePos) {
        if (distanceSquared(guardian, treePos) > RELOCATE_DISTANCE_SQUARED) {
            BlockPos spawnPos = findSpawnPos(player.serverLevel(), treePos, SPAWN_SEARCH_RADIUS);
            if (spawnPos != null) {
                guardian.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D,
                        player.getYRot() + 180.0F, 0.0F);
                guardian.getNavigation().stop();
            }
        }
        guardian.getPersistentData().putLong(GUARDIAN_TREE, treePos.asLong());
        guardian.restrictTo(treePos, ROAM_RADIUS);
        guardian.setTarget(player);
    }

    /**
     * Scales max health and attack damage to the owner's combat level; an attribute the entity
     * lacks is skipped.
     */
    private static void applyCombatBand(OsrsNpcEntity guardian, ServerPlayer owner) {
        DramenTreeSpiritAccessPolicy.CombatBand band = DramenTreeSpiritAccessPolicy.combatBand(SkillProgress.combatLevel(owner));
        var maximum = guardian.getAttribute(Attributes.MAX_HEALTH);
        if (maximum != null) {
            maximum.setBaseValue(band.maxHealth());
        }
        var damage = guardian.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            damage.setBaseValue(band.attackDamage());
        }
    }

    private static void discardGuardian(OsrsNpcEntity guardian, ServerPlayer owner) {
        if (owner != null) {
            clearActiveGuardian(owner, guardian);
        }
        guardian.discard();
    }

    /**
     * The link is removed only when it points to this guardian, so a newer guardian's link is
     * never cleared by an old one.
     */
    private static void clearActiveGuardian(ServerPlayer owner, OsrsNpcEntity guardian) {
        CompoundTag ownerData = owner.getPersistentData();
        if (ownerData.hasUUID(ACTIVE_GUARDIAN)
                && guardian.getUUID().equals(ownerData.getUUID(ACTIVE_GUARDIAN))) {
            ownerData.remove(ACTIVE_GUARDIAN);
        }
    }

    private static boolean isGuardian(OsrsNpcEntity npc) {
        // Both the type and the marker are required, so ordinary Tree Spirits are not affected by
        // these handlers.
        return npc.getType() == OsrsGeneratedContent.TREE_SPIRIT.get()
                && npc.getPersistentData().getBoolean(GUARDIAN_MARKER);
    }

    private static boolean isOwner(OsrsNpcEntity guardian, ServerPlayer player) {
        CompoundTag data = guardian.getPersistentData();
        return data.hasUUID(GUARDIAN_OWNER)
                && DramenTreeSpiritAccessPolicy.isOwner(data.getUUID(GUARDIAN_OWNER), player.getUUID());
    }

    /**
     * Measured to the block's horizontal centre and its bottom face; an entity at (10.5, 64, 10.5)
     * is at distance 0 from block (10, 64, 10).
     */
    private static double distanceSquared(Entity entity, BlockPos pos) {
        double x = entity.getX() - (pos.getX() + 0.5D);
        double y = entity.getY() - pos.getY();
        double z = entity.getZ() - (pos.getZ() + 0.5D);
        return x * x + y * y + z * z;
    }

    // Walks square rings around the anchor from a random start on each ring,
    // trying the anchor's height first and then the surface.
    private static BlockPos findSpawnPos(ServerLevel level, BlockPos anchor, int searchRadius) {
        // Rings start at radius 2, so the blocks right next to the anchor are never tried.
        for (int radius = 2; radius <= searchRadius; radius++) {
            // A square ring of side 2r+1 has 8r cells; radius 2 gives 16.
            int perimeter = radius * 8;
            // A random starting cell spreads spawns around the ring instead of always favouring
            // one side.
            int start = level.getRandom().nextInt(perimeter);
            for (int step = 0; step < perimeter; step++) {
                int index = (start + step) % perimeter;
                // Each side holds 2r cells with offsets from -r to r-1, and the four sides cover
                // every cell once. For radius 2, index 5 gives side 1 and offset -1, so dx = 2 and
                // dz = -1.
                int side = index / (radius * 2);
                int offset = index % (radius * 2) - radius;
                int dx = switch (side) {
                    case 0 -> offset;
                    case 1 -> radius;
                    case 2 -> -offset;
                    default -> -radius;
                };
                int dz = switch (side) {
                    case 0 -> -radius;
                    case 1 -> offset;
                    case 2 -> radius;
                    default -> -offset;
                };
                BlockPos candidate = new BlockPos(anchor.getX() + dx, anchor.getY(), anchor.getZ() + dz);
                if (canSpawnAt(level, candidate)) {
                    return candidate;
                }
                // If the anchor's height fails, the top non-leaf solid block in that column is
                // tried.
                candidate = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate);
                if (canSpawnAt(level, candidate)) {
                    return candidate;
                }
            }
        }
        // Null when no cell in any ring up to searchRadius passes canSpawnAt.
        return null;
    }

    /**
     * Requires two empty blocks for the body, no fluid at the feet or just below, and a floor
     * block that blocks motion.
     */
    private static boolean canSpawnAt(ServerLevel level, BlockPos pos) {
        return level.isEmptyBlock(pos)
                && level.isEmptyBlock(pos.above())
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.below()).isEmpty()
                && level.getBlockState(pos.below()).blocksMotion();
    }
}
