// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: a bobber cast from its player's rod; it flies until it rests in water, where a fish bites after a random wait, for a short window; retrieved during a bite it rolls the fishing loot table.
package net.minecraft.world.entity.projectile;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

public class FishingHook extends Projectile {
    private final int luck, lureSpeed;
    private boolean inWater;
    private int timeUntilBite, nibble;
    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); luck = 0; lureSpeed = 0; }
    // Cast from the player's eyes along its look.
    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        super(EntityType.FISHING_BOBBER, level);
        this.luck = luck; this.lureSpeed = lureSpeed;
        setOwner(player);
        moveTo(player.getX(), player.getEyeY(), player.getZ(), player.getYRot(), player.getXRot());
        setDeltaMovement(player.getViewVector(1.0F).scale(0.6));
        player.fishing = this;
    }
    @Nullable public Player getPlayerOwner() { return getOwner() instanceof Player p ? p : null; }
    // The hook is gone once its player is, or no longer holds a rod, or is more than 32 blocks away.
    private boolean shouldStopFishing(Player player) {
        boolean rod = player.getMainHandItem().getItem() instanceof FishingRodItem || player.getOffhandItem().getItem() instanceof FishingRodItem;
        return !player.isAlive() || !rod || distanceToSqr(player) > 1024.0;
    }
    @Override public void tick() {
        super.tick();
        if (level().isClientSide) return;
        Player player = getPlayerOwner();
        if (player == null || shouldStopFishing(player)) { discard(); return; }
        if (level().getFluidState(blockPosition()).is(FluidTags.WATER)) { restInWater(); return; }
        inWater = false;
        nibble = 0;
        // Flying: it moves by its motion, slowed by drag and pulled by gravity, and stops on the first block in its way.
        Vec3 motion = getDeltaMovement();
        HitResult hit = level().clip(new ClipContext(position(), position().add(motion), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) { setPos(hit.getLocation()); setDeltaMovement(Vec3.ZERO); return; }
        setPos(position().add(motion));
        setDeltaMovement(motion.scale(0.92).add(0.0, -0.03, 0.0));
    }
    // At rest in water a fish bites after 100 to 600 ticks and holds on for 20 to 40; a bite pulls the hook down (its motion points down), then the wait starts again.
    private void restInWater() {
        if (!inWater) { inWater = true; timeUntilBite = Mth.nextInt(random, 100, 600); }
        if (nibble > 0) { if (--nibble == 0) timeUntilBite = Mth.nextInt(random, 100, 600); }
        else if (--timeUntilBite <= 0) nibble = Mth.nextInt(random, 20, 40);
        setDeltaMovement(0.0, nibble > 0 ? -0.4 : 0.0, 0.0);
    }
    // Reeling in: during a bite the fishing loot table is rolled and ItemFishedEvent posted; unless it is cancelled each drop flies from the hook
    // to the player with an experience orb. Answers the damage the rod takes: the event's (1 for a catch), none without a bite.
    public int retrieve(ItemStack rod) {
        Player player = getPlayerOwner();
        if (level().isClientSide || player == null || shouldStopFishing(player)) return 0;
        int damage = 0;
        if (nibble > 0 && level() instanceof ServerLevel level) {
            LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, position()).withParameter(LootContextParams.TOOL, rod)
                    .withParameter(LootContextParams.THIS_ENTITY, this).withLuck(luck + player.getLuck()).create(LootContextParamSets.FISHING);
            List<ItemStack> drops = level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.FISHING).getRandomItems(params);
            ItemFishedEvent event = NeoForge.EVENT_BUS.post(new ItemFishedEvent(drops, 1, this));
            if (!event.isCanceled()) {
                for (ItemStack stack : drops) {
                    ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
                    Vec3 toPlayer = player.position().subtract(position());
                    item.setDeltaMovement(toPlayer.x * 0.1, toPlayer.y * 0.1 + Math.sqrt(toPlayer.length()) * 0.08, toPlayer.z * 0.1);
                    level.addFreshEntity(item);
                    level.addFreshEntity(new ExperienceOrb(level, player.getX(), player.getY() + 0.5, player.getZ() + 0.5, random.nextInt(6) + 1));
                    if (stack.is(ItemTags.FISHES)) player.awardStat(Stats.FISH_CAUGHT, 1);
                }
            }
            damage = event.getRodDamage();
        }
        discard();
        return damage;
    }
    @Override public void remove(RemovalReason reason) {
        Player player = getPlayerOwner();
        if (player != null && player.fishing == this) player.fishing = null;
        super.remove(reason);
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
}
