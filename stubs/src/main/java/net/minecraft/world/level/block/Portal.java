// Stand-in for Minecraft's net.minecraft.world.level.block.Portal: a block that moves entities to another place.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.DimensionTransition;

public interface Portal {
    default int getPortalTransitionTime(ServerLevel level, Entity entity) { return 0; }
    DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos);
    default Transition getLocalTransition() { return Transition.NONE; }
    enum Transition { CONFUSION, NONE }
}
