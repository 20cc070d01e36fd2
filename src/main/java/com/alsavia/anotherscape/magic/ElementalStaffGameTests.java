/*
 * Game tests for the elemental staffs and the rune planner they feed, each run in an empty
 * template with a fresh fake player. The player helper writes Magic experience, the selected
 * combat spell and its spellbook into persistent skill data, and selects hotbar slot 0 so the main
 * hand is slot 0 and runes placed in slots 1 to 3 stay separate. Each test then places staffs,
 * tomes and rune stacks, asks RuneInventory for a cost plan or casts through CombatSpellCasting or
 * the item's use method, and asserts both the outcome and the rune counts left afterwards.
 */
package com.alsavia.anotherscape.magic;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.economy.OsrsShopTrading;
import com.alsavia.anotherscape.item.ElementalStaffItem;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.TeleportBookDestination;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_elemental_staffs")
@PrefixGameTestTemplate(false)
public final class ElementalStaffGameTests {
    @GameTest(template = "pvm_empty")
    public static void allFourStaffsSupplyOnlyTheirElementWhileWielded(GameTestHelper h) {
        // Each element gets its own new player, so a staff or stack from one pass cannot carry
        // over into the next.
        for (RuneType element : List.of(RuneType.AIR, RuneType.WATER, RuneType.EARTH, RuneType.FIRE)) {
            FakePlayer player = player(h, CombatSpell.WIND_STRIKE, 99);
            ItemStack staff = item("staff_of_" + element.id());
            h.assertTrue(staff.getItem() instanceof ElementalStaffItem, element + " staff is registered");
            h.assertValueEqual(staff.getMaxStackSize(), 1, "Staffs cannot stack");
            h.assertValueEqual(OsrsShopTrading.baseBuyPrice(staff), 1500L,
                    "Staff can be bought from Aubury for 1,500 coins at full stock");
            player.setItemInHand(InteractionHand.MAIN_HAND, staff);
            // A staff in the main hand is expected to cover a cost of 100 of its element with no
            // runes carried at all.
            h.assertTrue(RuneInventory.plan(player, Map.of(element, 100)).castable(), "Unlimited " + element);

            // Picks a second element that can never equal the wielded one: FIRE when the staff is
            // air, AIR for every other staff.
            RuneType other = element == RuneType.AIR ? RuneType.FIRE : RuneType.AIR;
            h.assertFalse(RuneInventory.plan(player, Map.of(other, 1)).castable(), "Does not supply " + other);
            h.assertFalse(RuneInventory.plan(player, Map.of(RuneType.MIND, 1)).castable(), "No free catalysts");

            // The same stack is then moved to an inventory slot and then to the off hand; the test
            // requires that both positions supply nothing.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.getInventory().setItem(1, staff);
            h.assertFalse(RuneInventory.plan(player, Map.of(element, 1)).castable(), "Carried staff is inactive");
            player.getInventory().setItem(1, ItemStack.EMPTY);
            player.setItemInHand(InteractionHand.OFF_HAND, staff);
            h.assertFalse(RuneInventory.plan(player, Map.of(element, 1)).castable(), "Offhand staff is inactive");
            h.assertFalse(CombatSpellCasting.castFromStaff(h.getLevel(), player, InteractionHand.OFF_HAND),
                    "Offhand staff cannot cast");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void castsWithoutElementalRunesAndRetainsCooldown(GameTestHelper h) {
        FakePlayer player = player(h, CombatSpell.FIRE_STRIKE, 99);
        ItemStack staff = item("staff_of_fire");
        player.setItemInHand(InteractionHand.MAIN_HAND, staff);
        // The expected counts below, 4 air down to 2 and 2 mind down to 1, mean Fire Strike
        // charges 2 air and 1 mind, while its fire part is covered by the staff.
        player.getInventory().setItem(1, new ItemStack(RuneType.AIR.item(), 4));
        player.getInventory().setItem(2, new ItemStack(RuneType.MIND.item(), 2));

        h.assertTrue(staff.getItem().use(h.getLevel(), player, InteractionHand.MAIN_HAND).getResult()
                .consumesAction(), "Right-click casts with zero fire runes");
        h.assertValueEqual(player.getInventory().countItem(RuneType.AIR.item()), 2, "Air consumed");
        h.assertValueEqual(player.getInventory().countItem(RuneType.MIND.item()), 1, "Mind consumed");
        h.assertTrue(player.getMainHandItem() == staff && staff.getCount() == 1 && staff.getDamageValue() == 0,
                "Staff is reusable without charges or damage");
        // The second cast comes straight after the first, so it falls inside the spell cooldown
        // and must fail before any runes are charged.
        h.assertFalse(CombatSpellCasting.castFromStaff(h.getLevel(), player, InteractionHand.MAIN_HAND),
                "Immediate second cast is blocked");
        h.assertValueEqual(player.getInventory().countItem(RuneType.MIND.item()), 1,
                "Cooldown spends nothing");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void staffAndTomePreserveRunesAndPayRemainingCombinationCosts(GameTestHelper h) {
        FakePlayer player = player(h, CombatSpell.FIRE_STRIKE, 99);
        player.setItemInHand(InteractionHand.MAIN_HAND, item("staff_of_air"));
        // Air comes from the main-hand staff and fire from the off-hand tome, so the plan is
        // expected to charge only the mind rune while the carried air and fire stay untouched.
        player.setItemInHand(InteractionHand.OFF_HAND, item("tome_of_fire"));
        player.getInventory().setItem(1, new ItemStack(RuneType.MIND.item(), 2));
        player.getInventory().setItem(2, new ItemStack(RuneType.AIR.item(), 10));
        player.getInventory().setItem(3, new ItemStack(RuneType.FIRE.item(), 10));

        RuneInventory.CastCost cost = RuneInventory.plan(player, CombatSpell.FIRE_STRIKE);
        h.assertTrue(cost.castable() && cost.use().equals(Map.of(RuneType.MIND, 1)), "Staff and tome combine");
        RuneInventory.consume(player, cost);
        h.assertValueEqual(player.getInventory().countItem(RuneType.AIR.item()), 10, "Air preserved");
        h.assertValueEqual(player.getInventory().countItem(RuneType.FIRE.item()), 10, "Fire preserved");

        // Removing the tome leaves fire unsupplied; the three smoke runes in slot 3 must then be
        // charged in full for it, even though the staff already covers their air half.
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.getInventory().setItem(3, new ItemStack(RuneType.SMOKE.item(), 3));
        cost = RuneInventory.plan(player, CombatSpell.FIRE_STRIKE);
        h.assertTrue(cost.castable() && cost.use().equals(Map.of(RuneType.SMOKE, 3, RuneType.MIND, 1)),
                "Combination runes still pay for the unsupplied element");
        RuneInventory.consume(player, cost);
        h.assertValueEqual(player.getInventory().countItem(RuneType.SMOKE.item()), 0, "Smoke consumed");
        h.assertValueEqual(player.getInventory().countItem(RuneType.AIR.item()), 10,
                "Staff still preserves air");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void shortagesAndLevelRestrictionsDoNotConsumeRunes(GameTestHelper h) {
        // A Magic level of 1 is below Fire Surge's requirement, so the cast is refused and the 2
        // wrath runes stay where they are.
        FakePlayer player = player(h, CombatSpell.FIRE_SURGE, 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, item("staff_of_fire"));
        player.getInventory().setItem(1, new ItemStack(RuneType.AIR.item(), 20));
        player.getInventory().setItem(2, new ItemStack(RuneType.WRATH.item(), 2));
        h.assertFalse(CombatSpellCasting.castFromStaff(h.getLevel(), player, InteractionHand.MAIN_HAND),
                "Staff cannot bypass Magic level");
        h.assertValueEqual(player.getInventory().countItem(RuneType.WRATH.item()), 2,
                "No runes spent on failure");

        // A new player at level 99 with 20 air but no mind rune checks that a partial shortage
        // spends nothing, not even the air.
        player = player(h, CombatSpell.FIRE_STRIKE, 99);
        player.setItemInHand(InteractionHand.MAIN_HAND, item("staff_of_fire"));
        player.getInventory().setItem(1, new ItemStack(RuneType.AIR.item(), 20));
        h.assertFalse(CombatSpellCasting.castFromStaff(h.getLevel(), player, InteractionHand.MAIN_HAND),
                "Missing mind rune still blocks casting");
        h.assertValueEqual(player.getInventory().countItem(RuneType.AIR.item()), 20, "Shortage is atomic");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void staffCanCastOtherElementsAndSupplyUtilityCosts(GameTestHelper h) {
        FakePlayer player = player(h, CombatSpell.WIND_STRIKE, 99);
        player.setItemInHand(InteractionHand.MAIN_HAND, item("staff_of_fire"));
        player.getInventory().setItem(1, new ItemStack(RuneType.AIR.item(), 1));
        player.getInventory().setItem(2, new ItemStack(RuneType.MIND.item(), 1));
        // A fire staff does not restrict the player to fire spells: Wind Strike casts here by
        // paying its 1 air and 1 mind from the inventory.
        h.assertTrue(CombatSpellCasting.castFromStaff(h.getLevel(), player, InteractionHand.MAIN_HAND),
                "Fire staff can cast Wind Strike with its full rune cost");

        player.getInventory().setItem(1, new ItemStack(RuneType.NATURE.item(), 1));
        h.assertTrue(RuneInventory.plan(player, CombatSpell.HIGH_ALCHEMY).castable(),
                "High Alchemy uses unlimited fire");
        // The four-argument plan is expected to fail although the plain plan just succeeded; the
        // assertion message ties this to the alchemy target taking up the lone nature rune.
        h.assertFalse(RuneInventory.plan(player, CombatSpell.HIGH_ALCHEMY, 1, 1).castable(),
                "Reserved alchemy target cannot also pay the nature rune cost");

        player.getInventory().setItem(2, new ItemStack(RuneType.LAW.item(), 1));
        player.getInventory().setItem(3, new ItemStack(RuneType.AIR.item(), 3));
        // The teleport cost is checked to leave FIRE out of the runes it charges, because the
        // wielded staff supplies it.
        RuneInventory.CastCost teleport = RuneInventory.plan(player, TeleportBookDestination.VARROCK.runeCosts());
        h.assertTrue(teleport.castable() && !teleport.use().containsKey(RuneType.FIRE),
                "Teleport book also uses the staff");
        h.succeed();
    }

    /**
     * Looks up an item by path in the "anotherscape" namespace; the item registry hands back its
     * default item for an unknown id, so the instanceof assertion in the first test is what
     * catches a staff that was never registered.
     */
    private static ItemStack item(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("anotherscape", id)));
    }

    /**
     * The random UUID gives every call its own player identity, so tests and loop passes never
     * share state tied to a player.
     */
    private static FakePlayer player(GameTestHelper h, CombatSpell spell, int level) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "StaffTest"));
        player.setPos(Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(2, 3, 2))));
        // Selecting slot 0 makes setItemInHand(MAIN_HAND) write to slot 0, so it never overwrites
        // the rune stacks the tests place in slots 1 to 3.
        player.getInventory().selected = 0;
        CompoundTag root = new CompoundTag();
        CompoundTag xp = new CompoundTag();
        // Stores the experience total for the requested level, so level checks read exactly that
        // Magic level.
        xp.putLong("magic", SkillsBookData.experienceForLevel(level));
        root.put("Experience", xp);
        root.putBoolean("Initialized", true);
        root.putString("SelectedCombatSpell", spell.id());
        root.putString("ActiveSpellbook", spell.book().id());
        player.getPersistentData().put("AnotherscapeSkillProgress", root);
        return player;
    }
}
