/*
 * Holds keyed values with a ready tick, in insertion order; put on an existing key replaces its
 * value and tick but keeps its position, putIfAbsent keeps the existing one, and remove drops it.
 * takeReady drains from the front, returning up to limit due values while inspecting at most
 * scanLimit entries, and moves entries that are not yet due to the back. Every method synchronizes
 * on the queue.
 */
package com.alsavia.anotherscape.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Ordered time-based queue with constant work per visit and removal by key. */
public final class BoundedWorkQueue<K, V> {
    private record Entry<V>(V value, int readyTick) {
    }

    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>();

    public synchronized void put(K key, V value, int readyTick) {
        entries.put(key, new Entry<>(value, readyTick));
    }

    public synchronized void putIfAbsent(K key, V value, int readyTick) {
        entries.putIfAbsent(key, new Entry<>(value, readyTick));
    }

    public synchronized void remove(K key) {
        entries.remove(key);
    }

    public synchronized List<V> takeReady(int tick, int limit, int scanLimit) {
        if (limit <= 0 || scanLimit <= 0) {
            throw new IllegalArgumentException("Queue budgets must be positive");
        }
        List<V> ready = new ArrayList<>();
        List<Map.Entry<K, Entry<V>>> delayed = new ArrayList<>();
        var iterator = entries.entrySet().iterator();
        for (int scanned = 0; iterator.hasNext() && ready.size() < limit && scanned++ < scanLimit;) {
            var entry = iterator.next();
            iterator.remove();
            // Comparing the difference instead of tick >= readyTick stays correct across int
            // overflow: readyTick Integer.MAX_VALUE and tick Integer.MIN_VALUE give a difference
            // of 1, so the entry is due.
            if (tick - entry.getValue().readyTick() >= 0) {
                ready.add(entry.getValue().value());
            } else {
                delayed.add(entry);
            }
        }
        // Requeue delayed entries at the back, in their order, so a delayed prefix is not rescanned every call.
        for (var entry : delayed) {
            entries.put(entry.getKey(), entry.getValue());
        }
        return ready;
    }
}
