/*
 * Game tests for how Group Ironman teams share a player-owned house, calling
 * PlayerOwnedHouseSystem handlers directly with fake players instead of real clients. Each test
 * creates players in the house level and forms a team through GroupIronmanSavedData. It writes
 * house state straight into persistent NBT, then fires synthetic right-click, break and tick
 * events and checks cancellation, health, pickup and teleport results. Fake players appear online
 * because they are inserted into the player list's UUID map, and teleports are recorded in fields
 * rather than performed. Each test undoes its group changes in a finally block so the shared saved
 * data does not carry over to the next test.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.item.PohFurnitureItem;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.poh.PohFurnitureCatalog;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing turned off, the pvm_empty template named by each test is looked up
 * without a class-name prefix.
 */
@GameTestHolder("anotherscape_gim_houses")
@PrefixGameTestTemplate(false)
public final class GroupIronmanHouseGameTests {
    /**
     * Key of the persistent-data compound holding the house system's per-player state; the tests
     * write ActiveEstateOwner, RepairedUtilities and invitation fields under it.
     */
    private static final String HOUSE_DATA = "AnotherscapePlayerOwnedHouse";

    /**
     * Runs the shared facility scenario for a normal group; the hardcore test below runs the same
     * assertions with the flag set.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void normalTeamSharesHouseFacilities(GameTestHelper helper) throws Exception {
        verifyFacilities(helper, false);
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void hardcoreTeamSharesHouseFacilities(GameTestHelper helper) throws Exception {
        verifyFacilities(helper, true);
    }

    /**
     * Sets up four roles: the host, a teammate in the host's group, an outsider who leads a
     * different group, and a visitor in no group at all.
     */
    private static void verifyFacilities(GameTestHelper helper, boolean hardcore) throws Exception {
        ServerLevel house = helper.getLevel().getServer().getLevel(PlayerOwnedHouseSystem.HOUSE_LEVEL);
        TestPlayer owner = new TestPlayer(house, "HouseOwner");
        TestPlayer teammate = new TestPlayer(house, "HouseTeammate");
        TestPlayer outsider = new TestPlayer(house, "HouseOutsider");
        TestPlayer visitor = new TestPlayer(house, "HouseVisitor");
        GroupIronmanSavedData groups = GroupIronmanSavedData.get(owner.server);
        formTeam(groups, owner, teammate, hardcore);
        // The outsider's group is named "Other" plus its UUID, so its name differs from the
        // "House" plus UUID name that formTeam gives the host's group.
        groups.create(outsider.getUUID(), "HouseOutsider", "Other" + outsider.getStringUUID(), hardcore);

        // Marks the host as online; the host is removed again before the drop checks to show that
        // team sharing still works after the owner logs out.
        Map<UUID, ServerPlayer> online = onlinePlayers(owner);
        online.put(owner.getUUID(), owner);
        BlockPos origin = PlayerOwnedHouseSystem.plotOrigin(owner);
        // Pool and chest sit at fixed offsets from the host's plot origin; the pool assertions
        // depend on the house system treating this offset as the restoration pool.
        BlockPos pool = origin.offset(0, 1, -24);
        BlockPos container = origin.offset(8, 1, 4);
        house.setBlock(container, Blocks.CHEST.defaultBlockState(), 3);
        // Only the host's pool is repaired, and no guest has repairs of its own, so a heal can
        // only come from the host's facility.
        setRepairs(owner, true);
        for (TestPlayer guest : new TestPlayer[] {teammate, outsider, visitor}) {
            // The compound is stored before it is written to, because getCompound on a missing key
            // returns a detached empty tag whose changes would be lost.
            guest.getPersistentData().put(HOUSE_DATA, new CompoundTag());
            guest.getPersistentData().getCompound(HOUSE_DATA).putString("ActiveEstateOwner", owner.getStringUUID());
            guest.setPos(Vec3.atCenterOf(pool));
            // Health starts at 1 so that a working pool shows up as a full heal and a refused one
            // leaves health at exactly 1.
            guest.setHealth(1F);
        }

        try {
            helper.assertTrue(click(teammate, pool).isCanceled(), "Pool handles the interaction");
            helper.assertTrue(teammate.getHealth() == teammate.getMaxHealth(),
                    "Teammate uses the host's repaired pool without personal repairs or a deed");
            helper.assertFalse(teammate.getPersistentData().getCompound(HOUSE_DATA).contains("RepairedUtilities"),
                    "Using a teammate's facility does not grant personal repairs");
            // The teammate's container click is not cancelled, but the second click checks that
            // item use is still set to FALSE. Block access alone is granted, and construction
            // items stay blocked.
            helper.assertFalse(click(teammate, container).isCanceled(), "Teammate may open a house container");
            helper.assertTrue(click(teammate, container).getUseItem() == TriState.FALSE,
                    "Shared block access cannot place or use construction items");
            helper.assertTrue(click(outsider, container).isCanceled(), "Different GIM team cannot open containers");
            helper.assertTrue(click(visitor, container).isCanceled(), "Ungrouped guest stays read-only");
            // These pool clicks are judged by unchanged health rather than by cancellation.
            click(outsider, pool);
            click(visitor, pool);
            helper.assertTrue(outsider.getHealth() == 1F && visitor.getHealth() == 1F,
                    "Other teams and ungrouped guests cannot use the pool");

            // The same chest offset, measured from the teammate's own plot, lies outside the
            // host's estate that the teammate is visiting, so it must be refused.
            BlockPos ownPlot = PlayerOwnedHouseSystem.plotOrigin(teammate);
            helper.assertTrue(click(teammate, ownPlot.offset(8, 1, 4)).isCanceled(),
                    "Shared access cannot reach outside the active house");
            // Builds the break event by hand and passes it straight to onBreak, with no real
            // block-breaking path involved.
            BlockEvent.BreakEvent breaking = new BlockEvent.BreakEvent(
                    house,
                    container,
                    house.getBlockState(container),
                    teammate);
            PlayerOwnedHouseSystem.onBreak(breaking);
            helper.assertTrue(breaking.isCanceled(), "Teammate cannot break the host's blocks");
            helper.assertTrue(click(teammate, origin.offset(-48, 1, 24)).isCanceled(), "Pet storage remains owner-only");
            helper.assertTrue(click(teammate, origin.offset(0, 1, 9)).isCanceled(), "Private waystone remains owner-only");
            // Swaps the repair state: the host's pool becomes damaged and the teammate gets a
            // repaired flag. setRepairs keeps the teammate's ActiveEstateOwner key because it
            // edits the existing root.
            setRepairs(owner, false);
            setRepairs(teammate, true);
            teammate.setHealth(1F);
            click(teammate, pool);
            helper.assertTrue(teammate.getHealth() == 1F,
                    "A visitor's repair progress cannot unlock a host's damaged facility");
            // Confirms the failed use wrote nothing into the host's RepairedUtilities, so the flag
            // is still false.
            helper.assertFalse(owner.getPersistentData().getCompound(HOUSE_DATA)
                            .getCompound("RepairedUtilities")
                            .getBoolean("restoration_pool"),
                    "Guests cannot repair another house");
            ItemEntity drop = new ItemEntity(
                    house,
                    container.getX(),
                    container.getY(),
                    container.getZ(),
                    new ItemStack(Items.DIAMOND));
            // The drop is tagged both with the house-specific owner key and through
            // GroupIronmanDropRules, so both pickup checks see the host as owner.
            drop.getPersistentData().putString("AnotherscapePohDropOwner", owner.getStringUUID());
            GroupIronmanDropRules.markOwnedDrop(drop, owner);
            online.remove(owner.getUUID());
            helper.assertTrue(PlayerOwnedHouseSystem.canPickupItem(teammate, drop)
                            && GroupIronmanDropRules.canPickup(teammate, drop),
                    "Teammates share house drops even after the drop owner logs out");
            helper.assertFalse(PlayerOwnedHouseSystem.canPickupItem(outsider, drop),
                    "Other teams cannot collect the house owner's drops");
            // Retagging the house owner key to the visitor checks that team access follows the
            // drop's owner and not the house being visited.
            drop.getPersistentData().putString("AnotherscapePohDropOwner", visitor.getStringUUID());
            helper.assertFalse(PlayerOwnedHouseSystem.canPickupItem(teammate, drop),
                    "Shared house access does not grant an unrelated guest's drops");
            helper.assertTrue(PlayerOwnedHouseSystem.canPickupItem(visitor, drop),
                    "Read-only guests can still recover their own drops");
            // With the house owner key gone, only the GroupIronmanDropRules marking remains on the
            // drop.
            drop.getPersistentData().remove("AnotherscapePohDropOwner");
            helper.assertTrue(PlayerOwnedHouseSystem.canPickupItem(teammate, drop),
                    "House pickup boundary allows team access to unmarked house items");

            // Opens a chest menu with container id 1 and runs one tick while the teammate is still
            // in the group. Only the tick after leaving is checked for a reset to inventoryMenu.
            teammate.containerMenu = ChestMenu.threeRows(1, teammate.getInventory());
            PlayerOwnedHouseSystem.onPlayerTick(new PlayerTickEvent.Post(teammate));
            groups.leave(teammate.getUUID());
            PlayerOwnedHouseSystem.onPlayerTick(new PlayerTickEvent.Post(teammate));
            helper.assertTrue(teammate.containerMenu == teammate.inventoryMenu,
                    "Leaving the group closes a previously opened house container");
            helper.assertTrue(click(teammate, container).isCanceled(),
                    "Leaving the group immediately revokes interactions");
            helper.assertFalse(PlayerOwnedHouseSystem.canPickupItem(teammate, drop),
                    "Leaving the group immediately revokes shared house pickups");
        } finally {
            // The host is removed from the online map again in case an assertion failed before the
            // earlier removal. The visitor never joined a group, so it is not left.
            online.remove(owner.getUUID());
            groups.leave(owner.getUUID());
            groups.leave(teammate.getUUID());
            groups.leave(outsider.getUUID());
            // Removes the chest so the block does not stay in the shared house level.
            house.setBlock(container, Blocks.AIR.defaultBlockState(), 3);
        }
        helper.succeed();
    }

    /**
     * Places a Spirit Tree as the host and checks that a teammate can use it for travel but cannot
     * pick it up. It also checks that distance still limits use and that leaving the group revokes
     * access.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void spiritTreeAllowsTeamTravelButNotFurnitureRemoval(GameTestHelper helper) {
        ServerLevel house = helper.getLevel().getServer().getLevel(PlayerOwnedHouseSystem.HOUSE_LEVEL);
        TestPlayer owner = new TestPlayer(house, "TreeOwner");
        TestPlayer guest = new TestPlayer(house, "TreeTeammate");
        GroupIronmanSavedData groups = GroupIronmanSavedData.get(owner.server);
        formTeam(groups, owner, guest, false);
        try {
            BlockPos position = PlayerOwnedHouseSystem.plotOrigin(owner).offset(24, 1, 24);
            // Lays a 9×9 stone layer one block below the placement spot, for x and z from -4 to 4.
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    house.setBlock(position.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
                }
            }
            // Turns on the overridden isCreative for the owner before calling placeFurniture.
            owner.creative = true;
            ItemStack tree = PohFurnitureItem.create(PohFurnitureCatalog.forObject(29227), 1);
            helper.assertTrue(PlayerOwnedHouseSystem.placeFurniture(owner, tree, position, Direction.UP),
                    "Test estate has a real movable Spirit Tree");

            // Replaces the guest's house data with a fresh root holding only ActiveEstateOwner.
            CompoundTag root = new CompoundTag();
            root.putString("ActiveEstateOwner", owner.getStringUUID());
            guest.getPersistentData().put(HOUSE_DATA, root);
            guest.setPos(Vec3.atCenterOf(position));
            helper.assertTrue(PlayerOwnedHouseSystem.canUseSpiritTree(guest, position),
                    "Spirit Tree menu accepts an active teammate guest");
            // Sneak-clicking is consumed by the handler. The next canUseSpiritTree check passing
            // shows the tree is still in place, so the sneak-click did not remove it.
            guest.setShiftKeyDown(true);
            helper.assertTrue(click(guest, position).isCanceled(), "Sneak-use is consumed");
            helper.assertTrue(PlayerOwnedHouseSystem.canUseSpiritTree(guest, position),
                    "Teammate cannot pick up the owner's Spirit Tree");
            // Moves the guest 30 blocks along x while keeping group membership, so only distance
            // changes.
            guest.setPos(Vec3.atCenterOf(position.offset(30, 0, 0)));
            helper.assertFalse(PlayerOwnedHouseSystem.canUseSpiritTree(guest, position),
                    "Team membership does not bypass travel interaction distance");
            guest.setPos(Vec3.atCenterOf(position));
            // The guest is back in range and only membership changes, so any refusal comes from
            // leaving the group.
            groups.leave(guest.getUUID());
            helper.assertFalse(PlayerOwnedHouseSystem.canUseSpiritTree(guest, position),
                    "An already-open travel menu loses access when group membership ends");
        } finally {
            groups.leave(owner.getUUID());
            groups.leave(guest.getUUID());
        }
        helper.succeed();
    }

    /**
     * Covers the /poh visit path for teammates, its refusal before the host has an estate,
     * returning to the saved entry point on leave, and the unchanged invitation path for non-team
     * guests.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void teamVisitRequiresMembershipAndReturnsGuestHome(GameTestHelper helper) throws Exception {
        ServerLevel overworld = helper.getLevel().getServer().overworld();
        ServerLevel house = overworld.getServer().getLevel(PlayerOwnedHouseSystem.HOUSE_LEVEL);
        TestPlayer owner = new TestPlayer(house, "VisitOwner");
        // Gives the host a network connection whose packets are discarded; the channel is released
        // in the finally block.
        EmbeddedChannel channel = owner.connect();
        TestPlayer guest = new TestPlayer(overworld, "VisitTeammate");
        TestPlayer outsider = new TestPlayer(overworld, "VisitOutsider");
        GroupIronmanSavedData groups = GroupIronmanSavedData.get(owner.server);
        formTeam(groups, owner, guest, false);
        Map<UUID, ServerPlayer> online = onlinePlayers(owner);
        online.put(owner.getUUID(), owner);
        try {
            helper.assertTrue(owner.server.getCommands().getDispatcher()
                            .findNode(List.of("poh", "visit", "player")) != null,
                    "The teammate visit command is registered");
            helper.assertTrue(PlayerOwnedHouseSystem.visitGroupMember(outsider, owner) == 0,
                    "Nonmembers cannot visit without an invitation");
            // At this point the host has no deed, no house data and no floor block, so even a
            // teammate's visit returns 0.
            helper.assertTrue(PlayerOwnedHouseSystem.visitGroupMember(guest, owner) == 0,
                    "The host must have unlocked an estate");
            helper.assertTrue(guest.destination == null, "Denied visits never teleport");

            // A deed, house data with BuildVersion and BlankStart, and a floor block under the
            // origin together make the next visit succeed.
            owner.getInventory().add(new ItemStack(ModItems.HOUSE_DEED.get()));
            CompoundTag root = new CompoundTag();
            root.putInt("BuildVersion", 7);
            root.putBoolean("BlankStart", true);
            owner.getPersistentData().put(HOUSE_DATA, root);
            BlockPos origin = PlayerOwnedHouseSystem.plotOrigin(owner);
            house.setBlock(origin.below(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 3);
            // The guest's overworld position before the visit is the entry location that leave
            // must later restore.
            guest.setPos(12.5D, 75D, -30.5D);
            helper.assertTrue(PlayerOwnedHouseSystem.visitGroupMember(guest, owner) == 1,
                    "Teammate visits without an invitation or personal estate unlock");
            helper.assertTrue(guest.destination == house, "Visit targets the house dimension");
            // Arrival is the origin plus (0.5, 1, 18.5); for example, an origin of (0, 64, 0)
            // gives (0.5, 65, 18.5).
            helper.assertTrue(guest.arrival.equals(new Vec3(
                            origin.getX() + 0.5D,
                            origin.getY() + 1D,
                            origin.getZ() + 18.5D)),
                    "Visit targets the teammate's plot");
            helper.assertTrue(guest.getPersistentData().getCompound(HOUSE_DATA)
                    .getString("ActiveEstateOwner").equals(owner.getStringUUID()),
                    "Visit records the correct host");
            // Because teleportTo is stubbed, the guest is moved into the house level by hand
            // before leave is called.
            guest.setServerLevel(house);
            helper.assertTrue(PlayerOwnedHouseSystem.leave(guest) == 1, "Teammate can leave normally");
            helper.assertTrue(guest.destination == overworld
                            && guest.arrival.equals(new Vec3(12.5D, 75D, -30.5D)),
                    "Leaving restores the visitor's own entry location");
            helper.assertFalse(guest.getPersistentData().getCompound(HOUSE_DATA)
                            .contains("ActiveEstateOwner"),
                    "Leaving clears shared house state");

            CompoundTag invitation = new CompoundTag();
            invitation.putString("InvitedBy", owner.getStringUUID());
            // Expires 20 × 60 = 1200 ticks after the current game time.
            invitation.putLong("InviteExpires", overworld.getGameTime() + 20 * 60L);
            outsider.getPersistentData().put(HOUSE_DATA, invitation);
            // Runs /poh accept through the dispatcher as the outsider; a command result of 1 means
            // success.
            helper.assertTrue(owner.server.getCommands().getDispatcher()
                            .execute("poh accept", outsider.createCommandSourceStack()) == 1,
                    "Existing invitations still admit non-team guests");
            helper.assertFalse(outsider.getPersistentData().getCompound(HOUSE_DATA).contains("InvitedBy"),
                    "Successful invitations are consumed");
            // After accepting, the outsider is placed in the house to check that the chest offset
            // is still refused to them.
            outsider.setServerLevel(house);
            helper.assertTrue(click(outsider, origin.offset(8, 1, 4)).isCanceled(),
                    "Accepting an invitation does not grant non-team guests facility access");
        } finally {
            online.remove(owner.getUUID());
            groups.leave(owner.getUUID());
            groups.leave(guest.getUUID());
            channel.finishAndReleaseAll();
        }
        helper.succeed();
    }

    /**
     * The calls run in this order: the host creates the group, invites the teammate, the teammate
     * accepts, then the host forms the group.
     */
    private static void formTeam(GroupIronmanSavedData groups, TestPlayer owner, TestPlayer teammate, boolean hardcore) {
        groups.create(owner.getUUID(), owner.getGameProfile().getName(), "House" + owner.getStringUUID(), hardcore);
        groups.invite(owner.getUUID(), teammate.getUUID());
        groups.accept(teammate.getUUID(), teammate.getGameProfile().getName());
        groups.form(owner.getUUID());
    }

    /**
     * Replaces the whole RepairedUtilities compound with a single restoration_pool flag and keeps
     * the other keys in the root. The root is put back because getCompound returns a detached tag
     * when the key is absent.
     */
    private static void setRepairs(TestPlayer player, boolean repaired) {
        CompoundTag root = player.getPersistentData().getCompound(HOUSE_DATA);
        CompoundTag repairs = new CompoundTag();
        repairs.putBoolean("restoration_pool", repaired);
        root.put("RepairedUtilities", repairs);
        player.getPersistentData().put(HOUSE_DATA, root);
    }

    /**
     * Builds a main-hand right-click hitting the top face at the block's centre and passes it
     * directly to onRightClick. It returns the event so callers can read isCanceled and
     * getUseItem.
     */
    private static PlayerInteractEvent.RightClickBlock click(TestPlayer player, BlockPos position) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                player,
                InteractionHand.MAIN_HAND,
                position,
                new BlockHitResult(
                        Vec3.atCenterOf(position),
                        Direction.UP,
                        position,
                        false));
        PlayerOwnedHouseSystem.onRightClick(event);
        return event;
    }

    // Reaches the player list's private UUID map so tests can mark fake players as online.
    @SuppressWarnings("unchecked")
    private static Map<UUID, ServerPlayer> onlinePlayers(TestPlayer player) throws Exception {
        Field field = PlayerList.class.getDeclaredField("playersByUUID");
        field.setAccessible(true);
        // Returns the player list's own map object, so puts and removes on it change which players
        // the server resolves by UUID.
        return (Map<UUID, ServerPlayer>) field.get(player.server.getPlayerList());
    }

    /**
     * A fake player given a random UUID per instance, with a switchable creative flag and fields
     * that record the last requested teleport.
     */
    private static final class TestPlayer extends FakePlayer {
        ServerLevel destination;
        Vec3 arrival;
        boolean creative;

        TestPlayer(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
        }

        @Override
        public boolean isCreative() { return creative; }

        /**
         * Wraps a server-bound Connection in an EmbeddedChannel and attaches a game listener whose
         * send methods drop every packet. The caller owns the returned channel and must release
         * it.
         */
        EmbeddedChannel connect() {
            Connection network = new Connection(PacketFlow.SERVERBOUND) {
                @Override public void setListenerForServerboundHandshake(PacketListener listener) {}
            };
            EmbeddedChannel channel = new EmbeddedChannel(network);
            this.connection = new ServerGamePacketListenerImpl(
                    server,
                    network,
                    this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override public void send(Packet<?> packet) {}
                @Override public void send(Packet<?> packet, PacketSendListener listener) {}
            };
            return channel;
        }

        // Records the requested teleport instead of moving the player.
        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            // Each call overwrites both fields, so only the most recent teleport request can be
            // checked.
            destination = level;
            arrival = new Vec3(x, y, z);
        }
    }
}
