// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: a vertex consumer for each render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder memory = new ByteBufferBuilder(786432);
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();
        @Override public VertexConsumer getBuffer(RenderType renderType) {
            return pending.computeIfAbsent(renderType, type -> new BufferBuilder(memory, type.mode(), type.format()));
        }
        public void endBatch(RenderType renderType) { BufferBuilder builder = pending.remove(renderType); if (builder != null) builder.build(); }
        public void endBatch() { for (RenderType type : pending.keySet().toArray(new RenderType[0])) endBatch(type); }
    }
}
