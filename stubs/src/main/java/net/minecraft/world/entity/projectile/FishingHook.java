// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: a bobber tied to its player.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    private final int luck, lureSpeed;
    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); luck = 0; lureSpeed = 0; }
    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        super(EntityType.FISHING_BOBBER, level);
        this.luck = luck; this.lureSpeed = lureSpeed;
        setOwner(player);
        moveTo(player.getX(), player.getEyeY(), player.getZ(), player.getYRot(), player.getXRot());
        player.fishing = this;
    }
    @Nullable public Player getPlayerOwner() { return getOwner() instanceof Player p ? p : null; }
    public int retrieve(ItemStack rod) { Player p = getPlayerOwner(); if (p != null && p.fishing == this) p.fishing = null; discard(); return 0; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
}
