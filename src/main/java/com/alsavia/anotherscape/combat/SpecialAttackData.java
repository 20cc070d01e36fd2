/*
 * Tracks each player's special attack energy (0 to 100) and which weapon is armed, storing both in
 * one compound in the player's persistent data, and turns the next matching hit into a special
 * attack. toggleArmed arms or disarms the held weapon. onMeleeDamage spends the energy on the next
 * matching melee or projectile hit, scales the damage, and applies the profile's effect and
 * particles. It can also queue a delayed second strike, which onPlayerTick runs through
 * performPendingStrike. Magic weapons spend their energy through tryConsumeMagicSpecial instead,
 * while onPlayerTick clears a stale arm and regenerates energy. Changes to energy or the armed
 * weapon are sent to the client with sync.
 */
package com.alsavia.anotherscape.combat;

import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.item.DawnbringerItem;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

public final class SpecialAttackData {
    /**
     * Name of the compound inside the player's persistent data; the next three constants are keys
     * inside that compound.
     */
    private static final String ROOT = "AnotherscapeSpecialAttack";
    private static final String ENERGY = "Energy";
    private static final String ARMED_WEAPON = "ArmedWeapon";
    private static final String REGEN_TICKS = "RegenTicks";
    /**
     * Energy is a percentage: energy() clamps every read to 0..100, and profile costs are taken
     * from it directly.
     */
    private static final int MAX_ENERGY = 100;
    /**
     * onPlayerTick checks regen only on ticks where tickCount is a multiple of 30, adding 30 to
     * the stored progress each time. A point is granted once progress reaches 60, or 30 with the
     * lightbearer accessory. So normally one point comes every 60 ticks, and a full bar from empty
     * takes 6000 ticks.
     */
    private static final int REGEN_CHECK_TICKS = 30;
    private static final int NORMAL_REGEN_TICKS = 60;
    /**
     * The second hit of a two-strike profile lands this many game ticks after the first.
     */
    private static final int RAPID_SECOND_STRIKE_DELAY_TICKS = 2;
    /**
     * Upper limits on self-healing when the target is a player; against other targets applyEffect
     * uses 8 and 5 instead.
     */
    private static final float PVP_HEALING_BLADE_CAP = 4F;
    private static final float PVP_BLOOD_HEAL_CAP = 3F;
    /**
     * Purple dust particle (RGB plus size) drawn along the jagged bolt by playVoidwakerLightning.
     */
    private static final DustParticleOptions VOIDWAKER_LIGHTNING =
            new DustParticleOptions(new Vector3f(0.62F, 0.08F, 1.00F), 1.15F);
    /**
     * Built once at class load and unmodifiable afterwards; keyed by item registry path.
     */
    private static final Map<String, Profile> PROFILES = profiles();

    /**
     * In-memory only and not saved. It holds at most one queued second strike per player, so a new
     * special replaces an unfinished one. Entries are dropped on clone, on logout, or when the
     * strike is executed.
     */
    private static final Map<UUID, PendingStrike> PENDING_STRIKES = new HashMap<>();
    private SpecialAttackData() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag data = root(player);
            if (!data.contains(ENERGY, Tag.TAG_ANY_NUMERIC)) {
                data.putInt(ENERGY, MAX_ENERGY);
                store(player, data);
            }
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        PENDING_STRIKES.remove(event.getOriginal().getUUID());
        if (event.getOriginal().getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            event.getEntity().getPersistentData().put(ROOT,
                    event.getOriginal().getPersistentData().getCompound(ROOT).copy());
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING_STRIKES.remove(event.getEntity().getUUID());
    }

    /**
     * The checks run in order. A weapon with no profile is rejected with a message. The brine
     * sabre then requires water before anything else, which means it also cannot be disarmed on
     * land. If the held weapon is already armed, it is disarmed, and this needs no energy.
     * Otherwise arming needs energy of at least the cost: with 40 energy a dragon_sword (cost 40)
     * arms, while 39 is refused. Arming itself spends nothing; the energy is taken when the hit
     * lands.
     */
    public static void toggleArmed(ServerPlayer player) {
        ItemStack weapon = player.getMainHandItem();
        Profile profile = profileFor(weapon);
        if (profile == null) {
            player.displayClientMessage(Component.literal("Hold a weapon with a special attack.")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        CompoundTag data = root(player);
        int energy = energy(data);
        // The armed weapon is stored as this registry path, and later handlers compare held items
        // against it.
        String currentWeapon = itemPath(weapon);
        if (currentWeapon.equals("brine_sabre") && !player.isUnderWater()) {
            player.displayClientMessage(Component.literal("Brine Surge requires being underwater."), true);
            return;
        }
        String armed = data.getString(ARMED_WEAPON);
        if (currentWeapon.equals(armed)) {
            data.remove(ARMED_WEAPON);
            store(player, data);
            player.displayClientMessage(Component.literal("Special attack cancelled")
                    .withStyle(ChatFormatting.GRAY), true);
            sync(player);
            return;
        }

        if (energy < profile.cost()) {
            player.displayClientMessage(Component.literal("Need " + profile.cost()
                    + "% special energy (currently " + energy + "%)")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        data.putString(ARMED_WEAPON, currentWeapon);
        store(player, data);
        player.displayClientMessage(Component.literal(profile.name() + " armed")
                .withStyle(ChatFormatting.GOLD), true);
        player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.45F, 1.65F);
        sync(player);
    }

    @SubscribeEvent
    public static void onMeleeDamage(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || event.getEntity() == player) {
            return;
        }
        if (event.getSource().getDirectEntity() == player
                && player.getMainHandItem().getItem() instanceof DawnbringerItem) {
            event.setNewDamage(0F);
            player.displayClientMessage(Component.literal("Dawnbringer can only attack with Pulsate.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        CompoundTag data = root(player);
        String weapon = data.getString(ARMED_WEAPON);
        Profile profile = PROFILES.get(weapon);
        if (profile == null || profile.kind == AttackKind.MAGIC) {
            return;
        }
        // A melee special needs the player as the direct damager and still holding the armed
        // weapon. A ranged special only needs the damage to come from a projectile, or be tagged
        // as projectile damage. The held item is not rechecked for ranged, since onPlayerTick
        // already clears the arm when the held item changes.
        boolean meleeHit = event.getSource().getDirectEntity() == player;
        boolean rangedHit = event.getSource().getDirectEntity() instanceof Projectile
                || event.getSource().is(DamageTypeTags.IS_PROJECTILE);
        if ((profile.kind == AttackKind.MELEE && (!meleeHit || !weapon.equals(itemPath(player.getMainHandItem()))))
                || (profile.kind == AttackKind.RANGED && !rangedHit)) {
            return;
        }

        int energy = energy(data);
        // On land the brine sabre's arm stays set and nothing is spent, so the special fires on a
        // later underwater hit.
        if (weapon.equals("brine_sabre") && !player.isUnderWater()) {
            return;
        }
        // Energy can drop below the cost after arming, for example through an earlier magic
        // special. In that case the arm is silently cleared instead of firing.
        if (energy < profile.cost()) {
            data.remove(ARMED_WEAPON);
            store(player, data);
            sync(player);
            return;
        }

        // Clearing the arm stops the same special firing twice. Resetting regen progress restarts
        // the regen cycle from zero.
        data.putInt(ENERGY, energy - profile.cost());
        data.remove(ARMED_WEAPON);
        data.putInt(REGEN_TICKS, 0);
        store(player, data);
        // The multiplier applies to the damage after earlier modifications. For example, 8 damage
        // with Puncture (1.75) becomes 14. Negative results are clamped to 0.
        float damage = Math.max(0F, event.getNewDamage() * profile.damageMultiplier());
        event.setNewDamage(damage);
        applyEffect(profile.effect(), player, event.getEntity(), damage);
        playEffect(profile.effect(), player, event.getEntity());
        CombatAchievementData.recordSpecialAttack(player);
        DiaryData.record(player, "special_attacks", 1L);
        // Two-strike profiles queue a second hit using the already multiplied damage. With
        // Puncture both hits deal 14, and the effect applies again only if the second hurt
        // succeeds. A zero-damage first hit queues nothing.
        if (profile.strikeCount() > 1 && damage > 0F) {
            PENDING_STRIKES.put(player.getUUID(), new PendingStrike(event.getEntity(), damage, profile.effect(),
                    player.serverLevel().getGameTime() + RAPID_SECOND_STRIKE_DELAY_TICKS));
        }

        player.displayClientMessage(Component.literal(profile.name() + " \u2022 "
                        + (energy - profile.cost()) + "% energy")
                .withStyle(ChatFormatting.YELLOW), true);
        sync(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        performPendingStrike(player);
        CompoundTag data = root(player);
        boolean changed = false;
        boolean syncNow = false;
        String armed = data.getString(ARMED_WEAPON);
        if (!armed.isBlank() && !armed.equals(itemPath(player.getMainHandItem()))) {
            data.remove(ARMED_WEAPON);
            changed = true;
            syncNow = true;
        }

        int energy = energy(data);
        // Example with the normal interval: at the first check progress goes from 0 to 30, which
        // is not enough. At the next check it reaches 60, so one energy point is added and
        // progress drops back to 0. With lightbearer, every check adds a point. Math.max guards
        // against a negative stored progress.
        if (energy < MAX_ENERGY && player.tickCount % REGEN_CHECK_TICKS == 0) {
            int progress = Math.max(0, data.getInt(REGEN_TICKS)) + REGEN_CHECK_TICKS;
            int interval = AccessoryEffects.hasEquipped(player, "lightbearer")
                    ? REGEN_CHECK_TICKS
                    : NORMAL_REGEN_TICKS;
            if (progress >= interval) {
                energy = Math.min(MAX_ENERGY, energy + 1);
                data.putInt(ENERGY, energy);
                progress -= interval;
                changed = true;
                syncNow = true;
            }
            data.putInt(REGEN_TICKS, progress);
            changed = true;
        } else if (energy >= MAX_ENERGY && data.getInt(REGEN_TICKS) != 0) {
            data.putInt(REGEN_TICKS, 0);
            changed = true;
        }
        // Progress-only changes are stored but not synced, since the client gets only energy and
        // the armed path. A periodic sync every 600 ticks still refreshes the client.
        if (changed) {
            store(player, data);
        }
        if (syncNow || player.tickCount % 600 == 0) {
            sync(player);
        }
    }

    /**
     * Waits until the scheduled game time arrives. The entry is removed before the target checks,
     * so a strike that cannot land is discarded rather than retried.
     */
    private static void performPendingStrike(ServerPlayer player) {
        PendingStrike pending = PENDING_STRIKES.get(player.getUUID());
        if (pending == null || player.serverLevel().getGameTime() < pending.executeAtGameTime()) {
            return;
        }
        PENDING_STRIKES.remove(player.getUUID());
        LivingEntity target = pending.target();
        // The target must still be alive, in the same level, and within 8 blocks (64 is 8
        // squared).
        if (!target.isAlive() || target.level() != player.level() || player.distanceToSqr(target) > 64D) {
            return;
        }
        // Resets the hurt cooldown left by the first hit two ticks earlier; without it, hurt would
        // ignore the second strike. The damage event this raises normally finds no armed profile,
        // because the arm was cleared when the first strike landed.
        target.invulnerableTime = 0;
        if (target.hurt(player.damageSources().playerAttack(player), pending.damage())) {
            applyEffect(pending.effect(), player, target, pending.damage());
            playEffect(pending.effect(), player, target);
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        Profile profile = profileFor(event.getItemStack());
        if (profile == null) {
            return;
        }
        event.getToolTip().add(Component.literal("Special: " + profile.name()
                        + " (" + profile.cost() + "% energy)")
                .withStyle(ChatFormatting.GOLD));
        event.getToolTip().add(Component.literal(profile.description())
                .withStyle(ChatFormatting.GRAY));
        String instruction = switch (profile.kind()) {
            case MELEE -> "Arm with the Special Attack key, then strike";
            case RANGED -> "Arm with the Special Attack key, then fire";
            case MAGIC -> "Arm with the Special Attack key, then charge and release";
        };
        event.getToolTip().add(Component.literal(instruction)
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Only items in the anotherscape namespace have profiles, looked up by their lower-cased path.
     * A null or empty stack gives null.
     */
    public static Profile profileFor(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && "anotherscape".equals(id.getNamespace())
                ? PROFILES.get(id.getPath().toLowerCase(Locale.ROOT))
                : null;
    }

    /**
     * Returns the points actually added. For example, at 90 energy restoring 25 gives min(100,
     * 115) - 90 = 10, so 100 is stored and 10 is returned. At full energy, or with an amount of
     * zero or less, nothing is stored or synced and the result is 0.
     */
    public static int restoreEnergy(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return 0;
        }
        CompoundTag data = root(player);
        int current = energy(data);
        int restored = Math.min(MAX_ENERGY, current + amount) - current;
        if (restored <= 0) {
            return 0;
        }
        data.putInt(ENERGY, current + restored);
        store(player, data);
        sync(player);
        return restored;
    }

    /**
     * Used for magic profiles only. It succeeds only when this exact weapon path is armed and
     * energy covers the cost. On success it spends the energy, clears the arm and resets regen,
     * then returns true so the caller performs the attack. No damage scaling happens here.
     * Failures still sync so the client's view of energy and arm is refreshed.
     */
    public static boolean tryConsumeMagicSpecial(ServerPlayer player, ItemStack weapon) {
        Profile profile = profileFor(weapon);
        if (profile == null || profile.kind() != AttackKind.MAGIC) {
            return false;
        }
        CompoundTag data = root(player);
        String id = itemPath(weapon);
        if (!id.equals(data.getString(ARMED_WEAPON))) {
            player.displayClientMessage(Component.literal("Arm " + profile.name()
                            + " with the Special Attack key first.")
                    .withStyle(ChatFormatting.GRAY), true);
            sync(player);
            return false;
        }
        int energy = energy(data);
        if (energy < profile.cost()) {
            player.displayClientMessage(Component.literal("Need " + profile.cost()
                            + "% special energy (currently " + energy + "%)")
                    .withStyle(ChatFormatting.RED), true);
            sync(player);
            return false;
        }
        int remaining = energy - profile.cost();
        data.putInt(ENERGY, remaining);
        data.remove(ARMED_WEAPON);
        data.putInt(REGEN_TICKS, 0);
        store(player, data);
        CombatAchievementData.recordSpecialAttack(player);
        DiaryData.record(player, "special_attacks", 1L);
        player.displayClientMessage(Component.literal(profile.name() + " - " + remaining + "% energy")
                .withStyle(ChatFormatting.YELLOW), true);
        sync(player);
        return true;
    }

    /**
     * Attacks on players get shorter durations (in ticks), lower amplifiers and smaller heal caps.
     * POWER and LIGHTNING fall through to the default branch, so their only effect is the damage
     * multiplier and visuals.
     */
    private static void applyEffect(Effect effect, ServerPlayer player, LivingEntity target, float damage) {
        boolean pvp = target instanceof Player;
        switch (effect) {
            case POISON -> target.addEffect(new MobEffectInstance(
                    MobEffects.POISON, pvp ? 80 : 120, pvp ? 0 : 1));
            case CRUSH -> target.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS, pvp ? 100 : 200, pvp ? 0 : 1));
            case DRAIN -> {
                target.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, pvp ? 120 : 240, 1));
                target.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, pvp ? 60 : 100, 0));
            }
            // The heal is damage times 0.3, raised to at least 2 and capped at 8, or 4 in PvP. For
            // example, 20 damage heals 6 against a mob but 4 against a player, and 5 damage heals
            // the minimum of 2.
            case HEAL -> player.heal(Math.min(pvp ? PVP_HEALING_BLADE_CAP : 8F, Math.max(2F, damage * 0.3F)));
            case FREEZE -> target.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, pvp ? 60 : 120, pvp ? 2 : 5));
            case BLOOD -> {
                target.addEffect(new MobEffectInstance(
                        MobEffects.WITHER, pvp ? 60 : 80, 0));
                // The same pattern with factor 0.2 and caps of 5, or 3 in PvP. For example, 20
                // damage heals 4 against a mob and 3 against a player.
                player.heal(Math.min(pvp ? PVP_BLOOD_HEAL_CAP : 5F, Math.max(2F, damage * 0.2F)));
            }
            case ABYSS -> target.addEffect(new MobEffectInstance(
                    MobEffects.WITHER, pvp ? 60 : 100, pvp ? 0 : 1));
            case VOID_LIGHTNING -> {
                // The bolt is marked visual only and credited to the player, so this effect adds
                // no damage beyond the scaled hit.
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(player.serverLevel());
                if (bolt != null) {
                    bolt.moveTo(target.position());
                    bolt.setVisualOnly(true);
                    bolt.setCause(player);
                    player.serverLevel().addFreshEntity(bolt);
                }
            }
            case BURN -> target.igniteForTicks(pvp ? 60 : 100);
            default -> {}
        }
    }

    /**
     * Only sends particles when the player is in a server level. Both lightning effects draw the
     * particle bolt, but only LIGHTNING adds the impact sound. Every other effect gets a
     * 24-particle burst at 55% of the target's height, chosen by effect with crit as the default,
     * plus a crit sound.
     */
    private static void playEffect(Effect effect, ServerPlayer player, LivingEntity target) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (effect == Effect.LIGHTNING || effect == Effect.VOID_LIGHTNING) {
            playVoidwakerLightning(level, target);
            if (effect == Effect.LIGHTNING) {
                level.playSound(null, target.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                        SoundSource.PLAYERS, 0.8F, 1.35F);
            }
            return;
        }
        var particle = switch (effect) {
            case POISON -> ParticleTypes.WITCH;
            case BLOOD -> ParticleTypes.DAMAGE_INDICATOR;
            case ABYSS -> ParticleTypes.SOUL_FIRE_FLAME;
            case BURN -> ParticleTypes.FLAME;
            default -> ParticleTypes.CRIT;
        };
        level.sendParticles(particle, target.getX(), target.getY(0.55D), target.getZ(),
                24, 0.45D, 0.55D, 0.45D, 0.12D);
        level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.PLAYERS, 1F, 0.75F);
    }

    /**
     * Draws a bolt from 4.5 blocks above the strike point down to it. There are seven segments of
     * four particles, each interpolated from the previous endpoint. The sideways offset comes from
     * sin and cos of the segment index, so the zigzag is the same every time. It is at most 0.38
     * blocks and narrows as the bolt descends. For segment 1, progress is about 0.143, jaggedness
     * about 0.936, and the height about 3.86 blocks above the strike point.
     */
    private static void playVoidwakerLightning(ServerLevel level, LivingEntity target) {
        double strikeX = target.getX();
        double strikeY = target.getY(0.55D);
        double strikeZ = target.getZ();
        double previousX = strikeX;
        double previousY = strikeY + 4.5D;
        double previousZ = strikeZ;
        int segments = 7;
        int particlesPerSegment = 4;

        for (int segment = 1; segment <= segments; segment++) {
            double progress = segment / (double) segments;
            // The last segment has no offset, so the bolt ends exactly on the strike point.
            double jaggedness = (segment == segments) ? 0D : 1D - progress * 0.45D;
            double nextX = strikeX + Math.sin(segment * 2.35D) * 0.38D * jaggedness;
            double nextY = strikeY + 4.5D * (1D - progress);
            double nextZ = strikeZ + Math.cos(segment * 1.85D) * 0.38D * jaggedness;

            for (int point = 0; point < particlesPerSegment; point++) {
                // Blend values 0, 0.25, 0.5 and 0.75 never reach a segment's endpoint. Each
                // endpoint is drawn as the start of the next segment, and the final one is covered
                // by the burst below.
                double blend = point / (double) particlesPerSegment;
                level.sendParticles(VOIDWAKER_LIGHTNING,
                        previousX + (nextX - previousX) * blend,
                        previousY + (nextY - previousY) * blend,
                        previousZ + (nextZ - previousZ) * blend,
                        1, 0.018D, 0.018D, 0.018D, 0D);
            }
            previousX = nextX;
            previousY = nextY;
            previousZ = nextZ;
        }

        level.sendParticles(VOIDWAKER_LIGHTNING, strikeX, strikeY, strikeZ,
                32, 0.48D, 0.58D, 0.48D, 0.08D);
    }

    /**
     * Sends the clamped energy and the armed path to the client; the path is empty when nothing is
     * armed.
     */
    private static void sync(ServerPlayer player) {
        CompoundTag data = root(player);
        PacketDistributor.sendToPlayer(player, new SpecialAttackStatePayload(
                energy(data), data.getString(ARMED_WEAPON)));
    }

    /**
     * A missing value counts as full energy, and stored values outside 0..100 are clamped.
     */
    private static int energy(CompoundTag data) {
        return data.contains(ENERGY, Tag.TAG_ANY_NUMERIC)
                ? Math.max(0, Math.min(MAX_ENERGY, data.getInt(ENERGY))) : MAX_ENERGY;
    }

    /**
     * Players without the compound get a new, unattached tag. That is why callers write changes
     * back with store.
     */
    private static CompoundTag root(Player player) {
        CompoundTag persistent = player.getPersistentData();
        return persistent.contains(ROOT, Tag.TAG_COMPOUND)
                ? persistent.getCompound(ROOT) : new CompoundTag();
    }

    private static void store(Player player, CompoundTag data) {
        player.getPersistentData().put(ROOT, data);
    }

    /**
     * Unlike profileFor, this ignores the namespace and returns only the lower-cased path. An
     * empty or null stack gives an empty string, which never matches an armed weapon.
     */
    private static String itemPath(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
    }

    /**
     * Keys are item registry paths, and a later entry with the same key would overwrite an earlier
     * one. The _normal variants share their base weapon's name and cost but use POWER in place of
     * POISON. Map.copyOf turns the builder map into the unmodifiable table.
     */
    private static Map<String, Profile> profiles() {
        Map<String, Profile> profiles = new LinkedHashMap<>();
        add(profiles, "abyssal_dagger", "Abyssal Puncture", 50, 1.65F, 2, Effect.POISON,
                "Two rapid abyssal stabs that poison their target.");
        add(profiles, "abyssal_dagger_normal", "Abyssal Puncture", 50, 1.65F, 2, Effect.POWER,
                "Two rapid abyssal stabs.");
        add(profiles, "dragon_dagger", "Puncture", 25, 1.75F, 2, Effect.POISON,
                "Two rapid empowered stabs that poison their target.");
        add(profiles, "dragon_dagger_normal", "Puncture", 25, 1.75F, 2, Effect.POWER,
                "Two rapid empowered stabs.");
        add(profiles, "dragon_mace", "Shatter", 25, 1.65F, Effect.CRUSH,
                "A crushing blow that weakens its target.");
        add(profiles, "dragon_sword", "Wild Stab", 40, 1.70F, Effect.POWER,
                "A powerful, high-damage thrust.");
        add(profiles, "brine_sabre", "Brine Surge", 50, 1.75F, Effect.POWER,
                "Underwater: a powerful brine-infused slash.");
        add(profiles, "dragon_warhammer", "Smash", 50, 1.50F, Effect.CRUSH,
                "A heavy blow that greatly weakens its target.");
        add(profiles, "armadyl_godsword", "The Judgment", 50, 2.10F, Effect.POWER,
                "An exceptionally powerful godsword strike.");
        add(profiles, "bandos_godsword", "Warstrike", 50, 1.75F, Effect.DRAIN,
                "Drains the target's combat power and movement.");
        add(profiles, "saradomin_godsword", "Healing Blade", 50, 1.65F, Effect.HEAL,
                "Restores health based on damage dealt.");
        add(profiles, "zamorak_godsword", "Ice Cleave", 50, 1.65F, Effect.FREEZE,
                "Severely slows the target after impact.");
        add(profiles, "ancient_godsword", "Blood Sacrifice", 50, 1.65F, Effect.BLOOD,
                "Withers the target and returns some health.");
        add(profiles, "voidwaker", "Disrupt", 50, 2.00F, Effect.VOID_LIGHTNING,
                "Unleashes a devastating bolt of void lightning.");
        add(profiles, "elder_maul", "Pulverise", 50, 1.85F, Effect.CRUSH,
                "A massive crushing hit that weakens its target.");
        add(profiles, "abyssal_bludgeon", "Abyssal Pummel", 50, 1.65F, Effect.ABYSS,
                "An abyssal strike that withers its target.");
        add(profiles, "soulreaper_axe", "Soul Rend", 50, 1.80F, Effect.BLOOD,
                "Rends the target's soul and returns some health.");
        addRanged(profiles, "magic_shortbow", "Snapshot", 55, 1.65F, Effect.POWER,
                "Fires a greatly empowered rapid shot.");
        addRanged(profiles, "armadyl_bow", "Armadyl Eye", 50, 1.75F, Effect.LIGHTNING,
                "Empowers the next bolt with Armadyl energy.");
        addRanged(profiles, "zaryte_bow", "Nex's Judgment", 75, 2.10F, Effect.LIGHTNING,
                "Unleashes an exceptionally powerful lightning bolt.");
        addRanged(profiles, "dragon_hunter_bow", "Dragon's Bane", 50, 1.80F, Effect.BURN,
                "An empowered bolt that sets its target ablaze.");
        addRanged(profiles, "bowfa", "Crystal Shot", 50, 1.85F, Effect.LIGHTNING,
                "Focuses crystal energy into the next arrow.");
        addRanged(profiles, "twisted_bow", "Twisted Shot", 50, 2.00F, Effect.POWER,
                "Greatly amplifies the next twisted arrow.");
        addRanged(profiles, "corrupted_tbow", "Corrupted Shot", 50, 2.05F, Effect.ABYSS,
                "Corrupts and empowers the next arrow.");
        addRanged(profiles, "scorching_bow", "Scorch", 50, 1.75F, Effect.BURN,
                "Ignites the target with a scorching arrow.");
        addRanged(profiles, "blazing_blowpipe", "Blazing Venom", 50, 1.55F, Effect.BURN,
                "Empowers the next dart with blazing venom.");
        addRanged(profiles, "drygore_blowpipe", "Toxic Siphon", 50, 1.60F, Effect.POISON,
                "Empowers the next dart with concentrated poison.");
        addMagic(profiles, "dawnbringer", "Pulsate", 35,
                "Fires a guaranteed 75-150 damage blast at Verzik's shield.");
        return Map.copyOf(profiles);
    }

    /**
     * Single-strike melee shortcut, delegating with a strike count of 1.
     */
    private static void add(Map<String, Profile> profiles, String id, String name, int cost,
                            float multiplier, Effect effect, String description) {
        add(profiles, id, name, cost, multiplier, 1, effect, description);
    }

    private static void add(Map<String, Profile> profiles, String id, String name, int cost,
                            float multiplier, int strikeCount, Effect effect, String description) {
        profiles.put(id, new Profile(name, cost, multiplier, strikeCount,
                AttackKind.MELEE, effect, description));
    }

    /**
     * Ranged profiles always have one strike, so they never queue a second hit.
     */
    private static void addRanged(Map<String, Profile> profiles, String id, String name, int cost,
                                  float multiplier, Effect effect, String description) {
        profiles.put(id, new Profile(name, cost, multiplier, 1,
                AttackKind.RANGED, effect, description));
    }

    /**
     * Magic profiles get multiplier 1 and POWER because onMeleeDamage skips them; these values are
     * only placeholders in the record.
     */
    private static void addMagic(Map<String, Profile> profiles, String id, String name, int cost,
                                 String description) {
        profiles.put(id, new Profile(name, cost, 1F, 1,
                AttackKind.MAGIC, Effect.POWER, description));
    }

    /**
     * A cost is in energy percentage points. strikeCount above 1 queues a delayed repeat hit.
     */
    public record Profile(String name, int cost, float damageMultiplier, int strikeCount,
                          AttackKind kind, Effect effect, String description) {}

    /**
     * Keeps a direct reference to the target entity. The damage stored is the already multiplied
     * value.
     */
    private record PendingStrike(LivingEntity target, float damage, Effect effect, long executeAtGameTime) {}

    /**
     * LIGHTNING and VOID_LIGHTNING differ in that only VOID_LIGHTNING spawns a bolt entity and
     * only LIGHTNING plays the impact sound.
     */
    public enum Effect { POWER, POISON, CRUSH, DRAIN, HEAL, FREEZE, BLOOD, ABYSS, LIGHTNING, VOID_LIGHTNING, BURN }
    public enum AttackKind { MELEE, RANGED, MAGIC }
}
