// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: a named vibration event (no listener hears it).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    /**
     * Minecraft registers these events; here each is an unregistered direct holder.
     */
    public static final Holder<GameEvent> BLOCK_OPEN = Holder.direct(new GameEvent(16)), BLOCK_CLOSE = Holder.direct(new GameEvent(16)), BLOCK_PLACE = Holder.direct(new GameEvent(16)),
            BLOCK_DESTROY = Holder.direct(new GameEvent(16)), BLOCK_CHANGE = Holder.direct(new GameEvent(16)), ENTITY_DAMAGE = Holder.direct(new GameEvent(16)), ENTITY_PLACE = Holder.direct(new GameEvent(16));
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity e) { return new Context(e, null); }
        public static Context of(BlockState s) { return new Context(null, s); }
    }
}
