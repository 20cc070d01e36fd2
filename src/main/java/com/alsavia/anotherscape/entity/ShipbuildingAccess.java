/*
 * Gates boat use and fitting installation on the player's Sailing and Construction levels and on
 * the boat's utility slots. Each check sends its own action-bar refusal before returning false, so
 * callers only need the boolean.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.skill.SkillProgress;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Sailing and Construction level checks for boats and their fittings. */
public final class ShipbuildingAccess {
    private ShipbuildingAccess() {
    }

    public static boolean canSail(Player player, SailingBoatKind kind) {
        return check(player, kind.level);
    }

    public static boolean canLaunch(Player player, SailingBoatKind kind, @Nullable SailingWood wood) {
        // Without a wood only the hull kind's level applies; with one, the wood's hull requirement
        // can raise it.
        return check(player, wood == null ? kind.level : wood.requiredLevel(kind));
    }

    public static boolean canInstallFacility(Player player, SailingBoatEntity boat, SailingFacility part) {
        if (!check(player, Math.max(boat.kind().level, part.level))) return false;
        // Utility facilities also need a free slot, meaning installed utilities must be below the
        // kind's utility slot count.
        if (part.utility && boat.installedUtilities() >= boat.kind().utilitySlots) {
            player.displayClientMessage(Component.translatable(
                "message.anotherscape.sailing.no_utility_space"), true);
            return false;
        }
        return true;
    }

    /** Checks hull size, Sailing and Construction levels, and utility slot space for a fitting. */
    public static boolean canInstallPart(Player player, SailingBoatEntity boat, SailingPart part, boolean replacing) {
        if (!part.fits(boat.kind())) {
            player.displayClientMessage(Component.literal(
                "This fitting needs a larger hull."), true);
            return false;
        }
        // Each skill is raised to at least the hull kind's level separately. A hull level of 15
        // with a part needing Sailing 20 and Construction 10 asks for Sailing 20 and Construction
        // 15.
        int sailing = Math.max(boat.kind().level, part.sailing());
        int construction = Math.max(boat.kind().level, part.construction());
        if (SkillProgress.level(player, "sailing") < sailing
                || SkillProgress.level(player, "construction") < construction) {
            player.displayClientMessage(Component.literal(
                "Requires Sailing " + sailing + " and Construction " + construction + "."), true);
            return false;
        }
        // A replacement takes an existing slot, so the free-slot check is skipped.
        if (part.facility().utility && !replacing
                && boat.installedUtilities() >= boat.kind().utilitySlots) {
            player.displayClientMessage(Component.translatable(
                "message.anotherscape.sailing.no_utility_space"), true);
            return false;
        }
        return true;
    }

    private static boolean check(Player player, int level) {
        int sailing = SkillProgress.level(player, "sailing");
        int construction = SkillProgress.level(player, "construction");
        // Both skills must reach the same single level; the message gets that level twice, then
        // the player's two actual levels.
        if (sailing >= level && construction >= level) return true;
        player.displayClientMessage(Component.translatable(
            "message.anotherscape.shipbuilding.requires_boat", level, level, sailing, construction)
            .withStyle(ChatFormatting.RED), true);
        return false;
    }
}
