// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: makes a block
// entity renderer from the shared context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);
    class Context {
        private final Minecraft minecraft;
        private final BlockRenderDispatcher blockRenderDispatcher = new BlockRenderDispatcher();
        public Context(Minecraft minecraft) { this.minecraft = minecraft; }
        public Context() { this(Minecraft.getInstance()); }
        public BlockRenderDispatcher getBlockRenderDispatcher() { return blockRenderDispatcher; }
        public ItemRenderer getItemRenderer() { return minecraft.getItemRenderer(); }
        public EntityModelSet getModelSet() { return minecraft.getEntityModels(); }
        public ModelPart bakeLayer(ModelLayerLocation layer) { return getModelSet().bakeLayer(layer); }
        public Font getFont() { return minecraft.font; }
    }
}
