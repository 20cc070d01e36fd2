/*
 * Game test that places three essence deposits in the OSRS map dimension and mines each one with a
 * survival fake player. It follows the deposits through two respawn cycles, then spends the mined
 * dense fragments at the blood and soul altars. createDeposit builds each fixture: a forced chunk,
 * a map-asset anchor holding one shared mesh instance, a target resource block and an east
 * neighbour. verifyMiningRequirements and harvest call OsrsResourceGatheringEvents.harvestEssence
 * and assert inventory, XP, block and respawn-queue state, and scheduled callbacks re-check every
 * deposit at 98, 102 and 204 ticks. All fixture state lives in Deposit records in one list, and
 * failures in the setup loop or in any scheduled check pass that list to cleanup before
 * rethrowing.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsMapAssetBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.RuneAltarBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.skill.RunecraftingProgression;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Mines essence deposits and uses the mined dense fragments at the blood and soul altars. */
@GameTestHolder("anotherscape_mining_payments")
@PrefixGameTestTemplate(false)
public final class RuneEssenceMiningGameTests {
    /**
     * The 260-tick timeout leaves room for the last scheduled check at 204 ticks, which itself
     * waits for the second regrowth.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 260)
    public static void essenceDepositsPayExperienceRegrowAndSupplyBothAltars(GameTestHelper h) {
        // The deposits are built in the OSRS dimension looked up from the server, not in the test
        // template's own level, so the null check guards that lookup.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "The OSRS dimension is available");
        OsrsMapData data = OsrsMapData.forServer(level.getServer());

        // Filled as fixtures are created, so cleanup only touches deposits that actually exist.
        List<Deposit> deposits = new ArrayList<>();
        try {
            // Only 34773 is treated as plain rune essence; the other two ids are dense. The
            // current list size becomes each deposit's index, which spaces the fixtures apart.
            for (int objectId : new int[] {34773, 8981, 10796}) {
                boolean dense = objectId != 34773;
                OsrsResourceKind kind =
                        dense ? OsrsResourceKind.DENSE_ESSENCE : OsrsResourceKind.RUNE_ESSENCE;
                // orElseThrow fails the test outright if the id and imported name are not
                // classified as any resource kind.
                h.assertTrue(
                        OsrsResourceKind.fromObject(objectId, data.object(objectId).name())
                                .orElseThrow()
                                == kind,
                        "The imported deposit is classified for mining: " + objectId);
                h.assertTrue(
                        data.object(objectId).hasRenderableAssetFor(10),
                        "The real deposit mesh exists: " + objectId);
                h.assertValueEqual(
                        kind.requiredLevel(),
                        dense ? 38 : 1,
                        "Essence has its intended Mining requirement");
                h.assertValueEqual(
                        kind.experience(),
                        dense ? 12 : 5,
                        "Essence has its intended Mining XP");
                h.assertValueEqual(
                        kind.respawnTicks(),
                        100L,
                        "Essence uses the five-second mining respawn");

                // Dense deposits are expected to drop dark essence fragments, and the plain
                // deposit drops rune essence.
                Deposit deposit =
                        createDeposit(
                                level,
                                deposits.size(),
                                objectId,
                                kind,
                                dense
                                        ? ModItems.DARK_ESSENCE_FRAGMENTS.get()
                                        : ModItems.RUNE_ESSENCE.get());
                deposits.add(deposit);
                verifyMiningRequirements(h, deposit);
                // All three first harvests happen in the same tick, so their 100-tick respawn
                // deadlines line up for the shared checks below.
                harvest(h, deposit, 1);
            }
        } catch (RuntimeException | Error failure) {
            cleanup(deposits);
            throw failure;
        }

        // 98 ticks is two short of the 100-tick respawn, so every harvested face must still be
        // depleted and its east neighbour untouched.
        h.runAfterDelay(98L, () -> checked(deposits, () -> {
            for (Deposit deposit : deposits) {
                h.assertFalse(
                        deposit.level.getBlockState(deposit.target).is(ModBlocks.OSRS_RESOURCE.get()),
                        "Essence does not regrow before its five-second deadline");
                h.assertValueEqual(
                        deposit.assets.instances(),
                        List.of(deposit.original),
                        "The shared essence pillar remains visible while one face recharges");
                assertNeighbourAvailable(h, deposit);
            }
        }));
        // 102 ticks is just past the first deadline, so each face must be mineable again; the
        // second harvest passes a cumulative count of 2 and schedules a new deadline around tick
        // 202.
        h.runAfterDelay(102L, () -> checked(deposits, () -> {
            for (Deposit deposit : deposits) {
                assertRestored(h, deposit);
                harvest(h, deposit, 2);
            }
        }));
        // 204 ticks is past the second deadline. Only the two dense deposits go on to the altars,
        // each holding six fragments from its two harvests.
        h.runAfterDelay(204L, () -> checked(deposits, () -> {
            for (Deposit deposit : deposits) {
                assertRestored(h, deposit);
                if (deposit.kind == OsrsResourceKind.DENSE_ESSENCE) {
                    useMinedFragmentsAtAltars(h, deposit);
                }
            }
            // Cleanup also runs on success, because the fixtures sit outside the test structure
            // and would otherwise persist.
            cleanup(deposits);
            h.succeed();
        }));
    }

    /**
     * Builds one deposit fixture and a fake player whose Mining level exactly matches the kind's
     * requirement.
     */
    private static Deposit createDeposit(
            ServerLevel level,
            int index,
            int objectId,
            OsrsResourceKind kind,
            Item drop) {
        // Deposits are 32 blocks apart on x, so each gets its own chunk: index 0 at x 131104 is
        // chunk 8194 and index 1 at 131136 is chunk 8196.
        BlockPos anchor = new BlockPos(131_104 + index * 32, level.getMinBuildHeight() + 1, 131_104);
        // Forcing the chunk keeps the fixture loaded across the scheduled checks; cleanup later
        // releases it.
        level.setChunkForced(anchor.getX() >> 4, anchor.getZ() >> 4, true);
        level.getChunkAt(anchor);
        // Materialize the map chunk before placing the fixture blocks into it.
        OsrsMapChunkMaterializer.ensureMaterializedChunk(level, new ChunkPos(anchor));
        level.setBlock(anchor, ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState(), 3);
        // The cast assumes the map-asset block creates this block entity type; a missing entity
        // aborts with an assertion.
        OsrsMapAssetBlockEntity assets = (OsrsMapAssetBlockEntity) level.getBlockEntity(anchor);
        if (assets == null) throw new AssertionError("The fixture cache anchor was not created");

        // The target sits 4 blocks east and south of the anchor at y 200, far above the anchor
        // near the bottom of the world.
        BlockPos target = new BlockPos(anchor.getX() + 4, 200, anchor.getZ() + 4);
        // The instance stores the target's offset from the anchor doubled: x and z become 8 and y
        // becomes (200 - minBuildHeight - 1) * 2.
        OsrsMapAssetBlockEntity.Instance original =
                new OsrsMapAssetBlockEntity.Instance(
                        objectId,
                        10,
                        0,
                        (target.getX() - anchor.getX()) * 2,
                        (target.getY() - anchor.getY()) * 2,
                        (target.getZ() - anchor.getZ()) * 2,
                        false,
                        0,
                        0,
                        0,
                        false,
                        -1,
                        0,
                        0);
        // Exactly one instance is stored, which is why later checks compare the whole list with
        // List.of(original) to catch removal or duplication.
        assets.setInstances(List.of(original));
        level.setBlock(
                target,
                ModBlocks.OSRS_RESOURCE.get().defaultBlockState().setValue(OsrsResourceBlock.KIND, kind),
                3);
        // A second active face next to the target shows that mining one face leaves its neighbour intact.
        level.setBlock(
                target.east(),
                ModBlocks.OSRS_RESOURCE.get().defaultBlockState().setValue(OsrsResourceBlock.KIND, kind),
                3);

        // A random UUID per deposit keeps the three fake players distinct.
        FakePlayer player =
                new FakePlayer(level, new GameProfile(UUID.randomUUID(), "EssenceMining"));
        player.setGameMode(GameType.SURVIVAL);
        // The player stands two blocks west of the target, on the side away from the east
        // neighbour.
        player.setPos(Vec3.atBottomCenterOf(target.west(2)));
        // The XP for the required level becomes startingXp, so later checks measure only what
        // mining adds.
        setMiningLevel(player, kind.requiredLevel());
        return new Deposit(
                level,
                anchor,
                target,
                assets,
                original,
                player,
                kind,
                drop,
                SkillsBookData.experienceForLevel(kind.requiredLevel()));
    }

    /**
     * Checks the face's shapes and that a wrong tool or too low a level is rejected without side
     * effects, leaving the player with an iron pickaxe at the required level.
     */
    private static void verifyMiningRequirements(GameTestHelper h, Deposit deposit) {
        BlockState state = deposit.level.getBlockState(deposit.target);
        // A full unit cube in block-local coordinates; both the selection and collision shapes
        // must match it exactly.
        AABB unitBlock = new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
        h.assertValueEqual(
                state.getShape(deposit.level, deposit.target).bounds(),
                unitBlock,
                "An active essence face has one precise local selection target");
        h.assertValueEqual(
                state.getCollisionShape(deposit.level, deposit.target).bounds(),
                unitBlock,
                "Each essence face has one local solid collision cell");
        // An axe is tried first so the tool check is exercised before any level check.
        deposit.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        h.assertFalse(
                OsrsResourceGatheringEvents.harvestEssence(deposit.player, deposit.target, deposit.kind),
                "Essence mining requires a pickaxe");
        // Both the block state and the anchor's mesh list must be unchanged, since a rejection
        // must not deplete anything.
        h.assertTrue(
                deposit.level.getBlockState(deposit.target).equals(state)
                        && deposit.assets.instances().contains(deposit.original),
                "A rejected tool leaves the deposit and its mesh intact");
        // The pickaxe stays in the main hand for every later harvest of this deposit.
        deposit.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));

        // Only a kind above level 1 has a lower level to test, so plain essence skips this block;
        // dense essence drops to 37, is rejected, then returns to 38.
        if (deposit.kind.requiredLevel() > 1) {
            setMiningLevel(deposit.player, deposit.kind.requiredLevel() - 1);
            long before = SkillProgress.experience(deposit.player, "mining");
            h.assertFalse(
                    OsrsResourceGatheringEvents.harvestEssence(deposit.player, deposit.target, deposit.kind),
                    "Dense essence stays locked below Mining 38");
            h.assertValueEqual(
                    SkillProgress.experience(deposit.player, "mining"),
                    before,
                    "A rejected level does not grant Mining XP");
            h.assertTrue(
                    deposit.level.getBlockState(deposit.target).equals(state)
                            && deposit.assets.instances().contains(deposit.original),
                    "A rejected level does not deplete the runestone");
            setMiningLevel(deposit.player, deposit.kind.requiredLevel());
        }
        // These totals apply to both kinds and confirm nothing was paid across all rejected
        // attempts.
        h.assertValueEqual(
                deposit.player.getInventory().countItem(deposit.drop),
                0,
                "Rejected harvesting grants no essence");
        h.assertValueEqual(
                SkillProgress.experience(deposit.player, "mining"),
                deposit.startingXp,
                "Rejected harvesting grants no Mining XP");
    }

    /**
     * Harvests once and checks the results; harvestCount counts every harvest so far including
     * this one, so the second dense call expects 6 fragments and startingXp + 24.
     */
    private static void harvest(GameTestHelper h, Deposit deposit, int harvestCount) {
        h.assertTrue(
                OsrsResourceGatheringEvents.harvestEssence(deposit.player, deposit.target, deposit.kind),
                "A completed extraction harvests the selected face");
        h.assertValueEqual(
                deposit.player.getInventory().countItem(deposit.drop),
                harvestCount * 3,
                "An unenchanted pickaxe yields exactly three essence per successful extraction");
        h.assertValueEqual(
                SkillProgress.experience(deposit.player, "mining"),
                deposit.startingXp + (long) harvestCount * deposit.kind.experience(),
                "Successful extraction grants the expected Mining XP once");
        // The face must switch from the active resource block to the depleted block, keeping a
        // full-cube collision while it recharges.
        h.assertFalse(
                deposit.level.getBlockState(deposit.target).is(ModBlocks.OSRS_RESOURCE.get()),
                "Harvested essence is no longer an active resource");
        h.assertTrue(
                deposit.level.getBlockState(deposit.target).is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()),
                "A harvested local face remains solid while it recharges");
        h.assertValueEqual(
                deposit.level
                        .getBlockState(deposit.target)
                        .getCollisionShape(deposit.level, deposit.target)
                        .bounds(),
                new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                "Depletion preserves the single-cell pillar collision");
        h.assertValueEqual(
                deposit.assets.instances(),
                List.of(deposit.original),
                "Mining a local face preserves the shared imported deposit mesh");
        assertNeighbourAvailable(h, deposit);

        // Serializes the server's respawn saved data to NBT and scans its Respawns list for this
        // target's entry.
        net.minecraft.nbt.ListTag queue =
                OsrsResourceRespawnSavedData.get(deposit.level.getServer())
                        .save(new CompoundTag(), deposit.level.registryAccess())
                        .getList("Respawns", Tag.TAG_COMPOUND);
        boolean scheduled = false;
        // The loop does not break, so when several entries match this position, the last one
        // decides the result.
        for (int index = 0; index < queue.size(); index++) {
            CompoundTag entry = queue.getCompound(index);
            if (entry.getLong("ResourcePos") == deposit.target.asLong()) {
                // The entry must name this kind, carry no mesh or depleted-mesh instance, and be
                // due exactly respawnTicks after the current game time, so this check must run in
                // the harvest's tick.
                scheduled =
                        entry.getString("Kind").equals(deposit.kind.name())
                                && !entry.getBoolean("HasInstance")
                                && !entry.getBoolean("HasDepletedInstance")
                                && entry.getLong("ReadyAt")
                                        == deposit.level.getGameTime() + deposit.kind.respawnTicks();
            }
        }
        h.assertTrue(
                scheduled,
                "The persistent queue records local regrowth without replacing the shared mesh");
        // A second call on the depleted face must fail and leave the item count and XP exactly as
        // the successful harvest set them.
        h.assertFalse(
                OsrsResourceGatheringEvents.harvestEssence(deposit.player, deposit.target, deposit.kind),
                "The completed-harvest API rejects a depleted face");
        h.assertValueEqual(
                deposit.player.getInventory().countItem(deposit.drop),
                harvestCount * 3,
                "A depleted node cannot pay a second essence");
        h.assertValueEqual(
                SkillProgress.experience(deposit.player, "mining"),
                deposit.startingXp + (long) harvestCount * deposit.kind.experience(),
                "A depleted node cannot pay additional Mining XP");
    }

    /**
     * Used after each regrowth deadline: the block must be the active kind again, with the shared
     * mesh list still exactly the single original instance.
     */
    private static void assertRestored(GameTestHelper h, Deposit deposit) {
        BlockState state = deposit.level.getBlockState(deposit.target);
        h.assertTrue(
                state.is(ModBlocks.OSRS_RESOURCE.get())
                        && state.getValue(OsrsResourceBlock.KIND) == deposit.kind,
                "The real server tick restores the correct mineable essence kind");
        h.assertValueEqual(
                deposit.assets.instances(),
                List.of(deposit.original),
                "Local regrowth never removes or duplicates the shared cache mesh");
        assertNeighbourAvailable(h, deposit);
    }

    /**
     * The east neighbour was never mined, so it must stay an active face of the same kind through
     * every phase.
     */
    private static void assertNeighbourAvailable(GameTestHelper h, Deposit deposit) {
        BlockState neighbour = deposit.level.getBlockState(deposit.target.east());
        h.assertTrue(
                neighbour.is(ModBlocks.OSRS_RESOURCE.get())
                        && neighbour.getValue(OsrsResourceBlock.KIND) == deposit.kind,
                "Mining one face leaves the neighboring essence face available");
    }

    /**
     * Takes the first inventory stack of dark essence fragments, which must hold all six, and
     * crafts one blood and one soul rune batch from it.
     */
    private static void useMinedFragmentsAtAltars(GameTestHelper h, Deposit deposit) {
        ItemStack fragments = ItemStack.EMPTY;
        for (int slot = 0; slot < deposit.player.getInventory().getContainerSize(); slot++) {
            if (deposit.player.getInventory().getItem(slot).is(ModItems.DARK_ESSENCE_FRAGMENTS.get())) {
                // removeItemNoUpdate takes the stack out of its slot before it goes into the main
                // hand, so the same stack object is tracked through both altars.
                fragments = deposit.player.getInventory().removeItemNoUpdate(slot);
                break;
            }
        }
        h.assertValueEqual(fragments.getCount(), 6, "Two completed extractions supplied six actual fragments");
        deposit.player.setItemInHand(InteractionHand.MAIN_HAND, fragments);
        // One position, 7 blocks east and south of the target, is reused for both altars; the
        // second setBlock replaces the first, and cleanup clears it.
        BlockPos altarPos = deposit.target.offset(7, 0, 7);
        for (String rune : List.of("blood", "soul")) {
            RuneAltarBlock block =
                    (RuneAltarBlock)
                            BuiltInRegistries.BLOCK.get(
                                    ResourceLocation.parse("anotherscape:mysterious_ruins_" + rune));
            // The map repeats the current Mining XP and sets Runecrafting XP to exactly the
            // altar's required level.
            SkillProgress.replaceExperiences(
                    deposit.player,
                    Map.of(
                            "mining",
                            (long) SkillProgress.experience(deposit.player, "mining"),
                            "runecrafting",
                            SkillsBookData.experienceForLevel(block.requiredLevel())));
            deposit.level.setBlock(altarPos, block.defaultBlockState(), 3);

            long before = SkillProgress.experience(deposit.player, "runecrafting");
            int essenceBefore = fragments.getCount();
            // The altar's default state handles the item use directly, with a hit on the top face
            // at the altar position.
            net.minecraft.world.ItemInteractionResult result =
                    block.defaultBlockState()
                            .useItemOn(
                                    fragments,
                                    deposit.level,
                                    deposit.player,
                                    InteractionHand.MAIN_HAND,
                                    new BlockHitResult(
                                            Vec3.atCenterOf(altarPos),
                                            Direction.UP,
                                            altarPos,
                                            false));
            h.assertTrue(
                    result == net.minecraft.world.ItemInteractionResult.CONSUME,
                    "Mined dense essence works at the " + rune + " altar");
            // The assertion reads the same stack that was passed in, so it expects the altar to
            // shrink that stack in place by one.
            h.assertValueEqual(
                    fragments.getCount(),
                    essenceBefore - 1,
                    "The altar consumes exactly one mined fragment");

            net.minecraft.world.item.Item output =
                    (net.minecraft.world.item.Item)
                            BuiltInRegistries.ITEM.get(
                                    ResourceLocation.parse("anotherscape:" + rune + "_rune"));
            h.assertValueEqual(
                    deposit.player.getInventory().countItem(output),
                    5,
                    "One fragment produces five " + rune + " runes");
            // Expected XP comes from the Runecrafting progression for the rune item at five runes
            // and is compared with the gain since before.
            long experience =
                    RunecraftingProgression.forItem("anotherscape:" + rune + "_rune")
                            .orElseThrow()
                            .experienceForRunes(5);
            h.assertValueEqual(
                    SkillProgress.experience(deposit.player, "runecrafting"),
                    before + experience,
                    "Mined fragments award five runes' worth of " + rune + " Runecrafting XP");
        }
        // Six fragments minus one per altar leaves four.
        h.assertValueEqual(
                fragments.getCount(),
                4,
                "Crafting both runes preserves the four unused mined fragments");
        deposit.level.setBlock(altarPos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Replaces the player's experience with a map holding only the Mining XP for the given level.
     */
    private static void setMiningLevel(FakePlayer player, int level) {
        SkillProgress.replaceExperiences(
                player,
                Map.of("mining", SkillsBookData.experienceForLevel(level)));
    }

    /**
     * Wraps a scheduled check so an assertion failure cleans up every fixture before it is
     * rethrown to the test framework.
     */
    private static void checked(List<Deposit> deposits, Runnable check) {
        try {
            check.run();
        } catch (RuntimeException | Error failure) {
            cleanup(deposits);
            throw failure;
        }
    }

    /**
     * Clears each deposit's target, neighbour, altar position and anchor, releases its forced
     * chunk and discards its fake player.
     */
    private static void cleanup(List<Deposit> deposits) {
        for (Deposit deposit : deposits) {
            deposit.level.setBlock(deposit.target, Blocks.AIR.defaultBlockState(), 3);
            deposit.level.setBlock(deposit.target.east(), Blocks.AIR.defaultBlockState(), 3);
            deposit.level.setBlock(deposit.target.offset(7, 0, 7), Blocks.AIR.defaultBlockState(), 3);
            deposit.level.setBlock(deposit.anchor, Blocks.AIR.defaultBlockState(), 3);
            deposit.level.setChunkForced(deposit.anchor.getX() >> 4, deposit.anchor.getZ() >> 4, false);
            deposit.player.discard();
        }
    }

    /**
     * Holds one fixture's positions, anchor block entity, original mesh instance, player, kind,
     * expected drop and the Mining XP recorded before any harvest.
     */
    private record Deposit(
            ServerLevel level,
            BlockPos anchor,
            BlockPos target,
            OsrsMapAssetBlockEntity assets,
            OsrsMapAssetBlockEntity.Instance original,
            FakePlayer player,
            OsrsResourceKind kind,
            Item drop,
            long startingXp) {}
}
