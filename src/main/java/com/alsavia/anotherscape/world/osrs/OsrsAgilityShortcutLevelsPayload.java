/*
 * Carries a map of names to integer levels from server to client and hands it to the agility
 * shortcut outline renderer on the client's main thread.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.client.AgilityShortcutOutlineRenderer;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OsrsAgilityShortcutLevelsPayload(Map<String, Integer> levels) implements CustomPacketPayload {
    public static final Type<OsrsAgilityShortcutLevelsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_agility_shortcut_levels"));
    /**
     * Keys are written and read with a 32-character limit and values as VarInts, so a longer key
     * fails to encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OsrsAgilityShortcutLevelsPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> buffer.writeMap(payload.levels(),
                            (buf, skill) -> buf.writeUtf(skill, 32),
                            (buf, level) -> buf.writeVarInt(level)),
                    buffer -> new OsrsAgilityShortcutLevelsPayload(buffer.readMap(
                            buf -> buf.readUtf(32), buf -> buf.readVarInt())));

    public OsrsAgilityShortcutLevelsPayload {
        // Map.copyOf makes the map unmodifiable and throws on null keys or values, for payloads
        // that are decoded and for those built directly.
        levels = Map.copyOf(levels);
    }

    @Override public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OsrsAgilityShortcutLevelsPayload payload, IPayloadContext context) {
        // enqueueWork moves the renderer update off the network thread onto the main thread.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    /** Keeps the client renderer reference out of the payload's own class loading. */
    private static final class ClientAccess {
        private static void receive(OsrsAgilityShortcutLevelsPayload payload) {
            AgilityShortcutOutlineRenderer.accept(payload);
        }
    }
}
