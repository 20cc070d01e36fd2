// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ZombieRenderer: the zombie renderer with the
// humanoid zombie model; as a mob's renderer, it shows a name tag only for a named zombie.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieRenderer extends LivingEntityRenderer<Zombie, HumanoidModel<Zombie>> {
    private static final ResourceLocation ZOMBIE_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");
    public ZombieRenderer(EntityRendererProvider.Context context) { super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.ZOMBIE)), 0.5F); }
    @Override public ResourceLocation getTextureLocation(Zombie entity) { return ZOMBIE_LOCATION; }
    @Override protected boolean shouldShowName(Zombie entity) { return super.shouldShowName(entity) && entity.hasCustomName(); }
}
