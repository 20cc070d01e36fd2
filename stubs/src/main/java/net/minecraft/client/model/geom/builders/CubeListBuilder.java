// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder: collects the boxes of a part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs, yTexOffs;
    private boolean mirror;
    public static CubeListBuilder create() { return new CubeListBuilder(); }
    public CubeListBuilder texOffs(int x, int y) { xTexOffs = x; yTexOffs = y; return this; }
    public CubeListBuilder mirror() { return mirror(true); }
    public CubeListBuilder mirror(boolean mirror) { this.mirror = mirror; return this; }
    public CubeListBuilder addBox(String comment, float x, float y, float z, int width, int height, int depth, CubeDeformation grow, int texU, int texV) {
        cubes.add(new CubeDefinition(comment, x, y, z, width, height, depth, grow, mirror, texU, texV)); return this;
    }
    public CubeListBuilder addBox(String comment, float x, float y, float z, float width, float height, float depth) {
        cubes.add(new CubeDefinition(comment, x, y, z, width, height, depth, CubeDeformation.NONE, mirror, xTexOffs, yTexOffs)); return this;
    }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) { return addBox(x, y, z, width, height, depth, CubeDeformation.NONE); }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, boolean mirror) {
        cubes.add(new CubeDefinition(null, x, y, z, width, height, depth, CubeDeformation.NONE, mirror, xTexOffs, yTexOffs)); return this;
    }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        cubes.add(new CubeDefinition(null, x, y, z, width, height, depth, grow, mirror, xTexOffs, yTexOffs)); return this;
    }
    /**
     * texScaleU and texScaleV are ignored here, while Minecraft scales the cube's texture mapping
     * by them.
     */
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow, float texScaleU, float texScaleV) {
        return addBox(x, y, z, width, height, depth, grow);
    }
    /**
     * visibleFaces is ignored, so a full box is recorded, where Minecraft keeps only the given
     * faces.
     */
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, java.util.Set<net.minecraft.core.Direction> visibleFaces) {
        return addBox(x, y, z, width, height, depth);
    }
    public List<CubeDefinition> getCubes() { return List.copyOf(cubes); }
}
