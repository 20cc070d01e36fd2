/*
 * Server-driven container menu for a raid party board block. Client button clicks go through
 * clickMenuButton into RaidPartyManager, and the resulting state is copied into a six-int array
 * that data slots mirror to the client, where the getters read it. Party listings travel
 * separately as a RaidPartyBoardListingsPayload. They are resent from broadcastChanges when the
 * manager's board revision moves, and force-sent after each action. The destination choice, the
 * pending Start confirmation and the last sent revision are kept per menu instance. The menu has
 * no item slots, and the buffer constructor must read the block position that open writes.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RaidPartyBoardMenu extends AbstractContainerMenu {

    /**
     * Button ids occupy 100..104, but clickMenuButton first treats any id that
     * RaidDestination.byMenuId recognizes as a destination choice, before this range is checked.
     */
    public static final int CREATE_BUTTON = 100;
    public static final int JOIN_BUTTON = 101;
    public static final int LEAVE_BUTTON = 102;
    public static final int START_BUTTON = 103;
    public static final int STATUS_BUTTON = 104;

    /**
     * Ten seconds in game ticks at 20 per second, i.e. 200 ticks.
     */
    private static final int RISK_CONFIRMATION_TICKS = 10 * 20;
    /**
     * Indices into sync; each value reaches the client through the data slot registered at the
     * same index.
     */
    private static final int SYNC_DESTINATION = 0;
    private static final int SYNC_SIZE = 1;
    private static final int SYNC_MAXIMUM = 2;
    private static final int SYNC_ROLE = 3;
    private static final int SYNC_OPEN_PARTIES = 4;
    private static final int SYNC_PARTY_DESTINATION = 5;

    private final Player viewer;
    private final ContainerLevelAccess access;
    private final int[] sync = new int[6];
    private int selectedDestination = RaidDestination.CHAMBERS_OF_XERIC.menuId();
    /**
     * Menu id of the raid waiting for a second Start press, or -1 when none is pending;
     * riskExpiresAt is the last game tick at which that press still counts.
     */
    private int riskDestination = -1;
    private long riskExpiresAt;
    /**
     * Starts at Integer.MIN_VALUE so that, with no listing sent yet, an unforced sendListings call
     * is not skipped as already up to date.
     */
    private int sentListingRevision = Integer.MIN_VALUE;

    /**
     * Client-side constructor: the block position read here is the one open writes into the extra
     * data, so both sides must agree on that content.
     */
    public RaidPartyBoardMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, ContainerLevelAccess.create(
            inventory.player.level(), buffer.readBlockPos()
        ));
    }

    public RaidPartyBoardMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(ModMenus.RAID_PARTY_BOARD.get(), containerId);
        this.viewer = inventory.player;
        this.access = access;
        // The data slots share the sync array, so values written by updateSync on the server reach
        // the client's copy of this array, which the getters read.
        for (int index = 0; index < sync.length; index++) addDataSlot(DataSlot.shared(sync, index));
        updateSync();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Destination ids are handled first. Only the server stores the choice, and changing it
        // drops any pending Start confirmation, so an earlier warning cannot confirm a different
        // raid.
        if (RaidDestination.byMenuId(id).isPresent()) {
            if (player instanceof ServerPlayer) {
                selectedDestination = id;
                riskDestination = -1;
                riskExpiresAt = 0;
                updateSync();
            }
            return true;
        }
        if (id < CREATE_BUTTON || id > STATUS_BUTTON) return false;

        boolean changed;
        // On the client every recognized button reports true; the manager calls and the real
        // outcome happen only on the server.
        if (player instanceof ServerPlayer serverPlayer) {
            RaidDestination destination = RaidDestination.byMenuId(selectedDestination)
                .orElse(RaidDestination.CHAMBERS_OF_XERIC);
            changed = switch (id) {
                case CREATE_BUTTON -> RaidPartyManager.create(serverPlayer, destination);
                case JOIN_BUTTON -> RaidPartyManager.join(serverPlayer, destination);
                case LEAVE_BUTTON -> RaidPartyManager.leave(serverPlayer);
                case STATUS_BUTTON -> {
                    RaidPartyManager.status(serverPlayer);
                    yield true;
                }
                // The warning uses the party's own destination when the player has one, otherwise
                // the selected one; && short-circuits, so start runs only after the risk is
                // confirmed.
                case START_BUTTON -> confirmRisk(serverPlayer, RaidPartyManager.partyDestination(serverPlayer)
                    .orElse(destination)) && RaidPartyManager.start(serverPlayer);
                default -> false;
            };
            // State is resynced and listings are force-sent after every server-side button press,
            // even when nothing changed.
            updateSync();
            sendListings(serverPlayer, true);
        } else {
            changed = true;
        }
        return changed;
    }

    @Override
    public void broadcastChanges() {
        // Refreshing sync before super.broadcastChanges lets the data slots carry this tick's
        // manager state; listings are then sent only if the board revision moved.
        updateSync();
        super.broadcastChanges();
        if (viewer instanceof ServerPlayer serverPlayer) sendListings(serverPlayer, false);
    }

    @Override
    public boolean stillValid(Player player) {
        // If the access holds no level, evaluate returns the fallback true.
        return access.evaluate((level, pos) -> {
            BlockState state = level.getBlockState(pos);
            // && binds tighter than ||, so a dedicated board block qualifies on its own, while a
            // utility block qualifies only with kind RAID_BOARD.
            boolean board = state.is(ModBlocks.RAID_PARTY_BOARD.get()) || state.is(ModBlocks.OSRS_UTILITY.get())
                && state.getValue(OsrsUtilityBlock.KIND) == OsrsUtilityKind.RAID_BOARD;
            // 64 is 8 squared, so the player must stay within 8 blocks of the block centre.
            return board && player.distanceToSqr(
                pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
        }, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-clicking never moves an item.
        return ItemStack.EMPTY;
    }

    public int selectedDestinationId() { return sync[SYNC_DESTINATION]; }
    public int partySize() { return sync[SYNC_SIZE]; }
    public int maximumPartySize() { return sync[SYNC_MAXIMUM]; }
    public int role() { return sync[SYNC_ROLE]; }
    public int openParties() { return sync[SYNC_OPEN_PARTIES]; }
    public int partyDestinationId() { return sync[SYNC_PARTY_DESTINATION]; }

    public void sendListings(ServerPlayer player, boolean force) {
        // Does nothing once the player has switched to another menu.
        if (player.containerMenu != this) return;
        int revision = RaidPartyManager.boardRevision();
        if (!force && sentListingRevision == revision) return;
        List<RaidPartyManager.Listing> listings = RaidPartyManager.listings(player);
        // The revision is read again after the listings are built, and that value is both stored
        // and sent.
        sentListingRevision = RaidPartyManager.boardRevision();
        PacketDistributor.sendToPlayer(player, new RaidPartyBoardListingsPayload(
            containerId, sentListingRevision, listings));
    }

    /**
     * Joins the party led by leaderId rather than one found by destination, then resyncs and
     * force-sends listings; ignored unless this is the player's open menu.
     */
    public void joinHosted(ServerPlayer player, UUID leaderId) {
        if (player.containerMenu != this) return;
        RaidPartyManager.join(player, leaderId);
        updateSync();
        sendListings(player, true);
    }

    /**
     * The block position is written as extra menu data, which the buffer constructor reads back on
     * the client.
     */
    public static void open(ServerPlayer player, Level level, BlockPos pos) {
        player.openMenu(new SimpleMenuProvider(
            (containerId, inventory, menuPlayer) -> new RaidPartyBoardMenu(
                containerId, inventory, ContainerLevelAccess.create(level, pos)),
            Component.translatable("menu.anotherscape.raid_party_board.title")
        ), buffer -> buffer.writeBlockPos(pos));
    }

    private void updateSync() {
        if (!(viewer instanceof ServerPlayer serverPlayer)) return;
        RaidDestination selected = RaidDestination.byMenuId(selectedDestination)
            .orElse(RaidDestination.CHAMBERS_OF_XERIC);
        RaidPartyManager.Snapshot snapshot = RaidPartyManager.snapshot(serverPlayer, selected);
        // The snapshot's destination id overwrites the stored selection, so the manager's answer
        // replaces what the player picked.
        selectedDestination = snapshot.destinationMenuId();
        sync[SYNC_DESTINATION] = selectedDestination;
        sync[SYNC_SIZE] = snapshot.size();
        sync[SYNC_MAXIMUM] = snapshot.maximumSize();
        sync[SYNC_ROLE] = snapshot.role();
        sync[SYNC_OPEN_PARTIES] = snapshot.openParties();
        sync[SYNC_PARTY_DESTINATION] = snapshot.partyDestinationMenuId();
    }

    // Dangerous raids need a second Start press within the confirmation window.
    private boolean confirmRisk(ServerPlayer player, RaidDestination destination) {
        // Safe-death raids pass on the first press.
        if (destination.isSafeDeath()) return true;
        long now = player.serverLevel().getGameTime();
        // Example: a first press at game time 1000 sets riskExpiresAt to 1200. A second press for
        // the same raid at tick 1200 or earlier passes and clears the pending state, while a press
        // at 1201 re-arms the warning.
        if (riskDestination == destination.menuId() && now <= riskExpiresAt) {
            riskDestination = -1;
            riskExpiresAt = 0;
            return true;
        }
        riskDestination = destination.menuId();
        riskExpiresAt = now + RISK_CONFIRMATION_TICKS;
        player.sendSystemMessage(Component.literal(
            "DANGEROUS RAID: Death holds non-Soulbound items for reclamation after the "
                + "party reset. Press Start Raid again within 10 seconds to confirm."
        ).withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        return false;
    }
}
