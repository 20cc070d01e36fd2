// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: a block template with NBT load/save and real placement into a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);
    public Vec3i getSize() { return size; }
    public Vec3i getSize(Rotation r) { return r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90 ? new Vec3i(size.getZ(), size.getY(), size.getX()) : size; }
    public static BlockPos calculateRelativePosition(StructurePlaceSettings s, BlockPos pos) { return transform(pos, s.getMirror(), s.getRotation(), s.getRotationPivot()); }
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        boolean flipped = true;
        switch (mirror) { case LEFT_RIGHT -> z = -z; case FRONT_BACK -> x = -x; default -> flipped = false; }
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> flipped ? new BlockPos(x, y, z) : pos;
        };
    }
    public BoundingBox getBoundingBox(StructurePlaceSettings s, BlockPos pos) { return getBoundingBox(pos, s.getRotation(), s.getRotationPivot(), s.getMirror()); }
    public BoundingBox getBoundingBox(BlockPos pos, Rotation rotation, BlockPos pivot, Mirror mirror) {
        BlockPos a = transform(new BlockPos(0, 0, 0), mirror, rotation, pivot);
        // Each size component is clamped to zero here, so a 0×0×0 template gives a one-block box
        // at pos, while Minecraft subtracts one without a clamp and reaches one block lower on
        // each axis.
        BlockPos b = transform(new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1)), mirror, rotation, pivot);
        return BoundingBox.fromCorners(a, b).move(pos.getX(), pos.getY(), pos.getZ());
    }
    public List<StructureBlockInfo> filterBlocks(BlockPos pos, StructurePlaceSettings s, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) if (info.state.is(block)) out.add(new StructureBlockInfo(calculateRelativePosition(s, info.pos).offset(pos.getX(), pos.getY(), pos.getZ()), info.state, info.nbt));
        return out;
    }
    /**
     * The stub never reads pivot, while Minecraft hands it to each processor. Rotation uses the
     * settings' pivot instead, and liquid settings and template entities are not applied here.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings s, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BoundingBox clip = s.getBoundingBox();
        for (StructureBlockInfo raw : blocks) {
            StructureBlockInfo info = raw;
            for (StructureProcessor p : s.getProcessors()) { if (info == null) break; info = p.process(info, s); }
            if (info == null) continue;
            BlockPos at = calculateRelativePosition(s, info.pos).offset(pos.getX(), pos.getY(), pos.getZ());
            if (clip != null && !clip.isInside(at)) continue;
            BlockState state = info.state.mirror(s.getMirror()).rotate(s.getRotation());
            if (level.setBlock(at, state, flags) && info.nbt != null) {
                BlockEntity be = level.getBlockEntity(at);
                if (be != null) be.loadWithComponents(info.nbt, level.registryAccess());
            }
        }
        return true;
    }
    /**
     * The entities list is always written empty, and no DataVersion is added, while Minecraft's
     * save records both.
     */
    public CompoundTag save(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag(), paletteList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int idx = palette.indexOf(info.state);
            if (idx < 0) { idx = palette.size(); palette.add(info.state); }
            CompoundTag b = new CompoundTag();
            b.put("pos", ints(info.pos.getX(), info.pos.getY(), info.pos.getZ()));
            b.putInt("state", idx);
            if (info.nbt != null) b.put("nbt", info.nbt);
            blockList.add(b);
        }
        for (BlockState state : palette) {
            CompoundTag p = new CompoundTag();
            p.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            if (!state.getValues().isEmpty()) {
                CompoundTag props = new CompoundTag();
                for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) props.putString(e.getKey().getName(), nameOf(e.getKey(), e.getValue()));
                p.put("Properties", props);
            }
            paletteList.add(p);
        }
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.put("blocks", blockList);
        tag.put("palette", paletteList);
        tag.put("entities", new ListTag());
        return tag;
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
    private static ListTag ints(int... v) { ListTag l = new ListTag(); for (int i : v) l.add(IntTag.valueOf(i)); return l; }
    /**
     * blockLookup is ignored, and blocks are resolved through the built-in block registry.
     * Entities in the tag are not read, unlike in Minecraft's load.
     */
    public void load(Object blockLookup, CompoundTag tag) {
        blocks.clear();
        ListTag s = tag.getList("size", 3);
        size = s.size() == 3 ? new Vec3i(s.getInt(0), s.getInt(1), s.getInt(2)) : new Vec3i(0, 0, 0);
        ListTag paletteList = tag.getList("palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteList.size(); i++) palette.add(readState(paletteList.getCompound(i)));
        ListTag blockList = tag.getList("blocks", 10);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.getCompound(i);
            ListTag p = b.getList("pos", 3);
            int idx = b.getInt("state");
            BlockState state = idx >= 0 && idx < palette.size() ? palette.get(idx) : Blocks.AIR.defaultBlockState();
            blocks.add(new StructureBlockInfo(new BlockPos(p.getInt(0), p.getInt(1), p.getInt(2)), state, b.contains("nbt") ? b.getCompound("nbt") : null));
        }
    }
    private static BlockState readState(CompoundTag tag) {
        String name = tag.getString("Name");
        ResourceLocation id = ResourceLocation.tryParse(name);
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null) return Blocks.AIR.defaultBlockState();
        BlockState state = block.defaultBlockState();
        if (tag.contains("Properties")) {
            CompoundTag props = tag.getCompound("Properties");
            for (String key : props.getAllKeys()) { Property<?> p = block.getStateDefinition().getProperty(key); if (p != null) state = with(state, p, props.getString(key)); }
        }
        return state;
    }
    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String v) { return p.getValue(v).map(val -> s.setValue(p, val)).orElse(s); }
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}
}
