/*
 * Registers, on the client mod bus, a block extension for three of the mod's blocks that replaces
 * their block-hit particles. When a block is hit, it spawns one small, slow terrain particle at
 * the exact hit point, pushed slightly out of the struck face, and reports the effect as handled.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.ModBlocks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "anotherscape", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CacheBackedBlockParticleEffects {
    private static final IClientBlockExtensions HIT_PARTICLES = new IClientBlockExtensions() {
        @Override
        public boolean addHitEffects(BlockState state, Level level, HitResult target, ParticleEngine particles) {
            // Returning false here leaves the engine to spawn its default hit particles, as for a
            // non-client level, a non-block hit, or a state that spawns no terrain particles.
            if (!(level instanceof ClientLevel clientLevel) || !(target instanceof BlockHitResult blockHit)
                    || !state.shouldSpawnTerrainParticles()) {
                return false;
            }
            Vec3 location = blockHit.getLocation();
            Direction face = blockHit.getDirection();
            // Pushes the particle 0.05 blocks off the hit face along its normal, so a top-face hit
            // at y = 64.0 spawns at y = 64.05 instead of inside the block surface.
            double outward = 0.05;
            TerrainParticle particle = new TerrainParticle(
                    clientLevel,
                    location.x + face.getStepX() * outward,
                    location.y + face.getStepY() * outward,
                    location.z + face.getStepZ() * outward,
                    0.0,
                    0.0,
                    0.0,
                    state,
                    blockHit.getBlockPos()
            ).updateSprite(state, blockHit.getBlockPos());
            // Power 0.2 scales the particle's motion down and scale 0.6 shrinks it, keeping the
            // effect to a small puff.
            particle.setPower(0.2F).scale(0.6F);
            particles.add(particle);
            // True tells the engine the hit effect is done, so no default hit particles are added
            // on top of this one.
            return true;
        }
    };

    private CacheBackedBlockParticleEffects() {}

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Each block listed here shares the same extension instance; a block not listed keeps the
        // default hit effects.
        event.registerBlock(
                HIT_PARTICLES,
                ModBlocks.COSMIC_ORB.get(),
                ModBlocks.OSRS_RESOURCE.get(),
                ModBlocks.POH_OBJECT.get()
        );
    }
}
