/*
 * Every runic effect is worked out from levels stored on item stacks. level and setLevel read and
 * write those levels, and each hook multiplies damage, healing, experience or attributes by a
 * fixed amount per level. Those hooks cover damage, hit and impact effects, the per-tick armour
 * effects, experience, fishing and tooltips. They read the relevant armour slots or the held
 * items. Guthix Balance links armour sets to a melee, ranged and magic triangle. Effects that
 * change the world run only on a ServerLevel, and the only state kept outside stacks is two
 * transient attribute modifiers with fixed ids.
 */
package com.alsavia.anotherscape.enchanting;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.item.MagicWeaponItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.AABB;

/**
 * Runic enchantment levels live in the stack's custom data under one compound keyed by type id.
 * A few items carry an intrinsic level that stored data can raise but never lower.
 */
public final class RunicEnchantingLogic {
    /**
     * The three sides of the combat triangle, used by Guthix Balance. A MagicProjectile reports
     * its own style.
     */
    public enum CombatStyle {
        MELEE,
        RANGED,
        MAGIC
    }

    /**
     * Compound inside the custom data that maps each type id to its stored level.
     */
    private static final String RUNIC_TAG = "AnotherScapeRunicEnchantments";
    private static final String EMERALD_TABLE_TAG = "AnotherScapeEmeraldTableUsed";
    /**
     * Set-wide effects sum over these four slots, and hand items are read separately.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * Fixed ids let each tick update the same modifier in place, so it never stacks up.
     */
    private static final ResourceLocation HOLY_HEARTS_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("anotherscape", "runic_holy_hearts");
    private static final ResourceLocation ABYSSAL_STEP_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("anotherscape", "runic_abyssal_step");
    private static final float GUTHIX_BALANCE_PER_LEVEL = 0.02F;
    /**
     * Each barrage type rolls this 25% chance on its own, so several can fire on one hit.
     */
    private static final float BARRAGE_CHANCE = 0.25F;

    private RunicEnchantingLogic() {
    }

    /** Same order as EquipmentCombatBonuses.channelFor; null when no attacker's style applies. */
    public static CombatStyle combatStyle(DamageSource source, ItemStack weapon) {
        if (source == null) return null;
        Entity direct = source.getDirectEntity();
        // The order sets the result. A magic projectile gives its own style, and a held magic
        // weapon makes the hit magic before the arrow check. A projectile gives RANGED, and any
        // other living attacker gives MELEE. Damage with no living source gives null.
        if (direct instanceof MagicProjectile projectile) return projectile.getCombatStyle();
        if (weapon != null && weapon.getItem() instanceof MagicWeaponItem) return CombatStyle.MAGIC;
        if (direct instanceof AbstractArrow || source.is(DamageTypeTags.IS_PROJECTILE)) return CombatStyle.RANGED;
        if (source.getEntity() instanceof LivingEntity) return CombatStyle.MELEE;
        return null;
    }

    public static int level(ItemStack stack, RunicEnchantmentType enchantment) {
        if (stack == null || stack.isEmpty() || enchantment == null) return 0;
        // A stack without custom data reads the empty default, so the missing compound and key
        // both read as 0.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int stored = tag.getCompound(RUNIC_TAG).getInt(enchantment.id());
        // The stored level is capped at the maximum, then the intrinsic level acts as a floor. For
        // example, stored 5 with max 3 and intrinsic 2 gives 3, and stored 0 on a third age
        // pickaxe gives Blast Mine 2.
        return Math.max(Math.min(stored, enchantment.maxLevel()), intrinsicLevel(stack, enchantment));
    }

    public static void setLevel(ItemStack stack, RunicEnchantmentType enchantment, int level) {
        if (stack == null || stack.isEmpty() || enchantment == null) return;
        // The level is capped only from above, so zero or a negative value removes the entry.
        int clamped = Math.min(level, enchantment.maxLevel());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag runic = tag.getCompound(RUNIC_TAG);
            if (clamped <= 0) {
                runic.remove(enchantment.id());
            } else {
                runic.putInt(enchantment.id(), clamped);
            }
            // Dropping the emptied compound means a stack with no runic levels carries no empty
            // tag.
            if (runic.isEmpty()) {
                tag.remove(RUNIC_TAG);
            } else {
                tag.put(RUNIC_TAG, runic);
            }
        });
    }

    /**
     * The match is on the registry path alone, so any namespace's item with that path gets the
     * bonus.
     */
    private static int intrinsicLevel(ItemStack stack, RunicEnchantmentType enchantment) {
        // Third age pickaxes are forged with Blast Mine II.
        return enchantment == RunicEnchantmentType.BLAST_MINE
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().equals("3rd_age_pickaxe") ? 2 : 0;
    }

    public static boolean canApplyBook(ItemStack target, RunicEnchantmentType enchantment, int level) {
        // The book must raise the level. With current 2, a level-3 book and max 3 is accepted, but
        // a level-5 book on an item already at 3 is refused because the book counts as 3.
        return target != null && !target.isEmpty()
                && enchantment.supports(target)
                && !hasConflictingEnchantment(target, enchantment)
                && level(target, enchantment) < Math.min(level, enchantment.maxLevel());
    }

    public static boolean applyBook(Player player, ItemStack book, ItemStack target, RunicEnchantmentType enchantment, int level) {
        if (!canApplyBook(target, enchantment, level)) {
            player.displayClientMessage(Component.literal(target.isEmpty()
                    ? "Hold the item to enchant in your other hand."
                    : "This book cannot improve that item.").withStyle(ChatFormatting.RED), true);
            return false;
        }
        // This runs only after the check passes, and setLevel caps the book level at the maximum
        // again.
        setLevel(target, enchantment, level);
        // A player with infinite materials keeps the book.
        if (!player.hasInfiniteMaterials()) book.shrink(1);
        if (player instanceof ServerPlayer serverPlayer) {
            AnotherScapeAdvancements.recordRunicEnchantment(serverPlayer, enchantment);
        }
        // With a null player, the sound also plays to the user, not only to those nearby.
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        player.displayClientMessage(Component.literal("Applied " + enchantment.displayName(level) + ".")
                .withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    public static boolean areCompatible(RunicEnchantmentType first, RunicEnchantmentType second) {
        // The check runs both ways, so a conflict listed on either type blocks the pair.
        return !first.conflictsWith(second) && !second.conflictsWith(first);
    }

    public static boolean hasConflictingEnchantment(ItemStack stack, RunicEnchantmentType enchantment) {
        for (RunicEnchantmentType other : RunicEnchantmentType.values()) {
            // Only types already on the stack at level 1 or more can conflict.
            if (other != enchantment && level(stack, other) > 0 && !areCompatible(other, enchantment)) return true;
        }
        return false;
    }

    public static boolean hasAnyRunicEnchantments(ItemStack stack) {
        for (RunicEnchantmentType enchantment : RunicEnchantmentType.values()) {
            if (level(stack, enchantment) > 0) return true;
        }
        return false;
    }

    public static boolean hasEmeraldTableUse(ItemStack stack) {
        return !stack.isEmpty() && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBoolean(EMERALD_TABLE_TAG);
    }

    public static void markEmeraldTableUse(ItemStack stack) {
        if (!stack.isEmpty()) CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(EMERALD_TABLE_TAG, true));
    }

    /** Minimum experience level for a 1-based table option: 10, 20 or 30. */
    public static int requiredPlayerLevel(int option) {
        // The option is clamped into 1 to OPTION_COUNT before scaling, so option 0 or below still
        // needs level 10.
        return 10 * Math.max(1, Math.min(EmeraldEnchantingMenu.OPTION_COUNT, option));
    }

    public static boolean isGuthixBalanceArmor(ItemStack stack) {
        return !stack.isEmpty() && RunicEnchantmentType.GUTHIX_BALANCE.supports(stack);
    }

    /** The highest vanilla level rolled at the table becomes the Guthix Balance level. */
    public static int guthixBalanceLevelFromVanillaEnchantments(List<EnchantmentInstance> enchantments) {
        // Starting at 1 makes an empty list yield level 1, and the result is then capped at the
        // Guthix Balance maximum.
        int highest = 1;
        for (EnchantmentInstance enchantment : enchantments) highest = Math.max(highest, enchantment.level);
        return Math.min(highest, RunicEnchantmentType.GUTHIX_BALANCE.maxLevel());
    }

    private static CombatStyle guthixStyle(ItemStack stack) {
        String set = RunicEnchantmentType.combatTriangleArmorSet(stack);
        // A piece outside any combat-triangle set has no style and gets no Guthix effect.
        if (set == null) return null;
        return switch (set) {
            case "masori", "armadyl", "crystal", "pegasian_boots" -> CombatStyle.RANGED;
            case "ancestral", "mystic", "virtus", "eternal_boots" -> CombatStyle.MAGIC;
            // Any other set name counts as melee.
            default -> CombatStyle.MELEE;
        };
    }

    public static float modifyGuthixBalanceOutgoingDamage(LivingEntity attacker, CombatStyle style, float damage) {
        if (style == null || damage <= 0.0F) return damage;
        int levels = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack piece = attacker.getItemBySlot(slot);
            // Only pieces whose set matches the attack style add levels. Two ranged pieces at
            // levels 3 and 2 on a RANGED hit give 5 levels, so the damage is multiplied by 1.10.
            if (guthixStyle(piece) == style) levels += level(piece, RunicEnchantmentType.GUTHIX_BALANCE);
        }
        return damage * (1.0F + levels * GUTHIX_BALANCE_PER_LEVEL);
    }

    /** Each piece resists the style it beats on the triangle and is weak to the style that beats it. */
    public static float modifyGuthixBalanceIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        if (amount <= 0.0F) return amount;
        // The attacker's main hand counts as the weapon, so a held magic weapon makes the hit
        // magic.
        ItemStack weapon = source.getEntity() instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
        CombatStyle incoming = combatStyle(source, weapon);
        if (incoming == null) return amount;
        float multiplier = 1.0F;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack piece = entity.getItemBySlot(slot);
            CombatStyle worn = guthixStyle(piece);
            int level = worn == null ? 0 : level(piece, RunicEnchantmentType.GUTHIX_BALANCE);
            if (level <= 0) continue;
            // beatenBy gives the style that the worn piece beats, and beats gives the style that
            // beats it. A melee piece at level 3 takes 0.94 of a ranged hit and 1.06 of a magic
            // hit. Same-style hits are unchanged.
            if (incoming == beatenBy(worn)) multiplier -= level * GUTHIX_BALANCE_PER_LEVEL;
            else if (incoming == beats(worn)) multiplier += level * GUTHIX_BALANCE_PER_LEVEL;
        }
        // Many resistant pieces cannot push the multiplier below zero, so damage never turns into
        // healing.
        return amount * Math.max(0.0F, multiplier);
    }

    // Melee beats ranged, ranged beats magic, magic beats melee.
    private static CombatStyle beatenBy(CombatStyle style) {
        // Returns the style that the given style beats.
        return switch (style) {
            case MELEE -> CombatStyle.RANGED;
            case RANGED -> CombatStyle.MAGIC;
            case MAGIC -> CombatStyle.MELEE;
        };
    }

    private static CombatStyle beats(CombatStyle style) {
        // Returns the style that beats the given style.
        return switch (style) {
            case MELEE -> CombatStyle.MAGIC;
            case RANGED -> CombatStyle.MELEE;
            case MAGIC -> CombatStyle.RANGED;
        };
    }

    /** Blade Echo adds 5% per level; Berserker's Edge adds up to 8% per level, full at a quarter health or less. */
    public static float modifyMeleeDamage(ItemStack weapon, LivingEntity attacker, float damage) {
        // Blade Echo 2 gives a 1.10 multiplier before Berserker's Edge is added.
        float multiplier = 1.0F + 0.05F * level(weapon, RunicEnchantmentType.BLADE_ECHO);
        int berserker = level(weapon, RunicEnchantmentType.BERSERKERS_EDGE);
        // The max-health check keeps the division below from dividing by zero.
        if (berserker > 0 && attacker.getMaxHealth() > 0.0F) {
            float health = attacker.getHealth() / attacker.getMaxHealth();
            // The factor is 0 at half health or more and climbs linearly to 1 at a quarter. At
            // 0.375 health it is 0.5, so Berserker's Edge 2 adds 0.08.
            float critical = Math.max(0.0F, Math.min(1.0F, (0.5F - health) / 0.25F));
            multiplier += 0.08F * berserker * critical;
        }
        return damage * multiplier;
    }

    public static float modifyRangedDamage(ItemStack weapon, float damage) {
        // Deadeye adds 5% per level.
        return damage * (1.0F + 0.05F * level(weapon, RunicEnchantmentType.DEADEYE));
    }

    /** Bulwark Ward on a held shield or defender takes 4% per level; crouch-blocking with Prayerful Protection takes 2% per level, up to 24%. */
    public static float wardedDamage(Player player, float amount) {
        if (amount <= 0.0F) return amount;
        // The better of the two hands counts, and the two are not added.
        int ward = Math.max(level(player.getMainHandItem(), RunicEnchantmentType.BULWARK_WARD),
                level(player.getOffhandItem(), RunicEnchantmentType.BULWARK_WARD));
        float multiplier = 1.0F - 0.04F * ward;
        if (player.isCrouching()) {
            int prayerful = level(player.getOffhandItem(), RunicEnchantmentType.PRAYERFUL_PROTECTION);
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                prayerful += level(player.getItemBySlot(slot), RunicEnchantmentType.PRAYERFUL_PROTECTION);
            }
            // The offhand and all armour levels are added together, and the reduction stops at 12
            // levels. While crouching, ward 2 with 5 Prayerful levels gives 1 - 0.08 - 0.10 =
            // 0.82.
            multiplier -= Math.min(0.24F, 0.02F * prayerful);
        }
        return amount * Math.max(0.0F, multiplier);
    }

    public static float modifyMagicDamage(ItemStack stack, float damage) {
        return damage * (1.0F + 0.05F * level(stack, RunicEnchantmentType.ARCANE_CONDUIT));
    }

    public static float modifyMagicScale(ItemStack stack, float scale) {
        return scale;
    }

    public static float modifyMagicSpeed(ItemStack stack, float speed) {
        // Arcane Conduit adds 8% per level to speed, against 5% to damage above.
        return speed * (1.0F + 0.08F * level(stack, RunicEnchantmentType.ARCANE_CONDUIT));
    }

    public static int orbChargeLevel(ItemStack stack) {
        return level(stack, RunicEnchantmentType.ORB_CHARGE);
    }

    public static void applyWeaponHitEffects(ItemStack weapon, LivingEntity attacker, LivingEntity target, float damage) {
        // Client-side calls and zero-damage hits apply no effects.
        if (!(attacker.level() instanceof ServerLevel level) || damage <= 0.0F) return;
        // Hits on players get half the freeze duration.
        boolean pvp = target instanceof Player;
        int lifesteal = level(weapon, RunicEnchantmentType.LIFESTEAL);
        if (lifesteal > 0) {
            // 9%, 12% or 15% of the hit, at most two hearts.
            attacker.heal(Math.min(4.0F, damage * (0.06F + 0.03F * lifesteal)));
        }
        int poison = level(weapon, RunicEnchantmentType.POISON);
        // Poison lasts 40 + 40 × level ticks at amplifier 0, so level 2 gives 120 ticks.
        if (poison > 0) target.addEffect(new MobEffectInstance(MobEffects.POISON, 40 + 40 * poison, 0), attacker);
        int freeze = level(weapon, RunicEnchantmentType.FREEZE);
        if (freeze > 0 && !hasFrostWard(target)) {
            // Freeze 2 on a mob gives 80 ticks of Slowness at amplifier 1. The frozen counter is
            // pushed past the freezing threshold by that duration but is never lowered.
            int duration = (pvp ? 20 : 40) * freeze;
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, freeze - 1), attacker);
            target.setTicksFrozen(Math.max(target.getTicksFrozen(), target.getTicksRequiredToFreeze() + duration));
        }
        // The 20% chance is the same at every level above zero.
        if (level(weapon, RunicEnchantmentType.LIGHTNING_STRIKE) > 0 && level.random.nextFloat() < 0.2F) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(target.position());
                // Naming the player as cause credits them with the bolt.
                if (attacker instanceof ServerPlayer player) bolt.setCause(player);
                level.addFreshEntity(bolt);
            }
        }
        // Melee hits also roll the barrage effects at the target's block.
        applyProjectileImpactEffects(weapon, attacker, level, target.blockPosition());
    }

    /** Barrage enchantments may leave a 3x3 patch where the hit or projectile landed. */
    public static void applyProjectileImpactEffects(ItemStack source, Entity owner, Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server) || source == null || source.isEmpty() || pos == null) return;
        // The block box grows 1 horizontally and 0.5 vertically, covering 3 by 2 by 3 blocks from
        // half a block below pos.
        AABB area = new AABB(pos).inflate(1.0D, 0.5D, 1.0D);
        if (level(source, RunicEnchantmentType.FIRE_BARRAGE) > 0 && server.random.nextFloat() < BARRAGE_CHANCE) {
            // Only air cells in the 3 by 3 layer at pos's height are filled, so existing blocks
            // are never replaced.
            for (BlockPos cell : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))) {
                if (server.getBlockState(cell).isAir()) server.setBlockAndUpdate(cell, BaseFireBlock.getState(server, cell));
            }
            server.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        if (level(source, RunicEnchantmentType.ICE_BARRAGE) > 0 && server.random.nextFloat() < BARRAGE_CHANCE) {
            for (BlockPos cell : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))) {
                if (server.getBlockState(cell).isAir()) server.setBlockAndUpdate(cell, ModBlocks.ICE_BARRAGE.get().defaultBlockState());
            }
            server.sendParticles(ParticleTypes.SNOWFLAKE, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 40, 1.0D, 0.4D, 1.0D, 0.02D);
            // The owner is excluded, and Frost Ward wearers are spared the 80 ticks of Slowness
            // II.
            for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class, area, entity -> entity != owner)) {
                if (!hasFrostWard(living)) living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1));
            }
        }
        if (level(source, RunicEnchantmentType.BLOOD_BARRAGE) > 0 && server.random.nextFloat() < BARRAGE_CHANCE) {
            server.sendParticles(ParticleTypes.DAMAGE_INDICATOR, pos.getX() + 0.5D, pos.getY() + 0.2D, pos.getZ() + 0.5D, 30, 1.0D, 0.8D, 1.0D, 0.05D);
            float siphoned = 0.0F;
            for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class, area, entity -> entity != owner)) {
                // Only hits that land count. Three landed hits siphon 6, and the owner heals
                // min(4, 3) = 3.
                if (living.hurt(server.damageSources().magic(), 2.0F)) siphoned += 2.0F;
            }
            if (owner instanceof LivingEntity living && siphoned > 0.0F) living.heal(Math.min(4.0F, siphoned * 0.5F));
        }
    }

    private static boolean hasFrostWard(LivingEntity entity) {
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            // One armour piece with Frost Ward at any level is enough.
            if (level(entity.getItemBySlot(slot), RunicEnchantmentType.FROST_WARD) > 0) return true;
        }
        return false;
    }

    /** Holy Hearts, Frost Ward and Abyssal Step, refreshed every server tick from worn armour. */
    public static void tickArmorEffects(Player player) {
        int hearts = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) hearts += level(player.getItemBySlot(slot), RunicEnchantmentType.HOLY_HEARTS);
        // The offhand counts only when it is a shield that Holy Hearts supports.
        if (RunicEnchantmentType.supportsHolyHeartsShield(player.getOffhandItem())) {
            hearts += level(player.getOffhandItem(), RunicEnchantmentType.HOLY_HEARTS);
        }
        // Half a heart (1 health) per level, at most three hearts.
        setModifier(player.getAttribute(Attributes.MAX_HEALTH), HOLY_HEARTS_MODIFIER, Math.min(6, hearts),
                AttributeModifier.Operation.ADD_VALUE);
        // Lowering the max health can leave current health above it, so it is clamped back down.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());

        // Frost Ward clears freezing every tick.
        if (hasFrostWard(player)) player.setTicksFrozen(0);

        int step = level(player.getItemBySlot(EquipmentSlot.FEET), RunicEnchantmentType.ABYSSAL_STEP);
        // Outside the Overworld, under cover, or in light below 8, Abyssal Step adds 6% of base
        // speed per level. Elsewhere the modifier is removed.
        boolean hostile = player.level().dimension() != Level.OVERWORLD
                || !player.level().canSeeSky(player.blockPosition())
                || player.level().getMaxLocalRawBrightness(player.blockPosition()) < 8;
        setModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), ABYSSAL_STEP_MODIFIER,
                hostile ? 0.06D * step : 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    private static void setModifier(AttributeInstance attribute, ResourceLocation id, double amount,
                                    AttributeModifier.Operation operation) {
        if (attribute == null) return;
        // A zero amount removes the modifier. Otherwise it is re-added only when the amount moves
        // by more than 1.0E-8, so a steady value costs nothing each tick.
        if (amount == 0.0D) {
            attribute.removeModifier(id);
            return;
        }
        AttributeModifier current = attribute.getModifier(id);
        if (current == null || Math.abs(current.amount() - amount) > 1.0E-8) {
            attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /** Sage's Favor: worn armour adds 2.5% experience per level. */
    public static int modifyExperience(Player player, int amount) {
        // Zero or negative experience passes through unchanged.
        if (amount <= 0) return amount;
        int levels = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) levels += level(player.getItemBySlot(slot), RunicEnchantmentType.SAGES_FAVOR);
        // With 4 levels, 20 experience becomes Math.round(20 × 1.1) = 22.
        return levels == 0 ? amount : Math.round(amount * (1.0F + 0.025F * levels));
    }

    /** Each level adds a 10% chance of a second catch, better fish first and treasure at the top level. */
    public static Optional<ItemStack> luckyCatchBonus(ServerLevel level, Player player, ItemStack rod) {
        int lucky = level(rod, RunicEnchantmentType.LUCKY_CATCH);
        // The bonus chance is 10% per level, so level 3 has a 30% chance.
        if (lucky <= 0 || level.random.nextFloat() >= 0.10F * lucky) return Optional.empty();
        float roll = level.random.nextFloat();
        // A second roll picks the catch. At level 3 or more, 5% of these rolls give a nautilus
        // shell. Rolls under 0.15 × level give salmon, so level 1 gets 15%, and the rest give cod.
        if (lucky >= 3 && roll < 0.05F) return Optional.of(new ItemStack(Items.NAUTILUS_SHELL));
        if (roll < 0.15F * lucky) return Optional.of(new ItemStack(Items.SALMON));
        return Optional.of(new ItemStack(Items.COD));
    }

    public static int blastMineLevel(ItemStack stack) {
        // The result includes the intrinsic level of a third age pickaxe.
        return level(stack, RunicEnchantmentType.BLAST_MINE);
    }

    public static List<Component> tooltipLines(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        for (RunicEnchantmentType enchantment : RunicEnchantmentType.values()) {
            // Lines follow the enum order of the types and skip any at level 0.
            int level = level(stack, enchantment);
            if (level > 0) lines.add(Component.literal(enchantment.displayName(level)).withStyle(ChatFormatting.AQUA));
        }
        return lines;
    }
}
