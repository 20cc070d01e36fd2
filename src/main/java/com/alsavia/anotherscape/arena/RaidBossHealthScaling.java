/*
 * Rescales a raid boss's maximum health for its party size while keeping its current health
 * fraction, and records the scaling in persistent data. The first call to scale stores the boss's
 * solo maximum, and later calls scale from that stored value so repeated scaling does not
 * compound. scale also stores a damage factor that scaleIncomingDamage applies when the maximum
 * actually set is smaller than the one requested. clearInheritedScale removes all four tags.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

final class RaidBossHealthScaling {
    static final String ENABLED_TAG = "anotherscapeRaidPartyHealthScaled";
    private static final String SOLO_MAX_HEALTH_TAG = "anotherscapeRaidSoloMaxHealth";
    private static final String HEALTH_PARTY_SIZE_TAG = "anotherscapeRaidHealthPartySize";
    private static final String INCOMING_DAMAGE_SCALE_TAG = "anotherscapeRaidIncomingDamageScale";

    private RaidBossHealthScaling() {
    }

    static void scale(OsrsNpcEntity npc, int partySize) {
        AttributeInstance maximum = npc.getAttribute(Attributes.MAX_HEALTH);
        if (maximum == null) return;
        CompoundTag state = npc.getPersistentData();
        float previousMaximum = Math.max(1.0F, npc.getMaxHealth());
        // At 300 of 600 health the ratio is 0.5, so a new maximum of 1200 sets health to 600.
        float healthRatio = Math.max(0.0F, Math.min(1.0F, npc.getHealth() / previousMaximum));
        // Only the first call captures the current maximum as the solo value.
        float soloMaximum = state.contains(SOLO_MAX_HEALTH_TAG)
                ? state.getFloat(SOLO_MAX_HEALTH_TAG) : previousMaximum;
        float effectiveMaximum = RaidHealthScaling.scaledHealth(soloMaximum, partySize);
        maximum.setBaseValue(effectiveMaximum);
        // The maximum is read again because the attribute can cap the value; if 2000 is requested
        // but 1024 applies, the damage scale becomes 0.512.
        float displayedMaximum = Math.max(1.0F, npc.getMaxHealth());
        npc.setHealth(displayedMaximum * healthRatio);
        state.putBoolean(ENABLED_TAG, true);
        state.putFloat(SOLO_MAX_HEALTH_TAG, soloMaximum);
        state.putInt(HEALTH_PARTY_SIZE_TAG, RaidHealthScaling.clampPartySize(partySize));
        state.putFloat(INCOMING_DAMAGE_SCALE_TAG,
                Math.min(1.0F, displayedMaximum / effectiveMaximum));
    }

    static float scaleIncomingDamage(OsrsNpcEntity npc, float amount) {
        if (amount <= 0.0F) return amount;
        CompoundTag state = npc.getPersistentData();
        if (!state.getBoolean(ENABLED_TAG) || !state.contains(INCOMING_DAMAGE_SCALE_TAG)) {
            return amount;
        }
        // The stored factor is clamped to [0, 1], so damage is never increased.
        float scale = Math.max(0.0F, Math.min(1.0F, state.getFloat(INCOMING_DAMAGE_SCALE_TAG)));
        return amount * scale;
    }

    static void clearInheritedScale(OsrsNpcEntity npc) {
        CompoundTag state = npc.getPersistentData();
        state.remove(ENABLED_TAG);
        state.remove(SOLO_MAX_HEALTH_TAG);
        state.remove(HEALTH_PARTY_SIZE_TAG);
        state.remove(INCOMING_DAMAGE_SCALE_TAG);
    }
}
