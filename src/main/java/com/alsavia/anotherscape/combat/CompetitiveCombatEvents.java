/*
 * Replaces the damage a player deals with an offensive weapon by a random roll, on the server
 * only, and then applies per-encounter damage caps for NPC targets. The handler runs at the lowest
 * priority, so it sees damage after other listeners have changed it. It builds roll bounds in
 * CombatRollModel from that damage, the original damage, the weapon's focus enchantment level and
 * whether the target is a player. It writes the result back and reports the roll's maximum to
 * NpcHitsplatEvents. tooltipLines shows the same minimum and maximum multipliers for an item,
 * using the same weapon filter and focus lookup.
 */
package com.alsavia.anotherscape.combat;

import com.alsavia.anotherscape.arena.CoxVanguardEncounter;
import com.alsavia.anotherscape.arena.ToaWardenEncounter;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.enchanting.RunicEnchantmentType;
import com.alsavia.anotherscape.entity.GreatOlmEncounter;
import com.alsavia.anotherscape.entity.LowernielDrakanEncounter;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.PvmBossPhases;
import com.alsavia.anotherscape.item.DawnbringerItem;
import com.alsavia.anotherscape.item.MagicWeaponItem;
import com.alsavia.anotherscape.quest.BloodMoonRisesQuest;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class CompetitiveCombatEvents {
    private CompetitiveCombatEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFinalWeaponDamage(LivingDamageEvent.Pre event) {
        // Damage of zero or less and client-side events are left untouched, and no maximum is
        // recorded for them.
        if (event.getNewDamage() <= 0.0F || event.getEntity().level().isClientSide()) {
            return;
        }

        float finalDamage = event.getNewDamage();
        // Stays 0 whenever no roll happens; that 0 is what recordMaximum receives.
        float maximumRoll = 0.0F;
        // While the quest reports this NPC as transitioning, the roll is skipped, but the
        // encounter caps below still apply.
        boolean fixedQuestTransition = event.getEntity() instanceof OsrsNpcEntity npc
            && BloodMoonRisesQuest.isTransitioning(npc);
        if (!fixedQuestTransition
            && event.getSource().getEntity() instanceof Player attacker
            && event.getEntity() != attacker) {
            ItemStack weapon = weaponFrom(event.getSource());
            // Dawnbringer is excluded here and in tooltipLines, so its damage passes through
            // unrolled.
            if (isOffensiveWeapon(weapon) && !(weapon.getItem() instanceof DawnbringerItem)) {
                RunicEnchantingLogic.CombatStyle style = RunicEnchantingLogic.combatStyle(event.getSource(), weapon);
                int focusLevel = focusLevel(weapon, style);
                boolean pvp = event.getEntity() instanceof Player;
                CombatRollModel.Bounds bounds = CombatRollModel.bounds(
                    finalDamage, event.getOriginalDamage(), focusLevel, pvp, event.getEntity().getMaxHealth());
                // nextFloat gives a value in [0, 1) that CombatRollModel maps into the bounds.
                finalDamage = CombatRollModel.roll(bounds, attacker.getRandom().nextFloat());
                maximumRoll = bounds.maximum();
            }
        }

        // Caps run in this fixed order, each receiving the previous result, and they apply whether
        // or not a roll happened.
        if (event.getEntity() instanceof OsrsNpcEntity npc) {
            finalDamage = ToaWardenEncounter.capPostRollDamage(npc, finalDamage);
            finalDamage = LowernielDrakanEncounter.capIncomingDamage(npc, finalDamage);
            finalDamage = PvmBossPhases.capFinalDamage(npc, finalDamage);
            finalDamage = GreatOlmEncounter.capCoordinatedHandDamage(npc, finalDamage);
            finalDamage = CoxVanguardEncounter.balanceFinalDamage(npc, finalDamage);
        }
        event.setNewDamage(finalDamage);
        NpcHitsplatEvents.recordMaximum(event, maximumRoll);
    }

    /**
     * Returns no lines for items the damage handler would not roll, so the tooltip and the combat
     * rules stay in step.
     */
    public static List<Component> tooltipLines(ItemStack stack) {
        if (!isOffensiveWeapon(stack) || stack.getItem() instanceof DawnbringerItem) {
            return List.of();
        }
        // No damage source exists here, so the style is inferred from the item class rather than
        // from how a hit was delivered.
        int focusLevel = focusLevel(stack, styleFor(stack));
        int minimumPercent = Math.round(CombatRollModel.minimumMultiplier(focusLevel) * 100.0F);
        int maximumPercent = Math.round(CombatRollModel.maximumMultiplier(focusLevel) * 100.0F);
        // The PvP ceiling shown is this fixed 30 percent, which rounds to 30; it is not read from
        // CombatRollModel and does not change with focus level.
        int pvpMaximumPercent = Math.round(0.3F * 100.0F);
        return List.of(
            Component.literal("Minimum hit: " + minimumPercent + "% of final weapon damage")
                .withStyle(ChatFormatting.AQUA),
            Component.literal("Maximum hit: " + maximumPercent + "% of final weapon damage")
                .withStyle(ChatFormatting.AQUA),
            Component.literal("PvP hit ceiling: " + pvpMaximumPercent + "% of target maximum health")
                .withStyle(ChatFormatting.DARK_GREEN));
    }

    /**
     * Maps each combat style to its focus enchantment and returns that enchantment's level; a null
     * style yields level 0.
     */
    private static int focusLevel(ItemStack weapon, RunicEnchantingLogic.CombatStyle style) {
        if (style == null) {
            return 0;
        }
        RunicEnchantmentType enchantment = switch (style) {
            case MELEE -> RunicEnchantmentType.BLADE_ECHO;
            case RANGED -> RunicEnchantmentType.DEADEYE;
            case MAGIC -> RunicEnchantmentType.ARCANE_CONDUIT;
        };
        return RunicEnchantingLogic.level(weapon, enchantment);
    }

    private static RunicEnchantingLogic.CombatStyle styleFor(ItemStack stack) {
        if (stack.getItem() instanceof MagicWeaponItem) {
            return RunicEnchantingLogic.CombatStyle.MAGIC;
        }
        return stack.getItem() instanceof ProjectileWeaponItem
            ? RunicEnchantingLogic.CombatStyle.RANGED : RunicEnchantingLogic.CombatStyle.MELEE;
    }

    /**
     * Tries the source's weapon first, then the launcher an arrow records, then the weapon a magic
     * projectile records, and returns EMPTY rather than null if none is found.
     */
    private static ItemStack weaponFrom(DamageSource source) {
        ItemStack weapon = source.getWeaponItem();
        Entity direct = source.getDirectEntity();
        if ((weapon == null || weapon.isEmpty()) && direct instanceof AbstractArrow arrow) {
            weapon = arrow.getWeaponItem();
        }
        if ((weapon == null || weapon.isEmpty()) && direct instanceof MagicProjectile projectile) {
            weapon = projectile.getSourceWeapon();
        }
        return weapon == null ? ItemStack.EMPTY : weapon;
    }

    /**
     * Armor, shields and elytra are rejected before the class whitelist; any item outside the
     * listed weapon classes also counts as non-offensive.
     */
    private static boolean isOffensiveWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Item item = stack.getItem();
        if (item instanceof ArmorItem || item instanceof ShieldItem || item instanceof ElytraItem) {
            return false;
        }
        return item instanceof MagicWeaponItem
            || item instanceof SwordItem || item instanceof AxeItem || item instanceof PickaxeItem
            || item instanceof MaceItem || item instanceof TridentItem
            || item instanceof ProjectileWeaponItem;
    }
}
