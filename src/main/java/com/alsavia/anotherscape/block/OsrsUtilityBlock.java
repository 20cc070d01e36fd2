/*
 * Turns one invisible block you can walk through into many OSRS-style utilities, chosen by the
 * KIND state property. A right-click, with or without an item, reaches the private open on the
 * server. That method reads KIND and hands it to the public open, which dispatches to the bank
 * menu, sailing actions, a nearby furnace, prayer, the gauntlet, the raid board or an anvil menu.
 * The public open can also be called directly with a kind and a position. Using an item on a
 * prayer-altar kind first tries a bone offering before falling back to the normal action.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.arena.CorruptedGauntletFlow;
import com.alsavia.anotherscape.arena.RaidPartyBoardMenu;
import com.alsavia.anotherscape.block.entity.OsrsFurnaceBlockEntity;
import com.alsavia.anotherscape.economy.PrivateBankMenu;
import com.alsavia.anotherscape.entity.SailingMoorings;
import com.alsavia.anotherscape.entity.SailingPortTaskCatalog;
import com.alsavia.anotherscape.entity.SailingPortTaskMenu;
import com.alsavia.anotherscape.entity.SailingSalvaging;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OsrsUtilityBlock extends Block {
    /**
     * The only property of this block, so it alone decides what a click does.
     */
    public static final EnumProperty<OsrsUtilityKind> KIND = EnumProperty.create("kind", OsrsUtilityKind.class);

    public OsrsUtilityBlock(Properties properties) {
        super(properties);
        // New states start as BANK until another kind is set.
        registerDefaultState(stateDefinition.any().setValue(KIND, OsrsUtilityKind.BANK));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The block has no configurable fields, so its codec is just this instance.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A full-cube outline keeps the invisible block targetable, so players can aim at it and
        // click it.
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Empty collision lets players walk through the block while it stays clickable.
        return Shapes.empty();
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Only the server acts. The client still returns SUCCESS so that the click counts as
        // handled on both sides.
        if (!level.isClientSide()) {
            // At a prayer altar, a successful bone offering ends the interaction. If the offering
            // returns false, the click falls through to open, which restores prayer for that kind.
            if (state.getValue(KIND) == OsrsUtilityKind.PRAYER_ALTAR
                    && player instanceof ServerPlayer serverPlayer
                    && PrayerData.offerBonesAtWildernessAltar(serverPlayer, pos, hand)) {
                return ItemInteractionResult.SUCCESS;
            }
            open(state, level, pos, player);
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // An empty-handed use goes straight to the kind's action on the server.
        if (!level.isClientSide()) {
            open(state, level, pos, player);
        }
        return InteractionResult.SUCCESS;
    }

    private static void open(BlockState state, Level level, BlockPos pos, Player player) {
        open(state.getValue(KIND), level, pos, player);
    }

    /**
     * Public entry point so other code can trigger a utility by kind without a block state.
     * Players who are not ServerPlayer instances are ignored, so a call on the client does
     * nothing.
     */
    public static void open(OsrsUtilityKind kind, Level level, BlockPos pos, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (kind == OsrsUtilityKind.BANK) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new PrivateBankMenu(containerId, inventory, menuPlayer),
                    Component.translatable("menu.anotherscape.private_bank")
            ));
        } else if (kind == OsrsUtilityKind.SALVAGING_STATION) {
            SailingSalvaging.sortAtBench(serverPlayer, pos);
        } else if (kind == OsrsUtilityKind.DOCK_BUOY) {
            SailingMoorings.useBuoy(serverPlayer, pos);
        } else if (kind == OsrsUtilityKind.PORT_NOTICE_BOARD || kind == OsrsUtilityKind.PORT_LEDGER) {
            // The notice board and ledger only work near a known port; when near returns null the
            // click does nothing. The kind picks the BOARD or LEDGER service of the same menu.
            SailingPortTaskCatalog.Port port = SailingPortTaskCatalog.near(pos.getCenter());
            if (port != null) {
                SailingPortTaskMenu.open(serverPlayer, port, pos, kind == OsrsUtilityKind.PORT_NOTICE_BOARD
                        ? SailingPortTaskMenu.Service.BOARD : SailingPortTaskMenu.Service.LEDGER);
            }
        } else if (kind == OsrsUtilityKind.FURNACE) {
            openNearbyFurnace(level, pos, serverPlayer);
        } else if (kind == OsrsUtilityKind.PRAYER_ALTAR) {
            PrayerData.restoreAtAltar(serverPlayer, pos);
        } else if (kind == OsrsUtilityKind.SINGING_BOWL) {
            CorruptedGauntletFlow.useSingingBowl(serverPlayer);
        } else if (kind == OsrsUtilityKind.GAUNTLET_BARRIER) {
            CorruptedGauntletFlow.useBossBarrier(serverPlayer);
        } else if (kind == OsrsUtilityKind.GAUNTLET_EXIT) {
            CorruptedGauntletFlow.useExitPlatform(serverPlayer);
        } else if (kind == OsrsUtilityKind.RAID_BOARD) {
            RaidPartyBoardMenu.open(serverPlayer, level, pos);
        } else {
            // Any kind not matched above, ANVIL included, opens an anvil menu bound to this level
            // and position through ContainerLevelAccess.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new OsrsAnvilMenu(
                            containerId, inventory, ContainerLevelAccess.create(level, pos)),
                    Component.translatable("container.repair")
            ));
        }
    }

    /** Anvil menu that also stays valid at utility-block anvils and POH objects. */
    private static final class OsrsAnvilMenu extends AnvilMenu {
        private OsrsAnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
            super(containerId, inventory, access);
        }

        @Override
        protected boolean isValidBlock(BlockState state) {
            // Also keeps the menu valid at an OsrsUtilityBlock of kind ANVIL, or at any POH object
            // block whatever its BOUNDS. Because && binds tighter than ||, the instanceof test
            // guards getValue, which would throw on a state that has no KIND property.
            return super.isValidBlock(state)
                    || state.getBlock() instanceof OsrsUtilityBlock
                    && state.getValue(OsrsUtilityBlock.KIND) == OsrsUtilityKind.ANVIL
                    || state.is(ModBlocks.POH_OBJECT.get());
        }
    }

    /**
     * Visits positions within Manhattan distance 3 of the clicked block, nearest first, and opens
     * the first furnace block entity found. If none is in range, the click does nothing.
     */
    private static void openNearbyFurnace(Level level, BlockPos pos, ServerPlayer player) {
        for (BlockPos candidate : BlockPos.withinManhattan(pos, 3, 3, 3)) {
            if (level.getBlockEntity(candidate) instanceof OsrsFurnaceBlockEntity furnace) {
                // The furnace block entity itself serves as the menu provider. The stat counts the
                // use as a furnace interaction.
                player.openMenu(furnace);
                player.awardStat(Stats.INTERACT_WITH_FURNACE);
                return;
            }
        }
    }
}
