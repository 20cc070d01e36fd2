/*
 * Keeps a set of protected, fully equipped player mannequins standing in the spawn hub level, and
 * stops players from hitting or using them. Each maintenance pass runs on a server tick divisible
 * by 200. It first deletes any tagged mannequins left in the Overworld. Then, once the hub build
 * is complete and has an origin, it reconciles the hub's mannequins with the loadout list: strays
 * and duplicates are discarded, missing ones are created, and every one is re-posed, renamed and
 * re-equipped. Each mannequin is recognised by GALLERY_TAG and matched to its loadout by a key
 * kept in its persistent data.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.PlayerMannequinEntity;
import com.alsavia.anotherscape.item.ArmorStandAccessoryEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Unbreakable;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class WorldSpawnCombatGearGallery {
    /**
     * Maintenance runs on ticks 0, 200, 400 and so on, which is every 10 seconds at the normal 20
     * ticks per second.
     */
    private static final int MAINTENANCE_INTERVAL_TICKS = 200;
    /**
     * Entity tag that marks a mannequin as part of this gallery; the event guards and both cleanup
     * passes match on this tag alone.
     */
    private static final String GALLERY_TAG = "anotherscape.spawn_combat_gear_gallery";
    /**
     * Persistent-data key holding the loadout key, which pairs an existing mannequin with its
     * loadout across restarts.
     */
    private static final String LOADOUT_DATA = "anotherscapeSpawnCombatGearLoadout";
    /**
     * Holds the slot:item pairs already logged, so a bad item id produces one error line while the
     * class stays loaded instead of one on every pass.
     */
    private static final Set<String> REPORTED_MISSING_ITEMS = new HashSet<>();
    /**
     * Read once when the class loads; list order fixes each mannequin's index and so its offset
     * from the hub origin.
     */
    private static final List<SpawnCombatGearGalleryLayout.Loadout> LOADOUTS =
            SpawnCombatGearGalleryLayout.loadouts();

    private WorldSpawnCombatGearGallery() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        if (server.getTickCount() % MAINTENANCE_INTERVAL_TICKS != 0) return;

        // Runs before the hub checks below, so Overworld leftovers are cleared even while the hub
        // is unfinished or its level is absent.
        removeRetiredOverworldDisplays(server.overworld());
        var level = server.getLevel(SpawnHubDimension.SPAWN_LEVEL);
        var hub = WorldSpawnHubSavedData.get(server);
        // Nothing is placed until the hub build is marked complete with a recorded origin.
        if (level == null || !hub.complete() || hub.origin() == null) return;

        maintainGallery(level, hub.origin());
    }

    /**
     * Highest priority, so the attack is cancelled before lower-priority listeners see it and the
     * mannequin takes no hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMannequinAttack(AttackEntityEvent event) {
        if (isGalleryDisplay(event.getTarget())) event.setCanceled(true);
    }

    /**
     * Cancelling with SUCCESS reports the click as handled instead of letting the mannequin's own
     * interaction run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMannequinInteract(PlayerInteractEvent.EntityInteract event) {
        if (!isGalleryDisplay(event.getTarget())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Same guard for the position-specific interaction, which is fired separately from
     * EntityInteract.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMannequinInteractSpecific(
            PlayerInteractEvent.EntityInteractSpecific event) {
        if (!isGalleryDisplay(event.getTarget())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Only mannequins carrying GALLERY_TAG count; any other mannequin, even at the same spot, is
     * left alone.
     */
    private static boolean isGalleryDisplay(Entity target) {
        return target instanceof PlayerMannequinEntity mannequin
                && mannequin.getTags().contains(GALLERY_TAG);
    }

    private static void maintainGallery(ServerLevel level, BlockPos origin) {
        Map<String, PlayerMannequinEntity> existing = new HashMap<>();
        List<PlayerMannequinEntity> obsolete = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof PlayerMannequinEntity mannequin)
                    || !isGalleryDisplay(mannequin)) {
                continue;
            }
            // A mannequin whose stored key matches no loadout is treated as obsolete.
            String key = mannequin.getPersistentData().getString(LOADOUT_DATA);
            SpawnCombatGearGalleryLayout.Loadout loadout = loadout(key);
            // putIfAbsent keeps the first mannequin seen for each key; for example, if two
            // mannequins carry the same loadout key, the first stays in the map and the second is
            // sent to be discarded.
            if (loadout == null || existing.putIfAbsent(key, mannequin) != null) {
                obsolete.add(mannequin);
            }
        }
        // Discarded after the scan, so the level's entity iteration is not changed mid-loop.
        obsolete.forEach(Entity::discard);

        int created = 0;
        int ready = 0;
        for (int index = 0; index < LOADOUTS.size(); index++) {
            var loadout = LOADOUTS.get(index);
            var offset = SpawnCombatGearGalleryLayout.mannequinOffset(index);
            BlockPos position = origin.offset(offset.x(), offset.y(), offset.z());
            PlayerMannequinEntity mannequin = existing.get(loadout.key());
            if (mannequin == null) {
                // create can return null; that loadout is then skipped this pass and retried on
                // the next.
                mannequin = ModEntities.PLAYER_MANNEQUIN.get().create(level);
                if (mannequin == null) continue;
                created++;
            }
            // A mannequin whose gear fails to resolve is removed rather than shown half-equipped;
            // the next pass then creates a new one and tries again.
            if (!configure(mannequin, loadout, position, offset.yaw())) {
                mannequin.discard();
            } else if (mannequin.isAddedToLevel() || level.addFreshEntity(mannequin)) {
                ready++;
            }
        }
        // Logs only on a pass that placed something and ended with every loadout standing, so
        // routine refreshes stay quiet.
        if (created > 0 && ready == LOADOUTS.size()) {
            AnotherScape.LOGGER.info(
                    "Placed {} protected, fully equipped player mannequins at the Tree-Top Express combat-gear finale",
                    ready);
        }
    }

    /**
     * Returns false at the first slot whose item cannot be used; the short-circuit && leaves every
     * later slot untouched.
     */
    private static boolean configure(
            PlayerMannequinEntity mannequin,
            SpawnCombatGearGalleryLayout.Loadout loadout,
            BlockPos position,
            float yaw) {
        // Adding 0.5 centres the mannequin on its block; for example, block (10, 64, -3) becomes
        // (10.5, 64, -2.5).
        mannequin.moveTo(
                position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D, yaw, 0.0F);
        mannequin.setYBodyRot(yaw);
        mannequin.setYHeadRot(yaw);
        mannequin.setNoGravity(true);
        mannequin.setInvulnerable(true);
        mannequin.setSilent(true);
        mannequin.setShowArms(true);
        mannequin.setNoBasePlate(true);
        mannequin.setCustomName(
                Component.literal(loadout.label()).withStyle(tierColor(loadout.tier())));
        mannequin.setCustomNameVisible(true);
        // Writing the tag and key on every pass keeps a reused mannequin matched to the same
        // loadout next time.
        mannequin.addTag(GALLERY_TAG);
        mannequin.getPersistentData().putString(LOADOUT_DATA, loadout.key());
        applyPose(mannequin, loadout.style(), loadout.tier());

        return equipArmor(mannequin, EquipmentSlot.HEAD, loadout.helmet())
                && equipArmor(mannequin, EquipmentSlot.CHEST, loadout.chestplate())
                && equipArmor(mannequin, EquipmentSlot.LEGS, loadout.leggings())
                && equipArmor(mannequin, EquipmentSlot.FEET, loadout.boots())
                && equipHand(mannequin, EquipmentSlot.MAINHAND, loadout.mainHand())
                && equipHand(mannequin, EquipmentSlot.OFFHAND, loadout.offHand())
                && equipAccessory(mannequin, "cape", loadout.cape())
                && equipAccessory(mannequin, "necklace", loadout.necklace())
                && equipAccessory(mannequin, "gloves", loadout.gloves())
                && equipAccessory(mannequin, "ring", loadout.ring());
    }

    /**
     * Requires an ArmorItem whose own slot equals the target slot, so a helmet id listed under
     * boots is rejected and logged.
     */
    private static boolean equipArmor(
            PlayerMannequinEntity mannequin, EquipmentSlot slot, String rawItemId) {
        Item item = resolveItem(rawItemId, slot.getName());
        if (!(item instanceof ArmorItem armor) || armor.getEquipmentSlot() != slot) {
            reportInvalid(rawItemId, slot.getName());
            return false;
        }
        return installEquipment(mannequin, slot, item);
    }

    /**
     * Hand slots accept any registered item; only an unresolved id fails.
     */
    private static boolean equipHand(
            PlayerMannequinEntity mannequin, EquipmentSlot slot, String rawItemId) {
        Item item = resolveItem(rawItemId, slot.getName());
        return item != null && installEquipment(mannequin, slot, item);
    }

    /**
     * Replaces the stack only when it holds a different item, is damaged, or lacks the unbreakable
     * component, so an intact display is not rewritten every pass; it always returns true.
     */
    private static boolean installEquipment(
            PlayerMannequinEntity mannequin, EquipmentSlot slot, Item item) {
        ItemStack displayed = mannequin.getItemBySlot(slot);
        if (!displayed.is(item)
                || displayed.getDamageValue() != 0
                || !displayed.has(DataComponents.UNBREAKABLE)) {
            mannequin.setItemSlot(slot, displayStack(item));
        }
        return true;
    }

    /**
     * Success depends on whatever installDisplayAccessory reports for the given slot id.
     */
    private static boolean equipAccessory(
            PlayerMannequinEntity mannequin, String slotId, String rawItemId) {
        Item item = resolveItem(rawItemId, slotId);
        return item != null
                && ArmorStandAccessoryEvents.installDisplayAccessory(
                        mannequin, slotId, displayStack(item));
    }

    private static ItemStack displayStack(Item item) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        return stack;
    }

    /**
     * Looks up the id and checks that the registry maps the result back to the same id; an
     * unregistered name comes back as the registry's default entry, whose key differs, so null is
     * returned and the pair is logged.
     */
    private static Item resolveItem(String rawItemId, String slotName) {
        ResourceLocation id = itemId(rawItemId);
        Item item = BuiltInRegistries.ITEM.get(id);
        if (!id.equals(BuiltInRegistries.ITEM.getKey(item))) {
            reportInvalid(rawItemId, slotName);
            return null;
        }
        return item;
    }

    private static ResourceLocation itemId(String rawItemId) {
        // An id without a namespace is taken as this mod's: "sword" would become
        // anotherscape:sword, while an id with a colon is parsed as given.
        return rawItemId.indexOf(':') >= 0
                ? ResourceLocation.parse(rawItemId)
                : ResourceLocation.fromNamespaceAndPath("anotherscape", rawItemId);
    }

    private static void reportInvalid(String rawItemId, String slotName) {
        // When equipArmor reports after resolveItem already did, the key is the same, so the set
        // suppresses the second line.
        String key = slotName + ":" + rawItemId;
        if (REPORTED_MISSING_ITEMS.add(key)) {
            AnotherScape.LOGGER.error(
                    "Tree-Top Express combat mannequin item {} is missing or invalid for {}",
                    rawItemId,
                    slotName);
        }
    }

    private static void applyPose(
            PlayerMannequinEntity mannequin,
            SpawnCombatGearGalleryLayout.CombatStyle style,
            SpawnCombatGearGalleryLayout.GearTier tier) {
        // Flourish is 8 for HIGH, 4 for MEDIUM and 0 for LOW; it turns the head and raises the
        // style's leading arm further, so a HIGH melee right arm gets an X rotation of -90.
        float flourish = tier == SpawnCombatGearGalleryLayout.GearTier.HIGH ? 8.0F
                : tier == SpawnCombatGearGalleryLayout.GearTier.MEDIUM ? 4.0F : 0.0F;
        mannequin.setHeadPose(new Rotations(-4.0F, flourish, 0.0F));
        mannequin.setLeftLegPose(new Rotations(-3.0F, 0.0F, -2.0F));
        mannequin.setRightLegPose(new Rotations(4.0F, 0.0F, 2.0F));
        switch (style) {
            case MELEE -> {
                mannequin.setRightArmPose(new Rotations(-82.0F - flourish, 2.0F, 10.0F));
                mannequin.setLeftArmPose(new Rotations(-62.0F, -8.0F, -18.0F));
            }
            case RANGED -> {
                mannequin.setRightArmPose(new Rotations(-88.0F, -12.0F, 8.0F));
                mannequin.setLeftArmPose(new Rotations(-76.0F - flourish, 18.0F, -9.0F));
            }
            case MAGIC -> {
                mannequin.setRightArmPose(new Rotations(-105.0F - flourish, 4.0F, 12.0F));
                mannequin.setLeftArmPose(new Rotations(-48.0F, -12.0F, -32.0F));
            }
        }
    }

    private static ChatFormatting tierColor(SpawnCombatGearGalleryLayout.GearTier tier) {
        return switch (tier) {
            case LOW -> ChatFormatting.GREEN;
            case MEDIUM -> ChatFormatting.YELLOW;
            case HIGH -> ChatFormatting.LIGHT_PURPLE;
        };
    }

    /**
     * Deletes every gallery-tagged mannequin in the Overworld on each maintenance pass; the
     * gallery is kept only in the spawn level.
     */
    private static void removeRetiredOverworldDisplays(ServerLevel overworld) {
        List<PlayerMannequinEntity> retired = new ArrayList<>();
        for (Entity entity : overworld.getAllEntities()) {
            if (entity instanceof PlayerMannequinEntity mannequin
                    && isGalleryDisplay(mannequin)) {
                retired.add(mannequin);
            }
        }
        retired.forEach(Entity::discard);
        if (!retired.isEmpty()) {
            AnotherScape.LOGGER.info(
                    "Removed {} retired Overworld combat-gear mannequins", retired.size());
        }
    }

    /**
     * Linear scan of LOADOUTS; returns null when no loadout has the key.
     */
    private static SpawnCombatGearGalleryLayout.Loadout loadout(String key) {
        for (var loadout : LOADOUTS) {
            if (loadout.key().equals(key)) return loadout;
        }
        return null;
    }
}
