// Stand-in for Waystones' waystone record (net.blay09.mods.waystones.core): the data that AnotherScape sets and reads.
package net.blay09.mods.waystones.core;
import java.util.UUID;
import net.blay09.mods.waystones.api.MutableWaystone;
import net.blay09.mods.waystones.api.WaystoneVisibility;
import net.blay09.mods.waystones.block.WaystoneBlockBase;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
public final class WaystoneImpl implements MutableWaystone {
    private final UUID uid = UUID.randomUUID();
    private final ResourceLocation type;
    private final ResourceKey<Level> dimension;
    private BlockPos pos;
    private Component name = Component.literal("");
    private UUID ownerUid;
    private String ownerUsername;
    private WaystoneVisibility visibility = WaystoneVisibility.ACTIVATION;
    private boolean isTransient;
    public WaystoneImpl(ResourceLocation type, ResourceKey<Level> dimension, BlockPos pos) {
        this.type = type;
        this.dimension = dimension;
        this.pos = pos;
    }
    @Override public UUID getWaystoneUid() { return uid; }
    @Override public ResourceLocation getWaystoneType() { return type; }
    @Override public ResourceKey<Level> getDimension() { return dimension; }
    @Override public BlockPos getPos() { return pos; }
    @Override public Component getName() { return name; }
    @Override public UUID getOwnerUid() { return ownerUid; }
    @Override public boolean isValid() { return pos != null && dimension != null; }
    @Override
    public boolean isValidInLevel(ServerLevel level) {
        return isValid() && level.dimension().equals(dimension)
                && (level.getBlockState(pos).getBlock() instanceof WaystoneBlockBase
                || level.getBlockState(pos.above()).getBlock() instanceof WaystoneBlockBase);
    }
    @Override public void setName(Component name) { this.name = name; }
    @Override public void setPos(BlockPos pos) { this.pos = pos; }
    @Override public void setOwnerUid(UUID ownerUid) { this.ownerUid = ownerUid; }
    @Override public void setOwnerUsername(String ownerUsername) { this.ownerUsername = ownerUsername; }
    @Override public void setVisibility(WaystoneVisibility visibility) { this.visibility = visibility; }
    @Override public void setTransient(boolean isTransient) { this.isTransient = isTransient; }
}
