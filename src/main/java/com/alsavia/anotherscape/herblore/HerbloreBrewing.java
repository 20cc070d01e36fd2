/*
 * Gates vanilla brewing-stand brewing on the Herblore skill and rewards it. mayBrew checks each
 * filled bottle against the ingredient and records on the stand which slots will brew. It refuses
 * the brew when any result needs more Herblore than the brewer has, warning once; otherwise it
 * pins the brewer and level for the session. onBrewCompleted later grants experience for the
 * recorded slots, tags each output with a random token and ends the session. onPotionTaken
 * consumes that token and may empower the potion for players above level 40.
 */
package com.alsavia.anotherscape.herblore;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

public final class HerbloreBrewing {
    /**
     * Custom-data key under which each freshly brewed bottle carries its own random token until a
     * player takes it.
     */
    private static final String FRESH_BREW_TOKEN = "AnotherScapeHerbloreBrew";
    /**
     * Squared distance, so a brewer counts only within 8 blocks of the stand's centre (8 × 8 =
     * 64).
     */
    private static final double BREWER_ATTRIBUTION_DISTANCE_SQUARED = 64.0D;

    private HerbloreBrewing() {
    }

    /**
     * Slot 3 is the ingredient and slots 0 to 2 are the bottles. Returns true only if at least one
     * bottle mixes and no mixed result needs more Herblore than the brewer's level. Every call
     * overwrites the stand's brewed-slot flags, which onBrewCompleted reads.
     */
    public static boolean mayBrew(
            PotionBrewing potionBrewing,
            NonNullList<ItemStack> items,
            Level level,
            BrewingStandBlockEntity brewingStand
    ) {
        HerbloreBrewingStandAccess access = access(brewingStand);
        ItemStack ingredient = items.get(3);
        boolean[] brewedSlots = new boolean[3];

        // With no usable ingredient, the slot flags and the stored warning are cleared so a later
        // blocked attempt can warn again.
        if (ingredient.isEmpty() || !potionBrewing.isIngredient(ingredient)) {
            clearAttempt(access, brewedSlots);
            return false;
        }

        // During a running brew, the brewer and level fixed at its start are reused. A level
        // change, or the brewer walking away mid-brew, therefore does not stop it.
        boolean activeSession = access != null
                && access.anotherscape$getActiveBrewer() != null
                && access.anotherscape$getBrewTime() > 0;
        ServerPlayer brewer = activeSession
                ? findActiveBrewer(level, access)
                : findNearbyBrewer(level, brewingStand, access);
        // Outside a session, no attributed brewer means level 1, so only results whose rule needs
        // level 1 can brew; every vanilla entry does.
        int herbloreLevel = activeSession
                ? access.anotherscape$getActiveHerbloreLevel()
                : brewer == null ? 1 : SkillProgress.level(brewer, "herblore");
        LockedResult locked = null;
        boolean hasMix = false;

        // Mark every brewable slot and remember the highest-level result the brewer cannot make yet.
        for (int slot = 0; slot < brewedSlots.length; slot++) {
            ItemStack input = items.get(slot);
            if (input.isEmpty() || !potionBrewing.hasMix(input, ingredient)) {
                continue;
            }

            hasMix = true;
            brewedSlots[slot] = true;
            ItemStack output = potionBrewing.mix(ingredient, input);
            Optional<PotionRule> result = potionRule(output);
            // For example, a ranarr_unfinished result (level 38) is locked for a level 30 brewer.
            if (!result.isEmpty() && result.get().rule().requiredLevel() > herbloreLevel) {
                if (locked == null
                        || result.get().rule().requiredLevel() > locked.rule().requiredLevel()) {
                    locked = new LockedResult(result.get().potionId(), result.get().rule(), output);
                }
            }
        }

        if (access != null) {
            access.anotherscape$setBrewedSlots(brewedSlots);
        }

        if (!hasMix) {
            resetWarning(access);
            return false;
        }
        if (locked == null) {
            resetWarning(access);
            // Start a session for the brewer if none is running yet.
            if (access != null && access.anotherscape$getActiveBrewer() == null && brewer != null) {
                access.anotherscape$setActiveBrewer(brewer.getUUID());
                access.anotherscape$setActiveHerbloreLevel(herbloreLevel);
            }
            return true;
        }

        // One locked result blocks the whole brew, including slots that would be allowed on their
        // own.
        warnOnce(access, brewer, herbloreLevel, locked);
        return false;
    }

    /**
     * Only slots flagged by the last mayBrew call are rewarded. For example, three plain
     * strength_potion bottles give 3 × 50 = 150. The session is then reset so the next brew picks
     * a brewer afresh.
     */
    public static void onBrewCompleted(
            Level level,
            BrewingStandBlockEntity brewingStand,
            NonNullList<ItemStack> items
    ) {
        HerbloreBrewingStandAccess access = access(brewingStand);
        if (access == null) {
            return;
        }

        boolean[] brewedSlots = access.anotherscape$getBrewedSlots();
        // This is looked up before the session is cleared below. If that player is offline, the
        // experience is not granted.
        ServerPlayer brewer = findActiveBrewer(level, access);
        long totalExperience = 0L;

        for (int slot = 0; slot < Math.min(3, brewedSlots.length); slot++) {
            if (!brewedSlots[slot]) {
                continue;
            }

            ItemStack output = items.get(slot);
            // Tag the brewed output so the player who takes it can be identified later.
            Optional<PotionRule> result = potionRule(output);
            if (!result.isEmpty()) {
                totalExperience += result.get().rule().experience();
                markFreshBrew(output);
            }
        }

        access.anotherscape$setBrewedSlots(new boolean[3]);
        access.anotherscape$setActiveBrewer(null);
        access.anotherscape$setActiveHerbloreLevel(1);
        if (brewer != null && totalExperience > 0L) {
            SkillProgress.addExperience(brewer, "herblore", totalExperience);
        }
    }

    /**
     * Only stacks still carrying a fresh-brew token count. The token is removed from both the
     * event stack and the matching inventory stack, so the same bottle cannot roll again.
     */
    public static void onPotionTaken(ServerPlayer player, ItemStack eventStack) {
        String token = freshBrewToken(eventStack);
        if (token == null) {
            return;
        }

        // The inventory stack with the same token is the one upgraded; the event stack is used
        // when none is found.
        ItemStack target = findInventoryStack(player, token);
        if (target == null) {
            target = eventStack;
        }
        clearFreshBrew(eventStack);
        if (target != eventStack) {
            clearFreshBrew(target);
        }

        int level = SkillProgress.level(player, "herblore");
        if (level <= 40) {
            return;
        }

        // The chance grows linearly from 0.5% at level 41 to 15% at level 99. For example, level
        // 70 gives 0.005 + 29/58 × 0.145 = 0.0775.
        double chance = 0.005D + (level - 41D) / 58D * 0.145D;
        if (player.getRandom().nextDouble() >= chance) {
            return;
        }
        // empower fails for stacks without effects, such as water bottles, and then nothing is
        // announced.
        if (!empower(target)) {
            return;
        }

        player.getInventory().setChanged();
        player.sendSystemMessage(
                Component.literal("Herblore upgraded this potion by one tier!")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
        );
        AnotherScapeAdvancements.recordSkillingProc(player, "herblore");
    }

    public static long brewingExperience(ItemStack stack) {
        Optional<PotionRule> result = potionRule(stack);
        return result.map(rule -> rule.rule().experience()).orElse(0L);
    }

    public static int requiredLevel(ItemStack stack) {
        Optional<PotionRule> result = potionRule(stack);
        return result.map(rule -> rule.rule().requiredLevel()).orElse(HerblorePotionProgression.MINIMUM_LEVEL);
    }

    /**
     * This is limited to the three potion items and to ids with an explicit rule, so default rules
     * never appear. The experience returned includes the container bonus.
     */
    public static Optional<HerblorePotionProgression.BrewRule> tooltipRule(ItemStack stack) {
        if (!stack.is(Items.POTION) && !stack.is(Items.SPLASH_POTION) && !stack.is(Items.LINGERING_POTION)) {
            return Optional.empty();
        }
        return potionRule(stack)
                .filter(result -> HerblorePotionProgression.hasExplicitRule(result.potionId()))
                .map(PotionRule::rule);
    }

    /**
     * Ids without an entry fall back to the default rule. Stacks holding only custom effects, such
     * as those produced by empower, have no base potion and yield empty.
     */
    private static Optional<PotionRule> potionRule(ItemStack stack) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null || contents.potion().isEmpty()) {
            return Optional.empty();
        }

        String potionId = potionId(contents.potion().orElseThrow());
        if (potionId == null) {
            return Optional.empty();
        }
        HerblorePotionProgression.BrewRule base = HerblorePotionProgression.rule(potionId);
        // For example, a lingering strength_potion gives 50 + 4 = 54 experience; the required
        // level is unchanged.
        long containerBonus = stack.is(Items.LINGERING_POTION)
                ? 4L
                : stack.is(Items.SPLASH_POTION)
                ? 2L
                : 0L;
        return Optional.of(new PotionRule(
                potionId,
                new HerblorePotionProgression.BrewRule(
                        base.requiredLevel(),
                        base.experience() + containerBonus
                )
        ));
    }

    @Nullable
    private static String potionId(Holder<Potion> potion) {
        // The holder's own key is preferred, then the potion registry. Null means neither gives an
        // id.
        Optional<ResourceLocation> key = potion.unwrapKey().map(ResourceKey::location);
        ResourceLocation id = key.orElseGet(() -> BuiltInRegistries.POTION.getKey(potion.value()));
        return id == null ? null : id.toString();
    }

    /**
     * The requirement is shown on the action bar only when the locked potion differs from the last
     * one warned about, so repeated mayBrew calls do not resend it.
     */
    private static void warnOnce(
            @Nullable HerbloreBrewingStandAccess access,
            @Nullable ServerPlayer brewer,
            int currentLevel,
            LockedResult locked
    ) {
        if (access == null
                || brewer == null
                || locked.potionId().equals(access.anotherscape$getBlockedPotionWarning())) {
            return;
        }

        access.anotherscape$setBlockedPotionWarning(locked.potionId());
        brewer.displayClientMessage(
                Component.literal("You need Herblore level " + locked.rule().requiredLevel()
                                + " to brew " + locked.output().getHoverName().getString()
                                + " (current level " + currentLevel + ").")
                        .withStyle(ChatFormatting.RED),
                true
        );
    }

    private static void clearAttempt(
            @Nullable HerbloreBrewingStandAccess access,
            boolean[] brewedSlots
    ) {
        if (access != null) {
            access.anotherscape$setBrewedSlots(brewedSlots);
            access.anotherscape$setBlockedPotionWarning(null);
        }
    }

    private static void resetWarning(@Nullable HerbloreBrewingStandAccess access) {
        if (access != null) {
            access.anotherscape$setBlockedPotionWarning(null);
        }
    }

    @Nullable
    private static HerbloreBrewingStandAccess access(BrewingStandBlockEntity brewingStand) {
        // Null when the stand does not implement the access interface; callers then skip all
        // per-stand state.
        return brewingStand instanceof HerbloreBrewingStandAccess access ? access : null;
    }

    /**
     * The stand's recorded brewer counts only if online, in the same level, within range, and with
     * a menu open whose first slot belongs to this exact stand.
     */
    @Nullable
    private static ServerPlayer findNearbyBrewer(
            Level level,
            BrewingStandBlockEntity brewingStand,
            @Nullable HerbloreBrewingStandAccess access
    ) {
        UUID brewerId = access == null ? null : access.anotherscape$getBrewer();
        if (brewerId == null || level.getServer() == null) {
            return null;
        }

        ServerPlayer brewer = level.getServer().getPlayerList().getPlayer(brewerId);
        if (brewer == null || brewer.level() != level
                || !(brewer.containerMenu instanceof BrewingStandMenu menu)
                || menu.getSlot(0).container != brewingStand) {
            return null;
        }

        double x = brewingStand.getBlockPos().getX() + 0.5D;
        double y = brewingStand.getBlockPos().getY() + 0.5D;
        double z = brewingStand.getBlockPos().getZ() + 0.5D;
        return brewer.distanceToSqr(x, y, z) <= BREWER_ATTRIBUTION_DISTANCE_SQUARED ? brewer : null;
    }

    @Nullable
    private static ServerPlayer findActiveBrewer(
            Level level,
            @Nullable HerbloreBrewingStandAccess access
    ) {
        // Unlike findNearbyBrewer, there is no menu or distance check, so the session brewer keeps
        // credit while online.
        UUID brewerId = access == null ? null : access.anotherscape$getActiveBrewer();
        return brewerId == null || level.getServer() == null
                ? null
                : level.getServer().getPlayerList().getPlayer(brewerId);
    }

    private static void markFreshBrew(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A new random UUID per bottle keeps each brewed stack's token distinct.
        tag.putString(FRESH_BREW_TOKEN, UUID.randomUUID().toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Nullable
    private static String freshBrewToken(ItemStack stack) {
        // An absent key reads as an empty string and is treated as no token.
        String token = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getString(FRESH_BREW_TOKEN);
        return token.isEmpty() ? null : token;
    }

    private static void clearFreshBrew(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(FRESH_BREW_TOKEN)) {
            return;
        }

        tag.remove(FRESH_BREW_TOKEN);
        // When the token was the only entry, the component is dropped entirely rather than left
        // empty.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    @Nullable
    private static ItemStack findInventoryStack(ServerPlayer player, String token) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (token.equals(freshBrewToken(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Each effect's amplifier rises by one, capped at 4, with duration and flags kept. The base
     * potion is dropped, so potionRule no longer recognises the stack. Returns false, changing
     * nothing, when there are no effects.
     */
    private static boolean empower(ItemStack potion) {
        PotionContents contents = potion.get(DataComponents.POTION_CONTENTS);
        if (contents == null || !contents.hasEffects()) {
            return false;
        }

        String originalName = potion.getHoverName().getString();
        List<MobEffectInstance> upgraded = new ArrayList<>();
        for (MobEffectInstance effect : contents.getAllEffects()) {
            upgraded.add(new MobEffectInstance(
                    effect.getEffect(),
                    effect.getDuration(),
                    Math.min(4, effect.getAmplifier() + 1),
                    effect.isAmbient(),
                    effect.isVisible(),
                    effect.showIcon()
            ));
        }
        PotionContents upgradedContents = new PotionContents(
                Optional.empty(),
                contents.customColor(),
                upgraded
        );

        potion.set(DataComponents.POTION_CONTENTS, upgradedContents);
        potion.set(DataComponents.CUSTOM_NAME, Component.literal("Empowered " + originalName));
        return true;
    }

    private record PotionRule(
            String potionId,
            HerblorePotionProgression.BrewRule rule
    ) {
    }

    /**
     * The output stack is kept only so the warning can show its display name.
     */
    private record LockedResult(
            String potionId,
            HerblorePotionProgression.BrewRule rule,
            ItemStack output
    ) {
    }
}
