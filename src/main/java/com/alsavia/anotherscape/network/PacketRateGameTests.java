/*
 * Game tests for incoming packet-rate limiting. Each test presets a connection's received-packet
 * count and uses reflection to backdate the lastSampleNanos of the window that the mixin adds to
 * Connection. It then runs the per-second sampler. A recording subclass of the rate-kicking
 * connection captures disconnect packets, disconnects and read-only switches instead of acting on
 * a network.
 */
package com.alsavia.anotherscape.network;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.RateKickingConnection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_packet_rate")
@PrefixGameTestTemplate(false)
public final class PacketRateGameTests {
    private static final long SECOND = 1_000_000_000L;

    private PacketRateGameTests() {
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void raidStallsDoNotDisconnectOtherPlayers(GameTestHelper h) {
        RecordingConnection connection = new RecordingConnection();
        // Starting the smoothed average at 120 means each sample below is measured against a
        // steady 120 packets per second.
        setField(Connection.class, connection, "averageReceivedPackets", 120.0F);
        // Simulated stall lengths in nanoseconds: 14.8 s, then 1 s, 6 s and 1 s.
        long[] stalledDurations = {14 * SECOND + 800_000_000L, SECOND, 6 * SECOND, SECOND};
        for (long duration : stalledDurations) {
            // This is the backlog that arrives at 120 per second during the stall. For 14.8 s that
            // is 1776 packets, and divided by 14.8 elapsed seconds it gives back 120.
            int backlog = (int) ((120L * duration) / SECOND);
            prepareSample(connection, backlog, duration);
            connection.sample();
            h.assertTrue(Math.abs(connection.getAverageReceivedPackets() - 120.0F) < 1.0F, "Real Connection sampler measures the elapsed packet rate");
            h.assertFalse(connection.disconnected || connection.readOnly, "Ordinary players stay connected during and after raid stalls");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void sustainedAbuseStillUsesVanillaDisconnect(GameTestHelper h) {
        for (long duration : new long[]{SECOND, 14 * SECOND + 800_000_000L}) {
            RecordingConnection connection = new RecordingConnection();
            // Takes up to four samples and stops as soon as the connection has been kicked.
            for (int sample = 0; sample < 4 && !connection.disconnected; sample++) {
                // Sends 600 packets per second of elapsed time, three times the limit of 200. For
                // 14.8 s that is 8880 packets.
                prepareSample(connection, (int) ((600L * duration) / SECOND), duration);
                connection.sample();
            }
            h.assertTrue(connection.getAverageReceivedPackets() > 200.0F, "Sustained excessive traffic exceeds the configured limit");
            h.assertTrue(connection.sentDisconnect && connection.disconnected && connection.readOnly, "Vanilla sends its disconnect packet, closes and stops reading");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void plainConnectionsAndOutgoingMetricsStayUnchanged(GameTestHelper h) {
        Connection plain = new Connection(PacketFlow.SERVERBOUND);
        // Uses 1776 packets over 14.8 s. The expected 444 is a quarter of 1776, showing that the
        // plain sampler ignores the elapsed time.
        prepareSample(plain, 1776, 14 * SECOND + 800_000_000L);
        // The test class is not a subclass, so it reaches the protected sampler through
        // reflection.
        invokeSample(plain);
        h.assertTrue(plain.getAverageReceivedPackets() == 444.0F, "Plain connections retain vanilla sampling behavior");

        RecordingConnection limited = new RecordingConnection();
        prepareSample(limited, 1776, 14 * SECOND + 800_000_000L);
        // Sets the outgoing count to the same 1776, so the sent average can be compared with the
        // plain 444.
        setField(Connection.class, limited, "sentPackets", 1776);
        limited.sample();
        h.assertTrue(limited.getAverageSentPackets() == 444.0F, "The outgoing sample is not changed by the incoming limiter fix");
        // 1776 packets over 14.8 s normalize to 120, and a quarter of that is the expected 30.
        h.assertTrue(Math.abs(limited.getAverageReceivedPackets() - 30.0F) < 1.0F, "The incoming sample is normalized before vanilla smoothing");
        h.succeed();
    }

    /**
     * Needs the anotherscape$packetRateWindow field on Connection; if that field is missing, the
     * failure is reported as the mixin not being applied.
     */
    private static void prepareSample(Connection connection, int packets, long elapsedNanos) {
        setField(Connection.class, connection, "receivedPackets", packets);
        try {
            Field field = Connection.class.getDeclaredField("anotherscape$packetRateWindow");
            field.setAccessible(true);
            PacketRateWindow window = (PacketRateWindow) field.get(connection);
            // Backdating the last sample by elapsedNanos makes the next sample see exactly that
            // much elapsed time.
            setField(PacketRateWindow.class, window, "lastSampleNanos", System.nanoTime() - elapsedNanos);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Packet-rate mixin was not applied", exception);
        }
    }

    private static void invokeSample(Connection connection) {
        try {
            Method method = Connection.class.getDeclaredMethod("tickSecond");
            method.setAccessible(true);
            method.invoke(connection);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not invoke vanilla sampler", exception);
        }
    }

    private static void setField(Class<?> owner, Object target, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not prepare packet sample", exception);
        }
    }

    /**
     * A rate-kicking connection with a limit of 200 that only records the effects of a kick.
     */
    private static final class RecordingConnection extends RateKickingConnection {
        private boolean sentDisconnect;
        private boolean disconnected;
        private boolean readOnly;

        private RecordingConnection() {
            super(200);
        }

        private void sample() {
            tickSecond();
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
            // The flag is sticky: once a disconnect packet has been seen, later packets cannot
            // clear it.
            this.sentDisconnect |= packet instanceof ClientboundDisconnectPacket;
            if (listener != null) {
                // Reports success straight away, so any action chained to the sent packet still
                // runs.
                listener.onSuccess();
            }
        }

        @Override
        public void disconnect(Component reason) {
            this.disconnected = true;
        }

        @Override
        public void setReadOnly() {
            this.readOnly = true;
        }
    }
}
