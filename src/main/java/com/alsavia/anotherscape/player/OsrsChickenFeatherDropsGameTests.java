/*
 * Game tests for the OSRS chicken's death loot. The first test checks the loot book preview for
 * the chicken id, then calls OsrsNpcDrops.onLivingDrops directly with hand-built LivingDropsEvent
 * objects across 32 random seeds and once as an owned pet. The second kills a chicken with a
 * player attack and checks the real item entities in the world against group Ironman pickup rules.
 * Both tests discard the chicken and any new items in finally blocks, and the second also leaves
 * the groups it created.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.loot.OsrsNpcDrops;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** A wild OSRS chicken awards its guaranteed 100 feathers on its live death event, and a group
 * Ironman can collect the resulting stack. */
@GameTestHolder("anotherscape_chicken_eggs")
@PrefixGameTestTemplate(false)
public final class OsrsChickenFeatherDropsGameTests {
    @GameTest(template = "pvm_empty")
    public static void chickenFeatherGuaranteeMatchesLootBookAndExcludesPets(GameTestHelper h) {
        OsrsNpcEntity chicken = OsrsGeneratedContent.CHICKEN.get().create(h.getLevel());
        h.assertTrue(chicken != null, "OSRS chicken is registered");
        List<OsrsNpcDrops.DisplayDrop> preview = OsrsNpcDrops.displayDrops(
                ResourceLocation.fromNamespaceAndPath("anotherscape", "chicken"));
        List<OsrsNpcDrops.DisplayDrop> feathers = preview.stream().filter(drop -> drop.stack().is(Items.FEATHER)).toList();
        // oneIn of 1 marks a drop on every roll, and equal minimum and maximum counts of 100 fix
        // the amount.
        h.assertTrue(feathers.size() == 1 && feathers.getFirst().oneIn() == 1
                        && feathers.getFirst().minCount() == 100 && feathers.getFirst().maxCount() == 100,
                "The loot book advertises exactly one guaranteed 100-feather drop");
        h.assertFalse(preview.stream().anyMatch(drop -> drop.stack().is(Items.EGG)),
                "The loot book does not advertise eggs as death loot");
        try {
            // Seeds 0 to 31 on the chicken's random source give repeatable but different rolls,
            // each expected to total exactly 100 feathers.
            for (int seed = 0; seed < 32; seed++) {
                chicken.getRandom().setSeed(seed);
                ArrayList<ItemEntity> drops = new ArrayList<>();
                // Calling the handler with a fresh list collects its drops without killing the
                // entity; the final false is the event's recently-hit flag.
                OsrsNpcDrops.onLivingDrops(new LivingDropsEvent(
                        chicken, chicken.damageSources().generic(), drops, false));
                // Summing counts over all feather stacks means the total is checked even if the
                // drop were split.
                int count = drops.stream().map(ItemEntity::getItem).filter(stack -> stack.is(Items.FEATHER))
                        .mapToInt(ItemStack::getCount).sum();
                h.assertValueEqual(count, 100, "Every chicken roll yields 100 feathers");
                h.assertFalse(drops.stream().anyMatch(drop -> drop.getItem().is(Items.EGG)),
                        "Chicken death rolls never award eggs");
                drops.forEach(Entity::discard);
            }

            // The same chicken, now given an owner, must produce an empty drop list.
            chicken.setPetOwnerUUID(UUID.randomUUID());
            ArrayList<ItemEntity> petDrops = new ArrayList<>();
            OsrsNpcDrops.onLivingDrops(new LivingDropsEvent(
                    chicken, chicken.damageSources().generic(), petDrops, false));
            h.assertTrue(petDrops.isEmpty(), "Owned pet chickens cannot award loot");
        } finally {
            chicken.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void ironmanCanCollectChickenKillFeathers(GameTestHelper h) {
        FakePlayer collector = player(h, "ChickenKillerGim");
        FakePlayer outsider = player(h, "OtherChickenGim");
        FakePlayer regular = player(h, "RegularFeathers");
        GroupIronmanSavedData groups = GroupIronmanSavedData.get(collector.server);
        // Two separate groups, so the outsider belongs to a different team from the collector.
        groups.create(collector.getUUID(), "ChickenKillerGim", "Kill" + collector.getStringUUID(), false);
        groups.create(outsider.getUUID(), "OtherChickenGim", "Other" + outsider.getStringUUID(), false);

        OsrsNpcEntity chicken = OsrsGeneratedContent.CHICKEN.get().create(h.getLevel());
        h.assertTrue(chicken != null, "OSRS chicken is registered");
        // Placing the chicken at the collector's position keeps the drops inside the watched box
        // and within the collector's reach.
        chicken.setPos(collector.position());
        chicken.setNoAi(true);
        chicken.setNoGravity(true);
        AABB area = chicken.getBoundingBox().inflate(3.0D);
        // UUIDs of items already present are recorded so only drops from this death are examined.
        List<UUID> before = h.getLevel().getEntitiesOfClass(ItemEntity.class, area).stream().map(Entity::getUUID).toList();

        try {
            // At 1 health, 100 damage kills in one hit, and the player attack source ties the kill
            // to the collector.
            chicken.setHealth(1.0F);
            chicken.hurt(chicken.damageSources().playerAttack(collector), 100.0F);
            h.assertTrue(chicken.isDeadOrDying(), "The ironman kills the OSRS chicken");

            List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                    drop -> !before.contains(drop.getUUID()));
            h.assertFalse(drops.stream().anyMatch(drop -> drop.getItem().is(Items.EGG)),
                    "A real chicken death does not award eggs");
            List<ItemEntity> feathers = drops.stream().filter(drop -> drop.getItem().is(Items.FEATHER)).toList();
            h.assertTrue(feathers.size() == 1 && feathers.getFirst().getItem().getCount() == 100,
                    "A real chicken death creates one stack of 100 feathers");
            ItemEntity feather = feathers.getFirst();
            h.assertTrue(GroupIronmanDropRules.canPickup(collector, feather),
                    "The ironman can collect the chicken kill reward");
            h.assertFalse(GroupIronmanDropRules.canPickup(outsider, feather),
                    "Another ironman team cannot collect the reward");
            h.assertFalse(GroupIronmanDropRules.canPickup(regular, feather),
                    "A regular player cannot collect the ironman's reward");

            // With the pickup delay cleared, the outsider touches first and must leave the stack
            // in the world with nothing carried.
            feather.setNoPickUpDelay();
            feather.playerTouch(outsider);
            h.assertTrue(!feather.isRemoved() && outsider.getInventory().countItem(Items.FEATHER) == 0,
                    "The normal pickup event blocks another team");
            feather.playerTouch(collector);
            h.assertTrue(feather.isRemoved() && collector.getInventory().countItem(Items.FEATHER) == 100,
                    "Normal pickup transfers the entire earned 100-feather stack");
            // Only the main inventory list is scanned for feather stacks.
            List<ItemStack> carriedFeathers = collector.getInventory().items.stream()
                    .filter(stack -> stack.is(Items.FEATHER)).toList();
            h.assertTrue(carriedFeathers.size() == 1 && carriedFeathers.getFirst().getMaxStackSize() == 999_000,
                    "Feathers occupy one inventory slot and support stacks of 999,000");
        } finally {
            chicken.discard();
            // Discards any new item still lying in the box, for example when an assertion fails
            // before pickup.
            h.getLevel().getEntitiesOfClass(ItemEntity.class, area, drop -> !before.contains(drop.getUUID()))
                    .forEach(Entity::discard);
            groups.leave(collector.getUUID());
            groups.leave(outsider.getUUID());
        }
        h.succeed();
    }

    private static FakePlayer player(GameTestHelper h, String name) {
        // Each player stands at relative block (2, 2, 2) in Survival mode with a fresh random
        // UUID, so every call makes a distinct player.
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), name));
        player.setGameMode(GameType.SURVIVAL);
        BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return player;
    }
}
