/*
 * Game tests for the campfire log queue and for log XP in furnaces, registered under the
 * anotherscape_firemaking namespace on the empty pvm_empty structure. Each test places a campfire
 * or furnace at relative position (1,1,1) and puts a fake survival player into the server's UUID
 * player map so CampfireFiremaking.tick can find the owner. It then drives the block's server tick
 * by hand and checks Firemaking XP, the held stack and item entities dropped nearby. The
 * try-with-resources on OnlinePlayer takes the player out of that map when each test ends, whether
 * it passes or fails.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template name pvm_empty is used as written instead of being
 * prefixed with the class name.
 */
@GameTestHolder("anotherscape_firemaking")
@PrefixGameTestTemplate(false)
public final class CampfireFiremakingGameTests {
    /**
     * For every fuel, 4 logs: 99 ticks leave progress at 99 and pay nothing, 301 more reach 400
     * and burn all four, paying 4 × 0.75 = 3 times the fuel's XP; the 12 × experience quarters
     * divide by 4 evenly, so the carried remainder ends each loop where it started.
     */
    @GameTest(template = "pvm_empty")
    public static void everyLogBurnsAfkForExactlyThreeQuartersXp(GameTestHelper h) throws Exception {
        CampfireBlockEntity fire = campfire(h, false);
        try (OnlinePlayer online = online(h, 95)) {
            for (var entry : ProductionSkillRules.fuelsById().entrySet()) {
                ItemStack held = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.getKey())), 4);
                long before = xp(online.player());
                online.player().setItemInHand(InteractionHand.MAIN_HAND, held);
                // Goes through the block's normal right-click path rather than calling addLogs, so
                // the test also expects the campfire interaction to move the held logs into the
                // queue.
                ItemInteractionResult result = fire.getBlockState().useItemOn(held, h.getLevel(), online.player(),
                        InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(fire.getBlockPos()), Direction.UP, fire.getBlockPos(), false));
                h.assertTrue(result == ItemInteractionResult.SUCCESS && held.isEmpty(), "Right-click must queue the held stack");
                tick(h, fire, 99);
                h.assertTrue(xp(online.player()) == before, "Loading logs must not give instant XP");
                tick(h, fire, 301);
                h.assertTrue(xp(online.player()) - before == entry.getValue().experience() * 3L,
                        "Four logs must give exactly 75% of normal XP: " + entry.getKey());
                h.assertTrue(dropped(h, fire).isEmpty(), "Burned logs must produce no item output");
                // The fourth burned log removed the queue, so 100 further ticks must leave XP
                // unchanged.
                tick(h, fire, 100);
                h.assertTrue(xp(online.player()) - before == entry.getValue().experience() * 3L,
                        "Empty queue must stop awarding XP");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void queueEnforcesLevelsCapacityOwnershipAndFuelType(GameTestHelper h) throws Exception {
        CampfireBlockEntity fire = campfire(h, false);
        // The owner starts at level 14, which the first assertion expects to be too low for oak
        // logs, and is then raised to 15; the other player is at 95, so only ownership can refuse
        // them.
        try (OnlinePlayer owner = online(h, 14); OnlinePlayer other = online(h, 95)) {
            ItemStack oak = logs("oak_logs", 65);
            h.assertTrue(CampfireFiremaking.addLogs(fire, owner.player(), oak) == 0 && oak.getCount() == 65,
                    "Locked logs must not be consumed");
            SkillProgress.replaceExperiences(owner.player(), Map.of("firemaking",
                    SkillsBookData.experienceForLevel(15)));
            // The assertion expects a one-stack queue: 64 of the 65 logs are taken and 1 stays in
            // hand.
            h.assertTrue(CampfireFiremaking.addLogs(fire, owner.player(), oak) == 64 && oak.getCount() == 1,
                    "Queue holds one stack");
            h.assertTrue(CampfireFiremaking.addLogs(fire, owner.player(), oak) == 0 && oak.getCount() == 1,
                    "Full queue preserves excess logs");
            ItemStack strangerLogs = logs("oak_logs", 1);
            h.assertTrue(CampfireFiremaking.addLogs(fire, other.player(), strangerLogs) == 0
                    && strangerLogs.getCount() == 1, "Another player cannot replace the XP owner");
            ItemStack differentLogs = logs("logs", 1);
            h.assertTrue(CampfireFiremaking.addLogs(fire, owner.player(), differentLogs) == 0
                    && differentLogs.getCount() == 1, "Different log types must not be merged");
            ItemStack coal = new ItemStack(Items.COAL);
            h.assertTrue(CampfireFiremaking.addLogs(fire, owner.player(), coal) == 0 && coal.getCount() == 1,
                    "Coal cannot train at a campfire");
            // Burning one log frees one place in the queue, so the single leftover oak log fits.
            tick(h, fire, 100);
            h.assertTrue(CampfireFiremaking.addLogs(fire, owner.player(), oak) == 1 && oak.isEmpty(),
                    "Queue can be topped up after burning");
            // With XP at 0 the owner's level fails the fuel check, so tick returns before counting
            // progress and nothing is paid.
            SkillProgress.replaceExperiences(owner.player(), Map.of("firemaking", 0L));
            tick(h, fire, 100);
            h.assertTrue(xp(owner.player()) == 0L, "Losing the required effective level pauses the queue");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void queueSurvivesReloadAndPausesWhenOfflineOrExtinguished(GameTestHelper h) throws Exception {
        // Uses a soul campfire and a level 1 player with the plain logs item, which the assertions
        // below expect to pay 30 XP per burned log.
        CampfireBlockEntity fire = campfire(h, true);
        try (OnlinePlayer online = online(h, 1)) {
            CampfireFiremaking.addLogs(fire, online.player(), logs("logs", 2));
            tick(h, fire, 99);
            // Saving and reloading the block entity checks that the queue, including its progress
            // of 99, survives serialization.
            CompoundTag saved = fire.saveWithoutMetadata(h.getLevel().registryAccess());
            fire.loadWithComponents(saved, h.getLevel().registryAccess());
            // Taking the UUID out of the player map makes the owner lookup return null, so tick
            // skips; one tick after putting it back completes the 100th progress step.
            online.players().remove(online.player().getUUID());
            tick(h, fire, 200);
            h.assertTrue(xp(online.player()) == 0L, "Offline operators must retain their unburned logs");
            online.players().put(online.player().getUUID(), online.player());
            tick(h, fire, 1);
            h.assertTrue(xp(online.player()) == 30L, "Saved progress resumes after logging in");
            // While unlit, tick returns before touching progress, and the queue must stay in place
            // rather than drop.
            h.getLevel().setBlockAndUpdate(fire.getBlockPos(), fire.getBlockState().setValue(CampfireBlock.LIT, false));
            tick(h, fire, 200);
            h.assertTrue(xp(online.player()) == 30L && dropped(h, fire).isEmpty(),
                    "Extinguishing pauses without dropping logs");
            h.getLevel().setBlockAndUpdate(fire.getBlockPos(), fire.getBlockState().setValue(CampfireBlock.LIT, true));
            tick(h, fire, 100);
            h.assertTrue(xp(online.player()) == 60L, "Relighting resumes the remaining log");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void breakingReturnsOnlyUnburnedLogs(GameTestHelper h) throws Exception {
        CampfireBlockEntity fire = campfire(h, false);
        try (OnlinePlayer online = online(h, 1)) {
            CampfireFiremaking.addLogs(fire, online.player(), logs("logs", 4));
            tick(h, fire, 100);
            // Replacing the block with air is expected to drop the queue: 4 logs minus the one
            // burned in 100 ticks leaves 3.
            h.getLevel().setBlockAndUpdate(fire.getBlockPos(), Blocks.AIR.defaultBlockState());
            h.assertTrue(dropped(h, fire).stream().mapToInt(entity -> entity.getItem().getCount()).sum() == 3,
                    "Removing the campfire returns precisely the three unburned logs");
            // The queue compound is already gone, so calling dropLogs again must add no items.
            CampfireFiremaking.dropLogs(fire);
            h.assertTrue(dropped(h, fire).stream().mapToInt(entity -> entity.getItem().getCount()).sum() == 3,
                    "Returned logs cannot duplicate");
            h.assertTrue(xp(online.player()) == 30L, "Returned logs award no XP");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void queuedLogsDoNotUseOrReplaceFoodSlots(GameTestHelper h) throws Exception {
        CampfireBlockEntity fire = campfire(h, false);
        try (OnlinePlayer online = online(h, 1)) {
            // Raw shrimps placed with a cook time of 100 should cook in the same 100 ticks that
            // burn the log, leaving cooked shrimps as the only drop.
            h.assertTrue(fire.placeFood(online.player(), logs("raw_shrimps", 1), 100), "Food still loads");
            CampfireFiremaking.addLogs(fire, online.player(), logs("logs", 1));
            tick(h, fire, 100);
            var drops = dropped(h, fire);
            h.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(logs("shrimps", 1).getItem()),
                    "Only cooked food drops");
            h.assertTrue(xp(online.player()) == 30L, "Concurrent food cooking must not affect log XP");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void furnaceAwardsFullXpOnlyWhenLogFuelIsConsumed(GameTestHelper h) throws Exception {
        // For each fuel, fuel alone in slot 1 must pay nothing; only after cobblestone in slot 0
        // lets the furnace start burning may XP appear, and only the log may pay, so the total is
        // its 40.
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        try (OnlinePlayer online = online(h, 1)) {
            for (ItemStack fuel : new ItemStack[]{new ItemStack(Items.COAL), new ItemStack(Items.CHARCOAL),
                    new ItemStack(Items.LAVA_BUCKET), logs("logs", 1)}) {
                // Placing air first makes the furnace a new block entity, so no burn state carries
                // over from the previous fuel.
                h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                h.getLevel().setBlockAndUpdate(pos, Blocks.FURNACE.defaultBlockState());
                AbstractFurnaceBlockEntity furnace =
                        (AbstractFurnaceBlockEntity) h.getLevel().getBlockEntity(pos);
                ProductionSkills.claim(furnace, online.player());
                furnace.setItem(1, fuel);
                AbstractFurnaceBlockEntity.serverTick(h.getLevel(), pos, furnace.getBlockState(), furnace);
                h.assertTrue(xp(online.player()) == 0L, "Idle fuel alone grants no XP");
                furnace.setItem(0, new ItemStack(Items.COBBLESTONE));
                AbstractFurnaceBlockEntity.serverTick(h.getLevel(), pos, furnace.getBlockState(), furnace);
            }
            h.assertTrue(xp(online.player()) == 40L, "Only the consumed log awards its full 40 XP");
        }
        h.succeed();
    }

    /**
     * The flag picks a soul campfire over a normal one; the relative position is converted to a
     * world position inside the test structure.
     */
    private static CampfireBlockEntity campfire(GameTestHelper h, boolean soul) {
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        h.getLevel().setBlockAndUpdate(pos, (soul ? Blocks.SOUL_CAMPFIRE : Blocks.CAMPFIRE).defaultBlockState());
        return (CampfireBlockEntity) h.getLevel().getBlockEntity(pos);
    }

    /**
     * Builds a stack of any item in the anotherscape namespace by path, so it also supplies the
     * shrimp items.
     */
    private static ItemStack logs(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("anotherscape:" + id)), count);
    }

    private static long xp(ServerPlayer player) {
        return SkillProgress.experience(player, "firemaking");
    }

    /**
     * Calls the campfire's server cook tick directly count times, so progress advances without
     * waiting for world ticks.
     */
    private static void tick(GameTestHelper h, CampfireBlockEntity fire, int count) {
        for (int i = 0; i < count; i++) {
            CampfireBlockEntity.cookTick(h.getLevel(), fire.getBlockPos(), fire.getBlockState(), fire);
        }
    }

    private static List<ItemEntity> dropped(GameTestHelper h, CampfireBlockEntity fire) {
        // Item entities within the campfire's block box grown by one block on every side.
        return h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(fire.getBlockPos()).inflate(1));
    }

    /**
     * Survival mode matters because tick skips creative and spectator owners; XP is set to exactly
     * the amount for the requested level.
     */
    private static OnlinePlayer online(GameTestHelper h, int firemaking) throws Exception {
        FakePlayer player = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "FiremakingTest"));
        player.setGameMode(GameType.SURVIVAL);
        SkillProgress.replaceExperiences(player, Map.of("firemaking",
                SkillsBookData.experienceForLevel(firemaking)));
        // Register the fake player in the server's player map so lookups by UUID find it
        Field field = PlayerList.class.getDeclaredField("playersByUUID");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<UUID, ServerPlayer> players =
                (Map<UUID, ServerPlayer>) field.get(h.getLevel().getServer().getPlayerList());
        players.put(player.getUUID(), player);
        return new OnlinePlayer(player, players);
    }

    /**
     * Closing removes the player from the same map, so it is no longer found as online after the
     * test.
     */
    private record OnlinePlayer(FakePlayer player, Map<UUID, ServerPlayer> players) implements AutoCloseable {
        @Override
        public void close() {
            players.remove(player.getUUID());
        }
    }
}
