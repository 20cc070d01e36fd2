/*
 * Carries an invocation choice from client to server as one varint and adds a /toa invocations
 * command; both routes end in ToaRaidFlow.configureInvocations for the acting server player. The
 * packet passes the option the client sent, while the command passes -1 instead of an option
 * index.
 */
package com.alsavia.anotherscape.arena;

import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "anotherscape")
public record ToaInvocationRequest(int option) implements CustomPacketPayload {
    public static final Type<ToaInvocationRequest> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "toa_invocation_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToaInvocationRequest> STREAM_CODEC =
            StreamCodec.of((b, p) -> b.writeVarInt(p.option), b -> new ToaInvocationRequest(b.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Payloads whose context player is not a ServerPlayer are dropped without any reply.
     */
    public static void handle(ToaInvocationRequest payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) ToaRaidFlow.configureInvocations(player, payload.option);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("toa")
                .then(Commands.literal("invocations").executes(c -> {
                    Entity entity = c.getSource().getEntity();
                    // Only an entity source that is a server player can run this; any other
                    // source, such as the console, gets a result of 0 and nothing changes.
                    if (entity instanceof ServerPlayer player) {
                        ToaRaidFlow.configureInvocations(player, -1);
                        return 1;
                    }
                    return 0;
                })));
    }
}
