/*
 * Recolours a Raiments of the Eye piece when a player right-clicks with one of three abyssal dyes.
 * onDyeUse reads the dye in the main hand and the piece in the off hand, turning both into
 * registry paths through itemPath. It finds the piece's base name with baseRaimentPiece and swaps
 * the off-hand stack for the coloured item that registeredItem looks up. Every handled case
 * cancels the event, so the dye's own use does not run.
 */
package com.alsavia.anotherscape.item;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class RaimentDyeEvents {
    /**
     * Keys are item paths in the anotherscape namespace; a main-hand item whose path is not a key
     * makes onDyeUse return without touching the event.
     */
    private static final Map<String, String> DYE_COLOURS = Map.of(
            "red_abyssal_dye", "red",
            "green_abyssal_dye", "green",
            "blue_abyssal_dye", "blue"
    );

    /**
     * Uncoloured base names; a dyed variant is the base plus "_red", "_green" or "_blue", so each
     * piece has four recognised forms.
     */
    private static final String[] RAIMENT_PREFIXES = {
            "hat_of_the_eye",
            "robe_top_of_the_eye",
            "robe_bottoms_of_the_eye",
            "boots_of_the_eye"
    };

    private RaimentDyeEvents() {
    }

    @SubscribeEvent
    public static void onDyeUse(PlayerInteractEvent.RightClickItem event) {
        // Off-hand clicks and non-server players are ignored, so the recolour runs once, on the
        // server.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack dye = player.getMainHandItem();
        String colour = DYE_COLOURS.get(itemPath(dye));
        if (colour == null) {
            return;
        }

        ItemStack original = player.getOffhandItem();
        // An empty or foreign off-hand item yields the empty path, which matches no prefix and
        // lands in the prompt branch.
        String basePiece = baseRaimentPiece(itemPath(original));
        if (basePiece == null) {
            player.displayClientMessage(Component.literal("Hold one Raiments of the Eye piece in your off hand.")
                    .withStyle(ChatFormatting.YELLOW), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // For example, red_abyssal_dye on robe_top_of_the_eye_blue gives base robe_top_of_the_eye
        // and target robe_top_of_the_eye_red.
        String targetPath = basePiece + "_" + colour;
        if (targetPath.equals(itemPath(original))) {
            player.displayClientMessage(Component.literal("That piece is already " + colour + ".")
                    .withStyle(ChatFormatting.YELLOW), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // The target name is built from strings, so an unregistered variant shows up here as null
        // and the click is reported as a failure.
        Item target = registeredItem(targetPath);
        if (target == null) {
            player.displayClientMessage(Component.literal("That Raiments colour is not registered.")
                    .withStyle(ChatFormatting.RED), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        // transmuteCopy copies the off-hand stack as the target item, keeping its count and
        // components.
        ItemStack recoloured = original.transmuteCopy(target);
        player.setItemInHand(InteractionHand.OFF_HAND, recoloured);
        // Players in creative mode keep their dye.
        if (!player.getAbilities().instabuild) {
            dye.shrink(1);
        }

        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0, player.getZ(),
                24, 0.45, 0.65, 0.45, 0.08);
        level.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 0.8F, 1.15F);
        player.displayClientMessage(Component.literal("Recoloured ")
                .append(recoloured.getHoverName())
                .append(Component.literal(" " + colour + "."))
                .withStyle(ChatFormatting.AQUA), true);

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Returns the base prefix for a base or dyed piece path, or null for anything else, including
     * the empty path.
     */
    private static String baseRaimentPiece(String path) {
        for (String prefix : RAIMENT_PREFIXES) {
            if (path.equals(prefix)
                    || path.equals(prefix + "_red")
                    || path.equals(prefix + "_green")
                    || path.equals(prefix + "_blue")) {
                return prefix;
            }
        }
        return null;
    }

    private static Item registeredItem(String path) {
        return BuiltInRegistries.ITEM
                .getOptional(ResourceLocation.fromNamespaceAndPath("anotherscape", path))
                .orElse(null);
    }

    private static String itemPath(ItemStack stack) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Items from other namespaces map to the empty string, so they never match a dye key or a
        // piece prefix.
        return "anotherscape".equals(key.getNamespace()) ? key.getPath() : "";
    }
}
