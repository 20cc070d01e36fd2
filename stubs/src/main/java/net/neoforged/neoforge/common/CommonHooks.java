// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks: posts the game events the host fires.
package net.neoforged.neoforge.common;

import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;

public class CommonHooks {
    public static void onPlayerEnchantItem(Player player, ItemStack enchantedItem, List<EnchantmentInstance> enchantments) {
        NeoForge.EVENT_BUS.post(new PlayerEnchantItemEvent(player, enchantedItem, enchantments));
    }
}
