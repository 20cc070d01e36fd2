/*
 * Slotless menu with one button per destination of the teleport jewellery in the player's hand,
 * where the button id indexes jewelry.destinations(). The jewellery kind is captured at
 * construction. A click checks that this kind is still held, that charges remain and that
 * teleporting is allowed, then teleports, applies a 40-tick item cooldown and spends a charge as
 * damage. stillValid keeps the menu open only while that kind is in either hand.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.world.osrs.TeleportJewelry;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class TeleportJewelryMenu extends AbstractContainerMenu {
    private final TeleportJewelry jewelry;

    /**
     * Constructor used when the menu is opened over the network; the buffer is unused, so the
     * client also reads the jewellery from its own hands.
     */
    public TeleportJewelryMenu(int containerId, Inventory inventory,
            RegistryFriendlyByteBuf ignored) {
        this(containerId, inventory);
    }

    public TeleportJewelryMenu(int containerId, Inventory inventory) {
        super(ModMenus.TELEPORT_JEWELRY.get(), containerId);
        // Falls back to the games necklace when neither hand holds teleport jewellery.
        jewelry = findHeld(inventory.player).map(HeldJewelry::jewelry).orElse(TeleportJewelry.GAMES_NECKLACE);
    }

    public TeleportJewelry jewelry() {
        return jewelry;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Ids outside the destination list are rejected before anything else is looked up.
        if (id < 0 || id >= jewelry.destinations().size()) {
            return false;
        }
        var held = findHeld(player).filter(value -> value.jewelry() == jewelry);
        if (held.isEmpty()) {
            return false;
        }
        // On the client the click is accepted without effects; teleporting, cooldown and charge
        // use happen only on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return true;
        }
        var current = held.orElseThrow();
        if (!jewelry.hasUnlimitedCharges()
                && current.stack().getDamageValue() >= jewelry.maxCharges()) {
            return false;
        }
        // If teleport permission is denied or the destination's teleport returns false, no stat,
        // cooldown or charge is applied.
        if (!TeleportBlockData.allowTeleport(serverPlayer)
                || !jewelry.destinations().get(id).teleport(serverPlayer)) {
            return false;
        }

        // The stat and the cooldown apply even in creative, though no charge is spent there.
        player.awardStat(Stats.ITEM_USED.get(current.item()));
        player.getCooldowns().addCooldown(current.item(), 40);
        if (!player.isCreative() && !jewelry.hasUnlimitedCharges()) {
            int damage = current.stack().getDamageValue() + 1;
            // Example with max 4 and damage 3: the new damage is 4, so the Ring of Shadows is
            // pinned at 4 for recharging, while other jewellery is shrunk by one, removing a
            // single held item.
            if (damage >= jewelry.maxCharges()) {
                if (jewelry == TeleportJewelry.RING_OF_SHADOWS) {
                    current.stack().setDamageValue(jewelry.maxCharges());
                } else {
                    current.stack().shrink(1);
                }
            } else {
                current.stack().setDamageValue(damage);
            }
        }
        player.closeContainer();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return findHeld(player).map(HeldJewelry::jewelry).filter(value -> value == jewelry).isPresent();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    private static Optional<HeldJewelry> findHeld(Player player) {
        // Hands are checked in enum order, main hand then off hand, so jewellery in the main hand
        // wins when both hands hold some.
        for (var hand : InteractionHand.values()) {
            var stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof TeleportJewelryItem item) {
                return Optional.of(new HeldJewelry(item.jewelry(), item, stack));
            }
        }
        return Optional.empty();
    }

    /**
     * stack is the live stack in the hand, so damage and shrink calls change the player's actual
     * item.
     */
    private record HeldJewelry(TeleportJewelry jewelry, TeleportJewelryItem item, ItemStack stack) {}
}
