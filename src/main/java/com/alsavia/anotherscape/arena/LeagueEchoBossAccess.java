/*
 * Lets players who carry a region's echo orb choose between a normal boss and its echo version,
 * then carries out the pick. Prompts come from the three route methods or from a tick check that
 * finds the player near a catalog lair on the OSRS map. Each prompt opens EchoBossChoiceMenu,
 * sending the catalog index and a Source id. choose re-checks the orb, lair, held item and
 * teleport block, then travels. Only after travel succeeds does it spend orbs, apply the
 * Worldweaver cooldown and close the menu. PROMPTED_LAIR_TAG records the last entry prompted, so
 * one lair visit prompts once.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class LeagueEchoBossAccess {
    /**
     * openChoice sets this for every prompt, route prompts included, so arriving at a lair the
     * player was just offered through a route does not prompt again.
     */
    private static final String PROMPTED_LAIR_TAG = "anotherscapeEchoBossPromptedLair";
    /**
     * Horizontal radius around a lair's room centre; squared it gives 5184.
     */
    private static final int LAIR_RADIUS_BLOCKS = 72;

    private LeagueEchoBossAccess() {
    }

    /**
     * Returns false without opening a menu when the location has no catalog entry or the player
     * lacks that entry's orb. If both flags are set, the calling orb takes precedence over the
     * Worldweaver's orb.
     */
    public static boolean promptForBossRoute(
            ServerPlayer player,
            String normalLocationId,
            boolean callingOrb,
            boolean worldweaverOrb
    ) {
        LeagueEchoBossCatalog.Entry entry = LeagueEchoBossCatalog
                .forNormalBossLocation(normalLocationId)
                .orElse(null);
        if (entry == null || !hasOrb(player, entry)) {
            return false;
        }
        Source source = callingOrb
                ? Source.CALLING_ORB
                : worldweaverOrb ? Source.WORLDWEAVER : Source.NATURAL_ROUTE;
        openChoice(player, entry, source);
        return true;
    }

    /**
     * Works like promptForBossRoute but is keyed by raid; with no calling-orb flag, the source is
     * either Worldweaver or natural route.
     */
    public static boolean promptForRaidRoute(
            ServerPlayer player,
            RaidDestination destination,
            boolean worldweaverOrb
    ) {
        LeagueEchoBossCatalog.Entry entry = LeagueEchoBossCatalog
                .forNormalRaid(destination)
                .orElse(null);
        if (entry == null || !hasOrb(player, entry)) {
            return false;
        }
        openChoice(player, entry, worldweaverOrb ? Source.WORLDWEAVER : Source.NATURAL_ROUTE);
        return true;
    }

    /**
     * Same as promptForRaidRoute with worldweaverOrb false.
     */
    public static boolean promptForNaturalRaidRoute(ServerPlayer player, RaidDestination destination) {
        LeagueEchoBossCatalog.Entry entry = LeagueEchoBossCatalog
                .forNormalRaid(destination)
                .orElse(null);
        if (entry == null || !hasOrb(player, entry)) {
            return false;
        }
        openChoice(player, entry, Source.NATURAL_ROUTE);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 10 ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) {
            return;
        }
        LeagueEchoBossCatalog.Entry entry = normalLairAt(player);
        if (entry == null) {
            // Leaving every lair radius, or losing the orb, clears the prompt record so the next
            // visit prompts again.
            player.getPersistentData().remove(PROMPTED_LAIR_TAG);
            return;
        }
        if (!hasOrb(player, entry)) {
            player.getPersistentData().remove(PROMPTED_LAIR_TAG);
            return;
        }
        // Skips a lair that was already prompted, and skips whenever another menu is open, so the
        // choice never replaces a container the player is using.
        if (entry.id().equals(player.getPersistentData().getString(PROMPTED_LAIR_TAG))
                || player.containerMenu != player.inventoryMenu) {
            return;
        }
        openChoice(player, entry, Source.INSIDE_LAIR);
    }

    /**
     * Refuses, with nothing spent, in any of these cases: the orb is gone, an inside-lair choice
     * no longer matches the nearest lair, the calling or Worldweaver orb is no longer in a hand,
     * or travel is blocked. Because && binds tighter than ||, the teleport-block check applies
     * only to an echo pick or a non-lair source. Picking the normal fight from inside a lair needs
     * no teleport.
     */
    static boolean choose(ServerPlayer player, LeagueEchoBossCatalog.Entry entry, Source source, boolean echo) {
        if (!hasOrb(player, entry)
                || (source == Source.INSIDE_LAIR && normalLairAt(player) != entry)
                || !sourceItemStillHeld(player, source)
                || (echo || source != Source.INSIDE_LAIR)
                && !TeleportBlockData.allowTeleport(player)) {
            return false;
        }
        boolean travelled;
        if (echo) {
            travelled = EmeraldBossDistrict.travelWithEchoOrb(player, entry.id());
            // The region orb is spent only after successful echo travel, and never in creative.
            // With a calling-orb source, the held awakener's orb is also spent below.
            if (travelled && !player.isCreative()) {
                consumeOrb(player, entry);
            }
        } else if (source == Source.INSIDE_LAIR) {
            // The player is already at the normal lair, so no travel happens.
            travelled = true;
            player.sendSystemMessage(Component.literal("You chose the normal encounter.")
                    .withStyle(ChatFormatting.GREEN));
        } else if (entry.normalRaid() != null) {
            travelled = entry.normalRaid().teleport(player);
        } else if (source == Source.CALLING_ORB || source == Source.WORLDWEAVER) {
            travelled = EmeraldBossDistrict.travelWithOrb(player, entry.normalBossLocationId());
        } else {
            travelled = EmeraldBossDistrict.travel(player, entry.normalBossLocationId());
        }
        if (!travelled) {
            return false;
        }
        // Costs applied after travel: outside creative the calling orb is consumed. The
        // Worldweaver's orb is only recorded as used and put on a 40-tick cooldown, about two
        // seconds.
        if (source == Source.CALLING_ORB) {
            useCallingOrb(player);
        } else if (source == Source.WORLDWEAVER) {
            player.awardStat(Stats.ITEM_USED.get(ModItems.WORLDWEAVERS_ORB.get()));
            player.getCooldowns().addCooldown(ModItems.WORLDWEAVERS_ORB.get(), 40);
        }
        player.closeContainer();
        return true;
    }

    /**
     * Searches every inventory slot, not just the hands. Returns false when the orb path names no
     * registered item.
     */
    static boolean hasOrb(ServerPlayer player, LeagueEchoBossCatalog.Entry entry) {
        Item orb = orbItem(entry);
        if (orb == null) {
            return false;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(orb)) {
                return true;
            }
        }
        return false;
    }

    private static void openChoice(ServerPlayer player, LeagueEchoBossCatalog.Entry entry, Source source) {
        // The menu identifies the entry by its position in ENTRIES, so an entry not in that list
        // gets no menu. The tag is written before the menu opens, and the buffer carries the index
        // first, then the source id.
        int entryIndex = LeagueEchoBossCatalog.ENTRIES.indexOf(entry);
        if (entryIndex < 0) {
            return;
        }
        player.getPersistentData().putString(PROMPTED_LAIR_TAG, entry.id());
        player.openMenu(
                new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> new EchoBossChoiceMenu(
                                containerId,
                                inventory,
                                entryIndex,
                                source
                        ),
                        Component.translatable("menu.anotherscape.echo_boss_choice")
                ),
                buffer -> {
                    buffer.writeVarInt(entryIndex);
                    buffer.writeVarInt(source.id);
                }
        );
    }

    private static LeagueEchoBossCatalog.Entry normalLairAt(ServerPlayer player) {
        if (!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return null;
        }
        // Returns the nearest catalog lair within LAIR_RADIUS_BLOCKS on the horizontal plane.
        // Entries with no normal boss location are skipped. Squared distances in long avoid
        // overflow. For example, offsets of 30 and 40 give 2500, inside 5184, while 60 and 60 give
        // 7200, outside, even though each axis is under 72. Because the comparison is strict, ties
        // keep the earlier entry.
        long radiusSquared = (long) LAIR_RADIUS_BLOCKS * LAIR_RADIUS_BLOCKS;
        LeagueEchoBossCatalog.Entry closest = null;
        long closestDistance = Long.MAX_VALUE;
        for (LeagueEchoBossCatalog.Entry entry : LeagueEchoBossCatalog.ENTRIES) {
            if (entry.normalBossLocationId() == null) {
                continue;
            }
            int centerX = OsrsMapData.minecraftCenterX(entry.room().osrsX());
            int centerZ = OsrsMapData.minecraftCenterZ(entry.room().osrsY());
            long dx = player.blockPosition().getX() - centerX;
            long dz = player.blockPosition().getZ() - centerZ;
            long distance = dx * dx + dz * dz;
            if (distance <= radiusSquared && distance < closestDistance) {
                closest = entry;
                closestDistance = distance;
            }
        }
        return closest;
    }

    private static Item orbItem(LeagueEchoBossCatalog.Entry entry) {
        // Looks up anotherscape:<orbItemPath> in the item registry.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", entry.orbItemPath());
        return BuiltInRegistries.ITEM.getOptional(id).orElse(null);
    }

    private static void consumeOrb(ServerPlayer player, LeagueEchoBossCatalog.Entry entry) {
        Item orb = orbItem(entry);
        if (orb == null) {
            return;
        }
        // Takes one item from the first matching slot and marks the inventory changed.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(orb)) {
                stack.consume(1, player);
                player.getInventory().setChanged();
                return;
            }
        }
    }

    private static void useCallingOrb(ServerPlayer player) {
        // The use stat counts even in creative, where no orb is taken. Otherwise one orb is taken,
        // checking the main hand before the off hand.
        player.awardStat(Stats.ITEM_USED.get(ModItems.AWAKENERS_ORB.get()));
        if (player.isCreative()) {
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.is(ModItems.AWAKENERS_ORB.get())) {
                stack.consume(1, player);
                return;
            }
        }
    }

    /**
     * An orb source requires the same orb to still be in a hand when the choice is made; other
     * sources need nothing held.
     */
    private static boolean sourceItemStillHeld(ServerPlayer player, Source source) {
        if (source == Source.CALLING_ORB) {
            return hasHeldItem(player, ModItems.AWAKENERS_ORB.get());
        }
        if (source == Source.WORLDWEAVER) {
            return hasHeldItem(player, ModItems.WORLDWEAVERS_ORB.get());
        }
        return true;
    }

    private static boolean hasHeldItem(ServerPlayer player, Item item) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * These ids are the values openChoice writes to the menu buffer.
     */
    enum Source {
        INSIDE_LAIR(0),
        WORLDWEAVER(1),
        CALLING_ORB(2),
        NATURAL_ROUTE(3);

        private final int id;

        Source(int id) {
            this.id = id;
        }

        /**
         * An unknown id falls back to INSIDE_LAIR. With that source a normal pick travels nowhere
         * and requires the player to be at the matching lair.
         */
        static Source byId(int id) {
            for (Source source : values()) {
                if (source.id == id) {
                    return source;
                }
            }
            return INSIDE_LAIR;
        }
    }
}
