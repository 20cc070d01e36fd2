/*
 * Item form of a boat facility part, holding a SailingPart and the facility it belongs to. Using
 * it while riding a SailingBoatEntity that has that facility makes the boat operate its own
 * installed part for the player on the server; otherwise the use passes. The keg gets its own
 * tooltip, where the part's tier selects benefit text from SailingKegCatalog.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.entity.SailingFacility;
import com.alsavia.anotherscape.entity.SailingKegCatalog;
import com.alsavia.anotherscape.entity.SailingPart;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Installable boat facility; using it while riding a boat that has the facility operates it. */
public final class SailingFacilityItem extends Item {
    public final SailingFacility facility; public final SailingPart part;
    /**
     * Wraps a bare facility in its basic part, so facility and part always agree.
     */
    public SailingFacilityItem(SailingFacility facility, Properties p) { this(SailingPart.basic(facility), p); }
    public SailingFacilityItem(SailingPart part, Properties p) { super(p); this.part = part; this.facility = part.facility(); }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Operates the part installed on the boat, not this item's part, so any item of the same
        // facility drives it. Both sides report success but only the server acts.
        if (player.getVehicle() instanceof SailingBoatEntity boat && boat.has(facility)) { if (!level.isClientSide()) boat.operate(player, boat.part(facility)); return InteractionResultHolder.sidedSuccess(stack, level.isClientSide()); }
        return InteractionResultHolder.pass(stack);
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext c, List<Component> tooltip, TooltipFlag f) {
        tooltip.add(Component.translatable("item.anotherscape.boat_facility.install").withStyle(ChatFormatting.GRAY));
        // Kegs skip the use line; integrated parts share the wooden_boat_keel key instead of their
        // facility's own key.
        if (facility != SailingFacility.KEG) tooltip.add(Component.translatable("item.anotherscape." + (part.integrated() ? "wooden_boat_keel" : facility.id) + ".use").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("item.anotherscape.metal_boat.shipbuilding_requirement", part.sailing(), part.construction()).withStyle(ChatFormatting.GOLD));
        if (facility == SailingFacility.KEG) {
            tooltip.add(Component.literal(SailingKegCatalog.benefits(part.tier())).withStyle(ChatFormatting.DARK_AQUA));
            // Tier 0 kegs get no wheat or cooldown line.
            if (part.tier() > 0) tooltip.add(Component.literal("Uses 1 cargo wheat per drink. Cooldown: 30 seconds.").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal("Craft, earn from courses, or buy at ports: /sailing").withStyle(ChatFormatting.GRAY));
        }
    }
}
