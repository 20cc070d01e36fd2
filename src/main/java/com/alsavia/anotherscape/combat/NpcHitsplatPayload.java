package com.alsavia.anotherscape.combat;

import com.alsavia.anotherscape.client.NpcHitsplatRenderer;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Hitsplat packet authored in combat code and consumed only by the client renderer. */
public record NpcHitsplatPayload(
        int entityId,
        UUID entityUuid,
        UUID owner,
        float amount,
        HitsplatType kind,
        boolean maximum
) implements CustomPacketPayload {
    /** Sentinel owner for damage not credited to anyone. */
    public static final UUID NO_OWNER = new UUID(0L, 0L);

    /**
     * Channel id; it must be the same on client and server.
     */
    public static final Type<NpcHitsplatPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "npc_hitsplat"));

    /**
     * Read order must mirror write order field for field. writeEnum sends the ordinal, so
     * reordering HitsplatType constants changes the wire meaning.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NpcHitsplatPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> {
                buf.writeVarInt(payload.entityId());
                buf.writeUUID(payload.entityUuid());
                buf.writeUUID(payload.owner());
                buf.writeFloat(payload.amount());
                buf.writeEnum(payload.kind());
                buf.writeBoolean(payload.maximum());
            }, buf -> new NpcHitsplatPayload(buf.readVarInt(), buf.readUUID(), buf.readUUID(),
                    buf.readFloat(), buf.readEnum(HitsplatType.class), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Queues rendering on the main thread of the receiving logical client. */
    public static void handle(NpcHitsplatPayload payload, IPayloadContext context) {
        // Network handling runs off the main thread; rendering state is only touched through the
        // queued task.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    /** Keeps the dedicated server from loading client-only renderer classes during registration. */
    private static final class ClientAccess {
        private static void receive(NpcHitsplatPayload payload) {
            NpcHitsplatRenderer.accept(payload);
        }
    }
}
