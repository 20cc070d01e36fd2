/*
 * Game tests for banking Minecraft XP in bottles through the NeoForge right-click item event.
 * Sneak-use on a glass bottle moves XP into a filled bottle, and plain use on a filled bottle
 * gives the XP back. The tests check that points are conserved and that stack counts, level, total
 * experience and score come out right. Each test builds a fresh survival FakePlayer through the
 * player helpers and drives interactions through use, which posts the event and requires it to be
 * canceled. Later tests carry filled bottles through the private bank and into altar offerings,
 * where Prayer skill XP, live XP and returned glass are compared before and after.
 */
package com.alsavia.anotherscape.experience;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.block.PrayerAltarBlock;
import com.alsavia.anotherscape.economy.PrivateBankStorage;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names such as pvm_empty are used as written, without the class-name prefix.
 */
@GameTestHolder("anotherscape_experience_bottles")
@PrefixGameTestTemplate(false)
public final class ExperienceBottleStorageGameTests {
    /**
     * For each level, both directions are checked at four points inside that level: none, one,
     * half the next-level cost, and one below it.
     */
    @GameTest(template = "pvm_empty")
    public static void exactPointsRoundTripAcrossLevelBoundaries(GameTestHelper h) {
        // Each pair is a level and the total points needed to reach it. The pairs sit on both
        // sides of the level 16 and level 31 boundaries of the vanilla piecewise cost curve. For
        // example, 15 gives 15² + 6·15 = 315.
        int[][] levels = {{1, 7}, {15, 315}, {16, 352}, {17, 394},
                {30, 1395}, {31, 1507}, {32, 1628}, {100, 30970}};
        for (int[] test : levels) {
            FakePlayer player = player(h);
            player.setExperienceLevels(test[0]);
            // The cost is read at the exact level, before any progress is set. Every progress
            // value stays below it, so the bar never rolls over into the next level. At level 30
            // the cost is 112, so the values are 0, 1, 56 and 111.
            int nextLevelCost = player.getXpNeededForNextLevel();
            for (int progress : new int[] {0, 1, nextLevelCost / 2, nextLevelCost - 1}) {
                // The level is set again on every pass, so each progress value starts from the
                // integer level and not from whatever the previous round trip left.
                player.setExperienceLevels(test[0]);
                player.setExperiencePoints(progress);
                // Zeroing the counter means the total check below passes only if reclaim rebuilds
                // totalExperience from the restored level and progress.
                player.totalExperience = 0;
                // Score is captured so the final check can prove that a full store-and-reclaim
                // cycle does not raise it.
                int score = player.getScore();
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));

                // Storing takes the cost of the top level. Level 30 drops to 29 and the bottle
                // holds 107, the cost from 29 to 30. The partial progress stays on the bar, which
                // is why current plus stored must equal the starting total.
                use(h, player, InteractionHand.MAIN_HAND, true);
                int stored = ExperienceBottleStorage.storedExperience(player.getMainHandItem());
                h.assertTrue(stored > 0, "A full level stores XP");
                h.assertValueEqual(player.experienceLevel, test[0] - 1,
                        "Exactly one level is removed");
                h.assertValueEqual(ExperienceBottleStorage.currentExperience(player) + stored,
                        test[1] + progress, "Storing conserves every XP point");

                // Plain use with the filled bottle reclaims it and turns the held stack back into
                // glass.
                use(h, player, InteractionHand.MAIN_HAND, false);
                h.assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE),
                        "Reclaim returns the glass bottle");
                h.assertValueEqual(player.experienceLevel, test[0], "Original level is restored");
                // experienceProgress is a fraction of the next-level cost, so it is scaled and
                // rounded before being compared with the integer progress.
                h.assertValueEqual(Math.round(player.experienceProgress
                        * player.getXpNeededForNextLevel()), progress,
                        "Original partial-level points are restored");
                h.assertValueEqual(player.totalExperience, test[1] + progress,
                        "Total matches the live bar");
                h.assertValueEqual(player.getScore(), score, "Banking cannot farm score");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void levelZeroStoresRemainderAndEmptyBarDoesNothing(GameTestHelper h) {
        FakePlayer player = player(h);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));

        use(h, player, InteractionHand.MAIN_HAND, true);
        h.assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE), "Zero XP cannot fill a bottle");

        player.setExperiencePoints(6);
        use(h, player, InteractionHand.MAIN_HAND, true);
        h.assertValueEqual(ExperienceBottleStorage.storedExperience(player.getMainHandItem()), 6,
                "All remaining partial-level XP is bankable");
        h.assertValueEqual(ExperienceBottleStorage.currentExperience(player), 0, "Bar is empty");

        use(h, player, InteractionHand.MAIN_HAND, false);
        h.assertValueEqual(ExperienceBottleStorage.currentExperience(player), 6,
                "Remainder is returned exactly");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void stackedGlassAndOffhandUseConsumeOnlyOneBottle(GameTestHelper h) {
        FakePlayer player = player(h);
        player.setExperienceLevels(2);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.GLASS_BOTTLE, 3));

        use(h, player, InteractionHand.OFF_HAND, true);
        h.assertValueEqual(player.getOffhandItem().getCount(), 2, "One offhand glass bottle is filled");
        h.assertValueEqual(player.experienceLevel, 1, "One level is stored");

        // Filled bottles are found by a positive stored value, because the inventory may also hold
        // plain glass.
        ItemStack filled = player.getInventory().items.stream()
                .filter(stack -> ExperienceBottleStorage.storedExperience(stack) > 0)
                .findFirst().orElseThrow();
        h.assertValueEqual(filled.getCount(), 1, "One filled bottle is placed in the inventory");
        // Level 2 stores the cost from level 1 to 2, which is 7 + 2·1 = 9.
        h.assertValueEqual(ExperienceBottleStorage.storedExperience(filled), 9,
                "Level two contains nine XP");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void fullInventoryDoesNotLoseXpOrBottles(GameTestHelper h) {
        FakePlayer player = player(h);
        player.setExperienceLevels(30);
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE, 2));

        // With two glass bottles, the filled bottle has nowhere to go, so nothing is spent.
        use(h, player, InteractionHand.MAIN_HAND, true);
        h.assertValueEqual(player.getMainHandItem().getCount(), 2, "Blocked filling consumes no glass");
        h.assertValueEqual(player.experienceLevel, 30, "Blocked filling consumes no XP");

        // With one glass bottle, the filled bottle can replace it in the same hand.
        player.getMainHandItem().setCount(1);
        use(h, player, InteractionHand.MAIN_HAND, true);
        h.assertTrue(ExperienceBottleStorage.storedExperience(player.getMainHandItem()) > 0,
                "Last glass bottle can be replaced even with full inventory");

        int before = ExperienceBottleStorage.currentExperience(player);
        // Raising the count copies the stored value onto a second bottle. Reclaiming is then
        // blocked, because the returned glass has no free slot.
        player.getMainHandItem().setCount(2);
        use(h, player, InteractionHand.MAIN_HAND, false);
        h.assertValueEqual(player.getMainHandItem().getCount(), 2, "Blocked reclaim consumes no filled bottle");
        h.assertValueEqual(ExperienceBottleStorage.currentExperience(player), before,
                "Blocked reclaim grants no XP");

        player.getMainHandItem().setCount(1);
        // A single filled bottle becomes glass in place and gives back 107 points, which lifts
        // level 29 back to 30.
        use(h, player, InteractionHand.MAIN_HAND, false);
        h.assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE),
                "Last filled bottle returns glass in place");
        h.assertValueEqual(player.experienceLevel, 30, "Successful reclaim restores XP");
        // The hand is filled again, so a 107-point bottle can be used as the offhand stack below.
        use(h, player, InteractionHand.MAIN_HAND, true);

        // The filled bottle moves to the offhand. Filling from level 30 again produces another
        // 107-point bottle, which stacks onto it even though the inventory is full.
        player.setItemInHand(InteractionHand.OFF_HAND, player.getMainHandItem());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE, 2));
        player.setExperienceLevels(30);
        use(h, player, InteractionHand.MAIN_HAND, true);
        h.assertValueEqual(player.getMainHandItem().getCount(), 1,
                "Filling can use space in a matching offhand stack");
        h.assertValueEqual(player.getOffhandItem().getCount(), 2,
                "Identical point values stack together");
        h.assertValueEqual(player.experienceLevel, 29, "Merged bottle still spends one level");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void storedBottlesSurviveBankSaveDeathAndWithdrawal(GameTestHelper h) {
        FakePlayer player = player(h);
        player.setExperienceLevels(30);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        use(h, player, InteractionHand.MAIN_HAND, true);
        PrivateBankStorage.Bank bank = PrivateBankStorage.open(player);
        bank.setItem(0, player.getMainHandItem());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PrivateBankStorage.save(player, bank);

        // A new FakePlayer receives the bank copied from the first one, standing in for the player
        // after death.
        FakePlayer respawned = player(h);
        PrivateBankStorage.copy(player, respawned);
        PrivateBankStorage.Bank reopened = PrivateBankStorage.open(respawned);
        ItemStack bottle = reopened.removeItem(0, 1);
        h.assertValueEqual(ExperienceBottleStorage.storedExperience(bottle), 107,
                "Saved bottle retains the exact level-30 point value");
        respawned.setItemInHand(InteractionHand.MAIN_HAND, bottle);
        // Reclaiming at level 0 adds 107 points. That is level 7 with 16 points over, since levels
        // 0 to 7 cost 7 + 9 + … + 19 = 91, not level 30.
        use(h, respawned, InteractionHand.MAIN_HAND, false);
        h.assertValueEqual(ExperienceBottleStorage.currentExperience(respawned), 107,
                "Reclaim after death returns points, not an inflated flat level count");
        // The bank is opened again without a save. The check therefore passes only if removeItem
        // on the reopened bank is already reflected in storage.
        h.assertTrue(PrivateBankStorage.open(respawned).getItem(0).isEmpty(),
                "Withdrawal removes the banked bottle");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void heldSneakCannotSacrificeStoredLevels(GameTestHelper h) {
        FakePlayer player = player(h);
        player.setExperienceLevels(30);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        use(h, player, InteractionHand.MAIN_HAND, true);
        long prayer = SkillProgress.experience(player, "prayer");
        int minecraftXp = ExperienceBottleStorage.currentExperience(player);

        for (int repeat = 0; repeat < 3; repeat++) {
            use(h, player, InteractionHand.MAIN_HAND, true);
        }

        h.assertValueEqual(ExperienceBottleStorage.storedExperience(player.getMainHandItem()), 107,
                "Holding sneak after the last glass preserves saved XP");
        h.assertValueEqual(player.getMainHandItem().getCount(), 1, "Sneak-use preserves the filled bottle");
        h.assertValueEqual(SkillProgress.experience(player, "prayer"), prayer,
                "Sneak-use grants no Prayer XP");
        h.assertValueEqual(ExperienceBottleStorage.currentExperience(player), minecraftXp,
                "Sneak-use does not reclaim or spend Minecraft XP");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void gildedAltarConsumesStoredOffhandBottlesEvenInCreative(GameTestHelper h) {
        ServerLevel house = h.getLevel().getServer().getLevel(PlayerOwnedHouseSystem.HOUSE_LEVEL);
        for (net.minecraft.world.level.GameType mode : new net.minecraft.world.level.GameType[] {
                net.minecraft.world.level.GameType.SURVIVAL,
                net.minecraft.world.level.GameType.CREATIVE
        }) {
            FakePlayer player = player(house);
            player.setGameMode(mode);
            // Creative starts at level 1, so the bottle holds 7 points. Survival starts at level
            // 30, so it holds 107.
            player.setExperienceLevels(mode == net.minecraft.world.level.GameType.CREATIVE ? 1 : 30);
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.GLASS_BOTTLE));
            use(h, player, InteractionHand.OFF_HAND, true);
            int stored = ExperienceBottleStorage.storedExperience(player.getOffhandItem());
            h.assertTrue(stored > 0, "Offering starts with saved Minecraft XP");
            // A second identical bottle is added, and sneak is cleared so the altar receives an
            // ordinary click.
            player.getOffhandItem().setCount(2);
            player.setShiftKeyDown(false);
            int minecraftXp = ExperienceBottleStorage.currentExperience(player);
            int totalXp = player.totalExperience;
            long prayer = SkillProgress.experience(player, "prayer");
            // The expected Prayer gain is a fixed 53 in Survival, whatever the stored points are,
            // and 0 in Creative.
            long expectedPrayer = mode == net.minecraft.world.level.GameType.CREATIVE ? 0L : 53L;

            // The altar is placed at a fixed offset from this player's house plot origin.
            BlockPos altar = PlayerOwnedHouseSystem.plotOrigin(player).offset(48, 1, -52);
            house.setBlockAndUpdate(altar,
                    ((PrayerAltarBlock) com.alsavia.anotherscape.ModBlocks.PRAYER_ALTAR.get()).defaultBlockState());
            // The player's persistent house data is built with the gilded_altar flag set under
            // RepairedUtilities, without going through any repair flow.
            net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
            net.minecraft.nbt.CompoundTag repairs = new net.minecraft.nbt.CompoundTag();
            repairs.putBoolean("gilded_altar", true);
            root.put("RepairedUtilities", repairs);
            player.getPersistentData().put("AnotherscapePlayerOwnedHouse", root);
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                    player, InteractionHand.OFF_HAND, altar,
                    new BlockHitResult(
                            net.minecraft.world.phys.Vec3.atCenterOf(altar),
                            net.minecraft.core.Direction.UP, altar, false));
            // The handler is called directly rather than through the event bus, so only the house
            // system processes this click.
            PlayerOwnedHouseSystem.onRightClick(event);
            h.assertTrue(event.isCanceled(), "Gilded altar handles stored bottles in " + mode);
            h.assertValueEqual(player.getOffhandItem().getCount(), 1,
                    "Offering consumes exactly one stored bottle in " + mode);
            h.assertValueEqual(ExperienceBottleStorage.storedExperience(player.getOffhandItem()), stored,
                    "Remaining stacked bottle retains its saved XP in " + mode);
            h.assertValueEqual(SkillProgress.experience(player, "prayer") - prayer, expectedPrayer,
                    "Stored bottle respects fixed altar XP in Survival and earned-XP protection in Creative");
            h.assertValueEqual(ExperienceBottleStorage.currentExperience(player), minecraftXp,
                    "Offering neither reclaims saved XP nor spends the live XP bar in " + mode);
            h.assertValueEqual(player.totalExperience, totalXp,
                    "Offering leaves the Minecraft XP counter unchanged in " + mode);
            // After the offering, no glass bottle may appear anywhere in the main inventory.
            h.assertTrue(player.getInventory().items.stream()
                    .noneMatch(stack -> stack.is(Items.GLASS_BOTTLE)),
                    "Sacrificing a stored bottle does not return empty glass in " + mode);

            // The single remaining bottle is reclaimed. It must add exactly its stored points and
            // must not trigger the altar reward again.
            use(h, player, InteractionHand.OFF_HAND, false);
            h.assertTrue(player.getOffhandItem().is(Items.GLASS_BOTTLE),
                    "Remaining bottle can still be reclaimed in " + mode);
            h.assertValueEqual(ExperienceBottleStorage.currentExperience(player), minecraftXp + stored,
                    "Only the remaining bottle's saved XP can be reclaimed in " + mode);
            h.assertValueEqual(SkillProgress.experience(player, "prayer") - prayer, expectedPrayer,
                    "Reclaim does not repeat the altar reward in " + mode);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void wildernessAltarConsumesStoredBottleAndTownAltarPreservesIt(GameTestHelper h) {
        // Level 100 stores the cost from 99 to 100, which is 112 + 69·9 = 733 points. The
        // wilderness offering must still give only 53 Prayer XP.
        ServerLevel world = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        FakePlayer player = player(world);
        player.setExperienceLevels(100);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        use(h, player, InteractionHand.MAIN_HAND, true);
        // use leaves the sneak flag set, so it is cleared before the altar clicks.
        player.setShiftKeyDown(false);
        int stored = ExperienceBottleStorage.storedExperience(player.getMainHandItem());
        int minecraftXp = ExperienceBottleStorage.currentExperience(player);
        int totalXp = player.totalExperience;
        long prayer = SkillProgress.experience(player, "prayer");

        // Both altar positions are given in map coordinates and converted to world X and Z at a
        // fixed height of 65.
        BlockPos town = new BlockPos(OsrsMapData.minecraftX(3200), 65, OsrsMapData.minecraftZ(3200));
        BlockPos wilderness = new BlockPos(OsrsMapData.minecraftX(2950), 65, OsrsMapData.minecraftZ(3820));
        BlockState state = ((PrayerAltarBlock) com.alsavia.anotherscape.ModBlocks.PRAYER_ALTAR.get())
                .defaultBlockState();

        // useItemOn is called on the default altar state without placing a block, with the hit
        // result aimed at the town position.
        state.useItemOn(player.getMainHandItem(), world, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(town),
                        net.minecraft.core.Direction.UP, town, false));
        h.assertValueEqual(player.getMainHandItem().getCount(), 1,
                "Town altar preserves the stored bottle");
        h.assertValueEqual(ExperienceBottleStorage.storedExperience(player.getMainHandItem()), stored,
                "Town altar preserves the bottle's saved XP");
        h.assertValueEqual(SkillProgress.experience(player, "prayer"), prayer,
                "Town altar grants no offering XP");
        h.assertValueEqual(ExperienceBottleStorage.currentExperience(player), minecraftXp,
                "Town altar does not reclaim stored XP");

        state.useItemOn(player.getMainHandItem(), world, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(wilderness),
                        net.minecraft.core.Direction.UP, wilderness, false));
        h.assertTrue(player.getMainHandItem().isEmpty(),
                "Wilderness offering consumes the last stored bottle");
        h.assertValueEqual(SkillProgress.experience(player, "prayer") - prayer, 53L,
                "Wilderness offering grants fixed Prayer XP even for a high-level stored bottle");
        h.assertValueEqual(ExperienceBottleStorage.currentExperience(player), minecraftXp,
                "Wilderness offering neither returns stored XP nor spends the live XP bar");
        h.assertValueEqual(player.totalExperience, totalXp,
                "Wilderness offering preserves the Minecraft XP counter");
        h.assertTrue(player.getInventory().items.stream()
                .noneMatch(stack -> stack.is(Items.GLASS_BOTTLE)),
                "Wilderness offering does not return empty glass");
        // Once the bottle is used up, a direct offering with the empty hand must return false and
        // give no further XP.
        h.assertFalse(PrayerData.offerBonesAtAltar(player, wilderness, InteractionHand.MAIN_HAND),
                "Empty hands cannot repeat the stored bottle offering");
        h.assertValueEqual(SkillProgress.experience(player, "prayer") - prayer, 53L,
                "No repeated empty-hand XP");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void creativeTransfersStillConsumeTheStoredValueOnce(GameTestHelper h) {
        FakePlayer player = player(h);
        player.setGameMode(GameType.CREATIVE);
        player.setExperienceLevels(1);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));

        use(h, player, InteractionHand.MAIN_HAND, true);
        h.assertValueEqual(player.experienceLevel, 0, "Creative filling still spends existing XP");

        use(h, player, InteractionHand.MAIN_HAND, false);
        h.assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE), "Creative reclaim consumes stored bottle");
        h.assertValueEqual(player.experienceLevel, 1, "Creative reclaim returns exactly the spent XP");

        // The event is posted directly instead of through use, because use requires cancellation.
        // Plain use on glass must stay vanilla.
        PlayerInteractEvent.RightClickItem normal = new PlayerInteractEvent.RightClickItem(
                player, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(normal);
        h.assertFalse(normal.isCanceled(), "Normal empty-bottle use remains vanilla");
        h.succeed();
    }

    private static FakePlayer player(GameTestHelper h) {
        return player(h.getLevel());
    }

    /**
     * Each player gets a random UUID, so every call makes a separate player with its own data.
     * Each starts in Survival.
     */
    private static FakePlayer player(ServerLevel level) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "XPBanking"));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * The sneak flag stays set after this returns. Tests that need an ordinary click afterwards
     * clear it themselves.
     */
    private static void use(GameTestHelper h, FakePlayer player, InteractionHand hand, boolean sneak) {
        player.setShiftKeyDown(sneak);
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        NeoForge.EVENT_BUS.post(event);
        // Every call through here requires storage to claim the click, including clicks where
        // nothing changes.
        h.assertTrue(event.isCanceled(), "Storage handles the interaction without vanilla use");
    }
}
