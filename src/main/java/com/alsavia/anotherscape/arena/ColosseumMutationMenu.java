/*
 * A container menu with no slots that offers up to three colosseum mutations for one wave of one
 * arena. The client builds it by decoding origin, wave and three id/tier pairs from the buffer,
 * while the server passes the arrays directly. Clicking button n sends choice n to
 * ColosseumEncounter on the server. The menu stays valid only while the encounter still expects a
 * choice for this origin and wave.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModMenus;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class ColosseumMutationMenu extends AbstractContainerMenu {
    private final long origin;
    private final int wave;
    private final int[] choices;
    private final int[] choiceTiers;

    public ColosseumMutationMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, read(buffer));
    }

    private ColosseumMutationMenu(int containerId, Inventory inventory, MenuData data) {
        this(containerId, inventory, data.origin, data.wave, data.choices, data.choiceTiers);
    }

    public ColosseumMutationMenu(
            int containerId, Inventory inventory, long origin, int wave, int[] choices, int[] choiceTiers) {
        super(ModMenus.COLOSSEUM_MUTATION.get(), containerId);
        this.origin = origin;
        this.wave = wave;
        // Cloning means later changes to the caller's arrays do not alter the choices shown or
        // accepted.
        this.choices = choices.clone();
        this.choiceTiers = choiceTiers.clone();
    }

    public int wave() {
        return wave;
    }

    /**
     * Returns empty for an out-of-range index or for an id that ColosseumMutation.byId does not
     * recognise.
     */
    public Optional<ColosseumMutation> choice(int index) {
        return index >= 0 && index < choices.length
                ? ColosseumMutation.byId(choices[index])
                : Optional.empty();
    }

    public int choiceTier(int index) {
        // Tiers are shown as at least 1: a stored 0 gives 1, and index 5 gives 1.
        return index >= 0 && index < choiceTiers.length ? Math.max(1, choiceTiers[index]) : 1;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button ids are checked against the choices before the encounter is called, so invalid
        // clicks are refused on both sides.
        if (id < 0 || id >= choices.length || choice(id).isEmpty()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            return ColosseumEncounter.chooseMutation(serverPlayer, origin, wave, choices[id]);
        }
        // The client accepts the click without further checks; the server's call above decides the
        // outcome.
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // Clients always treat the menu as valid. On the server it stops being valid once the
        // choice is no longer pending for this origin and wave, which closes the menu.
        return !(player instanceof ServerPlayer serverPlayer)
                || ColosseumEncounter.isPendingChoice(serverPlayer, origin, wave);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Reads in the order the opening side must write: long origin, varint wave, then three
     * interleaved id/tier varint pairs.
     */
    private static MenuData read(RegistryFriendlyByteBuf buffer) {
        long origin = buffer.readLong();
        int wave = buffer.readVarInt();
        int[] choices = new int[3];
        int[] tiers = new int[3];
        for (int index = 0; index < choices.length; index++) {
            choices[index] = buffer.readVarInt();
            tiers[index] = buffer.readVarInt();
        }
        return new MenuData(origin, wave, choices, tiers);
    }

    private record MenuData(long origin, int wave, int[] choices, int[] choiceTiers) {
    }
}
