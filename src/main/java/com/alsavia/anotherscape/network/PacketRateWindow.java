package com.alsavia.anotherscape.network;

public final class PacketRateWindow {
    private static final double NANOS_PER_SECOND = 1_000_000_000.0D;

    private long lastSampleNanos;

    public PacketRateWindow(long nowNanos) {
        this.lastSampleNanos = nowNanos;
    }

    /**
     * Returns the packet rate represented by the incoming packets since the
     * previous sample. Server stalls therefore cannot turn an ordinary burst
     * into a one-second spike.
     */
    public float packetsPerSecond(float packetCount, long nowNanos) {
        long elapsed = nowNanos - this.lastSampleNanos;
        // Updated before dividing so every call starts a new window.
        this.lastSampleNanos = nowNanos;
        // A floor of one second keeps gaps shorter than a second from inflating the rate. For
        // example, 1776 packets over 14.8 s gives 120.
        double elapsedSeconds = Math.max(1.0D, elapsed / NANOS_PER_SECOND);
        return (float) (packetCount / elapsedSeconds);
    }
}
