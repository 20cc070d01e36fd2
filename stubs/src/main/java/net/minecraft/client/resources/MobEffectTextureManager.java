// Stand-in for Minecraft's net.minecraft.client.resources.MobEffectTextureManager: one icon sprite per effect.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    private final TextureAtlas atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/mob_effects.png"));
    private final java.util.Map<Holder<MobEffect>, TextureAtlasSprite> sprites = new java.util.HashMap<>();
    /**
     * Names sprites by request order, not by the effect's id as Minecraft does.
     */
    public TextureAtlasSprite get(Holder<MobEffect> effect) {
        return sprites.computeIfAbsent(effect, e -> atlas.getSprite(ResourceLocation.withDefaultNamespace("mob_effect/" + sprites.size())));
    }
}
