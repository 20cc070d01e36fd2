/*
 * Grants poison and venom immunity to any living entity wearing the item registered as
 * anotherscape:serpentine_helm on its head. Effects are refused before they apply and cleared
 * whenever the head slot changes. Players are also cleared at the start of every tick, so a
 * protected player never keeps either effect for more than a tick. The tooltip handler adds the
 * immunity line to the helm's tooltip only.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.herblore.HerbloreContent;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Serpentine helm's poison and venom immunity. */
@EventBusSubscriber(modid = "anotherscape")
public final class SerpentineHelmEffects {
    private static final ResourceLocation HELM =
            ResourceLocation.fromNamespaceAndPath("anotherscape", "serpentine_helm");

    private SerpentineHelmEffects() {}

    public static boolean isHelm(ItemStack stack) {
        // Matches by registry key rather than item class, so no item reference is needed; empty
        // stacks are rejected first.
        return !stack.isEmpty() && HELM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static boolean isProtected(LivingEntity entity) {
        return isHelm(entity.getItemBySlot(EquipmentSlot.HEAD));
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (isHelm(event.getItemStack())) event.getToolTip().add(Component.translatable("tooltip.anotherscape.serpentine_immunity").withStyle(ChatFormatting.GREEN));
    }

    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Applicable event) {
        Holder<MobEffect> effect = event.getEffectInstance().getEffect();
        // Poison is compared as a holder and venom by its effect value; both are refused only
        // while the head slot holds the helm.
        if ((effect.equals(MobEffects.POISON) || effect.value() == HerbloreContent.VENOM.get()) && isProtected(event.getEntity())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    @SubscribeEvent
    public static void onEquipment(LivingEquipmentChangeEvent event) {
        // Clears effects already present when the helm is put on; isProtected reads the head item
        // after the change.
        if (event.getSlot() == EquipmentSlot.HEAD) cleanse(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) { cleanse(event.getEntity()); }

    /**
     * Removing an effect that is not present does nothing, so this can safely run every tick.
     */
    public static void cleanse(LivingEntity entity) {
        if (!entity.level().isClientSide && isProtected(entity)) {
            entity.removeEffect(MobEffects.POISON);
            entity.removeEffect(HerbloreContent.VENOM);
        }
    }
}
