/*
 * GameTests in the anotherscape_clues batch checking that clue scroll copies keep independent
 * progress. Two copies must take separate slots and advance separately. Banking and withdrawing
 * must keep each copy's data. One dig must complete only one of two matching scrolls. Active
 * targets must be listed once each, across the inventory and the off hand. The helpers write clue
 * state straight into the CUSTOM_DATA component under AnotherscapeClue, using the Stage and
 * Objective keys, so a test can jump to any stage without playing the earlier ones. Each check
 * builds a fresh survival FakePlayer with a random UUID.
 */
package com.alsavia.anotherscape.item;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.PrivateBankMenu;
import com.alsavia.anotherscape.economy.PrivateBankStorage;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Turning the prefix off makes template names such as "pvm_empty" be used as written, not prefixed
 * with the class name.
 */
@GameTestHolder("anotherscape_clues")
@PrefixGameTestTemplate(false)
public final class ClueScrollGameTests {
  @GameTest(template = "pvm_empty", timeoutTicks = 200)
  public static void duplicateTiersProgressAndFinishIndependently(GameTestHelper helper) {
    // Covers every tier scroll, then the generic CLUE_SCROLL, which is checked against MEDIUM
    // caskets; each call gets its own player.
    for (ClueTier tier : ClueTier.values()) {
      verifyTwoScrolls(
          helper, (ClueScrollItem) ModItems.clueScroll(tier).get(), tier);
    }
    verifyTwoScrolls(helper, (ClueScrollItem) ModItems.CLUE_SCROLL.get(), ClueTier.MEDIUM);
    helper.succeed();
  }

  private static void verifyTwoScrolls(
      GameTestHelper helper, ClueScrollItem item, ClueTier tier) {
    FakePlayer player = player(helper.getLevel());
    Inventory inventory = player.getInventory();
    // Expects the item not to stack: the stack of two must split into slots 0 and 1 with one
    // scroll each.
    helper.assertTrue(inventory.add(new ItemStack(item, 2)),
        tier + " allows acquiring two copies together");
    ItemStack first = inventory.getItem(0);
    ItemStack second = inventory.getItem(1);
    helper.assertTrue(first.is(item) && second.is(item)
        && first.getCount() == 1 && second.getCount() == 1,
        tier + " copies occupy separate slots");

    // The test relies on use() completing the "precious_stone" objective while a diamond is
    // carried.
    inventory.setItem(2, new ItemStack(Items.DIAMOND));
    setStep(second, 0, "precious_stone");
    CompoundTag untouched = data(second);
    // Each pass rewrites the first scroll's stage. The stage is checked only before the last step,
    // because the final use consumes the scroll and awards a casket.
    for (int stage = 0; stage < tier.steps(); stage++) {
      setStep(first, stage, "precious_stone");
      item.use(player.level(), player, InteractionHand.MAIN_HAND);
      helper.assertValueEqual(data(second), untouched,
          tier + " solving the first never changes the second");
      if (stage + 1 < tier.steps()) {
        helper.assertValueEqual(
            data(first).getCompound("AnotherscapeClue").getInt("Stage"),
            stage + 1, tier + " only the used scroll advances");
      }
    }
    helper.assertValueEqual(count(player, item), 1,
        tier + " consumes only one scroll");
    helper.assertValueEqual(count(
        player, (Item) ModItems.rewardCasket(tier).get()), 1,
        tier + " awards exactly one casket");

    // With slot 0 now empty, selecting slot 1 makes the second scroll the main-hand item for
    // use().
    inventory.selected = 1;
    for (int stage = 0; stage < tier.steps(); stage++) {
      setStep(second, stage, "precious_stone");
      item.use(player.level(), player, InteractionHand.MAIN_HAND);
    }
    helper.assertValueEqual(count(player, item), 0,
        tier + " both scrolls can finish");
    helper.assertValueEqual(count(
        player, (Item) ModItems.rewardCasket(tier).get()), 2,
        tier + " two completed scrolls award two caskets");
  }

  @GameTest(template = "pvm_empty", timeoutTicks = 200)
  public static void bankRoundTripKeepsSeparateProgress(GameTestHelper helper) {
    FakePlayer player = player(helper.getLevel());
    ItemStack first = new ItemStack((ItemLike) ModItems.CLUE_SCROLL_HARD.get());
    ItemStack second = new ItemStack((ItemLike) ModItems.CLUE_SCROLL_HARD.get());
    setStep(first, 1, "dig_lumbridge_castle");
    setStep(second, 2, "dig_draynor_village");
    player.getInventory().setItem(9, first);
    player.getInventory().setItem(10, second);
    CompoundTag firstData = data(first);
    CompoundTag secondData = data(second);

    // Relies on menu indices 54 and 55 being player slots 9 and 10. Closing the menu is expected
    // to store the scrolls in bank slots 0 and 1, in order.
    PrivateBankMenu menu = new PrivateBankMenu(7, player.getInventory(), player);
    player.containerMenu = menu;
    menu.quickMoveStack(player, 54);
    menu.quickMoveStack(player, 55);
    menu.removed(player);

    // Reopening storage reads back what removed() saved, so the check covers persistence and not
    // just the live menu.
    PrivateBankStorage.Bank saved = PrivateBankStorage.open(player);
    helper.assertValueEqual(data(saved.getItem(0)), firstData,
        "first banked progress survives reload");
    helper.assertValueEqual(data(saved.getItem(1)), secondData,
        "second banked progress survives reload");

    PrivateBankMenu reopened = new PrivateBankMenu(8, player.getInventory(), player);
    player.containerMenu = reopened;
    // A new menu with another container id moves bank slots 0 and 1 back into the inventory.
    reopened.quickMoveStack(player, 0);
    reopened.quickMoveStack(player, 1);
    helper.assertValueEqual(count(
        player, (Item) ModItems.CLUE_SCROLL_HARD.get()), 2,
        "both banked clues can be withdrawn");
    // The whole custom data is compared, so both stage and objective must match exactly.
    helper.assertTrue(hasData(player, firstData) && hasData(player, secondData),
        "withdrawal retains both independent objectives and stages");
    helper.succeed();
  }

  @GameTest(template = "pvm_empty", timeoutTicks = 200)
  public static void oneActionCompletesOnlyOneMatchingScroll(GameTestHelper helper) {
    // Digging needs the OSRS dimension, fetched from the server instead of the test level. The
    // block position comes from the step's OSRS coordinates at height 64.
    ServerLevel level = helper.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
    helper.assertTrue(level != null, "OSRS world is available");
    FakePlayer player = player(level);
    ClueStepCatalog.Step step = ClueStepCatalog.byId("dig_lumbridge_castle").orElseThrow();
    BlockPos pos = new BlockPos(OsrsMapData.minecraftX(step.location().osrsX()),
        64, OsrsMapData.minecraftZ(step.location().osrsY()));
    ItemStack first = new ItemStack((ItemLike) ModItems.CLUE_SCROLL_MEDIUM.get());
    ItemStack second = new ItemStack((ItemLike) ModItems.CLUE_SCROLL_MEDIUM.get());
    // Both scrolls sit on their final stage, so a single successful dig consumes one scroll and
    // awards a casket.
    setStep(first, ClueTier.MEDIUM.steps() - 1, step.id());
    setStep(second, ClueTier.MEDIUM.steps() - 1, step.id());
    player.getInventory().setItem(0, first);
    player.getInventory().setItem(1, second);
    CompoundTag untouched = data(second);

    // Two identical digs are expected to complete one scroll each, never both at once.
    helper.assertValueEqual(
        ClueScrollItem.handleAction(player, ClueStepCatalog.Action.DIG, "", pos),
        ClueScrollItem.ActionOutcome.COMPLETED,
        "first dig completes the first scroll");
    helper.assertValueEqual(data(second), untouched,
        "same objective on the second is untouched");
    helper.assertValueEqual(count(player, (Item)
        ModItems.REWARD_CASKET_MEDIUM.get()), 1, "one dig awards one casket");

    helper.assertValueEqual(
        ClueScrollItem.handleAction(player, ClueStepCatalog.Action.DIG, "", pos),
        ClueScrollItem.ActionOutcome.COMPLETED,
        "a second dig completes the second scroll");
    helper.assertValueEqual(count(player, (Item)
        ModItems.REWARD_CASKET_MEDIUM.get()), 2, "each matching scroll awards its own casket");
    helper.succeed();
  }

  @GameTest(template = "pvm_empty", timeoutTicks = 200)
  public static void allCarriedClueTargetsRemainVisible(GameTestHelper helper) {
    FakePlayer player = player(helper.getLevel());
    ItemStack first = new ItemStack((ItemLike) ModItems.CLUE_SCROLL_MEDIUM.get());
    ItemStack second = new ItemStack((ItemLike) ModItems.CLUE_SCROLL_MEDIUM.get());
    // The copy in slot 5 shares the slot 0 objective, and the second scroll sits in the off hand.
    // The expected list names each objective once, lumbridge first.
    setStep(first, 0, "dig_lumbridge_castle");
    setStep(second, 1, "dig_draynor_village");
    player.getInventory().setItem(0, first);
    player.setItemInHand(InteractionHand.OFF_HAND, second);
    player.getInventory().setItem(5, first.copy());

    helper.assertValueEqual(
        ClueScrollItem.activeActionSteps(player).stream()
            .map(ClueStepCatalog.Step::id).toList(),
        List.of("dig_lumbridge_castle", "dig_draynor_village"),
        "all distinct targets are visible, including the offhand");
    helper.succeed();
  }

  private static FakePlayer player(ServerLevel level) {
    FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ClueTest"));
    player.setGameMode(GameType.SURVIVAL);
    return player;
  }

  /**
   * Replaces only the AnotherscapeClue compound and keeps any other custom data keys.
   */
  private static void setStep(ItemStack stack, int stage, String objective) {
    CompoundTag custom = data(stack);
    CompoundTag clue = new CompoundTag();
    clue.putInt("Stage", stage);
    clue.putString("Objective", objective);
    custom.put("AnotherscapeClue", clue);
    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
  }

  private static CompoundTag data(ItemStack stack) {
    // copyTag returns a separate tag, so editing it does not change the stack. A stack without
    // custom data yields an empty tag.
    return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
  }

  private static int count(FakePlayer player, Item item) {
    return player.getInventory().countItem(item);
  }

  /**
   * Looks for any inventory slot whose custom data exactly equals the expected tag.
   */
  private static boolean hasData(FakePlayer player, CompoundTag expected) {
    for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
      if (data(player.getInventory().getItem(slot)).equals(expected)) {
        return true;
      }
    }
    return false;
  }
}
