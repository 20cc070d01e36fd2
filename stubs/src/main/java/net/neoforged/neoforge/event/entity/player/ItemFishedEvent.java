// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemFishedEvent: the catch of a fishing hook.
package net.neoforged.neoforge.event.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    private final List<ItemStack> stacks;
    private final FishingHook hook;
    private int rodDamage;
    public ItemFishedEvent(List<ItemStack> stacks, int rodDamage, FishingHook hook) {
        super(hook.getPlayerOwner());
        this.stacks = new ArrayList<>(stacks);
        this.rodDamage = rodDamage;
        this.hook = hook;
    }
    public int getRodDamage() { return rodDamage; }
    public void damageRodBy(int rodDamage) { this.rodDamage = rodDamage; }
    public List<ItemStack> getDrops() { return stacks; }
    public FishingHook getHookEntity() { return hook; }
}
