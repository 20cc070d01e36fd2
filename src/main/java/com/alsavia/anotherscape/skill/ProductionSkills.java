/*
 * Enforces the levels from ProductionSkillRules on players and on crafting stations, and pays
 * Firemaking XP for fuel. Opening a furnace, triple range or crafter menu claims the station,
 * writing the player's UUID and a snapshot of their earned levels into its persistent data. The
 * same player closing it refreshes that snapshot. Station checks use the operator's live level if
 * they are online, or the snapshot if not. Event handlers also set burn times for listed fuels and
 * add requirement lines to tooltips.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.block.entity.EstateTripleRangeBlockEntity;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.furnace.FurnaceFuelBurnTimeEvent;

public final class ProductionSkills {
    /**
     * Keys in the station's persistent data for the owning player's UUID and the level snapshot.
     */
    private static final String OPERATOR = "AnotherScapeProductionOperator";
    private static final String LEVELS = "AnotherScapeProductionLevels";
    /**
     * Key in the player's persistent data for the game tick of their last level warning.
     */
    private static final String WARNING_TICK = "AnotherScapeProductionWarningTick";
    private static final List<String> SKILLS = List.of("crafting", "smithing", "cooking", "firemaking");

    private ProductionSkills() {
    }

    /**
     * Gives the full namespace:path registry id, the same form as the keys in
     * ProductionSkillRules.
     */
    public static String id(final ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * Every rule must pass, and an item with no rules always passes. The loop stops at the first
     * failure, so at most one warning is sent.
     */
    public static boolean mayProduce(final Player player, final ItemStack output) {
        for (final ProductionSkillRules.Rule rule : ProductionSkillRules.productRequirements(id(output))) {
            if (!meets(player, rule.skill(), rule.level(), output)) {
                return false;
            }
        }
        return true;
    }

    public static boolean mayProduce(final BlockEntity station, final ItemStack output) {
        for (final ProductionSkillRules.Rule rule : ProductionSkillRules.productRequirements(id(output))) {
            if (!meets(station, rule.skill(), rule.level(), output)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fuels with no rule can always be burned. Listed fuels need the station's operator to meet
     * the Firemaking level.
     */
    public static boolean mayBurn(final BlockEntity station, final ItemStack fuel) {
        final ProductionSkillRules.Fuel rule = ProductionSkillRules.fuel(id(fuel));
        return rule == null || meets(station, "firemaking", rule.level(), fuel);
    }

    /**
     * Overwrites any earlier operator and snapshot, so the last player to claim a station owns it.
     * setChanged() marks the block entity to be saved.
     */
    public static void claim(final BlockEntity station, final ServerPlayer player) {
        final CompoundTag data = station.getPersistentData();
        data.putUUID(OPERATOR, player.getUUID());
        final CompoundTag levels = new CompoundTag();
        for (final String skill : SKILLS) {
            levels.putInt(skill, SkillProgress.earnedLevel(player, skill));
        }
        data.put(LEVELS, levels);
        station.setChanged();
    }

    /**
     * Returns null when the level or server is missing, when the station was never claimed, or
     * when the operator is offline.
     */
    public static ServerPlayer operator(final BlockEntity station) {
        final Level level = station.getLevel();
        final CompoundTag data = station.getPersistentData();
        return level != null && level.getServer() != null && data.hasUUID(OPERATOR)
                ? level.getServer().getPlayerList().getPlayer(data.getUUID(OPERATOR))
                : null;
    }

    private static boolean meets(final BlockEntity station, final String skill, final int required, final ItemStack item) {
        final ServerPlayer player = operator(station);
        if (player != null) {
            if (SkillProgress.level(player, skill) >= required) {
                return true;
            }
            // Only warn the operator while they have this station's menu open.
            if (player.containerMenu.slots.stream().anyMatch(slot -> slot.container == station)) {
                return meets(player, skill, required, item);
            }
            return false;
        }
        // Offline operator: fall back to the levels recorded when the station was claimed.
        return Math.max(1, station.getPersistentData().getCompound(LEVELS).getInt(skill)) >= required;
    }

    private static boolean meets(final Player player, final String skill, final int required, final ItemStack item) {
        // The client side always passes and leaves the real decision to the server.
        if (player != null && player.level().isClientSide) {
            return true;
        }
        if (player != null && SkillProgress.level(player, skill) >= required) {
            return true;
        }
        // Level-1 requirements pass even for a null player or one whose level reads lower.
        if (required <= 1) {
            return true;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            final CompoundTag data = player.getPersistentData();
            final long now = player.level().getGameTime();
            // Sends at most one action-bar warning per 40 game ticks per player. The first
            // failure, with no stored tick, always warns.
            if (!data.contains(WARNING_TICK) || now - data.getLong(WARNING_TICK) >= 40) {
                data.putLong(WARNING_TICK, now);
                serverPlayer.displayClientMessage(Component.literal("Requires " + name(skill) + " " + required + ": ")
                        .append(item.getHoverName()).withStyle(ChatFormatting.RED), true);
            }
        }
        return false;
    }

    /**
     * Pays the fuel's XP to the operator only while they are online. Fuel with no rule, or with no
     * online operator, pays nothing.
     */
    public static void fuelConsumed(final BlockEntity station, final ItemStack fuel) {
        if (fuel.isEmpty()) {
            return;
        }
        final ProductionSkillRules.Fuel rule = ProductionSkillRules.fuel(id(fuel));
        final ServerPlayer player = operator(station);
        if (rule != null && player != null) {
            SkillProgress.addExperience(player, "firemaking", rule.experience());
        }
    }

    @SubscribeEvent
    public static void onOpen(final PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Claims only the first matching container and stops. A menu with no furnace, triple range
        // or crafter slot leaves stations untouched.
        for (final Slot slot : event.getContainer().slots) {
            if (slot.container instanceof AbstractFurnaceBlockEntity
                    || slot.container instanceof EstateTripleRangeBlockEntity
                    || slot.container instanceof CrafterBlockEntity) {
                claim((BlockEntity) slot.container, player);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onClose(final PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Refreshes the snapshot only for a station this player currently owns, so levels gained
        // while the menu was open are kept for offline checks.
        for (final Slot slot : event.getContainer().slots) {
            if (slot.container instanceof BlockEntity station) {
                final CompoundTag data = station.getPersistentData();
                if (data.hasUUID(OPERATOR) && data.getUUID(OPERATOR).equals(player.getUUID())) {
                    claim(station, player);
                    return;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onFuel(final FurnaceFuelBurnTimeEvent event) {
        // Overrides the burn time only for listed fuels. Other items keep the burn time the event
        // already carries.
        final ProductionSkillRules.Fuel fuel = ProductionSkillRules.fuel(id(event.getItemStack()));
        if (fuel != null) {
            event.setBurnTime(fuel.ticks());
        }
    }

    @SubscribeEvent
    public static void onTooltip(final ItemTooltipEvent event) {
        final List<ProductionSkillRules.Rule> requirements = ProductionSkillRules.productRequirements(id(event.getItemStack()));
        if (!requirements.isEmpty()) {
            event.getToolTip().add(Component.literal("Make: " + requirements.stream()
                    .map(rule -> name(rule.skill()) + " " + rule.level())
                    .collect(Collectors.joining(" and ")))
                    .withStyle(ChatFormatting.GOLD));
        }
        final ProductionSkillRules.Fuel fuel = ProductionSkillRules.fuel(id(event.getItemStack()));
        if (fuel != null) {
            // Dividing ticks by COAL_TICKS recovers the coal count, for example 19,200 / 1,600 =
            // 12 for yew logs.
            event.getToolTip().add(Component.literal("Fuel: Firemaking " + fuel.level()
                    + " | " + fuel.ticks() / ProductionSkillRules.COAL_TICKS + " coal | "
                    + fuel.experience() + " XP per log")
                    .withStyle(ChatFormatting.GOLD));
        }
        if (fuel != null) {
            // Added for every listed fuel, alongside the fuel line above.
            event.getToolTip().add(Component.literal("Campfire: load a stack for AFK Firemaking at 75% XP, one log every 5 seconds.")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Capitalizes only the first letter, so firemaking becomes Firemaking.
     */
    private static String name(final String skill) {
        return Character.toUpperCase(skill.charAt(0)) + skill.substring(1);
    }
}
