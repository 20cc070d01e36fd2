/*
 * Game tests for who owns a fishing catch and who may pick it up. Each test builds fake players,
 * optionally joins them into a group through GroupIronmanSavedData, and uses reflection to give a
 * hook a bite (or a hooked item). It then calls retrieve, which fires ItemFishedEvent. A temporary
 * bus listener snapshots the event's loot and any item entities already nearby, and the asserts
 * compare the spawned entities against that snapshot. Every test removes its listener, group
 * memberships and spawned entities in a finally block, so nothing carries into later tests.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_fishing_ownership")
@PrefixGameTestTemplate(false)
public final class FishingDropOwnershipGameTests {
    @GameTest(template = "pvm_empty")
    public static void groupIronmanCanPickUpVanillaCatch(GameTestHelper h) throws Exception {
        assertCatch(h, true, false, false);
    }

    @GameTest(template = "pvm_empty")
    public static void hardcoreGroupCatchSurvivesFullInventory(GameTestHelper h) throws Exception {
        assertCatch(h, true, true, true);
    }

    @GameTest(template = "pvm_empty")
    public static void soloCatchHasOwnerAndCannotBeTakenByAnotherTeam(GameTestHelper h) throws Exception {
        assertCatch(h, false, false, false);
    }

    /**
     * Shared body of the three catch tests: grouped adds a teammate, hardcore is passed to group
     * creation, and fullInventory fills every slot except the rod's. The outsider always gets a
     * separate solo group, so the pickup checks always compare two different teams.
     */
    private static void assertCatch(GameTestHelper h, boolean grouped, boolean hardcore,
            boolean fullInventory) throws Exception {
        FakePlayer fisher = player(h, "Fisher");
        FakePlayer teammate = player(h, "Teammate");
        FakePlayer outsider = player(h, "Outsider");
        GroupIronmanSavedData groups = GroupIronmanSavedData.get(fisher.server);
        if (grouped) {
            groups.create(fisher.getUUID(), "Fisher", "Fish" + fisher.getStringUUID(), hardcore);
            groups.invite(fisher.getUUID(), teammate.getUUID());
            groups.accept(teammate.getUUID(), "Teammate");
            groups.form(fisher.getUUID());
        }
        groups.create(outsider.getUUID(), "Outsider", "Other" + outsider.getStringUUID(), false);
        if (fullInventory) {
            // The loop starts at 1 so slot 0, which holds the rod put in the main hand by
            // player(), is left alone.
            for (int slot = 1; slot < fisher.getInventory().items.size(); slot++) {
                fisher.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            }
        }
        // Copies are needed because the live stacks could change during the catch; the loop after
        // retrieve compares every slot to these copies.
        List<ItemStack> before = fisher.getInventory().items.stream()
                .map(ItemStack::copy).toList();

        FishingHook hook = hook(fisher);
        AABB area = hook.getBoundingBox().inflate(4.0);
        // At LOWEST priority the observer runs after other listeners, so any item entity already
        // in the area then was spawned by someone else, not by the vanilla catch. Those UUIDs are
        // excluded when counting catches.
        Set<java.util.UUID> bonusDrops = new HashSet<>();
        AtomicReference<List<ItemStack>> loot = new AtomicReference<>();
        Consumer<ItemFishedEvent> observe = event -> {
            // Other hooks can fire the same global event while the test runs; ignoring them keeps
            // the snapshot tied to this hook.
            if (event.getHookEntity() != hook) {
                return;
            }
            loot.set(event.getDrops().stream().map(ItemStack::copy).toList());
            h.getLevel().getEntitiesOfClass(ItemEntity.class, area)
                    .forEach(drop -> bonusDrops.add(drop.getUUID()));
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ItemFishedEvent.class, observe);
        try {
            // With nibble set by hook(), retrieve takes the catch path, and the test expects a rod
            // damage of 1 from it.
            h.assertTrue(hook.retrieve(fisher.getMainHandItem()) == 1,
                    "Normal catch retains rod damage");
            h.assertTrue(loot.get() != null && !loot.get().isEmpty(),
                    "Fishing event retains vanilla loot");
            for (int slot = 0; slot < before.size(); slot++) {
                h.assertTrue(ItemStack.matches(before.get(slot), fisher.getInventory().getItem(slot)),
                        "Reeling must not also grant a duplicate directly into inventory");
            }
            // Only entities absent when the event fired count, so a catch of two items must yield
            // exactly two new ItemEntities.
            List<ItemEntity> catches = h.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                    drop -> !bonusDrops.contains(drop.getUUID()));
            h.assertTrue(catches.size() == loot.get().size(), "Each vanilla reward spawns exactly once");
            for (ItemEntity drop : catches) {
                h.assertTrue(fisher.getStringUUID().equals(
                        drop.getPersistentData().getString("AnotherscapeGimDropOwner")),
                        "The actual catch records the fisher as its owner");
                h.assertTrue(GroupIronmanDropRules.canPickup(fisher, drop),
                        "Fisher owns the actual catch");
                h.assertFalse(GroupIronmanDropRules.canPickup(outsider, drop),
                        "Other teams cannot take the catch");
                if (grouped) {
                    h.assertTrue(GroupIronmanDropRules.canPickup(teammate, drop),
                            "Teammates can share catches");
                }
            }
            h.assertTrue(h.getLevel().getEntitiesOfClass(ExperienceOrb.class, area).size()
                    == loot.get().size(), "Vanilla experience orbs still spawn for each reward");
            // The awardStat override in player() sends stat awards to the stats counter, so
            // FISH_CAUGHT can be read here and compared to the number of FISHES-tagged stacks in
            // the loot.
            long fishCount = loot.get().stream().filter(stack -> stack.is(ItemTags.FISHES)).count();
            h.assertTrue(fisher.getStats().getValue(Stats.CUSTOM, Stats.FISH_CAUGHT) == fishCount,
                    "Vanilla fish-caught statistic is awarded once");

            // catches is non-empty here because its size equals the loot size, which was asserted
            // non-empty.
            ItemEntity catchDrop = catches.getFirst();
            // Without clearing the pickup delay, playerTouch would ignore the touch, and the
            // outsider check would pass for the wrong reason.
            catchDrop.setNoPickUpDelay();
            catchDrop.playerTouch(outsider);
            h.assertFalse(catchDrop.isRemoved(), "Pickup event blocks an outsider");
            if (fullInventory) {
                // Every slot except the rod's is filled with full cobblestone stacks, so the
                // pickup fails for lack of room rather than ownership. Emptying slot 1 afterwards
                // makes room for the real pickup.
                catchDrop.playerTouch(fisher);
                h.assertFalse(catchDrop.isRemoved(), "Catch stays available when inventory is full");
                fisher.getInventory().setItem(1, ItemStack.EMPTY);
            }
            Item caughtItem = catchDrop.getItem().getItem();
            int caughtCount = catchDrop.getItem().getCount();
            // The baseline count lets the final assert isolate the pickup. For example, 0 held
            // plus a caught stack of 1 must leave exactly 1.
            int heldCount = fisher.getInventory().countItem(caughtItem);
            catchDrop.playerTouch(fisher);
            h.assertTrue(catchDrop.isRemoved(), "Normal player pickup collects the fisher's catch");
            h.assertTrue(fisher.getInventory().countItem(caughtItem) == heldCount + caughtCount,
                    "Inventory receives exactly the caught stack");
        } finally {
            // The listener is registered on the global bus, so it must come off even when an
            // assertion throws.
            NeoForge.EVENT_BUS.unregister(observe);
            groups.leave(fisher.getUUID());
            groups.leave(teammate.getUUID());
            groups.leave(outsider.getUUID());
            h.getLevel().getEntitiesOfClass(ItemEntity.class, area).forEach(Entity::discard);
            h.getLevel().getEntitiesOfClass(ExperienceOrb.class, area).forEach(Entity::discard);
            hook.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void canceledFishingDoesNotSpawnCatch(GameTestHelper h) throws Exception {
        FakePlayer fisher = player(h, "CanceledFisher");
        FishingHook hook = hook(fisher);
        Consumer<ItemFishedEvent> cancel = event -> {
            if (event.getHookEntity() == hook) {
                event.setCanceled(true);
                event.damageRodBy(2);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ItemFishedEvent.class, cancel);
        try {
            h.assertTrue(hook.retrieve(fisher.getMainHandItem()) == 2,
                    "Canceled event retains custom rod damage");
            h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class,
                    hook.getBoundingBox().inflate(4.0)).isEmpty(),
                    "Canceled fishing cannot create an owned catch");
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
            hook.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void reelingExistingItemDoesNotChangeItsOwner(GameTestHelper h) throws Exception {
        FakePlayer fisher = player(h, "ReelingFisher");
        FakePlayer owner = player(h, "OriginalOwner");
        FishingHook hook = hook(fisher);
        ItemEntity drop = new ItemEntity(h.getLevel(), hook.getX(), hook.getY(), hook.getZ(),
                new ItemStack(Items.COD));
        GroupIronmanDropRules.markOwnedDrop(drop, owner);
        CompoundTag provenance = drop.getPersistentData().copy();
        Field hookedIn = FishingHook.class.getDeclaredField("hookedIn");
        hookedIn.setAccessible(true);
        hookedIn.set(hook, drop);

        h.assertTrue(hook.retrieve(fisher.getMainHandItem()) == 3,
                "Existing items use vanilla reeling");
        h.assertTrue(drop.getPersistentData().equals(provenance),
                "Reeling someone else's item cannot claim it");
        h.succeed();
    }

    /**
     * The anonymous subclass makes awardStat increment the player's stats counter, which the
     * fish-caught assertion reads. Each call gets a random UUID, so separate players never share
     * drop ownership.
     */
    private static FakePlayer player(GameTestHelper h, String name) {
        FakePlayer player = new FakePlayer(h.getLevel(),
                new GameProfile(java.util.UUID.randomUUID(), name)) {
            @Override
            public void awardStat(Stat<?> stat, int amount) {
                getStats().increment(this, stat, amount);
            }
        };
        player.setGameMode(GameType.SURVIVAL);
        // absolutePos converts the offset within the structure to world coordinates, and adding
        // 0.5 centres the player on the block.
        BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Pinning the player's random seed means anything that draws from it gets the same values
        // on every run.
        player.getRandom().setSeed(42);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FISHING_ROD));
        return player;
    }

    /**
     * The hook is placed one block east of its player. Setting the private nibble field above zero
     * makes the next retrieve treat the fish as biting, so no ticking is needed.
     */
    private static FishingHook hook(FakePlayer player) throws Exception {
        FishingHook hook = new FishingHook(player, player.level(), 0, 0);
        hook.setPos(player.position().add(1.0, 0.0, 0.0));
        Field nibble = FishingHook.class.getDeclaredField("nibble");
        nibble.setAccessible(true);
        nibble.setInt(hook, 20);
        return hook;
    }
}
