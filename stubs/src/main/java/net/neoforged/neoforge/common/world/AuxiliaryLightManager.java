// Stand-in for NeoForge's net.neoforged.neoforge.common.world.AuxiliaryLightManager: a chunk's extra light data; the stand-in keeps none and sends the packet as it is.
package net.neoforged.neoforge.common.world;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

public interface AuxiliaryLightManager {
    AuxiliaryLightManager NONE = new AuxiliaryLightManager() {};
    default Packet<?> sendLightDataTo(ClientboundLevelChunkWithLightPacket packet) { return packet; }
}
