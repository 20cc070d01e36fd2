/*
 * Game tests for house furniture collision and prayer altars, each run on the empty "pvm_empty"
 * template. The first test places a furniture model in the house dimension and checks its
 * collision cells. It then checks that those cells survive the login handler and are all removed
 * when the model is picked up. The other two tests feed bones into altars through the same
 * handlers players use, and compare prayer experience before and after each click. The helpers at
 * the end build fake players and right-click events.
 */
package com.alsavia.anotherscape.poh;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.PohFurnitureItem;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class PohFurniturePrayerGameTests {
    /**
     * Checks that the collision cells worked out by PohFurnitureCollision are actually placed as
     * solid POH_OBJECT blocks. They must survive the login handler and be cleared together when
     * the model is picked up.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void furnitureCollisionMovesWithTheModel(GameTestHelper helper) {
        ServerLevel house = helper.getLevel().getServer().getLevel(PlayerOwnedHouseSystem.HOUSE_LEVEL);
        FakePlayer player = player(house);
        // Creative mode is set before placing, presumably so the placement is not blocked by
        // survival rules.
        player.setGameMode(GameType.CREATIVE);
        BlockPos origin = PlayerOwnedHouseSystem.plotOrigin(player);
        BlockPos position = origin.above();
        player.setPos(Vec3.atCenterOf(position.offset(8, 0, 8)));
        // Lays a 25×25 stone floor centred on the plot origin under the furniture.
        for (BlockPos floor : BlockPos.betweenClosed(origin.offset(-12, 0, -12), origin.offset(12, 0, 12))) {
            house.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        }

        // Catalog object 13299 is the furniture under test, and the stack holds one item.
        PohFurnitureCatalog.Entry entry = PohFurnitureCatalog.forObject(13299);
        ItemStack furniture = PohFurnitureItem.create(entry, 1);
        helper.assertTrue(PlayerOwnedHouseSystem.placeFurniture(player, furniture, origin, Direction.UP),
                "Dining table places successfully");
        // Shifting right then left by 4 rounds x and z down to a multiple of 16, so 37 becomes 32
        // and -5 becomes -16. The y value is one block above the level's minimum build height.
        BlockPos anchor = new BlockPos(position.getX() >> 4 << 4,
                house.getMinBuildHeight() + 1, position.getZ() >> 4 << 4);
        OsrsMapAssetBlockEntity assets = (OsrsMapAssetBlockEntity) house.getBlockEntity(anchor);
        // Recomputes the cells from the first stored instance, with position passed as the
        // controller cell.
        Map<BlockPos, Integer> cells = PohFurnitureCollision.cells(
                house, anchor, assets.instances().getFirst(), position);
        // Counts only cells that hold a POH_OBJECT with a non-empty collision shape. More than one
        // proves the collision extends past a single block.
        long solid = cells.keySet().stream()
                .filter(cell -> house.getBlockState(cell).is(ModBlocks.POH_OBJECT.get())
                        && !house.getBlockState(cell).getCollisionShape(house, cell).isEmpty())
                .count();
        helper.assertTrue(solid > 1, "Wide furniture collides beyond its origin: " + solid);

        // Runs the login handler for the same player. The count must match the count taken before
        // login.
        PlayerOwnedHouseSystem.onLogin(new PlayerEvent.PlayerLoggedInEvent(player));
        long restored = cells.keySet().stream()
                .filter(cell -> house.getBlockState(cell).is(ModBlocks.POH_OBJECT.get())
                        && !house.getBlockState(cell).getCollisionShape(house, cell).isEmpty())
                .count();
        helper.assertValueEqual(restored, solid, "Existing furnishings retain collision after login");

        // Picks any furniture cell other than the controller, so the pickup goes through an edge
        // block.
        BlockPos edge = cells.keySet().stream()
                .filter(cell -> !cell.equals(position)
                        && house.getBlockState(cell).is(ModBlocks.POH_OBJECT.get()))
                .findFirst().orElseThrow();
        // Sneaking makes the right click count as a pickup.
        player.setShiftKeyDown(true);
        PlayerOwnedHouseSystem.onRightClick(click(player, edge, InteractionHand.MAIN_HAND));
        helper.assertTrue(assets.instances().isEmpty(), "Clicking the edge picks up the whole model");
        for (BlockPos cell : cells.keySet()) {
            helper.assertFalse(house.getBlockState(cell).is(ModBlocks.POH_OBJECT.get()),
                    "Picking up furniture removes its collision");
        }
        helper.succeed();
    }

    /**
     * Gives the house owner a repaired gilded altar and offers one bone of each type. Each offer
     * is checked for XP, for consuming exactly one item, and for cancelling the event. Empty hands
     * and ashes must not award anything.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void gildedAltarConsumesBonesAndEmptyClicksGiveNoXp(GameTestHelper helper) {
        ServerLevel house = helper.getLevel().getServer().getLevel(PlayerOwnedHouseSystem.HOUSE_LEVEL);
        FakePlayer player = player(house);
        // The altar block is placed at a fixed offset from this player's plot.
        BlockPos altar = PlayerOwnedHouseSystem.plotOrigin(player).offset(48, 1, -52);
        house.setBlock(altar, ModBlocks.PRAYER_ALTAR.get().defaultBlockState(), 3);
        // Marks the gilded altar as repaired in the player's persistent house data, which is what
        // the altar handler reads.
        CompoundTag root = new CompoundTag();
        CompoundTag repairs = new CompoundTag();
        repairs.putBoolean("gilded_altar", true);
        root.put("RepairedUtilities", repairs);
        player.getPersistentData().put("AnotherscapePlayerOwnedHouse", root);

        Item[] bones = {
                Items.BONE, OsrsGeneratedContent.BIG_BONES.get(), OsrsGeneratedContent.DRAGON_BONES.get(),
                OsrsGeneratedContent.SUPERIOR_DRAGON_BONES.get(), OsrsGeneratedContent.DAGANNOTH_BONES.get()
        };
        // These are the expected prayer XP gains per offer, matched to the bones array by index.
        long[] expected = {18, 53, 252, 525, 438};
        for (int index = 0; index < bones.length; index++) {
            // Even indexes use the main hand and odd indexes the offhand, so both hands are
            // exercised.
            InteractionHand hand = index % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            player.setItemInHand(hand, new ItemStack(bones[index], 2));
            long before = SkillProgress.experience(player, "prayer");
            PlayerInteractEvent.RightClickBlock event = click(player, altar, hand);
            PlayerOwnedHouseSystem.onRightClick(event);
            helper.assertTrue(event.isCanceled(), "Altar handles the block interaction");
            helper.assertValueEqual(SkillProgress.experience(player, "prayer") - before,
                    expected[index], "3.5x burial XP for each bone type");
            helper.assertValueEqual(player.getItemInHand(hand).getCount(), 1, "Exactly one bone consumed");
        }

        // A click with an empty main hand must leave XP unchanged. Whether that event is cancelled
        // is not checked.
        long before = SkillProgress.experience(player, "prayer");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PlayerOwnedHouseSystem.onRightClick(click(player, altar, InteractionHand.MAIN_HAND));
        helper.assertValueEqual(SkillProgress.experience(player, "prayer"), before,
                "Empty clicks cannot farm XP");
        // Two ashes are used so that any consumption would show up as a count of 1.
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(OsrsGeneratedContent.DEMONIC_ASHES.get(), 2));
        helper.assertFalse(PrayerData.offerBonesAtAltar(player, altar, InteractionHand.MAIN_HAND),
                "Ashes are not bones");
        helper.assertValueEqual(player.getMainHandItem().getCount(), 2, "Ashes remain untouched");
        helper.succeed();
    }

    /**
     * Calls the Wilderness altar block directly from the offhand. Then it checks that the bonus
     * depends on both the map location and the dimension.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void wildernessAltarUsesTheClickedHandAndLocation(GameTestHelper helper) {
        ServerLevel world = helper.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        FakePlayer player = player(world);
        // OSRS tile 2950, 3820 is converted to block coordinates in the map dimension.
        BlockPos altar = new BlockPos(OsrsMapData.minecraftX(2950), 65, OsrsMapData.minecraftZ(3820));
        player.setItemInHand(InteractionHand.OFF_HAND,
                new ItemStack(OsrsGeneratedContent.DRAGON_BONES.get(), 2));
        // The block state is used without being placed, so only its useItemOn path is tested.
        BlockState state = ModBlocks.OSRS_UTILITY.get().defaultBlockState()
                .setValue(OsrsUtilityBlock.KIND, OsrsUtilityKind.PRAYER_ALTAR);
        long before = SkillProgress.experience(player, "prayer");
        state.useItemOn(player.getOffhandItem(), world, player, InteractionHand.OFF_HAND,
                new BlockHitResult(Vec3.atCenterOf(altar), Direction.UP, altar, false));
        // The expected 252 XP equals the dragon bones result at the gilded altar in the test
        // above.
        helper.assertValueEqual(SkillProgress.experience(player, "prayer") - before,
                252L, "Wilderness altar bonus");
        helper.assertValueEqual(player.getOffhandItem().getCount(), 1, "Offhand bone consumed");

        // Tile 3200, 3200 in the same dimension must be rejected.
        BlockPos safeAltar = new BlockPos(OsrsMapData.minecraftX(3200), 65,
                OsrsMapData.minecraftZ(3200));
        helper.assertFalse(PrayerData.offerBonesAtWildernessAltar(
                player, safeAltar, InteractionHand.OFF_HAND),
                "Ordinary town altars do not award the Wilderness bonus");
        // A fake player in the test's own level uses the same block position as the Wilderness
        // altar. The offer must still fail because the dimension differs.
        FakePlayer overworld = player(helper.getLevel());
        overworld.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE));
        helper.assertFalse(PrayerData.offerBonesAtWildernessAltar(
                overworld, altar, InteractionHand.MAIN_HAND),
                "Matching coordinates in another dimension are not Wilderness");
        helper.succeed();
    }

    /**
     * A fresh random UUID is used on each call, so every fake player is a separate profile that
     * shares only the name.
     */
    private static FakePlayer player(ServerLevel level) {
        return new FakePlayer(level, new GameProfile(UUID.randomUUID(), "FurniturePrayer"));
    }

    /**
     * Builds a right-click event aimed at the centre of pos, hitting its top face.
     */
    private static PlayerInteractEvent.RightClickBlock click(
            FakePlayer player,
            BlockPos pos,
            InteractionHand hand) {
        return new PlayerInteractEvent.RightClickBlock(player, hand, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

}
