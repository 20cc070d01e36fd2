/*
 * Stamps item drops with an owner UUID and, when the owner is in a group, the group id, stored in
 * the item entity's persistent data. Death, block-break and toss events mark the drops, and
 * onPickup reads the tags back through canPickup. canPickup hands the decision to
 * GroupIronmanPickupPolicy. An egg carrying only the naturally-laid flag can be picked up by
 * anyone, and marking an owner clears that flag.
 */
package com.alsavia.anotherscape.player;

import com.alsavia.anotherscape.item.DawnbringerItem;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public final class GroupIronmanDropRules {
    private static final String DROP_OWNER = "AnotherscapeGimDropOwner";
    private static final String DROP_GROUP = "AnotherscapeGimDropGroup";
    // Set on unowned eggs; cleared once the drop is given an owner.
    private static final String NATURALLY_LAID_EGG = "AnotherscapeNaturallyLaidEgg";
    private static final String PICKUP_MESSAGE_TIME = "AnotherscapeGimPickupMessageTime";
    /**
     * At 40 ticks, a player standing on a forbidden item is told about it at most once every 40
     * ticks, not on every pickup attempt.
     */
    private static final long MESSAGE_COOLDOWN_TICKS = 40L;

    private GroupIronmanDropRules() {}

    /**
     * LOWEST priority lets other listeners add their drops first, so all of them get marked. A
     * dying player owns their own drops; otherwise the owner is the damage source's player or pet
     * owner, and failing that, whoever holds kill credit. Drops with no player involved stay
     * untagged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        ServerPlayer owner = event.getEntity() instanceof ServerPlayer player
                ? player
                : responsiblePlayer(event.getSource().getEntity());
        if (owner == null) {
            owner = responsiblePlayer(event.getEntity().getKillCredit());
        }
        if (owner != null) {
            for (ItemEntity drop : event.getDrops()) {
                markOwnedDrop(drop, owner);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockDrops(BlockDropsEvent event) {
        ServerPlayer owner = responsiblePlayer(event.getBreaker());
        if (owner == null) {
            return;
        }
        for (ItemEntity drop : event.getDrops()) {
            markOwnedDrop(drop, owner);
        }
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            markOwnedDrop(event.getEntity(), player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        Player nativePlayer = event.getPlayer();
        ItemEntity drop = event.getItemEntity();

        if (!(nativePlayer instanceof ServerPlayer player)) {
            return;
        }
        if (player.isCreative() || canPickup(player, drop)) {
            return;
        }

        event.setCanPickup(TriState.FALSE);
        long now = player.level().getGameTime();
        long last = player.getPersistentData().getLong(PICKUP_MESSAGE_TIME);
        // The stored time is 0 until the first message, so the first denial shows the message once
        // game time reaches 40. For example, after a message at tick 100, a denial at tick 120
        // stays silent and one at tick 140 shows it again.
        if (now - last >= MESSAGE_COOLDOWN_TICKS) {
            player.getPersistentData().putLong(PICKUP_MESSAGE_TIME, now);
            player.displayClientMessage(Component.literal(
                    "Group Ironmen can only pick up drops earned by themselves or their team.")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Called from the event handlers and the tests. The owner is always written, but the group tag
     * is only refreshed for a ServerPlayer. For such a player with no group, any old group tag is
     * removed so it cannot grant access to their former team.
     */
    public static void markOwnedDrop(ItemEntity drop, Player owner) {
        if (drop == null || owner == null) {
            return;
        }
        drop.getPersistentData().remove(NATURALLY_LAID_EGG);
        drop.getPersistentData().putString(DROP_OWNER, owner.getUUID().toString());
        if (owner instanceof ServerPlayer player) {
            GroupIronmanSavedData.Group group = GroupIronmanSavedData.get(player.server)
                    .groupFor(player.getUUID());
            if (group == null) {
                drop.getPersistentData().remove(DROP_GROUP);
            } else {
                drop.getPersistentData().putString(DROP_GROUP, group.id().toString());
            }
        }
    }

    /**
     * Flags only eggs that carry no owner or group tag, so an already-owned egg never becomes free
     * to pick up.
     */
    public static void markNaturallyLaidEgg(ItemEntity drop) {
        if (drop != null && drop.getItem().is(Items.EGG)
                && !drop.getPersistentData().contains(DROP_OWNER)
                && !drop.getPersistentData().contains(DROP_GROUP)) {
            drop.getPersistentData().putBoolean(NATURALLY_LAID_EGG, true);
        }
    }

    /**
     * All three conditions must hold, so an egg with the flag that was later marked as owned
     * follows the normal ownership rules.
     */
    public static boolean isNaturallyLaidEgg(ItemEntity drop) {
        return drop.getItem().is(Items.EGG)
                && drop.getPersistentData().getBoolean(NATURALLY_LAID_EGG)
                && !drop.getPersistentData().contains(DROP_OWNER)
                && !drop.getPersistentData().contains(DROP_GROUP);
    }

    /**
     * A player with no group is passed a null group id and an empty member set. The drop's tags
     * are read as UUIDs, and whether the item is a DawnbringerItem is passed through to the
     * policy.
     */
    public static boolean canPickup(ServerPlayer player, ItemEntity drop) {
        if (isNaturallyLaidEgg(drop)) {
            return true;
        }
        GroupIronmanSavedData data = GroupIronmanSavedData.get(player.server);
        GroupIronmanSavedData.Group playerGroup = data.groupFor(player.getUUID());
        UUID dropGroup = readUuid(drop, DROP_GROUP);
        UUID owner = readUuid(drop, DROP_OWNER);
        return GroupIronmanPickupPolicy.canPickup(
                playerGroup == null ? null : playerGroup.id(),
                playerGroup == null ? Set.of() : playerGroup.members().keySet(),
                dropGroup,
                owner,
                drop.getItem().getItem() instanceof DawnbringerItem);
    }

    /**
     * A missing key yields a blank string and a malformed value throws; both become null, so the
     * policy treats either as having no tag.
     */
    private static UUID readUuid(ItemEntity drop, String key) {
        try {
            String raw = drop.getPersistentData().getString(key);
            return raw.isBlank() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /**
     * A tamed animal's kills are credited to its owner when that owner is a server player. Any
     * other entity, or null, gives null.
     */
    private static ServerPlayer responsiblePlayer(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        if (entity instanceof TamableAnimal pet && pet.getOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        return null;
    }
}
