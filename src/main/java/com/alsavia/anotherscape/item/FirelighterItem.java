/*
 * Coloured firelighters recolour a player's phoenix pet by swapping it for the matching pet-form
 * entity. The static interactWithPhoenix is the entry point and returns PASS only for non-phoenix
 * pets or a sneaking player; every other case takes the click. The pet is replaced first, and only
 * after that succeeds are 200 firelighters taken from the whole inventory, the advancement
 * recorded, a sound played and a message sent. The Colour enum maps each colour to its target
 * entity type, chat colour and sound pitch.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class FirelighterItem extends Item {
    /**
     * The cost is counted across the whole inventory for that firelighter item, not only the stack
     * in hand. Creative players skip both the check and the removal.
     */
    public static final int PHOENIX_RECOLOUR_COST = 200;
    /**
     * These paths only count under the anotherscape namespace, as isPhoenixForm checks.
     */
    private static final Set<String> PHOENIX_FORMS = Set.of(
            "phoenix",
            "phoenix_blue",
            "phoenix_green",
            "phoenix_purple",
            "phoenix_white"
    );

    private final Colour colour;

    public FirelighterItem(Colour colour, Properties properties) {
        super(properties);
        this.colour = colour;
    }

    public static InteractionResult interactWithPhoenix(ServerPlayer player, OsrsNpcEntity pet, ItemStack usedStack) {
        ResourceLocation currentId = BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType());
        // PASS leaves sneaking clicks and non-phoenix pets to other interaction handlers.
        if (!isPhoenixForm(currentId) || player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // Any item other than a firelighter still consumes the click and only shows a hint on the
        // action bar.
        if (!(usedStack.getItem() instanceof FirelighterItem firelighter)) {
            player.displayClientMessage(
                    Component.literal("Use 200 matching firelighters on your Phoenix to recolour it."),
                    true
            );
            return InteractionResult.CONSUME;
        }
        EntityType<? extends OsrsNpcEntity> targetType = firelighter.colour.targetType();
        // If the pet already has the target entity type, nothing is spent; for example, a red
        // firelighter used on the base phoenix pet stops here.
        if (pet.getType() == targetType) {
            player.displayClientMessage(Component.literal("Your Phoenix is already " + firelighter.colour.displayName()
                    + "."), true);
            return InteractionResult.CONSUME;
        }
        // countItem adds up matching items in every slot, so 150 in one slot and 60 in another
        // gives 210, which is enough.
        int available = player.getInventory().countItem(firelighter);
        if (!player.isCreative() && available < PHOENIX_RECOLOUR_COST) {
            player.displayClientMessage(Component.literal("You need " + PHOENIX_RECOLOUR_COST + " "
                            + usedStack.getHoverName().getString() + "s to recolour your Phoenix "
                            + "(" + available + "/" + PHOENIX_RECOLOUR_COST + ").")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // The replacement runs before any items are removed, so a refused replacement costs the
        // player nothing.
        if (!pet.replaceWithPetForm(targetType)) {
            player.displayClientMessage(Component.literal("The Phoenix could not be recoloured right now.")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // The name is read before consumption, because the used stack is itself one of the stacks
        // that can be shrunk to empty.
        String firelighterName = usedStack.getHoverName().getString();
        if (!player.isCreative()) {
            consumeFromInventory(player, firelighter, PHOENIX_RECOLOUR_COST);
        }
        ResourceLocation targetId = BuiltInRegistries.ENTITY_TYPE.getKey(targetType);
        AnotherScapeAdvancements.recordPetTransmog(player, targetId);
        player.level().playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8F,
                firelighter.colour.pitch());
        player.sendSystemMessage(Component.literal("Your Phoenix is now " + firelighter.colour.displayName()
                        + "; " + PHOENIX_RECOLOUR_COST + " " + firelighterName + "s were consumed.")
                .withStyle(firelighter.colour.chatColour()));
        return InteractionResult.CONSUME;
    }

    public static boolean isPhoenixForm(ResourceLocation entityId) {
        return entityId != null && "anotherscape".equals(entityId.getNamespace())
                && PHOENIX_FORMS.contains(entityId.getPath());
    }

    /**
     * The caller has already checked that at least amount matching items exist, so the scan is
     * expected to reach zero.
     */
    private static void consumeFromInventory(ServerPlayer player, Item item, int amount) {
        int remaining = amount;
        // Slots are scanned in order and each matching stack gives up as much as is still owed.
        // For example, stacks of 150 and then 60 give up 150 and then 50, which leaves 10.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (candidate.is(item)) {
                int consumed = Math.min(remaining, candidate.getCount());
                candidate.shrink(consumed);
                remaining -= consumed;
            }
        }
        // The inventory is marked changed, and the open menu pushes the shrunken slots to the
        // client.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Clue reward").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Use 200 on your Phoenix: " + colour.displayName())
                .withStyle(colour.chatColour()));
    }

    /**
     * Pitch rises from red (0.92) to white (1.28), so each colour's recolour sound plays at its
     * own pitch.
     */
    public enum Colour {
        RED("red", ChatFormatting.RED, 0.92F),
        BLUE("blue", ChatFormatting.BLUE, 1.05F),
        GREEN("green", ChatFormatting.GREEN, 1.12F),
        PURPLE("purple", ChatFormatting.LIGHT_PURPLE, 1.2F),
        WHITE("white", ChatFormatting.WHITE, 1.28F);

        private final String displayName;
        private final ChatFormatting chatColour;
        private final float pitch;

        Colour(String displayName, ChatFormatting chatColour, float pitch) {
            this.displayName = displayName;
            this.chatColour = chatColour;
            this.pitch = pitch;
        }

        /**
         * RED maps to the base phoenix pet entity, and every other colour maps to its own pet-form
         * entity.
         */
        private EntityType<? extends OsrsNpcEntity> targetType() {
            return switch (this) {
                case RED -> OsrsGeneratedContent.PHOENIX_PET_ENTITY.get();
                case BLUE -> OsrsGeneratedContent.PHOENIX_BLUE_PET_FORM_ENTITY.get();
                case GREEN -> OsrsGeneratedContent.PHOENIX_GREEN_PET_FORM_ENTITY.get();
                case PURPLE -> OsrsGeneratedContent.PHOENIX_PURPLE_PET_FORM_ENTITY.get();
                case WHITE -> OsrsGeneratedContent.PHOENIX_WHITE_PET_FORM_ENTITY.get();
            };
        }

        private String displayName() {
            return displayName;
        }

        private ChatFormatting chatColour() {
            return chatColour;
        }

        private float pitch() {
            return pitch;
        }
    }
}
