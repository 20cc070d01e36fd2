/*
 * Server-side rules that keep skill capes with players who may hold them. A stack is a cape only
 * when both its registry namespace and the catalog agree. Equipping needs level 99 in the matching
 * skill, as decided by SkillCapeEligibilityPolicy. Tossed or death-dropped capes get the dropping
 * player's UUID in the item entity's persistent data, and the pickup handler reads that mark back
 * to decide who may collect them. Once a second the tick handler scans Curios slots by reflection,
 * strips capes the player cannot wear and hands them back through giveOrDropOwned, which marks any
 * overflow drop.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.expansion.TrainingRewardItem;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Enforces skill-cape possession and equip eligibility from the server authority. */
@EventBusSubscriber(modid = "anotherscape")
public final class SkillCapeAccessEvents {
    /**
     * Persistent-data key on an item entity holding the owner UUID as text; markOwnedDrop writes
     * it and readOwner reads it.
     */
    private static final String DROP_OWNER = "AnotherscapeSkillCapeDropOwner";
    /**
     * Persistent-data key on the player storing the game time of the last pickup refusal message.
     */
    private static final String PICKUP_MESSAGE_TIME = "AnotherscapeSkillCapePickupMessageTime";
    /**
     * Minimum gap between two refusal messages; 40 ticks is two seconds at the standard 20 ticks
     * per second.
     */
    private static final long MESSAGE_COOLDOWN_TICKS = 40L;
    private SkillCapeAccessEvents() {}

    public static boolean isSkillCape(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // Both the namespace and the catalog path must match, so another mod's item with a path
        // such as attack_cape is not treated as a cape.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "anotherscape".equals(id.getNamespace())
                && SkillCapeCatalog.isSkillCapeItem(id.getPath());
    }

    /**
     * Training reward items are blocked alongside capes; any other item may be transferred.
     */
    public static boolean canTransfer(ItemStack stack) {
        return !isSkillCape(stack) && !(stack.getItem() instanceof TrainingRewardItem);
    }

    /**
     * Non-cape stacks always pass; for a cape, the registry path is mapped to its skill, and the
     * player's base level there must reach 99, so attack_cape needs base attack 99.
     */
    public static boolean canEquip(ServerPlayer player, ItemStack stack) {
        if (!isSkillCape(stack)) return true;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return SkillCapeEligibilityPolicy.canEquip(
                itemId, skillId -> SkillProgress.baseLevel(player, skillId));
    }

    /** Adds the item to the inventory, dropping any overflow marked as owned by this player. */
    public static void giveOrDropOwned(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return;
        // Inventory.add shrinks the stack it is given, so working on a copy leaves the caller's
        // stack untouched and leaves remaining holding only what did not fit.
        ItemStack remaining = stack.copy();
        if (!player.getInventory().add(remaining) && !remaining.isEmpty()) {
            // spawnAtLocation may return null, which markOwnedDrop tolerates.
            markOwnedDrop(player.spawnAtLocation(remaining), player);
        }
        player.getInventory().setChanged();
    }

    public static boolean canPickup(ServerPlayer player, ItemEntity item) {
        // Creative players and non-cape items bypass every check.
        if (player == null || item == null || !isSkillCape(item.getItem()) || player.isCreative()) {
            return true;
        }
        // Eligibility is checked before ownership, so even the marked owner cannot take back a
        // cape while below level 99.
        if (!canEquip(player, item.getItem())) return false;
        UUID owner = readOwner(item);
        // An unmarked cape, meaning no key or an unparsable value, can be picked up by any
        // eligible player.
        return owner == null || owner.equals(player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs every 20th tick per player, so an ineligible cape stays equipped for at most about
        // a second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        enforceEquippedSkillCapes(player);
    }

    /**
     * At lowest priority the mark is applied after other listeners have handled the toss.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) markOwnedDrop(event.getEntity(), player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        // Only player deaths are marked; drops from other entities keep no owner.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (ItemEntity drop : event.getDrops()) markOwnedDrop(drop, player);
    }

    /**
     * Highest priority lets the veto happen before later listeners act on the pickup.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemPickup(ItemEntityPickupEvent.Pre event) {
        if (event.getPlayer() instanceof ServerPlayer player
                && !canPickup(player, event.getItemEntity())) {
            event.setCanPickup(TriState.FALSE);
            sendCooldownMessage(player, "Skill capes can only be recovered by their level-99 owner.");
        }
    }

    /**
     * Returns the number of capes removed across all Curios slot types. It returns 0 when Curios
     * is absent or any reflective call fails. The warning goes out once per pass, not once per
     * cape.
     */
    static int enforceEquippedSkillCapes(ServerPlayer player) {
        Object handler = curiosHandler(player);
        if (handler == null) return 0;
        try {
            Class<?> handlerApi = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Object curios = handlerApi.getMethod("getCurios").invoke(handler);
            if (!(curios instanceof Map<?, ?> slots)) return 0;
            Class<?> stacksApi = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            int removed = 0;
            // Each slot type holds regular and cosmetic stacks, and both are scanned.
            for (Object slotHandler : slots.values()) {
                removed += enforceDynamicStacks(player, stacksApi.getMethod("getStacks").invoke(slotHandler));
                removed += enforceDynamicStacks(player, stacksApi.getMethod("getCosmeticStacks").invoke(slotHandler));
            }
            if (removed > 0) {
                player.sendSystemMessage(Component.literal(
                        "You need level 99 in the matching skill to wear that skill cape.")
                        .withStyle(ChatFormatting.RED));
            }
            return removed;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            // Curios is an optional dependency; nothing is enforced when it is absent.
            return 0;
        }
    }

    /**
     * Walks one dynamic stack handler slot by slot, clearing each equipped cape the player cannot
     * wear and counting it.
     */
    private static int enforceDynamicStacks(ServerPlayer player, Object stacks)
            throws ReflectiveOperationException {
        Class<?> dynamicApi = Class.forName(
                "top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
        Method getSlots = dynamicApi.getMethod("getSlots");
        Method getStack = dynamicApi.getMethod("getStackInSlot", int.class);
        Method setStack = dynamicApi.getMethod("setStackInSlot", int.class, ItemStack.class);
        int removed = 0;
        int size = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < size; slot++) {
            Object value = getStack.invoke(stacks, slot);
            if (!(value instanceof ItemStack equipped) || !isSkillCape(equipped)
                    || canEquip(player, equipped)) {
                continue;
            }
            // The copy is taken before the slot is emptied, and the slot is cleared before the
            // cape is handed back, so the cape is never in the slot and the inventory at once.
            ItemStack returned = equipped.copy();
            setStack.invoke(stacks, slot, ItemStack.EMPTY);
            giveOrDropOwned(player, returned);
            removed++;
        }
        return removed;
    }

    private static Object curiosHandler(ServerPlayer player) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object value = getCuriosInventory.invoke(null, player);
            // An empty Optional means the player has no Curios inventory; null tells the caller to
            // skip enforcement.
            if (!(value instanceof Optional<?> optional) || !optional.isPresent()) return null;
            return optional.get();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            // Curios may be absent or its API may differ; any failure degrades to no Curios slots.
            return null;
        }
    }

    private static void markOwnedDrop(ItemEntity item, ServerPlayer owner) {
        if (item == null || owner == null || !isSkillCape(item.getItem())) return;
        item.getPersistentData().putString(DROP_OWNER, owner.getUUID().toString());
    }

    private static UUID readOwner(ItemEntity item) {
        try {
            // A missing key reads as blank and gives null; a malformed UUID makes fromString throw
            // IllegalArgumentException, which is also treated as no owner.
            String value = item.getPersistentData().getString(DROP_OWNER);
            return value.isBlank() ? null : UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static void sendCooldownMessage(ServerPlayer player, String message) {
        long now = player.level().getGameTime();
        long previous = player.getPersistentData().getLong(PICKUP_MESSAGE_TIME);
        // A stored time of 0 means no message has been sent yet. Example: with previous 960 and
        // now 1000 the gap is 40, not under 40, so the message is sent; at now 999 it is
        // suppressed.
        if (previous != 0L && now - previous < MESSAGE_COOLDOWN_TICKS) return;
        player.getPersistentData().putLong(PICKUP_MESSAGE_TIME, now);
        // The true flag shows the message above the hotbar instead of in chat.
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
    }
}
