/*
 * Server-side reward logic for the giant clam and the clue turtle. A main-hand click from a
 * non-spectating server player gives a sea pearl or a random-tier clue scroll. After a reward, a
 * cooldown stored in the creature's persistent data blocks every player until it runs out. The
 * cooldown is an absolute overworld game tick, so it survives entity save/load. It is written only
 * after the inventory has accepted the item.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.item.ClueTier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class AquaticEncounterInteraction {
    /**
     * Persistent-data key holding the absolute overworld tick at which the next reward becomes
     * available; when the key is absent, getLong reads 0, so the reward is ready at once.
     */
    static final String NEXT_REWARD =
            "AnotherscapeAquaticRewardReadyAt";
    /**
     * 20 ticks per second * 60 * 30 = 36000 ticks, which is thirty minutes.
     */
    static final long REWARD_COOLDOWN_TICKS = 20L * 60L * 30L;

    private AquaticEncounterInteraction() {
    }

    public static boolean isRewardCreature(final ResourceLocation key) {
        return key != null
                && "anotherscape".equals(key.getNamespace())
                && (key.getPath().equals("giant_clam")
                || key.getPath().equals("clue_turtle"));
    }

    public static InteractionResult interact(final OsrsNpcEntity npc,
                                             final Player player,
                                             final InteractionHand hand) {
        final ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        // PASS lets any other NPC fall through to its normal interaction handling.
        if (!isRewardCreature(key)) {
            return InteractionResult.PASS;
        }
        if (!npc.isAlive() || player.isSpectator()) {
            return InteractionResult.FAIL;
        }
        // The client only reports success; the reward is decided on the server.
        if (npc.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (hand != InteractionHand.MAIN_HAND
                || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }

        final long now = serverPlayer.server.overworld().getGameTime();
        final long ready = npc.getPersistentData().getLong(NEXT_REWARD);
        // Example: ready - now = 21 ticks gives (21 + 19) / 20 = 2 seconds in the wait message.
        if (ready - now > 0L) {
            // Remaining ticks rounded up to whole seconds.
            player.displayClientMessage(Component.translatable(
                    "message.anotherscape.aquatic_reward.wait",
                    ((ready - now) + 19L) / 20L), true);
            return InteractionResult.CONSUME;
        }

        final boolean clam = key.getPath().equals("giant_clam");
        final ItemStack reward = clam
                ? new ItemStack(ModItems.SEA_PEARL.get())
                : new ItemStack(ModItems.clueScroll(clueTier(npc.getRandom().nextInt(100))).get());
        // The name is read before the add, because Inventory.add can empty the passed stack once
        // its items are moved into the inventory.
        final Component rewardName = reward.getHoverName();
        if (!player.getInventory().add(reward)) {
            player.displayClientMessage(Component.translatable(
                    "message.anotherscape.aquatic_reward.full"), true);
            return InteractionResult.CONSUME;
        }
        // The cooldown starts only here, after a successful add, so a full inventory lets the same
        // player retry as soon as a slot is freed.
        npc.getPersistentData().putLong(NEXT_REWARD, now + REWARD_COOLDOWN_TICKS);
        player.displayClientMessage(Component.translatable(
                clam ? "message.anotherscape.aquatic_reward.pearl"
                        : "message.anotherscape.aquatic_reward.clue", rewardName),
                false);
        // Sends the changed inventory slots to the client right away.
        serverPlayer.inventoryMenu.broadcastChanges();
        return InteractionResult.CONSUME;
    }

    private static ClueTier clueTier(final int roll) {
        // Rolls 0 to 49 give easy (50%), 50 to 84 give medium (35%) and 85 to 99 give hard (15%);
        // for example, a roll of 84 gives medium.
        return roll < 50 ? ClueTier.EASY : roll < 85 ? ClueTier.MEDIUM : ClueTier.HARD;
    }
}
