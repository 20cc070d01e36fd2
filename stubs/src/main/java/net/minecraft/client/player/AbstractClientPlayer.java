// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: a player as the client sees it, with
// its skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractClientPlayer extends Player {
    private PlayerSkin skin = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, BlockPos.ZERO, 0.0F, profile); }
    public Vec3 deltaMovementOnPreviousTick = Vec3.ZERO;
    public Vec3 getDeltaMovementLerped(float partialTick) { return deltaMovementOnPreviousTick.lerp(getDeltaMovement(), partialTick); }
    /**
     * Always the wide skin set above, for any profile, while Minecraft takes it from the player's
     * info.
     */
    public PlayerSkin getSkin() { return skin; }
}
