/*
 * Game tests for the portable cave lighting and the items around it. Holding a light source makes
 * ProspectorHelmetLamp.tick place light blocks at the player's head, and
 * PortableLightSources.lightLevel supplies each item's strength. The tests check that those blocks
 * are cleared when the item is put away, the player moves or the player disconnects. Other tests
 * cover candle lighting and placement, the lit torch as a held-only item, and its general-store
 * price. Sequence tests idle for a few ticks so the lighting engine can settle, and wrap each step
 * in discardOnFailure so failed assertions do not leave fake players behind.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.ProspectorHelmetLightBlock;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.economy.OsrsShopTrading;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.DescribedTrinketItem;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the "pvm_empty" template names below are looked up as written rather
 * than under the class name.
 */
@GameTestHolder("anotherscape_cave_lighting")
@PrefixGameTestTemplate(false)
public final class CaveLightingGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 160)
    public static void enclosedRoomAndMovingOffhandLights(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Builds a hollow 9x9x8 box: cave backing on every face at x or z of 0 and 8 and y of 1
        // and 8, with a 7x6x7 air interior, so no skylight and no outside block light can reach
        // in.
        for (int x = 0; x <= 8; x++) for (int y = 1; y <= 8; y++) for (int z = 0; z <= 8; z++)
            h.setBlock(new BlockPos(x, y, z), x == 0 || x == 8 || y == 1 || y == 8 || z == 0 || z == 8
                    ? ModBlocks.OSRS_CAVE_BACKING.get().defaultBlockState() : Blocks.AIR.defaultBlockState());
        // Feet stand one block above the floor at y 1; the lamp's block is expected at head
        // height, one block higher.
        BlockPos feet = h.absolutePos(new BlockPos(4, 2, 4));
        BlockPos light = feet.above();
        // Two players share one head position, so a single light block has to reflect whatever
        // sources both of them hold.
        FakePlayer first = player(h, feet, "TorchTest");
        FakePlayer second = player(h, feet, "CandleTest");

        // The first 20 idle ticks let lighting settle after the box is built, before darkness is
        // asserted.
        h.startSequence().thenIdle(20).thenExecute(discardOnFailure(() -> {
            h.assertValueEqual(level.getBrightness(LightLayer.SKY, light), 0, "Backing excludes skylight");
            h.assertValueEqual(level.getBrightness(LightLayer.BLOCK, light), 0, "Room starts dark");
            first.setItemInHand(InteractionHand.OFF_HAND,
                    new ItemStack(OsrsGeneratedContent.LIT_TORCH.get()));
            // Runs the lamp update directly so the light block exists before the next assertion.
            ProspectorHelmetLamp.tick(first);
            h.assertTrue(level.getBlockState(light).is(ModBlocks.PROSPECTOR_HELMET_LIGHT.get()),
                    "Offhand torch places a light");
        }, first, second)).thenIdle(10).thenExecute(discardOnFailure(() -> {
            // Ten ticks later the light has spread, and one block away it must stay at 12 or
            // above.
            h.assertTrue(level.getBrightness(LightLayer.BLOCK, light.east()) >= 12,
                    "Offhand light illuminates nearby blocks");
            // The torch holder empties the offhand while the other player takes a lit candle, so
            // only the candle is left as a source.
            second.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LIT_CANDLE.get()));
            first.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            // Only the candle holder is ticked, yet LEVEL must drop to the candle's 12. So the
            // update does not keep a brighter value that was placed earlier.
            ProspectorHelmetLamp.tick(second);
            h.assertValueEqual(level.getBlockState(light).getValue(ProspectorHelmetLightBlock.LEVEL), 12,
                    "Remaining candle lowers shared brightness");
            // Moves the candle holder two blocks east, still centred on the block, so the old head
            // position should be vacated.
            second.moveTo(feet.getX() + 2.5d, feet.getY(), feet.getZ() + 0.5d);
            ProspectorHelmetLamp.tick(second);
        }, first, second)).thenIdle(8).thenExecute(discardOnFailure(() -> {
            h.assertTrue(level.getBlockState(light).isAir(), "Moving removes the old light");
            // Discarding both players stands in for a disconnect; the next step is not wrapped
            // because the players are already gone.
            first.discard();
            second.discard();
        }, first, second)).thenIdle(10).thenExecute(() -> {
            // Two blocks east is where the moved candle holder's light would sit, so discarding
            // must also remove that block.
            h.assertTrue(level.getBlockState(light.east(2)).isAir(), "Disconnected players leave no lights");
            h.assertValueEqual(level.getBrightness(LightLayer.BLOCK, light), 0, "Room returns to darkness");
        }).thenSucceed();
    }

    @GameTest(template = "pvm_empty")
    public static void sourceStrengthWaterAndProtectedBlocks(GameTestHelper h) {
        // Expected strengths: torch and lantern 15, soul torch 10, redstone torch 7. Both candle
        // items count as 0 until they are lit.
        h.assertValueEqual(PortableLightSources.lightLevel(new ItemStack(Items.TORCH)), 15,
                "Held torch uses maximum brightness");
        h.assertValueEqual(PortableLightSources.lightLevel(new ItemStack(OsrsGeneratedContent.LIT_TORCH.get())), 15,
                "OSRS lit torch uses maximum brightness");
        h.assertValueEqual(PortableLightSources.lightLevel(new ItemStack(Items.SOUL_TORCH)), 10,
                "Soul torch strength");
        h.assertValueEqual(PortableLightSources.lightLevel(new ItemStack(Items.LANTERN)), 15,
                "Lantern strength");
        h.assertValueEqual(PortableLightSources.lightLevel(new ItemStack(Items.REDSTONE_TORCH)), 7,
                "Redstone torch strength");
        h.assertValueEqual(PortableLightSources.lightLevel(new ItemStack(Items.CANDLE)), 0,
                "Loose vanilla candles are unlit");
        h.assertValueEqual(PortableLightSources.lightLevel(new ItemStack(ModItems.CANDLE.get())), 0,
                "OSRS candle starts unlit");

        ServerLevel level = h.getLevel();
        BlockPos feet = h.absolutePos(new BlockPos(3, 2, 3));
        BlockPos head = feet.above();
        FakePlayer player = player(h, feet, "WaterLampTest");
        try {
            // Inventory.add fills the first free slot, and selecting slot 1 keeps the lantern out
            // of the main hand. Only the hands may count as sources.
            player.getInventory().add(new ItemStack(Items.LANTERN));
            player.getInventory().selected = 1;
            h.assertValueEqual(PortableLightSources.lightLevel(player), 0, "Inventory alone emits no light");
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.LANTERN));
            // Source water at head height must end up as a waterlogged light block rather than
            // being replaced by dry light.
            level.setBlockAndUpdate(head, Blocks.WATER.defaultBlockState());
            ProspectorHelmetLamp.tick(player);
            h.assertTrue(level.getBlockState(head).getValue(
                    ProspectorHelmetLightBlock.WATERLOGGED), "Carried light retains source water");
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            // Calls the light block's scheduled tick directly to run its cleanup now, instead of
            // waiting for the level to do it.
            level.getBlockState(head).tick(level, head, level.random);
            h.assertTrue(level.getBlockState(head).is(Blocks.WATER)
                    && level.getFluidState(head).isSource(), "Cleanup restores source water");

            // Solid blocks fill both the head and the feet positions, and the lamp must leave both
            // of them untouched.
            level.setBlockAndUpdate(head, Blocks.DIAMOND_BLOCK.defaultBlockState());
            level.setBlockAndUpdate(feet, Blocks.GOLD_BLOCK.defaultBlockState());
            player.setItemInHand(InteractionHand.OFF_HAND,
                    new ItemStack(OsrsGeneratedContent.LIT_TORCH.get()));
            ProspectorHelmetLamp.tick(player);
            h.assertTrue(level.getBlockState(head).is(Blocks.DIAMOND_BLOCK)
                    && level.getBlockState(feet).is(Blocks.GOLD_BLOCK), "Never overwrite solid blocks");
            // Survival mode comes from the player helper; switching to spectator must silence even
            // a lit torch in hand.
            player.setGameMode(GameType.SPECTATOR);
            h.assertValueEqual(PortableLightSources.lightLevel(player), 0,
                    "Spectators emit no light");
        } finally {
            // This test does not use a sequence, so the finally block alone guarantees the fake
            // player is removed.
            player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 180)
    public static void expandedTorchReachWallsAndCleanup(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Builds a 31x7x9 room split by a solid wall at x 22, giving a west chamber from x 1 to 21
        // and a sealed east chamber from 23 to 29.
        for (int x = 0; x <= 30; x++) for (int y = 1; y <= 7; y++) for (int z = 0; z <= 8; z++) {
            boolean wall = x == 0 || x == 22 || x == 30 || y == 1 || y == 7 || z == 0 || z == 8;
            h.setBlock(new BlockPos(x, y, z), wall ? ModBlocks.OSRS_CAVE_BACKING.get().defaultBlockState()
                    : Blocks.AIR.defaultBlockState());
        }

        // The player stands at x 20, two blocks west of the dividing wall, so light spreading east
        // is cut short.
        BlockPos feet = h.absolutePos(new BlockPos(20, 2, 4));
        BlockPos light = feet.above();
        FakePlayer player = player(h, feet, "WideTorchTest");
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(OsrsGeneratedContent.LIT_TORCH.get()));
        ProspectorHelmetLamp.tick(player);

        h.startSequence().thenIdle(12).thenExecute(discardOnFailure(() -> {
            h.assertValueEqual(level.getBrightness(LightLayer.BLOCK, light), 15,
                    "Torch has maximum brightness");
            // Light from one source drops one level per block, so a level-15 block reaches only 14
            // blocks. Light 16 blocks west, at x 4, therefore needs extra light blocks placed
            // further out.
            h.assertTrue(level.getBrightness(LightLayer.BLOCK, light.west(16)) > 0,
                    "Torch reaches beyond the old 13-block range");
            h.assertTrue(level.getBrightness(LightLayer.BLOCK, light.west(2)) >= 14,
                    "Expanded torch brightens nearby surfaces");
            // Three blocks east is x 23, just past the wall, and must stay completely dark.
            h.assertValueEqual(level.getBrightness(LightLayer.BLOCK, light.east(3)), 0,
                    "Torch spread cannot jump through a solid wall");

            // Moves ten blocks west to x 10 and swaps the main-hand torch for an offhand one,
            // which tests both the move and the hand change.
            player.moveTo(feet.getX() - 10 + 0.5d, feet.getY(), feet.getZ() + 0.5d);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setItemInHand(InteractionHand.OFF_HAND,
                    new ItemStack(OsrsGeneratedContent.LIT_TORCH.get()));
            ProspectorHelmetLamp.tick(player);
        }, player)).thenIdle(8).thenExecute(discardOnFailure(() -> {
            h.assertTrue(level.getBlockState(light).isAir(), "Moving removes the old central light");
            // West 3 and east 1 are the extra blocks from the first position; every one of them
            // must go after the move.
            h.assertTrue(level.getBlockState(light.west(3)).isAir(),
                    "Moving removes the old peripheral light");
            h.assertTrue(level.getBlockState(light.east()).isAir(),
                    "Moving removes shortened light near wall");
            // West 12 from the old light is x 8, two blocks from the new head position, so it
            // should read 14 or more.
            h.assertTrue(level.getBrightness(LightLayer.BLOCK, light.west(12)) >= 14,
                    "Offhand torch retains the wider bright area after movement");
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }, player)).thenIdle(12).thenExecute(discardOnFailure(() -> {
            // Scans every interior column of both chambers at head height, y 3, for leftover light
            // blocks.
            for (int x = 1; x < 30; x++) for (int z = 1; z < 8; z++)
                h.assertTrue(!level.getBlockState(h.absolutePos(new BlockPos(x, 3, z)))
                        .is(ModBlocks.PROSPECTOR_HELMET_LIGHT.get()),
                        "Putting away torch removes all sources");
            h.assertValueEqual(level.getBrightness(LightLayer.BLOCK, light.west(16)), 0,
                    "Expanded area returns to darkness");
            player.discard();
        }, player)).thenSucceed();
    }

    @GameTest(template = "pvm_empty")
    public static void candlesIgniteExtinguishAndPlace(GameTestHelper h) {
        FakePlayer player = player(h, h.absolutePos(new BlockPos(3, 2, 3)), "CandleUseTest");
        try {
            // An unlit candle with no igniter in the inventory must stay unchanged when used.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CANDLE.get()));
            ModItems.CANDLE.get().use(h.getLevel(), player, InteractionHand.MAIN_HAND);
            h.assertTrue(player.getMainHandItem().is(ModItems.CANDLE.get()),
                    "Lighting requires an igniter");

            // The item registry returns air for an unknown id, so the next assertion checks that
            // the tinderbox is really registered.
            Item tinderbox = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("anotherscape", "tinderbox"));
            h.assertTrue(tinderbox != Items.AIR, "OSRS tinderbox exists");
            // The tinderbox goes into the inventory rather than a hand, so carrying it is enough
            // to light the candle.
            player.getInventory().add(new ItemStack(tinderbox));
            ModItems.CANDLE.get().use(h.getLevel(), player, InteractionHand.MAIN_HAND);
            h.assertTrue(player.getMainHandItem().is(ModItems.LIT_CANDLE.get()),
                    "Tinderbox lights candle");
            ModItems.LIT_CANDLE.get().use(h.getLevel(), player, InteractionHand.MAIN_HAND);
            h.assertTrue(player.getMainHandItem().is(ModItems.CANDLE.get()),
                    "Use extinguishes candle");

            // Relights the candle with the same tinderbox, which must still be there after the
            // first lighting.
            ModItems.CANDLE.get().use(h.getLevel(), player, InteractionHand.MAIN_HAND);
            BlockPos floor = h.absolutePos(new BlockPos(5, 1, 5));
            h.getLevel().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            // Aims at the centre of the stone's top face, so placement targets the block above the
            // floor.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0d, .5d, 0d),
                    Direction.UP, floor, false);
            player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            BlockState state = h.getLevel().getBlockState(floor.above());
            h.assertTrue(state.is(ModBlocks.OSRS_CANDLE.get())
                    && state.getValue(CandleBlock.LIT), "Lit candle places lit");
            // A placed lit candle must emit 12, the same strength as a held lit candle in the
            // first test.
            h.assertValueEqual(state.getLightEmission(), 12, "Placed candle emits real light");
        } finally {
            player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void litTorchCannotBePlacedOrExtinguished(GameTestHelper h) {
        Item torch = OsrsGeneratedContent.LIT_TORCH.get();
        h.assertTrue(!(torch instanceof BlockItem), "Lit torch is a held item");
        // The old unlit-torch id has to resolve to the lit torch as an alias, without being a
        // registered key of its own.
        ResourceLocation legacyId = ResourceLocation.fromNamespaceAndPath(
                "anotherscape", "unlit_torch");
        h.assertTrue(BuiltInRegistries.ITEM.get(legacyId) == torch,
                "Saved unlit torches migrate to lit torches");
        h.assertTrue(!BuiltInRegistries.ITEM.keySet().contains(legacyId),
                "No separate unlit item is registered");

        FakePlayer player = player(h, h.absolutePos(new BlockPos(3, 2, 3)), "HeldTorchTest");
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(torch));
            BlockPos floor = h.absolutePos(new BlockPos(5, 1, 5));
            h.getLevel().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            // Clears the space above the floor so that any placed block would show up.
            h.getLevel().setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0d, .5d, 0d),
                    Direction.UP, floor, false);
            player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            h.assertTrue(h.getLevel().getBlockState(floor.above()).isAir(),
                    "Using torch on a block places nothing");

            // Using the torch in the air must leave one lit torch in the hand and light level 15.
            torch.use(h.getLevel(), player, InteractionHand.MAIN_HAND);
            h.assertTrue(player.getMainHandItem().is(torch) && player.getMainHandItem().getCount() == 1,
                    "Using torch neither consumes nor extinguishes it");
            h.assertValueEqual(PortableLightSources.lightLevel(player), 15,
                    "Torch stays lit after use");
        } finally {
            player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void generalStoreSellsOneLitTorchFor500Coins(GameTestHelper h) {
        DescribedTrinketItem torch = (DescribedTrinketItem) OsrsGeneratedContent.LIT_TORCH.get();
        // A plain fake player cannot be used here, because the test needs the shop menu to be set
        // as containerMenu.
        ShopTestPlayer player = new ShopTestPlayer(h.getLevel());
        try {
            OsrsShopTrading.Shop shop = OsrsShopTrading.shopFor(ResourceLocation.fromNamespaceAndPath(
                            "anotherscape", "varrock_general_store_shopkeeper"), "", "Shop keeper");
            h.assertTrue(shop == OsrsShopTrading.Shop.VARROCK_GENERAL_STORE,
                    "General-store keeper resolves its shop");
            OsrsShopTrading.open(player, shop);

            int torchSlot = -1;
            // Every menu slot, player inventory included, must be free of vanilla torches;
            // torchSlot ends as the last slot that holds a lit torch.
            for (int i = 0; i < player.containerMenu.slots.size(); i++) {
                ItemStack stack = player.containerMenu.getSlot(i).getItem();
                h.assertTrue(!stack.is(Items.TORCH),
                        "General store no longer sells placeable vanilla torches");
                if (stack.is(torch)) torchSlot = i;
            }
            h.assertTrue(torchSlot >= 0, "General store stocks lit torches");

            // 499 coins is one short of the 500 price, so the pickup click must fail and leave the
            // coins as they were.
            CoinPouchData.addCarried(player, 499L);
            // A PICKUP click on a shop slot is the purchase action.
            player.containerMenu.clicked(torchSlot, 0, ClickType.PICKUP, player);
            h.assertValueEqual(player.getInventory().countItem(torch), 0,
                    "499 coins cannot buy a torch");
            h.assertValueEqual(CoinPouchData.carried(player), 499L,
                    "Failed purchase keeps coins");

            // 499 plus 501 makes 1000 coins. That leaves 500 after the first purchase and 0 after
            // the second, so the second costs the same even with less stock.
            CoinPouchData.addCarried(player, 501L);
            for (int purchased = 1; purchased <= 2; purchased++) {
                player.containerMenu.clicked(torchSlot, 0, ClickType.PICKUP, player);
                h.assertValueEqual(player.getInventory().countItem(torch), purchased,
                        "Each purchase gives one torch");
                h.assertValueEqual(CoinPouchData.carried(player), 1000L - 500L * purchased,
                        "Each purchase costs exactly 500 coins without a stock markup");
            }
        } finally {
            player.discard();
        }
        h.succeed();
    }

    /**
     * Overrides openMenu to build the provider's menu straight into containerMenu under fixed
     * container id 1, so the test can click its slots with no client. Unlike the helper's players,
     * it is never added to the level.
     */
    private static final class ShopTestPlayer extends FakePlayer {
        ShopTestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "TorchShopTest"));
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider) {
            containerMenu = provider.createMenu(1, getInventory(), this);
            return OptionalInt.of(1);
        }
    }

    /**
     * Creates a survival fake player with gravity off, so it stays at feet height in mid-air, and
     * centres it on the block. It is added to the level so that the lamp and discard act on it
     * like a connected player.
     */
    private static FakePlayer player(GameTestHelper h, BlockPos feet, String name) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), name));
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(true);
        player.moveTo(feet.getX() + .5d, feet.getY(), feet.getZ() + .5d);
        h.getLevel().addNewPlayer(player);
        return player;
    }

    /**
     * Wraps a sequence step so that any assertion failure or error first discards the given fake
     * players and then rethrows, which keeps the test failing. Without it, a failed step would
     * leave those players in the level.
     */
    private static Runnable discardOnFailure(Runnable step, FakePlayer... players) {
        return () -> {
            try {
                step.run();
            } catch (RuntimeException | Error e) {
                for (FakePlayer p : players) p.discard();
                throw e;
            }
        };
    }
}
