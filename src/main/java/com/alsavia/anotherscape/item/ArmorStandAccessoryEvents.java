/*
 * Lets a player put one eligible accessory on an Armor Stand's Curios slot by right-clicking with
 * it, or sneak-right-click with an empty hand to take back the first filled slot. The interact
 * handler picks a slot from the held item's registry id. On the server it routes to equip or
 * removeFirst, and both go through swap, which reaches Curios only through reflection so the class
 * works whether or not Curios is present. The reflected methods are looked up once and cached in
 * static fields. Only the first reflective failure is logged.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.generated.OsrsGeneratedAccessoryMeshCatalog;
import com.alsavia.anotherscape.skill.SkillCapeCatalog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Displays one replica cape or wearable accessory per Curios slot on an Armor Stand. */
public final class ArmorStandAccessoryEvents {
    /**
     * Class names resolved with Class.forName on the first swap, never referenced directly.
     */
    private static final String CURIOS_API = "top.theillusivec4.curios.api.CuriosApi";
    private static final String CURIOS_HANDLER = "top.theillusivec4.curios.api.type.capability.ICuriosItemHandler";
    private static final String CURIOS_STACKS_HANDLER =
            "top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler";
    private static final String DYNAMIC_STACK_HANDLER =
            "top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler";
    /**
     * Order matters: a sneak-click with an empty hand empties cape first, then necklace, gloves,
     * ring. installDisplayAccessory also rejects any slot not listed here.
     */
    private static final List<String> DISPLAY_SLOTS = List.of("cape", "necklace", "gloves", "ring");

    /**
     * Stays null when the lookup failed, which makes every swap return FAILURE.
     */
    private static CuriosAccess curiosAccess;
    /**
     * Set before the lookup runs, so a failed lookup is not retried on later interactions.
     */
    private static boolean curiosAccessResolved;
    private static boolean interactionFailureReported;

    private ArmorStandAccessoryEvents() {}

    @SubscribeEvent
    public static void onArmorStandInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        // Interactions on other entities, by spectators, or with Curios not loaded are left to
        // vanilla handling untouched.
        if (!(event.getTarget() instanceof ArmorStand stand)
                || event.getEntity().isSpectator()
                || !ModList.get().isLoaded("curios")) return;

        ItemStack held = event.getItemStack();
        String slotId = displaySlot(held);
        boolean wantsRemoval = held.isEmpty() && event.getEntity().isShiftKeyDown();
        // A held item with no display slot returns here without cancelling, so vanilla armor stand
        // behaviour still applies to it.
        if (slotId == null && !wantsRemoval) return;

        boolean handled;
        // The client cancels unconditionally so it does not run the vanilla armor stand swap
        // locally; the server decides the real outcome.
        if (event.getLevel().isClientSide()) {
            handled = true;
        } else if (event.getEntity() instanceof ServerPlayer player) {
            handled = slotId != null
                    ? equip(player, event.getHand(), stand, slotId, held)
                    : removeFirst(player, event.getHand(), stand);
        } else {
            handled = false;
        }
        if (handled) {
            // sidedSuccess yields SUCCESS on the client (arm swing) and CONSUME on the server.
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
        }
    }

    private static boolean equip(
            ServerPlayer player, InteractionHand hand, ArmorStand stand, String slotId, ItemStack held
    ) {
        // Only one item is installed even from a larger stack; the held stack is shrunk
        // afterwards, not before, so a failed swap costs nothing.
        ItemStack installed = held.copyWithCount(1);
        SwapResult result = swap(stand, slotId, installed);
        if (!result.success()) return false;

        if (!player.getAbilities().instabuild) held.shrink(1);
        ItemStack previous = result.previous();
        if (!previous.isEmpty()) {
            // When the last held item was used, the displaced accessory goes straight into that
            // hand; otherwise, and always in creative, it goes to the inventory. Example: holding
            // one cape over a stand wearing another leaves the old cape in hand.
            if (!player.getAbilities().instabuild && held.isEmpty()) player.setItemInHand(hand, previous);
            else giveOrDrop(player, previous);
        }

        MutableComponent message =
                Component.literal("Displayed ").append(installed.getHoverName())
                        .append(" on ").append(stand.getDisplayName()).append(".");
        if (!previous.isEmpty()) message.append(" Returned ").append(previous.getHoverName()).append(".");
        player.displayClientMessage(message, true);
        return true;
    }

    /**
     * Swaps EMPTY into each slot in DISPLAY_SLOTS order and hands back the first item found; the
     * caller has already checked that the hand is empty.
     */
    private static boolean removeFirst(ServerPlayer player, InteractionHand hand, ArmorStand stand) {
        for (String slotId : DISPLAY_SLOTS) {
            SwapResult result = swap(stand, slotId, ItemStack.EMPTY);
            if (result.success() && !result.previous().isEmpty()) {
                player.setItemInHand(hand, result.previous());
                player.displayClientMessage(Component.literal("Removed ")
                        .append(result.previous().getHoverName())
                        .append(" from ").append(stand.getDisplayName()).append("."), true);
                return true;
            }
        }
        return false;
    }

    private static String displaySlot(ItemStack stack) {
        if (stack.isEmpty()) return null;
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return displaySlotForItemId(key);
    }

    /** Resolves only AnotherScape items to their display slot. */
    static String displaySlotForItemId(ResourceLocation key) {
        // Only this mod's namespace qualifies; skill and cosmetic capes both map to "cape", and
        // everything else is whatever the generated mesh catalog returns for the path.
        if (key == null || !"anotherscape".equals(key.getNamespace())) return null;
        if (SkillCapeCatalog.isSkillCapeItem(key.getPath())) return "cape";
        if (CosmeticCapeCatalog.isCosmeticCape(key.getPath())) return "cape";
        return OsrsGeneratedAccessoryMeshCatalog.slotForItemId(key.getPath());
    }

    /** Installs a single copy of the stack; callers must consume it from their inventory. */
    public static boolean installDisplayAccessory(ArmorStand stand, String slotId, ItemStack stack) {
        // Besides null and empty checks, the slot must be listed and must equal the item's own
        // display slot, so a cape cannot be installed into "ring".
        if (stand == null || stack == null || stack.isEmpty()
                || !DISPLAY_SLOTS.contains(slotId)) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!slotId.equals(displaySlotForItemId(key))) return false;
        // Reports only success; any item already in the slot is not handed back by this method.
        return swap(stand, slotId, stack.copyWithCount(1)).success();
    }

    /**
     * Walks entity inventory, then slot stacks handler, then dynamic stack handler. Any missing
     * Optional or unexpected return type becomes FAILURE before anything is changed.
     */
    private static SwapResult swap(ArmorStand stand, String slotId, ItemStack replacement) {
        CuriosAccess access = getCuriosAccess();
        if (access == null) return SwapResult.FAILURE;
        try {
            // getCuriosInventory is static, hence the null receiver.
            Object inventoryValue = access.getInventory().invoke(null, stand);
            if (!(inventoryValue instanceof Optional<?> inventory) || inventory.isEmpty()) {
                return SwapResult.FAILURE;
            }
            Object handler = inventory.get();
            Object stacksValue = access.getStacksHandler().invoke(handler, slotId);
            if (!(stacksValue instanceof Optional<?> stacksOptional) || stacksOptional.isEmpty()) {
                return SwapResult.FAILURE;
            }
            Object stacks = access.getStacks().invoke(stacksOptional.get());
            Object slotCountValue = access.getSlots().invoke(stacks);
            // Only a slot type with exactly one slot is used; two ring slots, for example, make
            // the swap fail.
            if (!(slotCountValue instanceof Integer slotCount) || slotCount != 1) {
                return SwapResult.FAILURE;
            }
            // An empty replacement means removal, so the validity check is skipped for it.
            if (!replacement.isEmpty()
                    && !Boolean.TRUE.equals(access.isItemValid().invoke(stacks, 0, replacement))) {
                return SwapResult.FAILURE;
            }

            Object previousValue = access.getStackInSlot().invoke(stacks, 0);
            if (!(previousValue instanceof ItemStack previous)) return SwapResult.FAILURE;
            if (!previous.isEmpty()) {
                // The trailing true makes this a simulated extract: it tests that the whole
                // current stack can leave the slot without moving it.
                Object extractValue = access.extractItem().invoke(
                        stacks, 0, previous.getCount(), true);
                if (!(extractValue instanceof ItemStack extractable)
                        || extractable.getCount() != previous.getCount()) {
                    return SwapResult.FAILURE;
                }
            }
            access.setEquippedCurio().invoke(handler, slotId, 0, replacement);
            // Returns a copy of the old stack together with success.
            return new SwapResult(true, previous.copy());
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            reportInteractionFailure(exception);
            return SwapResult.FAILURE;
        }
    }

    /**
     * Synchronized so concurrent callers share one lookup. Returns the cached access, or null when
     * any class or method was not found.
     */
    private static synchronized CuriosAccess getCuriosAccess() {
        if (curiosAccessResolved) return curiosAccess;
        curiosAccessResolved = true;
        try {
            Class<?> handlerType = Class.forName(CURIOS_HANDLER);
            Class<?> stacksHandlerType = Class.forName(CURIOS_STACKS_HANDLER);
            Class<?> dynamicStacksType = Class.forName(DYNAMIC_STACK_HANDLER);
            curiosAccess = new CuriosAccess(
                    Class.forName(CURIOS_API).getMethod("getCuriosInventory", LivingEntity.class),
                    handlerType.getMethod("getStacksHandler", String.class),
                    stacksHandlerType.getMethod("getStacks"),
                    dynamicStacksType.getMethod("getSlots"),
                    dynamicStacksType.getMethod("getStackInSlot", int.class),
                    dynamicStacksType.getMethod("extractItem", int.class, int.class, boolean.class),
                    dynamicStacksType.getMethod("isItemValid", int.class, ItemStack.class),
                    handlerType.getMethod("setEquippedCurio", String.class, int.class, ItemStack.class));
        } catch (ReflectiveOperationException | LinkageError exception) {
            reportInteractionFailure(exception);
        }
        return curiosAccess;
    }

    /**
     * Shared by lookup and invocation failures, so one warning per run covers both.
     */
    private static synchronized void reportInteractionFailure(Throwable exception) {
        if (interactionFailureReported) return;
        interactionFailureReported = true;
        AnotherScape.LOGGER.warn("Could not access Curios armor-stand accessory storage", exception);
    }

    /**
     * Vanilla's placeItemBackInInventory fills the inventory and drops what does not fit at the
     * player.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        player.getInventory().placeItemBackInInventory(stack);
    }

    /**
     * Reflected Curios methods, listed in the order swap calls them.
     */
    private record CuriosAccess(
            Method getInventory,
            Method getStacksHandler,
            Method getStacks,
            Method getSlots,
            Method getStackInSlot,
            Method extractItem,
            Method isItemValid,
            Method setEquippedCurio
    ) {}

    private record SwapResult(boolean success, ItemStack previous) {
        /**
         * Carries an empty previous stack so callers can test previous without a null check.
         */
        private static final SwapResult FAILURE = new SwapResult(false, ItemStack.EMPTY);
    }
}
