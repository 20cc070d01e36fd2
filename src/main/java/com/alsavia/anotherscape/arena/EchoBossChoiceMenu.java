/*
 * Container menu with no slots that offers a catalog boss's normal or echo fight. The client
 * builds it from a buffer holding the entry index and then the source id. On the server, buttons 0
 * and 1 go to LeagueEchoBossAccess.choose, and the menu stays open only while hasOrb holds for the
 * player and that entry.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** Stateless container offering a catalog boss's normal or echo encounter. */
public final class EchoBossChoiceMenu extends AbstractContainerMenu {
    /** Button ids for the two choices. */
    public static final int NORMAL_CHOICE = 0;
    public static final int ECHO_CHOICE = 1;

    private final int entryIndex;
    private final LeagueEchoBossAccess.Source source;

    public EchoBossChoiceMenu(int containerId, Inventory inventory,
                              RegistryFriendlyByteBuf buffer) {
        // The read order, entry index first and source id second, must match the order the opener
        // wrote them in.
        this(containerId, inventory, buffer.readVarInt(),
                LeagueEchoBossAccess.Source.byId(buffer.readVarInt()));
    }
    EchoBossChoiceMenu(int containerId, Inventory inventory, int entryIndex,
                       LeagueEchoBossAccess.Source source) {
        super(ModMenus.ECHO_BOSS_CHOICE.get(), containerId);
        this.entryIndex = entryIndex;
        this.source = source;
    }

    public LeagueEchoBossCatalog.Entry entry() {
        // The index is not range-checked here; an index outside the catalog fails at get.
        return LeagueEchoBossCatalog.ENTRIES.get(entryIndex);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        if (button != NORMAL_CHOICE && button != ECHO_CHOICE) {
            return false;
        }
        // On the client any valid button returns true; on the server the result of choose decides.
        return !(player instanceof ServerPlayer serverPlayer)
                || LeagueEchoBossAccess.choose(serverPlayer, entry(), source, button == ECHO_CHOICE);
    }

    @Override
    public boolean stillValid(Player player) {
        // Client copies never close on their own; the server closes the menu once the player no
        // longer has the orb for this entry.
        return !(player instanceof ServerPlayer serverPlayer)
                || LeagueEchoBossAccess.hasOrb(serverPlayer, entry());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to move, so shift-click always yields an empty stack.
        return ItemStack.EMPTY;
    }
}
