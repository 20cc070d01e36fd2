/*
 * Looks up an NPC's combat level in generated data, keyed by the entity type's registry id, and
 * appends that level to a display name in yellow.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class NpcCombatLevelDisplay {
    private NpcCombatLevelDisplay() {
    }

    public static int combatLevel(OsrsNpcEntity entity) {
        return OsrsGeneratedContent.npcCombatLevel(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    public static Component appendTo(OsrsNpcEntity entity, Component name) {
        int combatLevel = combatLevel(entity);
        // A level of zero or less returns the name unchanged; otherwise a copy gets the suffix, so
        // 126 gives "Name (level-126)" and the passed component is left as it was.
        if (combatLevel <= 0) {
            return name;
        }
        return name.copy().append(Component.literal(" (level-" + combatLevel + ")").withStyle(ChatFormatting.YELLOW));
    }
}
