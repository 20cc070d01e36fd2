// Stand-in for Minecraft's net.minecraft.server.network.CommonListenerCookie: what a connection knows about its player.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ClientInformation;

public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation, boolean transferred) {
    public static CommonListenerCookie createInitial(GameProfile profile, boolean transferred) { return new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), transferred); }
}
