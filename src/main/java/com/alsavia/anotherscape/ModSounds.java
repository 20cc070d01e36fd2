/*
 * Registers the mod's sound events in the anotherscape namespace through one deferred register and
 * exposes them as holders, along with a string-keyed lookup for weapon attack sounds. Every holder
 * is created during static initialization by registerSound. register then only attaches that
 * already-filled register to the bus, and the holders resolve to real SoundEvents once the
 * registry event has run. weaponAttack reads a fixed map built partway through initialization from
 * nine existing holders and fourteen more sounds that are registered only for that map.
 */
package com.alsavia.anotherscape;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * Every registerSound call adds to this register, so it must be declared before all sound
     * fields. Static initializers run top to bottom, and a later declaration would still be null
     * when the first sound registers.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "anotherscape");

    public static final DeferredHolder<SoundEvent, SoundEvent> VERZIK_DEATH_BALL =
            registerSound("verzik_death_ball");

    public static final DeferredHolder<SoundEvent, SoundEvent> ICE_BARRAGE = registerSound("ice_barrage");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_BARRAGE = registerSound("blood_barrage");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHADOW_BARRAGE = registerSound("shadow_barrage");
    public static final DeferredHolder<SoundEvent, SoundEvent> SMOKE_BARRAGE = registerSound("smoke_barrage");

    public static final DeferredHolder<SoundEvent, SoundEvent> LONG_BOW_ATTACK = registerSound("longbow_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> CROSSBOW_ATTACK = registerSound("crossbow_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> ACB_SPEC = registerSound("acb_spec");
    public static final DeferredHolder<SoundEvent, SoundEvent> DART_ATTACK = registerSound("dart_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHIP_ATTACK = registerSound("whip_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCYTHE_ATTACK = registerSound("scythe_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> GODSWORD_ATTACK = registerSound("godsword_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARHAMMER_ATTACK = registerSound("warhammer_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTLEAXE_ATTACK = registerSound("battleaxe_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWORD_ATTACK = registerSound("sword_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> JAVELIN_ATTACK = registerSound("javelin_attack");

    public static final DeferredHolder<SoundEvent, SoundEvent> POWERED_STAFF_CAST = registerSound("powered_staff_cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> TUMEKENS_SHADOW_CAST = registerSound("tumekens_shadow_cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIRE_BLAST_CAST = registerSound("fire_blast_cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> EARTH_BLAST_CAST = registerSound("earth_blast_cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIRE_SURGE_CAST = registerSound("fire_surge_cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEMONBANE_CAST = registerSound("demonbane_cast");

    /**
     * Built after the attack fields above because registerWeaponAttacks reads them; placed above
     * them it would meet null fields, and List.of would throw during class initialization.
     */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> WEAPON_ATTACKS = registerWeaponAttacks();

    public static final DeferredHolder<SoundEvent, SoundEvent> OSRS_NPC_ATTACK = registerSound("osrs_npc_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> OSRS_NPC_DEATH = registerSound("osrs_npc_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> OSRS_BEAST_ATTACK = registerSound("osrs_beast_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> OSRS_BEAST_DEATH = registerSound("osrs_beast_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> OSRS_ICE_NPC_ATTACK = registerSound("osrs_ice_npc_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> OSRS_ICE_NPC_DEATH = registerSound("osrs_ice_npc_death");

    private ModSounds() {
    }

    /**
     * Must be called while the mod is being constructed, before registry events fire, or none of
     * the holders here will ever be bound.
     */
    public static void register(IEventBus modEventBus) {
        SOUNDS.register(modEventBus);
    }

    /**
     * Accepts ids such as "sword_attack" or "mace_attack"; any id not among the twenty-three map
     * keys throws IllegalArgumentException instead of returning null. The holder's get works only
     * after registration has run.
     */
    public static SoundEvent weaponAttack(String id) {
        DeferredHolder<SoundEvent, SoundEvent> sound = WEAPON_ATTACKS.get(id);
        if (sound == null) {
            throw new IllegalArgumentException("Unknown weapon sound: " + id);
        }
        return sound.get();
    }

    /**
     * The first nine sounds are keyed by registry path rather than field name, so LONG_BOW_ATTACK
     * is found under "longbow_attack". The second list registers a new sound for each id, and this
     * is the only place those fourteen sounds exist. Map.copyOf returns an unmodifiable map and
     * does not keep the LinkedHashMap's insertion order.
     */
    private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerWeaponAttacks() {
        Map<String, DeferredHolder<SoundEvent, SoundEvent>> sounds = new LinkedHashMap<>();
        for (DeferredHolder<SoundEvent, SoundEvent> sound : List.of(LONG_BOW_ATTACK, CROSSBOW_ATTACK, DART_ATTACK,
                WHIP_ATTACK, SCYTHE_ATTACK, GODSWORD_ATTACK, WARHAMMER_ATTACK, BATTLEAXE_ATTACK, SWORD_ATTACK)) {
            sounds.put(sound.getId().getPath(), sound);
        }
        for (String id : List.of("staff_attack", "shortbow_attack", "crystal_bow_attack", "venator_bow_attack",
                "mace_attack", "flail_attack", "granite_maul_attack", "maul_attack", "claws_attack", "pickaxe_attack",
                "halberd_attack", "spear_attack", "two_handed_sword_attack", "stab_attack")) {
            sounds.put(id, registerSound(id));
        }
        return Map.copyOf(sounds);
    }

    /**
     * The supplier runs only when the registry fires, creating a variable-range event at
     * anotherscape:<id>, so the holder id and the event location match.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> registerSound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("anotherscape", id)));
    }
}
