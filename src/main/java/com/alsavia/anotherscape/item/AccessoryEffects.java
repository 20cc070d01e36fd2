/*
 * Gives the mod's accessory items passive effects based only on their registry id path. Keyword
 * matches sort each id into a slot Category and a build Focus, and the stack's rarity tier becomes
 * a power from 1 to 6 that scales the damage, defence, XP, lifesteal and burn numbers. The combat
 * hooks, the per-second player tick, the XP hooks and tooltip building all start from
 * equippedAccessories, which reads the Curios inventory through reflection and returns an empty
 * list when that API cannot be reached. statText uses the same formula helpers as the live
 * bonuses, so changing a formula changes both the effect and its tooltip. Soul Bound is a separate
 * pair: collectSoulBoundDrops pulls marked stacks out of the death drops, and restoreSoulBound
 * later gives those copies back to the player.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.magic.SpellElement;
import com.alsavia.anotherscape.skill.SkillCapeCatalog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Small, low-scope passive effects for the highly repetitive AnotherScape
 * accessory set. The rules are id-driven: new accessories inherit a sensible
 * category/focus profile without needing one class per item.
 */
public final class AccessoryEffects {
    /**
     * Registry key of the Soul Bound enchantment; hasSoulBound resolves it against the live
     * enchantment registry each time it is called.
     */
    public static final ResourceKey<Enchantment> SOUL_BOUND = ResourceKey.create(Registries.ENCHANTMENT,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "soul_bound"));
    /**
     * Item tag that decides which stacks may take Soul Bound; supportsSoulBound reads only this
     * tag.
     */
    private static final TagKey<Item> SOULBOUND_TARGETS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "enchantable/soulbound"));
    /**
     * Length in ticks (3 seconds) of every passive effect. tickAccessories runs every 20 ticks and
     * applyEffect refreshes below 40, so a worn accessory's effect stays between about 20 and 60
     * ticks and does not lapse.
     */
    private static final int EFFECT_DURATION = 60;
    /**
     * Fraction (5.2%) added to the outgoing damage multiplier in damageBonus, only for RANGED
     * attacks.
     */
    private static final float NECKLACE_OF_FANGS_RANGED_DAMAGE_BONUS = 0.052F;
    /**
     * Fraction (4%) added to the outgoing damage multiplier in damageBonus, only for MAGIC
     * attacks.
     */
    private static final float ELEMENTAL_AMULET_MAGIC_ACCURACY_BONUS = 0.04F;
    /**
     * Flat amount that modifyElementalSpellBaseDamage adds to basic-element spell damage.
     */
    private static final float ELEMENTAL_AMULET_BASE_DAMAGE_BONUS = 2.0F;
    /**
     * Chance per pickpocket stun; tryPreventPickpocketStun treats a nextDouble roll of 0.25 or
     * more as a miss.
     */
    public static final double DODGY_NECKLACE_PREVENT_CHANCE = 0.25D;
    /**
     * Charges are counted through the stack's damage value; when the used count reaches 10, the
     * necklace stack is shrunk.
     */
    public static final int DODGY_NECKLACE_CHARGES = 10;

    private AccessoryEffects() {
    }

    /** Whether stack is one of AnotherScape's data-driven accessory items. */
    public static boolean isAccessory(ItemStack stack) {
        // Empty stacks never count, which also keeps the registry lookup below away from air.
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only the path is kept and lowercased, so every later keyword check is case-insensitive
        // and ignores the namespace.
        String itemId = key.getPath().toLowerCase(Locale.ROOT);
        // Fish items and cosmetic capes are excluded even when their ids hit a keyword, and the
        // remaining id must map to a real category.
        return "anotherscape".equals(key.getNamespace())
                && !WeaponRarityTier.isFishItem(itemId)
                && !CosmeticCapeCatalog.isCosmeticCape(itemId)
                && categoryForId(itemId) != Category.NONE;
    }

    /** Tooltip lines describing the accessory's purpose, stats and effect. */
    public static List<Component> tooltipLines(ItemStack stack) {
        // Non-accessories get an empty immutable list rather than null.
        if (!isAccessory(stack)) {
            return List.of();
        }
        String id = itemId(stack);
        Optional<SkillCapeCatalog.SkillCape> skillCape = SkillCapeCatalog.forItem(id);
        // Void knight gloves get one fixed line and are checked before the skill-cape lookup.
        if (id.equals("void_knight_gloves")) {
            return List.of(Component.literal("Glove slot or offhand: completes the Void armour set.")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Skill capes get fixed text whose numbers match the live values: 0.02 in damageBonus,
        // 0.01 in defenseBonus and amount / 20 in modifySkillExperience.
        if (skillCape.isPresent()) {
            return List.of(
                    Component.literal("Level 99 " + skillCape.get().displayName().replace(" cape", "") + " cape.")
                            .withStyle(ChatFormatting.GOLD),
                    Component.literal("+2% damage; 1% damage reduction.").withStyle(ChatFormatting.GREEN),
                    Component.literal("+5% " + skillCape.get().displayName().replace(" cape", "") + " XP while training.")
                            .withStyle(ChatFormatting.GRAY),
                    Component.literal("Allowed enchants: Unbreaking, Mending, Soulbound.")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }
        Category category = categoryForId(id);
        Focus focus = focusForId(id);
        // Special ids get a fixed purpose; any other id is built from its labels, e.g.
        // "seers_ring" gives Category RING (token "ring") and Focus MAGIC ("seers"), so "Ring slot
        // for magic builds.".
        String purpose = id.equals("dodgy_necklace")
                ? "Necklace slot for Thieving."
                : isSalveAmulet(id) ? "Necklace slot for anti-undead combat."
                : category.label + " slot for " + focus.label + " builds.";
        // The stats line depends on the stack's rarity tier through powerFor, so two stacks of one
        // item can show different numbers.
        return List.of(
                Component.literal("Purpose: " + purpose).withStyle(ChatFormatting.GRAY),
                Component.literal("Stats: " + statText(id, powerFor(stack)) + ".")
                        .withStyle(ChatFormatting.GREEN),
                Component.literal("Effect: " + effectText(id) + ".").withStyle(ChatFormatting.BLUE),
                Component.literal("Base item starts unenchanted; allowed enchants: Unbreaking, Mending, Soulbound.")
                        .withStyle(ChatFormatting.DARK_GRAY)
        );
    }

    /** Applies equipped-accessory damage bonuses, capped at 45%. */
    public static float modifyOutgoingDamage(LivingEntity attacker, LivingEntity target,
            RunicEnchantingLogic.CombatStyle style, float damage) {
        // Bonuses from all worn accessories add up before the cap, and the salve bonus depends on
        // the target as well as the style.
        float bonus = 0.0F;
        for (ItemStack accessory : equippedAccessories(attacker)) {
            bonus += damageBonus(accessory, style);
            bonus += salveDamageBonus(accessory, target, style);
        }
        // With no bonus the original float is returned untouched, so no rounding from the multiply
        // is added.
        if (bonus <= 0.0F) {
            return damage;
        }
        // Total bonus is capped at 0.45, e.g. damage 10 with bonus 0.05 gives 10.5, while a bonus
        // of 0.6 still only gives 14.5.
        return damage * (1.0F + Math.min(0.45F, bonus));
    }

    /** Applies a small mitigation/survivability profile from equipped items. */
    public static float modifyIncomingDamage(LivingEntity defender, DamageSource source, float amount) {
        // Each worn accessory adds its own fraction through defenseBonus.
        float reduction = 0.0F;
        for (ItemStack accessory : equippedAccessories(defender)) {
            reduction += defenseBonus(accessory, source);
        }
        // Reduction is capped at 35%, e.g. amount 10 with reduction 0.05 gives 9.5, and no
        // reduction leaves the amount as it is.
        return reduction <= 0.0F ? amount : amount * (1.0F - Math.min(0.35F, reduction));
    }

    /** Adds Elemental Amulet's small basic-spell floor before element weakness scaling. */
    public static float modifyElementalSpellBaseDamage(LivingEntity attacker, SpellElement element, float damage) {
        // Needs positive damage, one of the four basic elements, and the amulet equipped; then,
        // e.g., 8 becomes 10.
        if (damage <= 0.0F || !isBasicElement(element) || !hasEquipped(attacker, "elemental_amulet")) {
            return damage;
        }
        return damage + ELEMENTAL_AMULET_BASE_DAMAGE_BONUS;
    }

    /** Applies light on-hit effects such as lifesteal and burn. */
    public static void applyPostHitEffects(LivingEntity attacker, LivingEntity target, float damage) {
        // Healing adds up across accessories, but burn only keeps the longest duration found.
        float heal = 0.0F;
        int fireTicks = 0;
        for (ItemStack accessory : equippedAccessories(attacker)) {
            // Skill capes are skipped so that their ids never trigger lifesteal or burn through
            // the keyword checks.
            if (SkillCapeCatalog.isSkillCapeItem(itemId(accessory))) {
                continue;
            }
            String id = itemId(accessory);
            int power = powerFor(accessory);
            if (containsAny(id, "lifesteal", "blood_fury")) {
                // Each accessory's heal is capped at 3, e.g. power 2 gives ratio 0.05, so a
                // 20-damage hit heals 1.0; the sum is later capped at 4.
                heal += Math.min(3.0F, damage * lifestealRatio(power));
            }
            if (containsAny(id, "burn", "fire_cape", "infernal")) {
                fireTicks = Math.max(fireTicks, fireTicksFor(power));
            }
        }
        if (heal > 0.0F) {
            attacker.heal(Math.min(4.0F, heal));
        }
        // Fire-immune targets are never ignited, even with a burn accessory.
        if (fireTicks > 0 && !target.fireImmune()) {
            target.igniteForTicks(fireTicks);
        }
    }

    /** Periodic self-buffs that represent skilling and utility accessory themes. */
    public static void tickAccessories(Player player) {
        // Runs only on the server and only once every 20 ticks; EFFECT_DURATION and the refresh
        // limit in applyEffect are sized for that rate.
        if (player.level().isClientSide() || player.tickCount % 20 != 0) {
            return;
        }
        for (ItemStack accessory : equippedAccessories(player)) {
            String id = itemId(accessory);
            if (SkillCapeCatalog.isSkillCapeItem(id)) {
                continue;
            }
            int power = powerFor(accessory);
            // EPIC tier and above (power 4+) raise the effect to level II; the same limit drives
            // the "II" text in statText.
            int amplifier = power >= 4 ? 1 : 0;
            Focus focus = focusForId(id);
            if (containsAny(id, "mining", "woodcutting", "digging", "all_mighty")) {
                applyEffect(player, MobEffects.DIG_SPEED, amplifier);
            }
            if (containsAny(id, "swimming")) {
                applyEffect(player, MobEffects.WATER_BREATHING, 0);
                applyEffect(player, MobEffects.DOLPHINS_GRACE, amplifier);
            }
            if (containsAny(id, "flying")) {
                applyEffect(player, MobEffects.SLOW_FALLING, 0);
                applyEffect(player, MobEffects.MOVEMENT_SPEED, amplifier);
            }
            if (containsAny(id, "lava", "infernal")) {
                applyEffect(player, MobEffects.FIRE_RESISTANCE, 0);
            }
            // Poison is removed on each pass, so a poison accessory clears it within a second of
            // it being applied.
            if (containsAny(id, "poison")) {
                player.removeEffect(MobEffects.POISON);
                applyEffect(player, MobEffects.DAMAGE_RESISTANCE, 0);
            }
            // && binds tighter than ||, so every BLESSING except crystal_blessing grants Luck, as
            // do ids with the listed keywords.
            if (containsAny(id, "luck", "rada", "farming", "lightbearer", "all_mighty")
                    || categoryForId(id) == Category.BLESSING && !id.equals("crystal_blessing")) {
                applyEffect(player, MobEffects.LUCK, amplifier);
            }
            if (containsAny(id, "hitpoints")) {
                applyEffect(player, MobEffects.HEALTH_BOOST, amplifier);
            }
            // A DEFENSIVE focus alone is enough for Regeneration here and for Resistance below,
            // whatever keywords the id has.
            if (containsAny(id, "regen", "suffering", "blood_fury") || focus == Focus.DEFENSIVE) {
                applyEffect(player, MobEffects.REGENERATION, 0);
            }
            if (focus == Focus.DEFENSIVE || containsAny(id, "holy", "divine", "protection")) {
                applyEffect(player, MobEffects.DAMAGE_RESISTANCE, 0);
            }
            if (containsAny(id, "all_mighty", "max_cape")) {
                applyEffect(player, MobEffects.MOVEMENT_SPEED, 0);
            }
        }
    }

    /** Utility and luck accessories add bonus experience, capped at 35%. */
    public static int modifyExperience(Player player, int amount) {
        // Zero or negative amounts pass through, so the minimum of 1 below never turns a loss or
        // nothing into a gain.
        if (amount <= 0) {
            return amount;
        }
        float bonus = 0.0F;
        for (ItemStack accessory : equippedAccessories(player)) {
            String id = itemId(accessory);
            if (SkillCapeCatalog.isSkillCapeItem(id)) {
                continue;
            }
            // Any UTILITY focus counts, as do luck and capstone keywords; each match adds its own
            // power-scaled bonus.
            if (focusForId(id) == Focus.UTILITY || containsAny(id, "luck", "rada", "all_mighty", "max_cape")) {
                bonus += experienceBonus(powerFor(accessory));
            }
        }
        if (bonus <= 0.0F) {
            return amount;
        }
        // Floor then a minimum of 1: with power 1 the bonus is 0.0175, so 10 XP gives 11 (floor 0
        // raised to 1) and 100 XP gives 101 (floor of 1.75).
        int bonusAmount = (int) Math.floor(amount * Math.min(0.35F, bonus));
        return amount + Math.max(1, bonusAmount);
    }

    /** Adds the level-99 cape's 5% bonus to its own skill's training XP. */
    public static long modifySkillExperience(Player player, String skillId, long amount) {
        // A null player or non-positive amount is returned unchanged.
        if (player == null || amount <= 0L) {
            return amount;
        }
        for (ItemStack accessory : equippedAccessories(player)) {
            Optional<SkillCapeCatalog.SkillCape> cape = SkillCapeCatalog.forItem(itemId(accessory));
            // The skill id match ignores case, and the method returns at the first matching cape,
            // so only one 5% bonus applies; integer division gives 1000 → 1050 but 19 → 19.
            if (cape.isPresent() && cape.get().skillId().equalsIgnoreCase(skillId)) {
                return amount + (amount / 20L);
            }
        }
        return amount;
    }

    /** Whether the entity has an accessory with the given id equipped. */
    public static boolean hasEquipped(LivingEntity entity, String wantedItemId) {
        // Null or blank input means nothing can match, so no inventory lookup is made.
        if (entity == null || wantedItemId == null || wantedItemId.isBlank()) {
            return false;
        }
        // itemId returns lowercase paths, so the wanted id is lowercased to compare like with
        // like.
        String wanted = wantedItemId.toLowerCase(Locale.ROOT);
        for (ItemStack accessory : equippedAccessories(entity)) {
            if (itemId(accessory).equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rolls Dodgy Necklace's anti-stun chance and spends one charge on a
     * successful save. Returns the remaining charge count, or -1 on a miss.
     */
    public static int tryPreventPickpocketStun(Player player) {
        if (player == null) return -1;
        for (ItemStack accessory : equippedAccessories(player)) {
            // Each worn dodgy necklace gets its own roll in turn until one succeeds.
            if (!itemId(accessory).equals("dodgy_necklace")) continue;
            if (player.getRandom().nextDouble() >= DODGY_NECKLACE_PREVENT_CHANCE) {
                continue;
            }
            // Damage value counts used charges: damage 3 becomes 4 and leaves 6 charges; damage 9
            // becomes 10, leaves 0 and the stack shrinks instead.
            int nextDamage = accessory.getDamageValue() + 1;
            int remainingCharges = Math.max(0, DODGY_NECKLACE_CHARGES - nextDamage);
            if (nextDamage >= DODGY_NECKLACE_CHARGES) {
                accessory.shrink(1);
            } else {
                accessory.setDamageValue(nextDamage);
            }
            // A result of 0 still means the stun was prevented; only -1 means it was not.
            return remainingCharges;
        }
        // Reached when no necklace is worn or every roll missed.
        return -1;
    }

    /** Whether the item currently carries AnotherScape's Soul Bound keeper enchantment. */
    public static boolean hasSoulBound(ItemStack stack, RegistryAccess registryAccess) {
        // Empty stacks cannot carry enchantments, so the registry is not touched for them.
        if (stack.isEmpty()) {
            return false;
        }
        // If the enchantment is missing from the registry the result is false; otherwise any level
        // above 0 counts.
        return registryAccess.registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(SOUL_BOUND)
                .map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, stack) > 0)
                .orElse(false);
    }

    /**
     * Checks only whether the item may take Soul Bound through the tag, not whether it has it.
     */
    public static boolean supportsSoulBound(ItemStack stack) {
        return !stack.isEmpty() && stack.is(SOULBOUND_TARGETS);
    }

    /** Removes and returns copies of death drops marked with Soul Bound. */
    public static List<ItemStack> collectSoulBoundDrops(Collection<ItemEntity> drops, RegistryAccess registryAccess) {
        // Copies are kept so the returned stacks outlive the item entities discarded below.
        List<ItemStack> kept = new ArrayList<>();
        Iterator<ItemEntity> iterator = drops.iterator();
        while (iterator.hasNext()) {
            ItemEntity itemEntity = iterator.next();
            ItemStack stack = itemEntity.getItem();
            if (hasSoulBound(stack, registryAccess)) {
                kept.add(stack.copy());
                // Removing through the iterator takes the entity out of the caller's drop
                // collection while iterating, with no concurrent-modification error.
                iterator.remove();
                // The entity is also discarded so it is not left in the world alongside the kept
                // copy.
                itemEntity.discard();
            }
        }
        return kept;
    }

    /**
     * Meant to receive the list from collectSoulBoundDrops; null or empty means nothing was kept.
     */
    public static void restoreSoulBound(Player player, List<ItemStack> kept) {
        if (kept == null || kept.isEmpty()) {
            return;
        }
        for (ItemStack stack : kept) {
            // addItem shrinks the stack it is given as it inserts, so a fresh copy keeps the
            // caller's list unchanged.
            ItemStack returned = stack.copy();
            // Whatever addItem could not place is dropped at the player instead of being lost.
            if (!player.addItem(returned) && !returned.isEmpty()) {
                player.drop(returned, false);
            }
        }
    }

    /**
     * Checks run in a fixed order: skill capes get a flat 2%, listed special ids and salve amulets
     * get nothing here, the two fixed-value necklaces follow, and only then the power formula
     * applies.
     */
    private static float damageBonus(ItemStack stack, RunicEnchantingLogic.CombatStyle style) {
        String id = itemId(stack);
        if (SkillCapeCatalog.isSkillCapeItem(id)) {
            return 0.02F;
        }
        if (id.equals("dodgy_necklace")
                || id.equals("crystal_blessing") || id.equals("void_knight_gloves")) {
            return 0.0F;
        }
        if (isSalveAmulet(id)) {
            return 0.0F;
        }
        if (id.equals("necklace_of_fangs")) {
            return style == RunicEnchantingLogic.CombatStyle.RANGED ? NECKLACE_OF_FANGS_RANGED_DAMAGE_BONUS : 0.0F;
        }
        if (id.equals("elemental_amulet")) {
            return style == RunicEnchantingLogic.CombatStyle.MAGIC ? ELEMENTAL_AMULET_MAGIC_ACCURACY_BONUS : 0.0F;
        }
        Focus focus = focusForId(id);
        Category category = categoryForId(id);
        // Example: power 3 gives a base of 0.0125 + 0.018 = 0.0305.
        float base = damageBase(powerFor(stack));
        // These keywords get 75% of base for every style, before any focus check.
        if (containsAny(id, "all_mighty", "attacking")) {
            return base * 0.75F;
        }
        boolean matches = (style == RunicEnchantingLogic.CombatStyle.MELEE && focus == Focus.MELEE)
                || (style == RunicEnchantingLogic.CombatStyle.RANGED && focus == Focus.RANGED)
                || (style == RunicEnchantingLogic.CombatStyle.MAGIC && focus == Focus.MAGIC);
        if (matches) {
            // A matching style gives the full base, or 65% of it for blessings.
            return category == Category.BLESSING ? base * 0.65F : base;
        }
        // BALANCED gives 45% of base whatever the style.
        if (focus == Focus.BALANCED) {
            return base * 0.45F;
        }
        // UTILITY, DEFENSIVE and mismatched focuses add no damage.
        return 0.0F;
    }

    /**
     * Salve Amulet only helps against undead. Imbued (`i`) variants extend the
     * bonus to ranged and magic; enchanted (`e`) variants raise it.
     */
    private static float salveDamageBonus(ItemStack stack, LivingEntity target, RunicEnchantingLogic.CombatStyle style) {
        String id = itemId(stack);
        // The salve bonus needs both a salve id and an undead target.
        if (!isSalveAmulet(id) || !isUndeadTarget(target)) {
            return 0.0F;
        }

        // The "ei" variant counts as both enchanted and imbued.
        boolean enchanted = id.equals("salve_amulet_e") || id.equals("salve_amulet_ei");
        boolean imbued = id.equals("salve_amulet_i") || id.equals("salve_amulet_ei");
        if (style == RunicEnchantingLogic.CombatStyle.MELEE) {
            // Melee works for every salve variant: about 16.7% (1/6), or 20% when enchanted.
            return enchanted ? 0.20F : (1.0F / 6.0F);
        }
        // The plain and "e" variants stop here, so they give nothing to ranged or magic.
        if (!imbued) {
            return 0.0F;
        }
        if (style == RunicEnchantingLogic.CombatStyle.MAGIC) {
            return enchanted ? 0.20F : 0.15F;
        }
        if (style == RunicEnchantingLogic.CombatStyle.RANGED) {
            return enchanted ? 0.20F : (1.0F / 6.0F);
        }
        // Any other combat style gets no bonus.
        return 0.0F;
    }

    /**
     * Only these four exact ids count as salve amulets.
     */
    private static boolean isSalveAmulet(String id) {
        return id.equals("salve_amulet")
                || id.equals("salve_amulet_e")
                || id.equals("salve_amulet_i")
                || id.equals("salve_amulet_ei");
    }

    /**
     * Only the four basic elements get the Elemental Amulet base-damage bonus.
     */
    private static boolean isBasicElement(SpellElement element) {
        return element == SpellElement.AIR
                || element == SpellElement.WATER
                || element == SpellElement.EARTH
                || element == SpellElement.FIRE;
    }

    /**
     * Target-side undead detection: the vanilla undead tag, plus id keywords
     * for AnotherScape-owned mobs.
     */
    private static boolean isUndeadTarget(LivingEntity target) {
        if (target == null) {
            return false;
        }
        // The vanilla undead tag is checked first and applies to mobs from any namespace.
        if (target.getType().is(EntityTypeTags.UNDEAD)) {
            return true;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        // Outside the tag, only this mod's own mobs are checked by keyword; other namespaces are
        // not undead.
        if (key == null || !"anotherscape".equals(key.getNamespace())) {
            return false;
        }
        String id = key.getPath().toLowerCase(Locale.ROOT);
        return containsAny(id,
                "zombie", "skeleton", "skeletal", "ghost", "banshee", "spectre", "ankou", "shade",
                "mummy", "ghoul", "vampyre", "vampire", "revenant",
                "vorkath", "vetion", "calvarion", "zogre", "skoger",
                "ahrim", "dharok", "guthan", "karil", "torag", "verac");
    }

    private static float defenseBonus(ItemStack stack, DamageSource source) {
        String id = itemId(stack);
        // Skill capes give a flat 1% and skip the power formula.
        if (SkillCapeCatalog.isSkillCapeItem(id)) return 0.01F;
        if (id.equals("crystal_blessing")) {
            return 0.0F;
        }
        Focus focus = focusForId(id);
        float base = defenseBase(powerFor(stack));
        // Full base, e.g. power 5 gives 0.01 + 0.02 = 0.03; the keywords here match the ones
        // statText uses for its "damage taken" line.
        if (focus == Focus.DEFENSIVE || containsAny(id, "suffering", "regen", "hitpoints", "holy", "divine", "protection")) {
            return base;
        }
        // Capstone ids get 75% of base unless an earlier check already matched.
        if (containsAny(id, "all_mighty", "max_cape")) {
            return base * 0.75F;
        }
        // Blessings other than crystal_blessing get 35% of base; everything else adds no
        // reduction.
        return categoryForId(id) == Category.BLESSING ? base * 0.35F : 0.0F;
    }

    /**
     * Refreshes only when the effect is missing, has under 40 ticks left or is weaker, so a
     * stronger effect from elsewhere is not replaced while it still has time left.
     */
    private static void applyEffect(Player player, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance current = player.getEffect(effect);
        if (current == null || current.getDuration() < 40 || current.getAmplifier() < amplifier) {
            // Added as ambient with particles hidden and the icon shown.
            player.addEffect(new MobEffectInstance(effect, EFFECT_DURATION, amplifier, true, false, true));
        }
    }

    private static List<ItemStack> equippedAccessories(LivingEntity entity) {
        List<ItemStack> stacks = new ArrayList<>();
        try {
            // Looked up by name so the code runs without Curios; if the class is absent, the
            // exception falls to the catch and an empty list is returned.
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object optionalValue = getCuriosInventory.invoke(null, entity);
            // getCuriosInventory returns an Optional; anything else or an empty one means no
            // accessories.
            if (!(optionalValue instanceof Optional<?> optional) || optional.isEmpty()) {
                return stacks;
            }

            Object handler = optional.get();
            // findCurios is looked up on the handler's runtime class and given isAccessory as its
            // filter.
            Method findCurios = handler.getClass().getMethod("findCurios", Predicate.class);
            Predicate<ItemStack> predicate = AccessoryEffects::isAccessory;
            Object results = findCurios.invoke(handler, predicate);
            if (!(results instanceof Iterable<?> iterable)) {
                return stacks;
            }

            for (Object result : iterable) {
                // Each result exposes its stack through a no-argument stack() method; isAccessory
                // is checked again before the stack is kept.
                Method stackMethod = result.getClass().getMethod("stack");
                Object stack = stackMethod.invoke(result);
                if (stack instanceof ItemStack itemStack && isAccessory(itemStack)) {
                    stacks.add(itemStack);
                }
            }
            return stacks;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            return List.of();
        }
    }

    private static String itemId(ItemStack stack) {
        // Only the lowercased path is returned, so ids from different namespaces with the same
        // path compare equal.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);
    }

    private static int powerFor(ItemStack stack) {
        // A stack with no tier counts as power 1; the tiers map to 1 through 6.
        WeaponRarityTier tier = WeaponRarityTier.forStack(stack);
        if (tier == null) {
            return 1;
        }
        return switch (tier) {
            case COMMON -> 1;
            case UNCOMMON -> 2;
            case RARE -> 3;
            case EPIC -> 4;
            case LEGENDARY -> 5;
            case EXOTIC -> 6;
        };
    }

    /**
     * The first match wins, so the order matters: "bracelet_of_ringing" is GLOVES because
     * "bracelet" is tested before the "ring" token.
     */
    private static Category categoryForId(String rawId) {
        String id = rawId.toLowerCase(Locale.ROOT);
        if (containsAny(id, "gloves", "gauntlets", "vambraces", "bracers", "bracelet")) return Category.GLOVES;
        if (containsAny(id, "necklace", "amulet")) return Category.NECKLACE;
        // hasToken requires a whole "_cape_" word, so "fire_cape" matches, while quiver-style
        // items are listed separately.
        if (hasToken(id, "cape") || containsAny(id, "quiver", "assembler", "accumulator")) return Category.CAPE;
        if (id.contains("blessing")) return Category.BLESSING;
        // The ring check also uses whole tokens: "ring_of_wealth" matches but "earring" does not;
        // lightbearer is listed as a ring by its exact id.
        if (hasToken(id, "ring") || id.equals("lightbearer")) return Category.RING;
        if (id.contains("charm") || id.contains("trinket")) return Category.TRINKET;
        return Category.NONE;
    }

    /**
     * The first match wins: an id holding both "luck" and "strength" is UTILITY, and
     * "infernal_cape" falls through to MELEE; an id with no keyword is BALANCED.
     */
    private static Focus focusForId(String rawId) {
        String id = rawId.toLowerCase(Locale.ROOT);
        // Imbued capes are MAGIC before any other keyword is tested.
        if (id.startsWith("imbued_") && id.contains("_cape")) return Focus.MAGIC;
        if (containsAny(id, "mining", "woodcutting", "farming", "digging", "swimming", "flying",
                "lava", "poison", "luck", "rada", "lightbearer")) return Focus.UTILITY;
        if (containsAny(id, "suffering", "regen", "hitpoints", "protection", "peaceful", "holy", "divine", "defence", "defense")) {
            return Focus.DEFENSIVE;
        }
        if (id.equals("necklace_of_fangs")
                || containsAny(id, "anguish", "archer", "armadyl", "assembler", "accumulator",
                "dizanas", "quiver", "rupture", "venator", "zaryte", "honourable", "range", "ranged")) return Focus.RANGED;
        if (id.equals("elemental_amulet")
                || containsAny(id, "occult", "magic", "magus", "seers", "tormented", "ancestral",
                "sanguine", "ancient", "mystic")) return Focus.MAGIC;
        if (containsAny(id, "attacking", "berserker", "bellator", "blood_fury", "burn", "combat",
                "ferocious", "fury", "infernal", "lifesteal", "strength", "torture", "ultor",
                "warrior", "zamorak", "bandos", "rancour")) return Focus.MELEE;
        return Focus.BALANCED;
    }

    private static String effectText(String id) {
        // Special ids come first, then keyword themes; any id that is left gets a phrase from its
        // Focus.
        if (id.equals("dodgy_necklace")) {
            return "has a 25% chance to prevent stun and damage after a failed pickpocket, consuming one charge";
        }
        if (id.equals("bonecrusher_necklace")) {
            return "automatically offers dropped bones for half Prayer XP";
        }
        if (isSalveAmulet(id)) {
            return "increases damage only against undead enemies";
        }
        if (id.equals("necklace_of_fangs")) {
            return "improves ranged accuracy and ranged strength";
        }
        if (id.equals("elemental_amulet")) {
            return "adds 2 base damage to Air, Water, Earth, and Fire spells before weakness scaling";
        }
        if (id.equals("crystal_blessing")) {
            return "extends worn crystal armour damage bonuses to melee and powered magic";
        }
        if (containsAny(id, "all_mighty")) return "small damage, protection, luck, haste, and movement bonuses";
        if (containsAny(id, "lifesteal", "blood_fury")) return "heals from successful melee hits";
        if (containsAny(id, "burn", "fire_cape", "infernal")) return "adds melee pressure and can ignite enemies";
        if (id.contains("mining")) return "Haste and bonus experience while gathering";
        if (id.contains("woodcutting")) return "Haste and bonus experience while chopping";
        if (id.contains("digging")) return "Haste and bonus experience while digging";
        if (id.contains("farming")) return "luck and bonus experience while skilling";
        if (id.contains("swimming")) return "water breathing and faster swimming";
        if (id.contains("flying")) return "slow falling and movement speed";
        if (id.contains("lava")) return "fire resistance around lava and flame hazards";
        if (id.contains("poison")) return "poison cleansing and light resistance";
        if (id.contains("hitpoints")) return "increased maximum health";
        if (id.equals("lightbearer")) return "doubles special-attack energy regeneration and improves luck";
        if (containsAny(id, "luck", "rada")) return "improved luck and general experience gains";
        return switch (focusForId(id)) {
            case MELEE -> "increased melee damage";
            case RANGED -> "increased ranged damage";
            case MAGIC -> "increased magic damage";
            case DEFENSIVE -> "reduced incoming damage and improved recovery";
            case UTILITY -> "exploration and skilling support";
            case BALANCED -> "a smaller all-style combat bonus";
        };
    }

    private static String statText(String id, int power) {
        // Special ids return fixed strings; the others are built below from the same formulas as
        // the live bonuses.
        if (id.equals("dodgy_necklace")) return "25% pickpocket protection; 10 charges";
        if (isSalveAmulet(id)) {
            if (id.equals("salve_amulet_ei")) return "+20.0% melee, ranged, and magic damage vs undead";
            if (id.equals("salve_amulet_i")) return "+16.7% melee/ranged and +15.0% magic damage vs undead";
            return id.equals("salve_amulet_e") ? "+20.0% melee damage vs undead" : "+16.7% melee damage vs undead";
        }
        if (id.equals("necklace_of_fangs")) {
            return "+12 ranged accuracy; +1 ranged strength";
        }
        if (id.equals("elemental_amulet")) {
            return "+10 magic accuracy; +2 elemental base max hit";
        }
        if (id.equals("crystal_blessing")) {
            return "up to +15% melee or +21% magic damage with the full crystal set";
        }
        List<String> stats = new ArrayList<>();
        Focus focus = focusForId(id);
        Category category = categoryForId(id);
        float damageBase = damageBase(power);
        float defenseBase = defenseBase(power);

        // At most one damage line: capestones, then pure-style focuses (65% for blessings), then
        // BALANCED; UTILITY and DEFENSIVE add none.
        if (containsAny(id, "all_mighty", "attacking")) {
            stats.add("+" + percent(damageBase * 0.75F) + " all damage");
        } else if (focus == Focus.MELEE || focus == Focus.RANGED || focus == Focus.MAGIC) {
            float styleBonus = category == Category.BLESSING ? damageBase * 0.65F : damageBase;
            stats.add("+" + percent(styleBonus) + " " + focus.label + " damage");
        } else if (focus == Focus.BALANCED) {
            stats.add("+" + percent(damageBase * 0.45F) + " all damage");
        }

        // At most one defence line, with the same tiers as defenseBonus, e.g. power 5 shows "-3.0%
        // damage taken".
        if (focus == Focus.DEFENSIVE || containsAny(id, "suffering", "regen", "hitpoints", "holy", "divine", "protection")) {
            stats.add("-" + percent(defenseBase) + " damage taken");
        } else if (containsAny(id, "all_mighty", "max_cape")) {
            stats.add("-" + percent(defenseBase * 0.75F) + " damage taken");
        } else if (category == Category.BLESSING) {
            stats.add("-" + percent(defenseBase * 0.35F) + " damage taken");
        }

        // Same test as modifyExperience, e.g. power 2 gives 0.025 and shows "+2.5% XP".
        if (focus == Focus.UTILITY || containsAny(id, "luck", "rada", "all_mighty", "max_cape")) {
            stats.add("+" + percent(experienceBonus(power)) + " XP");
        }
        if (containsAny(id, "lifesteal", "blood_fury")) {
            // Power 2 shows "heals 5.0% of hit damage, max 3".
            stats.add("heals " + percent(lifestealRatio(power)) + " of hit damage, max 3");
        }
        if (containsAny(id, "burn", "fire_cape", "infernal")) {
            // Ticks are divided by 20 to show seconds: power 2 gives 60 ticks, shown as "3.0s".
            stats.add("ignites for " + String.format(Locale.ROOT, "%.1fs", fireTicksFor(power) / 20.0F));
        }
        if (containsAny(id, "mining", "woodcutting", "digging", "all_mighty")) stats.add(power >= 4 ? "Haste II" : "Haste I");
        if (id.equals("lightbearer")) stats.add("2x special-attack recharge");
        if (id.contains("swimming")) stats.add("Water Breathing + Dolphin's Grace " + (power >= 4 ? "II" : "I"));
        if (id.contains("flying")) stats.add("Slow Falling + Speed " + (power >= 4 ? "II" : "I"));
        if (containsAny(id, "lava", "infernal")) stats.add("Fire Resistance");
        if (id.contains("poison")) stats.add("poison cleanse");
        if (id.contains("hitpoints")) stats.add("Health Boost " + (power >= 4 ? "II" : "I"));
        // Lines are joined with "; ", and an id with none gets a fixed fallback phrase.
        return stats.isEmpty() ? "no passive stat bonus" : String.join("; ", stats);
    }

    /**
     * Linear in power: 0.0185 at power 1 and 0.0485 at power 6.
     */
    private static float damageBase(int power) {
        return 0.0125F + 0.0060F * power;
    }

    /**
     * 0.014 at power 1 and 0.034 at power 6.
     */
    private static float defenseBase(int power) {
        return 0.0100F + 0.0040F * power;
    }

    /**
     * 0.0175 at power 1 and 0.055 at power 6, before the 35% cap in modifyExperience.
     */
    private static float experienceBonus(int power) {
        return 0.0100F + 0.0075F * power;
    }

    /**
     * 0.0375 at power 1 and 0.1 at power 6; the heal caps in applyPostHitEffects still apply.
     */
    private static float lifestealRatio(int power) {
        return 0.0250F + 0.0125F * power;
    }

    /**
     * 45 ticks at power 1 and 120 at power 6.
     */
    private static int fireTicksFor(int power) {
        return 30 + power * 15;
    }

    private static String percent(float value) {
        // Turns a fraction into a percent with one decimal, e.g. 0.03 becomes "3.0%".
        return String.format(Locale.ROOT, "%.1f%%", value * 100.0F);
    }

    /**
     * This is a plain substring test, so "ring" would match "earring"; hasToken is used where
     * whole words matter.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    /** Matches whole item-id words such as "torva" in "torva_helmet". */
    private static boolean hasToken(String value, String token) {
        if (token == null || token.isBlank()) return false;
        if (value.equals(token)) return true;
        // Wrapping both strings in underscores matches only whole segments, e.g. "_fire_cape_"
        // contains "_cape_" at the start, middle or end of the id.
        return ("_" + value + "_").contains("_" + token + "_");
    }

    /**
     * Slot category from categoryForId; NONE, with an empty label, marks ids that isAccessory
     * rejects.
     */
    private enum Category {
        NONE(""), GLOVES("Gloves"), NECKLACE("Necklace"), CAPE("Cape"),
        BLESSING("Blessing"), RING("Ring"), TRINKET("Trinket");

        private final String label;

        Category(String label) {
            this.label = label;
        }
    }

    /**
     * Build focus from focusForId; its label fills the purpose and damage text in the tooltips.
     */
    private enum Focus {
        MELEE("melee"), RANGED("ranged"), MAGIC("magic"), DEFENSIVE("defensive"),
        UTILITY("utility"), BALANCED("balanced");

        private final String label;

        Focus(String label) {
            this.label = label;
        }
    }
}
