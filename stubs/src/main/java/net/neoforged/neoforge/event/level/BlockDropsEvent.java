// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockDropsEvent: the item entities a broken block drops, and the experience it drops with them (none unless a handler sets it).
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final List<ItemEntity> drops;
    private final Entity breaker;
    private final ItemStack tool;
    private int experience;
    /**
     * The blockEntity argument is dropped and no getter returns it, unlike NeoForge, which keeps
     * it for getBlockEntity.
     */
    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        super(level, pos, state);
        this.drops = drops;
        this.breaker = breaker;
        this.tool = tool;
    }
    @Override public ServerLevel getLevel() { return (ServerLevel) super.getLevel(); }
    public List<ItemEntity> getDrops() { return drops; }
    public Entity getBreaker() { return breaker; }
    public ItemStack getTool() { return tool; }
    public int getDroppedExperience() { return experience; }
    public void setDroppedExperience(int experience) { this.experience = experience; }
}
