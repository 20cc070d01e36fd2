/*
 * Once a second, checks each live server player who is not in creative or spectator mode and is in
 * the cache world for overlap with water whose map tile is poison water. If so, it shows spore
 * particles and applies Poison unless the serpentine helm check protects the player. The water
 * test maps world block coordinates to map coordinates and looks up the tile on plane 0.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.item.SerpentineHelmEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class OsrsPoisonWater {
    private OsrsPoisonWater() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // tickCount % 20 runs the check every 20 ticks, once a second at the normal tick rate.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
            tick(player);
        }
    }

    public static void tick(ServerPlayer player) {
        if (!player.isAlive()
                || player.isCreative()
                || player.isSpectator()
                || !OsrsMapDimension.isCacheWorld(player.level().dimension())) {
            return;
        }

        OsrsMapData data = OsrsMapData.forServer(player.server);
        if (!touchesPoisonWater(player, data)) {
            return;
        }

        player.serverLevel().sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                player.getX(), player.getY() + 0.2, player.getZ(),
                3, 0.35, 0.10, 0.35, 0.0);
        if (!SerpentineHelmEffects.isProtected(player)) {
            // 160 ticks is 8 seconds at amplifier 0 (Poison I). Because it is reapplied every
            // second while the player stays in the water, it keeps being refreshed.
            player.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 0));
        }
    }

    static boolean touchesPoisonWater(ServerPlayer player, OsrsMapData data) {
        // Shrinking the box slightly keeps blocks that only touch its faces out of the scanned
        // range.
        AABB box = player.getBoundingBox().deflate(0.0001);
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // Positions in unloaded chunks are skipped rather than read.
            if (!player.level().hasChunkAt(pos)) {
                continue;
            }

            FluidState fluid = player.level().getFluidState(pos);
            // The fluid counts only if the box's bottom is below the water surface: for water at y
            // 64 with height 0.889, a minY of 64.9 is skipped.
            if (!fluid.is(FluidTags.WATER) || box.minY >= pos.getY() + fluid.getHeight(player.level(), pos)) {
                continue;
            }

            // World X maps to map x and world Z to map y. Lookups use plane 0 only, and a missing
            // tile means no poison.
            int x = OsrsMapData.osrsX(pos.getX());
            int y = OsrsMapData.osrsY(pos.getZ());
            OsrsMapData.Tile tile = data.tileAt(0, x, y).orElse(null);
            if (tile != null && OsrsFluidMaterials.isPoisonWater(0, x, y, tile.overlayId() - 1)) {
                return true;
            }
        }
        return false;
    }
}
