// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: makes an entity renderer
// from the shared renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);
    class Context {
        private final Minecraft minecraft;
        private final BlockRenderDispatcher blockRenderDispatcher = new BlockRenderDispatcher();
        public Context(Minecraft minecraft) { this.minecraft = minecraft; }
        public Context() { this(Minecraft.getInstance()); }
        public EntityRenderDispatcher getEntityRenderDispatcher() { return minecraft.getEntityRenderDispatcher(); }
        public ItemRenderer getItemRenderer() { return minecraft.getItemRenderer(); }
        public BlockRenderDispatcher getBlockRenderDispatcher() { return blockRenderDispatcher; }
        public ItemInHandRenderer getItemInHandRenderer() { return minecraft.getEntityRenderDispatcher().getItemInHandRenderer(); }
        public ModelManager getModelManager() { return minecraft.getModelManager(); }
        public EntityModelSet getModelSet() { return minecraft.getEntityModels(); }
        public ModelPart bakeLayer(ModelLayerLocation layer) { return getModelSet().bakeLayer(layer); }
        public Font getFont() { return minecraft.font; }
    }
}
