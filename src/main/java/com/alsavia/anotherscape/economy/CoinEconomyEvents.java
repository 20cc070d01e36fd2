/*
 * Runs the server side of the coin economy and routes player clicks on OSRS NPCs. At server start
 * it validates shop and item tables and logs the counts they return. Login, respawn and a
 * two-second tick keep a coin pouch on each player, in a Curios belt slot when that API answers by
 * reflection and otherwise in the main inventory. Login also places a banker and an exchange clerk
 * beside the overworld gateway. Coin item pickups become carried pouch balance, non-raid player
 * deaths lose it, and kills of this mod's plain mobs pay coins. Main-hand NPC clicks are checked
 * in a fixed order: shops, quest dialogue, the guide, the Hunter guild, implings, Hunter creatures
 * and finally shift-click pickpocketing.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.arena.RaidDeathEvents;
import com.alsavia.anotherscape.arena.ToaRaidFlow;
import com.alsavia.anotherscape.arena.TobRaidFlow;
import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.item.CoinItem;
import com.alsavia.anotherscape.item.MagicWeaponRuneRepairs;
import com.alsavia.anotherscape.item.WeaponRarityTier;
import com.alsavia.anotherscape.magic.RuneType;
import com.alsavia.anotherscape.pet.PetAcquisitionEffects;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestDialogue;
import com.alsavia.anotherscape.rift.RiftInvaderEntity;
import com.alsavia.anotherscape.skill.HunterCatalog;
import com.alsavia.anotherscape.skill.HunterRumours;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.VanillaWorldGateway;
import com.alsavia.anotherscape.world.osrs.RuneEssenceNpcMenu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CoinEconomyEvents {
    /**
     * Persistent-data key holding an NPC's hub role string. It is compared with "Lumbridge Guide"
     * and passed on to quest dialogue.
     */
    private static final String SPAWN_HUB_ROLE_TAG = "anotherscapeSpawnHubRole";
    /**
     * Persistent-data int key that thievingProfile reads only when no generated profile exists. It
     * is clamped to 0..5, and 0 means the NPC cannot be pickpocketed.
     */
    private static final String THIEVING_TIER_TAG = "anotherscapeThievingTier";
    private static final String PICKPOCKET_COOLDOWN_PREFIX = "AnotherscapePickpocket_";
    /**
     * Rare-drop denominators, each used as nextInt(n) == 0, so a value n gives a 1-in-n chance;
     * for example 650 gives about 0.154% per successful pickpocket.
     */
    private static final int VYRE_BLOOD_SHARD_ONE_IN = 1_000;
    private static final int HAM_GEM_ONE_IN = 650;
    private static final int HAM_ONYX_ONE_IN = 2_000;
    private static final int ELF_CRYSTAL_SEED_ONE_IN = 300;
    /**
     * Cap passed to SkillProgress.scaledBonus. The same bonus raises the pickpocket success chance
     * and, as a multiplier of (1 + bonus), both kill and pickpocket coin payouts.
     */
    private static final double MAX_THIEVING_SUCCESS_BONUS = 0.50D;
    /**
     * With these two values, a level-99 thief succeeds at least 99.5% of the time against targets
     * whose required level is 89 or lower.
     */
    private static final int MASTER_THIEF_LEVEL_MARGIN = 10;
    private static final double MASTER_THIEF_SUCCESS_FLOOR = 0.995D;
    /**
     * The failed-pickpocket stun is Slowness at amplifier 4 (Slowness V) for 40 ticks, which is
     * two seconds at 20 ticks per second.
     */
    private static final int PICKPOCKET_STUN_TICKS = 40;
    private static final int PICKPOCKET_STUN_AMPLIFIER = 4;
    /**
     * Blocks to each side of the gateway arrival point where the two service mobs stand. The tag
     * below records which of those positions a mob has been assigned to.
     */
    private static final int GATEWAY_SERVICE_SIDE_OFFSET = 3;
    private static final String GATEWAY_SERVICE_SLOT_TAG = "anotherscapeOverworldGatewayService";
    /**
     * Looked up in the registry only when a roll succeeds; if the item is not registered, the
     * reward is skipped without a message.
     */
    private static final ResourceLocation BLOOD_SHARD =
            ResourceLocation.fromNamespaceAndPath("anotherscape", "blood_shard");

    /**
     * Static-only holder; every handler and helper here is static.
     */
    private CoinEconomyEvents() {
    }

    /**
     * The validators run once per server start. Each count they return goes straight into a log
     * line, so a validator that throws stops the rest of this method.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        GracefulShop.validateStock();
        SkillCapeShop.validateStock();
        int osrsShopOfferCount = OsrsShopTrading.validateStock();
        AnotherScape.LOGGER.info(
                "Validated {} authentic stock rows across {} OSRS shops",
                osrsShopOfferCount, OsrsShopTrading.Shop.values().length
        );
        AnotherScape.LOGGER.info(
                "Activity coin rewards are increased {}x for combat, pickpocketing, and Hunter rumours",
                2
        );
        AnotherScape.LOGGER.info(
                "Validated {} magic-weapon cast costs; identical crafting costs repair 5%",
                MagicWeaponRuneRepairs.validateProfiles()
        );
        AnotherScape.LOGGER.info(
                "Validated rune tier list with all {} runes represented exactly once; loot stacks descend 25/20/15/10/5",
                RuneType.validateTierList()
        );
        AnotherScape.LOGGER.info(
                "Validated {} balanced equipment durabilities; ordinary gear stays at or below Netherite",
                WeaponRarityTier.validateEquipmentDurabilityBalance()
        );
    }

    /**
     * Runs in this order: legacy thieving credit, then the pouch check, then the gateway services.
     * The services are found again, or recreated, on every login.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ThievingRewards.creditLegacyProgress(player);
            ensurePermanentPouch(player);
            ensureSpawnServices(player);
        }
    }

    /**
     * A player who logs out with the private bank menu open has it closed explicitly through
     * doCloseContainer.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.containerMenu instanceof PrivateBankMenu) {
            player.doCloseContainer();
        }
    }

    /**
     * The pouch balance is copied differently for death and non-death clones, while bank storage
     * and Hunter rumours are copied the same way in both cases. The pouch item is re-ensured
     * afterwards because onPlayerDrops discards pouches from death drops.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.isWasDeath()) {
            CoinPouchData.copyAfterDeath(event.getOriginal(), event.getEntity());
        } else {
            CoinPouchData.copyWithoutDeath(event.getOriginal(), event.getEntity());
        }
        PrivateBankStorage.copy(event.getOriginal(), event.getEntity());
        HunterRumours.copy(event.getOriginal(), event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player) {
            ensurePermanentPouch(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // tickCount % 40 runs the check every 40 ticks. The ServerPlayer test also confines it to
        // the server side, since this event fires on both sides.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 40 == 0) {
            ensurePermanentPouch(player);
        }
    }

    @SubscribeEvent
    public static void onCoinPickup(ItemEntityPickupEvent.Pre event) {
        // FALSE means another handler already refused the pickup, so coins are left on the ground.
        if (event.canPickup() == TriState.FALSE) {
            return;
        }
        // DEFAULT means vanilla rules decide, so its delay and owner checks are repeated here.
        // TRUE skips them and forces coin collection.
        if (event.canPickup() == TriState.DEFAULT
                && !pickupAllowed(event.getPlayer(), event.getItemEntity())) {
            return;
        }
        // Once the coins are credited, FALSE stops vanilla from also inserting the stack, which is
        // already empty and discarded.
        if (collectCoinPickup(event.getPlayer(), event.getItemEntity())) {
            event.setCanPickup(TriState.FALSE);
        }
    }

    /**
     * Same conditions vanilla uses: no pickup delay, and either no target owner or the owner is
     * this player.
     */
    private static boolean pickupAllowed(Player player, ItemEntity itemEntity) {
        return !itemEntity.hasPickUpDelay()
                && (itemEntity.getTarget() == null || itemEntity.getTarget().equals(player.getUUID()));
    }

    /**
     * Returns false, and leaves the entity alone, for anything that is not a CoinItem. For
     * example, a stack of 5 coins whose value() is 10 adds 50 to the carried balance. Callers get
     * true only after the entity is removed.
     */
    public static boolean collectCoinPickup(Player player, ItemEntity itemEntity) {
        ItemStack stack = itemEntity.getItem();
        if (!(stack.getItem() instanceof CoinItem coinItem)) {
            return false;
        }
        long amount = coinItem.value() * stack.getCount();
        CoinPouchData.addCarried(player, amount);
        // The stack is emptied before discard so nothing that still holds the same ItemStack can
        // hand the coins out a second time.
        stack.setCount(0);
        itemEntity.discard();
        if (player instanceof ServerPlayer serverPlayer) {
            // The overlay flag (true) shows this on the action bar. The pouch total is read after
            // the add, so it includes this pickup.
            serverPlayer.sendSystemMessage(Component.literal("+" + amount + " coins (pouch: "
                    + CoinPouchData.carried(player) + ")")
                    .withStyle(ChatFormatting.GOLD), true);
        }
        return true;
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // A dead player either keeps everything, for a safe raid death, or loses the whole carried
        // balance. Only banked coins survive the second case.
        if (event.getEntity() instanceof ServerPlayer deadPlayer) {
            if (RaidDeathEvents.isSafeRaidDeath(deadPlayer)) {
                return;
            }
            // The balance is read before loseCarried so the message can report what was lost.
            // Nothing is printed when the balance was zero.
            long lost = CoinPouchData.carried(deadPlayer);
            CoinPouchData.loseCarried(deadPlayer);
            if (lost > 0) {
                deadPlayer.sendSystemMessage(Component.literal("You lost " + lost
                        + " carried coins. Banked coins and Grand Exchange offers are safe.")
                        .withStyle(ChatFormatting.RED));
            }
            return;
        }

        // getEntity() is the responsible entity, so arrows and other projectiles fired by a player
        // still count as that player's kill.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) {
            return;
        }

        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        // Only this mod's entity types pay; vanilla mobs give no coins.
        if (!"anotherscape".equals(entityId.getNamespace())) {
            return;
        }
        if (event.getEntity() instanceof OsrsNpcEntity pet && pet.isPlayerPet()) {
            return;
        }
        if (event.getEntity() instanceof OsrsNpcEntity toaMonster
                && (ToaRaidFlow.suppressesDrops(toaMonster)
                || TobRaidFlow.suppressesDrops(toaMonster))) {
            return;
        }
        // Any OsrsNpcEntity stops here, so after the checks below only this mod's entities that
        // are neither OSRS NPCs nor rift invaders pay coins.
        if (event.getEntity() instanceof OsrsNpcEntity) {
            // OSRS NPCs pay no flat coin reward here.
            return;
        }
        if (event.getEntity() instanceof RiftInvaderEntity) {
            return;
        }

        // Base is max health divided by 3, rounded and clamped to 1..10,000. For max health 30 the
        // base is 10 and the roll is 10 + nextInt(11), which is 10..20. With a 0.25 Thieving
        // bonus, a roll of 16 becomes round(16 × 1.25) = 20 before the activity increase. For base
        // 1 the roll uses nextInt(2), giving 1..2.
        int base = Math.max(1, Math.min(10_000, Math.round(event.getEntity().getMaxHealth() / 3.0F)));
        long unboostedCoins = base + killer.getRandom().nextInt(Math.max(2, base + 1));
        double thievingBonus = SkillProgress.scaledBonus(
                killer, "thieving", MAX_THIEVING_SUCCESS_BONUS
        );
        long coins = Math.max(1L, Math.round(unboostedCoins * (1.0D + thievingBonus)));
        coins = ActivityCoinRewards.increased(coins);
        CoinPouchData.addCarried(killer, coins);
        killer.sendSystemMessage(Component.literal("+" + coins + " coins (pouch: "
                + CoinPouchData.carried(killer) + ")")
                .withStyle(ChatFormatting.GOLD), true);
    }

    @SubscribeEvent
    public static void onPlayerDrops(LivingDropsEvent event) {
        // Only player deaths are filtered.
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        // Pouch drops are discarded as entities and removed from the list, so a dead player never
        // leaves a pouch on the ground. onPlayerClone gives the new player a fresh one.
        event.getDrops().removeIf(drop -> {
            if (drop.getItem().is(ModItems.COIN_POUCH.get())) {
                drop.discard();
                return true;
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void onNpcInteract(PlayerInteractEvent.EntityInteract event) {
        // EntityInteract fires once per hand, so handling only the main hand stops one click from
        // acting twice. Pets and dead or removed NPCs are left to default handling.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getTarget() instanceof OsrsNpcEntity npc)
                || !npc.isAlive()
                || npc.isRemoved()
                || npc.isPlayerPet()) {
            return;
        }

        ResourceLocation npcId = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        String hubRole = npc.getPersistentData().getString(SPAWN_HUB_ROLE_TAG);

        // Each handled branch cancels on both sides with sidedSuccess so the client and the server
        // agree that the click was used, but only the server opens menus or changes state. Skill
        // cape and Graceful merchants are checked before any stock shop.
        if (SkillCapeShop.isMerchant(npc)) {
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                SkillCapeShop.open(player);
            }
            return;
        }

        if (GracefulShop.isMerchant(npc)) {
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                GracefulShop.open(player);
            }
            return;
        }

        OsrsShopTrading.Shop osrsShop = OsrsShopTrading.shopFor(npc);
        // Aubury's shop opens the rune essence menu instead of its normal stock, and this happens
        // ahead of quest dialogue.
        if (osrsShop == OsrsShopTrading.Shop.AUBURYS_RUNE_SHOP) {
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                RuneEssenceNpcMenu.open(player, npc);
            }
            return;
        }

        // Quest dialogue takes priority over ordinary shop stock, so quest NPCs that also
        // run a shop stay interactive.
        if (event.getEntity() instanceof ServerPlayer player
                && QuestDialogue.interact(
                        player,
                        npcId,
                        hubRole,
                        npc.getName().getString())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        // A shop NPC that had no quest dialogue to show opens its ordinary stock here.
        if (osrsShop != null) {
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                OsrsShopTrading.open(player, osrsShop);
            }
            return;
        }

        // The guide is recognised by hub role or by display name. Each click records talk_guide
        // for quests and diaries, then hands back any of the three guide books that
        // restoreGuideBooks reports as granted.
        if ("Lumbridge Guide".equals(hubRole)
                || "Lumbridge Guide".equals(npc.getName().getString())) {
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                QuestData.record(player, "talk_guide", 1);
                DiaryData.record(player, "talk_guide", 1L);
                SkillProgress.GuideBookGrant grant = SkillProgress.restoreGuideBooks(player);
                if (grant.grantedAnything()) {
                    // Only the books actually granted are named; for example, if only the Skills
                    // Book was missing, the message lists just that one.
                    List<String> restored = new ArrayList<>();
                    if (grant.adventurersHandbook()) {
                        restored.add("Adventurer's Handbook");
                    }
                    if (grant.skillsBook()) {
                        restored.add("Skills Book");
                    }
                    if (grant.npcLootTable()) {
                        restored.add("NPC Loot Table");
                    }
                    player.sendSystemMessage(Component.literal(
                                    "The Lumbridge Guide gives you: " + String.join(", ", restored) + ".")
                            .withStyle(ChatFormatting.GREEN));
                } else {
                    player.sendSystemMessage(Component.literal(
                                    "You already have all three free guide books.")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
            return;
        }

        // Hunter guild NPCs receive the sneak state, so a shift-click can do something different,
        // along with the NPC's own persistent data.
        if (HunterCatalog.isGuildNpc(npcId.getPath())) {
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                HunterRumours.interact(player, npcId.getPath(), player.isShiftKeyDown(), npc.getPersistentData());
            }
            return;
        }

        // Impling and creature catches need an unsneaking click. A shift-click falls through to
        // the pickpocket check below.
        if (!event.getEntity().isShiftKeyDown()
                && npcId.getPath().endsWith("_impling")) {
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                handleImplingCatch(player, npc, npcId);
            }
            return;
        }
        if (!event.getEntity().isShiftKeyDown()
                && HunterCatalog.creature(npcId.getPath()) != null) {
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                handleHunterCatch(player, npc, npcId);
            }
            return;
        }

        // Pickpocketing needs a sneak-click on an NPC that isThievableNpc accepts; anything else
        // keeps default interaction.
        if (!event.getEntity().isShiftKeyDown() || !isThievableNpc(npc, npcId)) {
            return;
        }

        // The click is consumed before the profile lookup, so a matching NPC with no profile still
        // uses the click and does nothing.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
        event.setCanceled(true);

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        OsrsGeneratedContent.ThievingProfile profile = thievingProfile(npc, npcId);
        if (profile == null) {
            return;
        }
        int thievingLevel = SkillProgress.level(player, "thieving");
        if (thievingLevel < profile.requiredLevel()) {
            player.sendSystemMessage(Component.literal("Tier " + profile.tier()
                            + " requires Thieving level " + profile.requiredLevel() + ".")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // beginAttempt can refuse the attempt; when it does, no roll, reward or penalty happens
        // here.
        if (!ThievingRewards.beginAttempt(player)) {
            return;
        }
        double successChance = pickpocketSuccessChance(player, profile);
        // Failure happens when the roll exceeds the chance. With a chance of 0.78, a roll of 0.80
        // fails and a roll of 0.78 succeeds.
        if (player.getRandom().nextDouble() > successChance) {
            // A negative result means no necklace charge was used and the stun goes ahead. Zero
            // means the last charge was just used.
            int remainingDodgyCharges = AccessoryEffects.tryPreventPickpocketStun(player);
            if (remainingDodgyCharges >= 0) {
                String chargeText = remainingDodgyCharges == 0
                        ? " The necklace crumbles to dust."
                        : " " + remainingDodgyCharges + " charges remain.";
                player.sendSystemMessage(Component.literal(
                                "Your dodgy necklace protects you from the failed pickpocket."
                                        + chargeText)
                        .withStyle(ChatFormatting.AQUA), true);
                return;
            }
            ThievingRewards.caught(player);
            player.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, PICKPOCKET_STUN_TICKS,
                    PICKPOCKET_STUN_AMPLIFIER, false, false, true));
            // Damage is 1 + 0.5 × tier, capped at 4: tier 1 deals 1.5 and tier 5 deals 3.5.
            float failureDamage = Math.min(4.0F, 1.0F + profile.tier() * 0.5F);
            player.hurt(player.damageSources().generic(), failureDamage);
            player.sendSystemMessage(Component.literal("You fail the Tier " + profile.tier()
                            + " pickpocket on " + npc.getName().getString()
                            + " and are stunned.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // The base roll is uniform and inclusive. For a profile of 3..9 it is 3 + nextInt(7), then
        // it is scaled by (1 + Thieving bonus), then by the activity increase and finally by the
        // thieving increase.
        int coins = profile.minimumCoins()
                + player.getRandom().nextInt(profile.maximumCoins() - profile.minimumCoins() + 1);
        coins = (int) Math.round(coins * (1.0D + SkillProgress.scaledBonus(
                player, "thieving", MAX_THIEVING_SUCCESS_BONUS)));
        coins = ThievingRewards.increased(ActivityCoinRewards.increased(coins));

        // Men pay at most 30 coins per pickpocket.
        if (npcId.getPath().equals("man")) {
            coins = Math.min(30, coins);
        }
        ThievingRewards.awardCoins(player, coins);
        long thievingXp = ThievingRewards.pickpocketExperience(
                profile.minimumCoins(), profile.maximumCoins(), profile.tier()
        );
        // XP is measured before and after, so the message shows the change SkillProgress actually
        // recorded rather than the requested amount.
        long beforeXp = SkillProgress.experience(player, "thieving");
        SkillProgress.addExperience(player, "thieving", thievingXp);
        long gainedXp = SkillProgress.experience(player, "thieving") - beforeXp;
        MutableComponent rewardText = Component.literal(coins + " coins");
        // Master farmers also give one seed, chosen uniformly from the herbs whose farming level
        // the player has reached. A full inventory drops it at the player's feet.
        if ("master_farmer".equals(npcId.getPath())) {
            int farmingLevel = SkillProgress.level(player, "farming");
            List<HerbloreContent.HerbEntry> seeds = HerbloreContent.HERBS.stream()
                    .filter(herb -> herb.farmingLevel() <= farmingLevel)
                    .toList();
            HerbloreContent.HerbEntry herb = seeds.get(player.getRandom().nextInt(seeds.size()));
            ItemStack seed = new ItemStack(herb.seed().get());
            rewardText.append(" and 1 ").append(seed.getHoverName());
            if (!player.addItem(seed)) {
                player.drop(seed, false);
            }
        }
        player.sendSystemMessage(Component.literal("Tier " + profile.tier()
                        + ": pickpocketed ").append(rewardText)
                .append(" from " + npc.getName().getString() + " and gained "
                        + gainedXp + " Thieving XP.")
                .withStyle(ChatFormatting.GOLD), true);
        // The rare-item rolls happen only after a successful pickpocket and do not depend on the
        // coin amount.
        rollVyreBloodShard(player, npcId);
        rollSpecialPickpocketLoot(player, npcId);
    }

    /**
     * The result is kept within 0.25..1.0 before the master-thief floor is applied.
     */
    private static double pickpocketSuccessChance(ServerPlayer player,
                                                  OsrsGeneratedContent.ThievingProfile profile) {
        int level = SkillProgress.level(player, "thieving");

        // Higher tiers start with a lower base chance; Thieving level adds a bonus on top.
        double baseChance = 0.90D - (profile.tier() - 1) * 0.12D;
        double levelBonus = SkillProgress.scaledBonus(
                player, "thieving", MAX_THIEVING_SUCCESS_BONUS);
        double successChance = Math.max(0.25D, Math.min(1.0D, baseChance + levelBonus));

        // At level 99, targets far enough below the player's level get a high success floor.
        if (level >= 99 && level - profile.requiredLevel() >= MASTER_THIEF_LEVEL_MARGIN) {
            successChance = Math.max(successChance, MASTER_THIEF_SUCCESS_FLOOR);
        }
        return successChance;
    }

    private static void rollSpecialPickpocketLoot(ServerPlayer player, ResourceLocation npcId) {
        String path = npcId.getPath();
        // The gem roll and the onyx roll are independent, so one pickpocket can award both.
        if ("ham_member".equals(path)) {
            if (player.getRandom().nextInt(HAM_GEM_ONE_IN) == 0) {
                String[] gems = {"uncut_sapphire", "uncut_emerald",
                        "uncut_ruby", "uncut_diamond"};
                // The gem is chosen uniformly from the four ids.
                String gemId = gems[player.getRandom().nextInt(gems.length)];
                givePickpocketReward(player, gemId,
                        "Rare H.A.M. gem table: " + titleCase(gemId) + "! (1/"
                                + HAM_GEM_ONE_IN + ")", ChatFormatting.AQUA);
            }
            if (player.getRandom().nextInt(HAM_ONYX_ONE_IN) == 0) {
                givePickpocketReward(player, "onyx",
                        "Very rare H.A.M. pickpocket: Onyx! (1/2,000)",
                        ChatFormatting.DARK_PURPLE);
            }
        } else if ("elf_archer".equals(path)
                && player.getRandom().nextInt(ELF_CRYSTAL_SEED_ONE_IN) == 0) {
            givePickpocketReward(player, "crystal_weapon_seed",
                    "Rare Elf pickpocket: Crystal weapon seed! (1/"
                            + ELF_CRYSTAL_SEED_ONE_IN + ")", ChatFormatting.LIGHT_PURPLE);
        }
    }

    /**
     * The id is resolved in this mod's namespace. An unregistered id is logged as an error and the
     * player gets neither the item nor the message.
     */
    private static void givePickpocketReward(ServerPlayer player, String itemPath,
                                             String message, ChatFormatting color) {
        ResourceLocation itemId = ResourceLocation.fromNamespaceAndPath("anotherscape", itemPath);
        Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.AIR);
        if (item == Items.AIR) {
            AnotherScape.LOGGER.error("Pickpocket reward item {} is not registered", itemId);
            return;
        }
        ItemStack reward = new ItemStack(item);
        if (!player.addItem(reward)) {
            player.drop(reward, false);
        }
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }

    /**
     * Turns "uncut_ruby" into "Uncut Ruby" by splitting on underscores and capitalising the first
     * letter of each part. It is only called with the fixed gem ids above.
     */
    private static String titleCase(String id) {
        StringBuilder result = new StringBuilder();
        for (String part : id.split("_")) {
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }

    private static void rollVyreBloodShard(ServerPlayer player, ResourceLocation npcId) {
        String path = npcId.getPath();
        // && binds tighter than ||, so the 1-in-1,000 roll is only made for the two vyrewatch ids;
        // other ids return before any random number is drawn.
        if (!"vyrewatch".equals(path) && !"vyrewatch_sentinel".equals(path)
                || player.getRandom().nextInt(VYRE_BLOOD_SHARD_ONE_IN) != 0) {
            return;
        }
        Item shard = BuiltInRegistries.ITEM.getOptional(BLOOD_SHARD).orElse(Items.AIR);
        if (shard == Items.AIR) {
            return;
        }
        ItemStack reward = new ItemStack(shard);
        if (!player.addItem(reward)) {
            player.drop(reward, false);
        }
        player.sendSystemMessage(Component.literal("Very rare pickpocket: Blood Shard! (1/1,000)")
                .withStyle(ChatFormatting.DARK_RED));
    }

    private static OsrsGeneratedContent.ThievingProfile thievingProfile(OsrsNpcEntity npc, ResourceLocation npcId) {
        // A generated profile always wins; the tag fallback is used only when the generated table
        // has none for this id.
        OsrsGeneratedContent.ThievingProfile generated = OsrsGeneratedContent.thievingProfile(npcId);
        if (generated != null) {
            return generated;
        }
        int tier = Math.max(0, Math.min(5, npc.getPersistentData().getInt(THIEVING_TIER_TAG)));
        if (tier == 0) {
            return null;
        }
        // Fallback tier thresholds: 1, 20, 40, 60, 80; coins start at 3*tier^2
        int requiredLevel = tier == 1 ? 1 : tier * 20 - 20;
        int minimumCoins = 3 * tier * tier;
        return new OsrsGeneratedContent.ThievingProfile(
                tier, requiredLevel, minimumCoins, minimumCoins * 3);
    }

    private static boolean isThievableNpc(OsrsNpcEntity npc, ResourceLocation npcId) {
        // Pets and boss-pet entity types are never thievable, even if a generated flag or an id
        // substring would match.
        if (npc.isPlayerPet() || generatedFlag("isBossPetEntity", npcId)) {
            return false;
        }
        if (generatedFlag("isThievableNpc", npcId)) {
            return true;
        }
        // Fallback substring test on the lowercased id, so any id containing "elf" or "guard", for
        // example "elf_archer", matches.
        String id = npcId.getPath().toLowerCase(Locale.ROOT);
        return containsAny(id, "guard", "vyrewatch", "vampyre", "elf", "farmer",
                "citizen", "banker", "exchange_clerk");
    }

    private static void handleHunterCatch(ServerPlayer player, OsrsNpcEntity npc,
                                          ResourceLocation npcId) {
        // The alive, removed and pet checks are repeated from the caller so this method can be
        // called on its own.
        HunterCatalog.Creature creature = HunterCatalog.creature(npcId.getPath());
        if (creature == null || !npc.isAlive() || npc.isRemoved() || npc.isPlayerPet()) {
            return;
        }
        if (SkillProgress.level(player, "hunter") < creature.level()) {
            player.sendSystemMessage(Component.literal(
                            creature.name() + " requires Hunter level " + creature.level() + ".")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // Butterflies and moths use the jar path and count toward rumours, unlike implings.
        if (creature.method() == HunterCatalog.Method.BUTTERFLY) {
            handleJarCatch(player, npc, npcId, "butterfly_jar", "Butterfly Jar",
                    "butterfly or moth",
                    HunterCatalog.butterflyExperience(creature.id()), true);
            return;
        }

        ItemStack held = player.getMainHandItem();
        // Only the registry path of the held item is compared, so any namespace's "bird_snare"
        // passes.
        String heldId = held.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(held.getItem()).getPath();
        boolean bird = generatedFlag("isHunterBird", npcId);
        boolean lizard = containsAny(npcId.getPath(), "lizard", "salamander");
        if (bird && !"bird_snare".equals(heldId)) {
            player.sendSystemMessage(Component.literal("Use a Bird Snare to catch this bird.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        if (lizard && !"lizard_net".equals(heldId)) {
            player.sendSystemMessage(Component.literal("Use a Lizard Net to catch this lizard or salamander.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        // Creatures that are neither birds nor lizards accept an empty hand or any listed Hunter
        // tool.
        if (!bird && !lizard && !held.isEmpty()
                && !Set.of("bird_snare", "lizard_net", "knife", "rope", "box_trap",
                "noose_wand", "teasing_stick", "rabbit_snare").contains(heldId)) {
            player.sendSystemMessage(Component.literal(
                            "Use an empty hand or an appropriate Hunter tool for this animal.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        // The reward is resolved before the NPC is discarded, so a creature with no configured
        // reward stays alive.
        ItemStack reward = guaranteedHunterReward(npcId, player);
        if (reward.isEmpty()) {
            player.sendSystemMessage(Component.literal(
                            "This Hunter creature has no catch reward configured yet.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // XP is max(10, rounded max health plus 6 for birds, 10 for lizards, 14 otherwise). A bird
        // with 8 max health gives 14.
        long xp = Math.max(10L, Math.round(npc.getMaxHealth())
                + (bird ? 6L : lizard ? 10L : 14L));
        String caughtName = npc.getName().getString();
        // The name is captured before discard because the entity is gone afterwards.
        npc.discard();
        giveOrDrop(player, reward);
        // The bonus catch is a separate copy of the first reward, rolled against
        // SkillProgress.chance for Hunter with 0.25 as the argument.
        if (player.getRandom().nextDouble()
                < SkillProgress.chance(player, "hunter", 0.25D)) {
            giveOrDrop(player, reward.copy());
            AnotherScapeAdvancements.recordSkillingProc(player, "hunter");
        }
        Item petItem = OsrsGeneratedContent.bossPetDropItem(npcId);
        int petRate = OsrsGeneratedContent.bossPetDropDenominator(npcId);
        // The pet roll happens only when the generated tables give both a real item and a positive
        // denominator; a denominator of 5,000 means a 1-in-5,000 chance per catch.
        if (petItem != null && petItem != Items.AIR && petRate > 0
                && player.getRandom().nextInt(petRate) == 0) {
            ItemStack pet = BossPetItem.createReward(petItem, player.registryAccess());
            giveOrDrop(player, pet);
            PetAcquisitionEffects.announce(player, pet,
                    Component.literal(caughtName + " Hunter catch"),
                    player.serverLevel(), player.getX(), player.getY(), player.getZ());
        }
        SkillProgress.addExperience(player, "hunter", xp);
        AnotherScapeAdvancements.recordHunterCatch(player, npcId);
        HunterRumours.recordCatch(player, npcId.getPath());
        player.sendSystemMessage(Component.literal(
                "Caught " + caughtName + " and received "
                        + reward.getHoverName().getString() + ".")
                .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Implings need a level from implingLevel. Unknown impling ids get a message instead of a
     * catch, and impling catches never count toward rumours.
     */
    private static void handleImplingCatch(ServerPlayer player, OsrsNpcEntity npc,
                                           ResourceLocation npcId) {
        if (!npc.isAlive() || npc.isRemoved() || npc.isPlayerPet()) {
            return;
        }
        String type = npcId.getPath();
        int requiredLevel = implingLevel(type);
        if (requiredLevel < 0) {
            player.sendSystemMessage(Component.literal("This impling tier is not configured yet.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (SkillProgress.level(player, "hunter") < requiredLevel) {
            player.sendSystemMessage(Component.literal(
                            npc.getName().getString() + " requires Hunter level "
                                    + requiredLevel + ".")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        handleJarCatch(player, npc, npcId, "impling_jar", "Impling Jar",
                "impling", implingExperience(type), false);
    }

    /**
     * The checks run in this order: net, empty jar, registered jar item. Nothing is consumed until
     * all of them pass. Creative players (instabuild) keep their jar.
     */
    private static void handleJarCatch(ServerPlayer player, OsrsNpcEntity npc,
                                       ResourceLocation npcId, String jarId, String jarName,
                                       String creatureName, long xp, boolean countsForRumours) {
        ItemStack held = player.getMainHandItem();
        String heldId = held.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(held.getItem()).getPath();
        if (!"butterfly_net".equals(heldId)) {
            player.sendSystemMessage(Component.literal(
                            "Use a Butterfly Net to catch this " + creatureName + ".")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        int jarSlot = findEmptyHunterJar(player, jarId);
        if (jarSlot < 0) {
            player.sendSystemMessage(Component.literal(
                            "You need an empty " + jarName + " to catch this "
                                    + creatureName + ".")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        Item jarItem = BuiltInRegistries.ITEM.getOptional(
                ResourceLocation.fromNamespaceAndPath("anotherscape", jarId)
        ).orElse(Items.AIR);
        if (jarItem == Items.AIR) {
            player.sendSystemMessage(Component.literal("The " + jarName + " item is not registered.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (!player.getAbilities().instabuild) {
            player.getInventory().getItem(jarSlot).shrink(1);
        }

        String caughtName = npc.getName().getString();
        ItemStack reward = new ItemStack(jarItem);
        // The custom name and the HunterCatch data mark the jar as filled, which is what stops
        // findEmptyHunterJar from picking it as empty.
        reward.set(DataComponents.CUSTOM_NAME, Component.literal(caughtName + " jar")
                .withStyle(ChatFormatting.GOLD));
        CompoundTag catchData = new CompoundTag();
        catchData.putString("HunterCatch", npcId.toString());
        reward.set(DataComponents.CUSTOM_DATA, CustomData.of(catchData));

        npc.discard();
        giveOrDrop(player, reward);
        SkillProgress.addExperience(player, "hunter", xp);
        AnotherScapeAdvancements.recordHunterCatch(player, npcId);
        if (countsForRumours) {
            HunterRumours.recordCatch(player, npcId.getPath());
        }
        player.sendSystemMessage(Component.literal(
                        "Caught " + caughtName + " and gained " + xp + " Hunter XP.")
                .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Returns the first inventory slot holding this mod's jar with no custom name and no
     * HunterCatch entry, or -1 when there is none.
     */
    private static int findEmptyHunterJar(ServerPlayer player, String jarId) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()
                    && ResourceLocation.fromNamespaceAndPath("anotherscape", jarId)
                    .equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                    && stack.get(DataComponents.CUSTOM_NAME) == null
                    && !stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .contains("HunterCatch")) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Hunter level needed for each impling id; -1 marks an id with no entry.
     */
    public static int implingLevel(String type) {
        return switch (type) {
            case "baby_impling" -> 17;
            case "young_impling" -> 22;
            case "gourmet_impling" -> 28;
            case "earth_impling" -> 36;
            case "essence_impling" -> 42;
            case "eclectic_impling" -> 50;
            case "nature_impling" -> 58;
            case "magpie_impling" -> 65;
            case "ninja_impling" -> 74;
            case "crystal_impling" -> 80;
            case "dragon_impling" -> 83;
            case "lucky_impling" -> 89;
            default -> -1;
        };
    }

    /**
     * Catch XP for each impling id. Unknown ids return 0, but handleImplingCatch stops them
     * earlier through implingLevel.
     */
    public static long implingExperience(String type) {
        return switch (type) {
            case "baby_impling" -> 18L;
            case "young_impling" -> 20L;
            case "gourmet_impling" -> 22L;
            case "earth_impling" -> 25L;
            case "essence_impling" -> 27L;
            case "eclectic_impling" -> 30L;
            case "nature_impling" -> 34L;
            case "magpie_impling" -> 44L;
            case "ninja_impling" -> 50L;
            case "crystal_impling" -> 60L;
            case "dragon_impling" -> 65L;
            case "lucky_impling" -> 80L;
            default -> 0L;
        };
    }

    /**
     * Returns the first drop in table order whose effectiveOneIn is 1 or lower and whose item
     * resolves to something other than air. Its count is uniform between min and max, with the
     * minimum raised to 1, so min 0 and max 3 gives 1..3. EMPTY means no such drop exists.
     */
    private static ItemStack guaranteedHunterReward(ResourceLocation npcId, ServerPlayer player) {
        OsrsGeneratedContent.NpcLoot loot = OsrsGeneratedContent.npcLoot(npcId);
        if (loot == null || loot.drops() == null) {
            return ItemStack.EMPTY;
        }
        for (OsrsGeneratedContent.NpcDrop drop : loot.drops()) {
            if (drop.effectiveOneIn() > 1) {
                continue;
            }
            Item item = BuiltInRegistries.ITEM.get(drop.itemId());
            if (item == null || item == Items.AIR) {
                continue;
            }
            int minimum = Math.max(1, drop.minCount());
            int maximum = Math.max(minimum, drop.maxCount());
            return new ItemStack(item, minimum + player.getRandom().nextInt(maximum - minimum + 1));
        }
        return ItemStack.EMPTY;
    }

    public static Component hunterTaskStatus(ServerPlayer player) {
        return HunterRumours.status(player);
    }

    /**
     * Calls a static boolean method on the generated content class by name, so ids without that
     * method still work. Any non-Boolean result counts as false. When reflection fails, substring
     * guesses stand in for a few flag names, and every other name, including isBossPetEntity, is
     * false.
     */
    private static boolean generatedFlag(String methodName, ResourceLocation npcId) {
        try {
            Class<?> generated = Class.forName(
                    "com.alsavia.anotherscape.generated.OsrsGeneratedContent");
            Method method = generated.getMethod(methodName, ResourceLocation.class);
            Object result = method.invoke(null, npcId);
            return result instanceof Boolean value && value;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            String id = npcId.getPath();
            return switch (methodName) {
                case "isThievableNpc" -> false;
                case "isHunterRumourMaster" -> containsAny(id, "hunter_master", "rumour_master");
                case "isHunterBird" -> containsAny(id,
                        "bird", "swift", "wagtail", "warbler");
                case "isHunterNpc" -> containsAny(id,
                        "bird", "swift", "wagtail", "warbler", "chinchompa",
                        "herbiboar", "lizard", "salamander", "antelope");
                default -> false;
            };
        }
    }

    /**
     * The stack is copied so the caller's stack is never changed by the insert. Whatever is left
     * after a partial insert is dropped at the player's feet.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        ItemStack copy = stack.copy();
        if (!player.getInventory().add(copy) && !copy.isEmpty()) {
            player.drop(copy, false);
        }
    }

    /**
     * Plain substring match; true as soon as one term occurs anywhere in the value.
     */
    private static boolean containsAny(String value, String... terms) {
        for (String term : terms) {
            if (value.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When Curios holds or accepts the pouch, every inventory pouch is removed. Otherwise the
     * first inventory pouch is kept, extra ones are cleared and a new one is added if none was
     * found. If the inventory is full the add fails, and the next tick check tries again.
     */
    private static void ensurePermanentPouch(ServerPlayer player) {
        if (equipPouchWithCurios(player)) {
            removeInventoryPouches(player);
            return;
        }

        boolean found = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.COIN_POUCH.get())) {
                if (!found) {
                    found = true;
                } else {
                    player.getInventory().setItem(slot, ItemStack.EMPTY);
                }
            }
        }
        if (!found) {
            player.getInventory().add(new ItemStack(ModItems.COIN_POUCH.get()));
        }
    }


    /**
     * Uses reflection so the game runs without Curios; any reflection or cast failure returns
     * false and the pouch goes to the inventory instead. It returns true if a pouch is already
     * equipped in any curio slot or one was just put in the belt.
     */
    private static boolean equipPouchWithCurios(ServerPlayer player) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object optionalValue = getCuriosInventory.invoke(null, player);
            if (!(optionalValue instanceof Optional<?> optional) || optional.isEmpty()) {
                return false;
            }

            Object handler = optional.get();
            Method findCurios = handler.getClass().getMethod("findCurios", Predicate.class);
            Predicate<ItemStack> predicate = stack -> stack.is(ModItems.COIN_POUCH.get());
            Object found = findCurios.invoke(handler, predicate);
            if (found instanceof Iterable<?> iterable && iterable.iterator().hasNext()) {
                return true;
            }

            Method getStacksHandler = handler.getClass().getMethod("getStacksHandler", String.class);
            Object beltOptionalValue = getStacksHandler.invoke(handler, "belt");
            if (!(beltOptionalValue instanceof Optional<?> beltOptional) || beltOptional.isEmpty()) {
                return false;
            }

            Object beltHandler = beltOptional.get();
            Object stacks = beltHandler.getClass().getMethod("getStacks").invoke(beltHandler);
            int slots = (Integer) stacks.getClass().getMethod("getSlots").invoke(stacks);
            if (slots <= 0) {
                return false;
            }

            // With two or more belt slots the pouch goes in slot 1, and with one slot it goes in
            // slot 0.
            int pouchSlot = Math.min(1, slots - 1);
            Method getStackInSlot = stacks.getClass().getMethod("getStackInSlot", int.class);
            Method setStackInSlot = stacks.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
            // Whatever already sat in that slot is cleared and returned to the inventory, or
            // dropped, before the pouch replaces it.
            Object displacedValue = getStackInSlot.invoke(stacks, pouchSlot);
            if (displacedValue instanceof ItemStack displaced && !displaced.isEmpty()) {
                ItemStack returned = displaced.copy();
                setStackInSlot.invoke(stacks, pouchSlot, ItemStack.EMPTY);
                if (!player.getInventory().add(returned) && !returned.isEmpty()) {
                    player.drop(returned, false);
                }
            }

            Method setEquippedCurio = handler.getClass().getMethod(
                    "setEquippedCurio", String.class, int.class, ItemStack.class);
            setEquippedCurio.invoke(
                    handler, "belt", pouchSlot, new ItemStack(ModItems.COIN_POUCH.get()));
            return true;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            return false;
        }
    }

    private static void removeInventoryPouches(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.COIN_POUCH.get())) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Services are always placed in the overworld, whatever dimension the logging-in player is in.
     * The search box reaches 48 blocks horizontally and the full world height above and below the
     * portal, so mobs that drifted vertically are still found.
     */
    private static void ensureSpawnServices(ServerPlayer player) {
        ServerLevel level = player.getServer().overworld();
        BlockPos portal = VanillaWorldGateway.ensureOverworldEndpoint(level);
        BlockPos arrival = portal.relative(VanillaWorldGateway.OVERWORLD_FACING, 2);
        double worldHeight = level.getMaxBuildHeight() - level.getMinBuildHeight();
        AABB search = new AABB(portal).inflate(48.0D, worldHeight, 48.0D);

        // The banker stands three blocks clockwise of the arrival point facing yaw 0, and the
        // clerk stands three blocks the other way facing yaw 180.
        ensureSpawnService(
                level,
                ModEntities.BANKER.get(),
                search,
                arrival.relative(VanillaWorldGateway.OVERWORLD_FACING.getClockWise(),
                        GATEWAY_SERVICE_SIDE_OFFSET),
                "banker",
                0.0F
        );
        ensureSpawnService(
                level,
                ModEntities.EXCHANGE_CLERK.get(),
                search,
                arrival.relative(VanillaWorldGateway.OVERWORLD_FACING.getClockWise(),
                        -GATEWAY_SERVICE_SIDE_OFFSET),
                "exchange_clerk",
                180.0F
        );
    }

    /**
     * Reuses an existing mob when one is found and otherwise creates one; if type.create returns
     * null, nothing happens. The mob is re-tagged, made persistent, frozen with no AI, snapped to
     * the block centre and turned to the yaw each time. It is added to the level only when it is
     * new.
     */
    private static void ensureSpawnService(ServerLevel level, EntityType<? extends Mob> type,
                                           AABB search, BlockPos home, String slot, float yaw) {
        Mob service = findSpawnService(level, type, search, home, slot);
        if (service == null) {
            service = type.create(level);
        }
        if (service == null) {
            return;
        }

        service.getPersistentData().putString(GATEWAY_SERVICE_SLOT_TAG, slot);
        service.setPersistenceRequired();
        service.setNoAi(true);
        service.setTarget(null);
        service.getNavigation().stop();
        service.moveTo(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D, yaw, 0.0F);
        service.setYRot(yaw);
        service.setYBodyRot(yaw);
        service.setYHeadRot(yaw);
        service.setDeltaMovement(Vec3.ZERO);
        if (!service.isAddedToLevel()) {
            level.addFreshEntity(service);
        }
    }

    /**
     * Prefers the nearest mob already tagged for this slot and falls back to the nearest untagged
     * one. Mobs tagged for a different slot are never taken. Distances are squared distances to
     * the centre of the home block.
     */
    private static Mob findSpawnService(ServerLevel level, EntityType<? extends Mob> type,
                                        AABB search, BlockPos home, String slot) {
        Mob nearestTagged = null;
        Mob nearestAvailable = null;
        double taggedDistance = Double.MAX_VALUE;
        double availableDistance = Double.MAX_VALUE;

        for (Mob candidate : level.getEntitiesOfClass(
                Mob.class, search, entity -> entity.isAlive() && entity.getType() == type)) {
            double distance = candidate.distanceToSqr(Vec3.atCenterOf(home));
            String assignedSlot = candidate.getPersistentData().getString(GATEWAY_SERVICE_SLOT_TAG);
            if (slot.equals(assignedSlot) && distance < taggedDistance) {
                nearestTagged = candidate;
                taggedDistance = distance;
            } else if (assignedSlot.isEmpty() && distance < availableDistance) {
                nearestAvailable = candidate;
                availableDistance = distance;
            }
        }
        return nearestTagged == null ? nearestAvailable : nearestTagged;
    }
}
