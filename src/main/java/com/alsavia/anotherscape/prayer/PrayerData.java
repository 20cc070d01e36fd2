/*
 * Tracks each player's Prayer state (current points, the comma-separated list of active prayers, a
 * drain accumulator and permanent unlock flags) in one compound under the player's persistent
 * data. NeoForge event handlers seed and clean that state on login, carry it across respawn, turn
 * bones and ashes into Prayer XP, change combat damage for active prayers and drain points once a
 * second. Public methods let other code toggle prayers, restore or drain points, offer at altars
 * and unlock the scroll prayers. Nearly every change reads the compound with root, edits it,
 * writes it back with store and then calls sync, so the owner and players tracking them see the
 * new state.
 */
package com.alsavia.anotherscape.prayer;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.experience.ExperienceBottleStorage;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.PvpRegionModel;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PrayerData {
    private static final String ROOT = "AnotherscapePrayer";
    private static final String POINTS = "Points";
    private static final String ACTIVE = "Active";
    private static final String DRAIN = "Drain";
    private static final String GUTHIXS_BALANCE_UNLOCKED = "GuthixsBalanceUnlocked";
    private static final String DEXTEROUS_UNLOCKED = "DexterousUnlocked";
    private static final String ARCANE_UNLOCKED = "ArcaneUnlocked";
    private static final String SCROLL_UNLOCK_MIGRATED = "ScrollUnlockMigrated";
    /**
     * Drain units that cost one Prayer point. Every 20-tick cycle adds the summed drain rates of
     * the active prayers, so a set summing to 30 loses one point every fourth cycle (30, 60, 90,
     * 120).
     */
    private static final int DRAIN_THRESHOLD = 120;

    /**
     * Also used as the base XP for an empty Bottle o' Enchanting and for a stored-XP bottle
     * offered at an altar, not only for big bones.
     */
    private static final long BIG_BONES_EXPERIENCE = 15L;

    private PrayerData() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag root = root(player);
        // The type 99 matches any numeric tag, so only a player with no stored points at all is
        // seeded to their maximum.
        if (!root.contains(POINTS, 99)) {
            root.putInt(POINTS, maximum(player));
            store(player, root);
        }
        // Grandfathering runs before sanitize so that players who already had the level for Rigour
        // or Augury keep those prayers active instead of having them stripped as locked.
        grandfatherPrayerScrolls(player, root);
        sanitize(player, root);
        sync(player);
    }

    /**
     * Lowest priority lets the sync read the Prayer level after SkillGameplayEvents has copied the
     * skills to the new player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClone(PlayerEvent.Clone event) {
        // The compound is copied so the old and new player entities never share one mutable tag.
        if (event.getOriginal().getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            event.getEntity().getPersistentData().put(ROOT, event.getOriginal().getPersistentData().getCompound(ROOT).copy());
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Sends the tracked player's protection prayer to an observer as soon as that observer
        // starts tracking them, because sync only reaches players already tracking.
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer trackedPlayer) {
            PacketDistributor.sendToPlayer(observer, protectionState(trackedPlayer));
        }
    }

    @SubscribeEvent
    public static void onBuryBone(PlayerInteractEvent.RightClickItem event) {
        // Only the main hand is handled, so one click never offers a bone twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        PrayerOffering offering = offering(event.getItemStack());
        // Bottles need sneaking so that a normal right-click keeps the vanilla throw; && binds
        // tighter than ||, so this reads "no offering, or a bottle while not sneaking".
        if (offering == null || offering.bottle() && !event.getEntity().isShiftKeyDown()) {
            return;
        }

        // Cancelling on both sides stops vanilla use of the item, and reporting success lets the
        // client play its swing without waiting for the server.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
        event.setCanceled(true);

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (!player.isCreative()) {
            event.getItemStack().shrink(1);
        }

        SkillProgress.addExperience(player, "prayer", offering.experience());
                // Only real bones feed advancements, quests, the tutorial objective and the diary;
                // ashes and bottles give XP alone.
                if (!offering.ashes() && !offering.bottle()) {
            AnotherScapeAdvancements.recordPrayerBoneBurial(player);
            QuestData.record(player, "bury_bones", 1);
            TutorialIslandQuest.recordObjective(player, "bury_tutorial_bones", 1);
            DiaryData.record(player, "bury_bones", 1L);
        }
        player.swing(InteractionHand.MAIN_HAND, true);
        String action = offering.ashes() ? "Scattered " : "Buried ";
        player.displayClientMessage(Component.literal(action + offering.displayName() + ": +"
                + offering.experience() + " Prayer XP").withStyle(ChatFormatting.AQUA), true);
        player.serverLevel().sendParticles(offering.ashes() ? ParticleTypes.ASH : ParticleTypes.SOUL,
                player.getX(), player.getY() + 0.25D, player.getZ(), 8, 0.35D, 0.15D, 0.35D, 0.025D);
        player.serverLevel().playSound(null, player.blockPosition(),
                offering.ashes() ? SoundEvents.FIRE_EXTINGUISH : SoundEvents.SKELETON_STEP,
                SoundSource.PLAYERS, 0.7F, 0.8F);
        sync(player);
    }

    /**
     * Maps a stack to its burial XP and label, or null when the item cannot be offered. A bottle
     * counts only while it holds no stored experience; stored bottles are handled by
     * offerBonesAtAltar.
     */
    private static PrayerOffering offering(ItemStack stack) {
        if (stack.is(Items.BONE)) {
            return new PrayerOffering(5L, "bones", false);
        }
        if (stack.is(OsrsGeneratedContent.BIG_BONES.get())) {
            return new PrayerOffering(BIG_BONES_EXPERIENCE, "big bones", false);
        }
        if (stack.is(Items.EXPERIENCE_BOTTLE) && ExperienceBottleStorage.storedExperience(stack) == 0) {
            return new PrayerOffering(BIG_BONES_EXPERIENCE, "a Bottle o' Enchanting", false, true);
        }
        if (stack.is(OsrsGeneratedContent.DRAGON_BONES.get())) {
            return new PrayerOffering(72L, "dragon bones", false);
        }
        if (stack.is(OsrsGeneratedContent.DAGANNOTH_BONES.get())) {
            return new PrayerOffering(125L, "dagannoth bones", false);
        }
        if (stack.is(OsrsGeneratedContent.DEMONIC_ASHES.get())) {
            return new PrayerOffering(25L, "demonic ashes", true);
        }
        if (stack.is(OsrsGeneratedContent.SUPERIOR_DRAGON_BONES.get())) {
            return new PrayerOffering(150L, "superior dragon bones", false);
        }
        return null;
    }

    /**
     * Lowest priority lets this run after other drop handlers, so it sees the final drop list.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAutomaticOffering(LivingDropsEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The bonecrusher effect comes from carrying the bonecrusher item, carrying any item whose
        // registry path is bonecrusher_necklace, or having that necklace equipped as an accessory.
        boolean crushBones = carries(player, ModItems.BONECRUSHER.get())
                || carriesPath(player, "bonecrusher_necklace")
                || AccessoryEffects.hasEquipped(player, "bonecrusher_necklace");
        boolean sanctifyAshes = carries(player, ModItems.ASH_SANCTIFIER.get());
        if (!crushBones && !sanctifyAshes) {
            return;
        }

        long experience = 0L;
        int offerings = 0;
        Iterator<ItemEntity> iterator = event.getDrops().iterator();
        while (iterator.hasNext()) {
            ItemEntity entity = iterator.next();
            ItemStack stack = entity.getItem();
            PrayerOffering offering = offering(stack);
            // Bottles are never auto-offered, and each drop needs the matching tool: ashes need
            // the sanctifier, bones need the bonecrusher effect.
            if (offering == null || offering.bottle() || (offering.ashes() ? !sanctifyAshes : !crushBones)) {
                continue;
            }

            // Each item gives half its burial XP, rounded down but at least 1. For example, 3
            // dragon bones give 36 × 3 = 108 XP and 2 normal bones give 2 × 2 = 4 XP.
            experience += Math.max(1L, offering.experience() / 2L) * stack.getCount();
            offerings += stack.getCount();
            // Removing the entry from the drop list and discarding the entity keeps the offered
            // items out of the world.
            iterator.remove();
            entity.discard();
        }
        // Zero means no drop qualified, so no XP, message or sync happens.
        if (experience <= 0L) {
            return;
        }
        SkillProgress.addExperience(player, "prayer", experience);
        player.displayClientMessage(Component.literal("Automatically offered "
                        + offerings + " drop" + (offerings == 1 ? "" : "s") + ": +" + experience + " Prayer XP")
                .withStyle(ChatFormatting.AQUA), true);
        sync(player);
    }

    /**
     * Offers the held item at an altar for 3.5 times its burial XP and returns false without
     * consuming anything when the item does not qualify, so the caller can fall back to other
     * handling.
     */
    public static boolean offerBonesAtAltar(ServerPlayer player, BlockPos altarPos, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A bottle with stored experience is checked first and overrides the normal table, so it
        // always counts as a bottle offering worth the big-bones base.
        boolean storedBottle = ExperienceBottleStorage.storedExperience(stack) > 0;
        PrayerOffering offering = storedBottle
                ? new PrayerOffering(BIG_BONES_EXPERIENCE, "a Stored XP Bottle", false, true)
                : offering(stack);
        // Ashes are never accepted at an altar.
        if (offering == null || offering.ashes()) {
            return false;
        }
        // Rounded to the nearest whole XP: bones 5 × 3.5 = 17.5 becomes 18, big bones 15 × 3.5 =
        // 52.5 becomes 53 and dragon bones 72 × 3.5 = 252.
        long experience = Math.round(offering.experience() * 3.50D);
        // A stored-XP bottle is consumed even in creative mode, while other offerings are kept by
        // creative players.
        if (storedBottle || !player.isCreative()) {
            stack.shrink(1);
        }
        SkillProgress.addExperience(player, "prayer", experience);
        player.swing(hand, true);
        player.displayClientMessage(Component.literal("Offered "
                + offering.displayName() + ": +" + experience + " Prayer XP (3.5x)").withStyle(ChatFormatting.AQUA), true);
        player.serverLevel().sendParticles(ParticleTypes.SOUL,
                altarPos.getX() + 0.5D, altarPos.getY() + 1.0D, altarPos.getZ() + 0.5D,
                12, 0.4D, 0.3D, 0.4D, 0.025D);
        player.serverLevel().playSound(null, altarPos, SoundEvents.SKELETON_STEP, SoundSource.PLAYERS, 0.7F, 1.2F);
        sync(player);
        return true;
    }

    public static boolean offerBonesAtWildernessAltar(ServerPlayer player, BlockPos altarPos, InteractionHand hand) {
        // All three checks short-circuit in order: the player must be in the map dimension and the
        // altar's block X and Z, converted to map coordinates, must lie in the Wilderness before
        // anything is offered.
        return player.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && PvpRegionModel.isWilderness(OsrsMapData.osrsX(altarPos.getX()), OsrsMapData.osrsY(altarPos.getZ()))
                && offerBonesAtAltar(player, altarPos, hand);
    }

    public static void restoreAtAltar(ServerPlayer player, BlockPos altarPos) {
        CompoundTag root = root(player);
        int maximum = maximum(player);
        // Points are read clamped, so a stored value above a since-lowered maximum still counts as
        // full.
        if (points(player, root) >= maximum) {
            player.displayClientMessage(Component.literal("Prayer points are already full")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        root.putInt(POINTS, maximum);
        // Clearing the accumulator throws away partial progress toward the next drained point, so
        // a full restore starts a fresh drain cycle.
        root.putInt(DRAIN, 0);
        store(player, root);

        DiaryData.record(player, "restore_prayer", 1L);
        player.displayClientMessage(Component.literal("Prayer restored to " + maximum)
                .withStyle(ChatFormatting.AQUA), true);
        player.serverLevel().sendParticles(ParticleTypes.END_ROD,
                altarPos.getX() + 0.5D, altarPos.getY() + 1.0D, altarPos.getZ() + 0.5D,
                24, 0.45D, 0.35D, 0.45D, 0.04D);
        player.serverLevel().playSound(null, altarPos, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.BLOCKS, 0.8F, 1.25F);
        sync(player);
    }

    /**
     * Damage is read and rewritten at low priority, after most other handlers have set their
     * amounts.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent.Pre event) {
        float damage = event.getNewDamage();
        if (damage <= 0.0F) {
            return;
        }

        // The attacker's offensive prayer is applied first, and the defender's reduction below
        // then works on the boosted amount. Both sides need points above zero.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker && points(attacker) > 0) {
            ItemStack weapon = attacker.getMainHandItem();
            RunicEnchantingLogic.CombatStyle style = RunicEnchantingLogic.combatStyle(event.getSource(), weapon);
            boolean pvp = event.getEntity() instanceof Player;
            float bonus = outgoingBonus(active(attacker), style, pvp);
            if (bonus > 0.0F) {
                // A bonus of 0.2 turns 10 damage into 12; bonuses never stack because
                // outgoingBonus returns only the largest.
                damage *= 1.0F + bonus;
            }
        }

        if (event.getEntity() instanceof ServerPlayer defender && points(defender) > 0) {
            // For sources without a living attacker the weapon is empty, and the combat style
            // comes from the damage source alone.
            LivingEntity sourceEntity = event.getSource().getEntity() instanceof LivingEntity living ? living : null;
            ItemStack weapon = sourceEntity == null ? ItemStack.EMPTY : sourceEntity.getMainHandItem();
            RunicEnchantingLogic.CombatStyle style = RunicEnchantingLogic.combatStyle(event.getSource(), weapon);
            Set<PrayerType> active = active(defender);
            boolean pvp = event.getSource().getEntity() instanceof Player;
            float generalReduction = generalIncomingReduction(active);
            float protectionReduction = matchingProtectionReduction(active, style);
            String matchingPrayer = matchingProtectionPrayer(active, style);
            // Feedback goes to the defender and their trackers whenever a protection prayer
            // matched the incoming style, even if the resulting reduction is small.
            if (!matchingPrayer.isEmpty()) {
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(defender,
                        new ProtectionPrayerFeedbackPayload(defender.getUUID(), matchingPrayer));
            }
            // In PvP the projectile's protected fraction is ignored; otherwise only a magic
            // projectile can supply one.
            float protectedDamageFraction = pvp ? 0.0F : protectedDamageFraction(event.getSource().getDirectEntity());
            damage = ProtectionPrayerModel.apply(
                    damage,
                    generalReduction,
                    protectionReduction,
                    pvp,
                    protectedDamageFraction);
        }

        event.setNewDamage(damage);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The work runs once every 20 ticks; non-server players are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }

        CompoundTag root = root(player);
        Set<PrayerType> active = active(root);
        if (active.isEmpty()) {
            // With nothing active, the state is re-sanitized and resent only every 200 ticks.
            if (player.tickCount % 200 == 0) {
                sanitize(player, root);
                sync(player);
            }
            return;
        }
        // Creative players with active prayers are refilled and never drain, but are synced only
        // every 100 ticks to limit packets.
        if (player.isCreative()) {
            root.putInt(POINTS, maximum(player));
            root.putInt(DRAIN, 0);
            store(player, root);
            if (player.tickCount % 100 == 0) {
                sync(player);
            }
            return;
        }

        // A negative saved accumulator is treated as zero. For example, a saved 100 plus rates
        // summing to 30 gives 130, which costs one point and leaves 10 for the next cycle.
        int accumulated = Math.max(0, root.getInt(DRAIN)) + active.stream().mapToInt(PrayerType::drainRate).sum();
        int points = points(player, root);
        // The loop stops at zero points, so a large accumulator cannot drive points negative.
        while (accumulated >= DRAIN_THRESHOLD && points > 0) {
            accumulated -= DRAIN_THRESHOLD;
            points--;
        }

        root.putInt(POINTS, points);
        root.putInt(DRAIN, accumulated);
        // Running dry turns off every prayer and drops any leftover drain.
        if (points <= 0) {
            root.putString(ACTIVE, "");
            root.putInt(DRAIN, 0);
            player.displayClientMessage(Component.literal("You have run out of Prayer points")
                    .withStyle(ChatFormatting.RED), true);
            player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS, 0.6F, 0.8F);
        }
        store(player, root);
        sync(player);
    }

    /**
     * Checks run in a fixed order: Prayer level, scroll unlock for Rigour and Augury, the Guthix's
     * Balance purchase, then available points. Every early exit still syncs so the client button
     * falls back to the server's state.
     */
    public static void toggle(ServerPlayer player, PrayerType prayer) {
        int level = SkillProgress.level(player, "prayer");
        if (level < prayer.requiredLevel()) {
            player.displayClientMessage(Component.literal(prayer.displayName()
                    + " requires Prayer level " + prayer.requiredLevel()).withStyle(ChatFormatting.RED), true);
            sync(player);
            return;
        }

        CompoundTag root = root(player);
        if ((prayer == PrayerType.RIGOUR || prayer == PrayerType.AUGURY) && !isUnlocked(root, prayer)) {
            player.displayClientMessage(Component.literal("Read a "
                    + (prayer == PrayerType.RIGOUR ? "Dexterous" : "Arcane")
                    + " prayer scroll to unlock " + prayer.displayName() + ".")
                    .withStyle(ChatFormatting.RED), true);
            sync(player);
            return;
        }

        // Toggling a locked Guthix's Balance tries to buy it instead; even a successful purchase
        // does not activate it on the same click.
        if (prayer == PrayerType.GUTHIXS_BALANCE && !guthixsBalanceUnlocked(root)) {
            purchaseGuthixsBalance(player, root, level);
            return;
        }

        if (points(player, root) <= 0) {
            player.displayClientMessage(Component.literal("Restore Prayer points at an altar")
                    .withStyle(ChatFormatting.RED), true);
            sync(player);
            return;
        }

        Set<PrayerType> active = active(root);
        // A prayer that is already active is simply switched off, without touching conflicting
        // prayers.
        if (active.remove(prayer)) {
            saveActive(root, active);
            store(player, root);
            player.displayClientMessage(Component.literal(prayer.displayName() + " deactivated")
                    .withStyle(ChatFormatting.GRAY), true);
            sync(player);
            return;
        }

        // Conflicting prayers are cleared before the new one is added, so at most one prayer per
        // slot stays active.
        removeConflicts(active, prayer);
        active.add(prayer);
        AnotherScapeAdvancements.recordPrayerActivated(player, prayer);
        saveActive(root, active);
        store(player, root);
        player.displayClientMessage(Component.literal(prayer.displayName() + " activated")
                .withStyle(ChatFormatting.AQUA), true);
        player.level().playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 0.4F, 1.6F);
        sync(player);
    }

    public static void deactivateAll(ServerPlayer player) {
        CompoundTag root = root(player);
        // When nothing is active, no write or sync is done.
        if (root.getString(ACTIVE).isBlank()) {
            return;
        }
        root.putString(ACTIVE, "");
        root.putInt(DRAIN, 0);
        store(player, root);
        sync(player);
    }

    /**
     * Re-applies the level, unlock and point clamps to the saved state and resends it.
     */
    public static void refresh(ServerPlayer player) {
        CompoundTag root = root(player);
        sanitize(player, root);
        sync(player);
    }

    public static int points(Player player) {
        return points(player, root(player));
    }

    /**
     * Returns how many points were actually removed. For example, 3 points with amount 5 drains 3,
     * leaves 0 and turns off every prayer.
     */
    public static int drainPoints(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return 0;
        }

        CompoundTag root = root(player);
        int before = points(player, root);
        int drained = Math.min(before, amount);
        if (drained <= 0) {
            return 0;
        }

        root.putInt(POINTS, before - drained);
        if (before - drained <= 0) {
            root.putString(ACTIVE, "");
            root.putInt(DRAIN, 0);
        }
        store(player, root);
        sync(player);
        return drained;
    }

    public static int restorePoints(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return 0;
        }

        CompoundTag root = root(player);
        int before = points(player, root);
        // Capped at the current maximum; with maximum 70, 65 points and amount 10, restored is 5.
        // Full points give 0 and no message.
        int restored = Math.min(maximum(player), before + amount) - before;
        if (restored <= 0) {
            return 0;
        }

        root.putInt(POINTS, before + restored);
        store(player, root);
        sync(player);
        player.displayClientMessage(Component.literal("Restored " + restored + " Prayer points")
                .withStyle(ChatFormatting.AQUA), true);
        return restored;
    }

    public static boolean isActive(Player player, PrayerType prayer) {
        // A prayer saved as active does not count while the player has zero points.
        return player != null && prayer != null && points(player) > 0 && active(player).contains(prayer);
    }

    public static boolean unlockScroll(ServerPlayer player, PrayerType prayer) {
        // Only Rigour and Augury have scroll unlocks; any other prayer is refused with no message.
        if (prayer != PrayerType.RIGOUR && prayer != PrayerType.AUGURY) {
            return false;
        }
        CompoundTag root = root(player);
        if (isUnlocked(root, prayer)) {
            player.sendSystemMessage(Component.literal(prayer.displayName() + " is already permanently unlocked.")
                    .withStyle(ChatFormatting.GRAY));
            sync(player);
            return false;
        }
        root.putBoolean(unlockTag(prayer), true);
        // Marking the migration done here means later logins never grandfather the other scroll
        // prayer by level.
        root.putBoolean(SCROLL_UNLOCK_MIGRATED, true);
        store(player, root);
        player.sendSystemMessage(Component.literal("Permanently unlocked " + prayer.displayName() + ".")
                .withStyle(ChatFormatting.GOLD));
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 0.9F, 1.25F);
        sync(player);
        return true;
    }

    public static boolean blocksAttackEffect(
            ServerPlayer defender,
            RunicEnchantingLogic.CombatStyle style,
            boolean pvp) {
        // Blocking needs points above zero and a protection prayer matching the style, with the
        // final decision left to ProtectionPrayerModel.
        return defender != null
                && points(defender) > 0 && ProtectionPrayerModel.blocksAttackEffect(
                matchingProtectionReduction(active(defender), style),
                pvp);
    }

    /**
     * The stored value is clamped to 0..maximum and a missing value counts as full. For example,
     * 80 stored with a level of 70 reads as 70, and -5 reads as 0.
     */
    private static int points(Player player, CompoundTag root) {
        int maximum = maximum(player);
        return root.contains(POINTS, 99) ? Math.max(0, Math.min(maximum, root.getInt(POINTS))) : maximum;
    }

    private static int maximum(Player player) {
        // At least 1, so a level of 0 still gives one point.
        return Math.max(1, SkillProgress.level(player, "prayer"));
    }

    private static Set<PrayerType> active(Player player) {
        return active(root(player));
    }

    /**
     * Parses the saved list with trimming and case-folding; unknown ids are dropped and a blank
     * string gives an empty set.
     */
    private static Set<PrayerType> active(CompoundTag root) {
        Set<PrayerType> active = EnumSet.noneOf(PrayerType.class);
        String saved = root.getString(ACTIVE);
        if (saved.isBlank()) {
            return active;
        }

        Arrays.stream(saved.split(","))
                .map(String::trim)
                .map(id -> id.toLowerCase(Locale.ROOT))
                .map(PrayerType::byId)
                .flatMap(Optional::stream)
                .forEach(active::add);
        return active;
    }

    /**
     * Always removes prayers in the new prayer's own slot. Melee, ranged and magic prayers also
     * clear ALL_OFFENCE and the reverse; an ultimate also clears DEFENCE, and a DEFENCE prayer
     * removes any active ultimate.
     */
    private static void removeConflicts(Set<PrayerType> active, PrayerType next) {
        Set<PrayerType.Slot> conflicting = EnumSet.of(next.slot());
        if (next.slot() == PrayerType.Slot.ALL_OFFENCE) {
            conflicting.add(PrayerType.Slot.MELEE);
            conflicting.add(PrayerType.Slot.RANGED);
            conflicting.add(PrayerType.Slot.MAGIC);
        } else if (next.slot() == PrayerType.Slot.MELEE
                || next.slot() == PrayerType.Slot.RANGED
                || next.slot() == PrayerType.Slot.MAGIC) {
            conflicting.add(PrayerType.Slot.ALL_OFFENCE);
        }
        if (isUltimate(next)) {
            conflicting.add(PrayerType.Slot.DEFENCE);
        } else if (next.slot() == PrayerType.Slot.DEFENCE) {
            active.removeIf(PrayerData::isUltimate);
        }
        active.removeIf(current -> conflicting.contains(current.slot()));
    }

    private static boolean isUltimate(PrayerType prayer) {
        return prayer == PrayerType.PIETY || prayer == PrayerType.RIGOUR || prayer == PrayerType.AUGURY;
    }

    /**
     * Picks the largest single bonus among active prayers in the slot for the attack style plus
     * Guthix's Balance, whose bonus comes from GuthixBalanceModel with PvP taken into account. A
     * null style gives no bonus.
     */
    private static float outgoingBonus(Set<PrayerType> active, RunicEnchantingLogic.CombatStyle style, boolean pvp) {
        if (style == null) {
            return 0.0F;
        }
        PrayerType.Slot wanted = switch (style) {
            case MELEE -> PrayerType.Slot.MELEE;
            case RANGED -> PrayerType.Slot.RANGED;
            case MAGIC -> PrayerType.Slot.MAGIC;
        };
        return active.stream()
                .filter(prayer -> prayer.slot() == wanted || prayer == PrayerType.GUTHIXS_BALANCE)
                .map(prayer -> prayer == PrayerType.GUTHIXS_BALANCE
                        ? GuthixBalanceModel.damageBonus(true, pvp)
                        : prayer.damageBonus())
                .max(Float::compare).orElse(0.0F);
    }

    /**
     * Protection prayers are excluded here; they only count through matchingProtectionReduction
     * when their style matches.
     */
    private static float generalIncomingReduction(Set<PrayerType> active) {
        return active.stream()
                .filter(prayer -> prayer.slot() != PrayerType.Slot.PROTECTION)
                .map(PrayerType::defenceBonus)
                .max(Float::compare)
                .orElse(0.0F);
    }

    private static float matchingProtectionReduction(Set<PrayerType> active, RunicEnchantingLogic.CombatStyle style) {
        return active.stream()
                .filter(prayer -> matchesProtection(prayer, style))
                .map(PrayerType::defenceBonus)
                .max(Float::compare)
                .orElse(0.0F);
    }

    /**
     * Returns the first matching protection prayer in enum order, or an empty string when none
     * matches.
     */
    private static String matchingProtectionPrayer(Set<PrayerType> active, RunicEnchantingLogic.CombatStyle style) {
        return active.stream()
                .filter(prayer -> matchesProtection(prayer, style))
                .map(PrayerType::id)
                .findFirst()
                .orElse("");
    }

    /**
     * Only a magic projectile can carry a protected fraction; every other direct entity, including
     * null, gives 0.
     */
    private static float protectedDamageFraction(Entity directEntity) {
        return directEntity instanceof MagicProjectile projectile
                ? projectile.getProtectedDamageFraction()
                : 0.0F;
    }

    private static boolean matchesProtection(PrayerType prayer, RunicEnchantingLogic.CombatStyle style) {
        // A null style never matches any protection prayer.
        if (style == null) {
            return false;
        }
        return switch (prayer) {
            case PROTECT_FROM_MELEE -> style == RunicEnchantingLogic.CombatStyle.MELEE;
            case PROTECT_FROM_MISSILES -> style == RunicEnchantingLogic.CombatStyle.RANGED;
            case PROTECT_FROM_MAGIC -> style == RunicEnchantingLogic.CombatStyle.MAGIC;
            default -> false;
        };
    }

    /**
     * Keeps only active prayers the player may use now: the level is met, Guthix's Balance is
     * bought, and Rigour and Augury are scroll-unlocked. Points are rewritten clamped; the drain
     * accumulator is left as it is.
     */
    private static void sanitize(ServerPlayer player, CompoundTag root) {
        int level = SkillProgress.level(player, "prayer");
        Set<PrayerType> available = active(root).stream()
                .filter(prayer -> prayer.requiredLevel() <= level)
                .filter(prayer -> prayer != PrayerType.GUTHIXS_BALANCE || guthixsBalanceUnlocked(root))
                .filter(prayer -> prayer != PrayerType.RIGOUR && prayer != PrayerType.AUGURY || isUnlocked(root, prayer))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(PrayerType.class)));
        root.putInt(POINTS, points(player, root));
        saveActive(root, available);
        store(player, root);
    }

    private static void saveActive(CompoundTag root, Set<PrayerType> active) {
        // Ids are sorted so the same set always saves as the same string.
        root.putString(ACTIVE, active.stream().map(PrayerType::id).sorted().collect(Collectors.joining(",")));
    }

    private static void sync(ServerPlayer player) {
        CompoundTag root = root(player);
        Set<String> activeIds = active(root).stream().map(PrayerType::id).collect(Collectors.toSet());
        // The owner gets the full state, including unlock flags; tracking players, and the owner
        // again, get only the protection prayer.
        PacketDistributor.sendToPlayer(player, new PrayerStatePayload(points(player, root), maximum(player),
                SkillProgress.level(player, "prayer"), activeIds.stream().sorted().toList(),
                guthixsBalanceUnlocked(root), isUnlocked(root, PrayerType.RIGOUR), isUnlocked(root, PrayerType.AUGURY)));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, protectionState(player));
    }

    private static ProtectionPrayerStatePayload protectionState(ServerPlayer player) {
        // Protection prayers are exclusive by slot, so at most one is expected; an empty string
        // means none.
        String protectionPrayer = active(root(player)).stream()
                .filter(prayer -> prayer.slot() == PrayerType.Slot.PROTECTION)
                .map(PrayerType::id)
                .findFirst()
                .orElse("");
        return new ProtectionPrayerStatePayload(player.getUUID(), protectionPrayer);
    }

    private static CompoundTag root(Player player) {
        CompoundTag persistent = player.getPersistentData();
        // When the compound is missing, a fresh detached tag is returned, so changes persist only
        // after store puts it into the persistent data.
        return persistent.contains(ROOT, Tag.TAG_COMPOUND) ? persistent.getCompound(ROOT) : new CompoundTag();
    }

    private static void store(Player player, CompoundTag root) {
        player.getPersistentData().put(ROOT, root);
    }

    private static boolean guthixsBalanceUnlocked(CompoundTag root) {
        return root.getBoolean(GUTHIXS_BALANCE_UNLOCKED);
    }

    private static boolean isUnlocked(CompoundTag root, PrayerType prayer) {
        return root.getBoolean(unlockTag(prayer));
    }

    private static String unlockTag(PrayerType prayer) {
        // Any prayer other than Rigour maps to the Arcane flag, so callers must pass only Rigour
        // or Augury.
        return prayer == PrayerType.RIGOUR ? DEXTEROUS_UNLOCKED : ARCANE_UNLOCKED;
    }

    /**
     * Runs once per player: anyone whose level already meets Rigour or Augury gets those unlocks
     * for free, and then the flag is set so this never runs again.
     */
    private static void grandfatherPrayerScrolls(ServerPlayer player, CompoundTag root) {
        if (root.getBoolean(SCROLL_UNLOCK_MIGRATED)) {
            return;
        }
        int level = SkillProgress.level(player, "prayer");
        if (level >= PrayerType.RIGOUR.requiredLevel()) {
            root.putBoolean(DEXTEROUS_UNLOCKED, true);
        }
        if (level >= PrayerType.AUGURY.requiredLevel()) {
            root.putBoolean(ARCANE_UNLOCKED, true);
        }
        root.putBoolean(SCROLL_UNLOCK_MIGRATED, true);
        store(player, root);
    }

    private static boolean carries(Player player, Item item) {
        return player.getInventory().contains(new ItemStack(item));
    }

    /**
     * Scans every inventory slot and compares only the registry path, so an item with that path in
     * any namespace counts.
     */
    private static boolean carriesPath(Player player, String wantedPath) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(player.getInventory().getItem(slot).getItem());
            if (id != null && wantedPath.equals(id.getPath())) {
                return true;
            }
        }
        return false;
    }

    private static void purchaseGuthixsBalance(ServerPlayer player, CompoundTag root, int prayerLevel) {
        // Every quest type must be completed; with no quest types this check passes.
        boolean allQuestsCompleted = Arrays.stream(QuestType.values())
                .allMatch(quest -> QuestData.isCompleted(player, quest));
        GuthixBalanceModel.PurchaseRequirement requirement = GuthixBalanceModel.purchaseRequirement(
                prayerLevel,
                allQuestsCompleted,
                CoinPouchData.carried(player),
                guthixsBalanceUnlocked(root));
        switch (requirement) {
            case PRAYER_LEVEL -> player.sendSystemMessage(Component.literal("Guthix's Balance requires Prayer level 99.")
                    .withStyle(ChatFormatting.RED));
            case ALL_QUESTS -> player.sendSystemMessage(Component.literal("Complete every quest before buying Guthix's Balance.")
                    .withStyle(ChatFormatting.RED));
            case COINS -> player.sendSystemMessage(Component.literal("You need 6,000,000 carried GP to buy Guthix's Balance.")
                    .withStyle(ChatFormatting.RED));
            case AVAILABLE -> {
                // Even when the model reports the prayer available, the coins are only taken if
                // the spend succeeds; otherwise the same shortfall message is shown and nothing is
                // unlocked.
                if (!CoinPouchData.spendCarried(player, 6000000L)) {
                    player.sendSystemMessage(Component.literal("You need 6,000,000 carried GP to buy Guthix's Balance.")
                            .withStyle(ChatFormatting.RED));
                } else {
                    root.putBoolean(GUTHIXS_BALANCE_UNLOCKED, true);
                    store(player, root);
                    player.sendSystemMessage(Component.literal(
                            "Purchased and permanently unlocked Guthix's Balance for 6,000,000 GP.")
                            .withStyle(ChatFormatting.GOLD));
                    player.serverLevel().playSound(null, player.blockPosition(),
                            SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.9F, 1.15F);
                }
            }
        }
        // Synced on every outcome so the client's toggle falls back to the server's state.
        sync(player);
    }

    /**
     * One offerable item: its burial XP, chat label, whether it is scattered as ashes and whether
     * it is an experience bottle that needs sneaking and is never auto-offered.
     */
    private record PrayerOffering(long experience, String displayName, boolean ashes, boolean bottle) {
        /**
         * Most offerings are not bottles, so this constructor sets the bottle flag to false.
         */
        private PrayerOffering(long experience, String displayName, boolean ashes) {
            this(experience, displayName, ashes, false);
        }
    }
}
