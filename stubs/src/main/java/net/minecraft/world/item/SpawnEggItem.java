// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: keeps the entity type it spawns and places it where it is used on a block.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;
    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties properties) { super(properties); this.type = type; }
    public EntityType<?> getType(ItemStack stack) { return type; }
    // The type is spawned in the clicked block if it has no collision, else against the clicked face, with the stack's entity data.
    @Override public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        BlockPos clicked = context.getClickedPos();
        Direction face = context.getClickedFace();
        BlockPos pos = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty() ? clicked : clicked.relative(face);
        if (getType(stack).spawn(level, stack, context.getPlayer(), pos, MobSpawnType.SPAWN_EGG, true, !Objects.equals(clicked, pos) && face == Direction.UP) != null) {
            stack.shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}
