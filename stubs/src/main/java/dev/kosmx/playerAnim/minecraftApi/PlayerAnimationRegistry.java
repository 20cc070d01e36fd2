// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry: animations by id; none are loaded without the mod.
package dev.kosmx.playerAnim.minecraftApi;
import dev.kosmx.playerAnim.api.IPlayable;
import net.minecraft.resources.ResourceLocation;
public final class PlayerAnimationRegistry {
    private PlayerAnimationRegistry() {
    }
    public static IPlayable getAnimation(ResourceLocation id) {
        return null;
    }
}
