/*
 * Carries a player's experience-goal and HUD settings from the server to that player's client.
 * sync reads the saved goal skill, goal level and toggles, adds the current experience in the goal
 * skill, and sends them. On arrival, handle queues the record onto the main thread, where the HUD
 * overlay applies it.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.client.ExperienceDropHudOverlay;
import com.alsavia.anotherscape.skill.SkillProgress;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ExperienceTrackerPayload(String skill,int goal,long experience,boolean tracker,boolean drops,boolean reset) implements CustomPacketPayload {
    public static final Type<ExperienceTrackerPayload> TYPE=new Type<>(ResourceLocation.parse("anotherscape:xp_tracker"));
    /**
     * Fields are written and read in the same order, and the skill name is limited to 32
     * characters both ways.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExperienceTrackerPayload> STREAM_CODEC=StreamCodec.of((b,p)->{ b.writeUtf(p.skill,32); b.writeVarInt(p.goal); b.writeVarLong(p.experience); b.writeBoolean(p.tracker); b.writeBoolean(p.drops); b.writeBoolean(p.reset); },b->new ExperienceTrackerPayload(b.readUtf(32),b.readVarInt(),b.readVarLong(),b.readBoolean(),b.readBoolean(),b.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
    public static void sync(ServerPlayer player, boolean reset) {
        CompoundTag d = ExpansionData.of(player);
        String skill = d.getString("XpGoalSkill");
        // With no goal skill set, experience is sent as 0 without querying skill progress. The
        // drops flag is the inverse of the saved HideXpDrops flag.
        PacketDistributor.sendToPlayer(player, new ExperienceTrackerPayload(
                skill, d.getInt("XpGoalLevel"), skill.isEmpty() ? 0L : SkillProgress.experience(player, skill),
                d.getBoolean("XpTracker"), !d.getBoolean("HideXpDrops"), reset));
    }
    /**
     * enqueueWork runs the update on the main thread rather than on the network thread.
     */
    public static void handle(ExperienceTrackerPayload p, IPayloadContext c){c.enqueueWork(()->Client.receive(p));}
    // Keeps the client-only HUD class out of the payload's own class loading
    private static final class Client { static void receive(ExperienceTrackerPayload p){ExperienceDropHudOverlay.configure(p);} }
}
