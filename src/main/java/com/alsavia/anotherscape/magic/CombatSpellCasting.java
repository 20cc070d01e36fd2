/*
 * Resolves a combat spell on the server when a player uses a rune or an elemental staff. Both
 * public entry points lead into castSelected. It checks the selected spell against the active
 * spellbook, the Magic level, the held rune and a per-player cooldown tick. It then plans the rune
 * cost and hands the spell to a dedicated handler, a self-cast effect or a projectile. Runes are
 * consumed, cooldowns recorded, experience granted and a sound played only after that step reports
 * success, so a refused effect costs the player nothing.
 */
package com.alsavia.anotherscape.magic;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.BoatCall;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.item.ElementalStaffItem;
import com.alsavia.anotherscape.skill.SkillProgress;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Authoritative combat spell execution driven by selected spellbook and held rune. */
public final class CombatSpellCasting {
    /**
     * Magic experience for a successful cast that is neither Telekinetic Grab, which gives 45, nor
     * Ender Pearl, which gives 65.
     */
    public static final int BASE_CAST_EXPERIENCE = 5;

    /**
     * Persistent-data key holding the game tick before which no rune spell may be cast. It is read
     * and written only in castSelected, so one gate covers every spell and both entry points.
     */
    private static final String NEXT_CAST_TIME_TAG = "anotherscapeNextRuneSpellCast";

    private CombatSpellCasting() {
    }

    /**
     * A null rune is refused here because castSelected reads a null rune as a staff cast and would
     * skip the rune-match check.
     */
    public static boolean cast(Level level, Player player, InteractionHand hand, RuneType heldRune) {
        if (heldRune == null) {
            return false;
        }

        return castSelected(level, player, hand, heldRune);
    }

    /**
     * Only the main hand counts, and the held staff must supply a rune. Null is passed as the rune
     * so castSelected skips canBeTriggeredBy, with the staff standing in for the rune.
     */
    public static boolean castFromStaff(Level level, Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND
            || ElementalStaffItem.suppliedRune(player.getItemInHand(hand)) == null) {
            return false;
        }

        return castSelected(level, player, hand, null);
    }

    /**
     * Returns true only when the spell took effect. Every refusal returns before runes, cooldowns
     * or experience are touched. The checks run in order: book, level, rune match, cooldown,
     * special routing, then cost.
     */
    private static boolean castSelected(Level level, Player player, InteractionHand hand, RuneType heldRune) {
        // The client side always gets false, so a cast is resolved only once, by the server.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        CombatSpell spell = SkillProgress.selectedCombatSpell(player);
        SpellBookType activeBook = SkillProgress.activeSpellBook(player);
        // A selection made in one spellbook stays stored after the active book changes, so it is
        // checked against the book on every cast.
        if (spell.book() != activeBook) {
            serverPlayer.displayClientMessage(Component.literal(
                    "Your selected spell is not in the equipped " + activeBook.displayName()
                        + " spellbook. Re-select a spell from that book."
                ).withStyle(ChatFormatting.RED), true);
            return false;
        }

        int magicLevel = SkillProgress.level(player, "magic");
        if (magicLevel < spell.requiredMagicLevel()) {
            serverPlayer.displayClientMessage(Component.literal(
                    spell.displayName() + " requires Magic level " + spell.requiredMagicLevel()
                        + " (you are level " + magicLevel + ")."
                ).withStyle(ChatFormatting.RED), true);
            return false;
        }

        // Skipped for staff casts, where heldRune is null.
        if (heldRune != null && !spell.canBeTriggeredBy(heldRune)) {
            serverPlayer.displayClientMessage(Component.literal(
                    spell.displayName() + " does not use this rune. Hold one of: " + spell.compactCost()
                ).withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        long now = level.getGameTime();
        // A missing tag reads as 0, so a player with no prior cast is never blocked. The refusal
        // shows no message. Example: a cast at tick 1000 with a 20-tick cooldown stores 1020, and
        // casts are refused until tick 1020.
        if (player.getPersistentData().getLong(NEXT_CAST_TIME_TAG) > now) {
            return false;
        }

        // Boat Call returns before the rune plan, so here it consumes no runes, sets no cooldown
        // and grants no experience; its result is whatever BoatCall.open returns.
        if (spell.special() == SpellSpecial.BOAT_CALL) {
            return BoatCall.open(serverPlayer);
        }
        // Inventory-target spells cannot be fired from a rune or staff; the player is pointed to
        // the spellbook screen instead.
        if (spell.special().isInventoryCast()) {
            serverPlayer.displayClientMessage(Component.literal(
                    "Open the spellbook, select High Alchemy, then choose an inventory stack."
            ).withStyle(ChatFormatting.GOLD), true);
            return false;
        }
        // The cost is planned before the effect runs but consumed only after it succeeds, so a
        // handler that returns false leaves the inventory unchanged.
        RuneInventory.CastCost cost = RuneInventory.plan(player, spell);
        if (!cost.castable()) {
            serverPlayer.displayClientMessage(Component.literal(
                "Missing " + cost.missing() + " for " + spell.displayName()).withStyle(ChatFormatting.RED), true);
            return false;
        }

        boolean cast;
        // Two specials have their own handlers, and self-cast specials go to
        // CombatSpellEffects.applySelf; all three may refuse. Anything else launches a projectile,
        // which always counts as cast.
        if (spell.special() == SpellSpecial.TELEKINETIC_GRAB) {
            cast = TelekineticGrabCasting.collect(serverPlayer);
        } else if (spell.special() == SpellSpecial.ENDER_PEARL) {
            cast = EnderPearlCasting.launch(serverPlayer);
        } else if (spell.special().isSelfCast()) {
            cast = CombatSpellEffects.applySelf(serverPlayer, spell);
        } else {
            spawnProjectile(level, serverPlayer, hand, spell);
            cast = true;
        }
        if (!cast) {
            return false;
        }

        // The item is read before consume runs, since consuming may drain the held rune stack; the
        // item cooldown still lands on the rune's item, or on the staff for staff casts.
        ItemStack castingRune = player.getItemInHand(hand);
        Item cooldownItem = castingRune.getItem();
        RuneInventory.consume(player, cost);
        // Two cooldowns are set. The stored tick gates this class for every spell, whatever is
        // held, while the item cooldown applies only to the held item.
        player.getPersistentData().putLong(NEXT_CAST_TIME_TAG, now + spell.cooldownTicks());
        player.getCooldowns().addCooldown(cooldownItem, spell.cooldownTicks());
        if (spell.special() == SpellSpecial.TELEKINETIC_GRAB) {
            SkillProgress.addExperience(serverPlayer, "magic", 45L);
        } else if (spell.special() == SpellSpecial.ENDER_PEARL) {
            SkillProgress.addExperience(serverPlayer, "magic", 65L);
        } else {
            SkillProgress.addExperience(serverPlayer, "magic", BASE_CAST_EXPERIENCE);
        }
        playCastSound(level, player, spell);
        return true;
    }

    /**
     * Builds a MagicProjectile carrying a one-count copy of the held stack, fills in its impact,
     * effect and flight settings from the spell, and launches it from just ahead of the eyes.
     */
    private static void spawnProjectile(
        Level level,
        ServerPlayer player,
        InteractionHand hand,
        CombatSpell spell
    ) {
        ItemStack castingRune = player.getItemInHand(hand);
        // The muzzle sits 0.8 blocks along the normalized look direction and 0.12 blocks below eye
        // height.
        Vec3 look = player.getViewVector(1.0F).normalize();
        Vec3 muzzle = player.getEyePosition(1.0F)
            .add(look.scale(0.8D))
            .add(0.0D, -0.12D, 0.0D);

        float damage = spell.damage();
        // Demonbane hits a quarter harder while Mark of Darkness is active: a 20-damage spell hits
        // for 25.
        if (spell.special() == SpellSpecial.DEMONBANE && CombatSpellEffects.markOfDarknessActive(player)) {
            damage *= 1.25F;
        }
        Holder<MobEffect> effect = effectFor(spell.special());
        // Paired with effectFor: snare-type specials get Slowness at amplifier 10 and Weakness
        // gets amplifier 1. Everything else, including Shadow Weakness, gets 0.
        int amplifier = switch (spell.special()) {
            case SNARE, ICE_FREEZE, GRASP -> 10;
            case WEAKNESS -> 1;
            default -> 0;
        };
        // Blood Heal heals a quarter of the final damage; for example, 12 damage gives 3 healing.
        // All other spells heal nothing.
        float heal = spell.special() == SpellSpecial.BLOOD_HEAL ? damage * 0.25F : 0.0F;

        MagicProjectile projectile = new MagicProjectile(
            (EntityType) ModEntities.MAGIC_PROJECTILE.get(),
            player,
            level,
            castingRune.copyWithCount(1)
        );
        projectile.setProjectileTexture(spell.projectileTexture());
        projectile.setSpellElement(spell.element());
        projectile.configureImpact(
            damage,
            0.0F,
            heal,
            spell.areaRadius(),
            effect,
            spell.effectDuration(),
            amplifier
        );
        projectile.configureEffectChance(spell.effectChance());
        // Tele Block reuses the spell's effect duration as the length of the block.
        if (spell.special() == SpellSpecial.TELE_BLOCK) {
            projectile.configureTeleportBlock(spell.effectDuration());
        }
        projectile.configureFlight(32, 0.006D);
        projectile.setRunicEnchantmentSource(castingRune.copyWithCount(1));
        projectile.setPos(muzzle.x, muzzle.y, muzzle.z);
        // Fired with no inaccuracy and a slight upward bias of 0.015 on the vertical look
        // component.
        projectile.shoot(look.x, look.y + 0.015D, look.z, spell.speed(), 0.0F);
        level.addFreshEntity(projectile);
    }

    /**
     * Returns null for specials not listed, so those projectiles carry no mob effect.
     */
    private static Holder<MobEffect> effectFor(SpellSpecial special) {
        return switch (special) {
            case SNARE, ICE_FREEZE, GRASP -> MobEffects.MOVEMENT_SLOWDOWN;
            case WEAKNESS, SHADOW_WEAKNESS -> MobEffects.WEAKNESS;
            case POISON -> MobEffects.POISON;
            default -> null;
        };
    }

    /**
     * Three specials play their own sounds and return early. The rest pick a sound by element,
     * with pitch rising 0.06 per tier from 0.85; tier 5, for example, gives 1.15.
     */
    private static void playCastSound(Level level, Player player, CombatSpell spell) {
        if (spell.special() == SpellSpecial.ELYTRA_BOOST) {
            level.playSound(null, player.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS, 0.8F, 1.0F);
            return;
        }
        if (spell.special() == SpellSpecial.ENDER_PEARL) {
            // The random factor lies between 0.8 and 1.2, so the pitch falls between about 0.33
            // and 0.5.
            level.playSound(null, player.blockPosition(), SoundEvents.ENDER_PEARL_THROW,
                SoundSource.PLAYERS, 0.5F, 0.4F / (level.getRandom().nextFloat() * 0.4F + 0.8F));
            return;
        }
        if (spell.special() == SpellSpecial.TELEKINETIC_GRAB) {
            level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.5F, 1.4F);
            return;
        }
        SoundEvent sound = switch (spell.element()) {
            case WATER, ICE -> SoundEvents.SPLASH_POTION_THROW;
            case EARTH -> SoundEvents.GRAVEL_BREAK;
            case SHADOW, SOUL, DEMONBANE -> SoundEvents.EVOKER_CAST_SPELL;
            case LUNAR -> SoundEvents.ENCHANTMENT_TABLE_USE;
            default -> SoundEvents.BLAZE_SHOOT;
        };
        level.playSound(null, player.blockPosition(), sound,
            SoundSource.PLAYERS, 0.7F, 0.85F + spell.tier() * 0.06F);
    }
}
