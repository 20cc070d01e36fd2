/*
 * Registers client-side renderers for six mod entity types when the mod bus fires renderer
 * registration, pairing each registered entity type with its renderer's constructor.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "anotherscape", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MagicProjectileClientContent {
    private MagicProjectileClientContent() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The casts to raw EntityType let each renderer constructor reference be accepted whatever
        // generic entity type the registry holder declares, at the cost of unchecked typing.
        event.registerEntityRenderer((EntityType) ModEntities.MAGIC_PROJECTILE.get(), MagicProjectileRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.PORTAL.get(), PortalRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.PUBLIC_RIFT_PORTAL.get(), PublicRiftPortalRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.VERZIK_TORNADO.get(), VerzikTornadoRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.XARPUS_EXHUMED.get(), XarpusExhumedRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.ZUK_SHIELD.get(), ZukShieldRenderer::new);
    }
}
