// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: a named render state with its vertex format,
// mode and sort flag; the same name and texture give the same type. No GL state is set.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    public final boolean sortOnUpload;
    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, boolean sortOnUpload) {
        this.name = name; this.format = format; this.mode = mode; this.sortOnUpload = sortOnUpload;
    }
    private static RenderType of(String name, ResourceLocation texture, VertexFormat format, VertexFormat.Mode mode, boolean sort) {
        String key = name + (texture == null ? "" : "[" + texture + "]");
        return TYPES.computeIfAbsent(key, k -> new RenderType(k, format, mode, sort));
    }
    public static RenderType solid() { return of("solid", null, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, false); }
    public static RenderType cutout() { return of("cutout", null, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, false); }
    public static RenderType translucent() { return of("translucent", null, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, true); }
    public static RenderType entityCutout(ResourceLocation texture) { return of("entity_cutout", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, false); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return of("entity_cutout_no_cull", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, false); }
    public static RenderType entityCutoutNoCullZOffset(ResourceLocation texture) { return of("entity_cutout_no_cull_z_offset", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, false); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return of("entity_translucent", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, true); }
    public static RenderType entityTranslucentCull(ResourceLocation texture) { return of("entity_translucent_cull", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, true); }
    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return of("armor_cutout_no_cull", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, false); }
    public static RenderType textSeeThrough(ResourceLocation texture) { return of("text_see_through", texture, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, false); }
    public static RenderType lines() { return of("lines", null, DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, false); }
    public static RenderType lightning() { return of("lightning", null, DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, true); }
    public static RenderType waterMask() { return of("water_mask", null, DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS, false); }
    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public void setupRenderState() { }
    public void clearRenderState() { }
    @Override public String toString() { return name; }
    @Override public boolean equals(Object o) { return o instanceof RenderType t && t.name.equals(name); }
    @Override public int hashCode() { return Objects.hash(name); }
}
