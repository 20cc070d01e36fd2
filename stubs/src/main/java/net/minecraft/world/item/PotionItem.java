// Stand-in for Minecraft's net.minecraft.world.item.PotionItem: a potion drunk over 32 ticks; its effects apply (instant ones at once) and a glass bottle is left in survival.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's PotionItem, useOn is not overridden, so a water bottle used on dirt makes no
 * mud.
 */
public class PotionItem extends Item {
    public PotionItem(Item.Properties properties) { super(properties); }
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 32; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.DRINK; }
    /**
     * Unlike Minecraft, finishing the drink fires no consume-item advancement trigger and emits no
     * drink game event.
     */
    @Override public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        Player player = entity instanceof Player p ? p : null;
        if (!level.isClientSide) {
            for (MobEffectInstance effect : stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getAllEffects()) {
                MobEffect type = effect.getEffect().value();
                if (type.isInstantenous()) type.applyInstantenousEffect(player, player, entity, effect.getAmplifier(), 1.0);
                else entity.addEffect(new MobEffectInstance(effect));
            }
        }
        if (player != null) {
            player.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(this));
            stack.consume(1, player);
        }
        if (player == null || !player.hasInfiniteMaterials()) {
            if (stack.isEmpty()) return new ItemStack(Items.GLASS_BOTTLE);
            if (player != null) player.getInventory().add(new ItemStack(Items.GLASS_BOTTLE));
        }
        return stack;
    }
}
