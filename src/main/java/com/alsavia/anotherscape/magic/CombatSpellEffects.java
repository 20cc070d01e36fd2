/*
 * Carries out self-cast support spells on the server and records timed combat states as expiry
 * ticks in the player's persistent data. applySelf is called by the casting flow after the rune
 * cost is known to be affordable. Its boolean tells that flow whether to consume runes and start
 * cooldowns. The Mark of Darkness tick is read back by markOfDarknessActive when Demonbane
 * projectiles are built, and the Vengeance tick is read and removed by the incoming-damage hook.
 */
package com.alsavia.anotherscape.magic;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side effects for support spells and combat state. */
public final class CombatSpellEffects {
    /**
     * Absolute game tick until which Vengeance is armed; the damage hook removes it after one
     * reflection.
     */
    public static final String VENGEANCE_UNTIL_TAG = "anotherscapeVengeanceUntil";
    /**
     * Absolute game tick until which Demonbane projectiles get their damage bonus.
     */
    public static final String MARK_OF_DARKNESS_UNTIL_TAG = "anotherscapeMarkOfDarknessUntil";

    private CombatSpellEffects() {
    }

    /**
     * Returns false for specials it refuses or does not handle, so the caller spends nothing.
     * Successful cases fall through the switch to a shared particle-and-sound burst.
     */
    public static boolean applySelf(ServerPlayer player, CombatSpell spell) {
        long now = player.level().getGameTime();
        switch (spell.special()) {
            // Thrall returns the summon result directly, so it skips the support burst.
            case THRALL -> {
                return CombatThralls.summon(player, spell);
            }
            case MARK_OF_DARKNESS -> {
                // The tag and the night vision use the same duration, so they end together.
                player.getPersistentData().putLong(MARK_OF_DARKNESS_UNTIL_TAG, now + spell.effectDuration());
                // Ambient false, particles hidden, icon shown.
                player.addEffect(new MobEffectInstance(
                    MobEffects.NIGHT_VISION, spell.effectDuration(), 0, false, false, true
                ));
                message(player, "Mark of Darkness strengthens your Demonbane spells.", ChatFormatting.DARK_PURPLE);
            }
            case WARD_OF_ARCEUUS -> {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, spell.effectDuration(), 0));
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, spell.effectDuration(), 0));
                message(player, "The Ward of Arceuus surrounds you.", ChatFormatting.DARK_AQUA);
            }
            case CURE_ME -> {
                // Refusing when not poisoned keeps the caller from consuming runes for nothing.
                if (!player.hasEffect(MobEffects.POISON)) {
                    message(player, "You are not poisoned.", ChatFormatting.GRAY);
                    return false;
                }
                player.removeEffect(MobEffects.POISON);
                message(player, "The Lunar spell cures your poison.", ChatFormatting.AQUA);
            }
            case HEAL_ME -> {
                // Refused at full health for the same reason: no runes are spent.
                if (player.getHealth() >= player.getMaxHealth()) {
                    message(player, "You are already at full health.", ChatFormatting.GRAY);
                    return false;
                }
                // 8 health points are 4 hearts, matching the message.
                player.heal(8.0F);
                message(player, "Lunar energy restores 4 hearts.", ChatFormatting.LIGHT_PURPLE);
            }
            case DREAM -> {
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, spell.effectDuration(), 1));
                message(player, "You enter a restorative waking dream.", ChatFormatting.LIGHT_PURPLE);
            }
            case VENGEANCE -> {
                player.getPersistentData().putLong(VENGEANCE_UNTIL_TAG, now + spell.effectDuration());
                // Sent to the player and to everyone tracking them, so nearby clients learn
                // Vengeance is armed.
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    player, new VengeanceEffectPayload(player.getId()), new CustomPacketPayload[0]
                );
                message(player, "Vengeance is ready for the next attacker.", ChatFormatting.RED);
            }
            case MOON_WARD -> {
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, spell.effectDuration(), 1));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, spell.effectDuration(), 0));
                message(player, "A moonlit ward protects you.", ChatFormatting.AQUA);
            }
            case ELYTRA_BOOST -> {
                // Requires both active gliding and an elytra in the chest slot; either missing
                // refuses the cast.
                if (!player.isFallFlying()
                    || !(player.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof ElytraItem)) {
                    message(player, "Start gliding with an Elytra before casting this spell.", ChatFormatting.GRAY);
                    return false;
                }
                // Adds 0.55 blocks per tick along the look direction on top of the current
                // velocity. Setting hurtMarked has the server push the new velocity to the client.
                Vec3 boost = player.getLookAngle().normalize().scale(0.55D);
                player.setDeltaMovement(player.getDeltaMovement().add(boost));
                player.hurtMarked = true;
                if (player.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.FIREWORK,
                        player.getX(), player.getY() + 0.5D, player.getZ(),
                        12, 0.2D, 0.2D, 0.2D, 0.04D);
                }
                message(player, "A magical firework propels your Elytra.", ChatFormatting.AQUA);
            }
            default -> {
                return false;
            }
        }

        // Elytra Boost already sent firework particles, and the caller plays a rocket sound for
        // it, so the enchant burst is skipped.
        if (spell.special() != SpellSpecial.ELYTRA_BOOST) {
            supportBurst(player);
        }
        return true;
    }

    public static boolean markOfDarknessActive(ServerPlayer player) {
        // A missing tag reads as 0, so the mark counts as inactive; the strict comparison ends it
        // at exactly the stored tick.
        return player.getPersistentData().getLong(MARK_OF_DARKNESS_UNTIL_TAG) > player.level().getGameTime();
    }

    private static void supportBurst(ServerPlayer player) {
        // Only a server level can send particles to clients, so otherwise nothing happens.
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0D,
                player.getZ(), 12, 0.225D, 0.325D, 0.225D, 0.175D);
            level.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 0.8F, 1.15F);
        }
    }

    private static void message(ServerPlayer player, String text, ChatFormatting color) {
        // Passing true shows the text above the hotbar instead of in chat.
        player.displayClientMessage(Component.literal(text).withStyle(color), true);
    }
}
