/*
 * Runs one game test against the real spawn-hub level. It resets the plaza's saved progress and
 * clears the court to a grass floor with air above. It then checks that the board installs first
 * and that a chest in the court blocks all furnishing. Once the chest is removed, it checks the
 * full furnishing: the workstation, the sign and the plan blocks, which must survive the arrival
 * platform. A fake player then clicks a tagged steward through the event bus to check the menu and
 * its 8-block distance limit. The test ends by checking that a completed court is not refurnished.
 */
package com.alsavia.anotherscape.world;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.daily.DailyQuestMenu;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_daily_quests")
@PrefixGameTestTemplate(false)
public final class SpawnHubDailyBoardGameTests {
    @GameTest(template = "pvm_empty")
    public static void courtyardAndStewardUseTheRealBoard(GameTestHelper h) {
        // Uses the server's spawn-hub level rather than the test structure's own level, so all
        // edits land around HUB_ORIGIN.
        ServerLevel hub = h.getLevel().getServer().getLevel(SpawnHubDimension.SPAWN_LEVEL);
        BlockPos origin = SpawnHubDimension.HUB_ORIGIN;
        BlockPos board = origin.offset(SpawnHubDailyBoard.OFFSET);
        // Stores a fresh Progress under this data key, so the plaza's state starts from its
        // defaults.
        hub.getDataStorage().set("anotherscape_daily_board_plaza", new SpawnHubDailyBoardPlaza.Progress());
        // MIN and MAX are relative offsets added to origin; relative y 0 becomes grass and
        // everything above becomes air, giving the board the sturdy floor install requires.
        for (BlockPos pos : BlockPos.betweenClosed(
                SpawnHubDailyBoardPlaza.MIN, SpawnHubDailyBoardPlaza.MAX)) {
            hub.setBlockAndUpdate(origin.offset(pos), (pos.getY() == 0
                    ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState());
        }
        // The board module owns the board; the plaza only furnishes the surrounding court.
        h.assertTrue(SpawnHubDailyBoard.install(hub, origin), "Board installed before its court");
        // Five blocks east of the board in the same row; a chest here must make install place
        // nothing at all.
        BlockPos obstruction = origin.offset(9, 1, 33);
        hub.setBlockAndUpdate(obstruction, Blocks.CHEST.defaultBlockState());
        SpawnHubDailyBoardPlaza.install(hub, origin);
        // (5,1,31) stays air only if no part of the court was placed while the chest blocked it.
        h.assertTrue(hub.getBlockState(origin.offset(5, 1, 31)).isAir(),
                "Conflict prevents partial furnishing");
        h.assertTrue(hub.getBlockState(obstruction).is(Blocks.CHEST),
                "Existing container survives");

        hub.setBlockAndUpdate(obstruction, Blocks.AIR.defaultBlockState());
        SpawnHubDailyBoardPlaza.install(hub, origin);
        h.assertTrue(SpawnHubDailyBoardPlaza.ready(hub, origin,
                origin.offset(SpawnHubDailyBoardPlaza.STEWARD_HOME)),
                "Finished court permits residents");
        h.assertTrue(hub.getBlockState(origin.offset(12, 1, 32))
                .is(Blocks.CRAFTING_TABLE), "Workstation installed");
        h.assertTrue(hub.getBlockEntity(origin.offset(SpawnHubDailyBoardPlaza.SIGN))
                instanceof SignBlockEntity sign
                && sign.isWaxed()
                && sign.getText(true).getMessage(0, false).getString().equals("DAILY TASKS"),
                "Instruction sign is populated and protected");
        // The arrival platform is built after furnishing; the loop checks that each PLAN position
        // still holds its block type, not its full state.
        SpawnHubDimension.ensureArrivalPlatform(hub);
        for (Map.Entry<BlockPos, BlockState> entry
                : SpawnHubDailyBoardPlaza.PLAN.entrySet()) {
            h.assertTrue(hub.getBlockState(origin.offset(entry.getKey()))
                            .is(entry.getValue().getBlock()),
                    "Arrival clearance preserves furnishing at "
                            + entry.getKey());
        }

        // A direct interaction exercises the real steward-to-board path.
        MenuPlayer player = new MenuPlayer(hub);
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(Vec3.atBottomCenterOf(origin
                .offset(SpawnHubDailyBoardPlaza.STEWARD_HOME)));
        // The steward is an ordinary generated NPC; only the tag below makes the handler claim its
        // clicks.
        OsrsNpcEntity steward = (OsrsNpcEntity) OsrsGeneratedContent.MAN.get().create(hub);
        // Must match the private STEWARD_TAG in SpawnHubDailyBoard exactly, or the handler ignores
        // the click.
        steward.addTag("anotherscape.spawn_hub_slot.daily_board_steward");
        // The steward stands with the player at STEWARD_HOME; the handler measures the player's
        // distance to the board, not the steward's.
        steward.setPos(player.position());
        PlayerInteractEvent.EntityInteract interact
                = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, steward);
        // Posting straight to the NeoForge bus reaches talkToSteward just as a real click would.
        NeoForge.EVENT_BUS.post(interact);
        h.assertTrue(interact.isCanceled(), "Registered steward interaction handles the click");
        h.assertTrue(player.containerMenu instanceof DailyQuestMenu,
                "Steward opens the board instead of generic NPC interaction");
        h.assertTrue(player.containerMenu.stillValid(player),
                "Steward menu is bound to nearby real board");
        AbstractContainerMenu menu = player.containerMenu;
        // Moves the player 20 blocks east of the board, well past the 8-block limit.
        player.setPos(Vec3.atBottomCenterOf(board.offset(20, 0, 0)));
        h.assertTrue(!menu.stillValid(player), "Steward does not bypass board distance");
        player.closeContainer();
        // After closeContainer the player holds no quest menu, so a menu after this click could
        // only come from the steward path, which the distance check refuses.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player,
                InteractionHand.MAIN_HAND, steward));
        h.assertTrue(!(player.containerMenu instanceof DailyQuestMenu),
                "Remote steward access is rejected");
        // A completed court is not furnished again, so later edits survive.
        hub.setBlockAndUpdate(origin.offset(8, 1, 30), Blocks.DIAMOND_BLOCK.defaultBlockState());
        SpawnHubDailyBoardPlaza.install(hub, origin);
        h.assertTrue(hub.getBlockState(origin.offset(8, 1, 30)).is(Blocks.DIAMOND_BLOCK),
                "Completed installation preserves later administrator edits");
        h.assertTrue(hub.getBlockState(board).is(ModBlocks.DAILY_QUEST_BOARD.get()),
                "Original board remains available");
        h.succeed();
    }

    /**
     * Replaces the real openMenu: it builds the menu directly with container id 1 and makes it
     * current, so the test can inspect containerMenu.
     */
    private static final class MenuPlayer extends FakePlayer {
        MenuPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "TaskCourtTest"));
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
            this.containerMenu = provider.createMenu(1, this.getInventory(), this);
            return OptionalInt.of(1);
        }
    }
}
