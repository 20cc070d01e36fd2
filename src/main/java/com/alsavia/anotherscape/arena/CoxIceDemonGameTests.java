/*
 * Runs one game test that walks a fake player through the Chambers of Xeric Ice Demon room. The
 * player chops saplings for kindling, fuels and lights four braziers, and ticks the thaw until the
 * demon unfreezes. The test then kills the demon and checks that the room completes and that a
 * full inventory drops the tools on the ground. Raid progress lives in the player's persistent
 * NBT, which the test seeds directly and reads back after each step. Helpers find clickable
 * collision blocks, send synthetic right-click events to the raid handler, and remove the player
 * and NPCs at the end. The fake player has a stub connection that discards packets and applies
 * teleports at once.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_cox")
@PrefixGameTestTemplate(false)
public final class CoxIceDemonGameTests {
    /**
     * The timeout of 20 * 60 ticks is one minute at 20 ticks per second. The test works in the
     * first group raid level, not in the empty template structure.
     */
    @GameTest(template = "pvm_empty", batch = "cox_ice_demon", timeoutTicks = 20 * 60)
    public static void harvestFuelThawAndDefeatIceDemon(GameTestHelper h) {
        var level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(0));
        // A missing raid level fails here, before any player is created.
        h.assertTrue(level != null, "Chambers instance is loaded");
        // The player is added to the level so that entity queries and raid handlers can see it.
        var player = new TestPlayer(level);
        player.setGameMode(GameType.SURVIVAL);
        level.addNewPlayer(player);
        // Failures before the delayed callback is scheduled are cleaned up by the catch below. The
        // success path cleans up inside the callback instead.
        try {
            h.assertTrue(RaidDimension.teleportToRaid(player, RaidDestination.CHAMBERS_OF_XERIC, 0),
                    "Raid starts");
            // Marking stage 2 as current, next and cleared makes the scavenger passage usable.
            // Removing the passage cooldown stops a cooldown set when the raid started from
            // blocking the walk.
            CompoundTag state = player.getPersistentData();
            state.putInt("anotherscapeCoxCurrentStage", 2);
            state.putInt("anotherscapeCoxNextPassage", 2);
            state.putInt("anotherscapeCoxClearedStage", 2);
            state.remove("anotherscapeCoxPassageCooldown");

            // Walk through the cleared scavenger room's passage into the Ice Demon room.
            var scavengerPassage = OsrsMapTraversal.fixedCoxLinks().get(2);
            // The passage is entered at the block centre of its source tile in stage 2, on its own
            // plane.
            h.assertTrue(CoxRaidFlow.usePassage(player, CoxRaidLayout.targetTileCenter(
                            2, scavengerPassage.sourceX(), scavengerPassage.sourceY(),
                            scavengerPassage.sourcePlane(), OsrsMapData.forServer(level.getServer())),
                    scavengerPassage.sourcePlane()), "Cleared scavenger passage enters Ice Demon");
            h.assertValueEqual(state.getInt("anotherscapeCoxCurrentStage"), 3,
                    "Passage advances to Ice Demon");
            assertCourtyardArrival(h, player);

            // Source tile 3312,5349 lies outside the courtyard range checked in
            // assertCourtyardArrival. Moving the player there proves that recoverActiveRoom
            // returns them to the open courtyard.
            BlockPos exterior = CoxRaidLayout.targetTileCenter(3, 3312, 5349, 0,
                    OsrsMapData.forServer(level.getServer())).above();
            player.absMoveTo(exterior.getX() + 0.5, exterior.getY(), exterior.getZ() + 0.5);
            h.assertTrue(CoxRaidFlow.recoverActiveRoom(player), "Active room recovery succeeds");
            assertCourtyardArrival(h, player);
            // The count is checked after both the passage entry and the recovery, so a second
            // grant of kindling would make it 32 and fail.
            h.assertValueEqual(player.getInventory().countItem(Items.STICK), 16,
                    "Ice room grants starter kindling");
            h.assertTrue(player.getInventory().countItem(Items.WOODEN_AXE) == 1
                            && player.getInventory().countItem(OsrsGeneratedContent.TINDERBOX.get()) == 1,
                    "Ice room grants the required tools");

            // Only NPCs inside the raid bounds that are tagged with stage 3 belong to this room.
            var iceNpcs = level.getEntitiesOfClass(OsrsNpcEntity.class, CoxRaidLayout.bounds(), npc ->
                    npc.getPersistentData().getInt("anotherscapeRaidStage") == 3);
            // orElseThrow fails the test if no challenge-mode Ice Demon spawned.
            var demon = iceNpcs.stream().filter(npc -> npc.getType()
                    == OsrsGeneratedContent.ICE_DEMON_CM.get()).findFirst().orElseThrow();
            h.assertTrue(demon.isInvulnerable() && demon.isNoAi(), "Demon starts frozen");
            for (var fiend : iceNpcs) {
                if (fiend == demon) continue;
                h.assertFalse(fiend.isInvulnerable(), "Active Icefiends can be defeated");
                // Each Icefiend is killed by calling the death handler and then discarding it,
                // with no combat involved.
                CoxRaidFlow.onNpcDeath(fiend);
                fiend.discard();
            }
            // A value of -1 means the room is not cleared, even after every Icefiend has died.
            h.assertValueEqual(state.getInt("anotherscapeCoxClearedStage"), -1,
                    "Icefiends do not complete the room");

            // Even indices chop with a bronze axe in the main hand. Odd indices chop with an empty
            // main hand and a wooden axe in the offhand. For example, index 1 must still harvest
            // through the offhand. The player stands 2.5 blocks east of the sapling block, on its
            // centre line.
            for (int index = 0; index < CoxSpecialRoomPlan.iceSaplings().size(); index++) {
                var tile = CoxSpecialRoomPlan.iceSaplings().get(index);
                BlockPos sapling = clickTarget(level, tile, true);
                player.absMoveTo(sapling.getX() + 2.5, sapling.getY(), sapling.getZ() + 0.5);
                boolean offhandAxe = index % 2 != 0;
                player.setItemInHand(InteractionHand.MAIN_HAND,
                        offhandAxe ? ItemStack.EMPTY
                                : new ItemStack(BuiltInRegistries.ITEM.get(
                                ResourceLocation.fromNamespaceAndPath("anotherscape", "bronze_axe"))));
                player.setItemInHand(InteractionHand.OFF_HAND,
                        offhandAxe ? new ItemStack(Items.WOODEN_AXE) : ItemStack.EMPTY);
                // The chop cooldown is cleared so that the previous sapling's chop cannot block
                // this one.
                state.remove("anotherscapeCoxIceChopCooldown");
                int sticks = player.getInventory().countItem(Items.STICK);
                use(h, player, sapling, InteractionHand.MAIN_HAND);
                h.assertValueEqual(player.getInventory().countItem(Items.STICK), sticks + 4,
                        "A held or offhand axe harvests courtyard sapling " + tile);
                // The second click is not preceded by a cooldown reset, so it must add no sticks
                // beyond the first chop's 4.
                use(h, player, sapling, InteractionHand.MAIN_HAND);
                h.assertValueEqual(player.getInventory().countItem(Items.STICK), sticks + 4,
                        "Repeated use within a chop does not duplicate kindling");
            }

            // Both vanilla and mod fuels are accepted: sticks, logs, coal and charcoal.
            for (var fuel : List.of(new ItemStack(Items.STICK), new ItemStack(Items.OAK_LOG),
                    new ItemStack(Items.COAL), new ItemStack(Items.CHARCOAL),
                    new ItemStack(ModItems.LOGS.get()), new ItemStack(ModItems.MAGIC_LOGS.get()),
                    new ItemStack(ModItems.COAL.get()))) {
                h.assertTrue(CoxRaidFlow.isIceFuel(fuel), "Supported brazier fuel: " + fuel);
            }
            h.assertFalse(CoxRaidFlow.isIceFuel(new ItemStack(Items.DIAMOND)),
                    "Unrelated valuables cannot be consumed as fuel");

            // Each brazier index owns bit 1 << index of the lit mask and its own fuel key. Because
            // << binds tighter than &, index 2 tests mask & 4. Each round checks three things in
            // order: an empty brazier refuses the tinderbox, fuel is added, and then the brazier
            // lights.
            for (int index = 0; index < 4; index++) {
                BlockPos brazier = clickTarget(
                        level, CoxSpecialRoomPlan.iceBraziers().get(index), false);
                String fuelKey = "anotherscapeCoxIceFuel" + index;
                player.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(OsrsGeneratedContent.TINDERBOX.get()));
                player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                use(h, player, brazier, InteractionHand.MAIN_HAND);
                h.assertValueEqual(state.getInt("anotherscapeCoxIceLitMask") & 1 << index,
                        0, "Tinderbox alone cannot light an empty brazier");
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                InteractionHand hand = InteractionHand.OFF_HAND;
                // The fuel type changes per brazier, yet each must store the same 100 units.
                Item item = switch (index) {
                    case 0 -> Items.STICK;
                    case 1 -> Items.CHARCOAL;
                    case 2 -> ModItems.LOGS.get();
                    default -> ModItems.COAL.get();
                };
                // Two items are placed so that the test can prove exactly one is taken, leaving 1.
                player.setItemInHand(hand, new ItemStack(item, 2));

                // With an empty main hand, a main-hand click still feeds the offhand fuel.
                use(h, player, brazier, InteractionHand.MAIN_HAND);
                h.assertValueEqual(state.getInt(fuelKey), 100,
                        "Main-hand dispatch can use offhand fuel");
                h.assertValueEqual(player.getOffhandItem().getCount(), 1,
                        "Exactly one fuel is consumed from the correct hand");
                // The offhand tinderbox is used with an offhand click, mirroring the earlier
                // main-hand dispatch of offhand fuel.
                player.setItemInHand(InteractionHand.OFF_HAND,
                        new ItemStack(OsrsGeneratedContent.TINDERBOX.get()));
                use(h, player, brazier, InteractionHand.OFF_HAND);
                h.assertTrue((state.getInt("anotherscapeCoxIceLitMask")
                        & 1 << index) != 0, "Offhand tinderbox lights the filled brazier");
            }

            // With four braziers lit and holding 100 fuel each, the demon must still be frozen
            // after 99 ticks. The 100th tick brings the thaw to 400 and releases it.
            for (int tick = 0; tick < 99; tick++) CoxRaidFlow.tickIceDemon(level, player);
            h.assertTrue(demon.isInvulnerable(), "Demon stays frozen until enough fuel has burned");
            CoxRaidFlow.tickIceDemon(level, player);
            h.assertValueEqual(state.getInt("anotherscapeCoxIceThaw"), 400,
                    "The final unit of burning fuel contributes to thawing");
            h.assertFalse(demon.isInvulnerable() || demon.isNoAi(),
                    "Thawed demon becomes a normal combat encounter");

            // The death is simulated as for the Icefiends. Completion is asserted one tick later,
            // inside the scheduled callback.
            CoxRaidFlow.onNpcDeath(demon);
            demon.discard();
            h.runAfterDelay(1, () -> {
                // The finally block cleans up even when an assertion fails. succeed is reached
                // only when every check passed.
                try {
                    h.assertValueEqual(state.getInt("anotherscapeCoxClearedStage"), 3,
                            "Demon death reaches the special-room completion handler");
                    // All 36 main inventory slots hold full stacks of stone, so no tool can fit.
                    // Removing the supplies flag lets giveIceSupplies grant the kit again.
                    player.getInventory().clearContent();
                    for (int slot = 0; slot < 36; slot++) {
                        player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                    }
                    state.remove("anotherscapeCoxIceSupplies");
                    CoxRaidFlow.giveIceSupplies(player);
                    // Dropped tools are searched for within 4 blocks of the player's bounding box.
                    var dropped = level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox()
                            .inflate(4));
                    h.assertTrue(dropped.stream().anyMatch(item -> item.getItem()
                                    .is(Items.WOODEN_AXE))
                                    && dropped.stream().anyMatch(item -> item.getItem()
                                    .is(OsrsGeneratedContent.TINDERBOX.get())),
                            "A full inventory drops required tools rather than losing them");
                    // Dropped items are removed so that they do not remain in the raid level.
                    dropped.forEach(Entity::discard);
                } finally {
                    cleanup(level, player);
                }
                h.succeed();
            });
        } catch (Throwable failure) {
            cleanup(level, player);
            throw failure;
        }
    }

    /**
     * The player's feet are mapped back to a source map tile of room 3 and checked against a 2 by
     * 4 tile courtyard area at floor height 21.
     */
    private static void assertCourtyardArrival(GameTestHelper h, TestPlayer player) {
        var room = CoxRaidLayout.room(3);
        var feet = player.blockPosition();
        int scale = 3;
        // Each source tile spans 3 blocks. floorDiv keeps positions west or north of the room
        // minimum in negative tiles: for example, an offset of 7 gives tile 2 and an offset of -1
        // gives tile -1.
        int tileX = Math.floorDiv(feet.getX() - room.targetMinX(), scale);
        int tileZ = Math.floorDiv(feet.getZ() - room.targetMinZ(), scale);
        int sourceX = room.sourceTileX(tileX, tileZ);
        int sourceY = room.sourceTileY(tileX, tileZ);
        h.assertTrue(sourceX >= 3316 && sourceX <= 3317 && sourceY >= 5348 && sourceY <= 5351,
                "Player lands inside the open Ice Demon courtyard, not exterior scenery: "
                        + sourceX + "," + sourceY);
        h.assertValueEqual(feet.getY(), 21, "Player lands on the courtyard floor");
        var level = player.serverLevel();
        // Arrival must leave the player's bounding box free and stand on a block with a non-empty
        // collision shape.
        h.assertTrue(level.noCollision(player, player.getBoundingBox()),
                "Courtyard arrival has room for the player");
        h.assertFalse(
                level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty(),
                "Courtyard arrival has supporting floor");
    }

    /**
     * This finds the clickable map collision block that stands for a sapling or brazier tile. The
     * scan covers a box from 2 blocks before the tile origin to 7 blocks after it, and from floor
     * height (or one block above the floor for saplings) up 16 blocks.
     */
    private static BlockPos clickTarget(ServerLevel level, CoxSpecialRoomPlan.Tile tile,
            boolean aboveFloor) {
        var data = OsrsMapData.forServer(level.getServer());
        var origin = CoxRaidLayout.targetTileOrigin(3, tile.x(), tile.y(), tile.plane(), data);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (var pos : BlockPos.betweenClosed(origin.offset(-2, aboveFloor ? 1 : 0, -2),
                origin.offset(7, 16, 7))) {
            var state = level.getBlockState(pos);
            // Saplings must match their source tile exactly, while braziers accept a tolerance of
            // 1. A block must also be interactive, be a map collision block and have a shape.
            if (!CoxRaidLayout.nearSourceTarget(pos, 3, tile.x(), tile.y(),
                    aboveFloor ? 0 : 1)
                    || !CoxRaidFlow.isInteractivePosition(pos)
                    || !state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    || state.getShape(level, pos).isEmpty()) continue;
            // Candidates are ranked by their distance to the centre of the 3-block tile, which is
            // 1.5 blocks in from the origin on each axis.
            double distance = pos.distToCenterSqr(origin.getX() + 1.5, origin.getY() + 1.5,
                    origin.getZ() + 1.5);
            if (distance < bestDistance) {
                bestDistance = distance;
                // immutable is needed because betweenClosed reuses one mutable position for every
                // step.
                best = pos.immutable();
            }
        }
        if (best != null) return best;
        throw new AssertionError("No live clickable cache model for " + tile);
    }

    /**
     * The right-click event hits the top face at the block centre and goes straight to the raid
     * handler. Cancellation is taken as proof that the handler consumed the click.
     */
    private static void use(GameTestHelper h, TestPlayer player, BlockPos pos,
            InteractionHand hand) {
        var event = new PlayerInteractEvent.RightClickBlock(player, hand, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        RaidEvents.onRaidCacheUse(event);
        h.assertTrue(event.isCanceled(), "Raid right-click event handles " + pos);
    }

    /**
     * The raid selection is cleared and the stage NPCs removed before the player is discarded.
     */
    private static void cleanup(ServerLevel level, TestPlayer player) {
        RaidDimension.clearSelection(player);
        RaidDimension.removeCoxStageNpcs(level);
        player.discard();
    }

    /**
     * Each fake player gets a random UUID, so repeated runs never share a profile. The player has
     * a working game listener so that raid code can teleport it and send it packets.
     */
    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "CoxIceTest"));
            // The handshake listener hook is a no-op, since this connection never performs a
            // handshake.
            var network = new Connection(PacketFlow.SERVERBOUND) {
                public void setListenerForServerboundHandshake(PacketListener listener) {
                }
            };
            // Wrapping the connection in an EmbeddedChannel gives it an in-memory channel with no
            // socket.
            new EmbeddedChannel(network);
            connection = new ServerGamePacketListenerImpl(level.getServer(), network, this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)) {
                // Packets are discarded because no client exists to receive them.
                @Override public void send(Packet<?> packet) {
                }

                public void send(Packet<?> packet, PacketSendListener listener) {
                }

                // The position is applied at once, because no client will ever acknowledge a
                // teleport.
                public void teleport(double x, double y, double z, float yaw, float pitch) {
                    absMoveTo(x, y, z, yaw, pitch);
                }

                public void teleport(double x, double y, double z, float yaw,
                        float pitch, Set<RelativeMovement> set) {
                    // Only absolute coordinates are applied here, so any relative movement flags
                    // are rejected instead of being silently misread.
                    if (!set.isEmpty()) {
                        throw new IllegalArgumentException("Expected absolute teleport");
                    }
                    absMoveTo(x, y, z, yaw, pitch);
                }
            };
        }
    }
}
