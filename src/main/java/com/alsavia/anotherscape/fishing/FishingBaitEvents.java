/*
 * Handles every fishing catch on the server and can change what the catch yields. If the catch has
 * any fish and a spirit flake can be spent, copies of those fish are spawned alongside the normal
 * drops, which doubles the yield. Otherwise, the first known bait on the hotbar is spent, the
 * vanilla catch is cancelled, and a fixed target fish is spawned with an experience orb and a
 * fish-caught stat. Both paths share spawnCatch, which throws the item toward the player, marks it
 * as owned by the player and reports it to daily quests.
 */
package com.alsavia.anotherscape.fishing;

import com.alsavia.anotherscape.daily.DailyQuestEvents;
import com.alsavia.anotherscape.item.OsrsFishItem;
import com.alsavia.anotherscape.player.GroupIronmanDropRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

public final class FishingBaitEvents {
    private static final String SPIRIT_FLAKES = "spirit_flakes";
    /**
     * Each entry pairs a bait item path with the item path it turns a catch into; both are under
     * the anotherscape namespace. List order decides which bait wins when one hotbar stack could
     * match several entries.
     */
    private static final List<BaitDefinition> BAITS = List.of(
            new BaitDefinition("shark_lure", "raw_shark"),
            new BaitDefinition("demonic_worms", "raw_anglerfish"),
            new BaitDefinition("minnow", "raw_marlin"));

    private FishingBaitEvents() {
    }

    @SubscribeEvent
    public static void onItemFished(ItemFishedEvent event) {
        final var player = event.getEntity();
        // A cancelled event has already been replaced or suppressed by another handler.
        // Client-side events are ignored because item entities and stats exist only on the server.
        if (event.isCanceled() || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        final var fish = new ArrayList<ItemStack>();
        for (var stack : event.getDrops()) {
            if (isFish(stack)) {
                // The stacks are copied so that the spawned doubles are independent of the drop
                // stacks the vanilla catch still delivers.
                fish.add(stack.copy());
            }
        }

        // The flake is only looked for when fish were caught, so junk or treasure casts do not use
        // one up. The early return means a flake cast never also spends bait.
        if (!fish.isEmpty() && consumeSpiritFlake(player)) {
            for (var stack : fish) {
                spawnCatch(level, player, event.getHookEntity(), stack);
            }
            player.displayClientMessage(Component.literal(
                    "Spirit flakes double your fishing yield."), true);
            return;
        }

        final var selected = firstHotbarBait(player);
        if (selected == null) {
            return;
        }

        final var target = item(selected.definition.targetItemId());
        // Registry lookup of a missing id yields AIR. In that case the bait is kept and the
        // vanilla catch goes ahead.
        if (target == Items.AIR) {
            return;
        }
        // Creative players (instabuild) keep their bait but still get the bait's catch.
        if (!player.getAbilities().instabuild) {
            selected.stack.shrink(1);
        }
        // Cancelling stops the vanilla drops, so the bait fish replaces the catch instead of
        // adding to it. Because of that, the orb and fish-caught stat are recreated here.
        event.setCanceled(true);
        spawnGuaranteedCatch(level, player, event.getHookEntity(), new ItemStack(target));
        player.awardStat(Stats.FISH_CAUGHT, 1);
    }

    /**
     * Only the hotbar slots (0 up to the selection size) are scanned, lowest slot first. The
     * returned stack is the live inventory stack, so shrinking it removes bait from the player.
     * Returns null when no hotbar slot holds a bait item.
     */
    private static BaitUse firstHotbarBait(Player player) {
        final var inventory = player.getInventory();
        for (int slot = 0; slot < Inventory.getSelectionSize(); slot++) {
            final var stack = inventory.items.get(slot);
            if (stack.isEmpty()) {
                continue;
            }
            final var itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (!"anotherscape".equals(itemId.getNamespace())) {
                continue;
            }
            for (var definition : BAITS) {
                if (definition.baitItemId().equals(itemId.getPath())) {
                    return new BaitUse(definition, stack);
                }
            }
        }
        return null;
    }

    /**
     * Unlike the bait search, this scans the whole inventory container and spends the first flake
     * it finds. It returns true in creative without shrinking, so creative players get unlimited
     * doubling.
     */
    public static boolean consumeSpiritFlake(Player player) {
        final var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            final var stack = inventory.getItem(slot);
            if (isModItem(stack, SPIRIT_FLAKES)) {
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                return true;
            }
        }
        return false;
    }

    private static void spawnGuaranteedCatch(ServerLevel level, Player player, FishingHook hook,
            ItemStack stack) {
        spawnCatch(level, player, hook, stack);
        // nextInt(6) yields 0 to 5, so the orb is worth 1 to 6 points.
        level.addFreshEntity(new ExperienceOrb(level, player.getX(), player.getY() + 0.5,
                player.getZ() + 0.5, 1 + level.getRandom().nextInt(6)));
    }

    private static void spawnCatch(ServerLevel level, Player player, FishingHook hook,
            ItemStack stack) {
        final var entity = new ItemEntity(level, hook.getX(), hook.getY(), hook.getZ(), stack);
        GroupIronmanDropRules.markOwnedDrop(entity, player);
        double dx = player.getX() - hook.getX();
        double dy = player.getY() - hook.getY();
        double dz = player.getZ() - hook.getZ();
        double squared = dx * dx + dy * dy + dz * dz;
        // Velocity is 0.1 of the hook-to-player offset plus an upward lift of sqrt(distance) *
        // 0.08. For a player 16 blocks away, squared is 256, its double root is 4, and the lift
        // adds 0.32.
        entity.setDeltaMovement(dx * 0.1, dy * 0.1 + Math.sqrt(Math.sqrt(squared)) * 0.08,
                dz * 0.1);
        // Daily quest progress is only counted when the entity was actually added to the level and
        // the fisher is a real server player.
        if (level.addFreshEntity(entity) && player instanceof ServerPlayer serverPlayer) {
            DailyQuestEvents.caughtFish(serverPlayer, stack, hook.blockPosition());
        }
    }

    private static boolean isFish(ItemStack stack) {
        // Vanilla fish count through the fishes tag, and mod fish count through their item class.
        return stack.is(ItemTags.FISHES) || stack.getItem() instanceof OsrsFishItem;
    }

    private static boolean isModItem(ItemStack stack, String itemPath) {
        if (stack.isEmpty()) {
            return false;
        }
        final var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Both the namespace and the path must match exactly, so a same-named item from another
        // namespace is not treated as a flake.
        return id != null && "anotherscape".equals(id.getNamespace())
                && itemPath.equals(id.getPath());
    }

    private static Item item(String itemId) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                "anotherscape", itemId));
    }

    private record BaitDefinition(String baitItemId, String targetItemId) {
    }

    private record BaitUse(BaitDefinition definition, ItemStack stack) {
    }
}
