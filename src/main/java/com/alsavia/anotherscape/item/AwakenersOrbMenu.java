/*
 * Server-side menu, with no slots, behind the orb's destination screen and the estate portal. The
 * client sends a button id, and clickMenuButton decodes it into one destination family by fixed
 * offset bases. It then checks the orb or portal, any teleport block and the optional companion,
 * travels, and closes the menu. Risky raid destinations need the same button twice within a time
 * window, tracked by fields on this menu instance. stillValid keeps the menu open only while an
 * orb is held, or, for the estate portal, while the player is in a house level.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.InfernoAdmission;
import com.alsavia.anotherscape.arena.LeagueEchoBossAccess;
import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.world.osrs.FairyRingNetwork;
import com.alsavia.anotherscape.world.osrs.OsrsWorldDestination;
import com.alsavia.anotherscape.world.osrs.QuetzalTransportNetwork;
import com.alsavia.anotherscape.world.osrs.TeleportJewelry;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AwakenersOrbMenu extends AbstractContainerMenu {
    /**
     * Button id = base + index within a family, e.g. id 1003 is world destination 3. Each family's
     * indices must stay below the gap to the next base to avoid overlapping; raid ids are passed
     * to RaidDestination unshifted.
     */
    public static final int BOSS_MENU_BASE = 100;
    public static final int WORLD_MENU_BASE = 1000;
    public static final int FAIRY_RING_MENU_BASE = 2000;
    public static final int JEWELRY_MENU_BASE = 3000;
    public static final int QUETZAL_MENU_BASE = 4000;
    /**
     * 200 ticks is the 10 seconds quoted in the warning, at 20 ticks per second.
     */
    private static final long RISK_CONFIRMATION_TICKS = 200L;
    /**
     * -1 means no raid is awaiting confirmation.
     */
    private int pendingRiskDestination = -1;
    private long pendingRiskExpiresAt;
    private final boolean estatePortal;
    private final UUID companionId;

    /**
     * Network constructor: the buffer is unread, so a client-side menu is always a plain orb menu
     * without estate or companion flags.
     */
    public AwakenersOrbMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf ignored) {
        this(containerId, inventory);
    }

    public AwakenersOrbMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, false);
    }

    public AwakenersOrbMenu(int containerId, Inventory inventory, boolean estatePortal) {
        this(containerId, inventory, estatePortal, null);
    }

    AwakenersOrbMenu(int containerId, Inventory inventory, boolean estatePortal, UUID companionId) {
        super((MenuType<?>) ModMenus.WORLDWEAVERS_ORB.get(), containerId);
        this.estatePortal = estatePortal;
        this.companionId = companionId;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Every family is tested; below, boss wins over fairy ring, jewelry, quetzal and world in
        // that order, and raid is the fallback.
        boolean raid = RaidDestination.byMenuId(id).isPresent();
        int bossIndex = id - BOSS_MENU_BASE;
        boolean boss = bossIndex >= 0 && bossIndex < EmeraldBossDistrict.ids().size();
        int worldIndex = id - WORLD_MENU_BASE;
        boolean world = OsrsWorldDestination.byMenuId(worldIndex).isPresent();
        int fairyRingIndex = id - FAIRY_RING_MENU_BASE;
        boolean fairyRing = FairyRingNetwork.byMenuId(fairyRingIndex).isPresent();
        int jewelryIndex = id - JEWELRY_MENU_BASE;
        boolean jewelry = TeleportJewelry.orbDestinationByMenuId(jewelryIndex).isPresent();
        int quetzalIndex = id - QUETZAL_MENU_BASE;
        boolean quetzal = QuetzalTransportNetwork.byMenuId(quetzalIndex).isPresent();
        ItemStack heldOrb = findHeldOrb(player);
        // && binds tighter than ||: fail when the id matches no family, or when no orb is held
        // outside the estate portal.
        if (!raid && !boss && !world && !fairyRing && !jewelry && !quetzal
                || heldOrb.isEmpty() && !estatePortal) return false;
        // The client reaches return true at the end without acting; all travel happens on the
        // server.
        if (player instanceof ServerPlayer serverPlayer) {
            if (!TeleportBlockData.allowTeleport(serverPlayer)) {
                player.closeContainer();
                return false;
            }
            ServerPlayer companion = companionId == null
                    ? null : OrbCompanionTravel.resolve(serverPlayer, companionId);
            // A requested companion that cannot be resolved aborts without closing the menu.
            if (companionId != null && companion == null) return false;
            if (boss) {
                String bossId = EmeraldBossDistrict.ids().get(bossIndex);
                // Only solo travel can be diverted into a route prompt; true then means the prompt
                // took over.
                if (companion == null && LeagueEchoBossAccess.promptForBossRoute(
                        serverPlayer, bossId, false, !heldOrb.isEmpty())) return true;
                if (!OrbCompanionTravel.travel(serverPlayer, companion,
                        traveler -> !heldOrb.isEmpty()
                                ? EmeraldBossDistrict.travelWithOrb(traveler, bossId)
                                : EmeraldBossDistrict.travel(traveler, bossId))) return false;
                // Stat and cooldown apply only when an orb was actually held, so estate portal
                // travel costs nothing.
                finishTravel(player, !heldOrb.isEmpty());
                return true;
            }
            if (fairyRing) {
                FairyRingNetwork.Destination destination =
                        FairyRingNetwork.byMenuId(fairyRingIndex).orElseThrow();
                if (!OrbCompanionTravel.travel(
                        serverPlayer, companion, destination::teleportWithOrb)) return false;
                finishTravel(player, !heldOrb.isEmpty());
                return true;
            }
            if (jewelry) {
                TeleportJewelry.OrbDestination destination =
                        TeleportJewelry.orbDestinationByMenuId(jewelryIndex).orElseThrow();
                if (!OrbCompanionTravel.travel(
                        serverPlayer, companion, destination::teleport)) return false;
                finishTravel(player, !heldOrb.isEmpty());
                return true;
            }
            if (quetzal) {
                QuetzalTransportNetwork.Destination destination =
                        QuetzalTransportNetwork.byMenuId(quetzalIndex).orElseThrow();
                if (!OrbCompanionTravel.travel(
                        serverPlayer, companion, destination::teleportFromPortal)) return false;
                finishTravel(player, !heldOrb.isEmpty());
                return true;
            }
            if (world) {
                OsrsWorldDestination destination =
                        OsrsWorldDestination.byMenuId(worldIndex).orElseThrow();
                if (!OrbCompanionTravel.travel(serverPlayer, companion, destination::teleport)) return false;
                finishTravel(player, !heldOrb.isEmpty());
                return true;
            }
            // At least one flag passed the guard, so reaching here means the id is a raid.
            RaidDestination destination = RaidDestination.byMenuId(id).orElseThrow();
            if (companion == null && LeagueEchoBossAccess.promptForRaidRoute(
                    serverPlayer, destination, !heldOrb.isEmpty())) return true;
            // Confirmation comes before the companion and Inferno checks, so the first click only
            // warns.
            if (!destination.isSafeDeath() && !confirmRisk(serverPlayer, destination)) return false;
            if (!OrbCompanionTravel.canEnterRaid(serverPlayer, companion, destination)) return false;
            // Inferno payment is checked before teleporting but taken after. If that late payment
            // fails, this returns false without the death-rule message or closing.
            if (destination == RaidDestination.THE_INFERNO
                    && !InfernoAdmission.canPay(serverPlayer)) {
                serverPlayer.sendSystemMessage(Component.literal(
                        "TzKal-Zuk requires one Fire cape to unlock permanently."));
                return false;
            }
            if (!OrbCompanionTravel.travel(serverPlayer, companion, destination::teleport)) return false;
            if (destination == RaidDestination.THE_INFERNO
                    && !InfernoAdmission.payAfterTeleport(serverPlayer)) return false;
            // Raids and safe-death destinations get a green notice, others a red warning; a
            // companion receives the same text.
            Component deathRule = destination.isRaid()
                    ? Component.literal(
                            "SAFE ITEMS: PvE deaths restore carried items; each raid uses its own checkpoint, spectator, or team-wipe rule.")
                            .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                    : destination.isSafeDeath()
                    ? Component.literal("SAFE DEATH: " + destination.displayName().getString()
                            + " restores all carried items and resets the encounter.")
                            .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                    : Component.literal("WARNING: Death here sends non-Soulbound items to Death at the spawn hub and resets the encounter.")
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
            serverPlayer.sendSystemMessage(deathRule);
            if (companion != null) companion.sendSystemMessage(deathRule);
            finishTravel(player, !heldOrb.isEmpty());
        }
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // && binds tighter than ||: an estate portal stays valid only in a house level.
        return !findHeldOrb(player).isEmpty()
                || estatePortal && PlayerOwnedHouseSystem.isHouseLevel(player.level());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    private static ItemStack findHeldOrb(Player player) {
        // Main hand is checked before the offhand; the live stack is returned, not a copy.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.is((Item) ModItems.WORLDWEAVERS_ORB.get())) return stack;
        }
        return ItemStack.EMPTY;
    }

    private static void finishTravel(Player player, boolean usedOrb) {
        if (usedOrb) {
            player.awardStat(Stats.ITEM_USED.get((Item) ModItems.WORLDWEAVERS_ORB.get()));
            // 40 ticks is a 2-second orb cooldown.
            player.getCooldowns().addCooldown((Item) ModItems.WORLDWEAVERS_ORB.get(), 40);
        }
        player.closeContainer();
    }

    /**
     * First click records the destination and its expiry and warns; a repeat at or before expiry
     * confirms and clears. Example: click at tick 1000 expires at 1200; again at 1150 confirms, at
     * 1201 re-warns until 1401. Picking another raid replaces the pending one.
     */
    private boolean confirmRisk(ServerPlayer player, RaidDestination destination) {
        long now = player.serverLevel().getGameTime();
        if (pendingRiskDestination == destination.menuId() && now <= pendingRiskExpiresAt) {
            pendingRiskDestination = -1;
            pendingRiskExpiresAt = 0L;
            return true;
        }
        pendingRiskDestination = destination.menuId();
        pendingRiskExpiresAt = now + RISK_CONFIRMATION_TICKS;
        player.sendSystemMessage(Component.literal(
                "WARNING: " + destination.displayName().getString()
                        + " sends non-Soulbound carried items to Death at the spawn hub and resets"
                        + " the encounter. Select it again within 10 seconds to confirm.")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        return false;
    }
}
