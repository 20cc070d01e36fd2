/*
 * Decides item pickup rights from group and owner identifiers alone. The four-argument form treats
 * the item as not a party encounter item.
 */
package com.alsavia.anotherscape.player;

import java.util.Collection;
import java.util.UUID;

public final class GroupIronmanPickupPolicy {
    private GroupIronmanPickupPolicy() {
    }

    public static boolean canPickup(
        UUID collectorGroup,
        Collection<UUID> collectorGroupMembers,
        UUID dropGroup,
        UUID dropOwner
    ) {
        return canPickup(collectorGroup, collectorGroupMembers, dropGroup, dropOwner, false);
    }

    public static boolean canPickup(
        UUID collectorGroup,
        Collection<UUID> collectorGroupMembers,
        UUID dropGroup,
        UUID dropOwner,
        boolean partyEncounterItem
    ) {
        // The checks run in this order. A party encounter item is open to anyone. A drop tagged
        // with a group needs the collector to be in that same group, so an ungrouped collector is
        // refused. An untagged drop is open to an ungrouped collector. Otherwise the drop's owner
        // must be in the collector's member list, which means an ownerless drop is refused.
        if (partyEncounterItem) return true;
        if (dropGroup != null) {
            return collectorGroup != null && collectorGroup.equals(dropGroup);
        }
        if (collectorGroup == null) return true;
        return dropOwner != null && collectorGroupMembers.contains(dropOwner);
    }
}
