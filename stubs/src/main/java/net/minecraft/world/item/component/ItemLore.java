// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore: the extra tooltip lines of a stack.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    public ItemLore(List<Component> lines) { this(List.copyOf(lines), List.copyOf(lines)); }
}
