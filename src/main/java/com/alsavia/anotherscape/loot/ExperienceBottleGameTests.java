/*
 * Exercises how experience bottles and the greater bottle move through mob drops, Prayer burial,
 * altar offerings and the bonecrusher. Drop tests start from an empty list, pass it in a
 * LivingDropsEvent to OsrsNpcDrops.onLivingDrops through roll, and count bottles with bottleCount,
 * comparing the results against displayDrops loot-book entries. Prayer tests use a survival
 * FakePlayer from player and read Prayer XP through SkillProgress before and after each action.
 * Every asserted XP amount is therefore a difference, not an absolute total.
 */
package com.alsavia.anotherscape.loot;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.GreaterExperienceBottleItem;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for PvM, rift, burial, altar and bonecrusher handling of experience bottles. */
@GameTestHolder("anotherscape_experience_bottles")
@PrefixGameTestTemplate(false)
public final class ExperienceBottleGameTests {
    /**
     * For three NPCs, the loot book must list exactly one guaranteed (one-in-one) bottle entry.
     * Across 64 seeded kills, each kill must drop a bottle total within that entry's min and max.
     * Giving the NPC a pet owner afterwards must bring its bottle total to zero.
     */
    @GameTest(template = "pvm_empty")
    public static void bottlesAreGuaranteedAndMatchLootBook(GameTestHelper h) {
        for (String path : new String[] { "cave_slime", "abyssal_demon", "vorkath" }) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", path);
            OsrsNpcEntity npc = (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(id).create(h.getLevel());
            List<OsrsNpcDrops.DisplayDrop> preview = OsrsNpcDrops.displayDrops(id).stream()
                    .filter(drop -> drop.stack().is(Items.EXPERIENCE_BOTTLE)).toList();
            h.assertValueEqual(preview.size(), 1, "Exactly one bottle entry for " + path);
            OsrsNpcDrops.DisplayDrop advertised = preview.getFirst();
            h.assertValueEqual(advertised.oneIn(), 1, "Bottles are guaranteed");
            // Each seed resets the NPC's own random, so the 64 rolls are reproducible and differ
            // only by seed.
            for (int seed = 0; seed < 64; seed++) {
                npc.getRandom().setSeed(seed);
                int count = bottleCount(roll(npc));
                h.assertTrue(count >= advertised.minCount() && count <= advertised.maxCount(),
                        "Live drop agrees with loot book for " + path);
            }
            npc.setPetOwnerUUID(UUID.randomUUID());
            h.assertValueEqual(bottleCount(roll(npc)), 0, "Pets cannot drop bottles");
        }
        h.succeed();
    }

    /**
     * cave_slime must advertise a single one-in-100 greater bottle with a fixed quantity of one.
     * The same seed and 2048 kills are then run for that NPC and for a vanilla zombie.
     */
    @GameTest(template = "pvm_empty")
    public static void greaterBottlesAreRareBonusDropsForBothMonsterFamilies(GameTestHelper h) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", "cave_slime");
        OsrsNpcEntity npc = (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(id).create(h.getLevel());
        GreaterExperienceBottleItem greaterItem = (GreaterExperienceBottleItem) ModItems.GREATER_EXPERIENCE_BOTTLE.get();
        List<OsrsNpcDrops.DisplayDrop> preview = OsrsNpcDrops.displayDrops(id).stream()
                .filter(drop -> drop.stack().is(greaterItem)).toList();
        h.assertValueEqual(preview.size(), 1, "One greater-bottle entry appears in the loot book");
        h.assertValueEqual(preview.getFirst().oneIn(), 100, "Advertised chance is one in 100");
        h.assertValueEqual(preview.getFirst().minCount(), 1, "A rare drop contains one bottle");
        h.assertValueEqual(preview.getFirst().maxCount(), 1, "Rare quantity does not scale with level");

        for (LivingEntity monster : new LivingEntity[] {
                npc, EntityType.ZOMBIE.create(h.getLevel())
        }) {
            // Both monsters use the same seed, so their rare-drop totals are reproducible from run
            // to run.
            monster.getRandom().setSeed(4201L);
            int rareCount = 0;
            for (int kill = 0; kill < 2048; kill++) {
                ArrayList<ItemEntity> drops = roll(monster);
                h.assertTrue(bottleCount(drops) > 0,
                        "Rare roll never replaces guaranteed ordinary bottles");
                rareCount += drops.stream()
                        .map(ItemEntity::getItem)
                        .filter(stack -> stack.is(greaterItem))
                        .mapToInt(ItemStack::getCount).sum();
            }
            // At one in 100 over 2048 kills, about 20 greater bottles are expected. The bounds of
            // 1 to 63 catch a rare roll that never fires, and one that fires far too often, such
            // as on every kill.
            h.assertTrue(rareCount > 0 && rareCount < 64,
                    "Greater bottles are available but rare: " + rareCount);
        }
        npc.setPetOwnerUUID(UUID.randomUUID());
        // For a pet the whole drop list must be empty, so neither bottle type nor any other drop
        // is added.
        h.assertTrue(roll(npc).isEmpty(), "Pets receive neither ordinary nor greater bottles");

        // The passive generated cow is checked through its loot-book entries only.
        OsrsNpcEntity cow = (OsrsNpcEntity) OsrsGeneratedContent.COW.get().create(h.getLevel());
        h.assertFalse(OsrsNpcDrops.displayDrops(BuiltInRegistries.ENTITY_TYPE.getKey(cow.getType()))
                .stream().anyMatch(drop -> drop.stack().is(greaterItem)),
                "Passive NPCs have no greater-bottle reward");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void quantitiesScaleAndStayWithinOneStack(GameTestHelper h) {
        // Each row is {level, expected minimum, expected maximum}. Level 24 still gives 1 to 2
        // while 25 gives 2 to 3, so a step falls between them. The maximum stays one above the
        // minimum until both cap at 64, one full stack, and Integer.MAX_VALUE must also hold that
        // cap. A negative level stays at the floor of 1 to 2.
        int[][] cases = {{-1, 1, 2}, {1, 1, 2}, {24, 1, 2}, {25, 2, 3},
                {100, 5, 6}, {1575, 64, 64}, {Integer.MAX_VALUE, 64, 64}};
        for (int[] test : cases) {
            NpcDropCountPolicy.CountRange range = NpcExperienceBottleDrops.countRange(test[0]);
            h.assertValueEqual(range.minimum(), test[1], "Minimum at level " + test[0]);
            h.assertValueEqual(range.maximum(), test[2], "Maximum at level " + test[0]);
        }
        // A vanilla zombie must get bottles in the lowest range, 1 to 2.
        Zombie zombie = EntityType.ZOMBIE.create(h.getLevel());
        int count = bottleCount(roll(zombie));
        h.assertTrue(count >= 1 && count <= 2, "Vanilla monsters get baseline bottles");

        // Cows from both vanilla and the generated content must receive no bottles.
        h.assertValueEqual(bottleCount(roll(EntityType.COW.create(h.getLevel()))), 0,
                "Vanilla animals do not get monster bottles");
        h.assertValueEqual(bottleCount(roll(OsrsGeneratedContent.COW.get().create(h.getLevel()))), 0,
                "Passive AnotherScape creatures do not get monster bottles");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void riftsAndSuppressedEncounterPartsDoNotDropBottles(GameTestHelper h) {
        // Either persistent-data marker empties the whole drop list: a rift UUID on a vanilla
        // zombie, or the suppress-drops flag on Vorkath.
        Zombie zombie = EntityType.ZOMBIE.create(h.getLevel());
        zombie.getPersistentData().putUUID("AnotherScapePublicRift", UUID.randomUUID());
        h.assertTrue(roll(zombie).isEmpty(), "Rift loot remains suppressed");

        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", "vorkath");
        OsrsNpcEntity npc = (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(id).create(h.getLevel());
        npc.getPersistentData().putBoolean("anotherscapeSuppressDrops", true);
        h.assertTrue(roll(npc).isEmpty(), "Encounter suppression also covers bottle drops");
        h.succeed();
    }

    /**
     * Covers three paths for a stack of three bottles. A plain right-click must be left uncanceled
     * by onBuryBone so vanilla throws one. A sneaking right-click buries one for 15 Prayer XP. A
     * creative-mode burial leaves the count unchanged.
     */
    @GameTest(template = "pvm_empty")
    public static void sneakingBuriesExactlyOneAndNormalUseStillThrows(GameTestHelper h) {
        FakePlayer player = player(h.getLevel());
        // Vanilla XP is given first so that totalExperience is nonzero, which lets a burial that
        // drained the XP bar show up in the check.
        player.giveExperiencePoints(70);
        int minecraftXp = player.totalExperience;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EXPERIENCE_BOTTLE, 3));
        long before = SkillProgress.experience(player, "prayer");

        PlayerInteractEvent.RightClickItem normal = new PlayerInteractEvent.RightClickItem(
                player, InteractionHand.MAIN_HAND);
        PrayerData.onBuryBone(normal);
        h.assertFalse(normal.isCanceled(), "Normal use reaches vanilla bottle behavior");
        // The vanilla use is called directly because the event only reports that it was not
        // canceled; nothing else in the test performs the throw.
        player.getMainHandItem().use(h.getLevel(), player, InteractionHand.MAIN_HAND);
        h.assertValueEqual(player.getMainHandItem().getCount(), 2, "Throw uses one bottle");
        h.assertValueEqual(SkillProgress.experience(player, "prayer"), before, "Throw grants no Prayer XP");

        player.setShiftKeyDown(true);
        PlayerInteractEvent.RightClickItem burial = new PlayerInteractEvent.RightClickItem(
                player, InteractionHand.MAIN_HAND);
        PrayerData.onBuryBone(burial);
        // Cancelling stops vanilla from also throwing a bottle after the burial has already
        // consumed one.
        h.assertTrue(burial.isCanceled(), "Burial prevents a second vanilla throw");
        h.assertValueEqual(player.getMainHandItem().getCount(), 1, "Burial consumes exactly one bottle");
        h.assertValueEqual(SkillProgress.experience(player, "prayer") - before, 15L, "Big-bones Prayer XP");
        // Prayer XP comes from the skill system, and the vanilla XP total must stay exactly as it
        // was.
        h.assertValueEqual(player.totalExperience, minecraftXp, "XP bar is not spent");

        player.setGameMode(GameType.CREATIVE);
        // Creative mode is switched on while the player is still sneaking, so this call takes the
        // burial path, and the count must stay at 1.
        PrayerData.onBuryBone(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        h.assertValueEqual(player.getMainHandItem().getCount(), 1, "Creative burial retains the bottle");
        h.succeed();
    }

    /**
     * Places an altar at offset (48, 1, -52) from the player's plot origin in the house level and
     * stores house data that marks gilded_altar as repaired. The altar is then right-clicked with
     * two bottles in the off hand.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void gildedAltarAcceptsOffhandBottles(GameTestHelper h) {
        ServerLevel house = h.getLevel().getServer().getLevel(PlayerOwnedHouseSystem.HOUSE_LEVEL);
        FakePlayer player = player(house);
        BlockPos altar = PlayerOwnedHouseSystem.plotOrigin(player).offset(48, 1, -52);
        house.setBlockAndUpdate(altar, ModBlocks.PRAYER_ALTAR.get().defaultBlockState());
        CompoundTag root = new CompoundTag();
        CompoundTag repairs = new CompoundTag();
        repairs.putBoolean("gilded_altar", true);
        root.put("RepairedUtilities", repairs);
        // The repair flag sits under RepairedUtilities in the player's
        // AnotherscapePlayerOwnedHouse compound; this is the data that sets the altar up as gilded
        // for the test.
        player.getPersistentData().put("AnotherscapePlayerOwnedHouse", root);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.EXPERIENCE_BOTTLE, 2));
        long before = SkillProgress.experience(player, "prayer");

        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.OFF_HAND, altar,
                new BlockHitResult(Vec3.atCenterOf(altar), Direction.UP, altar, false));
        // The event names the off hand, so the bottle must come from that hand. The gain of 53 XP,
        // against 15 for a plain burial, shows that the gilded bonus was applied.
        PlayerOwnedHouseSystem.onRightClick(event);
        h.assertTrue(event.isCanceled(), "House altar handles the bottle");
        h.assertValueEqual(player.getOffhandItem().getCount(), 1, "Clicked hand loses one bottle");
        h.assertValueEqual(SkillProgress.experience(player, "prayer") - before, 53L, "Gilded altar multiplier");
        h.succeed();
    }

    /**
     * Converts two map coordinates into OSRS-dimension positions, one in the wilderness and one in
     * a town. An offering at the town position must return false. Using the altar block state at
     * the wilderness position must consume the single bottle for 53 Prayer XP.
     */
    @GameTest(template = "pvm_empty")
    public static void wildernessBonusRequiresWildernessAndConsumesLastBottle(GameTestHelper h) {
        ServerLevel world = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        FakePlayer player = player(world);
        BlockPos wilderness = new BlockPos(OsrsMapData.minecraftX(2950), 65, OsrsMapData.minecraftZ(3820));
        BlockPos town = new BlockPos(OsrsMapData.minecraftX(3200), 65, OsrsMapData.minecraftZ(3200));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EXPERIENCE_BOTTLE));
        h.assertFalse(PrayerData.offerBonesAtWildernessAltar(player, town, InteractionHand.MAIN_HAND),
                "Town altar leaves the bottle intact");

        long before = SkillProgress.experience(player, "prayer");
        BlockState state = ModBlocks.PRAYER_ALTAR.get().defaultBlockState();
        // The hit result supplies the wilderness position; the altar block itself is not placed in
        // the world.
        state.useItemOn(player.getMainHandItem(), world, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(wilderness), Direction.UP, wilderness, false));
        h.assertTrue(player.getMainHandItem().isEmpty(), "Last bottle is consumed");
        h.assertValueEqual(SkillProgress.experience(player, "prayer") - before, 53L, "Wilderness multiplier");
        // With the hand now empty, a second offer must return false and the XP difference must
        // stay at 53.
        h.assertFalse(PrayerData.offerBonesAtAltar(player, wilderness, InteractionHand.MAIN_HAND),
                "Empty hands cannot repeat an offering");
        h.assertValueEqual(SkillProgress.experience(player, "prayer") - before, 53L, "No empty-hand XP");
        h.succeed();
    }

    /**
     * The player carries a bonecrusher while a zombie's drops hold five bottles and two bones. The
     * drops event uses a player-attack source and recentlyHit set to true.
     */
    @GameTest(template = "pvm_empty")
    public static void bonecrusherLeavesBankableBottlesIntact(GameTestHelper h) {
        FakePlayer player = player(h.getLevel());
        player.getInventory().add(new ItemStack(ModItems.BONECRUSHER.get()));
        Zombie victim = EntityType.ZOMBIE.create(h.getLevel());
        ArrayList<ItemEntity> drops = new ArrayList<>();
        drops.add(new ItemEntity(h.getLevel(), 0, 0, 0, new ItemStack(Items.EXPERIENCE_BOTTLE, 5)));
        drops.add(new ItemEntity(h.getLevel(), 0, 0, 0, new ItemStack(Items.BONE, 2)));
        long before = SkillProgress.experience(player, "prayer");

        PrayerData.onAutomaticOffering(new LivingDropsEvent(
                victim, victim.damageSources().playerAttack(player), drops, true));
        // The five-bottle stack survives whole while the bone entity is removed, leaving one
        // entity, and only the bones give the 4 Prayer XP.
        h.assertValueEqual(bottleCount(drops), 5, "Bonecrusher preserves all bottles");
        h.assertValueEqual(drops.size(), 1, "Actual bones still get crushed");
        h.assertValueEqual(SkillProgress.experience(player, "prayer") - before, 4L,
                "Only bones award automatic XP");
        h.succeed();
    }

    /**
     * Survival mode is set because the burial test shows that creative players keep the bottles
     * they bury.
     */
    private static FakePlayer player(ServerLevel level) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "BottlePrayer"));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Starts from an empty drop list, a generic damage source and recentlyHit set to false, so
     * everything in the returned list was added by onLivingDrops.
     */
    private static ArrayList<ItemEntity> roll(LivingEntity entity) {
        ArrayList<ItemEntity> drops = new ArrayList<>();
        OsrsNpcDrops.onLivingDrops(new LivingDropsEvent(entity, entity.damageSources().generic(), drops, false));
        return drops;
    }

    /**
     * Sums stack counts rather than entities, so one stack of five counts as 5. Only stacks of
     * Items.EXPERIENCE_BOTTLE are counted.
     */
    private static int bottleCount(ArrayList<ItemEntity> drops) {
        return drops.stream()
                .map(ItemEntity::getItem)
                .filter(stack -> stack.is(Items.EXPERIENCE_BOTTLE))
                .mapToInt(ItemStack::getCount).sum();
    }
}
