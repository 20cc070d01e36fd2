/*
 * Sword-based staff that casts its MagicSpell as a charged projectile when the player releases the
 * use button. use only starts the hold; releaseUsing converts the ticks held into a charge and
 * passes scale, damage and speed to cast. cast first checks the rune cost, then applies the
 * stack's runic enchantment modifiers, spawns the main projectile and a random number of extra
 * side projectiles, and only afterwards consumes runes, grants magic experience and plays the cast
 * sound. The protected charge and modifier hooks let subclasses change each step without rewriting
 * cast.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.OsrsCombatSounds;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.magic.RuneInventory;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The spell is fixed per item instance and supplies every projectile value as well as the charge
 * time and the rune cost.
 */
public class MagicWeaponItem extends SwordItem {
    private final MagicSpell spell;
    private static final int MAX_USE_DURATION = 60;

    /**
     * The properties durability is clamped to at least 1, while the tier receives the durability
     * as passed.
     */
    public MagicWeaponItem(MagicSpell spell, int attackDamage, float attackSpeed, int durability) {
        this(spell, DurabilityTier.withUses(Tiers.WOOD, durability), attackDamage, attackSpeed,
                new Item.Properties().durability(Math.max(1, durability)));
    }

    public MagicWeaponItem(MagicSpell spell, int attackDamage, float attackSpeed, int durability,
            Item.Properties properties) {
        this(spell, DurabilityTier.withUses(Tiers.WOOD, durability), attackDamage, attackSpeed, properties);
    }

    public MagicWeaponItem(MagicSpell spell, Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        // Attack attributes are derived from the tier together with the given damage and speed, as
        // for a vanilla sword.
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamage, attackSpeed)));
        this.spell = spell;
    }

    protected MagicSpell spell() {
        return spell;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            List<Component> tooltip,
            TooltipFlag tooltipFlag
    ) {
        super.appendHoverText(stack, context, tooltip, tooltipFlag);
        // Only the Twinflame staff adds an extra tooltip line; every other spell shows just the
        // inherited text.
        if (spell == MagicSpell.TWINFLAME_STAFF) {
            tooltip.add(Component.translatable("tooltip.anotherscape.twinflame_staff.source")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public boolean isValidRepairItem(ItemStack toRepair, ItemStack repair) {
        // Returning false means no item can repair this staff in an anvil.
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return InteractionResultHolder.pass(stack);
        }

        // Starts the hold; nothing is cast here, the spell only fires later in releaseUsing.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity livingEntity) {
        return maxUseDuration();
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        // NONE keeps the player in the default pose while charging.
        return UseAnim.NONE;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity livingEntity, int timeLeft) {
        if (!(livingEntity instanceof Player player) || level.isClientSide()) {
            return;
        }

        // Use time counts down from 60, so, for example, timeLeft 46 means 14 ticks held.
        int usedTicks = getUseDuration(stack, livingEntity) - timeLeft;
        // Releasing before the required hold casts nothing and consumes no runes.
        if (usedTicks < minChargeTicks()) {
            return;
        }

        // Because minChargeTicks equals fullChargeTicks here, any release that reaches this line
        // has charge 1.0; lower charges only arise when a subclass lowers the minimum.
        float charge = chargeFor(usedTicks);
        MagicSpell spell = spell();
        cast(
                level,
                player,
                player.getUsedItemHand(),
                chargeScale(charge),
                chargeDamage(spell, charge),
                chargeSpeed(spell, charge)
        );
    }

    protected int fullChargeTicks() {
        return spell.chargeTicks();
    }

    public int chargeDurationTicks() {
        return fullChargeTicks();
    }

    protected int minChargeTicks() {
        return fullChargeTicks();
    }

    protected int maxUseDuration() {
        return MAX_USE_DURATION;
    }

    protected float chargeFor(int usedTicks) {
        // Fraction of the full charge, capped at 1; for example 7 of 14 ticks gives 0.5.
        return Math.min(1.0f, (float) usedTicks / fullChargeTicks());
    }

    protected float chargeScale(float charge) {
        return charge;
    }

    protected float chargeDamage(MagicSpell spell, float charge) {
        return spell.damage();
    }

    protected float chargeSpeed(MagicSpell spell, float charge) {
        // Speed scales linearly from 0.5 at zero charge to the spell's speed at full charge; for
        // example 1.35 at charge 0.5 gives 0.5 + 0.85 × 0.5 = 0.925.
        return 0.5f + (spell.speed() - 0.5f) * charge;
    }

    protected void cast(Level level, Player player, InteractionHand hand, float castScale, float damage, float speed) {
        ItemStack castingStack = player.getItemInHand(hand);
        // Costs are planned before anything else, so a cast without enough runes spawns nothing
        // and takes nothing.
        RuneInventory.CastCost runeCost = RuneInventory.plan(player, spell.runeCosts());
        if (!runeCost.castable()) {
            // The true flag shows the message on the action bar instead of in chat.
            player.displayClientMessage(
                    Component.literal("Missing " + runeCost.missing() + " to cast with this staff.")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }
        // Enchantment modifiers are applied after the charge values, so they act on the charged
        // numbers.
        damage = modifyCastDamage(castingStack, damage);
        castScale = modifyCastScale(castingStack, castScale);
        speed = modifyCastSpeed(castingStack, speed);
        Vec3 look = player.getViewVector(1.0f).normalize();
        Vec3 up = player.getUpVector(1.0f).normalize();
        // look × up gives the player's right-hand vector, which places the muzzle on the side of
        // the casting hand.
        Vec3 right = look.cross(up).normalize();
        double handSide = isRightHand(player, hand) ? 1.0 : -1.0;
        // Muzzle sits 0.75 ahead of the eyes, 0.35 toward the casting hand and 0.22 below eye
        // level.
        Vec3 muzzle = player.getEyePosition(1.0f)
            .add(look.scale(0.75))
            .add(right.scale(0.35 * handSide))
            .add(up.scale(-0.22));

        Vec3 castDirection = arcedDirection(look, castScale);
        spawnProjectile(level, player, castingStack, muzzle, castDirection, damage, castScale, speed);
        int orbCharge = extraProjectileCharge(castingStack);
        for (int i = 0; i < orbCharge; i++) {
            // Each extra roll succeeds with probability 0.20 + 0.12 × orbCharge, e.g. 0.44 each at
            // level 2; from level 7 on the chance reaches at least 1.04 and every roll succeeds.
            if (level.random.nextFloat() < 0.20f + 0.12f * orbCharge) {
                // Offsets alternate sides and widen: +0.12, -0.18, +0.24 for i = 0, 1, 2.
                double sideOffset = (i % 2 == 0 ? 1.0 : -1.0) * (0.12 + 0.06 * i);
                Vec3 chargedLook = arcedDirection(look.add(right.scale(sideOffset)).normalize(), castScale);
                spawnProjectile(
                        level,
                    player,
                        castingStack,
                        muzzle.add(right.scale(sideOffset)),
                        chargedLook,
                    damage * 0.72f,
                    castScale,
                        speed * 1.03f
                );
            }
        }
        // Runes are taken once per cast, however many extra projectiles were spawned.
        RuneInventory.consume(player, runeCost);
        if (player instanceof ServerPlayer serverPlayer) {
            SkillProgress.addExperience(serverPlayer, "magic", 5L);
        }
        OsrsCombatSounds.playMagicCast(level, player, spell);
    }

    protected float modifyCastDamage(ItemStack stack, float damage) {
        return RunicEnchantingLogic.modifyMagicDamage(stack, damage);
    }

    protected float modifyCastScale(ItemStack stack, float scale) {
        return RunicEnchantingLogic.modifyMagicScale(stack, scale);
    }

    protected float modifyCastSpeed(ItemStack stack, float speed) {
        return RunicEnchantingLogic.modifyMagicSpeed(stack, speed);
    }

    protected int extraProjectileCharge(ItemStack stack) {
        return RunicEnchantingLogic.orbChargeLevel(stack);
    }

    private void spawnProjectile(
        Level level,
        Player player,
        ItemStack castingStack,
        Vec3 muzzle,
        Vec3 direction,
        float damage,
        float scale,
        float speed
    ) {
        // The projectile is owned by the player and carries a fresh stack of the spell's
        // projectile item.
        MagicProjectile projectile = new MagicProjectile(
                ModEntities.MAGIC_PROJECTILE.get(),
                player,
                level,
                new ItemStack(spell.projectileItem())
        );
        projectile.setProjectileTexture(spell.projectileTexture());
        // Explosion power and healing scale with the cast scale; damage arrives already charged
        // and modified, and the radius and effect values pass through unchanged.
        projectile.configureImpact(
                damage,
                spell.explosionPower() * scale,
                spell.heal() * scale,
                spell.areaRadius(),
                spell.effect(),
                spell.effectDuration(),
                spell.effectAmplifier()
        );
        projectile.configureFlight(spell.rangeBlocks(), spell.gravity());
        // Gives the projectile the casting stack as the source of its runic enchantments.
        projectile.setRunicEnchantmentSource(castingStack);
        projectile.setPos(muzzle.x, muzzle.y, muzzle.z);
        // Position is set before shoot; an inaccuracy of 0 fires exactly along the computed
        // direction.
        projectile.shoot(direction.x, direction.y, direction.z, speed, 0.0f);
        level.addFreshEntity(projectile);
    }

    private Vec3 arcedDirection(Vec3 direction, float scale) {
        // Lifts the aim by arcBoost × (0.65 + 0.35 × scale) before normalising; with arcBoost 0.24
        // that adds 0.24 at scale 1 and 0.156 at scale 0.
        return direction.add(0.0, spell.arcBoost() * (0.65f + 0.35f * scale), 0.0).normalize();
    }

    private static boolean isRightHand(Player player, InteractionHand hand) {
        HumanoidArm mainArm = player.getMainArm();
        // The main hand is on the right for a right-armed player, and the off hand is on the right
        // for a left-armed one.
        return hand == InteractionHand.MAIN_HAND
                ? mainArm == HumanoidArm.RIGHT
                : mainArm == HumanoidArm.LEFT;
    }
}
