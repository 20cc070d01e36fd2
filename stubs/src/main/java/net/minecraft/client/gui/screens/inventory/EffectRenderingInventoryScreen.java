// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen: a container
// screen that shows the player's effects beside it: with room for wide entries, each effect's name and duration (or the
// text its client extension draws), and the hovered entry's tooltip; the icons and compact entries are not drawn.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class EffectRenderingInventoryScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    public EffectRenderingInventoryScreen(T menu, Inventory playerInventory, Component title) { super(menu, playerInventory, title); }
    public boolean canSeeEffects() {
        int right = leftPos + imageWidth + 2;
        return width - right >= 32;
    }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderEffects(graphics, mouseX, mouseY);
    }
    // A column right of the menu, one entry each 33 pixels (closer past five), sorted as the effects sort. The entry under
    // the mouse shows its name and duration as a tooltip, with the lines GatherEffectScreenTooltipsEvent's handlers add.
    private void renderEffects(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftPos + imageWidth + 2;
        List<MobEffectInstance> effects = minecraft.player.getActiveEffects().stream()
                .filter(effect -> RegisterClientExtensionsEvent.of(effect.getEffect().value()).isVisibleInInventory(effect)).sorted().toList();
        if (effects.isEmpty() || width - x < 120) return;
        int step = effects.size() > 5 ? 132 / (effects.size() - 1) : 33;
        int y = topPos;
        MobEffectInstance hovered = null;
        for (MobEffectInstance effect : effects) {
            if (mouseX >= x && mouseX <= x + 120 && mouseY >= y && mouseY <= y + step) hovered = effect;
            IClientMobEffectExtensions extensions = RegisterClientExtensionsEvent.of(effect.getEffect().value());
            if (!extensions.renderInventoryText(effect, this, graphics, x, y, 0)) {
                graphics.drawString(font, effectName(effect), x + 10 + 18, y + 6, 0xFFFFFF);
                graphics.drawString(font, MobEffectUtil.formatDuration(effect, 1.0F, minecraft.level.tickRateManager().tickrate()), x + 10 + 18, y + 6 + 10, 0x7F7F7F);
            }
            y += step;
        }
        if (hovered == null) return;
        List<Component> tooltip = List.of(effectName(hovered), MobEffectUtil.formatDuration(hovered, 1.0F, minecraft.level.tickRateManager().tickrate()));
        graphics.renderComponentTooltip(font, NeoForge.EVENT_BUS.post(new GatherEffectScreenTooltipsEvent(this, hovered, tooltip)).getTooltip(), mouseX, mouseY);
    }
    private Component effectName(MobEffectInstance effect) {
        MutableComponent name = effect.getEffect().value().getDisplayName().copy();
        if (effect.getAmplifier() >= 1 && effect.getAmplifier() <= 9) name.append(" ").append(Component.translatable("enchantment.level." + (effect.getAmplifier() + 1)));
        return name;
    }
}
