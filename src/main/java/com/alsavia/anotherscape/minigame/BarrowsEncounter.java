/*
 * Runs a six-brother crypt minigame in the OSRS map dimension, driven entirely by static NeoForge
 * event handlers. A player's progress lives in their persistent data as a six-bit killed mask and
 * the id of the brother currently fighting them. Each spawned brother carries tags in its own
 * persistent data: an encounter flag, its id, its owner's UUID and whether it is the bottom
 * brother. Right-clicks near a mound, a sarcophagus or the central chest are routed to crypt
 * entry, brother spawning or chest logic. Deaths set mask bits. The required order is five
 * brothers from their crypts, then the last one from the chest, then claiming the reward, which
 * resets all progress.
 */
package com.alsavia.anotherscape.minigame;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.loot.ActivityRewardSources;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.loot.OsrsNpcDrops;
import com.alsavia.anotherscape.magic.RuneType;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class BarrowsEncounter {
    /**
     * The killed-mask and active-brother keys are written on the player; the remaining four keys
     * are written on the spawned brother NPC.
     */
    private static final String KILLED_MASK = "anotherscapeBarrowsKilledMask";
    private static final String ACTIVE_BROTHER_ID = "anotherscapeBarrowsActiveBrother";
    private static final String ENCOUNTER_NPC = "anotherscapeBarrowsBrother";
    private static final String BROTHER_ID = "anotherscapeBarrowsBrotherId";
    private static final String OWNER = "anotherscapeBarrowsOwner";
    private static final String BOTTOM_BROTHER = "anotherscapeBarrowsBottomBrother";
    /**
     * The low six bits, one per Brother ordinal; every mask read is ANDed with this so any stray
     * higher bits never count as kills.
     */
    private static final int ALL_BROTHERS = 0b00111111;
    /**
     * Measured in OSRS tiles on both axes, so near() accepts an 11 by 11 tile square around each
     * target.
     */
    private static final int INTERACTION_RADIUS_TILES = 5;
    /**
     * The chest tile is the chest's click target, the bottom brother's spawn point and the
     * teleport target when redirecting the last brother.
     */
    private static final int CHEST_X = 3551;
    private static final int CHEST_Y = 9694;
    /**
     * Where claimChest sends the player after paying out.
     */
    private static final int SURFACE_RETURN_X = 3564;
    private static final int SURFACE_RETURN_Y = 3288;
    // Brothers that died while their owner was offline, applied when the owner logs in.
    private static final Map<UUID, String> PENDING_DEATHS = new HashMap<>();

    /**
     * Twenty-four equipment ids; claimChest picks one uniformly and resolves it under the
     * anotherscape namespace, while displayDrops resolves it through ActivityRewardSources.id.
     */
    private static final List<String> BARROWS_REWARDS = List.of(
            "ahrims_hood",
            "ahrims_robetop",
            "ahrims_robeskirt",
            "ahrims_staff",
            "dharoks_helm",
            "dharoks_platebody",
            "dharoks_platelegs",
            "dharoks_greataxe",
            "guthans_helm",
            "guthans_platebody",
            "guthans_chainskirt",
            "guthans_warspear",
            "karils_coif",
            "karils_leathertop",
            "karils_leatherskirt",
            "karils_crossbow",
            "torags_helm",
            "torags_platebody",
            "torags_platelegs",
            "torags_hammers",
            "veracs_helm",
            "veracs_brassard",
            "veracs_platelegs",
            "veracs_flail"
    );

    /**
     * No instances; all state and behaviour are static.
     */
    private BarrowsEncounter() {
    }

    /**
     * Builds the drop table shown to players from the same numbers claimChest uses; an equipment
     * id not in the registry, or resolving to air, is left out of the list.
     */
    public static List<OsrsNpcDrops.DisplayDrop> displayDrops() {
        List<OsrsNpcDrops.DisplayDrop> result = new ArrayList<>();
        for (String reward : BARROWS_REWARDS) {
            // Each piece gets rarity 102 * 24 = 2448, the 1/102 equipment roll times the 1/24
            // piece choice.
            BuiltInRegistries.ITEM.getOptional(ActivityRewardSources.id(reward))
                    .filter(item -> item != Items.AIR)
                    .ifPresent(item -> result.add(new OsrsNpcDrops.DisplayDrop(
                            new ItemStack(item), 1, 1, 102 * BARROWS_REWARDS.size(), "Unique",
                            "Seven independent equipment rolls per chest. Each roll has a 1/102 equipment chance, then chooses one of 24 pieces.")));
        }
        // Weight 4 because each rune roll picks one of four runes uniformly; the range 100..250
        // matches 100 + nextInt(151) in claimChest.
        result.add(new OsrsNpcDrops.DisplayDrop(
                new ItemStack(RuneType.MIND.item()), 100, 250, 4, "Runes",
                "Per rune roll; three rune rolls per chest."));
        result.add(new OsrsNpcDrops.DisplayDrop(
                new ItemStack(RuneType.CHAOS.item()), 50, 120, 4, "Runes",
                "Per rune roll; three rune rolls per chest."));
        result.add(new OsrsNpcDrops.DisplayDrop(
                new ItemStack(RuneType.DEATH.item()), 25, 80, 4, "Runes",
                "Per rune roll; three rune rolls per chest."));
        result.add(new OsrsNpcDrops.DisplayDrop(
                new ItemStack(RuneType.BLOOD.item()), 15, 50, 4, "Runes",
                "Per rune roll; three rune rolls per chest."));
        // 2..8 piles matches 2 + nextInt(7) in claimChest.
        result.add(new OsrsNpcDrops.DisplayDrop(
                new ItemStack((ItemLike) ModItems.COINS_1000.get()), 2, 8, 1, "Coins",
                "Per chest: 2,000-8,000 GP in 1,000-GP coin piles."));
        // Callers receive an unmodifiable list.
        return List.copyOf(result);
    }

    /**
     * Performs the same geometry test as interact without any side effects, converting block X and
     * Z to OSRS tile coordinates first.
     */
    public static boolean isInteractivePosition(BlockPos position) {
        int osrsX = OsrsMapData.osrsX(position.getX());
        int osrsY = OsrsMapData.osrsY(position.getZ());
        if (near(osrsX, osrsY, CHEST_X, CHEST_Y, INTERACTION_RADIUS_TILES)) {
            return true;
        }
        for (Brother brother : Brother.values()) {
            if (near(osrsX, osrsY, brother.surfaceX, brother.surfaceY, INTERACTION_RADIUS_TILES)
                    || near(osrsX, osrsY, brother.cryptX, brother.cryptY, INTERACTION_RADIUS_TILES)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the player's active-brother tag; it does not check whether the NPC is still alive
     * in the world.
     */
    public static boolean hasActiveBoss(ServerPlayer player) {
        return player != null && activeBrotherState(player) != null;
    }

    /**
     * Runs at highest priority and only for the main hand, server side, in the OSRS dimension. A
     * handled click is cancelled with SUCCESS so normal block use does not also happen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }
        if (interact(player, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Checks the chest first, then each brother's mound before its sarcophagus. The first match
     * wins, which settles any overlap between the squares.
     */
    private static boolean interact(ServerPlayer player, BlockPos clicked) {
        int osrsX = OsrsMapData.osrsX(clicked.getX());
        int osrsY = OsrsMapData.osrsY(clicked.getZ());
        if (near(osrsX, osrsY, CHEST_X, CHEST_Y, INTERACTION_RADIUS_TILES)) {
            useChest(player);
            return true;
        }
        for (Brother brother : Brother.values()) {
            if (near(osrsX, osrsY, brother.surfaceX, brother.surfaceY, INTERACTION_RADIUS_TILES)) {
                enterCrypt(player, brother);
                return true;
            }
            if (near(osrsX, osrsY, brother.cryptX, brother.cryptY, INTERACTION_RADIUS_TILES)) {
                useSarcophagus(player, brother);
                return true;
            }
        }
        return false;
    }

    /**
     * Crypts are on plane 3; the arrival point defaults to the sarcophagus tile with a 7-block
     * minimum distance, and Karil uses his own offset arrival.
     */
    private static void enterCrypt(ServerPlayer player, Brother brother) {
        CryptArrival arrival = brother.arrival;
        teleport(player, arrival.x(), arrival.y(), 3, arrival.minimumDistanceBlocks());
        player.sendSystemMessage(Component.literal("You descend into " + brother.displayName
                + "'s crypt. Right-click the sarcophagus to awaken him.")
                .withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Handles a sarcophagus click in this order: an already killed brother sends the player up, an
     * active fight blocks a second spawn, and at five kills this unkilled brother must be the last
     * one, so the player is sent to the chest instead.
     */
    private static void useSarcophagus(ServerPlayer player, Brother brother) {
        int mask = killedMask(player);
        if ((mask & brother.bit()) != 0) {
            teleport(player, brother.surfaceX, brother.surfaceY, 0, 3);
            player.sendSystemMessage(Component.literal("The sarcophagus is empty. You climb back to the surface.")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        Brother active = activeBrotherState(player);
        if (active != null) {
            player.sendSystemMessage(Component.literal("Defeat " + active.displayName + " before disturbing another coffin.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // Example: a mask of 0b011111 has five bits, so the sixth brother's coffin redirects to
        // the chest.
        int defeated = Integer.bitCount(mask & ALL_BROTHERS);
        if (defeated >= 5) {
            teleport(player, CHEST_X, CHEST_Y, 0, 8);
            player.sendSystemMessage(Component.literal(brother.displayName
                    + " is the last brother. He waits beyond the tunnels—right-click the central coffer.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }
        spawnBrother(player, brother, false);
    }

    /**
     * Below five kills the chest stays sealed. At exactly five, it spawns the remaining brother at
     * the chest. At six, it pays out.
     */
    private static void useChest(ServerPlayer player) {
        int mask = killedMask(player);
        int defeated = Integer.bitCount(mask & ALL_BROTHERS);
        if (defeated < 5) {
            player.sendSystemMessage(Component.literal("The coffer is sealed. Defeat five Barrows brothers in their crypts first ("
                    + defeated + "/5).").withStyle(ChatFormatting.RED), true);
            return;
        }
        if (defeated == 5) {
            Brother active = activeBrotherState(player);
            if (active != null) {
                player.sendSystemMessage(Component.literal("The coffer will not open while "
                        + active.displayName + " still stands.").withStyle(ChatFormatting.RED), true);
                return;
            }
            // With exactly five bits set, exactly one brother is left; the null check only guards
            // the loop's fallback.
            Brother remaining = remainingBrother(mask);
            if (remaining == null) {
                return;
            }
            spawnBrother(player, remaining, true);
            player.sendSystemMessage(Component.literal("The final coffin opens below: "
                    + remaining.displayName + " rises between you and the reward.")
                    .withStyle(ChatFormatting.DARK_RED));
            return;
        }

        claimChest(player);
    }

    /**
     * Bottom brothers spawn by the chest on plane 0, crypt brothers at the sarcophagus on plane 3.
     * If creation fails, the player is told and no state changes.
     */
    private static void spawnBrother(ServerPlayer player, Brother brother, boolean bottom) {
        ServerLevel level = player.serverLevel();
        int spawnX = bottom ? CHEST_X : brother.cryptX;
        int spawnY = bottom ? CHEST_Y : brother.cryptY;
        int plane = bottom ? 0 : 3;
        BlockPos position = OsrsMapTraversal.prepareNearbyCoordinate(level, spawnX, spawnY, plane, 3);
        EntityType<OsrsNpcEntity> type = brother.entityType.get();
        OsrsNpcEntity npc = type.create(level);
        if (npc == null) {
            player.sendSystemMessage(Component.literal("The coffin stirs, but its occupant could not be summoned.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The yaw is turned 180 degrees from the player's, so the NPC faces back toward them.
        npc.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5,
                player.getYRot() + 180.0F, 0.0F);
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(position), MobSpawnType.EVENT, null);
        // Persistence keeps the brother from despawning, and all tags are written before
        // addFreshEntity so the event handlers recognise it from its first tick.
        npc.setPersistenceRequired();
        npc.getPersistentData().putBoolean(ENCOUNTER_NPC, true);
        npc.getPersistentData().putString(BROTHER_ID, brother.id);
        npc.getPersistentData().putUUID(OWNER, player.getUUID());
        npc.getPersistentData().putBoolean(BOTTOM_BROTHER, bottom);
        level.addFreshEntity(npc);
        // The active id is set only after a successful spawn; it is what blocks other coffins and
        // the chest until the brother dies.
        player.getPersistentData().putString(ACTIVE_BROTHER_ID, brother.id);
        npc.setTarget(player);
        level.playSound(null, position, SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 0.65F, 0.75F);
    }

    /**
     * Isolates runs in both directions: a player who is not the owner cannot hurt an encounter
     * brother, and the brother cannot hurt anyone but its owner. Damage whose source entity is
     * neither a player nor a brother is untouched.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof OsrsNpcEntity brother && isEncounterBrother(brother)
                && event.getSource().getEntity() instanceof ServerPlayer attacker
                && !isOwner(brother, attacker)) {
            event.setCanceled(true);
            attacker.sendSystemMessage(Component.literal("This brother belongs to another player's Barrows run.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer victim
                && event.getSource().getEntity() instanceof OsrsNpcEntity brother
                && isEncounterBrother(brother)
                && !isOwner(brother, victim)) {
            event.setCanceled(true);
        }
    }

    /**
     * Adjusts outgoing brother damage before it applies. Dharok scales with his own missing
     * health: at 40% health, missing is 0.6 and the multiplier is 1 + 1.5 * 0.6 = 1.9, ranging
     * from 1.0 at full health up to 2.5. Verac always deals 15% more.
     */
    @SubscribeEvent
    public static void onDamageBefore(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof OsrsNpcEntity brother) || !isEncounterBrother(brother)) {
            return;
        }
        String id = brother.getPersistentData().getString(BROTHER_ID);
        if (id.equals("dharok")) {
            float missing = 1.0F - brother.getHealth() / brother.getMaxHealth();
            event.setNewDamage(event.getNewDamage() * (1.0F + 1.5F * missing));
        } else if (id.equals("verac")) {
            event.setNewDamage(event.getNewDamage() * 1.15F);
        }
    }

    /**
     * Applies only after damage above zero has landed on the brother's own owner. Effects last 100
     * ticks, or 80 for Torag, at amplifier 0. Guthan heals half the damage dealt on a 1-in-4 roll.
     * Dharok and Verac add nothing here.
     */
    @SubscribeEvent
    public static void onDamageAfter(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getSource().getEntity() instanceof OsrsNpcEntity brother)
                || !isEncounterBrother(brother) || !isOwner(brother, player)) {
            return;
        }
        switch (brother.getPersistentData().getString(BROTHER_ID)) {
            case "ahrim" -> player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
            case "guthan" -> {
                if (brother.getRandom().nextInt(4) == 0) {
                    brother.heal(event.getNewDamage() * 0.50F);
                }
            }
            case "karil" -> player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 0));
            case "torag" -> player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 0));
            default -> {
            }
        }
    }

    /**
     * An offline owner gets the kill queued for login; an unknown brother id records nothing. The
     * active id is cleared only when it names this brother, so another brother's fight is not
     * lost.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBrotherDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity npc)
                || !isEncounterBrother(npc)
                || !npc.getPersistentData().hasUUID(OWNER)) {
            return;
        }
        UUID ownerId = npc.getPersistentData().getUUID(OWNER);
        ServerPlayer owner = npc.getServer() == null ? null
                : npc.getServer().getPlayerList().getPlayer(ownerId);
        Brother brother = Brother.byId(npc.getPersistentData().getString(BROTHER_ID));
        if (owner == null && brother != null) {
            PENDING_DEATHS.put(ownerId, brother.id);
        }
        if (owner == null || brother == null) {
            return;
        }
        // Example: mask 0b000111 with Torag (ordinal 4, bit 16) becomes 0b010111, reported as 4/6.
        int mask = killedMask(owner) | brother.bit();
        owner.getPersistentData().putInt(KILLED_MASK, mask);
        if (brother.id.equals(owner.getPersistentData().getString(ACTIVE_BROTHER_ID))) {
            owner.getPersistentData().remove(ACTIVE_BROTHER_ID);
        }
        int defeated = Integer.bitCount(mask & ALL_BROTHERS);
        owner.sendSystemMessage(Component.literal("Barrows: " + brother.displayName + " defeated ("
                + defeated + "/6).").withStyle(ChatFormatting.GOLD));
        if (defeated == 5) {
            owner.sendSystemMessage(Component.literal("Five coffins are empty. Enter the remaining crypt to reach the tunnels.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        } else if (defeated == 6) {
            owner.sendSystemMessage(Component.literal("All six brothers are defeated. Right-click the central coffer for your reward.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * PENDING_DEATHS.remove yields null when nothing is queued, and byId(null) matches no brother,
     * so most logins return early. The map holds one brother per owner, so a later offline death
     * replaces an earlier one.
     */
    @SubscribeEvent
    public static void onOwnerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer owner)) {
            return;
        }
        Brother brother = Brother.byId(PENDING_DEATHS.remove(owner.getUUID()));
        if (brother == null) {
            return;
        }
        owner.getPersistentData().putInt(KILLED_MASK, killedMask(owner) | brother.bit());
        if (brother.id.equals(owner.getPersistentData().getString(ACTIVE_BROTHER_ID))) {
            owner.getPersistentData().remove(ACTIVE_BROTHER_ID);
        }
    }

    /**
     * Lowest priority clears whatever other handlers added, so rewards come only from the chest.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void suppressBrotherDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof OsrsNpcEntity npc && isEncounterBrother(npc)) {
            event.getDrops().clear();
        }
    }

    /**
     * Makes seven equipment rolls at 1/102 each, each picking a piece uniformly; an unregistered
     * piece is neither given nor named. Then come three rune rolls and one coin stack. Progress is
     * cleared only after everything is handed out, and then the player is sent to the surface.
     */
    private static void claimChest(ServerPlayer player) {
        List<String> specialRewards = new ArrayList<>();
        for (int roll = 0; roll < 7; roll++) {
            if (player.getRandom().nextInt(102) == 0) {
                String id = BARROWS_REWARDS.get(player.getRandom().nextInt(BARROWS_REWARDS.size()));
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id));
                if (item != Items.AIR) {
                    ItemStack reward = new ItemStack(item);
                    giveOrDrop(player, reward);
                    specialRewards.add(reward.getHoverName().getString());
                }
            }
        }

        RuneType[] runes = {
                RuneType.MIND, RuneType.CHAOS, RuneType.DEATH, RuneType.BLOOD
        };
        // Each roll picks a rune uniformly, then a quantity: for example CHAOS gives 50 +
        // nextInt(71), which is 50..120.
        for (int roll = 0; roll < 3; roll++) {
            RuneType rune = runes[player.getRandom().nextInt(runes.length)];
            int quantity = switch (rune) {
                case MIND -> 100 + player.getRandom().nextInt(151);
                case CHAOS -> 50 + player.getRandom().nextInt(71);
                case DEATH -> 25 + player.getRandom().nextInt(56);
                case BLOOD -> 15 + player.getRandom().nextInt(36);
                default -> 1;
            };
            giveOrDrop(player, new ItemStack(rune.item(), quantity));
        }

        // nextInt(7) gives 0..6, so 2..8 piles of the 1000-coin item, which is 2000..8000 coins.
        int coinPiles = 2 + player.getRandom().nextInt(7);
        giveOrDrop(player, new ItemStack((ItemLike) ModItems.COINS_1000.get(), coinPiles));

        player.getPersistentData().remove(KILLED_MASK);
        player.getPersistentData().remove(ACTIVE_BROTHER_ID);
        levelRewardFeedback(player, specialRewards, coinPiles);
        teleport(player, SURFACE_RETURN_X, SURFACE_RETURN_Y, 0, 3);
    }

    private static void levelRewardFeedback(ServerPlayer player,
            List<String> specialRewards, int coinPiles) {
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9F, 1.0F);
        // The message colour turns light purple whenever at least one equipment piece dropped.
        String suffix = specialRewards.isEmpty()
                ? " No Barrows equipment this time."
                : " Equipment: " + String.join(", ", specialRewards) + ".";
        player.sendSystemMessage(Component.literal("The coffer yields runes, "
                + (coinPiles * 1000) + " coins." + suffix)
                .withStyle(specialRewards.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Logs a copy in the collection log before handing it over; whatever Inventory.add leaves in
     * its copy is dropped at the player's feet.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        CollectionLogData.recordActivityReward(player, ActivityRewardSources.id("barrows"),
                List.of(stack.copy()));
        ItemStack remaining = stack.copy();
        if (!player.getInventory().add(remaining) && !remaining.isEmpty()) {
            player.drop(remaining, false);
        }
    }

    /**
     * A missing tag reads as an empty string, which maps to null, as does an id that byId does not
     * know.
     */
    private static Brother activeBrotherState(ServerPlayer player) {
        String id = player.getPersistentData().getString(ACTIVE_BROTHER_ID);
        return id.isBlank() ? null : Brother.byId(id);
    }

    private static boolean isEncounterBrother(OsrsNpcEntity npc) {
        return npc.getPersistentData().getBoolean(ENCOUNTER_NPC);
    }

    /**
     * A brother without an owner tag has no owner, so isOwner returns false for every player.
     */
    private static boolean isOwner(OsrsNpcEntity npc, ServerPlayer player) {
        return npc.getPersistentData().hasUUID(OWNER)
                && npc.getPersistentData().getUUID(OWNER).equals(player.getUUID());
    }

    /**
     * Absent tags read as 0, meaning no kills.
     */
    private static int killedMask(ServerPlayer player) {
        return player.getPersistentData().getInt(KILLED_MASK) & ALL_BROTHERS;
    }

    /**
     * Returns the first brother in declaration order whose bit is clear, or null when all six are
     * set.
     */
    private static Brother remainingBrother(int mask) {
        for (Brother brother : Brother.values()) {
            if ((mask & brother.bit()) == 0) {
                return brother;
            }
        }
        return null;
    }

    /**
     * Finds a nearby standable block via OsrsMapTraversal and moves the player to its centre.
     * Dismounting first and zeroing motion and fall distance prevent carried momentum or fall
     * damage on arrival.
     */
    private static void teleport(ServerPlayer player, int osrsX, int osrsY, int plane, int minimumDistanceBlocks) {
        ServerLevel level = player.serverLevel();
        BlockPos destination = OsrsMapTraversal.prepareNearbyCoordinate(
                level, osrsX, osrsY, plane, minimumDistanceBlocks);
        player.stopRiding();
        player.teleportTo(level, destination.getX() + 0.5, destination.getY(),
                destination.getZ() + 0.5, player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        level.playSound(null, destination, SoundEvents.PORTAL_TRAVEL,
                SoundSource.PLAYERS, 0.45F, 0.90F);
    }

    /**
     * Inclusive square test on both axes, not a circular distance.
     */
    private static boolean near(int x, int y, int targetX, int targetY, int radius) {
        return Math.abs(x - targetX) <= radius && Math.abs(y - targetY) <= radius;
    }

    /**
     * Coordinates are OSRS tiles: surface is the mound, crypt is the sarcophagus. Declaration
     * order defines each mask bit, so reordering constants changes the meaning of saved masks. The
     * raw casts make the generated entity types fit the OsrsNpcEntity supplier.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private enum Brother {
        AHRIM("ahrim", "Ahrim the Blighted", 3565, 3288, 3557, 9703,
                () -> (EntityType) OsrsGeneratedContent.AHRIM_THE_BLIGHTED.get()),
        DHAROK("dharok", "Dharok the Wretched", 3575, 3298, 3556, 9718,
                () -> (EntityType) OsrsGeneratedContent.DHAROK_THE_WRETCHED.get()),
        GUTHAN("guthan", "Guthan the Infested", 3577, 3282, 3534, 9704,
                () -> (EntityType) OsrsGeneratedContent.GUTHAN_THE_INFESTED.get()),
        KARIL("karil", "Karil the Tainted", 3566, 3275, 3546, 9684,
                new CryptArrival(3548, 9684, 0), () -> (EntityType) OsrsGeneratedContent.KARIL_THE_TAINTED.get()),
        TORAG("torag", "Torag the Corrupted", 3554, 3282, 3568, 9683,
                () -> (EntityType) OsrsGeneratedContent.TORAG_THE_CORRUPTED.get()),
        VERAC("verac", "Verac the Defiled", 3557, 3297, 3578, 9706,
                () -> (EntityType) OsrsGeneratedContent.VERAC_THE_DEFILED.get());

        private final String id;
        private final String displayName;
        private final int surfaceX;
        private final int surfaceY;
        private final int cryptX;
        private final int cryptY;
        private final CryptArrival arrival;
        private final Supplier<EntityType<OsrsNpcEntity>> entityType;

        // Defaults the crypt arrival to the sarcophagus tile with a 7-block minimum distance.
        Brother(String id, String displayName, int surfaceX, int surfaceY,
                int cryptX, int cryptY, Supplier<EntityType<OsrsNpcEntity>> entityType) {
            this(id, displayName, surfaceX, surfaceY, cryptX, cryptY,
                    new CryptArrival(cryptX, cryptY, 7), entityType);
        }

        Brother(String id, String displayName, int surfaceX, int surfaceY, int cryptX,
                int cryptY, CryptArrival arrival, Supplier<EntityType<OsrsNpcEntity>> entityType) {
            this.id = id;
            this.displayName = displayName;
            this.surfaceX = surfaceX;
            this.surfaceY = surfaceY;
            this.cryptX = cryptX;
            this.cryptY = cryptY;
            this.arrival = arrival;
            this.entityType = entityType;
        }

        // Each brother owns one bit of the killed mask, by declaration order.
        private int bit() {
            return 1 << ordinal();
        }

        // A linear scan by id; a null or unknown id returns null.
        private static Brother byId(String id) {
            for (Brother brother : values()) {
                if (brother.id.equals(id)) {
                    return brother;
                }
            }
            return null;
        }
    }

    /**
     * A tile and a minimum distance passed to prepareNearbyCoordinate when a player enters a
     * crypt.
     */
    private record CryptArrival(int x, int y, int minimumDistanceBlocks) {
    }
}
