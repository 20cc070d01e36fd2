/*
 * Turns health changes into hitsplat amounts and labels, and keeps a small display queue. Each
 * Queue shows at most four hits at once, each for 24 ticks, while up to sixteen more wait in
 * arrival order. Both add and visible first call advance with the caller's tick, so expiry and
 * promotion happen on whichever call comes next.
 */
package com.alsavia.anotherscape.combat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Platform-free hitsplat queue and formatting rules. */
public final class HitsplatPresentation {
    public static final int LIFETIME_TICKS = 24;
    public static final int SLOT_COUNT = 4;
    public static final int MAX_WAITING = 16;

    private HitsplatPresentation() {
    }

    public static float actualDamage(float before, float after) {
        if (!Float.isFinite(before) || !Float.isFinite(after)) return 0.0F;
        // after is clamped at zero so overkill counts only the health that existed: before 5 and
        // after -3 give 5, while a heal gives 0.
        return Math.max(0.0F, before - Math.max(0.0F, after));
    }

    /** Only a real two-plus maximum can use maximum styling. */
    public static boolean isMaximum(float dealt, float maximum) {
        return Float.isFinite(dealt) && Float.isFinite(maximum)
                && maximum >= 2.0F && Math.abs(dealt - maximum) < 0.0001F;
    }

    /** Preserve a deterministic rounded amount always, but give tiny hits space. */
    public static String label(float amount) {
        if (!Float.isFinite(amount) || amount <= 0.0F) return "0";
        if (amount < 0.01F) return "<.01";
        // Float.toString keeps the short decimal form, so 0.1F rounds from 0.1 rather than from
        // its binary expansion. For example, 3.456 gives "3.46" and 2.50 gives "2.5", and
        // toPlainString prints 40 as "40", not in exponent form.
        return new BigDecimal(Float.toString(amount))
                .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    public record Hit(float amount, HitsplatType type, boolean other, boolean maximum) {
    }

    public record Visible(Hit hit, int slot, long startedAt) {
    }

    /** Four-slot hitsplat queue with a sixteen-entry waiting queue. */
    public static final class Queue {
        private final Visible[] slots = new Visible[SLOT_COUNT];
        private final ArrayDeque<Hit> waiting = new ArrayDeque<>();

        public void add(Hit hit, long now) {
            advance(now);
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (slots[i] == null) {
                    slots[i] = new Visible(hit, i, now);
                    return;
                }
            }
            // When sixteen hits already wait, the oldest is dropped.
            if (waiting.size() == MAX_WAITING) waiting.removeFirst();
            waiting.addLast(hit);
        }

        public List<Visible> visible(long now) {
            advance(now);
            List<Visible> result = new ArrayList<>(SLOT_COUNT);
            for (Visible slot : slots) if (slot != null) result.add(slot);
            return result;
        }

        private void advance(long now) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (slots[i] != null
                        && (now < slots[i].startedAt()
                        || now - slots[i].startedAt() >= LIFETIME_TICKS)) {
                    slots[i] = null;
                }
                if (slots[i] == null && !waiting.isEmpty()) {
                    // The promoted hit's lifetime starts now, not when it was queued.
                    slots[i] = new Visible(waiting.removeFirst(), i, now);
                }
            }
        }
    }
}
