/*
 * Game tests that award a skilling pet to one fake player while a second fake player listens, then
 * check the chat announcement, the achievement credit and where the one pet item ends up. Both
 * tests run verifyAward, one with an empty inventory and one with a full inventory.
 * AnnouncementPlayer adds itself to the server's live player list so broadcasts reach it. It
 * records only "[Pet] " messages and the item entities it drops. Closing it removes it from that
 * list and discards those drops, so each run leaves the shared level and server as it found them.
 */
package com.alsavia.anotherscape.pet;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.item.BossPetItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_pet_soulbound")
@PrefixGameTestTemplate(false)
public final class PetAnnouncementGameTests {
    @GameTest(template = "pvm_empty")
    public static void inventoryDeliveryBroadcastsThePetAndRecordsCredit(GameTestHelper h) throws Exception {
        verifyAward(h, false);
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void fullInventoryBroadcastsThePetAndDropsOneReward(GameTestHelper h) throws Exception {
        verifyAward(h, true);
        h.succeed();
    }

    /**
     * With fullInventory every main slot is filled with 64 stone, so the award cannot use the
     * inventory and must drop the pet; otherwise the inventory starts empty and the pet is
     * expected in slot 0.
     */
    private static void verifyAward(GameTestHelper h, boolean fullInventory) throws Exception {
        // Try-with-resources closes both players even when an assertion throws, so a failed run
        // does not leave fake players in the server list for later tests.
        try (AnnouncementPlayer recipient = new AnnouncementPlayer(h, "PetRecipient");
             AnnouncementPlayer observer = new AnnouncementPlayer(h, "PetObserver")) {
            if (fullInventory) {
                for (int slot = 0; slot < recipient.getInventory().items.size(); slot++) {
                    recipient.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                }
            }
            BossPetItem pet = (BossPetItem) OsrsGeneratedContent.BEAVER_PET_ITEM.get();
            // The expected name is read from a fresh stack of the pet item, so the announcement
            // check follows the item's real display name instead of a fixed string.
            String petName = new ItemStack(pet).getHoverName().getString();

            h.assertTrue(SkillingPetRewards.awardPet(recipient, "beaver", Component.literal("Woodcutting training")),
                    "Skilling pet award succeeds");

            // The observer received no award, so its single message shows the announcement reaches
            // every listed player and not only the recipient.
            for (AnnouncementPlayer player : List.of(recipient, observer)) {
                h.assertValueEqual(player.messages.size(), 1, "Recipient and observer each receive one announcement");
                h.assertTrue(player.messages.getFirst().contains(" received " + petName + " from Woodcutting training!"),
                        "Announcement names the awarded pet after delivery: " + player.messages.getFirst());
            }

            // getCompound returns an empty tag for a missing key, so a missing credit path shows
            // up as a false getBoolean rather than an exception.
            CompoundTag credited = recipient.getPersistentData().getCompound("AnotherscapeAchievements")
                    .getCompound("Sets").getCompound("Pets");
            h.assertTrue(credited.getBoolean("anotherscape:beaver"), "The actual pet earns achievement credit");
            // If delivery recorded the stack after it was moved out (an empty stack), the credit
            // key would be air, so this guards the order of delivery and crediting.
            h.assertTrue(!credited.contains("minecraft:air"), "Air is never recorded as a pet");

            h.assertValueEqual(recipient.drops.size(), fullInventory ? 1 : 0,
                    "Only a full inventory drops the pet");
            // In the full-inventory case the pet is read from the captured ItemEntity; otherwise
            // slot 0 holds it because every slot started empty.
            ItemStack delivered = fullInventory ? recipient.drops.getFirst().getItem()
                    : recipient.getInventory().getItem(0);
            h.assertTrue(delivered.is(pet) && delivered.getCount() == 1, "Exactly one correct pet is delivered");
            h.assertTrue(AccessoryEffects.hasSoulBound(delivered, recipient.registryAccess()),
                    "Pet retains its reward enchantment");
        }
    }

    private static final class AnnouncementPlayer extends FakePlayer implements AutoCloseable {
        final List<String> messages = new ArrayList<>();
        final List<ItemEntity> drops = new ArrayList<>();
        /**
         * Holds the server's own players list, not a copy, so close() can remove this player from
         * the same list it was added to.
         */
        private final List<ServerPlayer> broadcastRecipients;

        AnnouncementPlayer(GameTestHelper h, String name) throws Exception {
            super(h.getLevel(), new GameProfile(UUID.randomUUID(), name));
            BlockPos position = h.absolutePos(new BlockPos(1, 2, 1));
            absMoveTo(position.getX(), position.getY(), position.getZ(), 0.0f, 0.0f);
            // Register with the server's player list so broadcasts reach this fake player
            Field players = PlayerList.class.getDeclaredField("players");
            players.setAccessible(true);
            // The unchecked cast exposes the live internal list; adding this fake player lets any
            // broadcast that walks the player list deliver to it.
            broadcastRecipients = (List<ServerPlayer>) players.get(server.getPlayerList());
            broadcastRecipients.add(this);
        }

        @Override public void sendSystemMessage(Component message, boolean bypassHiddenChat) {
            // Only pet announcements are kept, so other system messages sent during the award
            // cannot change the expected count of one.
            if (message.getString().startsWith("[Pet] ")) {
                messages.add(message.getString());
            }
        }

        @Override public ItemEntity drop(ItemStack stack, boolean randomize) {
            ItemEntity dropped = super.drop(stack, randomize);
            // A null result means nothing was spawned, so it is not recorded and cannot throw off
            // the drop count.
            if (dropped != null) {
                drops.add(dropped);
            }
            return dropped;
        }

        @Override public void close() {
            // Deregistering first stops later broadcasts reaching a closed player; discarding
            // drops removes the spawned pet entities from the test area.
            broadcastRecipients.remove(this);
            drops.forEach(Entity::discard);
        }
    }
}
