// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: its name and level range (no effects are run).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public class Enchantment {
    private final Component description;
    private final int maxLevel;
    public Enchantment(Component description, int maxLevel) { this.description = description; this.maxLevel = maxLevel; }
    public Component description() { return description; }
    public int getMaxLevel() { return maxLevel; }
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Component name = enchantment.value().description();
        return level == 1 && enchantment.value().getMaxLevel() == 1 ? name : Component.literal(name.getString() + " " + level);
    }
}
