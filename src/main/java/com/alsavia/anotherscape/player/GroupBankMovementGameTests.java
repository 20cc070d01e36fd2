/*
 * Game test checking that a stack picked up from the shared bank goes back to group storage when
 * the player leaves the group while still holding it on the cursor. The player forms a group with
 * a teammate, picks up slot 0 of a PrivateBankMenu, and then leaves. The test then checks that the
 * menu is no longer valid and that closing it returns the stack to storage, where the teammate can
 * read it. Memberships are cleared in finally even if an assertion fails.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.economy.GroupBankStorage;
import com.alsavia.anotherscape.economy.PrivateBankMenu;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_rune_stacks")
@PrefixGameTestTemplate(false)
public final class GroupBankMovementGameTests {
    @GameTest(template = "pvm_empty")
    public static void revokedGroupMembershipStillReturnsOutstandingBankMovement(GameTestHelper h) {
        FakePlayer player = player(h);
        FakePlayer teammate = player(h);
        GroupIronmanSavedData groups = GroupIronmanSavedData.get(player.server);
        groups.create(player.getUUID(), "BankMover", "Bank" + player.getStringUUID(), false);
        groups.invite(player.getUUID(), teammate.getUUID());
        groups.accept(teammate.getUUID(), "BankTeammate");
        groups.form(player.getUUID());
        try {
            // The check after closing reads the teammate's GroupBankStorage, so slot 0 of this
            // menu is expected to be backed by the group's storage, not the player's own.
            PrivateBankMenu menu = new PrivateBankMenu(7, player.getInventory(), player, true);
            player.containerMenu = menu;
            Container bank = menu.getSlot(0).container;
            // A count of 65 is far above a sword's normal stack limit of 1. Together with the
            // damage value and custom name, it checks that the pickup moves the whole stack with
            // its components intact.
            ItemStack swords = new ItemStack(Items.DIAMOND_SWORD, 65);
            swords.setDamageValue(17);
            swords.set(DataComponents.CUSTOM_NAME, Component.literal("Shared bank sword"));
            bank.setItem(0, swords.copy());

            menu.clicked(0, 0, ClickType.PICKUP, player);
            h.assertTrue(ItemStack.matches(menu.getCarried(), swords),
                    "Shared bank movement carries its complete stack");

            groups.leave(player.getUUID());
            h.assertTrue(!menu.stillValid(player), "Leaving the group revokes further bank interaction");
            // removed is the close path. It must return the cursor stack to the former group's
            // storage, not to the player's inventory, which the three following assertions check.
            menu.removed(player);

            h.assertTrue(ItemStack.matches(GroupBankStorage.open(teammate).getItem(0), swords),
                    "Close returns outstanding bulk movement to the original group's storage");
            h.assertTrue(menu.getCarried().isEmpty(), "Revoked access leaves no duplicate bank cursor");
            h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND_SWORD), 0,
                    "Revoked access restoration remains banked");
        } finally {
            groups.leave(player.getUUID());
            groups.leave(teammate.getUUID());
        }
        h.succeed();
    }

    /**
     * Both players share a display name but get random UUIDs, so group membership tells them
     * apart.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "SharedBankMove"));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }
}
