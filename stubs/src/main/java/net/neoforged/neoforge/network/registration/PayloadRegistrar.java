// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: keeps each registered payload type with its codec, handler and direction.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Records each payload type with its codec, handler, direction and version in a list, and returns
 * itself for chaining; NeoForge's registrar instead registers each payload with its network
 * registry.
 */
public class PayloadRegistrar {
    private final String version;
    private final List<Registration<?>> registrations = new ArrayList<>();
    public PayloadRegistrar(String version) { this.version = version; }
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        registrations.add(new Registration<>(type, codec, handler, Direction.TO_SERVER, version));
        return this;
    }
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        registrations.add(new Registration<>(type, codec, handler, Direction.TO_CLIENT, version));
        return this;
    }
    public List<Registration<?>> getRegistrations() { return registrations; }
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler, Direction direction, String version) {}
    public enum Direction { TO_SERVER, TO_CLIENT }
}
