/*
 * GameTests that fill a composter to its ready level, extract it, and check that the one bone meal
 * it drops is tagged with the extracting player and, when grouped, that player's group. They also
 * check that the ironman pickup rules and backpack pickup rules honour that tag. The three player
 * tests share assertPlayerOutput and vary only whether a group is formed and whether it is
 * hardcore. A fourth test extracts with a villager and with no source at all, and expects no tags.
 * Every test cleans up item entities and group membership in a finally block, because the group
 * saved data belongs to the server rather than to the test.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.compat.BackpackAutomaticPickupRules;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies the ordinary ready-compost extraction reward retains its owner. */
@GameTestHolder("anotherscape_composter_ownership")
@PrefixGameTestTemplate(false)
public final class ComposterDropOwnershipGameTests {
    @GameTest(template = "pvm_empty")
    public static void groupIronmanCanCollectComposterOutput(GameTestHelper h) {
        // Grouped, non-hardcore: the owner extracts the compost and collects it.
        assertPlayerOutput(h, true, false);
    }

    @GameTest(template = "pvm_empty")
    public static void hardcoreTeammateCanCollectOutputAfterMakingInventorySpace(GameTestHelper h) {
        // The hardcore flag is passed to group creation and switches the collector to the
        // teammate, whose inventory is filled first.
        assertPlayerOutput(h, true, true);
    }

    @GameTest(template = "pvm_empty")
    public static void soloOutputRecordsOwnerAndBlocksAnotherTeam(GameTestHelper h) {
        // Solo owner: the drop must carry no group tag.
        assertPlayerOutput(h, false, false);
    }

    /**
     * Runs the whole scenario: optional group setup, an offhand use that must do nothing, a
     * main-hand extraction, provenance and rule checks, then real pickups through playerTouch.
     */
    private static void assertPlayerOutput(GameTestHelper h, boolean grouped,
                                           boolean hardcore) {
        var owner = player(h, "CompostOwner");
        var teammate = player(h, "CompostTeammate");
        var outsider = player(h, "CompostOutsider");
        var groups = GroupIronmanSavedData.get(owner.server);
        if (grouped) {
            groups.create(owner.getUUID(), "CompostOwner",
                    "Compost" + owner.getStringUUID(), hardcore);
            groups.invite(owner.getUUID(), teammate.getUUID());
            groups.accept(teammate.getUUID(), "CompostTeammate");
            groups.form(owner.getUUID());
        }
        // The outsider always gets its own solo group, so the rules see it as a different team in
        // every variant.
        groups.create(outsider.getUUID(), "CompostOutsider",
                "Other" + outsider.getStringUUID(), false);
        BlockPos pos = readyComposter(h);
        // Growing the box by 2 blocks covers both the spawned reward and the decoy stack above the
        // composter.
        AABB area = new AABB(pos).inflate(2.0);
        // The decoy has a count of 3, so it cannot be mistaken for the 1-count reward and can be
        // checked as unchanged later.
        ItemEntity nearby = new ItemEntity(h.getLevel(), pos.getX() + 0.5,
                pos.getY() + 1, pos.getZ() + 0.5,
                new ItemStack(Items.BONE_MEAL, 3));
        h.getLevel().addFreshEntity(nearby);
        CompoundTag nearbyData = nearby.getPersistentData().copy();
        // Copying each slot lets the check after extraction find any bone meal placed straight
        // into the inventory instead of dropped.
        List<ItemStack> before = owner.getInventory().items.stream()
                .map(ItemStack::copy).toList();
        try {
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos),
                    Direction.UP, pos, false);
            // A freshly built fake player holds nothing, so this is an empty offhand use; it must
            // leave level 8 and spawn nothing.
            InteractionResult offhand = owner.gameMode.useItemOn(owner,
                    h.getLevel(), owner.getOffhandItem(),
                    InteractionHand.OFF_HAND, hit);
            h.assertFalse(offhand.consumesAction(),
                    "An offhand-only use retains vanilla behavior");
            h.assertTrue(h.getLevel().getBlockState(pos)
                            .getValue(ComposterBlock.LEVEL) == 8,
                    "Offhand-only use cannot consume ready compost");
            h.assertTrue(h.getLevel().getEntitiesOfClass(
                            ItemEntity.class, area).size() == 1,
                    "Offhand-only use cannot create a duplicate reward");
            InteractionResult result = owner.gameMode.useItemOn(owner,
                    h.getLevel(), owner.getMainHandItem(),
                    InteractionHand.MAIN_HAND, hit);
            h.assertTrue(result.consumesAction(),
                    "Main-hand interaction extracts ready compost");
            h.assertTrue(h.getLevel().getBlockState(pos)
                            .getValue(ComposterBlock.LEVEL) == 0,
                    "Extraction empties the composter");
            // The decoy is filtered out, so a size of 1 means exactly one new entity came from
            // extraction.
            List<ItemEntity> produced = h.getLevel().getEntitiesOfClass(
                    ItemEntity.class, area, item -> item != nearby);
            h.assertTrue(produced.size() == 1,
                    "Extraction spawns exactly one reward entity");
            ItemEntity drop = produced.getFirst();
            h.assertTrue(drop.getItem().is(Items.BONE_MEAL)
                            && drop.getItem().getCount() == 1,
                    "The reward remains one vanilla bone meal");
            h.assertTrue(drop.hasPickUpDelay(),
                    "The output retains its vanilla pickup delay");
            for (int slot = 0; slot < before.size(); slot++) {
                h.assertTrue(ItemStack.matches(before.get(slot),
                                owner.getInventory().getItem(slot)),
                        "Extraction does not also grant a duplicate directly into inventory");
            }
            // Ownership is stored as the player's UUID string under this key in the entity's
            // persistent data.
            h.assertTrue(owner.getStringUUID().equals(drop.getPersistentData()
                            .getString("AnotherscapeGimDropOwner")),
                    "The actual output records the extracting player");
            if (grouped) {
                h.assertTrue(groups.groupFor(owner.getUUID()).id().toString()
                                .equals(drop.getPersistentData().getString(
                                        "AnotherscapeGimDropGroup")),
                        "The output records the extractor's team");
                h.assertTrue(GroupIronmanDropRules.canPickup(teammate, drop),
                        "The extractor's teammate can collect the output");
                h.assertTrue(BackpackAutomaticPickupRules.canTake(teammate, drop),
                        "A teammate's backpack shares the output authorization");
            } else {
                h.assertFalse(drop.getPersistentData().contains(
                                "AnotherscapeGimDropGroup"),
                        "A solo player's output has no unrelated team provenance");
            }
            h.assertTrue(GroupIronmanDropRules.canPickup(owner, drop),
                    "The extractor owns the output");
            h.assertTrue(BackpackAutomaticPickupRules.canTake(owner, drop),
                    "The extractor's backpack may collect the output");
            h.assertFalse(GroupIronmanDropRules.canPickup(outsider, drop),
                    "Another team cannot collect the output");
            h.assertFalse(BackpackAutomaticPickupRules.canTake(outsider, drop),
                    "Another team's backpack cannot bypass output ownership");
            h.assertTrue(nearby.getPersistentData().equals(nearbyData)
                            && nearby.getItem().getCount() == 3,
                    "Extraction does not claim or alter unrelated nearby bone meal");
            // Only asserted when grouped; the solo case makes no claim about unattributed items.
            if (grouped) {
                h.assertFalse(GroupIronmanDropRules.canPickup(owner, nearby),
                        "Unattributed nearby bone meal stays unavailable to ironmen");
            }
            // The pickup delay is cleared so that playerTouch actually attempts the pickup instead
            // of being held back by the delay checked above.
            drop.setNoPickUpDelay();
            // The outsider is tried first, so a wrongly allowed pickup would remove the drop
            // before the collector touches it.
            drop.playerTouch(outsider);
            h.assertFalse(drop.isRemoved(),
                    "Actual pickup rejects another team");
            var collector = hardcore ? teammate : owner;
            if (hardcore) {
                // Every main-inventory slot gets a full cobblestone stack, leaving no room for the
                // bone meal.
                for (int slot = 0; slot < collector.getInventory().items.size(); slot++) {
                    collector.getInventory().setItem(slot,
                            new ItemStack(Items.COBBLESTONE, 64));
                }
                // Taken just before the failed pickup, to prove that a rejected pickup does not
                // strip the owner or group tags.
                CompoundTag provenance = drop.getPersistentData().copy();
                drop.playerTouch(collector);
                h.assertFalse(drop.isRemoved(),
                        "A full inventory leaves the output available");
                h.assertTrue(drop.getPersistentData().equals(provenance),
                        "Failed pickup preserves output ownership");
                // Freeing slot 0 gives exactly enough room for the single bone meal.
                collector.getInventory().setItem(0, ItemStack.EMPTY);
            }
            drop.playerTouch(collector);
            h.assertTrue(drop.isRemoved() && collector.getInventory()
                            .countItem(Items.BONE_MEAL) == 1,
                    "Normal pickup supplies exactly one bone meal to its authorized collector");
            h.assertTrue(outsider.getInventory().countItem(Items.BONE_MEAL) == 0,
                    "The rejected outsider receives no bone meal");
        } finally {
            // Runs even when an assertion throws, so drops and group memberships do not leak into
            // other tests on the same server.
            h.getLevel().getEntitiesOfClass(ItemEntity.class, area)
                    .forEach(Entity::discard);
            groups.leave(owner.getUUID());
            groups.leave(teammate.getUUID());
            groups.leave(outsider.getUUID());
        }
        h.succeed();
    }

    /**
     * Shows that ownership comes only from a player extractor and is never taken from players who
     * happen to stand nearby.
     */
    @GameTest(template = "pvm_empty")
    public static void nonPlayerExtractionDoesNotInventOwnership(GameTestHelper h) {
        var collector = player(h, "AutoCompostGim");
        var groups = GroupIronmanSavedData.get(collector.server);
        groups.create(collector.getUUID(), "AutoCompostGim",
                "Auto" + collector.getStringUUID(), false);
        var source = EntityType.VILLAGER.create(h.getLevel());
        h.assertTrue(source != null, "A non-player extraction source is available");
        BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        AABB area = new AABB(pos).inflate(2.0);
        try {
            // The first pass uses the villager as the source and the second passes null.
            for (boolean useEntity : new boolean[] {true, false}) {
                // Refilled on each pass because the previous extraction left the composter at
                // level 0.
                readyComposter(h);
                ComposterBlock.extractProduce(useEntity ? source : null,
                        h.getLevel().getBlockState(pos), h.getLevel(), pos);
                // No decoy is spawned here, so every item entity in the box must come from this
                // extraction.
                List<ItemEntity> outputs = h.getLevel().getEntitiesOfClass(
                        ItemEntity.class, area);
                h.assertTrue(outputs.size() == 1,
                        "Non-player extraction still produces one output");
                ItemEntity drop = outputs.getFirst();
                h.assertTrue(drop.getItem().is(Items.BONE_MEAL)
                                && drop.getItem().getCount() == 1,
                        "Non-player extraction preserves vanilla output");
                h.assertFalse(drop.getPersistentData().contains(
                                "AnotherscapeGimDropOwner")
                                || drop.getPersistentData().contains(
                                "AnotherscapeGimDropGroup"),
                        "A non-player or absent source cannot claim output for a nearby player");
                h.assertFalse(GroupIronmanDropRules.canPickup(collector, drop),
                        "Non-player output does not bypass ironman provenance");
                h.assertFalse(BackpackAutomaticPickupRules.canTake(collector, drop),
                        "Backpacks cannot bypass unattributed output either");
                h.assertTrue(h.getLevel().getBlockState(pos)
                                .getValue(ComposterBlock.LEVEL) == 0,
                        "Non-player extraction still empties the composter");
                // Discarded so that the second pass counts only its own drop.
                drop.discard();
            }
        } finally {
            h.getLevel().getEntitiesOfClass(ItemEntity.class, area)
                    .forEach(Entity::discard);
            source.discard();
            groups.leave(collector.getUUID());
        }
        h.succeed();
    }

    /**
     * Places a composter at level 8, the ready-to-extract state, at relative (2,2,2), and returns
     * the absolute position that the tests use for hits and search boxes.
     */
    private static BlockPos readyComposter(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        h.getLevel().setBlockAndUpdate(pos, Blocks.COMPOSTER.defaultBlockState()
                .setValue(ComposterBlock.LEVEL, 8));
        return pos;
    }

    /**
     * A random UUID keeps each run's group records separate; the player is placed on the
     * composter's centre column so that the drop spawns within its reach.
     */
    private static FakePlayer player(GameTestHelper h, String name) {
        var player = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), name));
        player.setGameMode(GameType.SURVIVAL);
        BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return player;
    }
}
