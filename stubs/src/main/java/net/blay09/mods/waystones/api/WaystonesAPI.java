// Stand-in for Waystones' net.blay09.mods.waystones.api.WaystonesAPI: only what AnotherScape calls, over the in-memory WaystoneManagerImpl.
package net.blay09.mods.waystones.api;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.blay09.mods.waystones.block.ModBlocks;
import net.blay09.mods.waystones.block.WaystoneBlockBase;
import net.blay09.mods.waystones.core.WaystoneImpl;
import net.blay09.mods.waystones.core.WaystoneManagerImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
public final class WaystonesAPI {
    private WaystonesAPI() {
    }
    // A waystone answers for its own position and for the other half of its two-block stone.
    public static Optional<Waystone> getWaystoneAt(ServerLevel level, BlockPos pos) {
        if (level == null || level.getServer() == null) return Optional.empty();
        boolean stoneBlock = level.getBlockState(pos).getBlock() instanceof WaystoneBlockBase;
        return WaystoneManagerImpl.get(level.getServer()).all().stream()
                .filter(waystone -> waystone.getDimension().equals(level.dimension()))
                .filter(waystone -> waystone.getPos().equals(pos) || stoneBlock
                        && (waystone.getPos().equals(pos.below()) || waystone.getPos().equals(pos.above())))
                .findFirst();
    }
    /**
     * The style argument is ignored in this stub, which always places ModBlocks.waystone with the
     * plain waystone type, whereas Waystones places the block that belongs to the given style.
     */
    public static Optional<Waystone> placeWaystone(ServerLevel level, BlockPos pos, WaystoneStyle style) {
        return place(level, pos, ModBlocks.waystone, WaystoneTypes.WAYSTONE);
    }
    public static Optional<Waystone> placeSharestone(ServerLevel level, BlockPos pos, DyeColor color) {
        return WaystoneTypes.getSharestone(color).flatMap(type -> place(level, pos, ModBlocks.getSharestone(color), type));
    }
    private static Optional<Waystone> place(ServerLevel level, BlockPos pos, Block block, ResourceLocation type) {
        if (level == null || level.getServer() == null) return Optional.empty();
        level.setBlock(pos, block.defaultBlockState().setValue(WaystoneBlockBase.HALF, DoubleBlockHalf.LOWER), Block.UPDATE_ALL);
        level.setBlock(pos.above(), block.defaultBlockState().setValue(WaystoneBlockBase.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        WaystoneImpl waystone = new WaystoneImpl(type, level.dimension(), pos);
        WaystoneManagerImpl.get(level.getServer()).updateWaystone(waystone);
        return Optional.of(waystone);
    }
    public static Stream<Waystone> getWaystonesByType(MinecraftServer server, ResourceLocation type) {
        List<Waystone> all = WaystoneManagerImpl.get(server).all();
        return all.stream().filter(waystone -> waystone.getWaystoneType().equals(type));
    }
    public static void removeWaystoneFromDatabase(MinecraftServer server, Waystone waystone) {
        WaystoneManagerImpl.get(server).removeWaystone(waystone);
    }
    public static void activateWaystone(Player player, Waystone waystone) {
        WaystoneManagerImpl.get(player.getServer()).setActivated(player.getUUID(), waystone, true);
    }
    public static void deactivateWaystone(Player player, Waystone waystone) {
        WaystoneManagerImpl.get(player.getServer()).setActivated(player.getUUID(), waystone, false);
    }
}
