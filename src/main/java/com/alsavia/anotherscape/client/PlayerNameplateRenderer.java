/*
 * Shows a player's tab-list display name on their name tag when the client's connection has info
 * for that player and the name is set; otherwise the tag is left as is. It runs at high priority,
 * so later handlers see this content and can still change it.
 */
package com.alsavia.anotherscape.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class PlayerNameplateRenderer {
    private PlayerNameplateRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return;

        PlayerInfo playerInfo = connection.getPlayerInfo(player.getUUID());
        if (playerInfo == null) return;

        Component displayName = playerInfo.getTabListDisplayName();
        // A null tab-list name means none was set, so the default tag text stays.
        if (displayName != null) event.setContent(displayName);
    }
}
