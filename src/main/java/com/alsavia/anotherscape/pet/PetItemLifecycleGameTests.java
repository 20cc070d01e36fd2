/*
 * Game tests checking that a summoned boss pet's item is taken on summon and comes back exactly
 * once through pet switching, cancelled spawns, form changes, save and load, dimension transfer,
 * growth, logout and death. Each test makes a fresh fake player with player() and usually summons
 * through summon(), which also asserts that the source stack was emptied. The tests then drive
 * BossPetItem, OsrsNpcEntity and PetLifecycleEvents directly and check inventory counts and the
 * player's owned followers. Tests that add event bus listeners remove them in finally blocks, so a
 * cancelling or capturing listener cannot outlive its test.
 */
package com.alsavia.anotherscape.pet;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.item.BossPetItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, every test names its structure template as written, here pvm_empty,
 * without the class name in front.
 */
@GameTestHolder("anotherscape_pet_soulbound")
@PrefixGameTestTemplate(false)
public final class PetItemLifecycleGameTests {
    @GameTest(template = "pvm_empty")
    public static void switchingPetsReturnsThePreviousItem(GameTestHelper h) {
        FakePlayer player = player(h);
        OsrsNpcEntity first = summon(h, player, OsrsGeneratedContent.BEAVER_PET_ITEM.get());
        // Summoning while a pet is out must remove the first follower and hand back its item: the
        // beaver count goes from 0 to 1, and the phoenix count stays 0.
        OsrsNpcEntity second = summon(h, player, OsrsGeneratedContent.PHOENIX_PET_ITEM.get());
        h.assertTrue(first.isRemoved(), "Switching removes the previous follower");
        h.assertValueEqual(player.getInventory().countItem(OsrsGeneratedContent.BEAVER_PET_ITEM.get()), 1, "Switching returns the previous pet's item");
        h.assertValueEqual(player.getInventory().countItem(OsrsGeneratedContent.PHOENIX_PET_ITEM.get()), 0, "The new pet's item stays consumed");
        // Picks the phoenix up again so the test ends with no follower still owned.
        BossPetItem.pickUpPet(player, second);
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void failedSpawnDoesNotConsumeTheItem(GameTestHelper h) {
        FakePlayer player = player(h);
        ItemStack token = BossPetItem.createReward(OsrsGeneratedContent.BEAVER_PET_ITEM.get(), player.registryAccess());
        // Cancels the join only for this player's pets, so the spawn fails and summonPet has to
        // report it.
        Consumer<EntityJoinLevelEvent> cancelSpawn = event -> {
            if (event.getEntity() instanceof OsrsNpcEntity pet && pet.isOwnedBy(player)) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(cancelSpawn);
        try {
            h.assertFalse(BossPetItem.summonPet(player, token), "Canceled spawning reports failure");
            // The stack must still hold its one item, so a summon that fails must not shrink it.
            h.assertValueEqual(token.getCount(), 1, "The original item is not consumed on failure");
            h.assertTrue(BossPetItem.findOwnedPets(player).isEmpty(), "No follower remains after failure");
        } finally {
            // Runs in finally so the cancelling listener is removed even when an assertion throws.
            NeoForge.EVENT_BUS.unregister(cancelSpawn);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void savedAndTransformedPetsKeepTheirOriginalItem(GameTestHelper h) {
        FakePlayer player = player(h);
        BossPetItem item = OsrsGeneratedContent.PHOENIX_PET_ITEM.get();
        ItemStack token = BossPetItem.createReward(item, player.registryAccess());
        // The custom name marks this exact stack, so the return check can tell whether its
        // components survived.
        token.set(DataComponents.CUSTOM_NAME, Component.literal("Original phoenix"));
        h.assertTrue(BossPetItem.summonPet(player, token), "Phoenix summons");
        OsrsNpcEntity pet = BossPetItem.findOwnedPets(player).getFirst();
        h.assertTrue(pet.replaceWithPetForm(OsrsGeneratedContent.PHOENIX_BLUE_PET_FORM_ENTITY.get()), "Phoenix changes form");
        // After replaceWithPetForm the old entity no longer holds the item, so picking it up fails
        // and the new form is looked up again.
        h.assertFalse(BossPetItem.pickUpPet(player, pet), "The replaced entity cannot return the item");
        OsrsNpcEntity transformed = BossPetItem.findOwnedPets(player).getFirst();

        // Saves without an id, discards the entity, then builds a new entity of the same type from
        // the tag, the way a reload would, and pickup must still find the consumed item.
        CompoundTag saved = transformed.saveWithoutId(new CompoundTag());
        transformed.discard();
        OsrsNpcEntity loaded = (OsrsNpcEntity) transformed.getType().create(h.getLevel());
        loaded.load(saved);
        h.assertTrue(BossPetItem.pickUpPet(player, loaded), "Reloading preserves the consumed item");
        // The fake player started with an empty inventory, so the returned item lands in slot 0.
        ItemStack returned = player.getInventory().getItem(0);
        h.assertTrue(returned.is(item) && returned.getHoverName().getString().equals("Original phoenix"),
            "Pickup returns the original item and its components");
        h.assertTrue(BossPetItem.summonPet(player, returned), "Returned phoenix can be summoned again");
        OsrsNpcEntity resummoned = BossPetItem.findOwnedPets(player).getFirst();
        // The blue form must come back on resummon, so the chosen form travels with the returned
        // item.
        h.assertTrue(resummoned.getType() == OsrsGeneratedContent.PHOENIX_BLUE_PET_FORM_ENTITY.get(), "Paid colour survives pickup and resummoning");
        BossPetItem.pickUpPet(player, resummoned);
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void dimensionTransferKeepsTheConsumedItem(GameTestHelper h) throws Exception {
        FakePlayer player = player(h);
        OsrsNpcEntity pet = summon(h, player, OsrsGeneratedContent.BEAVER_PET_ITEM.get());
        ServerLevel destination = h.getLevel().getServer().getLevel(Level.NETHER);
        h.assertTrue(destination != null, "Destination dimension exists");
        // Loads the destination chunk under the player before the transfer.
        destination.getChunkAt(player.blockPosition());

        // teleportNearOwner is not public, so it is reached through reflection.
        Method transfer = OsrsNpcEntity.class.getDeclaredMethod("teleportNearOwner", Player.class, ServerLevel.class);
        transfer.setAccessible(true);
        // A one-element array lets the listener lambda hand the arriving entity back to the test.
        OsrsNpcEntity[] arrived = new OsrsNpcEntity[1];
        Consumer<EntityJoinLevelEvent> captureArrival = event -> {
            if (event.getLevel() == destination && event.getEntity() instanceof OsrsNpcEntity incoming && incoming.isOwnedBy(player)) {
                arrived[0] = incoming;
            }
        };
        NeoForge.EVENT_BUS.addListener(captureArrival);
        try {
            transfer.invoke(pet, player, destination);
        } finally {
            NeoForge.EVENT_BUS.unregister(captureArrival);
        }
        h.assertTrue(pet.isRemoved(), "Dimension transfer replaces the old entity");
        OsrsNpcEntity transferred = arrived[0];
        h.assertTrue(transferred != null, "Follower is added to the destination level");
        h.assertTrue(transferred.level() == destination, "Follower arrives in the destination dimension");

        h.assertTrue(BossPetItem.pickUpPet(player, transferred), "Transferred pet returns its original item");
        // The removed source entity must fail pickup, so only one item comes back.
        h.assertFalse(BossPetItem.pickUpPet(player, pet), "The old dimension cannot return another item");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void catAndDogGrowthSurvivePickupAndResummoning(GameTestHelper h) {
        FakePlayer player = player(h);
        BossPetItem catItem = OsrsGeneratedContent.GERTRUDES_KITTEN_PET_ITEM.get();
        OsrsNpcEntity cat = summon(h, player, catItem);
        // The age is one tick short of 216000, so a single companion tick crosses the growth
        // point: 215999 + 1 = 216000, the value checked after resummoning.
        cat.getPersistentData().putLong("AnotherScapeGertrudesCatAge", 215999L);
        h.assertTrue(GertrudesCatCompanion.tick(cat, player), "The kitten grows into a cat");
        OsrsNpcEntity grownCat = BossPetItem.findOwnedPets(player).getFirst();
        h.assertTrue(BossPetItem.pickUpPet(player, grownCat), "The grown cat retains its consumed item");
        h.assertTrue(BossPetItem.summonPet(player, player.getInventory().getItem(0)), "Grown cat resummons");
        OsrsNpcEntity restoredCat = BossPetItem.findOwnedPets(player).getFirst();
        h.assertTrue(restoredCat.getType() == grownCat.getType(), "The cat remains grown");
        h.assertValueEqual(restoredCat.getPersistentData().getLong("AnotherScapeGertrudesCatAge"), 216000L, "Cat age is preserved");
        BossPetItem.pickUpPet(player, restoredCat);

        // Clears the cat's returned item so the dog's item lands in slot 0 later.
        player.getInventory().clearContent();
        BossPetItem dogItem = null;
        // Takes the first registered BossPetItem that OsrsDogCompanion accepts as a dog item.
        for (var candidate : BuiltInRegistries.ITEM) {
            if (candidate instanceof BossPetItem dog && OsrsDogCompanion.isDogItem(new ItemStack(dog))) {
                dogItem = dog;
                break;
            }
        }
        h.assertTrue(dogItem != null, "A puppy item is registered");
        OsrsNpcEntity dog = summon(h, player, dogItem);
        dog.getPersistentData().putLong("AnotherScapeDogGrowthAge", 215999L);
        // Also sets a fed-ticks value, so the puppy counts as fed and the growth tick can happen.
        dog.getPersistentData().putLong("AnotherScapeDogFedTicks", 100L);
        h.assertTrue(OsrsDogCompanion.tick(dog, player), "The fed puppy grows into a dog");
        OsrsNpcEntity grownDog = BossPetItem.findOwnedPets(player).getFirst();
        h.assertTrue(BossPetItem.pickUpPet(player, grownDog), "The grown dog retains its consumed item");
        h.assertTrue(BossPetItem.summonPet(player, player.getInventory().getItem(0)), "Grown dog resummons");
        OsrsNpcEntity restoredDog = BossPetItem.findOwnedPets(player).getFirst();
        h.assertTrue(restoredDog.getType() == grownDog.getType(), "The dog remains grown");
        h.assertValueEqual(restoredDog.getPersistentData().getLong("AnotherScapeDogGrowthAge"), 216000L, "Dog growth is preserved");
        BossPetItem.pickUpPet(player, restoredDog);
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void logoutQueuesFullInventoryPetsAndRestoresThemOnce(GameTestHelper h) {
        FakePlayer player = player(h);
        BossPetItem item = OsrsGeneratedContent.BEAVER_PET_ITEM.get();
        OsrsNpcEntity pet = summon(h, player, item);
        // Fills all 36 main slots with full stone stacks, so there is no room for the pet item.
        for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));

        // With no room, logout removes the pet but keeps its item in the pending queue instead of
        // the inventory.
        PetLifecycleEvents.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        h.assertTrue(pet.isRemoved(), "Logout stores the active pet safely");
        h.assertValueEqual(player.getInventory().countItem(item), 0, "A full inventory leaves the pet pending");

        FakePlayer clone = player(h);
        // The clone event copies the pending queue from the old player object to the new one.
        PetLifecycleEvents.onPlayerClone(new PlayerEvent.Clone(clone, player, true));
        for (int slot = 0; slot < 36; slot++) clone.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        PetLifecycleEvents.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(clone));
        // A still-full inventory leaves the item queued, neither added nor lost.
        h.assertValueEqual(clone.getInventory().countItem(item), 0, "A full inventory cannot delete or drop the queued pet");

        // Frees slot 6 so the queued item has a place to go.
        clone.getInventory().setItem(6, ItemStack.EMPTY);
        PetLifecycleEvents.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(clone));
        // Logging in a second time must not add another copy, since the first restore emptied the
        // queue.
        PetLifecycleEvents.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(clone));
        h.assertValueEqual(clone.getInventory().countItem(item), 1, "Restoring the queued pet happens exactly once");
        h.assertTrue(AccessoryEffects.hasSoulBound(clone.getInventory().getItem(6), clone.registryAccess()), "Queued pet keeps its original enchantment");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void offlineFollowersWithConsumedItemsAreNotDiscarded(GameTestHelper h) {
        FakePlayer player = player(h);
        OsrsNpcEntity pet = summon(h, player, OsrsGeneratedContent.BEAVER_PET_ITEM.get());
        // The fake player is not resolved as the pet's owner, which is how the follower sees an
        // offline owner.
        h.assertTrue(pet.getPetOwner() == null, "Owner is offline from the follower's perspective");
        // A tick with no owner found must not remove a follower that still holds a consumed item.
        pet.tick();
        h.assertFalse(pet.isRemoved(), "Unloaded followers returning after logout retain their item");
        h.assertTrue(BossPetItem.pickUpPet(player, pet), "The preserved follower is still recoverable");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void summonedPetsUseTheExistingSoulboundDeathRules(GameTestHelper h) {
        // Runs once with the reward's enchantment kept and once with it stripped.
        for (boolean enchanted : new boolean[]{true, false}) {
            FakePlayer player = player(h);
            BossPetItem item = OsrsGeneratedContent.BEAVER_PET_ITEM.get();
            ItemStack token = BossPetItem.createReward(item, player.registryAccess());
            if (!enchanted) {
                // Putting the token in grindstone slot 0 and copying the result from slot 2 gives
                // a copy with its non-curse enchantments removed.
                GrindstoneMenu grindstone = new GrindstoneMenu(1, player.getInventory());
                grindstone.getSlot(0).set(token);
                token = grindstone.getSlot(2).getItem().copy();
            }
            h.assertTrue(BossPetItem.summonPet(player, token), "Death test pet summons");
            ArrayList<ItemEntity> drops = new ArrayList<>();
            LivingDropsEvent event = new LivingDropsEvent(player, player.damageSources().generic(), drops, false);
            // Fired twice on the same event: the second call must add nothing, because the first
            // already took the item.
            PetLifecycleEvents.onPlayerDrops(event);
            PetLifecycleEvents.onPlayerDrops(event);
            h.assertValueEqual(drops.size(), 1, "Death releases the active pet item exactly once");
            // collectSoulBoundDrops moves soulbound stacks out of drops. An enchanted run leaves 1
            // kept and 0 dropped; a disenchanted run leaves 0 kept and 1 dropped.
            List<ItemStack> kept = AccessoryEffects.collectSoulBoundDrops(drops, player.registryAccess());
            h.assertValueEqual(kept.size(), enchanted ? 1 : 0, "Only enchanted summoned pets are retained");
            h.assertValueEqual(drops.size(), enchanted ? 0 : 1, "Disenchanted summoned pets drop normally");
            h.assertTrue(BossPetItem.findOwnedPets(player).isEmpty(), "Death leaves no duplicate follower");
        }
        h.succeed();
    }

    /**
     * Summons from a fresh reward stack, asserts that it worked and that the stack was emptied,
     * then returns the player's first owned follower.
     */
    private static OsrsNpcEntity summon(GameTestHelper h, FakePlayer player, BossPetItem item) {
        ItemStack token = BossPetItem.createReward(item, player.registryAccess());
        h.assertTrue(BossPetItem.summonPet(player, token), "Pet summons successfully");
        h.assertTrue(token.isEmpty(), "The source item is consumed");
        return BossPetItem.findOwnedPets(player).getFirst();
    }

    private static FakePlayer player(GameTestHelper h) {
        // A random UUID for each call makes every fake player a separate owner, so pets from one
        // test or loop pass never count for another.
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "PetLifecycleTest"));
        BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        // Places the player at the centre of the block at relative (2, 2, 2) in the test
        // structure.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        return player;
    }
}
