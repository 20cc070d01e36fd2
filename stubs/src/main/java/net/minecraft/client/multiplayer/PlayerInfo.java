// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: a tab-list entry with its display name.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;

public class PlayerInfo {
    private final GameProfile profile;
    private Component tabListDisplayName;
    public PlayerInfo(GameProfile profile) { this.profile = profile; }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public void setTabListDisplayName(Component displayName) { this.tabListDisplayName = displayName; }
}
