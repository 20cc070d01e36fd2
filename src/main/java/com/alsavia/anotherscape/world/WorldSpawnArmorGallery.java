/*
 * Keeps one protected armor stand in the spawn-hub dimension for each armor set that
 * SpawnArmorGalleryLayout lists, each wearing that set's pieces. Every 200 server ticks,
 * onServerTick first clears marked stands from the Overworld. Then, once the hub's saved data is
 * complete and has an origin, maintainGallery discards unknown or duplicate displays, re-applies
 * position, name and equipment, and spawns any missing stands. It records the layout signature in
 * the hub data only when every entry is ready. Separate handlers cancel attacks and interactions
 * on tagged stands, and a one-time audit logs any mod armor that no entry displays.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.AnotherScape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Unbreakable;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class WorldSpawnArmorGallery {
    /**
     * At 20 ticks per second this runs maintenance every 10 seconds.
     */
    private static final int MAINTENANCE_INTERVAL_TICKS = 200;
    /**
     * Compared with the signature stored in the hub data; any mismatch makes maintainGallery
     * discard every existing display and rebuild the whole gallery.
     */
    private static final String GALLERY_SIGNATURE = "coaster-all-armor-v6";
    private static final String GALLERY_TAG = "anotherscape." + "spawn_" + "armor_gallery";
    /**
     * Persistent-data key that links a live stand back to its layout entry key.
     */
    private static final String ENTRY_DATA = "anotherscapeSpawnEquipmentEntry";
    /**
     * Older marker key: still enough for the ArmorStand overload of isGalleryDisplay to claim a
     * stand, and stripped by configure.
     */
    private static final String LEGACY_SET_DATA = "anotherscapeSpawnArmorSet";
    /**
     * Item paths already reported, so each bad path is logged once while the class stays loaded.
     */
    private static final Set<String> REPORTED_MISSING_ITEMS = new HashSet<>();
    private static final List<SpawnArmorGalleryLayout.ArmorSet> ARMOR_SETS = SpawnArmorGalleryLayout.armorSets();
    private static final Set<String> DISPLAYED_ITEM_PATHS = SpawnArmorGalleryLayout.displayedItemPaths();
    /**
     * Set on the first audit, so the registry scan runs at most once.
     */
    private static boolean armorCoverageAudited;

    private WorldSpawnArmorGallery() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % MAINTENANCE_INTERVAL_TICKS != 0) return;
        // Runs on every interval even when the hub is not ready, so stale Overworld displays are
        // cleared regardless.
        removeRetiredOverworldDisplays(server.overworld());

        ServerLevel level = server.getLevel(SpawnHubDimension.SPAWN_LEVEL);
        WorldSpawnHubSavedData hub = WorldSpawnHubSavedData.get(server);
        if (level == null || !hub.complete() || hub.origin() == null) return;
        maintainGallery(level, hub);
    }

    // Drop interactions with gallery displays so they can't be broken,
    // renamed, rotated, or swapped. Scoping by the gallery tag means unrelated
    // (including player-placed) armor stands elsewhere stay untouched.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onArmorStandAttack(AttackEntityEvent event) {
        if (isGalleryDisplay(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onArmorStandInteract(PlayerInteractEvent.EntityInteract event) {
        if (isGalleryDisplay(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onArmorStandInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isGalleryDisplay(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Only the tag counts here. Calls whose argument is typed as ArmorStand resolve to the broader
     * overload further down instead.
     */
    private static boolean isGalleryDisplay(Entity target) {
        return target instanceof ArmorStand stand && stand.getTags().contains(GALLERY_TAG);
    }

    private static void maintainGallery(ServerLevel level, WorldSpawnHubSavedData hub) {
        auditArmorCoverage();
        // A stored signature that differs from the current one means every existing display is
        // thrown away this pass.
        boolean rebuild = !hub.hasArmorGallerySignature(GALLERY_SIGNATURE);
        Map<String, ArmorStand> existing = new HashMap<>();
        List<ArmorStand> obsolete = new ArrayList<>();
        for (var entity : level.getAllEntities()) {
            // Because stand is typed ArmorStand, this uses the broader overload, so stands
            // carrying only entry or legacy data are collected as well.
            if (!(entity instanceof ArmorStand stand) || !isGalleryDisplay(stand)) continue;
            String key = stand.getPersistentData().getString(ENTRY_DATA);
            // Keep exactly one live display per known coverage entry.
            boolean obsoleteOrDuplicate = rebuild || armorSet(key) == null
                    || existing.putIfAbsent(key, stand) != null;
            // The || short-circuits. On a rebuild, or for an unknown key, putIfAbsent never runs,
            // so existing stays without that stand. With two stands sharing a key, the first is
            // kept and the second is discarded.
            if (obsoleteOrDuplicate) obsolete.add(stand);
        }
        // Discarded after the loop, so the level's entity collection is not changed while it is
        // being iterated.
        obsolete.forEach(Entity::discard);

        int ready = 0;
        for (int index = 0; index < ARMOR_SETS.size(); index++) {
            SpawnArmorGalleryLayout.ArmorSet entry = ARMOR_SETS.get(index);
            // The list index alone fixes each stand's position and facing.
            var offset = SpawnArmorGalleryLayout.standOffset(index);
            BlockPos target = hub.origin().offset(offset.x(), offset.y(), offset.z());
            ArmorStand stand = existing.get(entry.key());
            if (stand == null) {
                stand = new ArmorStand(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
                // The stand is configured before it is added, so it enters the world already
                // tagged and equipped. A stand that fails configure is never added, and the entry
                // does not count as ready.
                if (configure(stand, entry, target, offset.yaw()) && level.addFreshEntity(stand)) ready++;
                continue;
            }
            if (configure(stand, entry, target, offset.yaw())) {
                ready++;
            } else {
                // Next pass this entry is missing from existing, so a fresh stand is tried.
                stand.discard();
            }
        }
        // The signature is written only when all entries succeed. Otherwise a rebuild pass repeats
        // on each interval, discarding and respawning everything until every entry is ready.
        if (ready != ARMOR_SETS.size()) return;

        if (rebuild) {
            AnotherScape.LOGGER.info(
                    "Placed {} protected armor displays containing {} items along the Tree-Top Express, {} blocks from the rails",
                    ready, DISPLAYED_ITEM_PATHS.size(), 2);
        }
        // Written on every fully successful pass, not only after rebuilds.
        hub.markArmorGallerySignature(GALLERY_SIGNATURE);
    }

    /**
     * Reapplies every property on each pass, so moved or altered stands are reset. Returns false
     * if any slot's item is invalid.
     */
    private static boolean configure(
            ArmorStand stand,
            SpawnArmorGalleryLayout.ArmorSet entry,
            BlockPos target,
            float yaw) {
        stand.moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, yaw, 0);
        stand.setYBodyRot(yaw);
        stand.setYHeadRot(yaw);
        stand.setNoGravity(true);
        stand.setInvulnerable(true);
        stand.setSilent(true);
        stand.setShowArms(true);
        stand.setNoBasePlate(false);
        stand.setCustomName(Component.literal(entry.label()).withStyle(ChatFormatting.GOLD));
        stand.setCustomNameVisible(true);
        stand.addTag(GALLERY_TAG);
        stand.getPersistentData().putString(ENTRY_DATA, entry.key());
        stand.getPersistentData().remove(LEGACY_SET_DATA);

        // The && short-circuits: a failing helmet leaves the remaining slots untouched this pass.
        return equip(stand, EquipmentSlot.HEAD, entry.helmet())
                && equip(stand, EquipmentSlot.CHEST, entry.chestplate())
                && equip(stand, EquipmentSlot.LEGS, entry.leggings())
                && equip(stand, EquipmentSlot.FEET, entry.boots());
    }

    /**
     * A null path means the slot should be empty, which always succeeds.
     */
    private static boolean equip(ArmorStand stand, EquipmentSlot slot, String itemPath) {
        if (itemPath == null) {
            if (!stand.getItemBySlot(slot).isEmpty()) stand.setItemSlot(slot, ItemStack.EMPTY);
            return true;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", itemPath);
        Item item = BuiltInRegistries.ITEM.get(id);
        // The registry entry must be an ArmorItem for this exact slot; for example, a chestplate
        // path listed under the helmet fails.
        if (!(item instanceof ArmorItem armor) || armor.getEquipmentSlot() != slot) {
            if (REPORTED_MISSING_ITEMS.add(itemPath)) {
                AnotherScape.LOGGER.error("World Spawn armor gallery item {} is missing or is not valid for {}", id, slot);
            }
            return false;
        }

        ItemStack displayed = stand.getItemBySlot(slot);
        // The stack is replaced only when it differs, so a correct display is not rewritten on
        // every pass.
        if (!displayed.is(item) || displayed.getDamageValue() != 0
                || !displayed.has(DataComponents.UNBREAKABLE)) {
            displayed = new ItemStack(item);
            // The false flag hides the unbreakable line in the item tooltip.
            displayed.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
            stand.setItemSlot(slot, displayed);
        }
        return true;
    }

    /**
     * Uses the broader marker check, so any Overworld stand with the tag or either data key is
     * removed.
     */
    private static void removeRetiredOverworldDisplays(ServerLevel overworld) {
        List<ArmorStand> retired = new ArrayList<>();
        for (var entity : overworld.getAllEntities()) {
            if (entity instanceof ArmorStand stand && isGalleryDisplay(stand)) retired.add(stand);
        }
        retired.forEach(Entity::discard);
        if (!retired.isEmpty()) {
            AnotherScape.LOGGER.info("Removed {} retired Overworld armor displays", retired.size());
        }
    }

    private static boolean isGalleryDisplay(ArmorStand stand) {
        return stand.getTags().contains(GALLERY_TAG)
                || !stand.getPersistentData().getString(ENTRY_DATA).isEmpty()
                || !stand.getPersistentData().getString(LEGACY_SET_DATA).isEmpty();
    }

    /**
     * Linear scan; returns null for keys not in the current layout.
     */
    private static SpawnArmorGalleryLayout.ArmorSet armorSet(String key) {
        for (var entry : ARMOR_SETS) {
            if (entry.key().equals(key)) return entry;
        }
        return null;
    }

    private static void auditArmorCoverage() {
        if (armorCoverageAudited) return;
        armorCoverageAudited = true;
        List<ResourceLocation> missing = new ArrayList<>();
        // Compares by path inside this mod's namespace only, against every path the layout
        // displays.
        for (var item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (item instanceof ArmorItem
                    && "anotherscape".equals(id.getNamespace())
                    && !DISPLAYED_ITEM_PATHS.contains(id.getPath())) {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            AnotherScape.LOGGER.error(
                    "Tree-Top Express armor gallery is missing {} registered armor items: {}",
                    missing.size(), missing);
        }
    }

}
