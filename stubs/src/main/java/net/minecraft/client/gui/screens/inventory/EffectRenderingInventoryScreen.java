// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen: a container
// screen that shows the player's effects beside it: with room for wide entries, each effect's name and duration (or the
// text its client extension draws); the icons, and the compact entries' hover tooltips, are not drawn.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public abstract class EffectRenderingInventoryScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    public EffectRenderingInventoryScreen(T menu, Inventory playerInventory, Component title) { super(menu, playerInventory, title); }
    public boolean canSeeEffects() {
        int right = leftPos + imageWidth + 2;
        return width - right >= 32;
    }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderEffects(graphics);
    }
    // A column right of the menu, one entry each 33 pixels (closer past five), sorted as the effects sort.
    private void renderEffects(GuiGraphics graphics) {
        int x = leftPos + imageWidth + 2;
        List<MobEffectInstance> effects = minecraft.player.getActiveEffects().stream()
                .filter(effect -> RegisterClientExtensionsEvent.of(effect.getEffect().value()).isVisibleInInventory(effect)).sorted().toList();
        if (effects.isEmpty() || width - x < 120) return;
        int step = effects.size() > 5 ? 132 / (effects.size() - 1) : 33;
        int y = topPos;
        for (MobEffectInstance effect : effects) {
            IClientMobEffectExtensions extensions = RegisterClientExtensionsEvent.of(effect.getEffect().value());
            if (!extensions.renderInventoryText(effect, this, graphics, x, y, 0)) {
                graphics.drawString(font, effectName(effect), x + 10 + 18, y + 6, 0xFFFFFF);
                graphics.drawString(font, MobEffectUtil.formatDuration(effect, 1.0F, minecraft.level.tickRateManager().tickrate()), x + 10 + 18, y + 6 + 10, 0x7F7F7F);
            }
            y += step;
        }
    }
    private Component effectName(MobEffectInstance effect) {
        MutableComponent name = effect.getEffect().value().getDisplayName().copy();
        if (effect.getAmplifier() >= 1 && effect.getAmplifier() <= 9) name.append(" ").append(Component.translatable("enchantment.level." + (effect.getAmplifier() + 1)));
        return name;
    }
}
