// Stand-in for Minecraft's net.minecraft.world.level.portal.DimensionTransition: where an entity goes when it changes level.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, boolean missingRespawnBlock, PostDimensionTransition postDimensionTransition) {
    /**
     * All three hooks do nothing here, while Minecraft's PLAY_PORTAL_SOUND plays the portal sound
     * to players and PLACE_PORTAL_TICKET adds a portal chunk ticket.
     */
    public static final PostDimensionTransition DO_NOTHING = e -> {}, PLAY_PORTAL_SOUND = e -> {}, PLACE_PORTAL_TICKET = e -> {};
    public DimensionTransition(ServerLevel level, Vec3 pos, Vec3 speed, float yRot, float xRot, PostDimensionTransition post) { this(level, pos, speed, yRot, xRot, false, post); }
    public DimensionTransition(ServerLevel level, Entity entity, PostDimensionTransition post) { this(level, Vec3.atBottomCenterOf(level.getSharedSpawnPos()), Vec3.ZERO, 0.0F, 0.0F, false, post); }
    public static DimensionTransition missingRespawnBlock(ServerLevel level, Entity entity, PostDimensionTransition post) { return new DimensionTransition(level, Vec3.atBottomCenterOf(level.getSharedSpawnPos()), Vec3.ZERO, 0.0F, 0.0F, true, post); }
    @FunctionalInterface
    public interface PostDimensionTransition {
        void onTransition(Entity entity);
        default PostDimensionTransition then(PostDimensionTransition next) { return e -> { onTransition(e); next.onTransition(e); }; }
    }
}
