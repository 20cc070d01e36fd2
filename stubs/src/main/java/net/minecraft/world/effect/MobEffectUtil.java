// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectUtil: effect duration text.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public final class MobEffectUtil {
    private MobEffectUtil() {}
    public static Component formatDuration(MobEffectInstance effect, float durationFactor, float ticksPerSecond) {
        if (effect.isInfiniteDuration()) return Component.translatable("effect.duration.infinite");
        int seconds = (int) Math.floor(effect.getDuration() * durationFactor / ticksPerSecond);
        return Component.literal(seconds >= 3600 ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) : String.format("%d:%02d", seconds / 60, seconds % 60));
    }
}
