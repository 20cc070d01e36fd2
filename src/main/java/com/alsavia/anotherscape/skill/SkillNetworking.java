/*
 * Registers, during RegisterPayloadHandlersEvent, all the custom payloads listed here with
 * NeoForge: skill and spellbook traffic as well as prayer, quest, diary, skilling-project and
 * wilderness state. Each entry pairs a payload's TYPE and STREAM_CODEC with a lambda that forwards
 * to that payload's static handle method, passing the payload and its context unchanged.
 * playToServer accepts the payload only in the client-to-server direction, and playToClient only
 * in the server-to-client direction. All entries share one registrar, so they share its version
 * string.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.diary.DiaryStatePayload;
import com.alsavia.anotherscape.prayer.PrayerStatePayload;
import com.alsavia.anotherscape.prayer.ProtectionPrayerFeedbackPayload;
import com.alsavia.anotherscape.prayer.ProtectionPrayerStatePayload;
import com.alsavia.anotherscape.prayer.TogglePrayerPayload;
import com.alsavia.anotherscape.quest.QuestHelperPreferencePayload;
import com.alsavia.anotherscape.quest.QuestOfferPayload;
import com.alsavia.anotherscape.quest.QuestOfferResponsePayload;
import com.alsavia.anotherscape.quest.QuestStatePayload;
import com.alsavia.anotherscape.world.WildernessPlayerStatePayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class SkillNetworking {
    private SkillNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // NeoForge compares this version string when client and server negotiate the mod's
        // channels, so changing it affects every payload registered below.
        PayloadRegistrar registrar = event.registrar("2");
        // Client-to-server; the handler runs on the server side, where the context identifies the
        // sending player.
        registrar.playToServer(RequestSkillsStatePayload.TYPE, RequestSkillsStatePayload.STREAM_CODEC,
                (payload, context) -> {
                    RequestSkillsStatePayload.handle(payload, context);
                });
        // Server-to-client; SkillsStatePayload.handle runs on the client when the server sends
        // skill state.
        registrar.playToClient(SkillsStatePayload.TYPE, SkillsStatePayload.STREAM_CODEC,
                (payload, context) -> {
                    SkillsStatePayload.handle(payload, context);
                });
        // Melee training choice, skill cape purchase, max cape purchase and combat spell choice
        // are all client-to-server, so the server side receives each request through its handler.
        registrar.playToServer(SelectMeleeTrainingPayload.TYPE, SelectMeleeTrainingPayload.STREAM_CODEC,
                (payload, context) -> {
                    SelectMeleeTrainingPayload.handle(payload, context);
                });
        registrar.playToServer(BuySkillCapePayload.TYPE, BuySkillCapePayload.STREAM_CODEC,
                (payload, context) -> {
                    BuySkillCapePayload.handle(payload, context);
                });
        registrar.playToServer(BuyMaxCapePayload.TYPE, BuyMaxCapePayload.STREAM_CODEC,
                (payload, context) -> {
                    BuyMaxCapePayload.handle(payload, context);
                });
        registrar.playToServer(SelectCombatSpellPayload.TYPE, SelectCombatSpellPayload.STREAM_CODEC,
                (payload, context) -> {
                    SelectCombatSpellPayload.handle(payload, context);
                });
        // Spellbook choice goes to the server, and spellbook state is sent back to the client in a
        // separate client-bound payload.
        registrar.playToServer(SelectSpellBookPayload.TYPE, SelectSpellBookPayload.STREAM_CODEC,
                (payload, context) -> {
                    SelectSpellBookPayload.handle(payload, context);
                });
        registrar.playToClient(SpellbookStatePayload.TYPE, SpellbookStatePayload.STREAM_CODEC,
                (payload, context) -> {
                    SpellbookStatePayload.handle(payload, context);
                });
        // Experience-drop notices only travel to the client.
        registrar.playToClient(SkillExperienceDropPayload.TYPE, SkillExperienceDropPayload.STREAM_CODEC,
                (payload, context) -> {
                    SkillExperienceDropPayload.handle(payload, context);
                });
        // The prayer toggle and the prospector helmet lamp toggle are client-to-server inputs.
        registrar.playToServer(TogglePrayerPayload.TYPE, TogglePrayerPayload.STREAM_CODEC,
                (payload, context) -> {
                    TogglePrayerPayload.handle(payload, context);
                });
        registrar.playToServer(ToggleProspectorHelmetLampPayload.TYPE, ToggleProspectorHelmetLampPayload.STREAM_CODEC,
                (payload, context) -> {
                    ToggleProspectorHelmetLampPayload.handle(payload, context);
                });
        // Prayer state, protection prayer state and protection prayer feedback are all
        // client-bound.
        registrar.playToClient(PrayerStatePayload.TYPE, PrayerStatePayload.STREAM_CODEC,
                (payload, context) -> {
                    PrayerStatePayload.handle(payload, context);
                });
        registrar.playToClient(ProtectionPrayerStatePayload.TYPE, ProtectionPrayerStatePayload.STREAM_CODEC,
                (payload, context) -> {
                    ProtectionPrayerStatePayload.handle(payload, context);
                });
        registrar.playToClient(ProtectionPrayerFeedbackPayload.TYPE, ProtectionPrayerFeedbackPayload.STREAM_CODEC,
                (payload, context) -> {
                    ProtectionPrayerFeedbackPayload.handle(payload, context);
                });
        // Quest traffic runs both ways: state and offers go to the client, while helper
        // preferences and offer responses come back to the server.
        registrar.playToClient(QuestStatePayload.TYPE, QuestStatePayload.STREAM_CODEC,
                (payload, context) -> {
                    QuestStatePayload.handle(payload, context);
                });
        registrar.playToServer(QuestHelperPreferencePayload.TYPE, QuestHelperPreferencePayload.STREAM_CODEC,
                (payload, context) -> {
                    QuestHelperPreferencePayload.handle(payload, context);
                });
        registrar.playToClient(QuestOfferPayload.TYPE, QuestOfferPayload.STREAM_CODEC,
                (payload, context) -> {
                    QuestOfferPayload.handle(payload, context);
                });
        registrar.playToServer(QuestOfferResponsePayload.TYPE, QuestOfferResponsePayload.STREAM_CODEC,
                (payload, context) -> {
                    QuestOfferResponsePayload.handle(payload, context);
                });
        // Diary state, skilling project and wilderness player state are client-bound, each handled
        // by its payload's own handle method.
        registrar.playToClient(DiaryStatePayload.TYPE, DiaryStatePayload.STREAM_CODEC,
                (payload, context) -> {
                    DiaryStatePayload.handle(payload, context);
                });
        registrar.playToClient(SkillingProjectPayload.TYPE, SkillingProjectPayload.STREAM_CODEC,
                (payload, context) -> {
                    SkillingProjectPayload.handle(payload, context);
                });
        registrar.playToClient(WildernessPlayerStatePayload.TYPE, WildernessPlayerStatePayload.STREAM_CODEC,
                (payload, context) -> {
                    WildernessPlayerStatePayload.handle(payload, context);
                });
    }
}
