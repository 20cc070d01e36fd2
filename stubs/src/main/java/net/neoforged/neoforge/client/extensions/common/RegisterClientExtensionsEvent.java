// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent: binds
// client extensions to items, blocks and effects.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();
    static final Map<Block, IClientBlockExtensions> BLOCKS = new HashMap<>();
    static final Map<MobEffect, IClientMobEffectExtensions> MOB_EFFECTS = new HashMap<>();
    /**
     * Unlike NeoForge, which rejects null extensions and an empty target list, this stub accepts
     * both. A duplicate target still throws IllegalStateException, and putIfAbsent leaves the
     * first registration in place.
     */
    private static <T, E> void register(Map<T, E> map, E extensions, T target) {
        if (map.putIfAbsent(target, extensions) != null) throw new IllegalStateException("Duplicate client extensions registration for " + target);
    }
    public void registerItem(IClientItemExtensions extensions, Item... items) { for (Item item : items) register(ITEMS, extensions, item); }
    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) { for (Block block : blocks) register(BLOCKS, extensions, block); }
    public void registerMobEffect(IClientMobEffectExtensions extensions, MobEffect... effects) { for (MobEffect effect : effects) register(MOB_EFFECTS, extensions, effect); }
    @SafeVarargs
    public final void registerMobEffect(IClientMobEffectExtensions extensions, Holder<MobEffect>... effects) { for (Holder<MobEffect> effect : effects) register(MOB_EFFECTS, extensions, effect.value()); }
    public boolean isMobEffectRegistered(MobEffect effect) { return MOB_EFFECTS.containsKey(effect); }
    public static IClientBlockExtensions of(Block block) { return BLOCKS.getOrDefault(block, IClientBlockExtensions.DEFAULT); }
    public static IClientMobEffectExtensions of(MobEffect effect) { return MOB_EFFECTS.getOrDefault(effect, IClientMobEffectExtensions.DEFAULT); }
}
