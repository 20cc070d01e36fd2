/*
 * Turns server-side game events into daily quest progress by calling DailyQuestData.record with a
 * string key, a count and a position. Keys take forms such as "crop:<path>", "logs",
 * "produce:<item id>", "resource:<name>", "fish", "fish:<path>" and "kill:<entity id>". Monster
 * kills depend on state kept on the victim's persistent data. The damage handler adds up each
 * player's recent damage under one tag. The death handler reads that tag to credit helpers and
 * then flags the victim so the kill is only counted once.
 */
package com.alsavia.anotherscape.daily;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.item.OsrsFishItem;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class DailyQuestEvents {
    /**
     * Tag on a monster's persistent data holding one sub-tag per player UUID string, each with a
     * running "Damage" total and the "Tick" of the latest hit.
     */
    private static final String DAMAGE = "AnotherscapeDailyContributors";
    /**
     * Set on the victim the first time its death is processed, so a repeated death event for the
     * same entity records nothing.
     */
    private static final String COUNTED = "AnotherscapeDailyKillCounted";

    private DailyQuestEvents() {
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        CompoundTag oldData = event.getOriginal().getPersistentData();
        // Copies the quest tag onto the replacing player entity; copy() gives the new entity its
        // own tag instead of sharing the old one's.
        if (oldData.contains("AnotherscapeDailyQuests")) {
            event.getEntity().getPersistentData().put("AnotherscapeDailyQuests", oldData.getCompound("AnotherscapeDailyQuests").copy());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void harvest(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Only a fully grown crop counts, and the key drops the namespace, so ripe wheat gives
        // "crop:wheat".
        if (event.getState().getBlock() instanceof CropBlock crop && crop.isMaxAge(event.getState())) {
            DailyQuestData.record(player, "crop:" + BuiltInRegistries.BLOCK.getKey(crop).getPath(), 1, event.getPos());
        }
        if (event.getState().is(BlockTags.LOGS) && player.getMainHandItem().getItem() instanceof AxeItem) {
            DailyQuestData.record(player, "logs", 1, event.getPos());
        }
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The key keeps the full namespaced id, e.g. "produce:minecraft:bread", and adds the
            // whole result stack count.
            DailyQuestData.record(player,
                    "produce:" + BuiltInRegistries.ITEM.getKey(event.getCrafting().getItem()),
                    event.getCrafting().getCount(), player.blockPosition());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void gatheredDrops(BlockDropsEvent event) {
        // Cancelled drops and the mod's own OSRS resource block are ignored; lowest priority lets
        // other handlers change the drop list before it is counted.
        if (event.isCanceled() || !(event.getBreaker() instanceof ServerPlayer player)
                || event.getState().is((Block) ModBlocks.OSRS_RESOURCE.get())) {
            return;
        }
        // Tool checks are made once per event and each drop entity is counted separately, so coal
        // drops of 1 and 2 make two calls totalling 3.
        boolean coal = (event.getState().is(Blocks.COAL_ORE) || event.getState().is(Blocks.DEEPSLATE_COAL_ORE))
                && event.getTool().getItem() instanceof PickaxeItem;
        boolean logs = event.getState().is(BlockTags.LOGS)
                && event.getTool().getItem() instanceof AxeItem;
        for (ItemEntity entity : event.getDrops()) {
            ItemStack drop = entity.getItem();
            if (coal && drop.is(Items.COAL)) {
                DailyQuestData.record(player, "resource:coal", drop.getCount(), event.getPos());
            }
            if (logs) {
                // Only the item path is matched, so a willow, yew or magic log from any namespace
                // counts; vanilla logs map to "" and are skipped below.
                String resource = switch (BuiltInRegistries.ITEM.getKey(drop.getItem()).getPath()) {
                    case "willow_log", "willow_logs" -> "willow";
                    case "yew_log", "yew_logs" -> "yew";
                    case "magic_log", "magic_logs" -> "magic";
                    default -> "";
                };
                if (!resource.isEmpty()) {
                    DailyQuestData.record(player, "resource:" + resource, drop.getCount(), event.getPos());
                }
            }
        }
    }

    @SubscribeEvent
    public static void smelted(PlayerEvent.ItemSmeltedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DailyQuestData.record(player,
                    "produce:" + BuiltInRegistries.ITEM.getKey(event.getSmelting().getItem()),
                    event.getSmelting().getCount(), player.blockPosition());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fished(ItemFishedEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            // Each caught stack is handled on its own, and the hook's position is used instead of
            // the player's.
            for (ItemStack stack : event.getDrops()) {
                caughtFish(player, stack, event.getHookEntity().blockPosition());
            }
        }
    }

    /**
     * Public so other code can report a catch; a stack counts only if it is non-empty and is
     * either tagged as fish or an OsrsFishItem.
     */
    public static void caughtFish(ServerPlayer player, ItemStack stack, BlockPos source) {
        if (stack.isEmpty() || !stack.is(ItemTags.FISHES) && !(stack.getItem() instanceof OsrsFishItem)) {
            return;
        }
        DailyQuestData.record(player, "fish", stack.getCount(), source);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id.getNamespace().equals("anotherscape")) {
            // Every catch adds to "fish", and this mod's fish also add to a per-type key such as
            // "fish:<path>".
            DailyQuestData.record(player, "fish:" + id.getPath(), stack.getCount(), source);
        }
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        // Only positive damage dealt by a player to a monster while the player is playing is
        // tracked.
        if (!(event.getEntity() instanceof Monster) || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !DailyQuestData.playing(player) || event.getNewDamage() <= 0) {
            return;
        }
        CompoundTag saved = event.getEntity().getPersistentData();
        // A missing tag comes back empty, so a first hit starts at zero; both tags are put back
        // below so the new entries are attached to the entity.
        CompoundTag contributors = saved.getCompound(DAMAGE);
        CompoundTag hit = contributors.getCompound(player.getUUID().toString());
        long now = event.getEntity().level().getGameTime();
        // Damage older than 2400 ticks is discarded before adding the new hit
        float old = now - hit.getLong("Tick") <= 2400L ? hit.getFloat("Damage") : 0.0F;
        // Each hit is capped at the victim's max health, so 50 damage to a 20-health monster adds
        // 20. Because the tick is refreshed on every hit, hits spaced 2000 ticks apart keep
        // building one total.
        hit.putFloat("Damage", old + Math.min(event.getNewDamage(), event.getEntity().getMaxHealth()));
        hit.putLong("Tick", now);
        contributors.put(player.getUUID().toString(), hit);
        saved.put(DAMAGE, contributors);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Client-side deaths, non-monsters, tutorial rats and already-counted victims are skipped.
        if (victim.level().isClientSide() || !(victim instanceof Monster)
                || TutorialIslandQuest.isTutorialRat(victim)
                || victim.getPersistentData().getBoolean(COUNTED)) {
            return;
        }
        // The flag is set before any crediting, so a second death event returns early above.
        victim.getPersistentData().putBoolean(COUNTED, true);
        CompoundTag contributors = victim.getPersistentData().getCompound(DAMAGE);
        // Keyed by UUID, so a killer who is also a contributor is credited once.
        HashMap<UUID, ServerPlayer> credited = new HashMap<>();
        if (event.getSource().getEntity() instanceof ServerPlayer killer) {
            credited.put(killer.getUUID(), killer);
        }
        // Recent contributors with at least 10% of the victim's max health in damage also get credit
        for (String value : contributors.getAllKeys()) {
            CompoundTag hit = contributors.getCompound(value);
            if (victim.level().getGameTime() - hit.getLong("Tick") <= 2400L
                    && !(hit.getFloat("Damage") < victim.getMaxHealth() * 0.1F)) {
                try {
                    // Keys that are not valid UUIDs are skipped by the catch, and players not
                    // online are skipped by the null check.
                    UUID uuid = UUID.fromString(value);
                    ServerPlayer player = victim.getServer().getPlayerList().getPlayer(uuid);
                    if (player != null) {
                        credited.put(uuid, player);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).getPath();
        for (ServerPlayer player : credited.values()) {
            // Credited players must be in the same level and within 128 blocks, since 128 squared
            // is 16384.
            if (player.level() != victim.level() || player.distanceToSqr(victim) > 16384.0) {
                continue;
            }
            DailyQuestData.record(player, "kill:" + id, 1, victim.blockPosition());
            // Goblin variants with a numeric suffix also count as goblins, so
            // "anotherscape:goblin_3" records both its own kill key and "kill:goblin".
            if (id.startsWith("anotherscape:") && (path.equals("goblin") || path.matches("goblin_\\d+"))) {
                DailyQuestData.record(player, "kill:goblin", 1, victim.blockPosition());
            }
        }
    }
}
