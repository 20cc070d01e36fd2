// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: per-item use cooldowns counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;
    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }
    public float getCooldownPercent(Item item, float partialTick) {
        int[] c = cooldowns.get(item);
        if (c == null) return 0.0F;
        return Math.max(0.0F, Math.min(1.0F, (c[1] - (tickCount + partialTick)) / (float) (c[1] - c[0])));
    }
    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }
    /**
     * Unlike Minecraft's, starting or ending a cooldown calls no onCooldownStarted or
     * onCooldownEnded hook.
     */
    public void addCooldown(Item item, int ticks) { if (ticks > 0) cooldowns.put(item, new int[] {tickCount, tickCount + ticks}); else cooldowns.remove(item); }
    public void removeCooldown(Item item) { cooldowns.remove(item); }
}
