// Stand-in for Minecraft's net.minecraft.client.resources.PlayerSkin: a player's skin texture and arm model.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, Model model) {
    public enum Model {
        SLIM("slim"), WIDE("default");
        private final String id;
        Model(String id) { this.id = id; }
        public String id() { return id; }
    }
}
