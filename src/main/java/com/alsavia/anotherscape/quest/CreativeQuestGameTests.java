/*
 * GameTests that drive QuestData with a fake player and check how Creative mode overrides the
 * quest journal. Each test seeds the player's persistent data under ROOT with a saved tag and
 * switches game modes. It then asserts that Creative reports every quest as completed with no
 * active objective, while the saved tag, coins and crafting experience stay unchanged. It also
 * asserts that returning to a non-Creative mode restores the saved journal exactly. TestPlayer
 * swaps in a packet listener that records each QuestStatePayload it is sent, so the tests can
 * count and compare journal updates. partialQuest builds the shared half-finished save, and
 * assertAllCompleted checks the Creative view.
 */
package com.alsavia.anotherscape.quest;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Server-rule coverage for Creative's temporary quest-journal override. */
@GameTestHolder("anotherscape_creative_quests")
@PrefixGameTestTemplate(false)
public final class CreativeQuestGameTests {
    /**
     * Key of the persistent-data compound that holds earned quest state. The tests compare that
     * compound directly against the tag they seeded.
     */
    private static final String ROOT = "AnotherscapeQuests";

    /** Every quest becomes done, without exposing work or rewards, and a partial save survives. */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void creativeCompletionsRestoreEarnedProgress(GameTestHelper h) {
        final TestPlayer player = new TestPlayer(h.getLevel());
        final CompoundTag saved = partialQuest();
        // The save is stored as a copy so that saved stays an untouched reference. If the same tag
        // were stored, any write by QuestData would also change saved, and the equality checks
        // below would pass trivially.
        player.getPersistentData().put(ROOT, saved.copy());

        // The baseline journal, coins and experience are captured before any Creative switch. They
        // are what every restore must match.
        final QuestStatePayload original = QuestData.state(player);
        final long coins = CoinPouchData.carried(player);
        final long craftingXp = SkillProgress.experience(player, "crafting");

        // The full Creative round trip repeats three times, ending in a different mode each time.
        // Each iteration after the first starts from the mode the previous one restored, and the
        // first starts from Survival set in the TestPlayer constructor.
        for (final GameType restoredMode : List.of(GameType.SURVIVAL, GameType.ADVENTURE, GameType.SPECTATOR)) {
            player.setGameMode(GameType.CREATIVE);
            assertAllCompleted(h, player);
            for (final QuestType quest : QuestType.values()) {
                h.assertFalse(QuestData.canOffer(player, quest), "Completed Creative quests cannot be offered");
            }
            h.assertTrue(QuestData.activeQuest(player) == null, "Saved quest is paused in Creative");
            h.assertValueEqual(QuestData.currentObjectiveId(player), "", "No active Creative objective");

            // Progress writes are attempted while in Creative: the unguarded record with 20 and a
            // guarded recordCurrent. The tag comparison that follows proves that neither write
            // reached the save.
            QuestData.record(player, "deliver_wool", 20);
            h.assertFalse(QuestData.recordCurrent(player, QuestType.SHEEP_SHEARER, "deliver_wool"),
                "Guarded objectives are paused too");
            h.assertValueEqual(player.getPersistentData().getCompound(ROOT), saved,
                "Creative cannot overwrite saved quests or objective counts");
            h.assertValueEqual(CoinPouchData.carried(player), coins, "No Creative completion coins");
            h.assertValueEqual(SkillProgress.experience(player, "crafting"), craftingXp, "No Creative completion experience");

            EntityTravelToDimensionEvent endTravel =
                new EntityTravelToDimensionEvent(player, Level.END);
            // The End gate is checked both ways in each iteration: it is open in Creative, then
            // closed again once the restored save lacks the unlock.
            QuestData.onDimensionTravel(endTravel);
            h.assertFalse(endTravel.isCanceled(), "Creative completion unlocks the End gate");

            player.setGameMode(restoredMode);
            h.assertValueEqual(QuestData.state(player), original, "The journal restores exactly in " + restoredMode);
            h.assertTrue(QuestData.isCompleted(player, QuestType.TUTORIAL_ISLAND), "Earned completion is retained");
            h.assertFalse(QuestData.isCompleted(player, QuestType.SHEEP_SHEARER), "Unfinished quest is restored");
            h.assertValueEqual(QuestData.currentObjectiveId(player), "deliver_wool", "Saved objective resumes");

            endTravel = new EntityTravelToDimensionEvent(player, Level.END);
            QuestData.onDimensionTravel(endTravel);
            h.assertTrue(endTravel.isCanceled(), "Unearned End unlock is removed outside Creative");
        }

        player.setGameMode(GameType.SURVIVAL);
        // This is the worked proof that the Creative-time record of 20 was discarded. The saved
        // counts were talk_fred 1 and deliver_wool 7, and adding 1 gives the expected (1, 8).
        QuestData.record(player, "deliver_wool", 1);
        h.assertValueEqual(QuestData.state(player).activeProgress(), List.of(1, 8),
            "Normal progress continues from the saved count");
        h.succeed();
    }

    /** Login, clone and travel hooks cannot turn temporary completion into permanent state. */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void creativeLoginCloneAndTravelDoNotPersistCompletion(GameTestHelper h) {
        final TestPlayer player = new TestPlayer(h.getLevel());
        player.setGameMode(GameType.CREATIVE);

        // Login and one tick are driven directly while in Creative, so the synthetic all-completed
        // state is in place before the tutorial hooks run.
        QuestData.onLogin(new PlayerEvent.PlayerLoggedInEvent(player));
        player.tickCount = 20;
        QuestData.onPlayerTick(new PlayerTickEvent.Post(player));
        assertAllCompleted(h, player);
        // The tutorial departure helpers are called while every quest only appears completed. The
        // assertion after them checks that no departure flag was persisted into the save.
        TutorialIslandQuest.hasDeparted(player);
        TutorialIslandQuest.markDeparted(player);
        h.assertFalse(QuestData.hasDepartedTutorialIsland(player),
            "Temporary tutorial completion cannot lock out a save");
        // No save was seeded yet, so the earned compound must still be empty after login, the tick
        // and the departure calls.
        h.assertTrue(player.getPersistentData().getCompound(ROOT).isEmpty(),
            "A new Creative save has no earned quests");

        final CompoundTag saved = partialQuest();
        // The second phase seeds the partial save and logs in again, so the clone below copies a
        // player whose real progress is paused.
        player.getPersistentData().put(ROOT, saved.copy());
        QuestData.onLogin(new PlayerEvent.PlayerLoggedInEvent(player));

        final TestPlayer clone = new TestPlayer(h.getLevel());
        clone.setGameMode(GameType.CREATIVE);
        // The true flag marks the clone as a death. The clone must show Creative completion, yet
        // receive only the earned compound, equal to saved.
        QuestData.onClone(new PlayerEvent.Clone(clone, player, true));
        assertAllCompleted(h, clone);
        h.assertValueEqual(clone.getPersistentData().getCompound(ROOT), saved,
            "Death copies only earned progress");

        clone.setGameMode(GameType.SURVIVAL);
        // The paused counts survive the death unchanged: talk_fred 1 and deliver_wool 7 give (1,
        // 7). Only tutorial_island stays completed.
        h.assertValueEqual(QuestData.state(clone).activeProgress(), List.of(1, 7),
            "Death does not lose paused progress");
        h.assertValueEqual(QuestData.state(clone).completed(), List.of("tutorial_island"),
            "Death does not make Creative permanent");
        h.succeed();
    }

    /** The client sees Creative's synthetic all-done state only after the mode actually applies. */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void modeChangesSyncTheJournalOnlyAfterApplying(GameTestHelper h) {
        final TestPlayer player = new TestPlayer(h.getLevel());
        player.getPersistentData().put(ROOT, partialQuest());
        player.tickCount = 1;
        // sync sends one journal packet, which TestPlayer captures. The last captured packet
        // becomes the baseline, and clearing the list makes later size checks count only new
        // packets.
        QuestData.sync(player);
        final QuestStatePayload original = player.journals.getLast();
        player.journals.clear();

        // The listener cancels mode changes for this player only. It is removed in the finally
        // block so it cannot cancel mode changes in later steps or other tests.
        final Consumer<PlayerEvent.PlayerChangeGameModeEvent> cancel = event -> {
            if (event.getEntity() == player) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(cancel);
        try {
            player.setGameMode(GameType.CREATIVE);
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
        }
        // The tick is where an applied mode change would be noticed. After the cancelled change,
        // no journal packet may be sent.
        QuestData.onPlayerTick(new PlayerTickEvent.Post(player));
        h.assertFalse(player.isCreative(), "Cancelled mode change retains Survival");
        h.assertTrue(player.journals.isEmpty(),
            "Cancelled changes do not flash completed quests");

        player.setGameMode(GameType.CREATIVE);
        // After a real switch to Creative, one tick must send exactly one packet. That packet
        // lists every quest as completed and has an empty active quest.
        QuestData.onPlayerTick(new PlayerTickEvent.Post(player));
        h.assertValueEqual(player.journals.size(), 1, "Applied mode change sends one journal update");
        h.assertValueEqual(player.journals.getLast().completed().size(), QuestType.values().length,
            "Creative journal packet contains every quest");
        h.assertValueEqual(player.journals.getLast().activeQuest(), "", "Creative tracker is cleared");
        // A second tick with the mode unchanged must not add a packet, so the list size stays at
        // 1.
        QuestData.onPlayerTick(new PlayerTickEvent.Post(player));
        h.assertValueEqual(player.journals.size(), 1, "Unchanged mode does not resend every tick");

        player.setGameMode(GameType.SURVIVAL);
        QuestData.onPlayerTick(new PlayerTickEvent.Post(player));
        // Switching back must resend a packet equal to the baseline, which covers both the journal
        // and the tracker.
        h.assertValueEqual(player.journals.getLast(), original, "Switching back sends the original journal and tracker");
        QuestData.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        h.succeed();
    }

    /** Pending offers and interrupted rewards are saved state, not Creative authority or income. */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void creativeIgnoresPendingOffersAndLoginRewardRecovery(GameTestHelper h) {
        final TestPlayer player = new TestPlayer(h.getLevel());
        // The save holds a completed quest plus a pending offer for imp_catcher. The offer must be
        // hidden in Creative and visible again in Survival.
        CompoundTag saved = new CompoundTag();
        saved.putString("Completed", "tutorial_island");
        saved.putString("PendingOffer", "imp_catcher");
        player.getPersistentData().put(ROOT, saved.copy());

        player.setGameMode(GameType.CREATIVE);
        h.assertFalse(QuestData.hasPendingOffer(player, QuestType.IMP_CATCHER), "Saved offer is paused in Creative");
        // Accepting the stale offer while in Creative must leave the saved compound identical, so
        // no quest is started.
        QuestData.respondToOffer(player, "imp_catcher", true);
        h.assertValueEqual(player.getPersistentData().getCompound(ROOT), saved,
            "Stale offer cannot start a Creative quest");

        player.setGameMode(GameType.SURVIVAL);
        h.assertTrue(QuestData.hasPendingOffer(player, QuestType.IMP_CATCHER), "Saved offer is restored");

        // The second phase builds a save where tutorial_island is active with every objective at
        // its target, meaning finished but not finalised. A Creative login must neither finalise
        // it nor pay out coins.
        saved = new CompoundTag();
        saved.putString("Active", "tutorial_island");
        final CompoundTag objectives = new CompoundTag();
        QuestType.TUTORIAL_ISLAND.objectives().forEach(objective -> objectives.putInt(objective.id(), objective.target()));
        final CompoundTag progress = new CompoundTag();
        progress.put("tutorial_island", objectives);
        saved.put("Progress", progress);
        player.getPersistentData().put(ROOT, saved.copy());
        final long coins = CoinPouchData.carried(player);
        player.setGameMode(GameType.CREATIVE);
        QuestData.onLogin(new PlayerEvent.PlayerLoggedInEvent(player));
        h.assertValueEqual(player.getPersistentData().getCompound(ROOT), saved,
            "Creative login cannot finalize a saved quest");
        h.assertValueEqual(CoinPouchData.carried(player), coins, "Creative login does not award recovered rewards");
        h.succeed();
    }

    /**
     * Checks every quest through both isCompleted and the journal payload, and requires no active
     * progress entries, so the Creative view is consistent on both paths.
     */
    private static void assertAllCompleted(final GameTestHelper h, final TestPlayer player) {
        for (final QuestType quest : QuestType.values()) {
            h.assertTrue(QuestData.isCompleted(player, quest), "Creative completes " + quest.id());
            h.assertTrue(QuestData.state(player).completed().contains(quest.id()), "Journal completes " + quest.id());
        }
        h.assertTrue(QuestData.state(player).activeProgress().isEmpty(), "No unfinished Creative objectives");
    }

    /**
     * The shared save: tutorial_island completed, and sheep_shearer active with talk_fred at 1 and
     * deliver_wool at 7. The progress assertions in the tests rely on these counts.
     */
    private static CompoundTag partialQuest() {
        final CompoundTag saved = new CompoundTag();
        saved.putString("Completed", "tutorial_island");
        saved.putString("Active", "sheep_shearer");
        final CompoundTag sheep = new CompoundTag();
        sheep.putInt("talk_fred", 1);
        sheep.putInt("deliver_wool", 7);
        final CompoundTag progress = new CompoundTag();
        progress.put("sheep_shearer", sheep);
        saved.put("Progress", progress);
        return saved;
    }

    /**
     * A fake player with a real packet listener, so that QuestData's sync path runs and its
     * journal packets are recorded in send order.
     */
    private static final class TestPlayer extends FakePlayer {
        private final List<QuestStatePayload> journals = new ArrayList<>();

        TestPlayer(final ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "CreativeQuestTest"));
            // The handshake-listener method is overridden as a no-op on a serverbound connection.
            final Connection network = new Connection(PacketFlow.SERVERBOUND) {
                public void setListenerForServerboundHandshake(final PacketListener listener) {
                }
            };
            // Registering the connection in an in-memory Netty EmbeddedChannel attaches it to a
            // channel without opening any socket.
            new EmbeddedChannel(new ChannelHandler[]{network});
            connection = new ServerGamePacketListenerImpl(level.getServer(), network, this,
                CommonListenerCookie.createInitial(getGameProfile(), false)) {
                // Only custom payload packets carrying a QuestStatePayload are recorded. Every
                // other packet is dropped, so nothing leaves the test.
                @Override
                public void send(final Packet<?> packet) {
                    if (packet instanceof ClientboundCustomPayloadPacket custom
                            && custom.payload() instanceof QuestStatePayload state) journals.add(state);
                }

                // The overload that takes a listener routes to the single-argument send, so
                // packets sent with a listener are captured too. The listener itself is never
                // invoked.
                public void send(final Packet<?> packet, final PacketSendListener listener) {
                    send(packet);
                }
            };
            // Each TestPlayer starts in Survival, so a test's first switch to Creative is a real
            // mode change.
            setGameMode(GameType.SURVIVAL);
        }
    }
}
