/*
 * These game tests check that pet reward items carry Soulbound when they are granted, and that
 * removing it at a grindstone lasts. Each test builds its own fake player and creates rewards
 * through BossPetItem or the reward helpers. Results are inspected with
 * AccessoryEffects.hasSoulBound. A disenchanted stack is always made the same way: put the stack
 * in grindstone input slot 0, then copy what appears in output slot 2. The tests cover inventory
 * ticks, save and reload, summoning and picking up followers, and the split between kept and
 * dropped items on death.
 */
package com.alsavia.anotherscape.pet;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.EarlyOsrsQuestNpcs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_pet_soulbound")
@PrefixGameTestTemplate(false)
public final class PetSoulboundGameTests {
    /**
     * Soulbound must not be tagged as a curse, because a grindstone does not strip curses. Every
     * registered BossPetItem must then produce a reward whose Soulbound level is exactly 1.
     */
    @GameTest(template = "pvm_empty")
    public static void everyRegisteredPetRewardHasRemovableSoulbound(GameTestHelper h) {
        var registries = h.getLevel().registryAccess();
        var soulbound = registries.registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(AccessoryEffects.SOUL_BOUND);
        h.assertTrue(!soulbound.is(EnchantmentTags.CURSE),
                "Soulbound can be removed by a grindstone");

        int tested = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BossPetItem)) {
                continue;
            }
            ItemStack reward = BossPetItem.createReward(item, registries);
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            h.assertValueEqual(EnchantmentHelper.getItemEnchantmentLevel(soulbound, reward), 1,
                    id + " is awarded with Soulbound I before entering an inventory");
            tested++;
        }
        // Requiring more than 40 makes a broken instanceof filter fail, instead of passing after
        // zero iterations.
        h.assertTrue(tested > 40,
                "Checks the full registry, including boss, skilling, cat, and dog pets");
        h.succeed();
    }

    /**
     * Runs the full cycle for each pet: receive, disenchant, take, tick, then save and reload. A
     * custom name and a custom-data integer ride along so the test can prove both survive.
     */
    @GameTest(template = "pvm_empty")
    public static void grindstoneRemovalSurvivesInventoryTicksAndSavingForEveryPet(GameTestHelper h) {
        var player = player(h);
        var registries = h.getLevel().registryAccess();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BossPetItem)) {
                continue;
            }
            // Clearing at the start of each iteration keeps earlier pets' stacks out of the slot
            // scan below.
            player.getInventory().clearContent();
            ItemStack original = new ItemStack(item);
            original.set(DataComponents.CUSTOM_NAME, Component.literal("My companion"));
            CustomData.update(DataComponents.CUSTOM_DATA, original,
                    tag -> tag.putInt("petTestState", 42));
            player.getInventory().setItem(0, original);
            // The stack was built plain with new ItemStack, and the same object is checked
            // afterwards. The assertion therefore passes only if this tick enchants the stack held
            // in slot 0.
            player.getInventory().tick();
            h.assertTrue(AccessoryEffects.hasSoulBound(original, registries),
                    "Received pet gains Soulbound");

            // Taking the stack out of the inventory leaves the grindstone holding the only copy.
            player.getInventory().removeItemNoUpdate(0);
            var grindstone = new GrindstoneMenu(1, player.getInventory());
            h.assertTrue(grindstone.getSlot(0).mayPlace(original),
                    "Grindstone accepts enchanted pets");
            grindstone.getSlot(0).set(original);
            // The output slot fills as soon as the input is set. It is copied because quick-moving
            // it below empties the slot.
            ItemStack result = grindstone.getSlot(2).getItem().copy();
            h.assertTrue(!result.isEmpty() && result.is(item),
                    "Grindstone returns the same pet");
            h.assertTrue(!AccessoryEffects.hasSoulBound(result, registries),
                    "Grindstone removes Soulbound");
            // Quick-moving from output slot 2 puts the result into the player inventory, which the
            // tick and scan below then inspect.
            h.assertTrue(!grindstone.quickMoveStack(player, 2).isEmpty(),
                    "Player can take the disenchanted pet");

            // A normal inventory tick must not re-enchant the disenchanted pet.
            player.getInventory().tick();
            // Every slot is scanned because quick-move chooses the destination slot.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack returned = player.getInventory().getItem(slot);
                if (!returned.isEmpty()) {
                    h.assertTrue(!AccessoryEffects.hasSoulBound(returned, registries),
                            "Taking the output does not re-enchant it");
                }
            }

            // A save and reload must see the same disenchanted item.
            ItemStack reloaded = ItemStack.parse(registries, result.save(registries)).orElseThrow();
            // With the inventory cleared, add places the reloaded stack in slot 0, the slot the
            // following reads use.
            player.getInventory().clearContent();
            player.getInventory().add(reloaded);
            player.getInventory().tick();
            ItemStack saved = player.getInventory().getItem(0);
            h.assertTrue(!AccessoryEffects.hasSoulBound(saved, registries),
                    "Reloading does not re-enchant it");
            h.assertTrue(saved.getHoverName().getString().equals("My companion"),
                    "Pet name is preserved");
            // The CustomData.EMPTY default avoids a null when the component is missing, so a lost
            // tag reads as 0 and fails against 42.
            h.assertValueEqual(saved.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .copyTag().getInt("petTestState"), 42, "Pet state is preserved");
        }
        h.succeed();
    }

    /**
     * Each starter choice, 0 and 1, gets a fresh player so slot 0 holds only that choice's pet.
     * The skilling and quest checks run before any tick, so their Soulbound must come from reward
     * creation itself.
     */
    @GameTest(template = "pvm_empty")
    public static void starterSkillingAndQuestRewardsAreEnchantedImmediately(GameTestHelper h) {
        for (int choice : new int[] {0, 1}) {
            var player = player(h);
            h.assertTrue(SkillProgress.chooseStarterPet(player, choice),
                    "Starter choice succeeds");
            h.assertTrue(AccessoryEffects.hasSoulBound(player.getInventory().getItem(0),
                            player.registryAccess()), "Both starter options arrive enchanted");
        }

        var player = player(h);
        h.assertTrue(SkillingPetRewards.awardPet(player, "beaver", Component.literal("test")),
                "Skilling award succeeds");
        h.assertTrue(AccessoryEffects.hasSoulBound(player.getInventory().getItem(0),
                player.registryAccess()), "Skilling reward is enchanted before any tick");

        player.getInventory().clearContent();
        // The kitten arrives as an active follower, so the inventory stays empty until pickUpPet
        // turns the first owned pet back into an item.
        EarlyOsrsQuestNpcs.grantGertrudesKitten(player);
        h.assertTrue(player.getInventory().isEmpty(),
                "The quest kitten is out instead of also existing as an item");
        var kitten = BossPetItem.findOwnedPets(player).getFirst();
        h.assertTrue(BossPetItem.pickUpPet(player, kitten),
                "The quest kitten returns its reward item on pickup");
        h.assertTrue(AccessoryEffects.hasSoulBound(player.getInventory().getItem(0),
                player.registryAccess()), "Quest kitten is enchanted before any tick");
        BossPetItem.dismissOwnedPets(player);
        h.succeed();
    }

    /**
     * A beaver reward is disenchanted, summoned with use, then picked up again. The identity copy
     * is taken before summoning consumes the stack, so matchingActivePet can still find the
     * follower.
     */
    @GameTest(template = "pvm_empty")
    public static void pickingUpFollowersPreservesDisenchantmentAndReturnsTheItemOnce(GameTestHelper h) {
        var player = player(h);
        var item = (BossPetItem) OsrsGeneratedContent.BEAVER_PET_ITEM.get();
        ItemStack original = BossPetItem.createReward(item, player.registryAccess());
        var grindstone = new GrindstoneMenu(1, player.getInventory());
        grindstone.getSlot(0).set(original);
        ItemStack disenchanted = grindstone.getSlot(2).getItem().copy();
        ItemStack identity = disenchanted.copy();

        player.getInventory().setItem(0, disenchanted);
        item.use(h.getLevel(), player, InteractionHand.MAIN_HAND);
        h.assertTrue(player.getInventory().isEmpty(), "Summoning removes the disenchanted item");
        var pet = item.matchingActivePet(player, identity);
        h.assertTrue(pet != null && BossPetItem.pickUpPet(player, pet), "Follower can be picked up");
        player.getInventory().tick();
        h.assertTrue(!AccessoryEffects.hasSoulBound(player.getInventory().getItem(0),
                player.registryAccess()), "Summoning and retrieving an existing pet does not re-enchant its token");

        player.getInventory().clearContent();
        // Picking up the same follower a second time must return false and add nothing, so one
        // follower yields its item only once.
        h.assertFalse(BossPetItem.pickUpPet(player, pet), "A collected follower cannot return another item");
        h.assertTrue(player.getInventory().isEmpty(), "Pickup cannot create another pet item");
        h.succeed();
    }

    /**
     * One enchanted and one disenchanted beaver are wrapped as item entities.
     * collectSoulBoundDrops must return only the enchanted stack and remove its entity from the
     * list, leaving the ordinary drop. restoreSoulBound then returns the kept stack to the
     * inventory.
     */
    @GameTest(template = "pvm_empty")
    public static void deathKeepsEnchantedPetsButDropsDisenchantedPets(GameTestHelper h) {
        var player = player(h);
        ItemStack bound = BossPetItem.createReward((Item) OsrsGeneratedContent.BEAVER_PET_ITEM.get(),
                player.registryAccess());
        var grindstone = new GrindstoneMenu(1, player.getInventory());
        // Copying keeps the grindstone away from the stack that keptDrop wraps.
        grindstone.getSlot(0).set(bound.copy());
        ItemStack unbound = grindstone.getSlot(2).getItem().copy();

        var keptDrop = new ItemEntity(h.getLevel(), 0, 0, 0, bound);
        var ordinaryDrop = new ItemEntity(h.getLevel(), 0, 0, 0, unbound);
        // The list is wrapped in an ArrayList because List.of is immutable and the collector
        // removes entries from it.
        var drops = new ArrayList<>(List.of(keptDrop, ordinaryDrop));
        List<ItemStack> kept = AccessoryEffects.collectSoulBoundDrops(drops, player.registryAccess());
        h.assertValueEqual(kept.size(), 1, "Only the enchanted pet is retained on death");
        h.assertTrue(drops.size() == 1 && drops.getFirst() == ordinaryDrop,
                "Disenchanted pet drops normally");
        AccessoryEffects.restoreSoulBound(player, kept);
        h.assertTrue(AccessoryEffects.hasSoulBound(player.getInventory().getItem(0),
                player.registryAccess()), "Retained pet returns with its enchantment");
        h.succeed();
    }

    /**
     * A random UUID gives each call a distinct fake player, so tests share no inventory.
     */
    private static FakePlayer player(GameTestHelper h) {
        return new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "PetSoulboundTest"));
    }
}
