/*
 * Chooses and plays the mod's combat sounds for spell casts, weapon hits and shots, NPC attacks
 * and deaths, and boss projectiles. Each public entry point returns early on the client, so sounds
 * come from the server. It then picks a SoundEvent from the spell enum, from the weapon's item
 * class and registry path, or from the NPC's entity type path, and hands it to play with a
 * per-call volume and pitch. Weapon sounds go through WeaponSoundProfile to a string id that
 * ModSounds.weaponAttack resolves, and only items in the anotherscape namespace get them.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.combat.WeaponSoundProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.item.BlowpipeItem;
import com.alsavia.anotherscape.item.MagicSpell;
import com.alsavia.anotherscape.item.MagicWeaponItem;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;

public final class OsrsCombatSounds {
    private OsrsCombatSounds() {
    }

    public static void playMagicCast(Level level, LivingEntity caster, MagicSpell spell) {
        if (level.isClientSide()) {
            return;
        }
        SoundEvent sound = magicCastSound(spell);
        // Players use the PLAYERS category and anything else uses HOSTILE, so the matching client
        // volume slider applies.
        play(level, caster.getX(), caster.getY(), caster.getZ(), sound,
                caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.85F, 1.0F);
    }

    public static void playWeaponHit(DamageSource source, LivingEntity attacker, LivingEntity target, ItemStack weapon) {
        if (target.level().isClientSide() || weapon.isEmpty() || !isAnotherScapeItem(weapon)) {
            return;
        }
        // Only non-player attackers that dealt the damage themselves get a hit sound; a hit whose
        // direct entity differs from the attacker, such as a projectile, is skipped.
        if (attacker instanceof Player || source.getDirectEntity() != attacker) {
            return;
        }
        SoundEvent sound = weaponAttackSound(weapon);
        if (sound == null) {
            return;
        }
        play(target.level(), target.getX(), target.getY(), target.getZ(), sound,
                attacker instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.70F, 1.0F);
    }

    /**
     * Returns true whenever the weapon has an attack sound, on both sides, but only the server
     * plays it. False means an empty stack, a non-anotherscape item, or no sound from the profile.
     */
    public static boolean playMeleeAttack(Player player, ItemStack weapon) {
        if (weapon.isEmpty() || !isAnotherScapeItem(weapon)) {
            return false;
        }
        SoundEvent sound = weaponAttackSound(weapon);
        if (sound == null) {
            return false;
        }
        if (!player.level().isClientSide()) {
            play(player.level(), player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, 0.70F, 1.0F);
        }
        return true;
    }

    public static void playRangedShot(Level level, LivingEntity shooter, ItemStack weapon) {
        // No isEmpty check is needed: an empty stack's item is air, whose key is in the minecraft
        // namespace, so isAnotherScapeItem rejects it.
        if (level.isClientSide() || !isAnotherScapeItem(weapon)) {
            return;
        }
        SoundEvent sound = weaponAttackSound(weapon);
        if (sound != null) {
            play(level, shooter.getX(), shooter.getY(), shooter.getZ(), sound,
                    shooter instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.80F, 1.0F);
        }
    }

    public static void playBlowpipeShot(Level level, LivingEntity shooter) {
        if (level.isClientSide()) {
            return;
        }
        // Always the dart sound, with no check on which item fired.
        play(level, shooter.getX(), shooter.getY(), shooter.getZ(), ModSounds.DART_ATTACK.get(),
                shooter instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.72F, 1.0F);
    }

    public static void playIceBarrage(Level level, double x, double y, double z, SoundSource source) {
        if (level.isClientSide()) {
            return;
        }
        play(level, x, y, z, ModSounds.ICE_BARRAGE.get(), source, 0.95F, 1.0F);
    }

    public static void playNpcAttack(OsrsNpcEntity npc) {
        // Player pets stay silent for both attack and death.
        if (npc.level().isClientSide() || npc.isPlayerPet()) {
            return;
        }
        SoundEvent sound = npcAttackSound(npc);
        // pitch(npc, 0.92, 0.16) lands in [0.92, 1.08), so repeated attacks vary slightly.
        play(npc.level(), npc.getX(), npc.getY(), npc.getZ(), sound, SoundSource.HOSTILE, 0.70F,
                pitch(npc, 0.92F, 0.16F));
    }

    public static void playNpcDeath(OsrsNpcEntity npc) {
        if (npc.level().isClientSide() || npc.isPlayerPet()) {
            return;
        }
        SoundEvent sound = npcDeathSound(npc);
        // Death pitch falls in [0.88, 1.00).
        play(npc.level(), npc.getX(), npc.getY(), npc.getZ(), sound, SoundSource.HOSTILE, 0.82F,
                pitch(npc, 0.88F, 0.12F));
    }

    public static void playBossProjectileAttack(OsrsNpcEntity boss, @Nullable String effect, float ownerHeal) {
        if (boss.level().isClientSide()) {
            return;
        }
        SoundEvent sound = bossProjectileSound(boss, effect, ownerHeal);
        // Nothing plays when there is no healing, no ice-like boss path, and an effect outside the
        // listed ones.
        if (sound == null) {
            return;
        }
        play(boss.level(), boss.getX(), boss.getY(), boss.getZ(), sound, SoundSource.HOSTILE, 0.72F,
                pitch(boss, 0.92F, 0.10F));
    }

    private static SoundEvent magicCastSound(MagicSpell spell) {
        // The switch has no default, so adding a MagicSpell constant without a case here stops
        // compilation instead of leaving a spell silent.
        return switch (spell) {
            case AHRIMS_STAFF -> ModSounds.FIRE_BLAST_CAST.get();
            case ANCIENT_SCEPTRE -> ModSounds.ICE_BARRAGE.get();
            case BONE_STAFF, DAWNBRINGER, EYE_OF_AYAK, HOLY_SANGUINESTI_STAFF, SANGUINESTI_STAFF,
                    TRIDENT_OF_THE_SEAS, TRIDENT_OF_THE_SWAMP, WARPED_SCEPTRE -> ModSounds.POWERED_STAFF_CAST.get();
            case CORRUPTED_SHADOW, SHADOW -> ModSounds.TUMEKENS_SHADOW_CAST.get();
            case DRAGON_HUNTER_WAND, SHADOWFLAME_QUADRANT, TWINFLAME_STAFF -> ModSounds.FIRE_SURGE_CAST.get();
            case LITHIC_SCEPTRE -> ModSounds.EARTH_BLAST_CAST.get();
            case PURGING_STAFF -> ModSounds.DEMONBANE_CAST.get();
        };
    }

    @Nullable
    private static SoundEvent bossProjectileSound(OsrsNpcEntity boss, @Nullable String effect, float ownerHeal) {
        // Healing wins over everything: any positive ownerHeal gives blood barrage whatever the
        // boss or effect. Next the entity path is matched by substring, then the effect name
        // case-insensitively; "Poison" becomes "poison" and maps to smoke barrage, while a null
        // effect becomes "" and yields no sound.
        if (ownerHeal > 0.0F) {
            return ModSounds.BLOOD_BARRAGE.get();
        }
        String bossId = entityPath(boss);
        if (containsAny(bossId, "amoxliatl", "blue_moon", "ice")) {
            return ModSounds.ICE_BARRAGE.get();
        }
        return switch (effect == null ? "" : effect.toLowerCase(Locale.ROOT)) {
            case "poison" -> ModSounds.SMOKE_BARRAGE.get();
            case "wither", "blindness", "weakness" -> ModSounds.SHADOW_BARRAGE.get();
            default -> null;
        };
    }

    @Nullable
    private static SoundEvent weaponAttackSound(ItemStack stack) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String id = key == null ? "" : key.getPath().toLowerCase(Locale.ROOT);
        // The first matching class wins, so an item that is both a MagicWeaponItem and a SwordItem
        // counts as STAFF; the order of the tests decides every such overlap.
        WeaponSoundProfile.Kind kind = stack.getItem() instanceof MagicWeaponItem ? WeaponSoundProfile.Kind.STAFF
                : stack.getItem() instanceof BlowpipeItem ? WeaponSoundProfile.Kind.BLOWPIPE
                : stack.getItem() instanceof CrossbowItem ? WeaponSoundProfile.Kind.CROSSBOW
                : stack.getItem() instanceof BowItem ? WeaponSoundProfile.Kind.BOW
                : stack.getItem() instanceof PickaxeItem ? WeaponSoundProfile.Kind.PICKAXE
                : stack.getItem() instanceof AxeItem ? WeaponSoundProfile.Kind.AXE
                : stack.getItem() instanceof SwordItem ? WeaponSoundProfile.Kind.MELEE
                : WeaponSoundProfile.Kind.OTHER;
        String sound = WeaponSoundProfile.attack(id, kind);
        // A non-null id from the profile must be a key in the ModSounds weapon map, otherwise
        // weaponAttack throws.
        return sound == null ? null : ModSounds.weaponAttack(sound);
    }

    private static SoundEvent npcAttackSound(OsrsNpcEntity npc) {
        String id = entityPath(npc);
        // The ice check comes first, so a path containing both "ice" and "dragon" gets the ice
        // sound. Matching is plain substring, so any path containing "ray" counts as a beast.
        if (containsAny(id, "ice", "wyvern")) {
            return ModSounds.OSRS_ICE_NPC_ATTACK.get();
        }
        if (containsAny(id, "dragon", "hydra", "baba", "yama", "olm", "vorkath", "shark", "ray")) {
            return ModSounds.OSRS_BEAST_ATTACK.get();
        }
        return ModSounds.OSRS_NPC_ATTACK.get();
    }

    /**
     * Uses the same two keyword groups in the same order as npcAttackSound, so an NPC's attack and
     * death sounds always come from the same family.
     */
    private static SoundEvent npcDeathSound(OsrsNpcEntity npc) {
        String id = entityPath(npc);
        if (containsAny(id, "ice", "wyvern")) {
            return ModSounds.OSRS_ICE_NPC_DEATH.get();
        }
        if (containsAny(id, "dragon", "hydra", "baba", "yama", "olm", "vorkath", "shark", "ray")) {
            return ModSounds.OSRS_BEAST_DEATH.get();
        }
        return ModSounds.OSRS_NPC_DEATH.get();
    }

    /**
     * An entity type without a key gives an empty string, which matches none of the keyword
     * checks.
     */
    private static String entityPath(OsrsNpcEntity npc) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        return key == null ? "" : key.getPath().toLowerCase(Locale.ROOT);
    }

    public static boolean isAnotherScapeItem(ItemStack stack) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key != null && "anotherscape".equals(key.getNamespace());
    }

    /**
     * A case-sensitive substring test; callers pass paths that are already lower-cased, and an
     * empty needle list yields false.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a uniform offset in [0, variance) to base, drawn from the entity's own random source.
     */
    private static float pitch(LivingEntity entity, float base, float variance) {
        return base + entity.getRandom().nextFloat() * variance;
    }

    private static void play(Level level, double x, double y, double z, SoundEvent sound, SoundSource source,
                             float volume, float pitch) {
        // A null player makes the server send the sound to every nearby player, including the
        // source entity.
        level.playSound(null, x, y, z, sound, source, volume, pitch);
    }
}
