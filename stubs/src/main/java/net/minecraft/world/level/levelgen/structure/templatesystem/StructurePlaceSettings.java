// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: how a template is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    /**
     * The stub has no setMirror, so mirror stays NONE on every instance and on each copy, unlike
     * Minecraft's settings, which can change it.
     */
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = new BlockPos(0, 0, 0);
    private boolean ignoreEntities, knownShape, finalizeEntities;
    private BoundingBox boundingBox;
    private LiquidSettings liquidSettings = LiquidSettings.APPLY_WATERLOGGING;
    private final List<StructureProcessor> processors = new ArrayList<>();
    public StructurePlaceSettings copy() {
        StructurePlaceSettings s = new StructurePlaceSettings();
        s.mirror = mirror; s.rotation = rotation; s.rotationPivot = rotationPivot; s.ignoreEntities = ignoreEntities; s.knownShape = knownShape;
        s.finalizeEntities = finalizeEntities; s.boundingBox = boundingBox; s.liquidSettings = liquidSettings; s.processors.addAll(processors);
        return s;
    }
    public StructurePlaceSettings setRotation(Rotation r) { rotation = r; return this; }
    public StructurePlaceSettings setRotationPivot(BlockPos p) { rotationPivot = p; return this; }
    public StructurePlaceSettings setIgnoreEntities(boolean b) { ignoreEntities = b; return this; }
    public StructurePlaceSettings setBoundingBox(BoundingBox b) { boundingBox = b; return this; }
    public StructurePlaceSettings setKnownShape(boolean b) { knownShape = b; return this; }
    public StructurePlaceSettings setFinalizeEntities(boolean b) { finalizeEntities = b; return this; }
    public StructurePlaceSettings setLiquidSettings(LiquidSettings l) { liquidSettings = l; return this; }
    public StructurePlaceSettings addProcessor(StructureProcessor p) { processors.add(p); return this; }
    public Mirror getMirror() { return mirror; }
    public Rotation getRotation() { return rotation; }
    public BlockPos getRotationPivot() { return rotationPivot; }
    public BoundingBox getBoundingBox() { return boundingBox; }
    public List<StructureProcessor> getProcessors() { return processors; }
}
