/*
 * Adds combat behaviour to specific items from the mod, which are recognised by their registry
 * path through itemId; any other item yields an empty id and matches nothing. modifyOutgoingDamage
 * and modifyIncomingDamage scale or cancel a hit, applyPostHitEffects reacts after a hit lands,
 * and tooltipLines describes each effect. Extra hits go through bonusHit, which sets a
 * thread-local flag around hurt; if hurt calls back into the outgoing or post-hit hooks, they pass
 * the amount through or do nothing. Lithic sceptre stacks live in the attacker's persistent data:
 * the post-hit hook raises them and the outgoing hook reads them.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.combat.SpecialAttackData;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.prayer.PrayerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DemonicPactsEquipmentEffects {
   /**
    * Key in the attacker's persistent data that holds the lithic sceptre stack count.
    */
   private static final String SHATTER_STACKS = "AnotherscapeLithicShatterStacks";
   /**
    * At this cap the sceptre bonus reaches 14 × 2% = +28%.
    */
   private static final int MAX_SHATTER_STACKS = 14;
   // Set while an extra hit is dealt so it does not trigger further bonuses.
   private static final ThreadLocal<Boolean> SECONDARY_HIT = ThreadLocal.withInitial(() -> Boolean.FALSE);

   private DemonicPactsEquipmentEffects() {
   }

   public static float modifyOutgoingDamage(LivingEntity attacker, LivingEntity target, ItemStack weapon,
      RunicEnchantingLogic.CombatStyle style, float amount) {
      // Non-positive hits and secondary hits from bonusHit are returned unchanged, so an echo is
      // never boosted again.
      if (amount <= 0.0F || SECONDARY_HIT.get()) {
         return amount;
      }
      String weaponId = itemId(weapon);
      // Multipliers compound. For example, a magic hit with the devil's element and 14 sceptre
      // stacks gives 1.30 × 1.28 = 1.664, so 10 damage becomes 16.64.
      float multiplier = 1.0F;
      if (weaponId.equals("infernal_tecpatl") && isDemon(target)) {
         multiplier *= 1.10F;
      }
      if (style == RunicEnchantingLogic.CombatStyle.MAGIC
         && itemId(attacker.getOffhandItem()).equals("devils_element")) {
         multiplier *= 1.30F;
      }
      if (style == RunicEnchantingLogic.CombatStyle.MAGIC && weaponId.equals("lithic_sceptre")) {
         // The stored value is clamped to 0..14, so a negative or oversized entry cannot push the
         // multiplier out of range.
         int stacks = Math.min(MAX_SHATTER_STACKS,
            Math.max(0, attacker.getPersistentData().getInt(SHATTER_STACKS)));
         multiplier *= 1.0F + stacks * 0.02F;
      }
      if (AccessoryEffects.hasEquipped(attacker, "crystal_blessing")) {
         multiplier *= crystalMultiplier(attacker, style);
      }
      return amount * multiplier;
   }

   public static float modifyIncomingDamage(LivingEntity defender, float amount) {
      // Only server players can trigger the helm.
      if (amount <= 0.0F || !(defender instanceof ServerPlayer player)) {
         return amount;
      }
      // nextFloat is in [0, 1), so the hit goes through unless the helm is worn and the roll is
      // below 0.05, which is a 5% chance.
      if (!itemId(player.getItemBySlot(EquipmentSlot.HEAD)).equals("v_s_helm")
         || player.getRandom().nextFloat() >= 0.05F) {
         return amount;
      }
      SpecialAttackData.restoreEnergy(player, 100);
      player.displayClientMessage(Component.literal(
         "V's helm nullified the hit and restored special energy").withStyle(ChatFormatting.DARK_RED), true);
      player.level().playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
         0.80F, 0.75F);
      // Returning zero cancels the whole hit once energy is restored and feedback has played.
      return 0.0F;
   }

   public static void applyPostHitEffects(DamageSource source, LivingEntity attacker, LivingEntity target,
      ItemStack weapon, float amount) {
      // Skipped on the client and during bonus hits, so echoes never chain into further echoes or
      // stacks.
      if (amount <= 0.0F || attacker.level().isClientSide() || SECONDARY_HIT.get()) {
         return;
      }
      String id = itemId(weapon);
      switch (id) {
         // For example, an 8-damage hit adds a 4-damage echo against the same target.
         case "infernal_tecpatl" -> bonusHit(source, target, amount * 0.50F);
         case "fang_of_the_hound" -> {
            if (attacker.getRandom().nextFloat() < 0.05F && !target.fireImmune()) {
               target.igniteForTicks(100);
               target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
            }
         }
         case "shadowflame_quadrant" -> bonusHit(source, target, amount * 0.40F);
         case "natures_recurve" -> restoreFromNature(attacker, amount);
         case "kings_barrage" -> {
            // Frozen ticks are raised to at most 280 and capped at the freeze threshold; they are
            // never lowered below their current value.
            target.setTicksFrozen(Math.max(target.getTicksFrozen(),
               Math.min(target.getTicksRequiredToFreeze(), 280)));
            // Amplifier 3 is Slowness IV, lasting 280 ticks.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 280, 3));
            bonusHit(source, target, amount * 0.50F);
         }
         // Each hit adds one stack, clamped to the cap; nothing in this class lowers the count.
         case "lithic_sceptre" -> attacker.getPersistentData().putInt(SHATTER_STACKS,
            Math.min(MAX_SHATTER_STACKS,
               Math.max(0, attacker.getPersistentData().getInt(SHATTER_STACKS)) + 1));
         case "venator_bow" -> ricochet(source, attacker, target, amount);
         default -> {
         }
      }
   }

   /**
    * Items without an effect return an empty list, so callers can append the result without a null
    * check.
    */
   public static List<Component> tooltipLines(ItemStack stack) {
      String id = itemId(stack);
      String line = switch (id) {
         case "infernal_tecpatl" -> "Echo: +10% damage to demons; every hit echoes for 50% damage.";
         case "fang_of_the_hound" -> "Flames of Cerberus: 5% chance to ignite and weaken the target.";
         case "shadowflame_quadrant" -> "Shadowflame: rune-free casts echo for 40% magic damage.";
         case "devils_element" -> "Devil's Element: +30% magic damage while held in the off hand.";
         case "natures_recurve" -> "Nature's Reprieve: 50% chance to restore 10% of hit damage as health and Prayer.";
         case "v_s_helm" -> "Vengeance: 5% chance to nullify a hit and refill special-attack energy.";
         case "kings_barrage" -> "Royal Ice: fires a 50% Echo strike and freezes the target.";
         case "lithic_sceptre" -> "Shatter: hits build up to 14 stacks, each adding 2% magic damage.";
         case "venator_bow" -> "Ancient Guidance: arrows ricochet to up to two nearby enemies for 66% damage.";
         default -> null;
      };
      return line == null ? List.of()
         : List.of(Component.literal(line).withStyle(ChatFormatting.LIGHT_PURPLE));
   }

   /**
    * On a 50% roll, restores max(1, ceil(damage × 0.1)) both as health and as Prayer points; for
    * example, 7 damage gives 1 and 23 damage gives 3.
    */
   private static void restoreFromNature(LivingEntity attacker, float damage) {
      if (!(attacker instanceof ServerPlayer player) || player.getRandom().nextFloat() >= 0.50F) {
         return;
      }
      int restored = Math.max(1, (int) Math.ceil(damage * 0.10F));
      player.heal(restored);
      PrayerData.restorePoints(player, restored);
   }

   /**
    * Searches a box 6 blocks larger than the primary target's and skips the attacker, the primary
    * target, dead entities, players and allies. The nearest two, by squared distance to the
    * primary target, each take 66%; for example, 10 damage sends 6.6 to each.
    */
   private static void ricochet(DamageSource source, LivingEntity attacker, LivingEntity primary, float damage) {
      List<LivingEntity> candidates = new ArrayList<>(attacker.level().getEntitiesOfClass(
         LivingEntity.class,
         primary.getBoundingBox().inflate(6.0D),
         candidate -> candidate != attacker && candidate != primary && candidate.isAlive()
            && !(candidate instanceof Player) && !attacker.isAlliedTo(candidate)
      ));
      candidates.sort(Comparator.comparingDouble(primary::distanceToSqr));
      for (int index = 0; index < Math.min(2, candidates.size()); index++) {
         bonusHit(source, candidates.get(index), damage * 0.66F);
      }
   }

   private static void bonusHit(DamageSource source, LivingEntity target, float amount) {
      if (amount <= 0.0F || !target.isAlive()) {
         return;
      }
      // Clearing the invulnerability timer stops the extra hit from being absorbed by the cooldown
      // left by the hit that just landed.
      target.invulnerableTime = 0;
      SECONDARY_HIT.set(Boolean.TRUE);
      // The finally block clears the flag even if hurt throws, so later hits on this thread are
      // not wrongly treated as secondary.
      try {
         target.hurt(source, amount);
      } finally {
         SECONDARY_HIT.remove();
      }
   }

   /**
    * Only melee and magic get a bonus: helm +2.5%, body +7.5%, legs +5%, and magic adds 2% per
    * piece worn. A full set gives ×1.15 for melee and ×1.21 for magic.
    */
   private static float crystalMultiplier(LivingEntity attacker, RunicEnchantingLogic.CombatStyle style) {
      if (style != RunicEnchantingLogic.CombatStyle.MELEE && style != RunicEnchantingLogic.CombatStyle.MAGIC) {
         return 1.0F;
      }
      float bonus = 0.0F;
      int pieces = 0;
      for (ItemStack armor : attacker.getArmorSlots()) {
         switch (itemId(armor)) {
            case "crystal_helm" -> {
               bonus += 0.025F;
               pieces++;
            }
            case "crystal_body" -> {
               bonus += 0.075F;
               pieces++;
            }
            case "crystal_legs" -> {
               bonus += 0.050F;
               pieces++;
            }
            default -> {
            }
         }
      }
      if (style == RunicEnchantingLogic.CombatStyle.MAGIC) {
         bonus += pieces * 0.02F;
      }
      return 1.0F + bonus;
   }

   private static boolean isDemon(LivingEntity entity) {
      ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
      // The entity path is lowercased and checked for any listed fragment; a missing key becomes
      // an empty string and matches none.
      String id = key == null ? "" : key.getPath().toLowerCase(Locale.ROOT);
      return containsAny(id, "demon", "devil", "cerberus", "nechryael", "skotizo",
         "kril", "sire", "balfrug", "tstanon", "zakln");
   }

   /**
    * Returns an empty string for a null or empty stack or for an item from another namespace, so
    * every id comparison in this class simply fails for such stacks.
    */
   private static String itemId(ItemStack stack) {
      if (stack == null || stack.isEmpty()) {
         return "";
      }
      ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
      return key == null || !"anotherscape".equals(key.getNamespace())
         ? ""
         : key.getPath().toLowerCase(Locale.ROOT);
   }

   private static boolean containsAny(String value, String... fragments) {
      for (String fragment : fragments) {
         if (value.contains(fragment)) {
            return true;
         }
      }
      return false;
   }
}
