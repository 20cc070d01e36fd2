/*
 * Game tests that drive the Aubury service menu through the same right-click handler the game
 * uses, with a fake player whose openMenu builds the menu in place. Each test builds a Fixture of
 * a player and a freshly created NPC on one spot. It fires an EntityInteract through interact() to
 * get a RuneEssenceNpcMenu, then clicks its slots and checks the open menu, quest state, position
 * and cursor stack. Fixtures are closed with try-with-resources, so the player and NPC are
 * discarded even when an assertion throws. This matters because two of the tests loop over several
 * cases on the same level.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinEconomyEvents;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.quest.QuestData;

import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Real NeoForge right-click rules for the Rune Essence Mine NPC service +
 * quest menu. Drives Aubury's {@code EntityInteract} with a fake player.
 */
@GameTestHolder("anotherscape_rune_shops")
@PrefixGameTestTemplate(false)
public final class RuneEssenceNpcGameTests {

    /** Shop/quest dialogue must not wall off the rune essence mine travel. */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void activeQuestsKeepTravelAndTradeAvailable(GameTestHelper helper) {
        // Each quest id runs with its own fixture, so an advanced objective or closed menu from
        // the first case cannot carry into the second.
        for (String quest : java.util.List.of("into_gielinor", "how_are_we_here")) {
            try (Fixture fixture = fixture(helper)) {
                // Quest state is written as raw NBT in the shape QuestData reads: a completed
                // tutorial, one active quest id and, for the second quest only, per-objective
                // progress.
                CompoundTag state = new CompoundTag();
                state.putString("Completed", "tutorial_island");
                state.putString("Active", quest);
                // For how_are_we_here the two earlier objectives are marked done so the current
                // step is the Aubury one; the NPC also loses map placement and gets the Aubury
                // spawn hub role, the tag that Talk later hands to QuestDialogue.
                if (quest.equals("how_are_we_here")) {
                    CompoundTag objectives = new CompoundTag();
                    objectives.putInt("ask_wise_old_man", 1);
                    objectives.putInt("ask_lumbridge_guide", 1);
                    CompoundTag progress = new CompoundTag();
                    progress.put(quest, objectives);
                    state.put("Progress", progress);
                    fixture.npc().setOsrsMapPlacement(false);
                    fixture.npc().getPersistentData().putString(
                            "anotherscapeSpawnHubRole", "Aubury");
                }
                fixture.player().getPersistentData().put("AnotherscapeQuests", state.copy());
                // This precondition anchors the rest of the test: without an ask_aubury objective
                // here, the later "unchanged" and "advanced" checks would prove nothing.
                var objective = QuestData.currentObjectiveId(fixture.player());
                helper.assertTrue(objective.startsWith("ask_aubury"),
                        "The fixture has an active Aubury objective");

                RuneEssenceNpcMenu menu = interact(helper, fixture);
                // GENERIC_9x1 has nine container slots, and ChestMenu adds the 36 player slots
                // after them, giving 45; the icon slots 2, 4 and 6 are the container indices.
                helper.assertTrue(menu.getType() == MenuType.GENERIC_9x1,
                        "Services use the native one-row menu");
                helper.assertValueEqual(menu.slots.size(), 9 + 36,
                        "Nine service slots plus player inventory");
                helper.assertTrue(menu.getSlot(RuneEssenceNpcMenu.TELEPORT_SLOT)
                        .getItem().is(ModItems.RUNE_ESSENCE.get()), "Teleport occupies slot 2");
                helper.assertValueEqual(menu.getSlot(RuneEssenceNpcMenu.TELEPORT_SLOT)
                                .getItem().getHoverName().getString(),
                        "Teleport to Rune Essence Mine", "Travel destination is explicit");
                helper.assertValueEqual(menu.getSlot(RuneEssenceNpcMenu.TRADE_SLOT)
                        .getItem().getHoverName().getString(), "Trade", "Trade occupies slot 4");
                helper.assertValueEqual(menu.getSlot(RuneEssenceNpcMenu.TALK_SLOT)
                        .getItem().getHoverName().getString(), "Talk", "Talk occupies slot 6");

                // Viewing services is non-destructive. The explicit Talk icon is what
                // deliberately progresses the selected quest's current objective.
                helper.assertValueEqual(QuestData.currentObjectiveId(fixture.player()), objective,
                        "Opening services does not automatically consume quest dialogue");

                // A button-0 PICKUP with an empty cursor is the only click the menu acts on;
                // TestPlayer stores the opened provider's display name in title, which is how the
                // shop opening is observed.
                menu.clicked(RuneEssenceNpcMenu.TRADE_SLOT, 0, ClickType.PICKUP, fixture.player());
                helper.assertValueEqual(fixture.player().title, "Aubury's Rune Shop",
                        "Trade remains usable during the quest");
                helper.assertValueEqual(QuestData.currentObjectiveId(fixture.player()), objective,
                        "Trading preserves the quest step");

                // The trade click left the shop menu open, so the services menu is reopened;
                // TestPlayer.openMenu closes the shop first.
                menu = interact(helper, fixture);
                menu.clicked(RuneEssenceNpcMenu.TALK_SLOT, 0, ClickType.PICKUP, fixture.player());
                // Talk closes the menu before running the quest dialogue, so the player ends on
                // the inventory menu with a different objective id.
                helper.assertTrue(!QuestData.currentObjectiveId(fixture.player()).equals(objective),
                        "Selecting Talk deliberately advances Aubury's active objective");
                helper.assertTrue(fixture.player().containerMenu == fixture.player().inventoryMenu,
                        "Talk closes the services menu");
            }
        }
        helper.succeed();
    }

    /** The service icons are display-only and can never be taken. */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void serviceIconsCannotBeTakenOrUsedAsStorage(GameTestHelper helper) {
        try (Fixture fixture = fixture(helper)) {
            // Hotbar slot 0 appears as menu slot 36, because ChestMenu places the 27 main
            // inventory slots at 9-35 and the hotbar at 36-44; targets 9 and 36 probe both
            // regions, and 36 holds the diamonds.
            fixture.player().getInventory().setItem(0, new ItemStack(Items.DIAMOND, 7));
            RuneEssenceNpcMenu menu = interact(helper, fixture);
            // Copies of every menu stack are taken before any click, and they are compared at the
            // end to show no click moved, split or deleted anything.
            var before = menu.slots.stream().map(slot -> slot.getItem().copy()).toList();

            // Every ClickType other than PICKUP is sent to the three service slots and the two
            // inventory slots; clicked() returns at its type check for each of them.
            for (ClickType actionType : ClickType.values()) {
                if (actionType == ClickType.PICKUP) {
                    continue;
                }
                for (int target : new int[] {
                        RuneEssenceNpcMenu.TELEPORT_SLOT, RuneEssenceNpcMenu.TRADE_SLOT,
                        RuneEssenceNpcMenu.TALK_SLOT, 9, 36}) {
                    menu.clicked(target, 0, actionType, fixture.player());
                }
            }
            for (int slot : new int[] {RuneEssenceNpcMenu.TELEPORT_SLOT,
                    RuneEssenceNpcMenu.TRADE_SLOT, RuneEssenceNpcMenu.TALK_SLOT}) {
                // Button 1 is a right-click pickup, which clicked() rejects because it accepts
                // only button 0; the three vanilla hooks are then called directly because they
                // return fixed refusals.
                menu.clicked(slot, 1, ClickType.PICKUP, fixture.player());
                helper.assertTrue(menu.quickMoveStack(fixture.player(), slot).isEmpty(),
                        "Shift-click cannot take a service icon");
                helper.assertFalse(menu.canDragTo(menu.getSlot(slot)),
                        "Dragging onto service icons is disabled");
                helper.assertFalse(menu.canTakeItemForPickAll(
                                menu.getSlot(slot).getItem(), menu.getSlot(slot)),
                        "Double-click collection cannot take service icons");
            }
            // -999 is the outside-the-window index; a left pickup on it or on slot 36 is ignored
            // because neither is a service slot and clicked() never hands off to vanilla slot
            // handling.
            menu.clicked(36, 0, ClickType.PICKUP, fixture.player());
            menu.clicked(-999, 0, ClickType.PICKUP, fixture.player());
            helper.assertTrue(menu.getCarried().isEmpty(),
                    "Inventory clicks cannot acquire an item through this menu");

            // If a carried stack somehow exists, clicking a service must not delete,
            // overwrite, or activate it.
            menu.setCarried(new ItemStack(Items.GOLD_INGOT, 3));
            // With three gold ingots on the cursor, each click stops at the non-empty carried
            // check before any service branch, so all three ingots stay and the menu stays open.
            for (int slot : new int[] {RuneEssenceNpcMenu.TELEPORT_SLOT,
                    RuneEssenceNpcMenu.TRADE_SLOT, RuneEssenceNpcMenu.TALK_SLOT, 9, 36}) {
                menu.clicked(slot, 0, ClickType.PICKUP, fixture.player());
            }
            helper.assertTrue(menu.getCarried().is(Items.GOLD_INGOT)
                    && menu.getCarried().getCount() == 3,
                    "A carried stack cannot overwrite icons or activate services");
            helper.assertTrue(fixture.player().containerMenu == menu,
                    "Rejected clicks do not activate trade or talk");
            // Index i runs over all 45 slots, so the icons and the player inventory are both
            // checked.
            for (int i = 0; i < before.size(); i++) {
                helper.assertTrue(ItemStack.matches(before.get(i), menu.getSlot(i).getItem()),
                        "All display and inventory stacks remain unchanged at slot " + i);
            }
            // The cursor is emptied before the fixture closes the menu, so the close has no
            // carried stack to deal with.
            menu.setCarried(ItemStack.EMPTY);
        }
        helper.succeed();
    }

    /** Every stale or unauthorised client continuation must cancel safely. */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void staleMenusRejectDistantDeadRemovedAndPetNpcs(GameTestHelper helper) {
        // Each case breaks one different condition of stillValid: range, NPC alive, NPC removed,
        // NPC pet, viewer spectator, viewer alive.
        for (String state : java.util.List.of(
                "distant", "dead", "removed", "pet", "spectator", "dead_player")) {
            try (Fixture fixture = fixture(helper)) {
                RuneEssenceNpcMenu menu = interact(helper, fixture);
                helper.assertTrue(menu.stillValid(fixture.player()), "A nearby live Aubury is usable");
                // Inclusive boundary: exactly eight blocks still permits the menu.
                fixture.player().setPos(fixture.npc().position().add(8.0D, 0.0D, 0.0D));
                helper.assertTrue(menu.stillValid(fixture.player()), "The eight-block range boundary is usable");
                // The player goes back onto the NPC so that only the case's own change can make
                // the menu invalid.
                fixture.player().setPos(fixture.npc().position());

                switch (state) {
                    // 8.1 blocks gives a squared distance of 65.61, just over the limit of 64 that
                    // the 8.0 check met exactly.
                    case "distant" -> fixture.player().setPos(fixture.npc().position().add(8.1D, 0.0D, 0.0D));
                    case "dead" -> fixture.npc().setHealth(0.0F);
                    case "removed" -> fixture.npc().discard();
                    case "pet" -> fixture.npc().setPetOwner(fixture.player());
                    case "spectator" -> fixture.player().setGameMode(GameType.SPECTATOR);
                    case "dead_player" -> fixture.player().setHealth(0.0F);
                    // A case name added to the list without a matching setup fails here.
                    default -> throw new AssertionError(state);
                }
                helper.assertFalse(menu.stillValid(fixture.player()),
                        state + " invalidates an open menu");
                // The position is recorded before the clicks, so a teleport from the stale menu
                // would show up as a moved player.
                var position = fixture.player().position();
                for (int slot : new int[] {RuneEssenceNpcMenu.TELEPORT_SLOT,
                        RuneEssenceNpcMenu.TRADE_SLOT, RuneEssenceNpcMenu.TALK_SLOT}) {
                    menu.clicked(slot, 0, ClickType.PICKUP, fixture.player());
                }
                // Each rejected click leaves the stale menu as the open one, because a trade would
                // have replaced it and a talk would have closed it.
                helper.assertTrue(fixture.player().containerMenu == menu,
                        state + " cannot use travel, trade or talk");
                helper.assertValueEqual(fixture.player().position(), position,
                        state + " cannot teleport");
                // Only the NPC-side cases are re-interacted; after closing, a fresh right-click
                // must leave the event uncanceled, which means the handler declined it, unlike the
                // canceled event that interact() requires.
                if (java.util.List.of("dead", "removed", "pet").contains(state)) {
                    fixture.player().closeContainer();
                    var interact = new PlayerInteractEvent.EntityInteract(
                            fixture.player(), InteractionHand.MAIN_HAND, fixture.npc());
                    CoinEconomyEvents.onNpcInteract(interact);
                    helper.assertFalse(interact.isCanceled(),
                            state + " cannot reopen NPC services");
                }
            }
        }
        helper.succeed();
    }

    /** The saved viewer and level are both part of the menu's lifetime. */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void servicesRequireTheOriginalViewerAndDimension(GameTestHelper helper) {
        try (Fixture fixture = fixture(helper)) {
            RuneEssenceNpcMenu menu = interact(helper, fixture);

            // Even exactly coincident with the NPC, a different viewer cannot use it.
            TestPlayer stranger = new TestPlayer(helper.getLevel());
            // The stranger stands exactly where the viewer stands, so only the viewer identity
            // check in stillValid can reject it.
            stranger.setPos(fixture.player().position());
            try {
                helper.assertFalse(menu.stillValid(stranger), "A different player cannot use the viewer's menu");
                // clicked() runs stillValid against the clicking player, so the stranger's click
                // returns before any service runs.
                menu.clicked(RuneEssenceNpcMenu.TRADE_SLOT, 0, ClickType.PICKUP, stranger);
                helper.assertTrue(fixture.player().containerMenu == menu,
                        "Another player's click cannot open the viewer's shop");
            } finally {
                // Discarding in finally removes the extra player even when an assertion above
                // throws.
                stranger.discard();
            }

            // The same position in a second dimension is a different NPC service.
            net.minecraft.server.level.ServerLevel nether =
                    helper.getLevel().getServer().getLevel(Level.NETHER);
            // The test depends on the server having a nether level loaded that is distinct from
            // the test level.
            helper.assertTrue(nether != null && nether != helper.getLevel(),
                    "A second dimension is available");
            // A second Aubury is created in the nether and placed at the player's coordinates, so
            // the positions match but the levels do not.
            OsrsNpcEntity remote = aubury(nether);
            remote.setPos(fixture.player().position());
            try {
                // open() goes through the TestPlayer override, which closes the fixture's menu and
                // makes the remote menu current.
                RuneEssenceNpcMenu.open(fixture.player(), remote);
                var remoteMenu = fixture.player().containerMenu;
                helper.assertFalse(remoteMenu.stillValid(fixture.player()),
                        "Matching coordinates in another dimension are invalid");
                remoteMenu.clicked(RuneEssenceNpcMenu.TRADE_SLOT, 0,
                        ClickType.PICKUP, fixture.player());
                helper.assertTrue(fixture.player().containerMenu == remoteMenu,
                        "Remote NPC cannot open a shop");
                // enterFromNpc is called directly because the menu's own checks would stop a
                // teleport click before travel ran.
                helper.assertFalse(RuneEssenceMineTravel.enterFromNpc(fixture.player(), remote),
                        "The shared travel entry also rejects a different dimension");
            } finally {
                remote.discard();
            }
        }
        helper.succeed();
    }

    /**
     * Fires the EntityInteract a main-hand right-click on the NPC would produce, requires the
     * handler to cancel it and leave a RuneEssenceNpcMenu open, and returns that menu for
     * clicking.
     */
    private static RuneEssenceNpcMenu interact(GameTestHelper helper, Fixture fixture) {
        var interact = new PlayerInteractEvent.EntityInteract(
                fixture.player(), InteractionHand.MAIN_HAND, fixture.npc());
        CoinEconomyEvents.onNpcInteract(interact);
        helper.assertTrue(interact.isCanceled(), "Aubury handles right-click");
        helper.assertTrue(fixture.player().containerMenu instanceof RuneEssenceNpcMenu,
                "Right-click opens selectable services");
        return (RuneEssenceNpcMenu) fixture.player().containerMenu;
    }

    /**
     * Player and NPC are put at the bottom centre of the same block inside the test structure, so
     * their distance is zero and within range.
     */
    private static Fixture fixture(GameTestHelper helper) {
        TestPlayer player = new TestPlayer(helper.getLevel());
        OsrsNpcEntity npc = aubury(helper.getLevel());
        var position = net.minecraft.world.phys.Vec3.atBottomCenterOf(
                helper.absolutePos(new BlockPos(3, 2, 3)));
        player.setPos(position);
        npc.setPos(position);
        return new Fixture(player, npc);
    }

    /**
     * Looks up the mage shopkeeper type by id and creates a fresh instance with map placement on;
     * a null from create fails the test with a clear message.
     */
    private static OsrsNpcEntity aubury(net.minecraft.server.level.ServerLevel level) {
        var type = BuiltInRegistries.ENTITY_TYPE.get(
                ResourceLocation.parse("anotherscape:mage_shopkeeper"));
        OsrsNpcEntity npc = (OsrsNpcEntity) type.create(level);
        if (npc == null) throw new AssertionError("Aubury is registered");
        npc.setOsrsMapPlacement(true);
        return npc;
    }

    /**
     * close() shuts any open menu first, then discards both entities.
     */
    private record Fixture(TestPlayer player, OsrsNpcEntity npc) implements AutoCloseable {
        @Override
        public void close() {
            player.closeContainer();
            player.discard();
            npc.discard();
        }
    }

    /**
     * Fake player whose openMenu closes any current menu, records the provider's display name in
     * title for assertions and installs the created menu with window id 1.
     */
    private static final class TestPlayer extends FakePlayer {
        private String title;

        TestPlayer(net.minecraft.server.level.ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "EssenceNpcTest"));
            // Survival mode keeps isSpectator false, which stillValid requires.
            setGameMode(GameType.SURVIVAL);
        }

        @Override
        public OptionalInt openMenu(MenuProvider menu) {
            closeContainer();
            this.title = menu.getDisplayName().getString();
            containerMenu = menu.createMenu(1, getInventory(), this);
            return OptionalInt.of(1);
        }
    }
}
